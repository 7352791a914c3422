/*
 * Runs one CyanRequest on a background thread and reports its outcome to the listener on the UI
 * thread, carrying a caught CyanException from doInBackground to onPostExecute through a field.
 */
package com.sohu.cyan.android.sdk.http;

import android.os.AsyncTask;

import com.sohu.cyan.android.sdk.exception.CyanException;
import com.sohu.cyan.android.sdk.http.response.CyanBaseResp;

/**
 * 在后台线程执行请求，结果回到 UI 线程交给监听器
 */
@SuppressWarnings("deprecation")
public class HttpExcuter<T extends CyanBaseResp> extends AsyncTask<Void, Void, T> {
    private CyanRequest<T> request;
    private CyanRequestListener<T> listener;
    /**
     * Set only in doInBackground; AsyncTask makes that write visible to onPostExecute.
     */
    private CyanException exception;

    public HttpExcuter(CyanRequest<T> request, CyanRequestListener<T> listener) {
        this.request = request;
        this.listener = listener;
    }

    @Override
    protected T doInBackground(Void... params) {
        try {
            // Only CyanException is caught here. Like any AsyncTask, an instance can be executed
            // only once.
            return request.request();
        } catch (CyanException e) {
            exception = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(T result) {
        if (exception != null) {
            listener.onRequestFailed(exception);
        } else if (result == null) {
            // A null result with no exception still reaches the listener, as a failure with code
            // -1.
            listener.onRequestFailed(new CyanException(-1, "无法读取服务器的响应"));
        } else {
            listener.onRequestSucceeded(result);
        }
    }
}
