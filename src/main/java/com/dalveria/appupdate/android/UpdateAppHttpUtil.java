/*
 * Gives the update manager its HTTP GET. asyncGet adds the params to the URL's query and reads the
 * whole response body on a new thread. It hands the body to the callback's onResponse as UTF-8
 * text, or the text of any exception to onError.
 */
package com.dalveria.appupdate.android;

import android.net.Uri;

import com.vector.update_app.HttpManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * The update manager's HTTP access: a GET on a background thread, its body or error handed to the
 * callback.
 */
public class UpdateAppHttpUtil implements HttpManager {

    @Override
    public void asyncGet(final String url, final Map<String, String> params, final Callback callBack) {
        // Each call starts its own thread, so both callbacks run on that thread and not on the
        // caller's.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Uri.Builder encodes each value and adds it after any query the URL already
                    // has. A null params map throws here and ends in onError.
                    Uri.Builder uri = Uri.parse(url).buildUpon();
                    for (Map.Entry<String, String> param : params.entrySet()) {
                        uri.appendQueryParameter(param.getKey(), param.getValue());
                    }
                    HttpURLConnection connection = (HttpURLConnection) new URL(uri.build().toString()).openConnection();
                    // HttpURLConnection's getInputStream throws for error statuses as well as for
                    // failed connects, so those reach onError rather than onResponse.
                    try (InputStream in = connection.getInputStream()) {
                        ByteArrayOutputStream body = new ByteArrayOutputStream();
                        byte[] buffer = new byte[4096];
                        int length;
                        while ((length = in.read(buffer)) != -1) {
                            body.write(buffer, 0, length);
                        }
                        callBack.onResponse(body.toString("UTF-8"));
                    } finally {
                        // This runs in finally, so the connection is released whether or not the
                        // read succeeded.
                        connection.disconnect();
                    }
                } catch (Exception e) {
                    callBack.onError(e.toString());
                }
            }
        }).start();
    }
}
