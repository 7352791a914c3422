/*
 * The current user's id, nickname and avatar address, as returned by getUserInfo.
 */
package com.sohu.cyan.android.sdk.http.response;

public class UserInfoResp extends CyanBaseResp {
    public long user_id;
    public String nickname;
    public String img_url;
}
