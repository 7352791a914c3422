/*
 * Turns one image URL into a Bitmap off the UI thread. It uses bytes cached in the database first
 * and downloads only when none are cached. Fresh bytes are cached only after they decode. Every
 * failure becomes a CyanException with code -1, which onPostExecute hands to the listener.
 */
package com.sohu.cyan.android.sdk.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.sohu.cyan.android.sdk.exception.CyanException;
import com.sohu.cyan.android.sdk.http.response.ImageResp;
import com.sohu.cyan.android.sdk.util.DatabaseHelper;

import java.io.IOException;
import java.net.URL;

/**
 * 下载图片，先查本地数据库缓存，没有再下载并存入缓存
 */
@SuppressWarnings("deprecation")
public class ImageDownloader extends AsyncTask<String, Void, ImageResp> {
    private DatabaseHelper dbh;
    private ImageRequestListener listener;
    private CyanException exception;

    public ImageDownloader(DatabaseHelper dbh, ImageRequestListener listener) {
        this.dbh = dbh;
        this.listener = listener;
    }

    @Override
    protected ImageResp doInBackground(String... urls) {
        // Only the first URL is used; any further arguments are ignored.
        String url = urls[0];
        try {
            byte[] data = dbh.getImage(url);
            boolean cached = data != null;
            if (!cached) {
                // readAll closes the connection stream; a malformed URL is also an IOException and
                // ends in the catch.
                data = HttpClient.readAll(new URL(url).openStream());
            }
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bitmap == null) {
                exception = new CyanException(-1, "图片解码失败:" + url);
                return null;
            }
            // 只缓存能解码的图片
            if (!cached) {
                dbh.saveImage(url, data);
            }
            ImageResp resp = new ImageResp();
            resp.bitmap = bitmap;
            return resp;
        } catch (IOException e) {
            Log.d("cyan", "download image failed:" + url);
            exception = new CyanException(-1, "图片下载失败:" + url);
            return null;
        }
    }

    @Override
    protected void onPostExecute(ImageResp resp) {
        // A null result always comes with exception set, so the listener never receives a null
        // image.
        if (resp == null) {
            listener.onRequestFailed(exception);
        } else {
            listener.onRequestSucceeded(resp);
        }
    }
}
