/*
 * Reuses the floor-style ListItem row and adds 10 dp of bottom padding to its FOOT_LAYOUT
 * container, which spaces this comment from the next one.
 */
package com.sohu.cyan.android.sdk.ui.cmtview;

import android.content.Context;

import com.sohu.cyan.android.sdk.activity.CyanCommentActivity;
import com.sohu.cyan.android.sdk.util.WidgetUtil;

/**
 * "indent" 风格的评论行：回复列在评论内容之下，与下一条评论留出间隔
 */
public class IndentListItem extends ListItem {
    public IndentListItem(Context context) {
        super(context);
        // setPadding replaces all four sides, so the container's left, top and right padding
        // become 0. This relies on ListItem giving the foot the FOOT_LAYOUT id; otherwise
        // findViewById returns null.
        findViewById(CyanCommentActivity.FOOT_LAYOUT).setPadding(0, 0, 0, WidgetUtil.dip2px(context, 10));
    }
}
