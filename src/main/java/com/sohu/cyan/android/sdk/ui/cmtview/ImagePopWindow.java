/*
 * A full-screen dark layer for one attached picture: a RelativeLayout filled with mostly opaque
 * black that holds one centered ImageView, scaled to fit, which callers reach through ATTACH_IMAGE
 * and fill themselves.
 */
package com.sohu.cyan.android.sdk.ui.cmtview;

import android.content.Context;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * 全屏显示附件大图的深色布局
 */
public class ImagePopWindow extends RelativeLayout {
    /**
     * This is the id that callers pass to findViewById to reach the picture view. It is not final,
     * so any reassignment has to happen before a layer is built.
     */
    public static int ATTACH_IMAGE = 90006;

    public ImagePopWindow(Context context) {
        super(context);
        setBackgroundColor(0xe0000000);
        ImageView image = new ImageView(context);
        image.setId(ATTACH_IMAGE);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.addRule(CENTER_IN_PARENT);
        addView(image, lp);
    }
}
