/*
 * Response to an attachment upload; url holds the address the server returns.
 */
package com.sohu.cyan.android.sdk.http.response;

public class AttachementResp extends CyanBaseResp {
    public String url;
}
