/*
 * Cordova plugin that passes JSON command strings from JavaScript to the native Cvutils library,
 * lists device image and video buckets and pages of media through MediaUtils, and relays pushed
 * messages to one JavaScript listener. Media queries first check the external-storage write
 * permission. When it is missing, the call is parked in PendingRequests under a request code and
 * replayed from onRequestPermissionResult once the user answers. The static reply, operateJava and
 * postNotify methods build or deliver JSON replies shaped as code, msg and data. The notify
 * callback and its lock are static, so every instance of the plugin shares them.
 */
package com.se.cvutils;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.util.Base64;
import android.util.Log;

import cvutils.Cvutils;

import go.Universe;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SECVUtils extends CordovaPlugin {

	/**
	 * Guards notifyCallback, because postNotify is static and can be called from any thread, not
	 * only from execute.
	 */
	private static Object notifyCallbackLock = new Object();
	/**
	 * Holds one listener at most: a second addNotifyListener replaces the first, and null means
	 * notifications are dropped.
	 */
	private static CallbackContext notifyCallback = null;
	
	
    private static native void init();
	static {
		init();
		Universe.touch();
	}

    /**
     * Maps permission request codes to the deferred call (raw args, action code, callback); it is
     * created in initialize, which must run before any media request.
     */
    private PendingRequests pendingRequests;

    /**
     * Action codes are stored with a pending request so onRequestPermissionResult knows which
     * query to replay.
     */
    public static final int ACTION_VIDEO_BUCKET = 1;
    public static final int ACTION_IMAGE_BUCKET = 2;
    public static final int ACTION_VIDEO_LIST = 3;
    public static final int ACTION_IMAGE_LIST = 4;
    /**
     * Permission kinds for needPermission; they reuse the numbers 3 and 4 from the action codes
     * but form a separate set of values.
     */
    public static final int READ = 4;
    public static final int WRITE = 3;

    /**
     * Sent as the payload of an ERROR result; only SECURITY_ERR is sent, when a permission is
     * denied.
     */
    public static int NOT_FOUND_ERR = 1;
    public static int SECURITY_ERR = 2;
    public static int ABORT_ERR = 3;

  	/**
  	 * An unknown action leaves ret false, so Cordova answers INVALID_ACTION. The media methods
  	 * also return false when they throw before answering, for example when args lacks bucket, page
  	 * or limit.
  	 */
  	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		boolean ret = false;
		
		if (action.equals("toCall")) {
			ret = true;
		
			toCall(args.getString(0), callbackContext);
		}else if (action.equals("getAllBucketByImage")){
			ret = getAllBucketByImage(args,callbackContext);
		}else if (action.equals("getAllBucketByVideo")){
			ret = getAllBucketByVideo(args,callbackContext);
		}else if (action.equals("getMediaWithImageList")){
			ret = getMediaWithImageList(args,callbackContext);
		}else if (action.equals("getMediaWithVideoList")){
			ret = getMediaWithVideoList(args,callbackContext);
		}else if (action.equals("addNotifyListener")){
			// Returns true without sending a result, so the JavaScript callback stays open until
			// postNotify sends into it.
			ret = true;
			addNotifyListener(callbackContext);
		}else if (action.equals("removeNotifyListener")){
			ret = true;
			removeNotifyListener();
		}
		
		return ret;
  	}
  	
  	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
  		super.initialize(cordova, webView);

        this.pendingRequests = new PendingRequests();

  		try {
  			String baseDir = StorageUtils.getTempDirectoryPath(cordova.getActivity());

	  		// Tells the native library its base directory, using the same JSON shape that toCall
	  		// passes through: cmd, args and an empty trans_id.
	  		JSONObject req = new JSONObject();
	  		req.put("trans_id", "");
	  		req.put("cmd", "setBaseDir");
	  		JSONArray args = new JSONArray();
	  		args.put(baseDir);
	  		req.put("args", args);
	  		
	  		Cvutils.call(req.toString());
		}catch (Exception e) {
			e.printStackTrace();
		}
  	}
  	
  	/**
  	 * req goes to Cvutils unchanged. The string it returns becomes the success payload, and any
  	 * exception becomes an error carrying its text.
  	 */
  	public void toCall(String req,CallbackContext callbackContext){
		try {
			Log.e("req:",req);
			String response = Cvutils.call(req);
			
			callbackContext.success(response);
		}catch (Exception e) {
			e.printStackTrace();
			
			callbackContext.error(e.toString());
		}
	}

	/**
	 * 添加推送通知 回调
	 */
	public void addNotifyListener(CallbackContext callbackContext){
		synchronized (notifyCallbackLock) {
			// Replaces any earlier listener; the old callback receives no final result.
			notifyCallback = callbackContext;
		}
	}

	/**
	 * 移除推送通知 回调
	 */
	public void removeNotifyListener(){
		synchronized (notifyCallbackLock) {
			// After removal, postNotify still returns success but sends nothing.
			notifyCallback = null;
		}
	}

	/**
	 * 发送推送通知。
	 */
	public static String postNotify(String msg){

		// keepCallback leaves the JavaScript callback registered, so later posts reach it too.
		PluginResult progressResult = new PluginResult(PluginResult.Status.OK, msg);
		progressResult.setKeepCallback(true);
		
		synchronized (notifyCallbackLock) {
			if (notifyCallback != null) {
				notifyCallback.sendPluginResult(progressResult);
			}
		}
		
		// Returned whether or not a listener was present.
		return "success";
	}
    public boolean getAllBucketByImage(JSONArray args,CallbackContext callbackContext){
        boolean ret = false;
        try {
            // needPermission(WRITE) is true exactly when the write permission is missing. The
            // method then stores args as a JSON string and returns true, because the answer comes
            // later when onRequestPermissionResult runs this method again.
            if (needPermission(WRITE)) {
                getWritePermission(args.toString(),ACTION_IMAGE_BUCKET,callbackContext);
            } else {
                // The reply is a JSONObject: code and msg both "success", data the bucket array.
                JSONObject resp = new JSONObject();
                List<BucketBean> bucketBeanList = MediaUtils.getAllBucketByImage(this.cordova.getActivity());
                resp.put("code", "success");
                resp.put("msg", "success");
                resp.put("data",MediaUtils.bucketListToJSONArray(bucketBeanList));
                callbackContext.success(resp);
            }
            ret = true;
        }catch (Exception e) {
            e.printStackTrace();
            return ret;
        }
        return ret;
    }
    /**
     * Same flow as getAllBucketByImage, with video buckets and the ACTION_VIDEO_BUCKET code.
     */
    public boolean getAllBucketByVideo(JSONArray args, CallbackContext callbackContext){
        boolean ret = false;
        try {
            if (needPermission(WRITE)) {
                getWritePermission(args.toString(), ACTION_VIDEO_BUCKET, callbackContext);
            } else {
                JSONObject resp = new JSONObject();
                List<BucketBean> bucketBeanList = MediaUtils.getAllBucketByVideo(this.cordova.getActivity());
                resp.put("code","success");
                resp.put("msg","success");
                resp.put("data",MediaUtils.bucketListToJSONArray(bucketBeanList));
                callbackContext.success(resp);
            }
            ret = true;
        }catch (Exception e) {
            e.printStackTrace();
            return ret;
        }
        return ret;
    }
    public boolean getMediaWithImageList(JSONArray args,CallbackContext callbackContext){
        boolean ret = false;
        try {
            // Arguments are read before the permission check, so malformed args fail at once
            // rather than after the prompt; page and limit pass unchanged to MediaUtils.
            String bucket = args.getString(0);
            int page = args.getInt(1);
            int limit = args.getInt(2);

            if (needPermission(WRITE)) {
                getWritePermission(args.toString(),ACTION_IMAGE_LIST,callbackContext);
            } else {
                JSONObject resp = new JSONObject();
                List<MediaBean> result = MediaUtils.getMediaWithImageList(this.cordova.getActivity(),bucket,page,limit);
                resp.put("code", "success");
                resp.put("msg", "success");
                resp.put("data",MediaUtils.mediaListToJSONArray(result));
                callbackContext.success(resp);
            }
            ret = true;
        }catch (Exception e) {
            e.printStackTrace();
            return ret;
        }
        return ret;
    }
    /**
     * Same flow as getMediaWithImageList, using video media and ACTION_VIDEO_LIST.
     */
    public boolean getMediaWithVideoList(JSONArray args,CallbackContext callbackContext){
        boolean ret = false;
        try {
            String bucket = args.getString(0);
            int page = args.getInt(1);
            int limit = args.getInt(2);
            if (needPermission(WRITE)) {
                getWritePermission(args.toString(),ACTION_VIDEO_LIST,callbackContext);
            } else {
                JSONObject resp = new JSONObject();
                List<MediaBean> result = MediaUtils.getMediaWithVideoList(this.cordova.getActivity(), bucket,page,limit);
                resp.put("code", "success");
                resp.put("msg", "success");
                resp.put("data",MediaUtils.mediaListToJSONArray(result));

                callbackContext.success(resp);
            }
            ret = true;
        }catch (Exception e) {
            e.printStackTrace();
            return ret;
        }
        return ret;
    }
    
    /**
     * Called with the result of a permission request.
     */
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults)
            throws JSONException {
        // getAndRemove answers each request code once; an unknown or repeated code falls to the
        // log branch.
        PendingRequests.Request req = pendingRequests.getAndRemove(requestCode);
        if (req != null) {
            // One denied permission fails the whole request with ERROR and SECURITY_ERR (2), and
            // nothing is replayed. An empty grantResults denies nothing, so the call is replayed.
            for (int r:grantResults) {
                if (r == PackageManager.PERMISSION_DENIED) {
                    // 获取权限失败
                    req.getCallbackContext().sendPluginResult(new PluginResult(PluginResult.Status.ERROR,SECURITY_ERR));
                    return;
                }
            }
            boolean ran = false;
            // Each case parses the stored raw args back into a JSONArray and calls the original
            // method again. It rechecks the permission, so if it is still missing the user is
            // asked again under a new request code.
            switch (req.getAction()) {
                case ACTION_VIDEO_BUCKET:
                    try {
                        JSONArray args = new JSONArray(req.getRawArgs());
                        ran = getAllBucketByVideo(args,req.getCallbackContext());
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case ACTION_IMAGE_BUCKET:
                    try {
                        JSONArray args = new JSONArray(req.getRawArgs());
                        ran = getAllBucketByImage(args,req.getCallbackContext());
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case ACTION_VIDEO_LIST:
                    try {
                        JSONArray args = new JSONArray(req.getRawArgs());
                        ran = getMediaWithVideoList(args,req.getCallbackContext());
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case ACTION_IMAGE_LIST:
                    try {
                        JSONArray args = new JSONArray(req.getRawArgs());
                        ran = getMediaWithImageList(args,req.getCallbackContext());
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

            }
            // false is answered as Cordova answers it for a direct call
            if (!ran)
                req.getCallbackContext().sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
        } else {
            Log.v("cvutils",
                    "Received permission callback for unknown request code");
        }
    }

    private void getReadPermission(String rawArgs,int action,CallbackContext callbackContext){
        // The request is stored before asking, so the permission callback can find it by its code.
        int requestCode = this.pendingRequests.createRequest(rawArgs, action, callbackContext);
        PermissionHelper.requestPermission(this,requestCode,Manifest.permission.READ_EXTERNAL_STORAGE);
    }
    private void getWritePermission(String rawArgs,int action,CallbackContext callbackContext){
        int requestCode = this.pendingRequests.createRequest(rawArgs, action, callbackContext);
        PermissionHelper.requestPermission(this,requestCode,Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private boolean hasReadPermission(){
        return PermissionHelper.hasPermission(this,Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private boolean hasWritePermission(){
        return PermissionHelper.hasPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private boolean needPermission(int permissionType) throws JSONException{
        // Trace: for WRITE (3) the first clause is true and the result is !hasWritePermission; for
        // READ (4) the second clause is true and the result is !hasReadPermission; any other value
        // gives true.
        return (permissionType != READ || !hasReadPermission()) && (permissionType != WRITE || !hasWritePermission());
    }

	/**
	 * Example: reply("fail","no oper","") yields {"code":"fail","msg":"no oper","data":""}. If
	 * building the JSON fails, the exception text is returned instead of JSON.
	 */
	public static String reply(String code, String msg, String data){
		String ret = "fail";
		try {
			JSONObject json = new JSONObject();

			json.put("code", code);
			json.put("msg", msg);
			json.put("data", data);

			ret = json.toString();
		}catch (Exception e) {
			e.printStackTrace();
			ret = e.toString();
		}

		return ret;
	}
	
	/**
	 * The default fail/"no oper" reply is returned for any cmd other than videoThumbnailImage.
	 * Unparseable input or a missing cmd gives a fail reply carrying the exception text.
	 */
	public static String operateJava(String jsonCommand){
		String ret = reply("fail","no oper","");
		
		try {
			JSONObject json = new JSONObject(jsonCommand);

			String cmd = json.getString("cmd");
			if (cmd.equals("videoThumbnailImage")){
				ret = videoThumbnailImage(json);
			}
		}catch (Exception e) {
			e.printStackTrace();
			ret = reply("fail",e.toString(),"");
		}
		
		return ret;
	}

	private static String getBase64OfImage(Bitmap bmp,int quality,String ext){
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// "png" in any case selects PNG, which ignores quality; every other ext, including an
		// empty one, gives JPEG at the given quality. NO_WRAP keeps the Base64 free of line
		// breaks.
		if (ext.compareToIgnoreCase("png") == 0){
			bmp.compress(Bitmap.CompressFormat.PNG, quality, baos);
		}else {
			bmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		}
		return Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
	}

//	视频缩图
	public static String videoThumbnailImage(JSONObject json){
		String ret = "fail";
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();

		try {
			String path = json.getString("path");
			int quality = json.getInt("quality");
			String ext = json.getString("ext");

			// Paths starting with "http" open as network sources with no extra headers; anything
			// else opens as a local file path.
			if (path.startsWith("http")){
				mmr.setDataSource(path, new HashMap<String, String>());
			}else {
				mmr.setDataSource(path);
			}

			// getFrameAtTime with no time picks a representative frame. If it returns null,
			// compress throws and the catch turns this into a fail reply.
			Bitmap bitmap = mmr.getFrameAtTime();
			ret = reply("success","",getBase64OfImage(bitmap, quality,ext));
		}catch (Exception e) {
			e.printStackTrace();
			ret = reply("fail",e.toString(),"");
		}finally {
			try {
				// Release runs after success and failure alike; its own error is only printed, so
				// it cannot replace ret.
				mmr.release();
			}catch (Exception e) {
				e.printStackTrace();
			}
		}

		return ret;
	}
}
