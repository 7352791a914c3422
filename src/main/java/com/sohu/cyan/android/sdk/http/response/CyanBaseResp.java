/*
 * Base of all responses; HttpClient parses error bodies into it to fill CyanException.
 */
package com.sohu.cyan.android.sdk.http.response;

/**
 * 所有响应的基类，出错时服务端在 error_code 和 error_msg 中说明原因
 */
public class CyanBaseResp {
    public int error_code;
    public String error_msg;
}
