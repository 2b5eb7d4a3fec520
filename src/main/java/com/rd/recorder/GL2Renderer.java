/*
 * Runs a camera preview through GLRendererHost callbacks. On surface creation a native call
 * supplies a texture id, which is wrapped in a SurfaceTexture; filter assets are loaded and the
 * texture is handed to CameraRecorder. onDrawFrame steps through the states kept in renderState:
 * state 1 waits one frame, state 2 builds a native configuration once preview and surface sizes
 * are known, and state 3 latches each camera frame, renders it and passes the result to
 * CameraRecorder.onFrameDrawn. A Handler feeds an optional bitmap from ICustomData into native
 * code. The object's monitor guards the texture update and that bitmap, and a separate lock guards
 * the size and configuration step.
 */
package com.rd.recorder;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.rd.lib.utils.LogUtil;
import com.rd.recorder.config.PreviewSize;
import com.rd.recorder.gl.GLRendererHost;
import com.rd.recorder.utils.RecorderLog;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;

class GL2Renderer implements GLRendererHost.Callback {
    private static String TAG = "GL2Renderer";
    // accessed from native code
    private int m_nNativeHandle;

    /**
     * Stores the array as given. Native rendering receives it, and getBeautifyFlag reads its first
     * element; null means no beautify options.
     */
    public void setBeautifyOptions(int[] options) {
        beautifyOptions = options;
    }

    public int getBeautifyFlag() {
        // Yields element 0 of the current options, or 0 when no options are set.
        return beautifyOptions != null ? beautifyOptions[0] : 0;
    }

    public GL2Renderer(CameraRecorder rec) {
        cameraRecorder = rec;
        // Options start as beautifyConfig only when beautify is enabled at construction; otherwise
        // they are null, so getBeautifyFlag reports 0.
        beautifyOptions = RecorderManager.isBeautifyEnabled() ? beautifyConfig : null;
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    private int textureId, surfaceWidth, surfaceHeight;
    private final float[] texMatrix = new float[16];
    private SurfaceTexture surfaceTexture;
    private int renderState;

    private boolean cameraFacingFront;

    private int previewWidth, previewHeight;

    private CameraRecorder cameraRecorder;

    /**
     * Default options passed to the native render calls; element 0 is what getBeautifyFlag
     * reports.
     */
    private final int[] beautifyConfig = new int[]{0, 259};
    private final int[] placeholderOptions = new int[1];
    private int[] beautifyOptions;

    public void setCameraFacingFront(boolean isFacingFront) {
        RecorderLog.writeLog("setCameraIsFacingFront-》" + isFacingFront);
        cameraFacingFront = isFacingFront;
        // Sends the new facing to native code right away, together with the recorder's current
        // orientation.
        setFacingFrontCamera(cameraFacingFront, cameraRecorder.getOrientation());
    }

    private ICustomData customData;

    /*Notify camera status update*/
    private void notifyCameraState(int cameraState) {
        // State 1 is sent when the surface or preview size changes and when the surface is
        // destroyed; state 0 is sent on every rendered frame in state 3.
        cameraRecorder.getStateListener().onStateChanged(cameraState);
    }

    private long timestamp = 0;
    public boolean skipFrame = false;
    private int frameCounter = 0;

    void reset() {
        resetFrameCounter(0);
    }

    public void invalidatePreviewSize() {
        synchronized (this) {
            // Negative sizes make the size check in onDrawFrame's state 2 fail, so configuration
            // waits until updatePreviewSize stores real sizes.
            previewHeight = previewWidth = -1;
        }
    }

    @Override
    public void onDrawFrameStart(GL10 gl) {
    }

    public void setCustomData(ICustomData customData) {
        this.customData = customData;
    }

    @Override
    public void onDrawFrameEnd(GL10 gl) {
    }

    /*
        check Mali series GPU whose version is below 800
     */
    private void checkMaliGpuPerformance() {
        // Only runs when either preview side is larger than 640.
        PreviewSize ps = cameraRecorder.getPreviewSize();
        //确定是高清摄像头
        if (ps.getPreviewWidth() > 640 || ps.getPreviewHeight() > 640) {
            String gpuInfo = GLES20.glGetString(GLES20.GL_RENDERER);
            if (!TextUtils.isEmpty(gpuInfo) && gpuInfo.contains("Mali-")) {
                String infoValue = "";
                if (gpuInfo.contains("T")) {
                    // For a renderer string with "T", the number after the first T is parsed, so
                    // "Mali-T760" and "Mali-T628 MP6" give 760 and 628. For one with "MP", the
                    // number between '-' and "MP" is parsed.
                    infoValue = gpuInfo.substring(gpuInfo.indexOf("T") + 1, gpuInfo.length());
                } else if (gpuInfo.contains("MP")) {
                    infoValue = gpuInfo.substring(gpuInfo.indexOf("-") + 1, gpuInfo.indexOf("MP"));
                }
                // Keeps only the leading digits, so "760" stays 760 and "628 MP6" becomes 628;
                // text that starts with a non-digit yields an empty string and nothing is changed.
                infoValue = infoValue.trim().split("\\D")[0];
                if (!TextUtils.isEmpty(infoValue)) {
                    int value = Integer.parseInt(infoValue);
                    if (value < 800) {
                        // Turning face effects off is posted to the recorder's handler rather than
                        // run on the GL thread.
                        cameraRecorder.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                RecorderManager.enableFaceUnity(false);
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // The GPU check can only turn face effects off, so it is skipped when they are already
        // off.
        if (RecorderManager.faceUnityEnabled) {
            checkMaliGpuPerformance();
        }
        cameraRecorder.surfaceCreated = true;
        // Native initialization returns the texture id that the SurfaceTexture wraps, so it must
        // run before the SurfaceTexture is built.
        textureId = initilize();
        surfaceTexture = new SurfaceTexture(textureId);
        // State 1 makes the first onDrawFrame only advance to state 2.
        renderState = 1;

        initFilters();
        // Reads the EGL context that is current on this thread, so this must run on the GL thread.
        cameraRecorder.setSurfaceTexture(surfaceTexture, EGL14.eglGetCurrentContext(), textureId);
        notifyCameraState(1);
        cameraRecorder.onSurfaceCreated();
    }


    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
        cameraRecorder.skipRender = false;
        // Pending delayedTask and surfaceChangedTask are removed before one surfaceChangedTask is
        // posted, so a burst of size changes leaves at most one queued.
        cameraRecorder.handler.removeCallbacks(cameraRecorder.delayedTask);
        cameraRecorder.handler.removeCallbacks(cameraRecorder.surfaceChangedTask);
        cameraRecorder.handler.post(cameraRecorder.surfaceChangedTask);
        // The first frame that reaches state 3 after a resize is consumed without rendering.
        setSkipFrame(true);
        updatePreviewSize();
    }

    private int cameraOrientation;
    private Object lock = new Object();

    /**
     * Derives the displayed preview size from the camera size and display rotation, and sends a
     * rendered state back to 2 so configuration is rebuilt.
     */
    public void updatePreviewSize() {
        synchronized (lock) {
            PreviewSize previewSize = cameraRecorder.getPreviewSize();
            int degree = cameraRecorder.getDisplayRotation();
            // A configured state 3 drops back to 2, so the next onDrawFrame reconfigures with the
            // new sizes; state 1 is left as is.
            if (renderState > 2) {
                renderState = 2;
            }

            // At 90 or 270 degrees width and height are swapped; for example, a 1280x720 preview
            // becomes 720x1280.
            if (degree % 180 != 0) {
                previewWidth = previewSize.getPreviewHeight();
                previewHeight = previewSize.getPreviewWidth();
            } else {
                previewWidth = previewSize.getPreviewWidth();
                previewHeight = previewSize.getPreviewHeight();
            }

            if (renderState >= 2) {
                renderState = 2;
            }

            notifyCameraState(1);
            RecorderLog.writeLog(toString() + "oninitPreviewSize " + previewWidth + "," + previewHeight + ",status:" + renderState);
        }
    }

    @Override
    public void onSurfaceDestroyed(GL10 gl) {
        cameraRecorder.surfaceCreated = false;
        // Preview, recording and the recorder's surface are stopped before the SurfaceTexture is
        // released.
        cameraRecorder.stopPreview();
        cameraRecorder.stopRecord();
        cameraRecorder.releaseSurface();
        if (surfaceTexture != null) {
            // The frame listener is cleared before release so no callback reaches a released
            // texture.
            surfaceTexture.setOnFrameAvailableListener(null);
            surfaceTexture.release();
            surfaceTexture = null;
        }
        notifyCameraState(1);
        // Native resources are released last, after every Java-side user of the texture has been
        // stopped.
        release();
    }

    public void setSkipFrame(boolean skip) {
        skipFrame = skip;
    }

    public void resetFrameCounter(int frame) {
        frameCounter = 0;
    }

    /**
     * Runs on messageHandler's thread. It fetches the current bitmap from customData and reports
     * it as ready or empty through a message, and the message handler passes it to native code.
     */
    private Runnable updateBitmapTask = new Runnable() {
        @Override
        public void run() {
            if (customData != null) {
                lastUpdateTime = System.currentTimeMillis();
                Bitmap bmp = customData.getBmp();
                if (bmp != null && !bmp.isRecycled()) {
                    // A previous bitmap is recycled only when a different, still-live bitmap
                    // replaces it, so reusing the same bitmap object never recycles it.
                    if (null != lastBitmap &&
                            lastBitmap != bmp &&
                            !lastBitmap.isRecycled()) {
                        lastBitmap.recycle();
                    }
                    messageHandler.obtainMessage(MSG_FRAME_READY, bmp).sendToTarget();
                    lastBitmap = bmp;
                } else {
                    messageHandler.obtainMessage(MSG_FRAME_EMPTY).sendToTarget();
                }
            } else {
                messageHandler.obtainMessage(MSG_FRAME_EMPTY).sendToTarget();
            }
        }
    };

    private Bitmap lastBitmap = null;
    private long lastUpdateTime;
    private boolean bitmapUpdatePending = false;
    private boolean bitmapReady = true;

    @Override
    public void onDrawFrame(GL10 gl) {
        // renderState 1 → 2 after one frame, 2 → 3 once configuration succeeds; any other value
        // draws nothing.
        switch (renderState) {
            case 1:
                renderState = 2;
                return;
            case 2:
                // Until preview and surface sizes are all positive, this returns and retries on
                // the next frame.
                if (previewWidth > 0 && previewHeight > 0 && surfaceWidth > 0 && surfaceHeight > 0) {
                    synchronized (lock) {

                        cameraOrientation = cameraRecorder.getOrientation();
                        LogUtil.i(TAG, "Initialize range orientation:" + cameraOrientation + ",preview: " + previewWidth + "*" + previewHeight + "----" + surfaceWidth + "*" + surfaceHeight);
                        PreviewSize ps = new PreviewSize();
                        ps.setSurfaceSize(surfaceWidth, surfaceHeight);
                        ps.setPreviewSize(previewWidth, previewHeight);
                        ps.setFacingFront(cameraFacingFront);
                        // On -1 the state stays 2, so configuration is retried on every frame.
                        configId = initilizeConfiguration(ps.toArray(), cameraOrientation);
                        if (-1 != configId) {
                            GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
                            renderState = 3;
                        }

                        cameraRecorder.skipRender = false;

                        // With face effects active, the first state-3 frame is skipped.
                        if (RecorderManager.faceUnityEnabled
                                && RecorderManager.getFaceUnity() != null)
                            setSkipFrame(true);
                    }
                }
                return;
            case 3:
                // State 0 is reported on every state-3 frame, whether it is rendered or skipped.
                notifyCameraState(0);
                int renderedTexture = 0;
                synchronized (this) {
                    // The camera image is latched even when the frame is skipped, so the
                    // SurfaceTexture keeps consuming frames.
                    surfaceTexture.updateTexImage();
                    if (!skipFrame && !cameraRecorder.skipRender) {
                        surfaceTexture.getTransformMatrix(texMatrix);
                        int preRenderId;

                        //判断当前faceUnityEnabled的状态
                        if (RecorderManager.faceUnityEnabled && RecorderManager.getFaceUnity() != null) {
                            // Two passes: the camera texture is rendered first with the beautify
                            // options, and face effects draw on that result. The second render
                            // runs only when face effects return a positive texture that differs
                            // from the camera texture; otherwise renderedTexture stays 0.
                            preRenderId = renderTexture(textureId, texMatrix, 1, beautifyOptions, RecorderManager.getBeautifyLevel());
                            int drawnTexture = RecorderManager.getFaceUnity().onDrawFrame(preRenderId, texMatrix, 0);
                            if (drawnTexture > 0 && drawnTexture != textureId)
                                renderedTexture = renderTexture(drawnTexture, texMatrix, 0, null, RecorderManager.getBeautifyLevel());

                        } else {
                            // Posts a custom bitmap refresh on every frame. The bitmap reaches
                            // native code only when the handler runs, so it may apply to a later
                            // frame.
                            messageHandler.post(updateBitmapTask);

                            renderFrameFace(cameraRecorder.frameFaceBitmap);

                            //do glsl render
                            renderedTexture = renderPreivewData(beautifyOptions, texMatrix, RecorderManager.getBeautifyLevel());
                        }

                        cameraRecorder.onFrameDrawn(
                                EGL14.eglGetCurrentContext(),
                                surfaceTexture,
                                configId,
                                texMatrix,
                                beautifyOptions,
                                textureId,
                                cameraOrientation,
                                previewWidth,
                                previewHeight,
                                cameraFacingFront,
                                renderedTexture);
                    } else {
                        // On a skipped frame the face bitmap is cleared and skipFrame is reset, so
                        // each setSkipFrame(true) skips one frame.
                        renderFrameFace(null);
                        cameraRecorder.onFrameSkipped();

                        setSkipFrame(false);
                    }
                }
                return;
            default:
                return;
        }
    }

    /**
     * Registers each asset under "filter" whose name starts with an integer before '-'; for
     * example, "3-warm" registers key 3. The first one that parses is marked default, and names
     * that fail to parse are skipped. With no assets, the recorder is told that no filter was
     * found, and an IOException from listing is ignored.
     */
    private void initFilters() {
        try {
            String[] filters = cameraRecorder.getResources().getAssets().list("filter");
            boolean defaultFilter = true;
            if (filters != null && filters.length > 0) {
                for (int i = 0; i < filters.length; i++) {
                    try {
                        String assetName = filters[i];
                        String[] filterVal = assetName.split("-");
                        if (filterVal.length > 0) {
                            int key = Integer.parseInt(filterVal[0]);
                            cameraRecorder.addFilter(key, defaultFilter);
                            loadFilter(key, "filter/" + assetName);
                            // Cleared only after a key parses, so a non-numeric first name does
                            // not consume the default flag.
                            defaultFilter = false;
                        }
                    } catch (Exception e) {
                        continue;
                    }
                }
            } else {
                cameraRecorder.onNoFilterFound();
            }
        } catch (IOException e) {

        }

    }

    /**
     * Reads the whole asset into a buffer sized by available() with one read and hands the bytes
     * to native filter setup. It returns false after a load or a negative native result and true
     * when reading throws; initFilters ignores the result.
     */
    private boolean loadFilter(int type, String assetName) {
        try {
            InputStream is = cameraRecorder.getResources().getAssets().open(assetName);
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            if (initilizeFilter(type, buffer) < 0) {
                LogUtil.e(TAG, "Initilize camera filter failed!");
                return false;
            }
        } catch (Exception e) {
            return true;
        }
        return false;
    }

    private native void setFacingFrontCamera(boolean isFacingFront, int orientation);

    private native int initilize();

    private native int initilizeConfiguration(int[] previewSize, int orientation);

    public native void initilizeCustomFrameBmp(Bitmap bitmap);

    private native int initilizeFilter(int type, byte[] name);

    public native void renderFrameFace(Bitmap bitmap);

    public native void renderOSD(Bitmap bitmap, int left, int top);

    private native int renderTexture(int textureId, float[] matrix, int isHasFrontTexture, int[] beautifyFlag, int beautifyLevel);

    private native int renderPreivewData(int[] beautifyFlag, float[] texMatrix, int beautifyLevel);

    private native void release();

    /**
     * Result of initilizeConfiguration (-1 when it fails), forwarded to onFrameDrawn with each
     * rendered frame.
     */
    private int configId;
    private int customBitmapState = 0;

    private final int MSG_FRAME_READY = 0x38;
    private final int MSG_FRAME_EMPTY = 0x39;
    public boolean customBitmapLoaded = false;
    /**
     * Created with the no-argument constructor, so it uses the looper of the thread that builds
     * this renderer. Both cases take this renderer's monitor, so a bitmap change never overlaps
     * the texture update and render block in state 3.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_FRAME_READY:
                    synchronized (GL2Renderer.this) {
                        initilizeCustomFrameBmp((Bitmap) msg.obj);
                        customBitmapLoaded = true;
                    }
                    break;
                case MSG_FRAME_EMPTY:
                    synchronized (GL2Renderer.this) {
                        customBitmapLoaded = false;
                        initilizeCustomFrameBmp(null);
                    }
                    break;
            }
            // After each message any still-queued bitmap refreshes are dropped, so refreshes
            // posted over several frames collapse into the next one.
            messageHandler.removeCallbacks(updateBitmapTask);
        }
    };

    private boolean ready = true;
}
