/*
 * Builds one indented reply line. A full-width text view (RE_CMT) holds the reply, and a time view
 * (FTIME_ID) sits under it at the right edge, tinted with the toolbar button color; callers fill
 * both by id.
 */
package com.sohu.cyan.android.sdk.ui.cmtview;

import android.content.Context;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sohu.cyan.android.sdk.api.CyanSdk;
import com.sohu.cyan.android.sdk.util.WidgetUtil;

/**
 * 缩进显示的一条回复：回复内容和时间
 */
public class IndentItem extends RelativeLayout {
    public static int FTIME_ID = 90004;
    public static int RE_CMT = 90005;

    public IndentItem(Context context) {
        super(context);
        // dip2px turns 6 dp into pixels for the current density, so the padding looks the same on
        // every screen.
        int padding = WidgetUtil.dip2px(context, 6);
        setPadding(padding, padding, padding, padding);
        TextView reCmt = new TextView(context);
        reCmt.setId(RE_CMT);
        addView(reCmt, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        TextView time = new TextView(context);
        time.setId(FTIME_ID);
        time.setTextColor(CyanSdk.config.ui.toolbar_btn);
        LayoutParams lpt = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // BELOW is resolved against the sibling whose id is RE_CMT, so the reply view must keep
        // that id. Otherwise the time would sit at the top.
        lpt.addRule(BELOW, RE_CMT);
        lpt.addRule(ALIGN_PARENT_RIGHT);
        addView(time, lpt);
    }
}
