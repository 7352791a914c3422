package com.sohu.cyan.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sohu.cyan.android.sdk.activity.CyanCommentActivity;
import com.sohu.cyan.android.sdk.activity.CyanPostCommentActivity;
import com.sohu.cyan.android.sdk.api.Config;
import com.sohu.cyan.android.sdk.api.CyanSdk;
import com.sohu.cyan.android.sdk.entity.AccessToken;
import com.sohu.cyan.android.sdk.exception.CyanException;
import com.sohu.cyan.android.sdk.http.CyanRequestListener;
import com.sohu.cyan.android.sdk.http.response.SubmitResp;
import com.sohu.cyan.android.sdk.http.response.TopicLoadResp;
import com.sohu.cyan.android.sdk.util.JsonUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.CyanServer;

/** Starts the stand-in server in-process, points the SDK at it and registers the SDK, signed out. */
public class StandIn {
    public static final String REDIRECT = "http://host.example/callback";
    public final CyanServer server;
    public final Application app = RuntimeEnvironment.getApplication();
    public final Config config = new Config();

    public StandIn() throws IOException {
        server = CyanServer.start(0);
        System.setProperty("cyan.server", "http://127.0.0.1:" + server.port());
        CyanSdk.register(app, "app-id", "app-key", REDIRECT, config);
        CyanSdk.getInstance(app).setAccessToken(null);
    }

    /** Idles the main looper, where background requests hand back their results, until cond holds. */
    public static void waitFor(BooleanSupplier cond) {
        // The condition is tested before each idle, so one that is already true returns at once;
        // after 10 seconds the wait fails the test.
        long end = System.currentTimeMillis() + 10000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Runs the tasks posted to the main looper, where results are delivered; the short
            // sleep gives background threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the list screen for the topic news-1, as a host app does. */
    public CyanCommentActivity startList() {
        Intent intent = new Intent(app, CyanCommentActivity.class).putExtra("topicSourceId", "news-1").putExtra("topicTitle", "title");
        return Robolectric.buildActivity(CyanCommentActivity.class, intent).setup().get();
    }

    /** startList(), once the topic has loaded and its rows are laid out. */
    public CyanCommentActivity openList() {
        CyanCommentActivity activity = startList();
        waitFor(() -> list(activity).getAdapter() != null);
        layout(activity);
        return activity;
    }

    public static ListView list(Activity activity) {
        return views(activity.getWindow().getDecorView(), ListView.class).get(0);
    }

    public static void layout(Activity activity) {
        ListView list = list(activity);
        // A tall, exact size makes the list lay out its rows as children. getChildAt in row()
        // counts from the first visible row, so positions match adapter positions only while the
        // list is not scrolled.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 8000);
    }

    public static View row(Activity activity, int position) {
        return list(activity).getChildAt(position);
    }

    /** The ImageView under root that shows this icon. */
    public static ImageView icon(View root, Bitmap icon) {
        for (ImageView v : views(root, ImageView.class)) {
            // Compares bitmaps by identity, so only a view showing that very Bitmap object, such
            // as one of CyanSdk's icons, matches.
            if (v.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) v.getDrawable()).getBitmap() == icon) {
                return v;
            }
        }
        throw new AssertionError("no icon");
    }

    public static EditText edit(Activity activity) {
        return activity.findViewById(CyanPostCommentActivity.EDIT_VIEW);
    }

    /** Types the text on the post screen, sends it and returns the screen's result. */
    public static Intent send(CyanPostCommentActivity post, String text) {
        edit(post).setText(text);
        CyanPostCommentActivity.checkBtn.performClick();
        waitFor(post::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(post).getResultCode());
        return shadowOf(post).getResultIntent();
    }

    /** The views of a type under root, in layout order. */
    public static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // The root is added before its children, and the children in index order, so a parent
        // comes before everything inside it.
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /** The texts of the shown TextViews under root, joined by "|". */
    public static String text(View root) {
        StringBuilder sb = new StringBuilder();
        for (TextView v : views(root, TextView.class)) {
            if (v.isShown()) {
                // Views hidden themselves or through an ancestor are skipped, and "|" goes only
                // between texts: shown "a" and "b" with a hidden "c" give "a|b".
                sb.append(sb.length() > 0 ? "|" : "").append(v.getText());
            }
        }
        return sb.toString();
    }

    /** text(root) with nicknames as 用户 and times as "time", which differ from run to run. */
    public static String plain(View root) {
        return text(root).replaceAll("用户\\d+", "用户").replaceAll("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d", "time");
    }

    /** Clicks the view that handles clicks on the shown TextView with this text. */
    public static void click(View root, String text) {
        for (TextView v : views(root, TextView.class)) {
            // The first shown TextView whose text equals this one wins; its own listener gets the
            // click, or else the nearest ancestor's.
            if (v.isShown() && text.contentEquals(v.getText())) {
                View target = v;
                while (!target.hasOnClickListeners()) {
                    target = (View) target.getParent();
                }
                target.performClick();
                return;
            }
        }
        throw new AssertionError("no " + text + " in " + text(root));
    }

    /** Runs an SDK call and waits for its answer: the data, or the CyanException. */
    public static class Result<T> implements CyanRequestListener<T> {
        /**
         * Neither field is ever reset, so one Result serves one call; await returns once either
         * field is set.
         */
        public T data;
        public CyanException error;

        public void onRequestSucceeded(T data) {
            this.data = data;
        }

        public void onRequestFailed(CyanException e) {
            error = e;
        }

        public Result<T> await() {
            waitFor(() -> data != null || error != null);
            return this;
        }
    }

    /** The stand-in's sign-in page, followed as a browser would: the redirect it answers with. */
    public String authorize(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url.replaceFirst("^https?://changyan\\.sohu\\.com",
                System.getProperty("cyan.server"))).openConnection();
        // Because redirects are not followed, the 302's Location header can be read instead of
        // requesting the callback host.
        conn.setInstanceFollowRedirects(false);
        return conn.getHeaderField("Location");
    }

    /** Signs a new user in through the stand-in's sign-in, without the screens. */
    public void signIn() throws IOException {
        // REDIRECT holds no & or =, so it reaches the server intact without encoding. The answer
        // is REDIRECT?code=UUID, and the part after code= is the code.
        String code = authorize("https://changyan.sohu.com/api/oauth2/authorize?redirect_uri=" + REDIRECT).split("code=")[1];
        HttpURLConnection conn = (HttpURLConnection) new URL(System.getProperty("cyan.server") + "/api/oauth2/token").openConnection();
        // Sending a body makes this a POST. The server reads a non-multipart body as form fields,
        // so it finds code=, and each code works only once.
        conn.setDoOutput(true);
        conn.getOutputStream().write(("code=" + code).getBytes());
        String token = new String(conn.getInputStream().readAllBytes());
        CyanSdk.getInstance(app).setAccessToken((AccessToken) JsonUtil.parse(token, AccessToken.class));
    }

    public long loadTopic(String sourceId) {
        Result<TopicLoadResp> r = new Result<>();
        CyanSdk.getInstance(app).statListLoadTopic(sourceId, null, "title", null, 10, 10, "floor", "time_desc", 0, 0, r);
        // The server creates a topic the first time a source id is loaded and returns the same id
        // afterwards, so repeated calls agree.
        return r.await().data.topic_id;
    }

    /**
     * replyId 0 posts a top-level comment; any other id must name a comment in the same topic.
     * submitComment can throw at once, as when signed out.
     */
    public long post(long topicId, String content, long replyId) throws CyanException {
        Result<SubmitResp> r = new Result<>();
        CyanSdk.getInstance(app).submitComment(topicId, content, replyId, null, 42, 0, "metadata", r);
        return r.await().data.id;
    }
}
