/*
 * Robolectric tests of the post-comment screen. They cover opening it from the list, the
 * empty-text check, the login menu and OAuth flow, the face panel, emoji masking, scores, and
 * picture upload. setUp loads topic "news-1" without signing in, so every test that sends signs in
 * first and the others meet the login menu. A sent comment comes back as the Intent that
 * send(post, text) returns, which tests pass to the list screen with receiveResult. checkBtn and
 * loginWindow are static fields of the screen, read directly here.
 */
package com.sohu.cyan.android.sdk;

import static com.sohu.cyan.android.sdk.StandIn.edit;
import static com.sohu.cyan.android.sdk.StandIn.icon;
import static com.sohu.cyan.android.sdk.StandIn.layout;
import static com.sohu.cyan.android.sdk.StandIn.plain;
import static com.sohu.cyan.android.sdk.StandIn.row;
import static com.sohu.cyan.android.sdk.StandIn.send;
import static com.sohu.cyan.android.sdk.StandIn.views;
import static com.sohu.cyan.android.sdk.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RatingBar;

import com.sohu.cyan.android.sdk.activity.CyanCommentActivity;
import com.sohu.cyan.android.sdk.activity.CyanPostCommentActivity;
import com.sohu.cyan.android.sdk.activity.OAuthActivity;
import com.sohu.cyan.android.sdk.api.CyanSdk;
import com.sohu.cyan.android.sdk.http.response.TopicCommentsResp;
import com.sohu.cyan.android.sdk.ui.cmtpost.FaceRelativeLayout;
import com.sohu.cyan.android.sdk.ui.cmtpost.LoginMenu;
import com.sohu.cyan.android.sdk.ui.cmttoolbar.TextButton;
import com.sohu.cyan.android.sdk.ui.cmtview.ImagePopWindow;
import com.sohu.cyan.android.sdk.util.UnicodeUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class PostCommentTest {
    private StandIn s;
    private long topic;

    @Before
    public void setUp() throws Exception {
        s = new StandIn();
        topic = s.loadTopic("news-1");
    }

    @After
    public void tearDown() {
        s.server.stop();
    }

    /**
     * Opens the post screen for the topic with no reply target, as a new top-level comment.
     */
    private CyanPostCommentActivity open() {
        Intent intent = new Intent(s.app, CyanPostCommentActivity.class).putExtra("topic_id", topic);
        return Robolectric.buildActivity(CyanPostCommentActivity.class, intent).setup().get();
    }

    @Test
    public void theListsButtonOpensThePostScreenAndTheListShowsThePostFirst() throws Exception {
        s.signIn();
        s.post(topic, "旧评论", 0);
        CyanCommentActivity list = s.openList();
        // The first TextButton in the list's view tree is the one that opens the post screen.
        views(list.getWindow().getDecorView(), TextButton.class).get(0).performClick();
        Intent started = shadowOf(list).getNextStartedActivityForResult().intent;
        CyanPostCommentActivity post = Robolectric.buildActivity(CyanPostCommentActivity.class, started).setup().get();
        // A new comment, not a reply, shows this generic hint.
        assertEquals("我来说两句...", edit(post).getHint().toString());

        // The result carries the content, the new comment id, and the author's nickname and avatar
        // url.
        Intent result = send(post, "新评论");
        assertEquals("新评论", result.getStringExtra("content"));
        assertTrue(result.getLongExtra("comment_id", 0) > 0);
        assertTrue(result.getStringExtra("nickname").startsWith("用户"));
        assertEquals("http://127.0.0.1:" + s.server.port() + "/avatar.png", result.getStringExtra("img_url"));
        shadowOf(list).receiveResult(started, Activity.RESULT_OK, result);
        layout(list);
        // The new post comes first among the latest comments, ahead of the older one.
        assertEquals("用户|time|0|新评论", plain(row(list, 2)));
        assertEquals("用户|time|0|旧评论", plain(row(list, 3)));
    }

    @Test
    public void emptyTextIsNotSentAndTheCrossCloses() throws Exception {
        s.signIn();
        CyanPostCommentActivity post = open();
        // Whitespace-only text counts as empty: a toast appears and the screen stays open.
        edit(post).setText("  ");
        CyanPostCommentActivity.checkBtn.performClick();
        assertEquals("请输入评论内容", ShadowToast.getTextOfLatestToast());
        assertFalse(post.isFinishing());

        // ico07 is the close cross; it finishes the screen without sending.
        icon(post.getWindow().getDecorView(), CyanSdk.ico07).performClick();
        assertTrue(post.isFinishing());
        // Neither path reached the submit endpoint.
        assertEquals(0, s.server.hits("/api/2/comment/submit"));
    }

    @Test
    public void signingInFromTheLoginMenuClosesItAndThePostGoesThrough() throws Exception {
        CyanPostCommentActivity post = open();
        edit(post).setText("登录后发表");
        // The user is not signed in, so the check button opens the login menu instead of sending.
        CyanPostCommentActivity.checkBtn.performClick();
        PopupWindow menu = CyanPostCommentActivity.loginWindow;
        assertTrue(menu.isShowing());
        View view = menu.getContentView();
        assertTrue(view instanceof LoginMenu);
        // Looks up the ico28 and ico30 choices, which the menu must contain.
        icon(view, ((BitmapDrawable) CyanSdk.ico28).getBitmap());
        icon(view, ((BitmapDrawable) CyanSdk.ico30).getBitmap());

        // ico29 starts OAuthActivity for a result under OAUTH_RESULT_CODE.
        icon(view, ((BitmapDrawable) CyanSdk.ico29).getBitmap()).performClick();
        ShadowActivity.IntentForResult started = shadowOf(post).getNextStartedActivityForResult();
        assertEquals(CyanSdk.OAUTH_RESULT_CODE, started.requestCode);
        OAuthActivity oauth = Robolectric.buildActivity(OAuthActivity.class, started.intent).setup().get();
        WebView web = views(oauth.getWindow().getDecorView(), WebView.class).get(0);
        String page = shadowOf(web).getLastLoadedUrl();
        // The authorize page must carry the app id, the encoded callback, the code response type,
        // and platform 3.
        for (String param : new String[]{"client_id=app-id", "redirect_uri=http%3A%2F%2Fhost.example%2Fcallback", "response_type=code", "platform_id=3"}) {
            assertTrue(page, page.contains(param));
        }
        // Reports the redirect that authorize() returns as if the page had started loading it. The
        // activity then finishes with RESULT_OK and stores the access token in the "accesstoken"
        // preferences.
        shadowOf(web).getWebViewClient().onPageStarted(web, s.authorize(page), null);
        waitFor(oauth::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(oauth).getResultCode());
        assertNotNull(s.app.getSharedPreferences("accesstoken", Context.MODE_PRIVATE).getString("access_token", null));

        // Delivering the login result closes the menu, and the same text then goes through.
        shadowOf(post).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertFalse(menu.isShowing());
        assertEquals("登录后发表", send(post, "登录后发表").getStringExtra("content"));
    }

    @Test
    public void theWapLoginPageLoadsOverHttps() {
        // Platform 11 must load its first page over https.
        Intent intent = new Intent(s.app, OAuthActivity.class).putExtra("platform_id", 11);
        OAuthActivity oauth = Robolectric.buildActivity(OAuthActivity.class, intent).setup().get();
        WebView web = views(oauth.getWindow().getDecorView(), WebView.class).get(0);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://changyan.sohu.com/"));
    }

    @Test
    public void theLoginMenuCanUseTheHostsButtonsAndBackClosesIt() {
        // With custom OAuth login, a QQ listener, SSO, and a host login activity all set, the menu
        // shows only two images: ico29 and ico31.
        s.config.login.Custom_oauth_login = true;
        s.config.login.QQ_btn_listerner = v -> { };
        s.config.login.SSOLogin = true;
        s.config.login.loginActivityClass = Activity.class;
        CyanPostCommentActivity post = open();
        edit(post).setText("内容");
        CyanPostCommentActivity.checkBtn.performClick();
        View menu = CyanPostCommentActivity.loginWindow.getContentView();

        assertEquals(2, views(menu, ImageView.class).size());
        icon(menu, ((BitmapDrawable) CyanSdk.ico29).getBitmap());
        // ico31 starts the host's loginActivityClass, still under OAUTH_RESULT_CODE.
        icon(menu, ((BitmapDrawable) CyanSdk.ico31).getBitmap()).performClick();
        ShadowActivity.IntentForResult started = shadowOf(post).getNextStartedActivityForResult();
        assertEquals(Activity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(CyanSdk.OAUTH_RESULT_CODE, started.requestCode);
        // Runs pending main-thread work before the key event is sent.
        shadowOf(Looper.getMainLooper()).idle();
        menu.requestFocus();
        // Back pressed while the menu has focus dismisses the popup.
        menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(CyanPostCommentActivity.loginWindow.isShowing());
    }

    @Test
    public void theFacePanelOpensClosesAndPutsAFaceInTheText() {
        CyanPostCommentActivity post = open();
        View root = post.getWindow().getDecorView();
        View panel = views(root, FaceRelativeLayout.class).get(0);
        // ico32 opens the face panel, and the button shows ico33 while the panel is open.
        ImageView faceBtn = icon(root, CyanSdk.ico32);
        faceBtn.performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertSame(CyanSdk.ico33, ((BitmapDrawable) faceBtn.getDrawable()).getBitmap());

        edit(post).setText("你好");
        // The cursor sits after "你好", so clicking the first face inserts FACE_CODES[0], "[微笑]", at
        // offset 2, with an ImageSpan starting there.
        edit(post).setSelection(2);
        views(panel, ImageView.class).get(0).performClick();
        Spanned text = edit(post).getText();
        assertEquals("你好[微笑]", text.toString());
        assertEquals(2, text.getSpanStart(text.getSpans(0, text.length(), ImageSpan.class)[0]));

        // Back first closes an open panel instead of leaving the screen.
        post.onBackPressed();
        assertEquals(View.GONE, panel.getVisibility());
        assertFalse(post.isFinishing());
        // Two more clicks open the panel and close it again.
        faceBtn.performClick();
        faceBtn.performClick();
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void emojiAreMaskedBeforeSending() throws Exception {
        s.signIn();
        // The surrogate pair for U+1F44D becomes "&#128077;" in the sent content. Chinese
        // characters and the full-width comma lie in the BMP and stay as they are.
        assertEquals("赞&#128077;好", send(open(), "赞\uD83D\uDC4D好").getStringExtra("content"));
        assertEquals("表情&#128512;&#127881;和中文，", UnicodeUtil.maskEmoji("表情\uD83D\uDE00\uD83C\uDF89和中文，"));
    }

    @Test
    public void starsSetTheScoreThatIsSent() throws Exception {
        // Set before opening so the post screen shows its RatingBar.
        s.config.comment.showScore = true;
        s.signIn();
        CyanPostCommentActivity post = open();
        views(post.getWindow().getDecorView(), RatingBar.class).get(0).setRating(4);
        // The score chosen with the stars is sent with the comment and comes back in the topic's
        // comment page.
        assertEquals(4, send(post, "四星").getIntExtra("score", 0));
        StandIn.Result<TopicCommentsResp> page = new StandIn.Result<>();
        CyanSdk.getInstance(s.app).getTopicComments(topic, 10, 1, "floor", "time_desc", 0, 0, page);
        assertEquals(4f, page.await().data.comments.get(0).score, 0f);
    }

    @Test
    public void aPickedPictureUploadsGoesWithTheCommentAndOpensFromTheList() throws Exception {
        // uploadFiles enables the picture button. The picked file is an image copied into the
        // cache dir.
        s.config.comment.uploadFiles = true;
        s.signIn();
        File file = new File(s.app.getCacheDir(), "picked.png");
        Files.copy(Paths.get("stubs", "avatar.png"), file.toPath());
        CyanPostCommentActivity post = open();
        Uri uri = Uri.parse("content://gallery.example/images/1");
        // The content resolver answers a query for uri with a cursor whose _data column holds that
        // file's path.
        shadowOf(post.getContentResolver()).setCursor(uri, new BaseCursor() {
            public boolean moveToFirst() {
                return true;
            }

            public int getColumnIndexOrThrow(String column) {
                return "_data".equals(column) ? 0 : -1;
            }

            public String getString(int column) {
                return file.getPath();
            }

            public void close() {
            }
        });
        View root = post.getWindow().getDecorView();
        ImageView picBtn = icon(root, CyanSdk.ico11);
        // ico27 marks the delete control, which becomes VISIBLE once a picture is attached.
        View delete = icon(root, ((BitmapDrawable) CyanSdk.ico27).getBitmap());
        Uri missing = Uri.parse("content://gallery.example/images/2");
        // A uri whose cursor has no first row, used for a pick that can't be read.
        shadowOf(post.getContentResolver()).setCursor(missing, new BaseCursor() {
            public boolean moveToFirst() {
                return false;
            }

            public void close() {
            }
        });
        picBtn.performClick();
        // That pick shows the "无法读取所选图片" toast and attaches nothing.
        shadowOf(post).receiveResult(shadowOf(post).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(missing));
        assertEquals("无法读取所选图片", ShadowToast.getTextOfLatestToast());
        // Picks twice. After the first pick, a click on the picture button clears it, hiding
        // delete and restoring ico11. The second pick stays and goes out with the comment.
        for (int pick = 1; pick <= 2; pick++) {
            picBtn.performClick();
            ShadowActivity.IntentForResult picker = shadowOf(post).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
            shadowOf(post).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
            waitFor(() -> delete.getVisibility() == View.VISIBLE);
            if (pick == 1) {
                picBtn.performClick();
                assertEquals(View.INVISIBLE, delete.getVisibility());
                assertSame(CyanSdk.ico11, ((BitmapDrawable) picBtn.getDrawable()).getBitmap());
            }
        }
        String attachUrl = send(post, "有图").getStringExtra("attachUrl");
        // replaceAll keeps only the part after the last slash, so this checks that the url is the
        // server's /attachment/ path for that name.
        assertEquals("http://127.0.0.1:" + s.server.port() + "/attachment/" + attachUrl.replaceAll(".*/", ""), attachUrl);
        // Each of the two successful picks was uploaded once.
        assertEquals(2, s.server.hits("/api/2/comment/attachment"));

        CyanCommentActivity list = s.openList();
        // 0 is SCROLL_STATE_IDLE, which lets the list load its images.
        list.onScrollStateChanged(StandIn.list(list), 0);
        // The thumbnail is found by its view id.
        ImageView thumbnail = row(list, 2).findViewById(9018);
        waitFor(() -> thumbnail.getDrawable() != null);
        // Clicking the thumbnail opens an ImagePopWindow in a popup and loads the full picture
        // into its ATTACH_IMAGE view.
        thumbnail.performClick();
        PopupWindow popup = shadowOf(s.app).getLatestPopupWindow();
        assertTrue(popup.getContentView() instanceof ImagePopWindow);
        ImageView full = popup.getContentView().findViewById(ImagePopWindow.ATTACH_IMAGE);
        waitFor(() -> full.getDrawable() != null);
        // A click on the dark layer closes the popup.
        popup.getContentView().performClick();
        assertFalse(popup.isShowing());
    }
}
