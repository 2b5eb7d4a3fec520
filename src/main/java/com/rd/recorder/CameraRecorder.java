/*
 * Shows the camera preview through a GL render thread. The GLRendererHost drives the renderer, and
 * the renderer hands back a SurfaceTexture through setSurfaceTexture, which opens the camera on
 * that texture. Each drawn frame comes back through onFrameDrawn. There it goes to the app's
 * texture callback, gets the OSD while recording, is written out, and is read back when a
 * screenshot is pending. A camera switch raises skipRender, which delayedTask lowers 300 ms later.
 * Face detection publishes a preview-sized sticker bitmap through frameFaceBitmap.
 */
package com.rd.recorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.view.ViewGroup;

import com.rd.lib.utils.LogUtil;
import com.rd.recorder.gl.GLRendererHost;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The camera recorder of API 18 and above: the preview goes through a SurfaceTexture that
 * {@link GL2Renderer} draws on the render thread of a {@link GLRendererHost}.
 */
class CameraRecorder extends BaseCameraView implements Camera.FaceDetectionListener {

    interface StateListener {
        /**
         * 0 while frames are drawn, 1 while the surface or sizes change.
         */
        void onStateChanged(int state);
    }

    final GL2Renderer renderer;
    private final GLRendererHost rendererHost;
    /**
     * Volatile because these flags are shared between threads: for example, skipRender is raised
     * in switchCamera and lowered by delayedTask on the handler.
     */
    volatile boolean surfaceCreated, skipRender;
    /**
     * Each detection replaces the reference with a fully drawn bitmap instead of changing the old
     * one. It is null while no face, no sticker or no detection is active.
     */
    volatile Bitmap frameFaceBitmap;
    private SurfaceTexture surfaceTexture;
    private boolean facing;
    /**
     * Keys added as default go to index 0, the rest go to the end, and onNoFilterFound empties the
     * list.
     */
    final List<Integer> filters = new ArrayList<>();

    /**
     * Only state 0 matters here: it marks the preview as shown.
     */
    private final StateListener stateListener = new StateListener() {
        @Override
        public void onStateChanged(int state) {
            if (state == 0)
                onPreviewFrameShown();
        }
    };

    /**
     * Drawing resumes a moment after a camera switch.
     */
    final Runnable delayedTask = new Runnable() {
        @Override
        public void run() {
            skipRender = false;
        }
    };

    /**
     * The GL counterpart of LegacyCameraRecorder.surfaceChanged: report the preview change, then
     * refresh the OSD.
     */
    final Runnable surfaceChangedTask = new Runnable() {
        @Override
        public void run() {
            RecorderManager.onPreviewChanged();
            updateOsdTask.run();
        }
    };

    /**
     * The renderer must exist before setBeautifyEnabled, which writes its options into it. The
     * host then runs that renderer as its callback, at the preview's frame rate.
     */
    CameraRecorder(Context context) {
        super(context);
        renderer = new GL2Renderer(this);
        setBeautifyEnabled(RecorderManager.isBeautifyEnabled());
        rendererHost = new GLRendererHost(context, renderer);
        rendererHost.setFrameRate(previewSize.getFrameRate());
        addView(rendererHost, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    StateListener getStateListener() {
        return stateListener;
    }

    /**
     * Called on the render thread once the renderer's texture exists: starts the camera preview
     * on it.
     */
    void setSurfaceTexture(SurfaceTexture surfaceTexture, EGLContext eglContext, int textureId) {
        // Stored before openCamera because attachPreview hands this texture to the camera.
        this.surfaceTexture = surfaceTexture;
        openCamera();
        renderer.setCameraFacingFront(faceFront);
    }

    @Override
    void attachPreview(Camera camera) throws IOException {
        // The preview goes to the GL texture, and raw frames still arrive through this object's
        // preview callback.
        camera.setPreviewTexture(surfaceTexture);
        camera.setPreviewCallback(this);
    }

    void onSurfaceCreated() {
        // Posted so that enableOsd runs on the handler's thread rather than the caller's.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (RecorderManager.isOsded())
                    enableOsd();
            }
        });
    }

    void releaseSurface() {
        // Once this is null, updateLowPreview does nothing until a new texture arrives.
        surfaceTexture = null;
    }

    @Override
    boolean switchCamera() {
        if (!super.switchCamera())
            return false;
        // Drawing pauses while the renderer takes the new facing and sizes.
        skipRender = true;
        renderer.setCameraFacingFront(faceFront);
        renderer.updatePreviewSize();
        // Removing first restarts the wait on each switch. For example, switches at 0 ms and 200
        // ms resume drawing at 500 ms, not 300 ms.
        handler.removeCallbacks(delayedTask);
        handler.postDelayed(delayedTask, 300);
        return true;
    }

    @Override
    void onOrientationChanged() {
        // The renderer is updated after the base class handles the change, so it reads the state
        // that the base class leaves.
        super.onOrientationChanged();
        renderer.setCameraFacingFront(faceFront);
        renderer.updatePreviewSize();
    }

    /**
     * Called on the render thread with each drawn frame.
     */
    void onFrameDrawn(EGLContext context, SurfaceTexture texture, int configId, float[] texMatrix,
                      int[] beautifyOptions, int textureId, int cameraOrientation, int previewWidth,
                      int previewHeight, boolean facingFront, int renderedTexture) {
        // The callback gets the rendered texture before the OSD is drawn onto it.
        IRecorderTextureCallBack callBack = RecorderManager.getTextureCallBack();
        if (callBack != null)
            callBack.onDrawFrame(renderedTexture, previewWidth, previewHeight);
        // Read once into locals, so the null checks and the draw see the same pair.
        Bitmap osd = osdBitmap;
        Rect bound = osdBound;
        if (isRecording() && osd != null && bound != null)
            renderer.renderOSD(osd, bound.left, bound.top);
        // The GL path writes by texture id and passes no NV21 data; the legacy path does the
        // reverse.
        writeFrame(renderedTexture, null);
        if (takePendingShot()) {
            // The readback covers the host view at 4 bytes per RGBA pixel. For example, 720x1280
            // needs 3,686,400 bytes. GL rows start at the bottom, and this path passes true to
            // saveScreenshot where the legacy path passes false.
            int width = rendererHost.getWidth(), height = rendererHost.getHeight();
            ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4);
            GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
            Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            frame.copyPixelsFromBuffer(pixels);
            saveScreenshot(frame, true);
            // Recycled right away, so saveScreenshot must be finished with the bitmap when it
            // returns.
            frame.recycle();
        }
    }

    /**
     * A skipped frame is neither recorded nor shot.
     */
    void onFrameSkipped() {
    }

    /**
     * Later defaults go before earlier ones. For example, add(5,false), add(7,true), add(9,true)
     * gives [9, 7, 5].
     */
    void addFilter(int key, boolean isDefault) {
        if (isDefault)
            filters.add(0, key);
        else
            filters.add(key);
    }

    void onNoFilterFound() {
        filters.clear();
        LogUtil.i("CameraRecorder", "no filter in assets/filter");
    }

    /**
     * Beautify options for the renderer: the flag at index 0, the low-device flag at index 1.
     */
    void setBeautifyEnabled(boolean enabled) {
        // A fresh two-element array is built on each call.
        renderer.setBeautifyOptions(new int[]{enabled ? 1 : 0,
                RecorderManager.getRecordConfig().isDeviceLowBeautify() ? 1 : 0});
    }

    void updateLowBeautify() {
        // Reapplies the current beautify flag, so only a changed low-device setting takes effect.
        setBeautifyEnabled(RecorderManager.isBeautifyEnabled());
    }

    /**
     * Restarts the preview at the size that the low-preview setting picks.
     */
    void updateLowPreview() {
        // Skipped before the texture exists or after releaseSurface.
        if (surfaceTexture != null) {
            openCamera();
            renderer.updatePreviewSize();
        }
    }

    @Override
    void setCustomData(ICustomData customData) {
        renderer.setCustomData(customData);
    }

    @Override
    boolean isFaceShowEnabled() {
        // False with no camera open, or when the camera cannot detect any faces.
        return camera != null && camera.getParameters().getMaxNumDetectedFaces() > 0;
    }

    @Override
    boolean startFacing() {
        if (!isFaceShowEnabled())
            return false;
        camera.setFaceDetectionListener(this);
        camera.startFaceDetection();
        facing = true;
        return true;
    }

    @Override
    boolean stopFacing() {
        // Returns false when detection was never started here. Clearing the bitmap stops a stale
        // sticker from staying on screen.
        if (camera == null || !facing)
            return false;
        camera.stopFaceDetection();
        facing = false;
        frameFaceBitmap = null;
        return true;
    }

    @Override
    boolean isFacing() {
        return facing;
    }

    /**
     * Places the loaded sticker over the first face, mapped from the camera's -1000..1000 area
     * to the preview.
     */
    @Override
    public void onFaceDetection(Camera.Face[] faces, Camera camera) {
        Bitmap sticker = FlashLoader.getBitmap();
        if (faces == null || faces.length == 0 || sticker == null) {
            frameFaceBitmap = null;
            return;
        }
        // Camera face coordinates run from -1000 to 1000 on both axes. Multiplying before dividing
        // keeps precision: a left edge of -500 on a 640-wide preview maps to 500*640/2000 = 160.
        int width = previewSize.getPreviewWidth(), height = previewSize.getPreviewHeight();
        Rect face = faces[0].rect;
        Rect place = new Rect((face.left + 1000) * width / 2000, (face.top + 1000) * height / 2000,
                (face.right + 1000) * width / 2000, (face.bottom + 1000) * height / 2000);
        // A new transparent bitmap is made per detection, with only the scaled sticker drawn in.
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(frame).drawBitmap(Bitmap.createScaledBitmap(sticker, place.width(), place.height(), true),
                place.left, place.top, null);
        // Published only after drawing finishes, so readers never see a half-drawn frame.
        frameFaceBitmap = frame;
    }

    @Override
    void release() {
        // The host goes first; its release joins the render thread, so no frame is drawn during
        // the rest of teardown.
        rendererHost.release();
        stopFacing();
        super.release();
    }
}
