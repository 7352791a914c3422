/*
 * One page of a topic's comments, as requested by getTopicComments.
 */
package com.sohu.cyan.android.sdk.http.response;

import com.sohu.cyan.android.sdk.entity.Comment;

import java.util.List;

public class TopicCommentsResp extends CyanBaseResp {
    public List<Comment> comments;
}
