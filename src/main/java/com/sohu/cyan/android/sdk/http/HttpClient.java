/*
 * Sends GET, form POST and multipart requests over HttpURLConnection and returns the response body
 * as UTF-8 text. All three build a query or a body and meet in request. request applies the
 * optional cyan.server redirect and attaches and records cookies in one static map shared by every
 * instance. It also turns error statuses and I/O failures into CyanException. Whether an instance
 * reads or writes that map is fixed by its two constructor flags.
 */
package com.sohu.cyan.android.sdk.http;

import android.util.Log;

import com.sohu.cyan.android.sdk.exception.CyanException;
import com.sohu.cyan.android.sdk.http.response.CyanBaseResp;
import com.sohu.cyan.android.sdk.util.JsonUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;

/**
 * 基于 HttpURLConnection 的 HTTP 客户端，参数以 UTF-8 表单编码
 */
public class HttpClient {
    // 服务端下发的 cookie，所有客户端共用
    private static final Map<String, String> cookies = new ConcurrentHashMap<String, String>();

    /**
     * When true, every Set-Cookie header is stored, even on error responses, replacing any earlier
     * value with the same name; domain and path are not kept.
     */
    private boolean saveCookieFromResp;
    /**
     * When true, all stored cookies go out in one Cookie header, for example a=1; b=2.
     */
    private boolean sendCookieWithReq;

    /**
     * An instance built this way neither reads nor writes the shared cookies.
     */
    public HttpClient() {
        this(false, false);
    }

    public HttpClient(boolean saveCookieFromResp, boolean sendCookieWithReq) {
        this.saveCookieFromResp = saveCookieFromResp;
        this.sendCookieWithReq = sendCookieWithReq;
    }

    /**
     * Adds ? or &, depending on whether the URL already has a query. Example: a URL ending in
     * topic/comments with topic_id=5 becomes topic/comments?topic_id=5, an existing ?x=1 becomes
     * ?x=1&topic_id=5, and an empty query leaves the URL unchanged.
     */
    public String get(String url, Map<String, String> params) throws CyanException {
        String query = encode(params);
        if (query.length() > 0) {
            url = url + (url.indexOf('?') < 0 ? "?" : "&") + query;
        }
        return request(url, null, null);
    }

    /**
     * The non-null body is what makes request use POST; even an empty map gives a zero-length body
     * that is still posted.
     */
    public String post(String url, Map<String, String> params) throws CyanException {
        return request(url, "application/x-www-form-urlencoded; charset=UTF-8", bytes(encode(params)));
    }

    /**
     * The whole file is read into memory before sending. The boundary comes from the current time
     * in milliseconds. Parameter parts follow the map's iteration order, then come the file part
     * and the closing boundary.
     */
    public String multiRequest(String url, Map<String, String> params, String fileField, File file) throws CyanException {
        String boundary = "----CyanBoundary" + System.currentTimeMillis();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    body.write(bytes("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
                            + "\"\r\n\r\n" + entry.getValue() + "\r\n"));
                }
            }
            body.write(bytes("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileField + "\"; filename=\""
                    + file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n"));
            // readAll closes the file stream; a missing file raises FileNotFoundException, an
            // IOException, which lands in the catch below.
            body.write(readAll(new FileInputStream(file)));
            body.write(bytes("\r\n--" + boundary + "--\r\n"));
        } catch (IOException e) {
            throw new CyanException(-1, "无法读取文件:" + file);
        }
        return request(url, "multipart/form-data; boundary=" + boundary, body.toByteArray());
    }

    /**
     * 设置了系统属性 cyan.server 时，发往 changyan.sohu.com 的请求改发到它指定的地址
     */
    static String serverUrl(String url) {
        String server = System.getProperty("cyan.server");
        if (server == null) {
            return url;
        }
        // Only the scheme and host are replaced, and only when they are followed by /, ? or the
        // end of the URL, so a longer host that merely starts with the name stays as it is.
        // quoteReplacement makes any $ or \ in the property literal. Example: with cyan.server set
        // to S, the API base plus topic/load becomes S/api/2/topic/load.
        return url.replaceFirst("^https?://changyan\\.sohu\\.com(?=[/?]|$)", Matcher.quoteReplacement(server));
    }

    private String request(String url, String contentType, byte[] body) throws CyanException {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(serverUrl(url)).openConnection();
            // Connecting may take up to 15 seconds and each read up to 30; a timeout is an
            // IOException and becomes the network error below.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            if (sendCookieWithReq && !cookies.isEmpty()) {
                StringBuilder cookie = new StringBuilder();
                for (Map.Entry<String, String> entry : cookies.entrySet()) {
                    cookie.append(cookie.length() > 0 ? "; " : "").append(entry.getKey()).append('=').append(entry.getValue());
                }
                conn.setRequestProperty("Cookie", cookie.toString());
            }
            // Without a body the connection keeps its default GET method.
            if (body != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
            }
            // Reading the status sends the request and waits for the response headers.
            int status = conn.getResponseCode();
            List<String> setCookies = saveCookieFromResp ? conn.getHeaderFields().get("Set-Cookie") : null;
            if (setCookies != null) {
                for (String header : setCookies) {
                    for (HttpCookie cookie : HttpCookie.parse(header)) {
                        cookies.put(cookie.getName(), cookie.getValue());
                    }
                }
            }
            // HttpURLConnection gives the body of a 4xx or 5xx response only through
            // getErrorStream, which can be null, so an absent body becomes an empty string.
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            String text = in == null ? "" : new String(readAll(in), "UTF-8");
            if (status >= 400) {
                // The HTTP status is the fallback code and message. They are replaced only when
                // the body parses as CyanBaseResp with a non-null error_msg. Example: a 500 with
                // no JSON body throws code 500 and message 服务器错误:500.
                CyanException exception = new CyanException(status, "服务器错误:" + status);
                try {
                    CyanBaseResp error = (CyanBaseResp) JsonUtil.parse(text, CyanBaseResp.class);
                    if (error != null && error.error_msg != null) {
                        exception.error_code = error.error_code;
                        exception.error_msg = error.error_msg;
                    }
                } catch (RuntimeException e) {
                    Log.d("cyan", "error body is not json:" + text);
                }
                throw exception;
            }
            // Statuses below 400 return the body unchanged, even when it carries error_code.
            return text;
        } catch (IOException e) {
            // The CyanException thrown for error statuses is not an IOException and passes
            // through; every I/O failure, including timeouts, is reported as code -1.
            Log.d("cyan", "request failed:" + url + "," + e);
            throw new CyanException(-1, "网络错误，请检查您的网络设置");
        } finally {
            // disconnect runs on success and on failure; streams read through readAll are already
            // closed by then.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Entries with null values are skipped, and a null map gives an empty string. Example: {a=1,
     * b=null, c="x y"} encodes as a=1&c=x+y, in the map's iteration order.
     */
    private static String encode(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getValue() == null) {
                    continue;
                }
                try {
                    sb.append(sb.length() > 0 ? "&" : "").append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                            .append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    throw new UnsupportedOperationException(e);
                }
            }
        }
        return sb.toString();
    }

    /**
     * Every Java platform must support UTF-8, so the catch is not expected to run.
     */
    private static byte[] bytes(String text) {
        try {
            return text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new UnsupportedOperationException(e);
        }
    }

    /**
     * 读完并关闭输入流
     */
    public static byte[] readAll(InputStream in) throws IOException {
        // The stream is closed even when a read fails, so passing a stream here gives up ownership
        // of it.
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
