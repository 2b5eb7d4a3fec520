/*
 * Runs a camera recorder through one static controller: it puts a camera view inside a host
 * RelativeLayout, then records to a local file or pushes live to an rtmp/rtsp URL or to a push
 * address the server hands out for a user id. Camera views post their results as broadcasts, and
 * the RecorderReceiver registered in onPrepare turns them into IRecorderListener calls and starts
 * reconnects through ReconnectionManager. Session state such as liveId, liveRtmpUrl, reconnecting,
 * firstLiveAttempt, isFirstStart and localRecording lives in static fields shared by that
 * receiver, the timed Handler tasks and the public calls. initilize must run first, since it sets
 * appContext for broadcasts and auth, and onPrepare must run before startLive, since recording
 * acts only on an existing view. The live id and URL are saved to the "livingConfig" preferences
 * so that onRestoreInstanceState can resume a push.
 */
package com.rd.recorder;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.rd.auth.LiveUtils;
import com.rd.auth.RdAuth;
import com.rd.http.AsyncHttpResponseHandler;
import com.rd.lib.utils.CoreUtils;
import com.rd.lib.utils.LogUtil;
import com.rd.recorder.config.PreviewSize;
import com.rd.recorder.config.RecordConfig;
import com.rd.recorder.utils.BackgroundExecutor;
import com.rd.recorder.utils.DisplayUtils;
import com.rd.recorder.utils.PathUtils;
import com.rd.recorder.utils.RecorderEnvironment;
import com.rd.recorder.utils.RecorderLog;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 录制控制管理器
 */
public final class RecorderManager {

    /**
     * Stores the flag that isDebugable returns and passes it to LogUtil, so the library's own
     * logging follows the same switch.
     */
    public static void setDebugable(boolean debugable) {
        RecorderManager.debugable = debugable;
        LogUtil.enableDebug(debugable);
    }

    public static boolean isDebugable() {
        return debugable;
    }

    /**
     * The only source type that dispatchRecordAction and stopLiveInternal act on; any other value
     * falls through their switch and nothing happens.
     */
    public final static int RECORDER_SOURCE_TYPE_CAMERA = 0;

    public final static int BASE_FILTER_ID_NORMAL = 0;
    public final static int BASE_FILTER_ID_GRAY = 1;
    public final static int BASE_FILTER_ID_SEPIA = 2;
    public final static int BASE_FILTER_ID_COLD = 3;
    public final static int BASE_FILTER_ID_WARM = 4;

    /**
     * Holds the last config passed to setEncoderConfig; getConfig creates a default LiveConfig
     * when it is still null.
     */
    private static LiveConfig liveConfig;
    /**
     * Set by initilize. While it is null, sendResultBroadcast, sendMessageBroadcast and the
     * reconnect notices send nothing, and saveLivingConfig needs an explicit context.
     */
    private static Context appContext;
    private static boolean debugable;


    /*
     * 摄像头录制父容器
     */

    private static RelativeLayout parentLayout;
    /**
     * The receiver of every recorder event; onPrepare registers broadcastListener only when this
     * is non-null, and most receiver callbacks call it without checking again.
     */
    private static IRecorderListener recorderListener;
    /**
     * Shared recording settings; applyRecordConfig updates this same instance through copyFrom
     * rather than assigning a new object to the field.
     */
    private static RecordConfig recordConfig = new RecordConfig();
    /**
     * The single active camera view. It is null before onPrepare, after recycleCameraView or
     * onExit, and when the first createCameraView call finds missing permissions. Most public
     * methods check it and return false, null or -1 when it is absent.
     */
    private static BaseCameraView cameraView;
    /**
     * OSDBuilder 构造器
     */
    private static Class<?> osdBuilderClass;
    private static String TAG = "RecorderManager";

    /**
     * Picks the camera implementation by API level. Below Android 4.3 (JELLY_BEAN_MR2) it uses
     * LegacyCameraRecorder. From 4.3 it uses CameraRecorder, but on Android 6 and above only when
     * storage, camera and microphone are all granted. If any is missing, the listener gets
     * onPermissionFailed(-101, message), cameraView keeps whatever value it had before, and that
     * value is returned.
     */
    @SuppressLint("NewApi")
    private static BaseCameraView createCameraView(
            Context context) {
        if (CoreUtils.hasJELLY_BEAN_MR2()) {
            if (CoreUtils.hasM()) {
                // Builds the prompt from "请打开 ", then the missing names joined by "、", then " 权限".
                // For example, with storage granted but camera and microphone missing, the message
                // is "请打开 相机、麦克风 权限".
                StringBuffer stringBuffer = new StringBuffer();
                stringBuffer.append("请打开 ");
                boolean permissionMissing = false;
                if (context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    permissionMissing = true;
                    stringBuffer.append("存储");
                }
                if (context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    if (permissionMissing) {
                        stringBuffer.append("、");
                    }
                    permissionMissing = true;
                    stringBuffer.append("相机");
                }
                if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    if (permissionMissing) {
                        stringBuffer.append("、");
                    }
                    stringBuffer.append("麦克风");
                    permissionMissing = true;
                }

                stringBuffer.append(" 权限");
                if (permissionMissing) {
                    if (recorderListener != null) {
                        recorderListener.onPermissionFailed(-101, stringBuffer.toString());
                    }
                } else {
                    cameraView = new CameraRecorder(context);
                }
            } else {
                cameraView = new CameraRecorder(context);
            }
        } else {//camera1
            cameraView = new LegacyCameraRecorder(context);
        }
        return cameraView;
    }

    /**
     * 注册录制回调
     *
     * @param parent
     * @param listener
     */
    public static void onPrepare(RelativeLayout parent,
                                 IRecorderListener listener) {
        // A null container is only logged; the listener, the view and the receiver registration
        // are all left as they were.
        if (parent == null) {
            Log.e("onPrepare", "父容器不能为null");
            return;
        }
        recorderListener = listener;
        parentLayout = parent;
        // The container is emptied first so the new view is the only child, and it is added at
        // full size in both directions.
        parentLayout.removeAllViews();
        createCameraView(parent.getContext());
        if (cameraView != null) {
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            parentLayout.addView(cameraView, layoutParams);
        }
        // The receiver is registered on the container's context. recycleCameraView and onExit
        // unregister it through parentLayout.getContext(), so the container must still be the same
        // one at teardown.
        if (recorderListener != null) {//注册广播
            registerAppReceiver(parentLayout.getContext(), broadcastListener,
                    new IntentFilter(RecorderReceiver.ACTION));
        }

    }

    /**
     * On Android 13 and above the receiver is registered as not exported, so broadcasts from other
     * apps do not reach it. Older versions use the plain overload.
     */
    private static void registerAppReceiver(Context context, BroadcastReceiver receiver,
                                            IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * Releases and drops the view, empties the container and unregisters the event receiver.
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered,
     * for example on a second call, so that exception is swallowed here.
     */
    public static void recycleCameraView() {
        if (cameraView != null) {
            cameraView.release();
            cameraView = null;
        }
        if (parentLayout != null) {
            parentLayout.removeAllViews();
            if (recorderListener != null) {//注销广播
                try {
                    parentLayout.getContext().unregisterReceiver(broadcastListener);
                } catch (Exception e) {
                }
            }
        }
    }

    public static void onOrientationChanged() {
        if (cameraView != null) {
            // During a live push, meaning the view is recording and liveRtmpUrl is non-empty,
            // orientation changes are not passed to the view. Idle preview and local recording
            // still follow them.
            if (!cameraView.isRecording() || TextUtils.isEmpty(liveRtmpUrl)) {
                cameraView.onOrientationChanged();
            }
        }
    }

    /**
     * Turns recorder broadcasts into listener calls and runs the live-push state machine: it
     * handles success, network-loss messages, stopping and reconnecting. Its two private counters
     * reset at each begin or failure.
     */
    private static RecorderReceiver broadcastListener = new RecorderReceiver() {

        // The highest progress reported so far. Updates that are not larger are dropped, so
        // repeated or backward values never reach the listener.
        private long recordProgress = 0;
        // Wall-clock time of the last live begin event, used as the base for the push delay
        // estimate.
        private long startTimeMillis = 0;

        @Override
        public void onPrepared(Context context) {

        }

        @Override
        public void onRecordInfo(Context context, int result, String resultinfo) {

        }

        @Override
        public void onGetRecordStatus(Context context, int progress, int progressMillis) {
            // The delay is the elapsed wall-clock milliseconds minus the progress value, clamped
            // at 0. For example, a start at 10,000, now at 15,500 and progress 5,000 give a delay
            // of 500. For local recording the delay is always 0.
            if (progress > recordProgress) {
                this.recordProgress = progress;
                int delayMillis = 0;
                if (!localRecording) {
                    delayMillis = (int) (System.currentTimeMillis() - startTimeMillis - progress);
                    delayMillis = delayMillis > 0 ? delayMillis : 0;
                }
                recorderListener.onGetRecordStatus(progress, progressMillis, delayMillis);
            }
        }


        @Override
        public void onLocalRecordBegin(Context context, int result,
                                       String resultinfo) {
            // Resetting the filter lets the first progress update of the new recording through.
            recordProgress = 0;
            RecorderLog.writeLog(toString() + "onLocalRecordBegin->" + result
                    + ",.,," + resultinfo);
            recorderListener.onRecordBegin(result, resultinfo);

        }

        @Override
        public void onScreenShot(Context context, int result,
                                 String resultinfo) {
            // A screenshot requested as the live cover, signalled by uploadPicPending, is consumed
            // once and uploaded through onUploadPic instead of being reported. Any other
            // screenshot goes to the listener.
            if (uploadPicPending) {
                uploadPicPending = false;
                onUploadPic(resultinfo);
            } else {
                recorderListener.onScreenShot(result, resultinfo);
            }
        }


        @Override
        public void onLocalRecordFailed(Context mContext, int result, String resultinfo) {
            RecorderLog.writeLog(toString() + "onLocalRecordFailed->" + result
                    + ",.,," + resultinfo);
            recordProgress = 0;
            recorderListener.onRecordFailed(result, resultinfo);
        }

        @Override
        public void onLocalRecordEnd(Context context, int result, String resultinfo) {
            RecorderLog.writeLog(toString() + "onLocalRecordEnd->" + result
                    + ",.,," + resultinfo);
            recorderListener.onRecordEnd(result, resultinfo);
        }


        @Override
        public void onLiveRecordBegin(Context context, int result, String resultinfo) {
            // Each live event cancels the forced-exit timer armed by tryReconnect, because a reply
            // came back within the 15-second window.
            handler.removeCallbacks(forcedExitTask);
            RecorderLog.writeLog(toString() + "onLiveRecordBegin" + result
                    + ",.,," + resultinfo + "---isFirstStart:" + isFirstStart);

            startTimeMillis = System.currentTimeMillis();
            recordProgress = 0;
            // When a cover shot is pending, a JPEG is requested asynchronously at quality 60, with
            // the preview height passed as width and the preview width as height. The later
            // onScreenShot event uploads it.
            if (uploadPicPending) {
                String thumbPath = PathUtils.createFilePath("jpg");
                PreviewSize size = recordConfig.getPreviewSize();
                screenshot(true, thumbPath, size.getPreviewHeight(), size.getPreviewWidth(), 60);
            }
            // A result of 1 or more is success. The first start of a session reports
            // onRecordBegin, and any later begin counts as a reconnect and is reported as
            // onReconnection(3, "重连成功!").
            if (result >= 1) {
                if (isFirstStart) {
                    recorderListener.onRecordBegin(result, resultinfo);
                } else {
                    recorderListener.onReconnection(3, "重连成功!");
                }
            } else {
                // A network check result of 0 is handled as offline. The message is replaced with
                // a network-down text, with its own wording for -10 and -8, and the failure goes
                // to onRecordBegin without stopping the live session.
                int connected = CoreUtils.checkNetworkInfo(context);
                if (connected == 0) {
                    resultinfo = "网络断开,直播已中断!";
                }
                if (result == -10) {
                    if (connected == 0) {
                        resultinfo = "网络断开,无法直播!";
                    }
                } else if (result == -8) {
                    if (connected == 0) {
                        resultinfo = "网络已断开,无法直播!";
                    }
                }
                if (connected == 0) {
                    RecorderLog.writeLog(toString()
                            + "onLiveRecordBegin" + result
                            + ",.,," + resultinfo + "-UNCONNECTED");
                    recorderListener.onRecordBegin(result, resultinfo);
                } else {
                    // With the network up, a failure on the first start or any code other than -8
                    // ends the live session and is reported. Only -8 after a successful start leads
                    // to a reconnect.
                    if (isFirstStart || result != -8) {
                        stopLiveByFlag(true);
                        recorderListener.onRecordBegin(result, resultinfo);
                    } else {
                        //重连
                        if (anchor == null) {
                            ReconnectionManager.reconnect();
                        } else {
                            // With an IAnchor registered, canRepush is queried on a background
                            // thread, and the reconnect starts only when it returns true. Without
                            // an anchor the reconnect starts at once.
                            BackgroundExecutor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    if (anchor.canRepush()) {
                                        ReconnectionManager.reconnect();
                                    }
                                }
                            });
                        }
                    }
                }

            }
            // From now on, any begin event, whatever its result, is handled as a reconnect rather
            // than a first start.
            if (isFirstStart) {
                isFirstStart = false;
            }
        }


        // Background step of onLiveRecordFailed when an anchor exists. If canRepush allows, one
        // reconnect is tried, and a -1 result from ReconnectionManager ends the live as an exit
        // and reports the original error. If canRepush refuses, nothing is reported.
        class RecordFailedTask implements Runnable {
            private int errorCode;
            private String resultMessage;

            public RecordFailedTask(int errorCode, String resultMessage) {
                this.errorCode = errorCode;
                this.resultMessage = resultMessage;
            }

            @Override
            public void run() {
                if (anchor.canRepush()) {
                    if (ReconnectionManager.reconnect() == -1) {
                        stopLiveByFlag(true);
                        recorderListener.onRecordFailed(errorCode, resultMessage);
                    }
                }
            }

        }

        @Override
        public void onLiveRecordFailed(Context context, int result,
                                       String resultinfo) {
            // Only -10 with the network up leads to a reconnect. -10 while offline, and any other
            // code, ends the session as an exit and reports onRecordFailed.
            handler.removeCallbacks(forcedExitTask);
            RecorderLog.writeLog(toString() + "onLiveRecordFailed->" + result
                    + ",.,," + resultinfo);
            // Clearing both counters makes the next begin event start delay and progress tracking
            // from scratch.
            startTimeMillis = 0;
            recordProgress = 0;
            int connected = CoreUtils.checkNetworkInfo(context);
            if (result == -10) {
                if (connected == 0) {
                    resultinfo = "网络断开,直播已中断!";
                }
                if (connected == 0) {
                    stopLiveByFlag(true);
                    recorderListener.onRecordFailed(result, resultinfo);
                } else {
                    // Setting firstLiveAttempt again makes the next tryReconnect send the "准备重连!"
                    // notice and call LiveUtils.setReconnection once more. ReconnectionManager's
                    // state is reset before the attempt.
                    firstLiveAttempt = true;
                    ReconnectionManager.reset();
                    if (anchor == null) {
                        if (ReconnectionManager.reconnect() == -1) {
                            stopLiveByFlag(true);
                            recorderListener.onRecordFailed(result, resultinfo);
                        }
                    } else {
                        BackgroundExecutor.execute(
                                new RecordFailedTask(result, resultinfo));
                    }
                }
            } else {
                stopLiveByFlag(true);
                recorderListener.onRecordFailed(result, resultinfo);
            }

        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            // Every recorder error ends the session as an exit before the listener hears of it.
            handler.removeCallbacks(forcedExitTask);
            RecorderLog.writeLog(toString() + "onError->" + errorCode
                    + ",.,," + errorMessage);
            stopLiveByFlag(true);
            recorderListener.onRecordFailed(errorCode, errorMessage);
        }

        @Override
        public void onLiveRecordEnd(Context context, int result, String resultinfo) {
            // Only reports the end. Flags and server state are handled by stopLiveInternal and
            // stopLiveByFlag on the paths that stop recording.
            handler.removeCallbacks(forcedExitTask);
            RecorderLog.writeLog(toString() + "onLiveRecordEnd" + result
                    + ",.,," + resultinfo);
            recorderListener.onRecordEnd(result, resultinfo);
        }


        @Override
        public void onReconnection(int result, String resultinfo) {
            handler.removeCallbacks(forcedExitTask);
            RecorderLog.writeLog("manager--" + toString() + "-onReconnection---"
                    + result + "xxxxxxx" + resultinfo);
            // -23 is final: the session is ended as an exit before the listener is told. Other
            // reconnect codes are passed through unchanged.
            if (result == -23) {
                stopLiveByFlag(true);
            }
            recorderListener.onReconnection(result, resultinfo);
        }

        @Override
        public void onCamera(int result, String resultinfo) {
            // Camera events also count as a sign of life and cancel the forced-exit timer.
            handler.removeCallbacks(forcedExitTask);
            recorderListener.onCamera(result, resultinfo);
        }

        @Override
        public void onRelease() {

        }
    };
    /**
     * Set by checkAuth and passed to LiveUtils.initApp together with liveSecret.
     */
    private static String appKey;
    private static String liveSecret;

    /**
     * 按预览比例调整父容器内边距
     */
    private static void updatePreviewPadding() {
        // Crops the preview to fill the container by giving negative padding to the axis that
        // overflows, which centres the overflow. Example: container 1080x1920, preview 640x480
        // rotated 90 becomes 480x640. Then 1.333 is below 1.778, the scale is 1920/640 = 3, the
        // width is 1440, and the left and right padding is -(1440-1080)/2 = -180.
        if (cameraView != null && parentLayout != null) {
            int parentWidth = parentLayout.getWidth();
            int parentHeight = parentLayout.getHeight();
            PreviewSize previewSize = cameraView.getPreviewSize();
            int outwidth = previewSize.getPreviewWidth();
            int outheight = previewSize.getPreviewHeight();

            // A rotation of 90 or 270 degrees swaps the sensor width and height before the ratios
            // are compared.
            if (cameraView.getPreviewRotation() % 180 != 0) {
                outwidth = previewSize.getPreviewHeight();
                outheight = previewSize.getPreviewWidth();
            }

            // The preview aspect ratio (height over width) is compared with the container's ratio to
            // decide which axis overflows.
            float previewRatio = (float) ((outheight + 0.0) / (outwidth + 0.0));
            float surfaceRatio = (float) ((parentHeight + 0.0) / (parentWidth + 0.0));
            Rect rect = new Rect();
            if (previewRatio > surfaceRatio) {
                // The preview is taller than the container, so widths are matched. For example,
                // container 1080x1080 with output 480x640 gives a height of 1080/480*640 = 1440
                // and top and bottom padding of -180.
                int scaledHeight = (int) (parentWidth / (outwidth + 0.0) * outheight);
                int paddingTop = -(scaledHeight - parentHeight) / 2;
                rect.left = 0;
                rect.top = paddingTop;
                rect.right = 0;
                rect.bottom = paddingTop;
            } else {
                // The preview is wider, or the ratios are equal, so heights are matched and the
                // width is scaled. With equal ratios the padding comes out as 0.
                float ratio = (float) ((parentHeight + 0.0) / (outheight + 0.0));
                int scaledWidth = (int) (outwidth * ratio);
                int paddingLeft = -(scaledWidth - parentWidth) / 2;
                rect.left = paddingLeft;
                rect.top = 0;
                rect.right = paddingLeft;
                rect.bottom = 0;
            }
            parentLayout.setPadding(rect.left, rect.top, rect.right,
                    rect.bottom);
        }
    }

    /**
     * 设置预览方向
     *
     * @param currentOrientation
     */
    public static void setOrientation(int currentOrientation) {
        if (cameraView != null) {
            cameraView.setOrientation(currentOrientation);
        }
    }

    /**
     * 切换摄像头
     */
    public static boolean switchCamera() {
        // Returns the view's own result, or false when no view exists.
        if (cameraView != null) {
            return cameraView.switchCamera();
        }
        return false;
    }

    static void onPreviewChanged() {
        if (cameraView != null) {
            // Only the legacy camera view gets the padding-based crop. For CameraRecorder the
            // container padding is left unchanged.
            if (cameraView instanceof LegacyCameraRecorder) {
                updatePreviewPadding();
            }
        }
    }

    /**
     * 启用美颜滤镜
     *
     * @param enable
     */
    public static void enableBeautify(boolean enable) {
        if (cameraView != null) {
            // The flag is stored and applied only for a CameraRecorder view. With no view, or with
            // a legacy view, the stored flag is not changed either.
            if (cameraView instanceof CameraRecorder) {
                getRecordConfig().setBeautifyEnabled(enable);
                ((CameraRecorder) cameraView).setBeautifyEnabled(enable);
            }
        }
    }

    public static boolean isBeautifyEnabled() {
        return getRecordConfig().isBeautifyEnabled();
    }

    /**
     * 判断设备是否支持美颜功能
     *
     * @return
     */
    public static boolean isSupportBeautify() {
        // Support is decided by canUseCameraV2: the view type when a view exists, otherwise the
        // API level.
        return canUseCameraV2();
    }

    public static void setCameraZoomHandler(ICameraZoomHandler zoomHandler) {
        if (cameraView != null) {
            cameraView.setCameraZoomHandler(zoomHandler);
        }

    }

    public static boolean isFaceFront() {
        if (cameraView != null)
            return cameraView.isFaceFront();
        return false;
    }

    public static boolean getFlashMode() {
        if (cameraView != null)
            return cameraView.getFlashMode();
        return false;
    }

    public static boolean setFlashMode(boolean enabled) {
        if (cameraView != null)
            return cameraView.setFlashMode(enabled);
        return false;
    }

    /**
     * Returns null when no view exists, which is different from an empty list reported by a view.
     */
    public static List<String> getSupportedColorEffects() {
        if (cameraView == null)
            return null;
        return cameraView.getSupportedColorEffects();
    }

    public static void setColorEffect(String effect) {

        if (cameraView != null)
            cameraView.setColorEffect(effect);
    }

    /**
     * 调用初始化录制库
     *
     * @param context     ApplicationContext
     * @param key
     * @param secret
     * @param appID
     * @param PackageName
     * @throws PackageManager.NameNotFoundException
     */
    public static void initilize(Context context,
                                 String key, String secret, String appID,
                                 String PackageName)
            throws PackageManager.NameNotFoundException {
        // Passing a null log path makes the full overload use its default folder under external
        // storage.
        initilize(context, key, secret, appID, PackageName, null);
    }

    /**
     * 调用初始化录制库
     *
     * @param context     ApplicationContext
     * @param key
     * @param secret
     * @param appID
     * @param PackageName
     * @param logPath     日志目录
     * @throws PackageManager.NameNotFoundException
     */
    public static void initilize(Context context,
                                 String key, String secret, String appID,
                                 String PackageName, String logPath)
            throws PackageManager.NameNotFoundException {

        // appContext must be set before checkAuth, which passes it to RdAuth.init and
        // LiveUtils.initApp.
        appContext = context;
        RecorderEnvironment.init();
        // 4.1以上才加载so
        if (CoreUtils.hasJellyBean()) {
            loadNativeLibraries();
        }
        // Arguments map by position: key becomes userId, secret becomes key, appID becomes
        // keySecret, PackageName becomes appId, and the context's own package name becomes
        // packageName.
        checkAuth(key, secret, appID, PackageName, context.getPackageName());
        // 初始化存放日志目
        if (TextUtils.isEmpty(logPath)) {
            // A null or empty logPath falls back to a fixed folder under the external storage
            // root.
            logPath = Environment.getExternalStorageDirectory()
                    .getAbsolutePath() + "/17rd/recorder";
        }
        // RecorderLog takes its path back from PathUtils, so the root path must be set first.
        PathUtils.setRootPath(logPath);
        RecorderLog.setLogPath(PathUtils.getRootPath());
    }


    /**
     * appKey takes keySecret. liveSecret is appId cut to its first 32 characters, so a
     * 40-character id keeps characters 0 to 31 and a shorter one is kept whole. A null appId
     * throws NullPointerException at length().
     */
    public static void checkAuth(String userId, String key, String keySecret, String appId, String packageName) {
        appKey = keySecret;
        if (appId.length() > 32) {
            liveSecret = appId.substring(0, 32);
        } else {
            liveSecret = appId;
        }
        // 初始化sdk
        RdAuth.init(appContext, keySecret, appId);
        LiveUtils.initApp(appContext, appKey, liveSecret);
    }

    /**
     * 注册OSDBuilder
     *
     * @param builderConstructor
     */
    public static void registerOSDBuilder(Class<?> builderConstructor) {
        // With a view present, OSD is switched on or off at once to match whether a builder class
        // is registered.
        osdBuilderClass = builderConstructor;
        if (cameraView != null) {
            if (osdBuilderClass == null)
                cameraView.disableOsd();
            else
                cameraView.enableOsd();
        }
    }

    /**
     * True only while both a builder class and a camera view exist.
     */
    public static boolean isOsded() {
        if (osdBuilderClass != null && cameraView != null)
            return true;
        return false;
    }

    /**
     * Creates the builder through a public constructor taking a Context. A missing constructor, a
     * constructor that throws, or a class that is not an OSDBuilder is printed and yields null, as
     * does having no registered class.
     */
    static OSDBuilder createOSDBuilder(Context context) {
        if (osdBuilderClass != null) {
            try {
                return (OSDBuilder) osdBuilderClass.getConstructor(Context.class)
                        .newInstance(context);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

        }
        return null;
    }

    /**
     * 设置编码参数
     *
     * @param liveConfig
     */
    public static void setEncoderConfig(LiveConfig liveConfig) {
        // A null config only resets liveConfig to defaults and leaves recordConfig as it is. A
        // non-null one rebuilds the record settings with hardware audio requested, then copies its
        // front-camera and beautify flags.
        if (liveConfig != null) {
            RecorderManager.liveConfig = liveConfig;
            applyRecordConfig(liveConfig.getVideoWidth(), liveConfig.getVideoHeight(), liveConfig.getFrameRate(),
                    liveConfig.getBitRate(), true, liveConfig.getAudioBitRate());
            getRecordConfig().setFaceFront(liveConfig.isFront());
            getRecordConfig().setBeautifyEnabled(liveConfig.isEnableBeautify());
        } else {
            RecorderManager.liveConfig = new LiveConfig();
        }

    }

    /**
     * 设置编码压缩等级 4.4以上选用720P
     */
    private static void applyRecordConfig(int videoWidth, int videoHeight, int videoFrameRate,
                                          int videoBitRate, boolean enableHardCodeAudio, int audioBitRate) {
        RecordConfig newConfig = new RecordConfig();
        PreviewSize previewSize = new PreviewSize();
        // The frame rate is capped at 30, so 60 becomes 30, and it has no lower bound. Bit rates
        // are stored as given.
        previewSize.setFrameRate(Math.min(30, videoFrameRate));
        previewSize.setBitRate(videoBitRate);
        previewSize.setAudioBitRate(audioBitRate);
        // From Android 4.3, a non-square output captures at 1280x720 on 4.4 and above or 640x480
        // on 4.3, and a square output captures at 640x480. The output keeps the requested size.
        // Below 4.3, capture and output are both fixed at 640x480.
        if (CoreUtils.hasJELLY_BEAN_MR2()) {
            if (videoHeight != videoWidth) {
                if (CoreUtils.hasKitKat()) {
                    previewSize.setPreviewSize(1280, 720);
                } else {
                    previewSize.setPreviewSize(640, 480);
                }
            } else {
                previewSize.setPreviewSize(640, 480);
            }
            previewSize.setOutSize(videoWidth, videoHeight);
        } else {
            previewSize.setPreviewSize(640, 480);
            previewSize.setOutSize(previewSize.getPreviewWidth(),
                    previewSize.getPreviewHeight());
        }

        newConfig.setPreviewSize(previewSize);
        // Hardware audio encoding is turned on only from Android 4.3, whatever the caller asked
        // for.
        newConfig.setHardCodeAudio(CoreUtils.hasJELLY_BEAN_MR2() ? enableHardCodeAudio : false);
        recordConfig.copyFrom(newConfig);
    }

    /**
     * Returns {preview width, preview height, view width, view height}, or null when there is no
     * view or no preview size.
     */
    public static int[] getPreviewVideoViewSize() {
        if (cameraView != null) {
            PreviewSize previewSize = cameraView.getPreviewSize();
            if (previewSize != null) {
                return new int[]{previewSize.getPreviewWidth(),
                        previewSize.getPreviewHeight(), cameraView.getWidth(),
                        cameraView.getHeight()};
            }
        }
        return null;
    }

    /**
     * State 1 starts a push to the URL, and startLocalRecord uses state 2. The URL is stored first
     * so that orientation handling and tryReconnect see an active push.
     */
    private static void startLiveByRtmp(String rtmpUrl) {

        liveRtmpUrl = rtmpUrl;
        RecorderLog.writeLog("doStartLive" + rtmpUrl);
        dispatchRecordAction(RECORDER_SOURCE_TYPE_CAMERA, 1,
                rtmpUrl);

    }

    /**
     * 暂停本地录制
     *
     * @return 无法暂停时返回-1
     */
    public static int onPasueLocal() {
        // Pauses only a running local recording that is not already paused, and returns the view's
        // result. Live pushes, the idle state and an already paused recording give -1.
        if (localRecording && cameraView != null) {
            if (cameraView.isRecording() && !cameraView.isPausing()) {
                return cameraView.pause();
            }
        }
        return -1;
    }

    /**
     * 继续本地录制
     *
     * @return 无法继续时返回-1
     */
    public static int onContinueLocal() {
        // Resumes only a local recording that is recording and paused. Every other case returns
        // -1.
        if (localRecording && cameraView != null) {
            if (cameraView.isRecording() && cameraView.isPausing()) {
                return cameraView.resume();
            }
        }
        return -1;
    }

    /**
     * Set by startLiveWithRtmp from its shot flag. onLiveRecordBegin requests a cover shot while
     * it is set, and onScreenShot consumes it. tryReconnect and resetState clear it.
     */
    private static boolean uploadPicPending = false;
    /**
     * Read by parseRtmpResponse, so it affects only pushes whose address comes from the server;
     * direct URL pushes never take a cover shot.
     */
    static boolean autoShotThumb = true;

    /**
     * 是否取当前帧为背景图
     *
     * @param autoShotThumb
     */
    public static void onAutoShotThumb(boolean autoShotThumb) {
        RecorderManager.autoShotThumb = autoShotThumb;
    }

    /*
     * 本地录制标志
     */
    static boolean localRecording = false;

    /**
     * Clears per-session state at the start of every startLive call. isFirstStart stays false
     * until a push actually starts, so a refused start cannot count as a first begin.
     */
    private static void resetState() {
        localRecording = false;
        uploadPicPending = false;
        liveId = null;
        liveRtmpUrl = null;
        firstLiveAttempt = true;
        reconnecting = false;
        isFirstStart = false;
        chatRoomId = null;
    }

    /**
     * True from the start of a push until its first begin event. tryReconnect clears it, so
     * reconnect begins are reported as reconnects.
     */
    static boolean isFirstStart = false;
    /**
     * The chat room id from the server answer. It is an empty string when the returned URL has no
     * host, and null after a reset or clearLiveInfoTask.
     */
    static String chatRoomId = null;

    public static void startLive(String rtmpurlOrLocalpath, String title) {
        // Routes the input. A path whose parent is an existing directory starts a local recording
        // if editor auth allows it. Otherwise an "rtmp:" or "rtsp:" URL is pushed directly.
        // Anything else is taken as a user id, and a push address is requested from the server,
        // with the answer arriving through rtmpReceiver. Empty input stops after the reset.
        RecorderLog.writeLog("startLive入口:" + rtmpurlOrLocalpath);
        LiveUtils.initDeviceinfo(appContext);
        resetState();
        if (!TextUtils.isEmpty(rtmpurlOrLocalpath)) {
            boolean start = false;
            try {

                File localPath = new File(rtmpurlOrLocalpath);
                File localDir = localPath.getParentFile();
                if (localDir != null) {
                    if (localDir.isDirectory()) {
                        // Once the parent directory exists, start is true even if auth refuses, so
                        // such a path never falls through to the live branches.
                        start = true;
                        final int liveBase = RdAuth.enableEditorBase();
                        final int liveAdv = RdAuth.enableEditorAdv();
                        // An auth value of 0 allows the action. A value of 1 is reported with the
                        // expired message and any other value with the not-opened message, but
                        // only when a listener is set.
                        if (liveBase == 0 || liveAdv == 0) {
                            startLocalRecord(rtmpurlOrLocalpath);
                        } else if (recorderListener != null) {
                            if (liveBase == 1 || liveAdv == 1) {
                                recorderListener.onRecordFailed(-1, "视频编辑功能已过期");
                            } else {
                                recorderListener.onRecordFailed(-1, "视频编辑功能尚未开通");
                            }
                        }

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (!start) {
                if (rtmpurlOrLocalpath.startsWith("rtmp:")
                        || rtmpurlOrLocalpath.startsWith("rtsp:")) {
                    final int liveBase = RdAuth.enableLiveBase();
                    // Either live-base or cloud-live authorization with a value of 0 allows a URL
                    // push. The refusal message depends on liveBase alone.
                    if (liveBase == 0 || RdAuth.enableLiveYun() == 0) {
                        isFirstStart = true;
                        startLiveByRtmp(rtmpurlOrLocalpath);
                    } else if (recorderListener != null) {
                        if (liveBase == 1) {
                            recorderListener.onRecordFailed(-1,
                                    "Url直播功能已过期,请联系我们");
                        } else {
                            recorderListener.onRecordFailed(-1,
                                    "Url直播功能未开通,请联系我们");
                        }
                    }
                } else {
                    //直播Id
                    final int liveUid = RdAuth.enableLiveYun();
                    if (liveUid == 0) {
                        // The request carries the title, defaulting to "未知", as both title and
                        // content, encode "1", the bitrate divided by 1000 (so 1500000 gives
                        // 1500), the scale as "w/h" when a view exists, the uid, os "2" and the
                        // device info.
                        JSONObject jsonObject = new JSONObject();
                        try {
                            if (TextUtils.isEmpty(title)) {
                                title = "未知";
                            }
                            PreviewSize previewSize = getRecordConfig().getPreviewSize();
                            jsonObject.put("title", title);
                            jsonObject.put("content",
                                    title);
                            jsonObject.put("encode", "1");
                            jsonObject.put("bitrate",
                                    previewSize.getBitRate() / 1000);
                            // The scale is sent only once a view is prepared.
                            if (cameraView != null) {
                                int sizes[] = cameraView.getOutSize();
                                jsonObject.put("scale", sizes[0] + "/" + sizes[1]);
                            }
                            jsonObject.put("uid", rtmpurlOrLocalpath);
                            jsonObject.put("os", "2");
                            jsonObject.put("device",
                                    LiveUtils.getDeviceInfo());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The receiver is registered before the request is sent so that the answer
                        // broadcast has a receiver when it arrives. A registration error is only
                        // printed, and the request is still sent.
                        try {
                            registerAppReceiver(appContext, rtmpReceiver,
                                    new IntentFilter(
                                            "thisrdjnirtmp推流地址"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        RdAuth.getUidRtmp(jsonObject
                                .toString());
                    } else if (recorderListener != null) {
                        if (liveUid == 1) {
                            recorderListener.onRecordFailed(-1, "Uid直播功能已过期,请联系我们");
                        } else {
                            recorderListener.onRecordFailed(-1, "Uid直播功能未开通,请联系我们");
                        }
                    }
                }
            }
        }
    }

    /**
     * One-shot receiver for the server's push-address answer. The "pushrtmpdata" extra carries the
     * JSON, and after parsing it the receiver unregisters itself from the context that delivered
     * the broadcast.
     */
    private static BroadcastReceiver rtmpReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("thisrdjnirtmp推流地址")) {
                String rtmpResponse = intent.getStringExtra("pushrtmpdata");
                parseRtmpResponse(rtmpResponse);
                context.unregisterReceiver(rtmpReceiver);
            }
        }

    };

    /**
     * The current push URL; a null or empty value means no live push is active. notifyStartError
     * and clearLiveInfoTask set it to an empty string.
     */
    private static String liveRtmpUrl;

    private static void parseRtmpResponse(String rtmpResponse) {
        if (!TextUtils.isEmpty(rtmpResponse)) {
            try {
                JSONObject jsonObject = new JSONObject(rtmpResponse);
                int code = jsonObject.getInt("code");
                if (code == 200) {
                    jsonObject = jsonObject.getJSONObject("data");
                    String liveId = jsonObject.getString("liveid");
                    String rtmpUrl = jsonObject.getString("rtmpurl");
                    // Set before both branches, so the begin event that follows this answer is
                    // handled as the first start.
                    isFirstStart = true;
                    if (!TextUtils.isEmpty(rtmpUrl) && rtmpUrl
                            .startsWith("rtmp:///live/")) {
                        chatRoomId = "";
                        notifyStartError("获取推流地址失败,未绑定域名请联系管理员");
                    } else {
                        chatRoomId = jsonObject.getString("chatroomid");
                        startLiveWithRtmp(rtmpUrl, liveId, autoShotThumb, null);
                    }

                } else {
                    String errorMessage = jsonObject.optString("message", "");
                    startLiveWithRtmp(null, null, false, errorMessage);
                }
            } catch (JSONException e) {
                startLiveWithRtmp(null, e.getMessage(), false, null);
            }

        }
    }

    /**
     * 设置重连时长
     *
     * @param reconnectionTimeOut
     */
    public static void setReconnectionTimeOut(int reconnectionTimeOut) {
        // onReconnectTimeout divides this value by 1000 for the seconds in its message, so 30000
        // is shown as 30.
        ReconnectionManager.setTimeout(reconnectionTimeOut);
    }

    /**
     * While true, the next tryReconnect sends the "准备重连!" notice and marks the live as
     * reconnecting through LiveUtils. Each of these happens once per session.
     */
    private static boolean firstLiveAttempt = true;//首次重连标志
    /**
     * Keeps livingCheckTask rescheduling while a push is being set up. sendResultBroadcast,
     * stopLiveByFlag and forcedExitTask clear it.
     */
    private static boolean reconnecting = false;//重连中标志

    /**
     * 发起重连请求
     */
    static void tryReconnect() {
        // Replaces any older forced-exit timer with a new one of 15 seconds, so an attempt with no
        // live event in that time stops the push if nothing is recording. A local recording, or
        // having no URL, instead gives a -22 result broadcast.
        handler.removeCallbacks(forcedExitTask);
        isFirstStart = false;
        if (!reconnecting) {
            reconnecting = true;
        }
        if (localRecording || TextUtils.isEmpty(liveRtmpUrl)) {
            if (recorderListener != null) {
                if (appContext != null) {
                    sendResultBroadcast(-22, "重连失败!");
                }
            }
        } else {
            uploadPicPending = false;
            handler.postDelayed(forcedExitTask, FORCED_EXIT_TIMEOUT);
            // The notice broadcast and the LiveUtils.setReconnection call happen only on the first
            // attempt of a session. Later attempts only restart the push.
            if (firstLiveAttempt) {
                firstLiveAttempt = false;

                if (recorderListener != null) {
                    if (appContext != null) {
                        appContext.sendBroadcast(RecorderReceiver.createReconnectingIntent("准备重连!"));
                    }
                }
                if (!TextUtils.isEmpty(liveId)) {
                    LiveUtils.setReconnection(liveId);
                }
            }
            // Reuses the stored URL and live id, and asks for no cover shot.
            startLiveWithRtmp(liveRtmpUrl, liveId, false, null);
        }
    }

    /**
     * Starts a push once its URL is known. A non-empty URL stores the id and the shot flag,
     * schedules the first living check after 10 seconds, dispatches the push and marks the session
     * as reconnecting. An empty URL clears the id and broadcasts -24 with the given message or
     * "推流地址异常！".
     */
    private static void startLiveWithRtmp(String rtmp, String liveId, boolean shotImg, String message) {
        RecorderManager.liveRtmpUrl = rtmp;
        if (!TextUtils.isEmpty(liveRtmpUrl)) {
            uploadPicPending = shotImg;
            RecorderManager.liveId = liveId;
            scheduleLivingCheck();

            startLiveByRtmp(liveRtmpUrl);
            reconnecting = true;
        } else {
            RecorderManager.liveId = "";
            if (recorderListener != null) {
                if (appContext != null) {
                    sendResultBroadcast(-24,
                            TextUtils.isEmpty(message) ? "推流地址异常！" : message);
                }
            }

        }
    }

    /**
     * The URL is cleared before logging and the id after it, so the log line shows the old id with
     * an empty URL. Then -27 is broadcast with the given message.
     */
    private static void notifyStartError(String startErrorMsg) {
        liveRtmpUrl = "";
        RecorderLog.writeLog("startLiveByJniHostError--->" + liveId + "---"
                + startErrorMsg + "--->" + liveRtmpUrl);
        liveId = "";
        if (recorderListener != null) {
            if (appContext != null) {
                sendResultBroadcast(-27,
                        startErrorMsg);
            }
        }
    }

    /**
     * Sends the result as a camera result intent, so it reaches broadcastListener by the same path
     * as real recorder events. reconnecting is cleared even when nothing can be sent because the
     * listener or the context is missing.
     */
    private static void sendResultBroadcast(int result, String resultinfo) {
        reconnecting = false;
        if (recorderListener != null) {
            if (appContext != null) {
                Intent intent = RecorderReceiver.createResultIntent(
                        RECORDER_SOURCE_TYPE_CAMERA,
                        1);
                intent.putExtra("result", result);
                intent.putExtra("result_info", resultinfo);
                appContext.sendBroadcast(intent);
            }
        }
    }

    /*
     * 开始录制本地
     */

    static void startLocalRecord(String localpath) {
        // Local mode: liveId null and firstLiveAttempt false keep the living check and the
        // reconnect notices from acting on any server session. The record action is dispatched
        // with state 2.
        localRecording = true;
        liveId = null;
        isFirstStart = false;
        firstLiveAttempt = false;
        dispatchRecordAction(RECORDER_SOURCE_TYPE_CAMERA,
                2, localpath);
    }

    /**
     * With no view, nothing happens and nobody is told. A RecorderStateException is turned into a
     * result broadcast with its own code and message. Any other exception is only logged.
     */
    private static void dispatchRecordAction(int recorderSourceType, int state,
                                             String val) {
        switch (recorderSourceType) {
            case RECORDER_SOURCE_TYPE_CAMERA:
                if (cameraView != null) {
                    try {
                        cameraView.startRecord(state, val);
                    } catch (RecorderStateException exception) {
                        // The broadcast is sent only when a listener exists, but the exception is
                        // logged either way.
                        if (recorderListener != null) {
                            sendResultBroadcast(exception.getResult(),
                                    exception.getMessage());
                        }
                        RecorderLog.writeThrowable(exception);
                    } catch (Exception e) {
                        RecorderLog.writeThrowable(e);
                    }
                }
                break;
        }

    }

    /**
     * The same exception-to-result conversion for failures raised outside dispatchRecordAction. A
     * null exception is ignored.
     */
    static void notifyStateException(RecorderStateException exception) {
        if (exception != null) {
            if (recorderListener != null) {
                sendResultBroadcast(exception.getResult(),
                        exception.getMessage());
            }
            RecorderLog.writeThrowable(exception);
        }
    }

    /**
     * 设置静音
     *
     * @param isMute
     */
    public static void setMute(boolean isMute) {
        if (cameraView != null) {
            cameraView.setMute(isMute);
        }
    }

    /**
     * 得到静音
     */
    public static boolean isMute() {
        if (cameraView != null) {
            return cameraView.isMute();
        }
        return false;
    }

    /**
     * Stops the view if it is recording, but passes false to stopLiveByFlag, so the live is marked
     * as pausing and its id and saved config stay available for a later resume. Returns the result
     * of the view's stop, or false when nothing is recording.
     */
    public static boolean pauseRecord() {
        return stopLiveInternal(RECORDER_SOURCE_TYPE_CAMERA, false, false);
    }

    /**
     * Builds the message from the timeout, so 30000 gives "重连超时,30秒依然未连接成功!", then ends the
     * session as an exit. The camera itself is not stopped here.
     */
    static void onReconnectTimeout() {
        sendMessageBroadcast("重连超时," + ReconnectionManager.getTimeout() / 1000
                + "秒依然未连接成功!");
        stopLiveByFlag(true);
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that first loads this class. That
     * thread needs a Looper, usually the main thread, or the constructor throws. All timed tasks
     * below run there.
     */
    private static Handler handler = new Handler();

    /**
     * The first check comes 10 seconds after a push starts. livingCheckTask then repeats every 60
     * seconds on its own.
     */
    private static void scheduleLivingCheck() {
        handler.postDelayed(livingCheckTask, 10000);//10秒后开始定时检查推流状态
    }

    /**
     * Posted by stopLiveByFlag(true), so the identifiers are cleared 5 seconds after an exit and
     * not at once.
     */
    private static Runnable clearLiveInfoTask = new Runnable() {

        @Override
        public void run() {
            liveId = "";
            liveRtmpUrl = "";
            chatRoomId = null;
        }
    };

    /**
     * @param isExit
     */
    private static void stopLiveByFlag(boolean isExit) {

        // Stops the periodic check and clears both reconnect flags. An exit reports the end
        // through LiveUtils, clears the saved config and clears the identifiers 5 seconds later. A
        // pause only reports pausing and keeps the identifiers, so the live can be resumed.
        handler.removeCallbacks(livingCheckTask);
        reconnecting = false;
        firstLiveAttempt = false;
        RecorderLog.writeLog("--manager-onStopLivingByExit:" + isExit);
        if (isExit) {
            LiveUtils.setLiveEnd(liveId);
            saveLivingConfig(appContext, "", "");
            handler.postDelayed(clearLiveInfoTask, 5000);
        } else {
            LiveUtils.setLivePausing(liveId);
        }
    }

    /**
     * Runs while a push is being set up or recording. For a live push with an id it calls
     * LiveUtils.setReconnection and runs again 60 seconds later. Otherwise it stops rescheduling.
     */
    private static Runnable livingCheckTask = new Runnable() {

        @Override
        public void run() {
            if (reconnecting || isLiving()) {
                RecorderLog.writeLog(toString()
                        + "mSetLivingRunnable111--" + liveId + reconnecting
                        + isLiving());
                if (!localRecording) {
                    if (!TextUtils.isEmpty(liveId)) {
                        LiveUtils.setReconnection(liveId);
                    }
                }
                // Removing pending copies before posting keeps at most one scheduled run of this
                // task.
                handler.removeCallbacks(this);
                handler.postDelayed(livingCheckTask,
                        60000);//之后每隔60秒设置一次正在推流
            } else {
                RecorderLog.writeLog(toString()
                        + "mSetLivingRunnable22222--" + reconnecting
                        + isLiving());

                handler.removeCallbacks(this);
            }

        }
    };

    private static final long FORCED_EXIT_TIMEOUT = 1000 * 15;

    /**
     * Fires 15 seconds after tryReconnect. If nothing is recording by then, the push is stopped as
     * an exit with the timeout flag, which reports -7 "直播连接超时!".
     */
    private static Runnable forcedExitTask = new Runnable() {

        @Override
        public void run() {
            if (!isLiving()) {
                reconnecting = false;
                RecorderLog.writeLog(toString()
                        + "onForcedExitRunnable--" + reconnecting
                        + isLiving());
                stopLiveInternal(RECORDER_SOURCE_TYPE_CAMERA, true, true);
            }
        }
    };

    /**
     * 如果正在直播中 那么返回聊天ID
     *
     * @return
     */
    public static String getChatRoomId() {
        return chatRoomId;
    }


    /**
     * Sends a plain text message intent, which needs both a listener and appContext.
     */
    static void sendMessageBroadcast(String message) {
        if (recorderListener != null) {
            if (appContext != null) {
                Intent intent = RecorderReceiver.createMessageIntent(message);
                appContext.sendBroadcast(intent);
            }
        }
    }

    /**
     * Clears the local flag and applies stopLiveByFlag(noreconnect) before looking at the view. It
     * stops the view only when it is recording, and returns the result of that stop. With a
     * timeout and nothing recording it reports -7 and returns false.
     */
    private static boolean stopLiveInternal(
            int recorderSourceType, boolean noreconnect, boolean isTimeout) {
        localRecording = false;
        stopLiveByFlag(noreconnect);
        switch (recorderSourceType) {
            case RECORDER_SOURCE_TYPE_CAMERA:
                if (cameraView != null)
                    if (isLiving()) {
                        return cameraView.stop();
                    } else if (isTimeout) {
                        if (recorderListener != null) {
                            recorderListener.onRecordFailed(-7, "直播连接超时!");
                        }
                    }
                break;
        }
        return false;
    }

    /**
     * The field is set when the class loads, so this normally returns it directly; it creates a
     * new one only if the field was set to null.
     */
    static RecordConfig getRecordConfig() {
        if (recordConfig == null) {
            recordConfig = new RecordConfig();
        }
        return recordConfig;
    }

    /**
     * Loads RdBase first, then RecorderKernel, then LiveRecorder. A missing library raises
     * UnsatisfiedLinkError, which is an Error and not an Exception, so it passes this handler and
     * reaches the caller of initilize.
     */
    private static void loadNativeLibraries() {
        try {
            System.loadLibrary("RdBase");
            System.loadLibrary("RecorderKernel");
            System.loadLibrary("LiveRecorder");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 判断是否正在以liveid上传视频数据
     *
     * @return
     */
    public static boolean isLiving() {
        // True whenever the view is recording, which includes local recording as well as live
        // pushes.
        if (cameraView != null) {
            return cameraView.isRecording();
        }
        return false;
    }

    /**
     * Upload packet timeout in seconds, stored exactly as set. The range is enforced only when
     * getUploadTimeoutMicros reads it.
     */
    private static int uploadTimeout = 5;
    private static String anchorImgPath;
    private static String liveId;
    private static IAnchor anchor;

    /**
     * Clamps the value to 1 to 30 seconds and converts it to microseconds: 5 gives 5,000,000, 0
     * gives 1,000,000 and 45 gives 30,000,000.
     */
    static int getUploadTimeoutMicros() {
        return 1000000 * Math.min(30, Math.max(uploadTimeout, 1));
    }

    /**
     * 设置直播上传超时 取值范围1-30秒
     *
     * @param timeout
     */
    public static void setApiLiveSetRtmpUploadPacketTimeout(int timeout) {
        RecorderManager.uploadTimeout = timeout;
    }

    /**
     * 对焦
     */
    public static void cameraAutoFocus() {
        if (cameraView != null) {
            cameraView.autoFocus();
        }
    }

    /**
     * 触屏对焦
     *
     * @param x
     * @param y
     */
    public static void cameraFocus(int x, int y) {
        if (cameraView != null) {
            cameraView.focus(x, y);
        }
    }

    /**
     * 设置退出直播时关播时的主播退出图片
     *
     * @param imgPath
     * @return
     */
    public static int setAnchorLeaveImgPath(String imgPath) {
        // Only stores the path; the return value is 1 in every case.
        anchorImgPath = imgPath;
        return 1;
    }

    /**
     * 退出程序
     */
    public static void onExit(Context mContext) {
        Context context;
        // Tears down in order: the view, the container, ending the live as an exit, the id, the
        // OSD class, the saved config, face unity, the flash loader and the receiver. One
        // catch-all wraps every step, so an exception skips the remaining steps without any
        // report.
        try {
            context = mContext.getApplicationContext();

            if (cameraView != null) {
                cameraView.release();
                cameraView = null;
            }
            if (parentLayout != null) {
                parentLayout.removeAllViews();
            }
            LogUtil.i(TAG, "onExit");
            stopLiveByFlag(true);
            liveId = "";
            osdBuilderClass = null;
            saveLivingConfig(context, "", "");
            faceUnityEnabled = false;
            FlashLoader.load((String) null);
            if (recorderListener != null) {//注销广播
                try {
                    parentLayout.getContext().unregisterReceiver(broadcastListener);
                } catch (Exception e) {
                }
            }
            System.gc();
        } catch (Exception e) {
        }
    }


    /**
     * 代码创建截屏
     *
     * @param issync  是否异步
     * @param path
     * @param width
     * @param height
     * @param quality
     */
    public static void screenshot(boolean issync, String path, int width,
                                  int height, int quality) {
        // Does nothing with no view or while a shot is in progress. A RemoteException from
        // takeScreenshot is reported as a -20 screenshot intent through appContext.
        if (cameraView != null) {
            if (!cameraView.isTakingScreenshot()) {
                try {
                    takeScreenshot(issync, path, width, height, quality, true);
                } catch (RemoteException e) {
                    Intent intent = RecorderReceiver.createScreenshotIntent(-20,
                            "截图失败");
                    appContext.sendBroadcast(intent);
                }
            }
        }
    }

    /**
     * Checks for a shot in progress a second time, then sets every screenshot parameter inside a
     * block synchronized on the view object before requestScreenshot is called. Async requests run
     * autofocus first.
     */
    private static void takeScreenshot(boolean async, String path, int width, int height, int quality, boolean interrupt)
            throws RemoteException {
        if (cameraView != null) {
            if (cameraView.isTakingScreenshot())
                throw new RecorderStateException("正在截图中...");

            synchronized (cameraView) {
                cameraView.setScreenshotAsync(async);
                cameraView.setScreenshotPath(path);
                cameraView.setScreenshotEnabled(true);
                cameraView.setScreenshotParams(width, height, quality, interrupt);

                if (async) {
                    cameraView.autoFocus();
                }
                cameraView.requestScreenshot();
            }
        }
    }

    /**
     * 统一广播发送
     *
     * @param context
     * @param cameraSourceType
     * @param e
     */
    static void notifyRecordException(Context context, int cameraSourceType,
                                      RecorderStateException e) {
        // A result of -2 becomes a warning intent carrying only the message. Any other result
        // becomes an error intent with the source type, the result and the message. A null
        // exception is ignored.
        if (e != null) {
            if (e.getResult() == -2) {
                context.sendBroadcast(RecorderReceiver
                        .createWarningIntent(e.getMessage()));
            } else {
                Intent intent = RecorderReceiver.createErrorIntent();
                intent.putExtra("recorderSourceType", cameraSourceType);
                intent.putExtra("result", e.getResult());
                intent.putExtra("result_info", e.getMessage());
                context.sendBroadcast(intent);
            }
        }
    }

    /**
     * Posts the callback to the view's thread. It is dropped when there is no listener or no view.
     */
    static void notifyPrepared(final int key, final String msg) {
        if (recorderListener != null && cameraView != null) {
            cameraView.post(new Runnable() {

                @Override
                public void run() {
                    recorderListener.onPrepared(key, msg);
                }
            });
        }
    }

    /**
     * Uploads only while a live id exists and the file exists. An empty file is deleted instead of
     * uploaded, and a missing file is ignored.
     */
    public static void onUploadPic(final String localPicPath) {
        if (!TextUtils.isEmpty(liveId)) {
            File file = new File(localPicPath);
            if (file.exists()) {
                if (file.length() != 0) {
                    doUploadpic(localPicPath);
                } else {
                    file.delete();
                }
            }
        }
    }

    /**
     * 获取liveid
     *
     * @return
     */
    public static String getLiveId() {
        return liveId;
    }

    /**
     * 获取正在上传的rtmpurl
     *
     * @return
     */
    public static String getLivingRtmp() {
        return liveRtmpUrl;
    }

    /**
     * Resets the reconnection state, then restarts the push with the saved URL and id and without
     * a cover shot.
     */
    private static void restoreLive(String rtmpUrl, String savedLiveId) {
        ReconnectionManager.reset();
        startLiveWithRtmp(rtmpUrl, savedLiveId, false, null);
    }

    /**
     * Saves the current id and URL, which onRestoreInstanceState and isLivePausing read later.
     */
    public static void onSaveInstanceState(Context context) {
        saveLivingConfig(context, liveId, liveRtmpUrl);
    }

    /**
     * Reports the end through LiveUtils, then clears the identifiers in memory and in the saved
     * config.
     */
    public static void onClearData(Context context) {
        LiveUtils.setLiveEnd(liveId);
        liveId = "";
        liveRtmpUrl = "";
        saveLivingConfig(context, "", "");
    }

    /**
     * 当前进程Id
     *
     * @return
     */
    public static String getCurProcessName() {
        return "-pId:" + android.os.Process.myPid()
                + "-";
    }

    /**
     * 注册主播接口
     *
     * @param anchor
     */
    public static void registerAnchor(IAnchor anchor) {
        RecorderManager.anchor = anchor;
    }

    /**
     * Uses the given context, falls back to appContext, and writes nothing when both are null.
     * commit writes synchronously before returning.
     */
    private static void saveLivingConfig(Context context, String liveId,
                                         String rtmpUrl) {
        SharedPreferences sharedPreferences = null;
        if (context != null) {
            sharedPreferences = context
                    .getSharedPreferences("livingConfig", Context.MODE_PRIVATE); // 存入数据
        } else if (appContext != null) {
            sharedPreferences = appContext
                    .getSharedPreferences("livingConfig", Context.MODE_PRIVATE); // 存入数据
        }
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("liveidstr", liveId);
            editor.putString("rtmpstr", rtmpUrl);
            editor.commit();
        }

    }

    /**
     * 恢复直播状态
     */
    public static boolean onRestoreInstanceState(Context context) {
        // Reads the saved pair and clears it before restoring, so each saved state can be restored
        // at most once. The restore depends only on a non-empty URL, even when the saved id is
        // empty.
        if (context != null) {

            SharedPreferences sharedPreferences = context
                    .getSharedPreferences("livingConfig", Context.MODE_PRIVATE);
            String savedLiveId = sharedPreferences.getString("liveidstr", "");
            String rtmpUrl = sharedPreferences.getString("rtmpstr", "");
            saveLivingConfig(context, "", "");
            boolean restore = !TextUtils.isEmpty(rtmpUrl);
            if (restore) {
                restoreLive(rtmpUrl, savedLiveId);
            }
            return restore;
        }
        return false;
    }

    /**
     * 判断是否第一次连接失败或者直播暂停
     *
     * @param context
     * @return
     */
    public static boolean isLivePausing(Context context) {

        // True when nothing is recording but a push URL is still saved, for example after
        // onSaveInstanceState or a pause. Exit paths clear the saved URL.
        if (context != null) {
            if (!isLiving()) {
                SharedPreferences sharedPreferences = context
                        .getSharedPreferences("livingConfig", Context.MODE_PRIVATE);
                String rtmpUrl = sharedPreferences.getString("rtmpstr", "");
                return (!TextUtils.isEmpty(rtmpUrl));
            }
        }
        return false;
    }


    public static boolean isPasuing() {
        if (cameraView != null) {
            return cameraView.isPausing();
        }
        return false;
    }

    public static void doUploadpic(final String localPicPath) {
        // Uploads in two steps. First the upload path for the live id is requested, with the
        // callback on the main looper. On code 200 the file is posted on a background thread.
        // Other codes, and JSON errors, are only printed or ignored.
        LiveUtils.getuploadpath(new AsyncHttpResponseHandler(Looper.getMainLooper()) {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject res = new JSONObject(response);
                    if (res.getInt("code") == 200) {
                        final String uploadPath = res.getJSONObject("data").getString(
                                "path");
                        BackgroundExecutor.execute(new Runnable() {
                            public void run() {
                                String url = LiveUtils
                                        .postFile(
                                                uploadPath, localPicPath,
                                                liveId);
                                // The local file is deleted only when the post returns a non-empty
                                // URL, so a failed upload keeps the image on disk.
                                if (!TextUtils.isEmpty(url)) {
                                    // 删除文件
                                    new File(
                                            localPicPath)
                                            .delete();
                                }
                            }

                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, liveId);
    }

    /**
     * 获取当前人的基本信息
     *
     * @param handler
     * @param uid
     */
    public static void getLivingUid(AsyncHttpResponseHandler handler,
                                    String uid) {
        LiveUtils.getUserinfo(handler, uid);
    }

    /**
     * Posts to the view's thread so the progress filter and the listener call run there. It needs
     * an existing view.
     */
    static void notifyRecordStatus(final int progress, final int progressMillis) {
        cameraView.post(new Runnable() {

            @Override
            public void run() {
                broadcastListener.onGetRecordStatus(appContext, progress, progressMillis);
            }
        });

    }

    /**
     * Needs beautify support and beautify turned on. Without a view it returns true, and the flag
     * waits for a later view. An idle CameraRecorder applies the flag and returns true. A
     * recording view or a legacy view returns false.
     */
    public static boolean enableDeviceLowBeautify(boolean enabled) {
        if (isSupportBeautify()) {
            if (getRecordConfig().isBeautifyEnabled()) {
                // The flag is stored before the view checks, so it stays changed even when the
                // method returns false.
                getRecordConfig().setDeviceLowBeautify(enabled);
                if (cameraView == null) {
                    return true;
                } else {
                    if (cameraView instanceof CameraRecorder) {
                        if (!cameraView.isRecording()) {
                            ((CameraRecorder) cameraView).updateLowBeautify();
                            return true;
                        } else {
                            LogUtil.e("setDeviceLevel", "直播中,无法切换分辨率");
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * The flag is stored first. With no view it returns true. An idle CameraRecorder applies it
     * and returns true. A recording view or a legacy view returns false.
     */
    static boolean setLowPreviewEnabled(boolean enabled) {
        getRecordConfig().setLowPreview(enabled);
        if (cameraView != null) {
            if (cameraView instanceof CameraRecorder) {
                if (!cameraView.isRecording()) {
                    ((CameraRecorder) cameraView).updateLowPreview();
                } else {
                    LogUtil.e("enableDeviceLowPreview",
                            "录制中,无法切换分辨率");
                    return false;
                }
            } else {
                return false;
            }
        }

        return true;
    }

    public static boolean isDeviceLowBeautifyEnabled() {
        return getRecordConfig().isDeviceLowBeautify();
    }

    private static int beautifyLevel = 3;

    /**
     * 设置美颜等级 注意仅仅在调用了isSupportBeautify()
     * 返回true时，此接口才有效
     * 此值默认为3,其取值范围为[1-5]
     *
     * @param level
     */
    public static void setBeautifyLevel(int level) {
        if (isSupportBeautify()) {
            // Clamps the level to 1 to 5, so 0 becomes 1 and 9 becomes 5. Without beautify support
            // the call is ignored and the level keeps its previous value.
            beautifyLevel = Math.min(5, Math.max(1, level));
        }
    }

    public static int getBeautifyLevel() {
        return beautifyLevel;
    }

    /**
     * 是否支持从外部复数填充数据
     *
     * @return
     */
    public static boolean enableCustomData() {
        return canUseCameraV2();
    }

    /**
     * With a view, the answer is whether it is a CameraRecorder. Without one, it is whether the
     * API level is at least 18, the same level createCameraView uses when it picks CameraRecorder.
     */
    private static boolean canUseCameraV2() {
        if (cameraView != null) {
            if (cameraView instanceof CameraRecorder) {
                return true;
            }
            return false;
        }
        return CoreUtils.hasJELLY_BEAN_MR2();
    }

    /**
     * 设置自定义直播
     *
     * @param customData
     */
    public static void setCustomData(ICustomData customData) {
        if (enableCustomData()) {
            // enableCustomData returns true on API 18 and above before a view exists; with no view
            // there is nothing to set.
            if (cameraView != null) {
                cameraView.setCustomData(customData);
            }
        } else {
            LogUtil.e("设置自定义推流", "当前版本不支持该功能,请在android4.3以上的设备中使用该功能");
        }

    }

    private static AudioPlayer audioPlayer;


    /**
     * A full stop as an exit without the timeout flag, so no -7 failure is reported.
     */
    public static void stopRecord() {
        stopLiveInternal(RECORDER_SOURCE_TYPE_CAMERA, true, false);
    }


    /**
     * Toggles face tracking: it starts when tracking is off and stops when it is on, returning the
     * view's result. It returns false when face show is not available, which includes having no
     * view.
     */
    public static boolean enableFacing(boolean auto) {
        if (enableFaceShow()) {
            if (!cameraView.isFacing()) {
                return cameraView.startFacing();
            } else {
                return cameraView.stopFacing();
            }
        }
        return false;
    }

    public static boolean isFacing() {
        if (enableFaceShow()) {
            return cameraView.isFacing();
        }
        return false;
    }

    /**
     * Starts face tracking if needed, then loads the given file. Nothing happens when face show is
     * not available.
     */
    public static void reloadFlash(String filename) {
        if (enableFaceShow()) {
            if (cameraView != null) {
                if (!cameraView.isFacing()) {
                    cameraView.startFacing();
                }
            }
            FlashLoader.load(filename);
        }
    }

    public static boolean enableFaceShow() {
        if (cameraView != null) {
            if (cameraView instanceof CameraRecorder) {
                return cameraView.isFaceShowEnabled();
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * 是否支持人脸跟踪
     *
     * @return
     */
    public static boolean isSupportFaceUnity() {
        // Same rule as canUseCameraV2: the view type when a view exists, otherwise an API level of
        // at least 18.
        if (cameraView != null) {
            if (cameraView instanceof CameraRecorder) {
                return true;
            }
            return false;
        }
        return CoreUtils.hasJELLY_BEAN_MR2();
    }

    /**
     * Returns -1 when no view exists.
     */
    public static int getOutOrientation() {
        if (cameraView != null) {
            return cameraView.getOutOrientation();
        }
        return -1;
    }

    /**
     * Without a view, the rotation is read from the display through DisplayUtils.
     */
    public static int getDisplayRotation(Context context) {
        if (cameraView != null) {
            return cameraView.getDisplayRotation();
        }
        return DisplayUtils.getDisplayRotation(context);
    }

    public static int[] getOutSize() {
        if (cameraView != null) {
            return cameraView.getOutSize();
        }
        return null;
    }

    /**
     * The view is told only when a non-null player is set; clearing the player does not notify it.
     */
    static void setAudioPlayer(AudioPlayer audioPlay) {
        RecorderManager.audioPlayer = audioPlay;
        if (RecorderManager.audioPlayer != null) {
            if (cameraView != null) {
                cameraView.onAudioPlayerChanged();
            }
        }
    }

    static AudioPlayer getAudioPlayer() {
        return audioPlayer;
    }

    private static boolean mixAudioEnabled = false;

    /**
     * 是否开启混音功能
     *
     * @param enabled
     */
    public static void enableMixAudio(boolean enabled) {
        // The flag is stored even without a view, and it gates setMixFactor.
        RecorderManager.mixAudioEnabled = enabled;
        if (cameraView != null) {
            cameraView.setMixAudioEnabled(mixAudioEnabled);
        }
    }

    /**
     * 混音功能已开启
     *
     * @return
     */
    public static boolean isEnableMixAudio() {
        return mixAudioEnabled;
    }

    private static int mixFactor = 50;

    /**
     * 设置混音比例 取值范围[0-100]，仅在开启混音时有效
     *
     * @param factor
     */
    public static void setMixFactor(int factor) {
        // The factor is accepted only while mixing is enabled, and is clamped to 0 to 100, so 150
        // becomes 100. Calls made before enableMixAudio(true) are dropped.
        if (mixAudioEnabled) {
            mixFactor = Math.min(100, Math.max(0, factor));
            if (cameraView != null) {
                cameraView.setMixFactor(mixFactor);
            }
        }
    }

    /**
     * Creates a default config when none has been set, so callers never get null.
     */
    public static LiveConfig getConfig() {
        if (liveConfig == null) {
            liveConfig = new LiveConfig();
        }
        return liveConfig;
    }
    /*
     * 调节混音值
     */

    public static int getMixFactor() {
        return mixFactor;
    }

    /**
     * Stored for the camera views to read through the getters; they can be set or replaced at any
     * time.
     */
    private static IRecorderTextureCallBack textureCallBack;
    private static IRecorderPreivewCallBack previewCallBack;

    static IRecorderTextureCallBack getTextureCallBack() {
        return textureCallBack;
    }

    static IRecorderPreivewCallBack getPreviewCallBack() {
        return previewCallBack;
    }

    /**
     * 设置预览数据回调
     *
     * @param previewCallBack
     */
    public static void setPreviewCallBack(IRecorderPreivewCallBack previewCallBack) {
        RecorderManager.previewCallBack = previewCallBack;
    }

    /**
     * 设置纹理数据回调
     *
     * @param textureCallBack
     */
    public static void setTextureCallBack(IRecorderTextureCallBack textureCallBack) {
        RecorderManager.textureCallBack = textureCallBack;
    }

    /**
     * A boxed flag that enableFaceUnity sets and onExit clears.
     */
    static Boolean faceUnityEnabled = false;
    private static IFaceUnity faceUnity;

    static IFaceUnity getFaceUnity() {
        return faceUnity;
    }

    /**
     * 注册人脸处理接口
     *
     * @param faceUnity
     */
    public static void registerFaceUnity(IFaceUnity faceUnity) {
        RecorderManager.faceUnity = faceUnity;
    }

    /**
     * 通知人脸处理
     *
     * @param enable
     */
    public static void enableFaceUnity(boolean enable) {
        RecorderManager.faceUnityEnabled = enable;
    }

    /**
     * Both methods pass the path to Recorder unchanged and return its result.
     */
    public static int apiRDVideoEncypt(String videoPath) {
        return Recorder.apiRDVideoEncypt(videoPath);
    }

    public static int apiIsRDEncyptVideo(String videoPath) {
        return Recorder.apiIsRDEncyptVideo(videoPath);
    }
}
