/*
 * Lays out one floor of a reply chain: nickname at the top left, floor number at the right, and
 * the quoted comment below the nickname. Each part has a fixed id, so the texts, left empty here,
 * can be set later.
 */
package com.sohu.cyan.android.sdk.ui.cmtview;

import android.content.Context;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sohu.cyan.android.sdk.api.CyanSdk;
import com.sohu.cyan.android.sdk.util.WidgetUtil;

/**
 * 盖楼中的一层：昵称、楼层号、所引用的评论
 */
public class FloorItem extends RelativeLayout {
    // 楼层本身以 1..n 为 id，这里的 id 要与之和 9001 起的 id 都不重复
    public static int LEVEL_ID = 90001;
    public static int F_NICKNAME_ID = 90002;
    public static int RE_CMT = 90003;

    /**
     * The padding of 6 dp on every side is converted to pixels for the current screen.
     */
    public FloorItem(Context context) {
        super(context);
        int padding = WidgetUtil.dip2px(context, 6);
        setPadding(padding, padding, padding, padding);
        TextView nickname = new TextView(context);
        nickname.setId(F_NICKNAME_ID);
        nickname.setTextColor(CyanSdk.config.ui.list_title);
        addView(nickname);
        TextView level = new TextView(context);
        level.setId(LEVEL_ID);
        level.setTextColor(CyanSdk.config.ui.toolbar_btn);
        LayoutParams lpl = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpl.addRule(ALIGN_PARENT_RIGHT);
        addView(level, lpl);
        TextView reCmt = new TextView(context);
        reCmt.setId(RE_CMT);
        LayoutParams lpr = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The rule refers to the nickname by its id, so that id must stay unique among the
        // siblings for the layout to resolve.
        lpr.addRule(BELOW, F_NICKNAME_ID);
        addView(reCmt, lpr);
    }
}
