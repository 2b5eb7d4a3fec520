/*
 * Shows the camera preview in a plain SurfaceView, and the surface's lifecycle drives the camera.
 * Creation stores the holder and opens the camera on it. A change reports to RecorderManager and
 * refreshes the OSD. Destruction stops recording and the preview. Each raw NV21 preview frame is
 * marked shown, passed to the base class, written out by its data, and turned into a screenshot
 * when one is pending.
 */
package com.rd.recorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * The camera recorder below API 18: the preview shows in a SurfaceView and each preview frame
 * comes through the camera's preview callback.
 */
class LegacyCameraRecorder extends BaseCameraView implements SurfaceHolder.Callback {
    private SurfaceHolder holder;

    LegacyCameraRecorder(Context context) {
        super(context);
        SurfaceView surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(this);
        addView(surfaceView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    void attachPreview(Camera camera) throws IOException {
        camera.setPreviewDisplay(holder);
        camera.setPreviewCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The holder must be stored before openCamera, because attachPreview gives it to the
        // camera.
        this.holder = holder;
        openCamera();
        if (RecorderManager.isOsded())
            enableOsd();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        RecorderManager.onPreviewChanged();
        updateOsdTask.run();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Recording stops before the preview it takes frames from.
        stop();
        stopPreview();
        this.holder = null;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        onPreviewFrameShown();
        super.onPreviewFrame(data, camera);
        int width = previewSize.getPreviewWidth(), height = previewSize.getPreviewHeight();
        // Texture id 0 here, since the frame travels as NV21 bytes.
        writeFrame(0, data);
        if (takePendingShot()) {
            // NV21 is encoded to JPEG at quality 100, then decoded into a Bitmap. This assumes the
            // data matches previewSize.
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            new YuvImage(data, ImageFormat.NV21, width, height, null)
                    .compressToJpeg(new Rect(0, 0, width, height), 100, jpeg);
            Bitmap frame = BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size());
            saveScreenshot(frame, false);
            frame.recycle();
        }
    }
}
