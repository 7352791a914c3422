/*
 * The author of a comment: numeric id, display name and avatar address.
 */
package com.sohu.cyan.android.sdk.entity;

public class Passport {
    public long user_id;
    public String nickname;
    public String img_url;
}
