/*
 * Robolectric tests of the SECVUtils plugin through Page. Each test builds a fresh Page over the
 * test media folder, sends calls as the page would, and reads the JSON answer from the first
 * bridge message. They cover Cvutils' base folder, the toCall command router, video frame
 * thumbnails, bucket counts, paged media lists, the permission prompt and notification listeners.
 */
package com.lornevan.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.se.cvutils.SECVUtils;
import com.se.cvutils.StorageUtils;

import cvutils.Cvutils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SECVUtilsTest {
    private static final String MEDIA = "src/test/resources/media/";
    private Page page;

    @Before
    public void start() throws Exception {
        // The provider takes date_added from these times, so plain.png (1100000000000 ms) sorts
        // before rotated.jpg (1000000000000 ms) in the camera bucket.
        new File(MEDIA + "camera/rotated.jpg").setLastModified(1000000000000L);
        new File(MEDIA + "camera/plain.png").setLastModified(1100000000000L);
        System.setProperty("media.dir", MEDIA);
        page = new Page();
    }

    private static JSONObject answer(List<String> messages) throws Exception {
        // A bridge message starts with its length, status and callback id, so the JSON begins at
        // the first '{'.
        return new JSONObject(messages.get(0).substring(messages.get(0).indexOf('{')));
    }

    private List<String> toCall(String request) throws Exception {
        // toCall takes one argument, the request's JSON text, sent as the only element of the args
        // array.
        return page.call("SECVUtils", "toCall", new JSONArray().put(request).toString());
    }

    @Test
    public void initializeGivesTheGoLibraryItsBaseFolder() throws Exception {
        toCall("{\"cmd\":\"other\"}");
        // Any toCall, even one with an unknown command, leaves the temp folder in Cvutils' static
        // baseDir.
        assertEquals(StorageUtils.getTempDirectoryPath(page.activity), ReflectionHelpers.getStaticField(Cvutils.class, "baseDir"));
    }

    @Test
    public void toCallAnswersThePageOrFails() throws Exception {
        // An unknown cmd still succeeds at the bridge (S01) and carries a "fail" code in its body,
        // while text that isn't JSON fails the call (F09) with the JSONException.
        assertTrue(toCall("{\"cmd\":\"other\"}").get(0).endsWith(" S01 SECVUtils1 s{\"code\":\"fail\",\"msg\":\"no oper\",\"data\":\"\"}"));
        assertTrue(toCall("not json").get(0).contains(" F09 SECVUtils2 sorg.json.JSONException"));
    }

    @Test
    public void videoThumbnailImageIsBase64OfTheFrame() throws Exception {
        // The request is left open so each check can append its own ext and the closing brace.
        String request = "{\"cmd\":\"videoThumbnailImage\",\"path\":\"" + new File(MEDIA + "camera/clip.mp4").getAbsolutePath() + "\",\"quality\":80,\"ext\":\"";
        // operateJava gives the answer directly, without the bridge; the next line asks the same
        // through toCall.
        assertTrue(new JSONObject(SECVUtils.operateJava(request + "png\"}")).getString("data").startsWith("iVBORw0KGgo"));
        assertTrue(answer(toCall(request + "jpg\"}")).getString("data").startsWith("/9j/"));
    }

    @Test
    public void bucketsCountTheImagesAndVideosOfEachFolder() throws Exception {
        String images = answer(page.call("SECVUtils", "getAllBucketByImage", "[]")).toString();
        assertTrue(images.startsWith("{\"code\":\"success\",\"msg\":\"success\",\"data\":["));
        // camera holds rotated.jpg and plain.png and shots holds shot.jpg; clip.mp4 counts only
        // among the videos.
        assertTrue(images.contains("\"bucketName\":\"camera\",\"count\":2"));
        assertTrue(images.contains("\"bucketName\":\"shots\",\"count\":1"));
        JSONArray videos = answer(page.call("SECVUtils", "getAllBucketByVideo", "[]")).getJSONArray("data");
        assertEquals(1, videos.length());
        assertEquals("camera", videos.getJSONObject(0).getString("bucketName"));
    }

    @Test
    public void listsGiveOnePageNewestFirstWithThumbnails() throws Exception {
        // The camera bucket's id comes from the video list, where camera is the only bucket. The
        // provider derives the id from the folder path, so the same id serves the images.
        JSONArray buckets = answer(page.call("SECVUtils", "getAllBucketByVideo", "[]")).getJSONArray("data");
        String camera = buckets.getJSONObject(0).getString("bucketId");
        // The arguments are bucket id, page and limit: with limit 1, page 0 is the newer plain.png
        // and page 1 is rotated.jpg.
        JSONArray first = answer(page.call("SECVUtils", "getMediaWithImageList", "[\"" + camera + "\",0,1]")).getJSONArray("data");
        JSONArray second = answer(page.call("SECVUtils", "getMediaWithImageList", "[\"" + camera + "\",1,1]")).getJSONArray("data");
        JSONArray videos = answer(page.call("SECVUtils", "getMediaWithVideoList", "[\"" + camera + "\",0,5]")).getJSONArray("data");
        assertEquals(1, first.length());
        assertTrue(first.getJSONObject(0).getString("path").endsWith("plain.png"));
        assertEquals("JPG", second.getJSONObject(0).getString("mediaType"));
        assertEquals("MP4", videos.getJSONObject(0).getString("mediaType"));
        for (JSONObject media : new JSONObject[]{first.getJSONObject(0), second.getJSONObject(0), videos.getJSONObject(0)}) {
            assertTrue(new File(media.getString("thumbnailSmall")).isFile());
            assertTrue(new File(media.getString("thumbnailBig")).isFile());
        }
    }

    @Test
    public void aRefusedPermissionAnswersSecurityErrorAndAGrantedOneRuns() throws Exception {
        page.grant = false;
        // With the prompt denied, the call fails at once with this numeric message instead of
        // running the query.
        assertEquals("17 F09 SECVUtils1 n2", page.call("SECVUtils", "getAllBucketByImage", "[]").get(0));
        page.grant = true;
        assertEquals("success", answer(page.call("SECVUtils", "getAllBucketByImage", "[]")).getString("code"));
    }

    @Test
    public void notificationsReachThePageUntilRemoved() throws Exception {
        page.call("SECVUtils", "addNotifyListener", "[]");
        SECVUtils.postNotify("hello");
        // S11 is a success that keeps the callback, so the listener registered under SECVUtils1
        // stays in place for later posts.
        assertEquals("[21 S11 SECVUtils1 shello]", page.poll().toString());
        page.call("SECVUtils", "removeNotifyListener", "[]");
        SECVUtils.postNotify("again");
        // After removal, a post sends nothing to the page.
        assertTrue(page.poll().isEmpty());
    }
}
