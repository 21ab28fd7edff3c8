/*
 * Robolectric tests of BitmapUtils' thumbnail makers on the test media files. Image thumbnails
 * come out decoded smaller, turned by EXIF and written once into the given folder. A source that
 * decodes to nothing, or a thumbnail that cannot be written, gives "" instead of a path.
 */
package com.lornevan.table;

import static org.junit.Assert.assertEquals;

import android.graphics.BitmapFactory;

import com.se.cvutils.BitmapUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BitmapUtilsTest {
    private static final String MEDIA = "src/test/resources/media/";

    @Test
    public void imageThumbnailsAreHalvedTowardTheTargetTurnedAndCached() throws Exception {
        String dir = Files.createTempDirectory("thumbnails").toString();
        String big = BitmapUtils.createImageThumbnailBig(dir, MEDIA + "camera/rotated.jpg");
        // The big thumbnail is named "big_" plus the source's file name, inside the given folder.
        assertEquals(new File(dir, "big_rotated.jpg").getPath(), big);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(big, bounds);
        // 700x500 is decoded at half size and turned by its EXIF orientation (90 degrees)
        assertEquals(250, bounds.outWidth);
        assertEquals(350, bounds.outHeight);
        String small = BitmapUtils.createImageThumbnailSmall(dir, MEDIA + "shots/shot.jpg");
        BitmapFactory.decodeFile(small, bounds);
        // Only the width of the small thumbnail is checked.
        assertEquals(200, bounds.outWidth);
        // The time is set to 0 and is still 0 after the second call, which shows the existing
        // thumbnail is returned and not rewritten.
        new File(big).setLastModified(0);
        assertEquals(big, BitmapUtils.createImageThumbnailBig(dir, MEDIA + "camera/rotated.jpg"));
        assertEquals(0, new File(big).lastModified());
    }

    @Test
    public void nothingDecodedGivesNoThumbnail() throws Exception {
        String dir = Files.createTempDirectory("thumbnails").toString();
        // A video given to the image maker, a video with no frames registered in this test, and a
        // missing file each give "".
        assertEquals("", BitmapUtils.createImageThumbnailSmall(dir, MEDIA + "camera/clip.mp4"));
        assertEquals("", BitmapUtils.createVideoThumbnailBig(dir, MEDIA + "camera/clip.mp4"));
        assertEquals("", BitmapUtils.createImageThumbnailBig(dir, MEDIA + "camera/missing.jpg"));
    }

    @Test
    public void aThumbnailThatCannotBeWrittenIsNotGiven() throws Exception {
        System.setProperty("media.dir", MEDIA);
        // Page registers frames for each .mp4 under media.dir, so the video decodes and only the
        // write can fail.
        new Page();
        // The folder lies under a regular file, so it can't be made and the thumbnail can't be
        // written.
        String dir = new File(Files.createTempFile("thumbnails", "").toFile(), "inside").getPath();
        assertEquals("", BitmapUtils.createVideoThumbnailBig(dir, new File(MEDIA + "camera/clip.mp4").getAbsolutePath()));
    }
}
