/*
 * Keeps downloaded images in a SQLite table keyed by url, so a picture fetched once can be read
 * back without another request. Both accessors are synchronized on the helper, so calls through
 * one instance run one at a time.
 */
package com.sohu.cyan.android.sdk.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 图片缓存：按 url 保存图片的字节
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context) {
        // This is version 1. Raising it makes SQLiteOpenHelper call onUpgrade, which throws away
        // every cached image.
        super(context, "cyan_image_cache.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // url is the primary key, so each url has at most one row.
        db.execSQL("CREATE TABLE image_cache (url TEXT PRIMARY KEY, data BLOB)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS image_cache");
        onCreate(db);
    }

    public synchronized byte[] getImage(String url) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT data FROM image_cache WHERE url = ?", new String[]{url});
        try {
            // A url with no row gives null, which serves as a cache miss. The cursor is closed in
            // finally even if reading the blob throws.
            return cursor.moveToFirst() ? cursor.getBlob(0) : null;
        } finally {
            cursor.close();
        }
    }

    public synchronized void saveImage(String url, byte[] data) {
        ContentValues values = new ContentValues();
        values.put("url", url);
        values.put("data", data);
        // CONFLICT_REPLACE overwrites the row of a url that is already cached, instead of failing
        // on the primary key.
        getWritableDatabase().insertWithOnConflict("image_cache", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
