/*
 * Stand-in for the device's media store, the provider behind MediaStore's authority "media": it
 * answers queries on the images and video tables from the image and video files under the folder
 * that the system property "media.dir" names (each subfolder a bucket), through an in-memory
 * SQLite table, so that projection, selection, its arguments and sort order work as on a device.
 */
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

public class MediaProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String kind = uri.getPathSegments().get(1).equals("video") ? "video/" : "image/";
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, bucket_id TEXT,"
                + " bucket_display_name TEXT, date_added INTEGER, mime_type TEXT)");
        try (Stream<Path> paths = Files.walk(Paths.get(System.getProperty("media.dir")))) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                File file = path.toFile();
                String mime = URLConnection.guessContentTypeFromName(file.getName());
                if (file.isFile() && mime != null && mime.startsWith(kind)) {
                    ContentValues values = new ContentValues();
                    values.put("_data", file.getAbsolutePath());
                    values.put("bucket_id", String.valueOf(file.getParent().toLowerCase().hashCode()));
                    values.put("bucket_display_name", file.getParentFile().getName());
                    values.put("date_added", file.lastModified() / 1000);
                    values.put("mime_type", mime);
                    db.insert("files", null, values);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return db.query("files", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
