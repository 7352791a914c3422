/*
 * Robolectric tests of the comment list screen against a local HTTP server held by s. Each test
 * starts signed in with topic "news-1" loaded, posts comments through the SDK, opens the list, and
 * checks rows by their flattened text from plain(row(activity, n)), with fields joined by "|".
 * Several SDK calls finish on other threads, so their results are awaited or polled with waitFor
 * instead of read at once. Tests that stop the server early check the error messages the screen
 * shows.
 */
package com.sohu.cyan.android.sdk;

import static com.sohu.cyan.android.sdk.StandIn.click;
import static com.sohu.cyan.android.sdk.StandIn.edit;
import static com.sohu.cyan.android.sdk.StandIn.layout;
import static com.sohu.cyan.android.sdk.StandIn.list;
import static com.sohu.cyan.android.sdk.StandIn.row;
import static com.sohu.cyan.android.sdk.StandIn.plain;
import static com.sohu.cyan.android.sdk.StandIn.send;
import static com.sohu.cyan.android.sdk.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;

import com.sohu.cyan.android.sdk.activity.CyanCommentActivity;
import com.sohu.cyan.android.sdk.activity.CyanPostCommentActivity;
import com.sohu.cyan.android.sdk.api.CyanSdk;
import com.sohu.cyan.android.sdk.entity.Comment;
import com.sohu.cyan.android.sdk.http.ImageDownloader;
import com.sohu.cyan.android.sdk.http.ImageRequestListener;
import com.sohu.cyan.android.sdk.http.response.CommentActionResp;
import com.sohu.cyan.android.sdk.http.response.ImageResp;
import com.sohu.cyan.android.sdk.http.response.TopicLoadResp;
import com.sohu.cyan.android.sdk.exception.CyanException;
import com.sohu.cyan.android.sdk.util.DatabaseHelper;
import com.sohu.cyan.android.sdk.util.FaceConversionUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommentListTest {
    private StandIn s;
    private long topic;

    @Before
    public void setUp() throws Exception {
        s = new StandIn();
        s.signIn();
        topic = s.loadTopic("news-1");
    }

    @After
    public void tearDown() {
        // Runs even when a test fails, so no server outlives its test.
        s.server.stop();
    }

    /**
     * Posts a reply chain and returns the last id. The first content is top-level (parent 0) and
     * each later one replies to the previous id, so chain("a", "b") posts a and then b under a.
     */
    private long chain(String... contents) throws Exception {
        long id = 0;
        for (String content : contents) {
            id = s.post(topic, content, id);
        }
        return id;
    }

    @Test
    public void listsHotCommentsThenLatestOnes() throws Exception {
        // One ding on the first comment makes it the only hot comment.
        long first = s.post(topic, "第一条[微笑]", 0);
        s.post(topic, "第二条", 0);
        StandIn.Result<CommentActionResp> ding = new StandIn.Result<>();
        CyanSdk.getInstance(s.app).commentAction(topic, first, CyanSdk.CommentActionType.DING, ding);
        ding.await();
        CyanCommentActivity activity = s.openList();

        // Expected layout: heading at row 0, the hot comment at row 1, heading at row 2, then the
        // latest comments newest first. So the second post (row 3) comes before the first (row 4),
        // and the 1 after time is the ding count.
        assertEquals("热门评论", plain(row(activity, 0)));
        assertEquals("用户|time|1|第一条[微笑]", plain(row(activity, 1)));
        assertEquals("全部评论", plain(row(activity, 2)));
        assertEquals("用户|time|0|第二条", plain(row(activity, 3)));
        assertEquals("用户|time|1|第一条[微笑]", plain(row(activity, 4)));
        // The content keeps its "[微笑]" text but carries exactly one ImageSpan from
        // FaceConversionUtil.
        Spanned content = (Spanned) ((TextView) row(activity, 4).findViewById(CyanCommentActivity.CONTENT_ID)).getText();
        assertEquals(1, content.getSpans(0, content.length(), ImageSpan.class).length);
    }

    @Test
    public void showsStarsWhenScoresAreOn() throws Exception {
        // Must be set before the list opens, because ListItem builds its star bar only when the
        // flag is on.
        s.config.comment.showScore = true;
        // The callback result is never awaited, so the test polls the server's hit count for the
        // submit call instead.
        CyanSdk.getInstance(s.app).submitComment(topic, "打分", 0, null, 42, 4, "metadata", new StandIn.Result<>());
        waitFor(() -> s.server.hits("/api/2/comment/submit") == 1);
        RatingBar stars = row(s.openList(), 2).findViewById(CyanCommentActivity.SCORE);
        assertEquals(4f, stars.getRating(), 0f);
    }

    @Test
    public void aFailedLoadShowsItsMessage() {
        // Stopping the server before the list starts makes the topic load fail.
        s.server.stop();
        s.startList();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("网络错误，请检查您的网络设置", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void floorsPast3HideTheMiddleOnesUntilRevealed() throws Exception {
        // Builds floors 1 to 4 and a reply to floor 4; that reply is the comment shown in row 2.
        chain("楼一", "楼二", "楼三", "楼四", "回复");
        CyanCommentActivity activity = s.openList();

        // With four floors above the reply, floor 2 is hidden behind "显示隐藏楼层". Clicking that text
        // shows all four floors in order.
        assertEquals("用户|time|0|用户|1|楼一|显示隐藏楼层|用户|3|楼三|用户|4|楼四|回复", plain(row(activity, 2)));
        click(row(activity, 2), "显示隐藏楼层");
        assertEquals("用户|time|0|用户|1|楼一|用户|2|楼二|用户|3|楼三|用户|4|楼四|回复", plain(row(activity, 2)));
    }

    @Test
    public void indentRepliesShowOldestFirstAndHidePast3() throws Exception {
        // Set before opening so the rows use the indent layout.
        s.config.ui.style = "indent";
        long root = s.post(topic, "楼主", 0);
        long first = s.post(topic, "甲", root);
        s.post(topic, "乙", first);
        s.post(topic, "丙", root);
        s.post(topic, "丁", root);
        CyanCommentActivity activity = s.openList();

        // Replies under the root are listed oldest first. 乙 answers 甲 and so shows "回复 @用户". 丁 is
        // the root's third direct reply and stays hidden until "显示隐藏楼层" is clicked.
        assertEquals("用户|time|0|楼主|用户 :  甲|time|用户:  回复 @用户 :  乙|time|用户 :  丙|time|显示隐藏楼层",
                plain(row(activity, 2)));
        click(row(activity, 2), "显示隐藏楼层");
        assertTrue(plain(row(activity, 2)).endsWith("|用户 :  丙|time|用户 :  丁|time"));
    }

    @Test
    public void scrollingToTheFooterAppendsPagesUntilTheLast() throws Exception {
        // Pages of two with five comments mean the list needs more than one fetch to reach the
        // oldest comment.
        s.config.comment.latestsize = 2;
        for (int i = 1; i <= 5; i++) {
            s.post(topic, "第" + i + "条", 0);
        }
        CyanCommentActivity activity = s.openList();
        ListView list = list(activity);
        // Each pass reports the footer as visible (first item 0, visible count equal to the total)
        // and then stops scrolling. Expected adapter counts (rows + 1) go 7, 8, 8, and request
        // counts (rows − 5) go 1, 2, 2. So the third pass, after the last page, must fetch
        // nothing.
        for (int rows : new int[]{6, 7, 7}) {
            int count = list.getAdapter().getCount();
            activity.onScroll(list, 0, count, count);
            activity.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            waitFor(() -> s.server.hits("/api/2/topic/comments") >= rows - 5);
            waitFor(() -> list.getAdapter().getCount() == rows + 1);
        }
        layout(activity);
        assertEquals("用户|time|0|第1条", plain(row(activity, 6)));
        // Exactly two page requests across all three passes.
        assertEquals(2, s.server.hits("/api/2/topic/comments"));
    }

    @Test
    public void dingRaisesTheCountOnceHereAndOnTheServer() throws Exception {
        s.post(topic, "顶我", 0);
        CyanCommentActivity activity = s.openList();
        ImageView ding = row(activity, 2).findViewById(CyanCommentActivity.DING);
        // ico20 is the icon before any ding; after a ding it becomes ico21.
        assertSame(CyanSdk.ico20, ((BitmapDrawable) ding.getDrawable()).getBitmap());
        // The second click must neither raise the count again nor send a second request.
        ding.performClick();
        ding.performClick();

        assertEquals("用户|time|1|顶我", plain(row(activity, 2)));
        assertSame(CyanSdk.ico21, ((BitmapDrawable) ding.getDrawable()).getBitmap());
        waitFor(() -> s.server.hits("/api/2/comment/action") == 1);
        StandIn.Result<TopicLoadResp> reload = new StandIn.Result<>();
        // A fresh topic load confirms the server counted one ding. The dinged comment is now first
        // among the hots.
        CyanSdk.getInstance(s.app).statListLoadTopic("news-1", null, "title", null, 10, 10, "floor", "time_desc", 0, 0, reload);
        assertEquals(1, reload.await().data.hots.get(0).support_count);
    }

    @Test
    public void aFailedDingSaysSo() throws Exception {
        s.post(topic, "顶我", 0);
        CyanCommentActivity activity = s.openList();
        // Stopped after the list has loaded, so only the ding request fails.
        s.server.stop();
        row(activity, 2).findViewById(CyanCommentActivity.DING).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        // The expected text ends with a space, and it must match exactly.
        assertEquals("不要顶太多次哟~ ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aReplyOpensThePostScreenAndHeadsTheLatestWithItsChain() throws Exception {
        long root = s.post(topic, "楼主", 0);
        CyanCommentActivity activity = s.openList();
        // Tapping the content opens the reply popup. Clicking its "回复" starts the post screen for
        // a result.
        row(activity, 2).findViewById(CyanCommentActivity.CONTENT_ID).performClick();
        PopupWindow popup = shadowOf(s.app).getLatestPopupWindow();
        click(popup.getContentView(), "回复");

        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The reply targets the tapped comment's id, and the hint names that comment's author.
        assertEquals(root, started.getLongExtra("reply_id", 0));
        CyanPostCommentActivity post = Robolectric.buildActivity(CyanPostCommentActivity.class, started).setup().get();
        assertTrue(edit(post).getHint().toString().matches("回复:@用户\\d+"));

        // Feeds the post screen's result back to the list, as if it had finished with RESULT_OK.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, send(post, "跟帖"));
        layout(activity);
        // The new reply heads the latest list with its parent shown as floor 1; the parent also
        // follows as its own row.
        assertEquals("用户|time|0|用户|1|楼主|跟帖", plain(row(activity, 2)));
        assertEquals("用户|time|0|楼主", plain(row(activity, 3)));
    }

    @Test
    public void avatarsLoadWhenScrollingStopsThenComeFromTheCache() throws Exception {
        s.post(topic, "有头像", 0);
        CyanCommentActivity activity = s.openList();
        ImageView avatar = row(activity, 2).findViewById(CyanCommentActivity.USER_ID);
        // ico22 is the placeholder each avatar shows until its image arrives.
        Bitmap placeholder = ((BitmapDrawable) CyanSdk.ico22).getBitmap();
        // Avatars load only once scrolling is idle, so the test sends that state.
        activity.onScrollStateChanged(list(activity), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor(() -> ((BitmapDrawable) avatar.getDrawable()).getBitmap() != placeholder);

        String url = "http://127.0.0.1:" + s.server.port() + "/avatar.png";
        List<ImageResp> again = new ArrayList<>();
        // A second download of the same url goes through a new DatabaseHelper. The server still
        // sees one hit, so the bytes came from the image_cache table filled by the first download.
        new ImageDownloader(new DatabaseHelper(s.app), new ImageRequestListener() {
            public void onRequestSucceeded(ImageResp image) {
                again.add(image);
            }

            public void onRequestFailed(CyanException e) {
            }
        }).execute(url);
        waitFor(() -> !again.isEmpty());
        assertEquals(1, s.server.hits("/avatar.png"));
    }

    @Test
    public void avatarsOfTheFirstRowsLoadWithoutScrolling() throws Exception {
        s.post(topic, "有头像", 0);
        // Rows may not exist yet when startList returns, so the wait also checks that row 2
        // exists. No scroll event is sent, so the first rows load their avatars on their own.
        CyanCommentActivity activity = s.startList();
        Bitmap placeholder = ((BitmapDrawable) CyanSdk.ico22).getBitmap();
        waitFor(() -> row(activity, 2) != null
                && ((BitmapDrawable) ((ImageView) row(activity, 2).findViewById(CyanCommentActivity.USER_ID)).getDrawable()).getBitmap() != placeholder);
    }

    @Test
    public void adapterPositionsSplitHotsFromLatests() {
        // The list opened here has hotssize 0; the adapter below is built directly with its own
        // lists.
        s.config.comment.hotssize = 0;
        CyanCommentActivity activity = s.openList();
        Comment hot = new Comment(), latest = new Comment(), added = new Comment();
        CyanCommentActivity.MyAdapter adapter = activity.new MyAdapter(new ArrayList<>(Arrays.asList(hot)), new ArrayList<>(Arrays.asList(latest)));

        // The count is one heading plus one comment for each section. Positions 0 and 2 are
        // headings, so getItem gives null there and also past the end.
        assertEquals(4, adapter.getCount());
        assertNull(adapter.getItem(0));
        assertSame(hot, adapter.getItem(1));
        assertNull(adapter.getItem(2));
        assertSame(latest, adapter.getItem(3));
        assertNull(adapter.getItem(4));
        // With 1 the comment goes to the front of the latests (position 3). With 0 it goes after
        // the last one (position 5, counting the earlier add).
        adapter.addItem(added, 1);
        assertSame(added, adapter.getItem(3));
        adapter.addItem(added, 0);
        assertSame(added, adapter.getItem(5));
    }

    @Test
    public void faceCodesShowAsImagesAndOtherTextStaysPlain() {
        // "[大笑]" spans 0–4. The unknown "[不是表情]" fills 6–12 with no span, so "[再见]" starts at 12.
        Spanned text = FaceConversionUtil.getExpressionString("[大笑]你好[不是表情][再见]", s.app);
        ImageSpan[] spans = text.getSpans(0, text.length(), ImageSpan.class);
        assertEquals(2, spans.length);
        assertEquals(0, text.getSpanStart(spans[0]));
        assertEquals(4, text.getSpanEnd(spans[0]));
        assertEquals(12, text.getSpanStart(spans[1]));
        assertEquals("[大笑]你好[不是表情][再见]", text.toString());
        Spanned plainText = FaceConversionUtil.getExpressionString("没有表情", s.app);
        // Text with no codes gets no spans of any type.
        assertEquals(0, plainText.getSpans(0, plainText.length(), Object.class).length);
    }
}
