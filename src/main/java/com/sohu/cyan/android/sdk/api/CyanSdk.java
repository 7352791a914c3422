/*
 * Holds the SDK's process-wide state and builds every API call. register stores the app
 * credentials and Config in static fields, loads the UI icons from assets and records a
 * per-install id. getInstance then returns one shared object holding the access token, which is
 * restored from preferences on first use. Each API method gets a parameter map from params or
 * loginParams, adds its own fields and hands a CyanRequest to HttpExcuter, which runs it off the
 * UI thread and reports to the listener. register must come before anything that reads config or
 * appId.
 */
package com.sohu.cyan.android.sdk.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.sohu.cyan.android.sdk.activity.OAuthActivity;
import com.sohu.cyan.android.sdk.entity.AccessToken;
import com.sohu.cyan.android.sdk.exception.CyanException;
import com.sohu.cyan.android.sdk.http.CyanRequest;
import com.sohu.cyan.android.sdk.http.CyanRequestListener;
import com.sohu.cyan.android.sdk.http.HttpExcuter;
import com.sohu.cyan.android.sdk.http.response.AttachementResp;
import com.sohu.cyan.android.sdk.http.response.CommentActionResp;
import com.sohu.cyan.android.sdk.http.response.SubmitResp;
import com.sohu.cyan.android.sdk.http.response.TopicCommentsResp;
import com.sohu.cyan.android.sdk.http.response.TopicLoadResp;
import com.sohu.cyan.android.sdk.http.response.UserInfoResp;
import com.sohu.cyan.android.sdk.util.StatUtil;
import com.sohu.cyan.android.sdk.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 畅言 SDK 的入口：宿主应用先调用 register，再用 Intent 打开各个界面
 */
public class CyanSdk {
    /**
     * Passed as the request code of startActivityForResult, so the caller's onActivityResult sees
     * it as requestCode.
     */
    public static final int OAUTH_RESULT_CODE = 1001;
    /**
     * Base of every endpoint; HttpClient.serverUrl can send this host elsewhere when the
     * cyan.server system property is set.
     */
    private static final String API = "https://changyan.sohu.com/api/2/";

    /**
     * Sent lower-cased as action_type, so DING goes out as "ding".
     */
    public enum CommentActionType {
        DING
    }

    /**
     * Read directly by views and by loadIcons; it stays null until register runs, so those paths
     * cannot work before then.
     */
    public static Config config;

    // 界面图标，register 时从 assets 读取
    public static Bitmap ico05, ico07, ico09, ico11, ico20, ico21, ico23, ico24, ico32, ico33;
    /**
     * Wrapped in BitmapDrawable; when an asset is missing, the field still holds a drawable, just
     * one without a bitmap.
     */
    public static Drawable ico22, ico27, ico28, ico29, ico30, ico31;

    /**
     * Static, so every instance and every call share the values passed to the most recent
     * register.
     */
    private static String appId;
    private static String appKey;
    private static String redirectUrl;
    /**
     * Created lazily by getInstance and never replaced afterwards.
     */
    private static CyanSdk instance;

    /**
     * When null, params omits access_token and loginParams refuses the call.
     */
    private AccessToken accessToken;

    public static void register(Context context, String appId, String appKey, String redirectUrl, Config config) {
        CyanSdk.appId = appId;
        CyanSdk.appKey = appKey;
        CyanSdk.redirectUrl = redirectUrl;
        // config is set before loadIcons because loadIcons reads config.login to choose the ico31
        // asset.
        CyanSdk.config = config;
        loadIcons(context);
        SharedPreferences prefs = context.getSharedPreferences("cyan", Context.MODE_PRIVATE);
        // The id is generated only when none is stored, then saved with a synchronous commit, so
        // every later register on the same install reads back the same id.
        String uuid = prefs.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString("uuid", uuid).commit();
        }
        // Called on every register, with the appId, the persisted id and the platform string.
        StatUtil.uvstat(appId, uuid, "android");
    }

    /**
     * The context argument is ignored; the result is whatever register stored, or null before
     * register.
     */
    public static String getAppId(Context context) {
        return appId;
    }

    public static String getAppKey(Context context) {
        return appKey;
    }

    public static String getRedirectUrl(Context context) {
        return redirectUrl;
    }

    /**
     * synchronized so two threads cannot each create an instance. The context is used only on the
     * first call, to read a saved token; later calls ignore it. A saved token with no stored
     * expired_in gets 0.
     */
    public static synchronized CyanSdk getInstance(Context context) {
        if (instance == null) {
            instance = new CyanSdk();
            SharedPreferences prefs = context.getSharedPreferences("accesstoken", Context.MODE_PRIVATE);
            String token = prefs.getString("access_token", null);
            if (token != null) {
                AccessToken saved = new AccessToken();
                saved.setToken(token);
                saved.setExpired_in(prefs.getLong("expired_in", 0L));
                instance.accessToken = saved;
            }
        }
        return instance;
    }

    /**
     * Only the in-memory token changes; the preferences that getInstance reads are not written
     * here.
     */
    public void setAccessToken(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * Opens OAuthActivity with the platform id and the authorize endpoint; the outcome returns
     * through the caller's onActivityResult.
     */
    public void startAuthorize(int platformId, Activity activity) {
        Intent intent = new Intent(activity, OAuthActivity.class);
        intent.putExtra("platform_id", platformId);
        intent.putExtra("url", "https://changyan.sohu.com/api/oauth2/authorize");
        activity.startActivityForResult(intent, OAUTH_RESULT_CODE);
    }

    /**
     * hot_size is sent only by this call; page size, style, order, depth and sub-size come from
     * putListParams, which getTopicComments shares.
     */
    public void statListLoadTopic(String topicSourceId, String topicUrl, String topicTitle, String topicCategoryId,
                                  int pageSize, int hotSize, String style, String order, int depth, int subSize,
                                  CyanRequestListener<TopicLoadResp> listener) {
        Map<String, String> params = params();
        params.put("topic_source_id", topicSourceId);
        params.put("topic_url", topicUrl);
        params.put("topic_title", topicTitle);
        params.put("topic_category_id", topicCategoryId);
        params.put("hot_size", String.valueOf(hotSize));
        putListParams(params, pageSize, style, order, depth, subSize);
        // The empty braces create an anonymous subclass, whose generic superclass keeps
        // TopicLoadResp at runtime; execute returns at once while the request runs off the UI
        // thread.
        new HttpExcuter<TopicLoadResp>(new CyanRequest<TopicLoadResp>(API + "topic/load", params, CyanRequest.RequestType.GET) {
        }, listener).execute();
    }

    /**
     * Unlike statListLoadTopic, this names the topic by its numeric id and adds page_no, which is
     * sent exactly as given with no range check.
     */
    public void getTopicComments(long topicId, int pageSize, int pageNo, String style, String order, int depth, int subSize,
                                 CyanRequestListener<TopicCommentsResp> listener) {
        Map<String, String> params = params();
        params.put("topic_id", String.valueOf(topicId));
        params.put("page_no", String.valueOf(pageNo));
        putListParams(params, pageSize, style, order, depth, subSize);
        new HttpExcuter<TopicCommentsResp>(new CyanRequest<TopicCommentsResp>(API + "topic/comments", params, CyanRequest.RequestType.GET) {
        }, listener).execute();
    }

    /**
     * loginParams throws CE_NOT_LOGIN synchronously when no token is held, so no request starts,
     * the listener is never called and the caller must catch it. Numbers are sent as decimal text:
     * score 4.5f becomes "4.5", replyId 0 becomes "0".
     */
    public void submitComment(long topicId, String content, long replyId, String attachUrl, int cmtType, float score,
                              String metadata, CyanRequestListener<SubmitResp> listener) throws CyanException {
        Map<String, String> params = loginParams();
        params.put("topic_id", String.valueOf(topicId));
        params.put("content", content);
        params.put("reply_id", String.valueOf(replyId));
        params.put("attach_url", attachUrl);
        params.put("cmt_type", String.valueOf(cmtType));
        params.put("score", String.valueOf(score));
        params.put("metadata", metadata);
        new HttpExcuter<SubmitResp>(new CyanRequest<SubmitResp>(API + "comment/submit", params, CyanRequest.RequestType.POST) {
        }, listener).execute();
    }

    /**
     * Also guarded by loginParams, so it throws before any network call when no token is held.
     */
    public void getUserInfo(CyanRequestListener<UserInfoResp> listener) throws CyanException {
        new HttpExcuter<UserInfoResp>(new CyanRequest<UserInfoResp>(API + "user/info", loginParams(), CyanRequest.RequestType.GET) {
        }, listener).execute();
    }

    /**
     * Built from params, not loginParams, so the token is attached only if one is held and this
     * method never raises the not-login error itself.
     */
    public void commentAction(long topicId, long commentId, CommentActionType type,
                              CyanRequestListener<CommentActionResp> listener) throws CyanException {
        Map<String, String> params = params();
        params.put("topic_id", String.valueOf(topicId));
        params.put("comment_id", String.valueOf(commentId));
        params.put("action_type", type.name().toLowerCase());
        new HttpExcuter<CommentActionResp>(new CyanRequest<CommentActionResp>(API + "comment/action", params, CyanRequest.RequestType.POST) {
        }, listener).execute();
    }

    /**
     * Sent as a multipart upload with the file under the field name file, together with client_id
     * and any token.
     */
    public void attachUpload(File file, CyanRequestListener<AttachementResp> listener) throws CyanException {
        new HttpExcuter<AttachementResp>(new CyanRequest<AttachementResp>(API + "comment/attachment", params(), file, "file") {
        }, listener).execute();
    }

    /**
     * A fresh HashMap per call, so callers can add fields without affecting each other; iteration
     * order, and therefore parameter order, is unspecified.
     */
    private Map<String, String> params() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("client_id", appId);
        if (accessToken != null) {
            params.put("access_token", accessToken.getToken());
        }
        return params;
    }

    /**
     * The only check is that a token object exists; its expiry is not examined here.
     */
    private Map<String, String> loginParams() throws CyanException {
        if (accessToken == null) {
            throw new CyanException(CyanException.CE_NOT_LOGIN, "请先登录");
        }
        return params();
    }

    private static void putListParams(Map<String, String> params, int pageSize, String style, String order, int depth, int subSize) {
        params.put("page_size", String.valueOf(pageSize));
        params.put("style", style);
        params.put("order_by", order);
        params.put("depth", String.valueOf(depth));
        params.put("sub_size", String.valueOf(subSize));
    }

    /**
     * A missing or unreadable asset leaves its field null, or a drawable without a bitmap, instead
     * of making register fail.
     */
    private static void loadIcons(Context context) {
        ico05 = bitmap(context, "ico05.png");
        ico07 = bitmap(context, "ico07.png");
        ico09 = bitmap(context, "ico09.png");
        ico11 = bitmap(context, "ico11.png");
        ico20 = bitmap(context, "ico20.png");
        ico21 = bitmap(context, "ico21.png");
        ico23 = bitmap(context, "ico23.png");
        ico24 = bitmap(context, "ico24.png");
        ico32 = bitmap(context, "ico32.png");
        ico33 = bitmap(context, "ico33.png");
        ico22 = drawable(context, "ico22.png");
        ico27 = drawable(context, "ico27.png");
        ico28 = drawable(context, "ico28.png");
        ico29 = drawable(context, "ico29.png");
        ico30 = drawable(context, "ico30.png");
        // A non-blank config.login.SSO_Assets_ICon names the asset used for ico31; otherwise
        // ico31.png is loaded.
        ico31 = drawable(context, StringUtil.isNotBlank(config.login.SSO_Assets_ICon) ? config.login.SSO_Assets_ICon : "ico31.png");
    }

    /**
     * Returns null when the asset cannot be opened, and decodeStream also returns null for data
     * that is not an image; the stream is closed in finally either way.
     */
    public static Bitmap bitmap(Context context, String asset) {
        try {
            InputStream in = context.getAssets().open(asset);
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.d("cyan", "icon not found:" + asset);
            return null;
        }
    }

    /**
     * Passing the context's resources gives the drawable the screen's density for scaling.
     */
    private static Drawable drawable(Context context, String asset) {
        return new BitmapDrawable(context.getResources(), bitmap(context, asset));
    }
}
