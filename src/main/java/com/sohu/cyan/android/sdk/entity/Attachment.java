/*
 * Holds the address of one file attached to a comment.
 */
package com.sohu.cyan.android.sdk.entity;

public class Attachment {
    public String url;
}
