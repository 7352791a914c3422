/*
 * Gets one image load's outcome on the UI thread: either the bitmap or a CyanException.
 */
package com.sohu.cyan.android.sdk.http;

import com.sohu.cyan.android.sdk.exception.CyanException;
import com.sohu.cyan.android.sdk.http.response.ImageResp;

public interface ImageRequestListener {
    void onRequestSucceeded(ImageResp image);

    void onRequestFailed(CyanException e);
}
