/*
 * Builds a panel of face icons laid out four per row. Tapping an icon inserts that face's
 * expression text at the cursor of the comment box, which is found by id. A new row starts at each
 * multiple of four, and each icon gets equal weight within its row.
 */
package com.sohu.cyan.android.sdk.ui.cmtpost;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.sohu.cyan.android.sdk.activity.CyanPostCommentActivity;
import com.sohu.cyan.android.sdk.api.CyanSdk;
import com.sohu.cyan.android.sdk.util.FaceConversionUtil;
import com.sohu.cyan.android.sdk.util.WidgetUtil;

/**
 * 表情面板：点击表情，在评论框的光标处插入表情代码
 */
public class FaceRelativeLayout extends RelativeLayout {
    private static final int COLUMNS = 4;

    public FaceRelativeLayout(final Context context) {
        super(context);
        setBackgroundColor(CyanSdk.config.ui.toolbar_bg);
        LinearLayout grid = new LinearLayout(context);
        grid.setOrientation(LinearLayout.VERTICAL);
        int padding = WidgetUtil.dip2px(context, 12);
        LinearLayout row = null;
        for (int i = 0; i < FaceConversionUtil.FACE_CODES.length; i++) {
            // Example: with 10 codes, rows start at 0, 4 and 8. The last row holds two icons, each
            // taking half the width, because weight is shared only among the children present.
            if (i % COLUMNS == 0) {
                row = new LinearLayout(context);
                grid.addView(row, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, WidgetUtil.dip2px(context, 60)));
            }
            final String code = FaceConversionUtil.FACE_CODES[i];
            ImageView face = new ImageView(context);
            face.setImageBitmap(FaceConversionUtil.getFace(context, i));
            face.setPadding(padding, padding, padding, padding);
            face.setContentDescription(code);
            face.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // 面板先于评论框创建，所以在点击时才查找评论框
                    EditText edit = (EditText) ((Activity) context).findViewById(CyanPostCommentActivity.EDIT_VIEW);
                    // getSelectionStart is -1 when the box has no cursor, so the text then goes at
                    // the start. The context must be the Activity that holds the box.
                    int start = Math.max(edit.getSelectionStart(), 0);
                    edit.getText().insert(start, FaceConversionUtil.getExpressionString(code, context));
                }
            });
            row.addView(face, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        addView(grid, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }
}
