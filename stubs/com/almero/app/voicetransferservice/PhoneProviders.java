/*
 * Stand-in, for tests and the start only, for two content providers that other programs hold on a
 * phone: Android's media store (authority "media": its audio table, and its media scanner's
 * "scan_file" call) and the safe box app's table of voice recordings (authority
 * "com.almero.app.safebox.view.voicerec"). Each registered instance keeps both tables in its own
 * in-memory SQLite database and picks the table by the Uri's authority.
 */
package com.almero.app.voicetransferservice;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;

public class PhoneProviders extends ContentProvider {

    private static final String COLUMNS = "_id INTEGER PRIMARY KEY, is_music INTEGER, title TEXT, _data TEXT,"
            + " date_added INTEGER, date_modified INTEGER, mime_type TEXT, artist TEXT, album TEXT,"
            + " duration INTEGER, _size INTEGER";

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE audio (" + COLUMNS + ")");
        mDb.execSQL("CREATE TABLE safeboxvoicerec (" + COLUMNS + ", _currentpath TEXT)");
        return true;
    }

    private static String table(Uri uri) {
        return MediaStore.AUTHORITY.equals(uri.getAuthority()) ? "audio" : "safeboxvoicerec";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mDb.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mDb.insert(table(uri), null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mDb.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** The media scanner: enters the file at arg in the audio table and hands back its Uri. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"scan_file".equals(method)) {
            return null;
        }
        File file = new File(arg);
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        ContentValues cv = new ContentValues();
        cv.put("_data", file.getAbsolutePath());
        cv.put("title", dot < 0 ? name : name.substring(0, dot));
        cv.put("_size", file.length());
        cv.put("mime_type", MimeTypeMap.getSingleton().getMimeTypeFromExtension(dot < 0 ? "" : name.substring(dot + 1)));
        cv.put("date_added", System.currentTimeMillis() / 1000);
        cv.put("date_modified", file.lastModified() / 1000);
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cv));
        return out;
    }
}
