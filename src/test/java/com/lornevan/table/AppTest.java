/*
 * Robolectric tests of the app's wiring, driven through Page, which starts MainActivity and sends
 * calls over Cordova's bridge. They check that both plugins load, that CheckAppUpdate fetches its
 * URL with one GET and logs the answer or the error, and that both file provider authorities serve
 * a file from the external cache. They also check that the WeChat entry activities log and close.
 */
package com.lornevan.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.dalveria.appupdate.android.CheckAppUpdate;
import com.lornevan.table.wxapi.WXEntryActivity;
import com.lornevan.table.wxapi.WXPayEntryActivity;
import com.se.cvutils.SECVUtils;
import com.se.cvutils.StorageUtils;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private Page page;

    @Before
    public void start() throws Exception {
        // Page and the media provider read this property, so it must be set before Page is built.
        System.setProperty("media.dir", "src/test/resources/media");
        page = new Page();
    }

    private static String waitForLog(String tag) throws Exception {
        // Waits up to 100 times 50 ms, about five seconds, because the HTTP work logs from its own
        // thread. get(0) throws if nothing has been logged by then.
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag(tag).isEmpty(); i++)
            Thread.sleep(50);
        return ShadowLog.getLogsForTag(tag).get(0).msg;
    }

    @Test
    public void mainActivityServesBothPluginsFromConfig() {
        // The activity's CordovaWebView is read from its appView field by reflection.
        PluginManager plugins = ReflectionHelpers.<CordovaWebView>getField(page.activity, "appView").getPluginManager();
        assertTrue(plugins.getPlugin("SECVUtils") instanceof SECVUtils);
        assertTrue(plugins.getPlugin("CheckAppUpdate") instanceof CheckAppUpdate);
    }

    @Test
    public void checkAppUpdateAsksTheUrlThroughTheHttpUtil() throws Exception {
        List<String> asked = new ArrayList<String>();
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            asked.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            // With HttpServer, a length of 0 means a chunked body of any size.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("{\"new_version\":\"2.0\"}".getBytes());
            exchange.close();
        });
        server.start();
        try {
            page.call("CheckAppUpdate", "checkAppUpdate", "[\"http://127.0.0.1:" + server.getAddress().getPort() + "/update.json\"]");
            assertEquals("update answer: {\"new_version\":\"2.0\"}", waitForLog("UpdateAppManager"));
            // The server saw exactly one request, a GET for the given path.
            assertEquals("[GET /update.json]", asked.toString());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void checkAppUpdateLogsAnUnreachableUrlAndRefusesOtherActions() throws Exception {
        // The test expects the connect to port 1 to be refused, so the error path is taken.
        page.call("CheckAppUpdate", "checkAppUpdate", "[\"http://127.0.0.1:1/update.json\"]");
        assertTrue(waitForLog("UpdateAppManager").startsWith("update error: java.net.ConnectException"));
        // An unknown action is answered at once. 46 is the length of the rest, F09 is a failure
        // with status 9 and no kept callback, then come callback id 2 and an s-typed string.
        assertEquals("[46 F09 CheckAppUpdate2 soperation fail: no method]", page.call("CheckAppUpdate", "other", "[]").toString());
    }

    @Test
    public void fileProvidersServeTheAppsFiles() throws Exception {
        // Both authorities map the external cache folder under the path name "external_cache", as
        // the asserted URI shows.
        File file = new File(StorageUtils.getTempDirectoryPath(page.activity), "update.apk");
        Files.write(file.toPath(), "apk".getBytes());
        for (String authority : new String[]{"com.lornevan.table.appupdate.provider", "com.lornevan.table.cvutils.provider"}) {
            Uri uri = FileProvider.getUriForFile(page.activity, authority, file);
            assertEquals("content://" + authority + "/external_cache/update.apk", uri.toString());
            try (InputStream in = page.activity.getContentResolver().openInputStream(uri)) {
                assertEquals("apk", new String(in.readAllBytes()));
            }
        }
    }

    @Test
    public void weChatEntryActivitiesCloseOnItsAnswer() {
        // setup() runs onCreate with Robolectric's plain intent, after which the entry activity is
        // expected to be finishing.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class).setup().get().isFinishing());
        // Only built, not created, so onResp alone is what must close it.
        WXPayEntryActivity pay = Robolectric.buildActivity(WXPayEntryActivity.class).get();
        PayResp resp = new PayResp();
        resp.errCode = PayResp.ErrCode.ERR_USER_CANCEL;
        pay.onResp(resp);
        // The log line carries PayResp's type and the cancel code set above.
        assertEquals("onResp: type 5, errCode -2", ShadowLog.getLogsForTag("EntryActivity").get(0).msg);
        assertTrue(pay.isFinishing());
    }
}
