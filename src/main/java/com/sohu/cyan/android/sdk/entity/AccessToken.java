/*
 * Response entity holding an access token, an encrypt_sid value and an expiry. OAuthActivity reads
 * it and treats a null token as a failed exchange.
 */
package com.sohu.cyan.android.sdk.entity;

import com.sohu.cyan.android.sdk.http.response.CyanBaseResp;

public class AccessToken extends CyanBaseResp {
    public String access_token;
    public String encrypt_sid;
    public long expired_in;

    public AccessToken() {
    }

    public long getExpired_in() {
        return this.expired_in;
    }

    public void setExpired_in(long expired_in) {
        this.expired_in = expired_in;
    }

    /**
     * Returns the access_token field, the same value that OAuthActivity saves under the
     * access_token preference key.
     */
    public String getToken() {
        return access_token;
    }

    public void setToken(String mToken) {
        this.access_token = mToken;
    }

    public String getEncrypt_sid() {
        return encrypt_sid;
    }

    public void setEncrypt_sid(String encrypt_sid) {
        this.encrypt_sid = encrypt_sid;
    }
}
