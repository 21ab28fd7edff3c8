package com.lornevan.table;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.android.providers.media.MediaProvider;

import org.apache.cordova.ExposedJsApi;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * The host's and the page's part under Robolectric: registers the media store stand-in on the
 * folder that "media.dir" names, gives each video there a decoded frame as the device's decoder
 * would, starts MainActivity, makes the bridge's handshake, and sends page calls through
 * _cordovaNative, answering Android's permission prompt as told and collecting every message that
 * the bridge sends back to the page.
 */
public class Page {
    final MainActivity activity;
    boolean grant = true;
    private final ExposedJsApi bridge;
    private final int secret;
    private int callbackId;
    private PermissionsRequest answered;

    Page() throws Exception {
        Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLUE);
        try (Stream<java.nio.file.Path> paths = Files.walk(Paths.get(System.getProperty("media.dir")))) {
            for (String video : (Iterable<String>) paths.map(String::valueOf).filter(p -> p.endsWith(".mp4"))::iterator) {
                String path = new File(video).getAbsolutePath();
                ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
                ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
                ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2");
                // the frame that getFrameAtTime() asks for, and ThumbnailUtils' middle one
                ShadowMediaMetadataRetriever.addFrame(path, 1, frame);
                ShadowMediaMetadataRetriever.addFrame(path, 1000, frame);
            }
        }
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(100);
        JsPromptResult result = new JsPromptResult(r -> { });
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, webView.getUrl(), "", "gap_init:0", result);
        secret = Integer.parseInt(result.getStringResult());
        bridge = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
    }

    /** One page call; returns the messages that the bridge has sent back once the main looper is idle. */
    List<String> call(String service, String action, String args) throws Exception {
        List<String> messages = new ArrayList<String>();
        String ready = bridge.exec(secret, service, action, service + ++callbackId, args);
        if (ready != null)
            messages.add(ready);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null && request != answered) {
            answered = request;
            int[] results = new int[request.requestedPermissions.length];
            if (grant)
                shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            else
                java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
            Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
            ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                    ClassParameter.from(int.class, request.requestCode), ClassParameter.from(Intent.class, answer));
        }
        messages.addAll(poll());
        return messages;
    }

    /** The messages that the bridge has sent back since the last call or poll. */
    List<String> poll() throws Exception {
        List<String> messages = new ArrayList<String>();
        shadowOf(Looper.getMainLooper()).idle();
        String queued = bridge.retrieveJsMessages(secret, false);
        if (queued != null)
            messages.add(queued);
        return messages;
    }
}
