/*
 * Runs an OAuth2 authorization-code login inside a full-screen WebView and reports the outcome to
 * the calling activity. onCreate builds the authorize URL from intent extras and SDK settings,
 * clears cookies and loads it. SohuWebClient watches each page start for the configured redirect
 * address; when that address arrives with a query, it either exchanges the code through
 * startGetAccessToken or reports the error through onOAuthFailed. A successful exchange stores the
 * token on the CyanSdk instance and in shared preferences, then finishes with RESULT_OK. Every
 * other path that finishes leaves the default RESULT_CANCELED, and only an error redirect adds a
 * CyanException extra.
 */
package com.sohu.cyan.android.sdk.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.sohu.cyan.android.sdk.api.CyanSdk;
import com.sohu.cyan.android.sdk.entity.AccessToken;
import com.sohu.cyan.android.sdk.exception.CyanException;
import com.sohu.cyan.android.sdk.http.CyanRequest;
import com.sohu.cyan.android.sdk.http.CyanRequestListener;
import com.sohu.cyan.android.sdk.http.HttpExcuter;
import com.sohu.cyan.android.sdk.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class OAuthActivity extends Activity {
    /* View id of the web view */
    private final static int AUTH_WEBVIEW = 1;
    Intent returnIntent;
    private String url;
    /**
     * Read from the platform_id extra and 0 when absent, in which case platform_id is left out of
     * the query. The value 11 replaces the url extra with a fixed page and adds a url parameter.
     */
    private int mPlatform_id;

    WebView mWebView;
    RelativeLayout contentView;
    Button mButton;
    SohuWebClient mWebClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This call has to come before setContentView, because Android rejects window feature
        // requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        contentView = new RelativeLayout(this);
        ViewGroup.LayoutParams contentParam = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        contentView.setLayoutParams(contentParam);
        setContentView(contentView);
        Intent intent = getIntent();
        returnIntent = new Intent();
        mPlatform_id = intent.getIntExtra("platform_id", 0);
        url = intent.getStringExtra("url");
        // For platform 11 the url extra is ignored entirely.
        if (mPlatform_id == 11) {
            url = "https://changyan.sohu.com/upload/mobile/wap-page/slogin-wap.html";
        }
        String access_token = intent.getStringExtra("access_token");

        // The WebView has to exist before startRequest, which calls loadUrl on mWebView, and it
        // needs contentView, created above, as its parent.
        addWebView();
        CookieSyncManager.createInstance(this);
        CookieManager cookie = CookieManager.getInstance();
        // Clearing every cookie in the app's WebView store keeps an earlier login session from
        // being sent with the authorization page.
        cookie.removeAllCookie();
        Map<String, String> params = new HashMap<String, String>();
        params.put("client_id", CyanSdk.getAppId(OAuthActivity.this));
        params.put("redirect_uri", CyanSdk.getRedirectUrl(OAuthActivity.this));
        params.put("response_type", "code");
        if (access_token != null) {
            params.put("access_token", access_token);
        }
        if (mPlatform_id != 0) {
            params.put("platform_id", String.valueOf(mPlatform_id));
        }
        if (mPlatform_id == 11) {
            params.put("url", "https://changyan.sohu.com/api/oauth2/callback?client_id=" + CyanSdk.getAppId(OAuthActivity.this));
        }
        params.put("display", "mobile");
        // Builds the query in HashMap order. For example, a base B with response_type=code and
        // display=mobile yields B?response_type=code&display=mobile, or the same pairs in another
        // order.
        url = this.urlEncodeUTF8(url, params);
        startRequest(url);
    }

    /**
     * Joins the encoded key=value pairs with & and always appends them after a ?, whatever baseUrl
     * already contains. An empty map would leave a trailing ?.
     */
    private String urlEncodeUTF8(String baseUrl, Map<String, String> paramMap) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : paramMap.entrySet()) {
            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(String.format("%s=%s",
                    urlEncodeUTF8(entry.getKey()),
                    urlEncodeUTF8(entry.getValue())
            ));
        }
        return baseUrl + "?" + sb.toString();
    }

    /**
     * UTF-8 is a charset every Java platform must support, so the catch only rewraps the checked
     * exception. URLEncoder encodes a space as + and escapes & and =.
     */
    private String urlEncodeUTF8(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new UnsupportedOperationException(e);
        }
    }

    /**
     * Ends the activity with RESULT_CANCELED and a CyanException extra. error_code is set only
     * when an error key, matched case-insensitively, is present in args.
     */
    private void onOAuthFailed(Map<String, String> args) {
        Intent retIntent = new Intent();
        CyanException exception = new CyanException();
        for (Map.Entry<String, String> entry : args.entrySet()) {
            if (entry.getKey().compareToIgnoreCase("error") == 0) {
                // Integer.decode accepts decimal, 0x-prefixed hex or leading-zero octal. A
                // non-numeric value throws NumberFormatException before setResult runs.
                exception.error_code = Integer.decode(entry.getValue());
            }
        }

        retIntent.putExtra("CyanException", exception);
        setResult(RESULT_CANCELED, retIntent);
        finish();
    }

    private void addWebView() {
        mWebView = new WebView(this);
        mWebClient = new SohuWebClient();
        mWebView.setWebViewClient(mWebClient);
        mWebView.setId(AUTH_WEBVIEW);

        RelativeLayout.LayoutParams wParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSaveFormData(true);
        mWebView.getSettings().setSavePassword(true);
        // Together with MATCH_PARENT in both directions, these rules pin the view to the top-left
        // corner so it fills the layout.
        wParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        wParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        contentView.addView(mWebView, wParams);

    }

    private void startRequest(String url) {
        mWebView.loadUrl(url);
    }

    /**
     * The inner class so it can call the activity's finish, onOAuthFailed and startGetAccessToken
     * directly.
     */
    private class SohuWebClient extends WebViewClient {

        /**
         * Any load error shows a short toast and closes the activity without setting a result, so
         * the caller gets RESULT_CANCELED with no exception extra.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Log.d("cyan", "WebViewClient onError:" + errorCode + description);
            Toast.makeText(OAuthActivity.this, "网络错误，请检查您的网络设置", Toast.LENGTH_SHORT).show();
            finish();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Intercept the redirect back to the callback address and read code or error from the query
            StringTokenizer qMarkToken = new StringTokenizer(url, "?");
            // The part before the first ?, compared with the redirect address below. The rest, if
            // any, is the query.
            String prefix = qMarkToken.nextToken();
            Log.d("cyan", "url:" + url);
            // With no redirect address configured, only a toast is shown. The method returns
            // without calling super and without finishing.
            if (StringUtil.isNotBlank(CyanSdk.getRedirectUrl(OAuthActivity.this))) {
                // The match is a case-insensitive prefix test, so every page outside the redirect
                // address loads normally.
                if (!prefix.toLowerCase().startsWith(CyanSdk.getRedirectUrl(OAuthActivity.this).toLowerCase())) {
                    super.onPageStarted(view, url, favicon);
                    return;
                }
            } else {
                Toast.makeText(OAuthActivity.this, "请设置回调地址", Toast.LENGTH_SHORT).show();
                return;
            }
            if (qMarkToken.hasMoreTokens()) {
                String paramsString = qMarkToken.nextToken();
                StringTokenizer paramsToken = new StringTokenizer(paramsString, "&");
                String[] paramArray;
                Map<String, String> params = new HashMap<String, String>();
                while (paramsToken.hasMoreTokens()) {
                    String paramsStr = paramsToken.nextToken();
                    // split drops trailing empty strings, so a=, or a pair with no = at all, is
                    // skipped. Values are kept as they appear, still percent-encoded.
                    paramArray = paramsStr.split("=");
                    if (paramArray.length >= 2) {
                        String name = paramArray[0];
                        String value = paramArray[1];
                        params.put(name, value);
                    }
                }
                // Whichever of code or error the HashMap yields first decides the result. For
                // example, R?code=XYZ, where R is the redirect address, leads to
                // startGetAccessToken("XYZ", "authorization_code").
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    if ("code".compareToIgnoreCase(entry.getKey()) == 0) {
                        Log.d("cyan", "code:" + entry.getValue());
                        startGetAccessToken(entry.getValue(), "authorization_code");
                        break;
                    } else if ("error".compareToIgnoreCase(entry.getKey()) == 0) {
                        onOAuthFailed(params);
                        break;
                    }
                }
                // Stops the WebView from loading the callback page itself. A query with neither
                // code nor error stops here and leaves the activity open.
                view.stopLoading();
            } else {
                // A redirect with no query at all loads like any other page.
                super.onPageStarted(view, url, favicon);
            }
        }

    }

    /**
     * Posts the code with the app id, app key and redirect address to the token endpoint. The
     * listener finishes the activity on both success and failure.
     */
    private void startGetAccessToken(String code, String grant_type) {
        Log.d("cyan", "code:" + code);
        Map<String, String> params = new HashMap<String, String>();
        params.put("client_id", CyanSdk.getAppId(this));
        params.put("client_secret", CyanSdk.getAppKey(this));
        params.put("redirect_uri", CyanSdk.getRedirectUrl(this));
        params.put("code", code);
        params.put("grant_type", grant_type);

        // The empty braces make an anonymous subclass. CyanRequest reads its response type from
        // the subclass's generic superclass, here AccessToken.
        CyanRequest<AccessToken> request = new CyanRequest<AccessToken>("https://changyan.sohu.com/api/oauth2/token", params, CyanRequest.RequestType.POST) {
        };
        HttpExcuter<AccessToken> mthread = new HttpExcuter<AccessToken>(request, new CyanRequestListener<AccessToken>() {
            @Override
            public void onRequestSucceeded(AccessToken resp) {
                // A null response or null token still finishes the activity, but without
                // setResult, so the caller sees RESULT_CANCELED.
                if (resp != null && resp.getToken() != null) {
                    Log.d("cyan", "access token received");
                    CyanSdk cyanSdk = CyanSdk.getInstance(OAuthActivity.this);
                    cyanSdk.setAccessToken(resp);

                    SharedPreferences accesstoken = OAuthActivity.this.getSharedPreferences("accesstoken", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = accesstoken.edit();
                    editor.putString("access_token", resp.getToken());
                    editor.putLong("expired_in", resp.getExpired_in());
                    // commit writes synchronously, so the token and expiry are on disk before
                    // RESULT_OK is set.
                    editor.commit();
                    Log.d("cyan", "access token saved");
                    setResult(RESULT_OK);
                }
                finish();
            }

            @Override
            public void onRequestFailed(CyanException exception) {

                Log.d("cyan", "failed:" + exception.error_code + exception.error_msg);
                Toast.makeText(OAuthActivity.this, exception.error_msg, Toast.LENGTH_SHORT).show();
                finish();
            }
        });
        mthread.execute();
    }
}
