/*
 * A rounded, bordered text view whose colors all come from CyanSdk.config.ui, so register must run
 * before one is built.
 */
package com.sohu.cyan.android.sdk.ui.cmttoolbar;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sohu.cyan.android.sdk.api.CyanSdk;
import com.sohu.cyan.android.sdk.util.WidgetUtil;

/**
 * 底部工具栏上打开发表评论界面的按钮
 */
public class TextButton extends TextView {
    public TextButton(Context context) {
        super(context);
        setText("我来说两句...");
        setTextColor(CyanSdk.config.ui.toolbar_btn);
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = WidgetUtil.dip2px(context, 8);
        setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(CyanSdk.config.ui.edit_cmt_bg);
        // The stroke is 2 pixels, while the padding and radius are converted from dp, so the
        // border does not scale with density.
        background.setStroke(2, CyanSdk.config.ui.toolbar_border);
        background.setCornerRadius(WidgetUtil.dip2px(context, 4));
        setBackgroundDrawable(background);
        // These params assume a LinearLayout parent and fill its width.
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }
}
