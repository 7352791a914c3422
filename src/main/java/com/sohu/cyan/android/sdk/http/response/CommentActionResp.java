/*
 * Response to a comment action; count holds the number the server returns.
 */
package com.sohu.cyan.android.sdk.http.response;

public class CommentActionResp extends CyanBaseResp {
    public int count;
}
