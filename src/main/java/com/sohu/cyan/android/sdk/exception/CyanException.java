/*
 * Carries the failure that every request listener receives, with public fields that can be changed
 * after construction.
 */
package com.sohu.cyan.android.sdk.exception;

/**
 * 畅言 SDK 的异常，error_code 和 error_msg 来自服务端或 SDK 自身
 */
public class CyanException extends Exception {
    private static final long serialVersionUID = 1L;

    // 尚未登录，没有 access_token
    public static final int CE_NOT_LOGIN = 1;

    public int error_code;
    public String error_msg;

    /**
     * Leaves error_code 0, error_msg null and the message null.
     */
    public CyanException() {
    }

    /**
     * Sets both the Throwable message and error_msg; HttpClient may later overwrite the public
     * fields, so getMessage can differ from error_msg.
     */
    public CyanException(int errorCode, String errorMsg) {
        super(errorMsg);
        this.error_code = errorCode;
        this.error_msg = errorMsg;
    }
}
