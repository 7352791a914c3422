/*
 * Calls one optional listener after the framework's own handling of every size change, passing the
 * new and old sizes.
 */
package com.sohu.cyan.android.sdk.ui.cmtpost;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * 大小变化（如软键盘弹出）时通知监听器的布局
 */
public class ResizeLayout extends RelativeLayout {
    private OnResizeListener listener;

    public interface OnResizeListener {
        void OnResize(int w, int h, int oldw, int oldh);
    }

    public ResizeLayout(Context context) {
        super(context);
    }

    /**
     * A later call replaces the earlier listener; passing null stops notifications.
     */
    public void setOnResizeListener(OnResizeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (listener != null) {
            listener.OnResize(w, h, oldw, oldh);
        }
    }
}
