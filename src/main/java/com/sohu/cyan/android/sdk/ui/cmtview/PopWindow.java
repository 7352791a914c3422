/*
 * Builds the popup content shown when a comment is tapped: a LinearLayout whose single full-size
 * button reads "回复". The button uses the login button's text and background colors and carries
 * REPLY_ID so callers can find it.
 */
package com.sohu.cyan.android.sdk.ui.cmtview;

import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;

import com.sohu.cyan.android.sdk.activity.CyanCommentActivity;
import com.sohu.cyan.android.sdk.api.CyanSdk;

/**
 * 点击评论时弹出的"回复"按钮
 */
public class PopWindow extends LinearLayout {
    public PopWindow(Context context) {
        super(context);
        Button reply = new Button(context);
        reply.setId(CyanCommentActivity.REPLY_ID);
        reply.setText("回复");
        reply.setTextColor(CyanSdk.config.ui.login_btn_text);
        reply.setBackgroundColor(CyanSdk.config.ui.login_btn);
        addView(reply, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
}
