/*
 * Describes one HTTP call and turns the JSON reply into an object of the subclass's type argument.
 * A caller subclasses it with a fixed type argument, usually anonymously, and picks one of the
 * constructors. It then calls request, which sends a POST, GET or multipart call through a fresh
 * HttpClient and parses the body with JsonUtil.
 */
package com.sohu.cyan.android.sdk.http;

import android.util.Log;

import com.sohu.cyan.android.sdk.exception.CyanException;
import com.sohu.cyan.android.sdk.http.response.CyanBaseResp;
import com.sohu.cyan.android.sdk.util.JsonUtil;

import java.io.File;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Map;

public abstract class CyanRequest<T extends CyanBaseResp> {
    public enum RequestType {
        POST, GET, MULTI
    }

    private RequestType type;
    private Map<String, String> params;
    private String api_url;
    /**
     * The response class captured by reflection in every constructor, then used as the parse
     * target.
     */
    private Type t;
    private File file;
    private String targetFileName;

    /**
     * Both cookie flags default to false and are passed unchanged to HttpClient in request. Only
     * the five-argument constructor sets them.
     */
    private boolean saveCookieFromResp = false;

    private boolean sendCookieWithReq = false;

    protected CyanRequest(String apiUrl, Map<String, String> params, RequestType type) {
        this.api_url = apiUrl;
        this.params = params;
        this.type = type;
        // This works only when the runtime class directly extends CyanRequest with a concrete
        // argument. For example, new CyanRequest<AccessToken>(...){} yields AccessToken. A
        // subclass of a subclass may have an unparameterized superclass, and then this cast
        // throws.
        t = ((ParameterizedType) getClass().getGenericSuperclass())
                .getActualTypeArguments()[0];
    }

    protected CyanRequest(String apiUrl, Map<String, String> params, RequestType type, boolean saveCookie, boolean sendCookie) {
        this.api_url = apiUrl;
        this.params = params;
        this.type = type;
        this.saveCookieFromResp = saveCookie;
        this.sendCookieWithReq = sendCookie;
        t = ((ParameterizedType) getClass().getGenericSuperclass())
                .getActualTypeArguments()[0];
    }

    /**
     * Multipart requests always use MULTI and the default cookie flags. file and targetFileName
     * stay null for the other constructors.
     */
    protected CyanRequest(String apiUrl, Map<String, String> params, File file, String targetFileName) {
        this.api_url = apiUrl;
        this.params = params;
        this.type = RequestType.MULTI;
        this.targetFileName = targetFileName;
        this.file = file;
        t = ((ParameterizedType) getClass().getGenericSuperclass())
                .getActualTypeArguments()[0];
    }

    @SuppressWarnings("unchecked")
    public T request() throws CyanException {
        T data = null;
        String httpResp = null;
        // A new client is built on every call, so no connection or cookie state is kept on this
        // object between requests.
        HttpClient client = new HttpClient(saveCookieFromResp, sendCookieWithReq);
        switch (type) {
            case POST:
                httpResp = client.post(api_url, params);
                break;
            case GET:
                httpResp = client.get(api_url, params);
                break;
            case MULTI:
                httpResp = client.multiRequest(api_url, params, targetFileName, file);
                break;
        }

        try {
            // The cast of t sits inside the try, so a non-Class type, such as a parameterized one,
            // also ends in the CyanException below.
            data = (T) JsonUtil.parse(httpResp, (Class<?>) t);
        } catch (Exception e) {
            Log.e("cyan", "parse data error!response:" + httpResp + ",api_url:" + api_url + ",params:" + params, e);
            // Every parse failure becomes the same CyanException with code -1 and a fixed message.
            // The raw response is logged first.
            throw new CyanException(-1, "无法读取服务器的响应");
        }
        return data;
    }
}
