/*
 * One comment as parsed from a response, with its author, attachments and nested replies.
 */
package com.sohu.cyan.android.sdk.entity;

import java.util.List;

public class Comment {
    public long comment_id;
    public String content;
    public long create_time;
    public long reply_id;
    public int support_count;
    public float score;
    public Passport passport;
    // floor 风格为所回复的评论链（最近的在前），indent 风格为全部回复
    public List<Comment> comments;
    public List<Attachment> attachments;

    /**
     * Boxes the primitive field, so the result is never null; an absent time reads as 0.
     */
    public Long getCreate_time() {
        return create_time;
    }
}
