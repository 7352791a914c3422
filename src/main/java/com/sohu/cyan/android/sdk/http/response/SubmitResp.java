/*
 * Response to a comment submission; id holds the id the server returns.
 */
package com.sohu.cyan.android.sdk.http.response;

public class SubmitResp extends CyanBaseResp {
    public long id;
}
