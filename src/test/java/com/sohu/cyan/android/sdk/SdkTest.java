package com.sohu.cyan.android.sdk;

import static com.sohu.cyan.android.sdk.StandIn.views;
import static com.sohu.cyan.android.sdk.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.sohu.cyan.android.sdk.activity.OAuthActivity;
import com.sohu.cyan.android.sdk.api.CyanSdk;
import com.sohu.cyan.android.sdk.entity.AccessToken;
import com.sohu.cyan.android.sdk.exception.CyanException;
import com.sohu.cyan.android.sdk.http.response.SubmitResp;
import com.sohu.cyan.android.sdk.http.response.TopicCommentsResp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkTest {
    private StandIn s;

    @Before
    public void setUp() throws Exception {
        s = new StandIn();
    }

    @After
    public void tearDown() {
        // Stopping frees the port and drops the server's in-memory state, so no test sees another
        // test's topics or tokens.
        s.server.stop();
    }

    @Test
    public void registerKeepsTheSettingsLoadsTheIconsAndReportsTheVisitor() {
        assertEquals("app-id", CyanSdk.getAppId(s.app));
        assertEquals("app-key", CyanSdk.getAppKey(s.app));
        assertEquals(StandIn.REDIRECT, CyanSdk.getRedirectUrl(s.app));
        assertSame(s.config, CyanSdk.config);
        assertEquals(30, CyanSdk.ico23.getWidth());
        assertNotEquals(CyanSdk.ico20.getPixel(1, 20), CyanSdk.ico21.getPixel(1, 20));
        // The registration in the StandIn constructor sent one visitor report, which arrives in
        // the background.
        waitFor(() -> s.server.hits("/stat/uvstat") == 1);

        String uuid = s.app.getSharedPreferences("cyan", Context.MODE_PRIVATE).getString("uuid", null);
        // Registering again must keep the stored uuid yet send a second report, taking the count
        // from 1 to 2.
        CyanSdk.register(s.app, "app-id", "app-key", StandIn.REDIRECT, s.config);
        assertEquals(uuid, s.app.getSharedPreferences("cyan", Context.MODE_PRIVATE).getString("uuid", null));
        waitFor(() -> s.server.hits("/stat/uvstat") == 2);
    }

    @Test
    public void aSignInRedirectWithAnErrorCancels() {
        Intent intent = new Intent(s.app, OAuthActivity.class).putExtra("platform_id", 2).putExtra("url", "https://changyan.sohu.com/api/oauth2/authorize");
        OAuthActivity oauth = Robolectric.buildActivity(OAuthActivity.class, intent).setup().get();
        WebView web = views(oauth.getWindow().getDecorView(), WebView.class).get(0);
        // Feeds the page-start callback the registered redirect plus an error, as if the sign-in
        // page had redirected there.
        shadowOf(web).getWebViewClient().onPageStarted(web, StandIn.REDIRECT + "?error=10005", null);

        assertEquals(Activity.RESULT_CANCELED, shadowOf(oauth).getResultCode());
        CyanException e = (CyanException) shadowOf(oauth).getResultIntent().getSerializableExtra("CyanException");
        assertEquals(10005, e.error_code);
    }

    @Test
    public void callsThatNeedATokenThrowNotLoginWithoutOne() throws Exception {
        try {
            // loadTopic runs first as an argument and does reach the server; only submitComment
            // itself must throw, before sending anything.
            CyanSdk.getInstance(s.app).submitComment(s.loadTopic("news-1"), "内容", 0, null, 42, 0, "metadata", new StandIn.Result<>());
            fail();
        } catch (CyanException e) {
            assertEquals(CyanException.CE_NOT_LOGIN, e.error_code);
        }
        try {
            CyanSdk.getInstance(s.app).getUserInfo(new StandIn.Result<>());
            fail();
        } catch (CyanException e) {
            assertEquals(CyanException.CE_NOT_LOGIN, e.error_code);
        }
        // Only these two paths are counted, since /api/2/topic/load was hit by loadTopic above.
        assertEquals(0, s.server.hits("/api/2/comment/submit") + s.server.hits("/api/2/user/info"));
    }

    @Test
    public void serverErrorsReachTheListenerWithTheServersMessage() throws Exception {
        StandIn.Result<TopicCommentsResp> page = new StandIn.Result<>();
        // Ids count up from 1 in each fresh server, so topic 999 is unknown and the server answers
        // 404 with code 10003.
        CyanSdk.getInstance(s.app).getTopicComments(999, 10, 1, "floor", "time_desc", 0, 0, page);
        assertEquals("话题不存在", page.await().error.error_msg);
        assertEquals(10003, page.error.error_code);

        // The server never issued this token, so user() finds no user for it and answers 401 with
        // code 10002.
        AccessToken stale = new AccessToken();
        stale.setToken("stale");
        CyanSdk.getInstance(s.app).setAccessToken(stale);
        StandIn.Result<SubmitResp> submit = new StandIn.Result<>();
        CyanSdk.getInstance(s.app).submitComment(s.loadTopic("news-1"), "内容", 0, null, 42, 0, "metadata", submit);
        assertEquals("请先登录", submit.await().error.error_msg);
    }
}
