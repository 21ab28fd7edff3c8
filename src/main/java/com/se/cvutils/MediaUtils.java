/*
 * Reads images and videos from Android's MediaStore, filtered by MIME type and newest first. The
 * bucket methods group the rows by bucket id, counting them and keeping the newest file as cover.
 * The list methods read one page of a bucket and make small and big thumbnails for each item in
 * the app's temp folder. The JSON methods turn both kinds of list into arrays. All queries share
 * one projection, and the cursor reads its columns by position.
 */
package com.se.cvutils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the device's images and videos from Android's MediaStore, by bucket and page.
 */
public class MediaUtils {

    /**
     * These strings are bound as the query's selection arguments. The text after the slash becomes
     * the MediaType name, with "jpeg" mapped to JPG.
     */
    private static final String[] IMAGE_MIME_TYPES = {"image/jpeg", "image/png", "image/webp", "image/gif"};
    private static final String[] VIDEO_MIME_TYPES = {"video/mp4"};
    /**
     * Each column is read by its position (0 id, 1 path, 2 bucket id, 3 bucket name, 4 MIME type),
     * so reordering this array breaks every cursor.getX(n) below.
     */
    private static final String[] PROJECTION = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.BUCKET_ID, MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
            MediaStore.MediaColumns.MIME_TYPE};
    /**
     * Newest added first, so the first row met per bucket is its cover and page 0 starts at the
     * newest item.
     */
    private static final String SORT_ORDER = MediaStore.MediaColumns.DATE_ADDED + " DESC";

    public static List<BucketBean> getAllBucketByImage(Context context) {
        return getAllBucket(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_MIME_TYPES);
    }

    public static List<BucketBean> getAllBucketByVideo(Context context) {
        return getAllBucket(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, VIDEO_MIME_TYPES);
    }

    public static List<MediaBean> getMediaWithImageList(Context context, String bucket, int page, int limit) {
        return getMediaList(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_MIME_TYPES, bucket, page, limit);
    }

    public static List<MediaBean> getMediaWithVideoList(Context context, String bucket, int page, int limit) {
        return getMediaList(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, VIDEO_MIME_TYPES, bucket, page, limit);
    }

    private static String mimeSelection(String[] mimeTypes) {
        // Makes one placeholder per type: the four image types give "mime_type IN (?,?,?,?)", and
        // the types themselves are passed as arguments.
        return MediaStore.MediaColumns.MIME_TYPE + " IN (" + TextUtils.join(",", Collections.nCopies(mimeTypes.length, "?")) + ")";
    }

    private static List<BucketBean> getAllBucket(Context context, Uri uri, String[] mimeTypes) {
        // A LinkedHashMap keeps the buckets in the order first met, which is the order of their
        // newest items.
        Map<String, BucketBean> buckets = new LinkedHashMap<String, BucketBean>();
        Cursor cursor = context.getContentResolver().query(uri, PROJECTION, mimeSelection(mimeTypes), mimeTypes, SORT_ORDER);
        try {
            while (cursor.moveToNext()) {
                BucketBean bucket = buckets.get(cursor.getString(2));
                if (bucket == null) {
                    bucket = new BucketBean();
                    bucket.bucketId = cursor.getString(2);
                    bucket.bucketName = cursor.getString(3);
                    bucket.cover = cursor.getString(1);
                    buckets.put(bucket.bucketId, bucket);
                }
                // Counts every row, including the one that created the bucket.
                bucket.count++;
            }
        } finally {
            cursor.close();
        }
        return new ArrayList<BucketBean>(buckets.values());
    }

    /**
     * Pages count from 0: page 1 with limit 10 holds the bucket's 11th to 20th newest items.
     */
    private static List<MediaBean> getMediaList(Context context, Uri uri, String[] mimeTypes, String bucket, int page, int limit) {
        // The argument order must match the selection: the bucket id for "BUCKET_ID=?" first, then
        // the MIME types for the IN list.
        String[] args = new String[mimeTypes.length + 1];
        args[0] = bucket;
        System.arraycopy(mimeTypes, 0, args, 1, mimeTypes.length);
        String thumbnailDir = StorageUtils.getTempDirectoryPath(context);
        List<MediaBean> list = new ArrayList<MediaBean>();
        Cursor cursor = context.getContentResolver().query(uri, PROJECTION,
                MediaStore.MediaColumns.BUCKET_ID + "=? AND " + mimeSelection(mimeTypes), args, SORT_ORDER);
        try {
            // moveToPosition returns false past the last row, so a page beyond the end gives an
            // empty list. With 3 rows, page 1 and limit 5 ask for position 5, which fails.
            boolean more = cursor.moveToPosition(page * limit);
            while (more && list.size() < limit) {
                MediaBean media = new MediaBean();
                media.id = cursor.getLong(0);
                media.path = cursor.getString(1);
                String type = cursor.getString(4);
                // "image/jpeg" becomes "JPEG" and then JPG, and "video/mp4" becomes "MP4". valueOf
                // needs an enum constant with exactly that name.
                type = type.substring(type.indexOf('/') + 1).toUpperCase();
                media.mediaType = type.equals("JPEG") ? MediaType.JPG : MediaType.valueOf(type);
                if (media.mediaType.hasVideo()) {
                    media.thumbnailSmall = BitmapUtils.createVideoThumbnailSmall(thumbnailDir, media.path);
                    media.thumbnailBig = BitmapUtils.createVideoThumbnailBig(thumbnailDir, media.path);
                } else {
                    media.thumbnailSmall = BitmapUtils.createImageThumbnailSmall(thumbnailDir, media.path);
                    media.thumbnailBig = BitmapUtils.createImageThumbnailBig(thumbnailDir, media.path);
                }
                list.add(media);
                // The loop ends when the rows run out or the page holds limit items.
                more = cursor.moveToNext();
            }
        } finally {
            // Runs in finally, so the cursor is closed even when thumbnail making throws.
            cursor.close();
        }
        return list;
    }

    public static JSONArray bucketListToJSONArray(List<BucketBean> list) throws JSONException {
        JSONArray array = new JSONArray();
        for (BucketBean bucket : list) {
            array.put(new JSONObject().put("bucketId", bucket.bucketId).put("bucketName", bucket.bucketName)
                    .put("count", bucket.count).put("cover", bucket.cover));
        }
        return array;
    }

    public static JSONArray mediaListToJSONArray(List<MediaBean> list) throws JSONException {
        JSONArray array = new JSONArray();
        for (MediaBean media : list) {
            // mediaType is written as its enum name, for example "JPG" or "MP4".
            array.put(new JSONObject().put("id", media.id).put("path", media.path).put("mediaType", media.mediaType.name())
                    .put("thumbnailSmall", media.thumbnailSmall).put("thumbnailBig", media.thumbnailBig));
        }
        return array;
    }
}
