/*
 * First load of a topic: its numeric id, hot comments, the first comments and the page count; the
 * other topic calls take a long id.
 */
package com.sohu.cyan.android.sdk.http.response;

import com.sohu.cyan.android.sdk.entity.Comment;

import java.util.List;

public class TopicLoadResp extends CyanBaseResp {
    public long topic_id;
    public List<Comment> hots;
    public List<Comment> comments;
    public int total_page_no;
}
