/*
 * Stand-in for the update library's UpdateAppManager (com.vector.update_app, served by no registry
 * here): update() asks the update URL through the given HttpManager and logs the answer or the
 * error. No dialog and no download, so the activity and the ignore-version choice are not kept.
 */
package com.vector.update_app;

import android.app.Activity;
import android.util.Log;

import java.util.HashMap;

public class UpdateAppManager {
    private static final String TAG = "UpdateAppManager";
    private final Builder builder;

    private UpdateAppManager(Builder builder) {
        this.builder = builder;
    }

    public void update() {
        builder.httpManager.asyncGet(builder.updateUrl, new HashMap<String, String>(), new HttpManager.Callback() {
            public void onResponse(String result) {
                Log.i(TAG, "update answer: " + result);
            }

            public void onError(String error) {
                Log.e(TAG, "update error: " + error);
            }
        });
    }

    public static class Builder {
        private HttpManager httpManager;
        private String updateUrl;

        public Builder setActivity(Activity activity) {
            return this;
        }

        public Builder setHttpManager(HttpManager httpManager) {
            this.httpManager = httpManager;
            return this;
        }

        public Builder setUpdateUrl(String updateUrl) {
            this.updateUrl = updateUrl;
            return this;
        }

        public Builder showIgnoreVersion() {
            return this;
        }

        public UpdateAppManager build() {
            return new UpdateAppManager(this);
        }
    }
}
