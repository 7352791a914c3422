/*
 * Builds one comment row as a horizontal LinearLayout: a 40 dp avatar on the left and a body
 * column that takes the rest of the width. The body stacks three parts: a header, an optional
 * read-only five-star bar, and a bordered foot container that starts with the content text. The
 * header holds the nickname, the time under it, and a ding icon at the right with its count just
 * left of it. Each view that changes per comment gets an id from CyanCommentActivity, so binding
 * code finds and fills the views by id instead of holding references.
 */
package com.sohu.cyan.android.sdk.ui.cmtview;

import android.content.Context;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sohu.cyan.android.sdk.activity.CyanCommentActivity;
import com.sohu.cyan.android.sdk.api.CyanSdk;
import com.sohu.cyan.android.sdk.util.WidgetUtil;

/**
 * "floor" 风格的评论行：头像、昵称、时间、顶、评分，FOOT_LAYOUT 里是评论内容
 */
public class ListItem extends LinearLayout {
    public ListItem(Context context) {
        super(context);
        // Padding order is left, top, right, bottom, so only the top and right get 10 dp and the
        // avatar sits flush against the left edge.
        setPadding(0, WidgetUtil.dip2px(context, 10), WidgetUtil.dip2px(context, 10), 0);
        ImageView avatar = new ImageView(context);
        avatar.setId(CyanCommentActivity.USER_ID);
        addView(avatar, new LayoutParams(WidgetUtil.dip2px(context, 40), WidgetUtil.dip2px(context, 40)));

        LinearLayout body = new LinearLayout(context);
        body.setOrientation(VERTICAL);
        body.setPadding(WidgetUtil.dip2px(context, 10), 0, 0, 0);
        // A width of 0 with weight 1 gives the body all the width left after the avatar. Long text
        // then wraps inside the row instead of widening it.
        addView(body, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        RelativeLayout head = new RelativeLayout(context);
        body.addView(head, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        TextView nickname = new TextView(context);
        nickname.setId(CyanCommentActivity.NICKNAME_ID);
        nickname.setTextColor(CyanSdk.config.ui.list_title);
        nickname.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        head.addView(nickname);
        TextView time = new TextView(context);
        time.setId(CyanCommentActivity.TIME);
        time.setTextColor(CyanSdk.config.ui.toolbar_btn);
        time.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        RelativeLayout.LayoutParams lpt = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The time line hangs below the nickname inside the same header.
        lpt.addRule(RelativeLayout.BELOW, CyanCommentActivity.NICKNAME_ID);
        head.addView(time, lpt);
        ImageView ding = new ImageView(context);
        ding.setId(CyanCommentActivity.DING);
        RelativeLayout.LayoutParams lpd = new RelativeLayout.LayoutParams(WidgetUtil.dip2px(context, 24), WidgetUtil.dip2px(context, 24));
        // The ding icon is pinned to the header's right edge, and the count is positioned relative
        // to it.
        lpd.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        head.addView(ding, lpd);
        TextView count = new TextView(context);
        count.setId(CyanCommentActivity.COUNT);
        count.setTextColor(CyanSdk.config.ui.toolbar_btn);
        RelativeLayout.LayoutParams lpc = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // LEFT_OF looks up the DING id among the header's children, so the count stays just left
        // of the icon. The 3 dp top margin and 5 dp right margin nudge it into line and away from
        // the icon.
        lpc.addRule(RelativeLayout.LEFT_OF, CyanCommentActivity.DING);
        lpc.setMargins(0, WidgetUtil.dip2px(context, 3), WidgetUtil.dip2px(context, 5), 0);
        head.addView(count, lpc);
        // The flag is read once, when the row is built. With scores off no SCORE view exists, so
        // findViewById(SCORE) on this row returns null; rows built before the flag changes keep
        // their old shape.
        if (CyanSdk.config.comment.showScore) {
            RatingBar score = new RatingBar(context, null, android.R.attr.ratingBarStyleSmall);
            score.setId(CyanCommentActivity.SCORE);
            score.setNumStars(5);
            score.setStepSize(1);
            // As an indicator the bar only displays the rating. With 5 stars and a step of 1 it
            // shows whole stars from 0 to 5.
            score.setIsIndicator(true);
            body.addView(score, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }

        // The foot holds the content text first. IndentListItem reaches this container through
        // FOOT_LAYOUT to change its padding.
        BorderLineLinearLayout foot = new BorderLineLinearLayout(context, 3);
        foot.setId(CyanCommentActivity.FOOT_LAYOUT);
        foot.setOrientation(VERTICAL);
        TextView content = new TextView(context);
        content.setId(CyanCommentActivity.CONTENT_ID);
        foot.addView(content);
        body.addView(foot, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }
}
