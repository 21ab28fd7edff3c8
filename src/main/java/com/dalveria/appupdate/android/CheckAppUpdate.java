/*
 * Cordova plugin with one action, checkAppUpdate, which runs an in-app update check against the
 * URL in the first argument. It uses UpdateAppManager, with UpdateAppHttpUtil doing the HTTP work,
 * the current activity hosting its UI, and the option to ignore a version shown.
 */
package com.dalveria.appupdate.android;

import android.util.Log;

import com.vector.update_app.UpdateAppManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class CheckAppUpdate extends CordovaPlugin {
    public static final String TAG = "CheckAppUpdate";

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean ret = false;
        if (action.equals("checkAppUpdate")) {
            new UpdateAppManager.Builder()
                    //必须设置，当前Activity
                    .setActivity(cordova.getActivity())
                    //必须设置，实现httpManager接口的对象
                    .setHttpManager(new UpdateAppHttpUtil())
                    //必须设置，更新地址
                    .setUpdateUrl(args.getString(0))
                    .showIgnoreVersion()
                    .build()
                    .update();
            Log.e("AppUpdate","UpdateAppManager: url: " + args.getString(0));
            // The action returns true without ever answering callbackContext, so JavaScript gets
            // no result. A missing first argument throws JSONException before update runs.
            ret = true;
        } else {
            callbackContext.error("operation fail: no method");
        }
        return ret;
    }
}
