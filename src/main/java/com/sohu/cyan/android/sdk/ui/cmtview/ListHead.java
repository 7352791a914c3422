/*
 * Builds a section heading for the comment list: a LinearLayout holding one bold 15 dp title in
 * the list-title color, with 15 dp of space above and 5 dp below, whose text callers set through
 * TITLE_ID.
 */
package com.sohu.cyan.android.sdk.ui.cmtview;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sohu.cyan.android.sdk.activity.CyanCommentActivity;
import com.sohu.cyan.android.sdk.api.CyanSdk;
import com.sohu.cyan.android.sdk.util.WidgetUtil;

/**
 * 评论列表中的分区标题（热门评论、全部评论）
 */
public class ListHead extends LinearLayout {
    public ListHead(Context context) {
        super(context);
        TextView title = new TextView(context);
        title.setId(CyanCommentActivity.TITLE_ID);
        title.setTextColor(CyanSdk.config.ui.list_title);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setPadding(0, WidgetUtil.dip2px(context, 15), 0, WidgetUtil.dip2px(context, 5));
        addView(title);
    }
}
