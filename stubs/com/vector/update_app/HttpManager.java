/*
 * Stand-in for the update library's HttpManager (com.vector.update_app, served by no registry
 * here): the HTTP access that the app hands to UpdateAppManager.
 */
package com.vector.update_app;

import java.util.Map;

public interface HttpManager {
    void asyncGet(String url, Map<String, String> params, Callback callBack);

    interface Callback {
        void onResponse(String result);

        void onError(String error);
    }
}
