/*
 * Draws a thin line along one edge over its children. It calls the shared drawBorder after the
 * children are drawn; side 3 gives the bottom edge and any other value the top.
 */
package com.sohu.cyan.android.sdk.ui.cmtpost;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.RelativeLayout;

import com.sohu.cyan.android.sdk.ui.cmtview.BorderLineLinearLayout;

/**
 * 在一边画细线的 RelativeLayout：side 为 0 画在顶部，为 3 画在底部
 */
public class BorderLayout extends RelativeLayout {
    private int side;

    public BorderLayout(Context context, int side) {
        super(context);
        this.side = side;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        BorderLineLinearLayout.drawBorder(this, canvas, side);
    }
}
