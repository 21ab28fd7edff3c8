/*
 * Builds JPEG thumbnails of video and image files in a given directory and returns their absolute
 * paths, or "" on failure. The public big and small entry points pass a flag to
 * createVideoThumbnail or compressAndSaveImage. Both derive the target name, skip all work when
 * that file exists, decode at a reduced size chosen by calculateInSampleSize, and write at quality
 * 80. The image path also reads the whole file through readFileToByteArr and turns the picture by
 * the EXIF angle from getImageOrientation. Both close the output stream and release bitmaps in
 * their finally blocks.
 */
package com.se.cvutils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {

    /**
     * Flags that choose the file prefix; any value other than THUMBNAIL_BIG selects "small".
     */
    private static final int THUMBNAIL_BIG = 1;
    private static final int THUMBNAIL_SMALL = 2;

    public static String createVideoThumbnailBig(String thumbnailSaveDir, String source) {
        return createVideoThumbnail(thumbnailSaveDir, source, THUMBNAIL_BIG);
    }

    public static String createVideoThumbnailSmall(String thumbnailSaveDir, String source) {
        return createVideoThumbnail(thumbnailSaveDir, source, THUMBNAIL_SMALL);
    }

    /**
     * Returns the thumbnail path. An existing file is reused and never regenerated. Returns ""
     * when no frame or decoded bitmap is obtained, or when the thumbnail cannot be written, which
     * leaves no file. Big and small differ only in the file prefix, since both sample toward 160 px.
     */
    public static String createVideoThumbnail(String thumbnailSaveDir, String source, int whichOne) {
        File thumbnail, originalVideo;
        String extension = FilenameUtils.getExtension(source);
        originalVideo = new File(source);
        // Thumbnail files are named "big_<name>.jpg" or "small_<name>.jpg"
        String prefix = whichOne == THUMBNAIL_BIG ? "big" : "small";
        Bitmap bitmap = null;
        FileOutputStream fout = null;
        // For source /v/clip.mp4 with extension mp4 this gives <dir>/big_clip.jpg. The path is
        // returned unchanged when that file already exists.
        thumbnail = new File(thumbnailSaveDir, prefix + "_" + originalVideo.getName().replace(extension, "jpg"));
        String res = thumbnail.getAbsolutePath();
        if (!thumbnail.exists()) {
            // Null when the platform cannot extract a frame, which leads to the "" return below.
            bitmap = ThumbnailUtils.createVideoThumbnail(source, MediaStore.Video.Thumbnails.MINI_KIND);
            if (bitmap != null) {
                try {
                    BitmapFactory.Options op = new BitmapFactory.Options();
                    // The frame is already decoded, so its size is copied into the options by hand
                    // instead of doing a bounds-only decode. For a 512x384 frame the halves are
                    // 256x192, and both exceed 160 only at factor 1, so inSampleSize becomes 2.
                    op.outWidth = bitmap.getWidth();
                    op.outHeight = bitmap.getHeight();
                    op.inSampleSize = calculateInSampleSize(op, 160, 160);

                    op.inJustDecodeBounds = false;
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // Sampling applies only while decoding, so the frame is re-encoded at full
                    // quality and decoded again with inSampleSize.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    byte[] bytes = baos.toByteArray();
                    baos.close();
                    Log.v("media", "----------#4-" + bytes.length);
                    Bitmap sampled = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, op);
                    // The full-size frame is released once the sampled copy exists or its decode
                    // has failed.
                    bitmap.recycle();
                    if (sampled != null) {
                        bitmap = sampled;
                        // Creates the thumbnail directory on first use; FileOutputStream fails if
                        // it is missing.
                        thumbnail.getParentFile().mkdirs();
                        fout = new FileOutputStream(thumbnail);
                        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fout))
                            throw new IOException("thumbnail not written");
                    } else {
                        return "";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Removes a partly written file, because the exists() check above would
                    // otherwise return it on the next call.
                    thumbnail.delete();
                    res = "";
                } finally {
                    IOUtils.flush(fout);
                    IOUtils.close(fout);
                    if (bitmap != null && !bitmap.isRecycled())
                        bitmap.recycle();
                }
            } else {
                return "";
            }
        }
        return res;
    }

    public static String createImageThumbnailBig(String thumbnailSaveDir, String source) {
        return compressAndSaveImage(thumbnailSaveDir, source, THUMBNAIL_BIG);
    }

    public static String createImageThumbnailSmall(String thumbnailSaveDir, String source) {
        return compressAndSaveImage(thumbnailSaveDir, source, THUMBNAIL_SMALL);
    }

    /**
     * Same naming and caching rules as createVideoThumbnail. Returns "", leaving no file, when the
     * image cannot be read, decoded or written.
     */
    public static String compressAndSaveImage(String thumbnailSaveDir, String source, int whichOne) {
        Bitmap bmap = null;
        FileOutputStream fout = null;
        File thumbnail, originalPhoto;
        String extension = FilenameUtils.getExtension(source);
        originalPhoto = new File(source);
        // Thumbnail files are named "big_<name>.jpg" or "small_<name>.jpg"
        String prefix = whichOne == THUMBNAIL_BIG ? "big" : "small";
        thumbnail = new File(thumbnailSaveDir, prefix + "_" + originalPhoto.getName().replace(extension, "jpg"));
        String res = thumbnail.getAbsolutePath();
        if (!thumbnail.exists()) {

            try {
                BitmapFactory.Options op = new BitmapFactory.Options();
                // The whole file is held in memory, because it is decoded twice from the same
                // bytes.
                byte[] bytes = readFileToByteArr(source);
                // This first decode is full-size and serves only to learn the dimensions and to
                // reject undecodable data, so it is released right away.
                bmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (bmap == null)
                    return "";
                bmap.recycle();

                int orientation = getImageOrientation(source);

                int rotate = 0;

                // Only the three pure rotations are handled; 270 maps to -90, the same turn.
                // Flipped or transposed orientations and UNDEFINED leave rotate at 0, so the image
                // is saved unturned.
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotate = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotate = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotate = -90;
                        break;
                }
                op.outWidth = bmap.getWidth();
                op.outHeight = bmap.getHeight();
                // Computed from the unrotated size. Rotation swaps width and height but does not
                // change the factor, since both sides are checked.
                op.inSampleSize = calculateInSampleSize(op, 160, 160);

                op.inJustDecodeBounds = false;
                bmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, op);
                if (bmap != null) {
                    thumbnail.getParentFile().mkdirs();
                    fout = new FileOutputStream(thumbnail);
                    if (rotate != 0) {
                        Matrix mat = new Matrix();
                        mat.setRotate(rotate);
                        Bitmap unrotated = bmap;
                        // A new rotated bitmap replaces the sampled one, and the sampled one is
                        // recycled at once so only one stays alive.
                        bmap = Bitmap.createBitmap(bmap, 0, 0, bmap.getWidth(), bmap.getHeight(), mat, false);
                        unrotated.recycle();
                    }

                    // compress returning false is turned into an exception, so the catch block
                    // deletes the file and the method returns "".
                    if (!bmap.compress(Bitmap.CompressFormat.JPEG, 80, fout))
                        throw new IOException("thumbnail not written");

                } else {
                    return "";
                }
            } catch (Exception e) {
                e.printStackTrace();
                thumbnail.delete();
                res = "";
            } finally {
                IOUtils.flush(fout);
                IOUtils.close(fout);
                if (bmap != null && !bmap.isRecycled())
                    bmap.recycle();
            }
        }
        return res;
    }


    /**
     * Returns the raw EXIF orientation, NORMAL when the tag is absent, and UNDEFINED (0) when the
     * file does not exist. UNDEFINED matches no rotation case in the caller.
     */
    public static int getImageOrientation(String photoPath) throws IOException {
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        if (!new File(photoPath).exists())
            return ExifInterface.ORIENTATION_UNDEFINED;

        ExifInterface exif = new ExifInterface(photoPath);
        orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);

        return orientation;
    }

    /**
     * Copies the file in 1 KiB chunks until read reports -1, so the whole file ends up in memory.
     */
    public static byte[] readFileToByteArr(String path) throws IOException {
        InputStream is = new FileInputStream(path);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] b = new byte[1024];
        int length;
        while ((length = is.read(b)) != -1) {
            baos.write(b, 0, length);
        }
        is.close();
        baos.close();
        return baos.toByteArray();

    }

    /**
     * Returns a power of two that is doubled while both half-dimensions divided by it still exceed
     * the request. For 4000x3000 against 160x160 the halves 2000x1500 give 2, 4, 8 and then 16,
     * where 125 is not above 160, so 16 yields 250x187. When only one side exceeds the request, as
     * with 200x100, the result stays 1. Zero sizes also give 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options op, int reqWidth, int reqHeight) {
        final int width = op.outWidth;
        final int height = op.outHeight;
        int inSampleSize = 1;
        if (width > reqWidth || height > reqHeight) {
            final int halfWidth = width / 2;
            final int halfHeight = height / 2;
            while ((halfWidth / inSampleSize) > reqWidth && (halfHeight / inSampleSize) > reqHeight) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
}
