/*
 * Wraps the decoded bitmap that ImageDownloader passes to its listener.
 */
package com.sohu.cyan.android.sdk.http.response;

import android.graphics.Bitmap;

public class ImageResp {
    public Bitmap bitmap;
}
