/*
 * Draws a line along the top or bottom edge after the children, using a static helper that
 * BorderLayout calls as well.
 */
package com.sohu.cyan.android.sdk.ui.cmtview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;

import com.sohu.cyan.android.sdk.api.CyanSdk;

/**
 * 在一边画细线的 LinearLayout：side 为 0 画在顶部，为 3 画在底部
 */
public class BorderLineLinearLayout extends LinearLayout {
    private int side;

    public BorderLineLinearLayout(Context context, int side) {
        super(context);
        this.side = side;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        drawBorder(this, canvas, side);
    }

    /**
     * A new Paint is made on every draw, and its color comes from CyanSdk.config, so register must
     * have run.
     */
    public static void drawBorder(View view, Canvas canvas, int side) {
        Paint paint = new Paint();
        paint.setColor(CyanSdk.config.ui.toolbar_border);
        paint.setStrokeWidth(2);
        // Example: a view 100 pixels tall with side 3 draws at y 99, and any side other than 3
        // draws at y 1; the 2-pixel stroke is centered on y.
        float y = side == 3 ? view.getHeight() - 1 : 1;
        canvas.drawLine(0, y, view.getWidth(), y, paint);
    }
}
