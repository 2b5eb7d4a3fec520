package com.rd.auth;

import android.content.Context;
import android.os.Build;

import com.rd.http.AsyncHttpResponseHandler;
import com.rd.lib.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for the client of the maker's live cloud, whose server can't be had: status reports
 * are logged, and the upload store is a local folder under the app's cache directory.
 */
public class LiveUtils {
    private static final String TAG = "LiveUtils";
    private static Context context;
    private static String deviceInfo;

    public static void initApp(Context ctx, String key, String secret) {
        context = ctx;
    }

    public static void initDeviceinfo(Context ctx) {
        deviceInfo = Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.DEVICE
                + "), Android " + Build.VERSION.RELEASE + ", API " + Build.VERSION.SDK_INT;
    }

    public static String getDeviceInfo() {
        return deviceInfo;
    }

    public static void setLiveEnd(String liveId) {
        LogUtil.i(TAG, "live end: " + liveId);
    }

    public static void setLivePausing(String liveId) {
        LogUtil.i(TAG, "live pausing: " + liveId);
    }

    public static void setReconnection(String liveId) {
        LogUtil.i(TAG, "live reconnection: " + liveId);
    }

    /** Answers {"code":200,"data":{"path":<the store's folder for liveId>}}. */
    public static void getuploadpath(AsyncHttpResponseHandler handler, String liveId) {
        File dir = new File(new File(context.getCacheDir(), "liveupload"), String.valueOf(liveId));
        try {
            handler.sendSuccess(new JSONObject().put("code", 200).put("data",
                    new JSONObject().put("path", dir.getAbsolutePath())).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies localPath into the folder uploadPath.
     *
     * @return the copy's absolute path, or null when it can't
     */
    public static String postFile(String uploadPath, String localPath, String liveId) {
        File src = new File(localPath);
        File dst = new File(uploadPath, src.getName());
        dst.getParentFile().mkdirs();
        try {
            Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return dst.getAbsolutePath();
        } catch (IOException e) {
            LogUtil.e(TAG, "postFile failed: " + e);
            return null;
        }
    }

    /** Answers {"code":200,"data":{"uid":uid}}. */
    public static void getUserinfo(AsyncHttpResponseHandler handler, String uid) {
        try {
            handler.sendSuccess(new JSONObject().put("code", 200)
                    .put("data", new JSONObject().put("uid", uid)).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
