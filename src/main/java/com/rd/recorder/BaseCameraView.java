/*
 * Holds the camera lifecycle and the recording state that both camera recorders share. openCamera
 * picks the camera facing the wanted side, fits the preview size and calls the subclass's
 * attachPreview before starting the preview. The first frame shown marks the view prepared, which
 * startRecord requires. The recording state is guarded by recordLock and shared by writeFrame
 * callers, a dedicated audio thread and stop. A positive recorderHandle means recording, and
 * endRecord is the one place that clears it. Screenshots and the OSD run on flags and runnables:
 * requestScreenshot sets flags that takePendingShot consumes once per frame, and osdTask posts
 * itself again while recording.
 */
package com.rd.recorder;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.rd.recorder.config.EncoderConfig;
import com.rd.recorder.config.PreviewSize;
import com.rd.recorder.utils.DisplayUtils;
import com.rd.recorder.utils.RecorderLog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

/**
 * What both camera recorders share: the camera and its controls, recording through
 * {@link Recorder} with an audio thread, screenshots and the OSD overlay. Subclasses attach the
 * preview to the camera and hand each frame to {@link #writeFrame} and {@link #takePendingShot}.
 */
abstract class BaseCameraView extends FrameLayout implements Camera.PreviewCallback {
    /**
     * Main-thread handler for OSD updates; release clears everything posted to it.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    Camera camera;
    /**
     * Refilled for each id that openCamera queries, so after the loop it describes the opened
     * camera, or the last one queried if none matched; getPreviewRotation reads it.
     */
    final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    boolean faceFront;
    PreviewSize previewSize;
    /**
     * Set by the first frame shown and cleared by stopPreview; startRecord refuses to start while
     * it is false.
     */
    volatile boolean prepared;
    /**
     * orientation is only staged by setOrientation; outOrientation takes it in
     * onOrientationChanged and is what getOutSize uses.
     */
    private int orientation, outOrientation;
    private ICameraZoomHandler zoomHandler;
    /**
     * The finger spread and zoom at the pinch's second touch, used as the baseline for later
     * moves.
     */
    private float pinchDistance;
    private int pinchZoom;

    /**
     * Guards the handle, the pause times and every engine call, so no write can reach a handle
     * after Recorder.stop.
     */
    private final Object recordLock = new Object();
    private long recorderHandle;
    private boolean liveRecord;
    private String recordTarget;
    private volatile boolean pausing, mute, mixAudioEnabled;
    /**
     * Taken from RecorderManager at construction, then changed only through the setters and
     * onAudioPlayerChanged.
     */
    private volatile int mixFactor = RecorderManager.getMixFactor();
    private volatile AudioPlayer audioPlayer = RecorderManager.getAudioPlayer();
    private long startMillis, pauseStartMillis, pausedMillis;
    private Thread audioThread;

    private volatile boolean takingScreenshot, screenshotEnabled, screenshotAsync, shotRequested;
    private String screenshotPath;
    private int shotWidth, shotHeight, shotQuality;

    OSDBuilder osdBuilder;
    View osdView;
    volatile Bitmap osdBitmap;
    volatile Rect osdBound;

    BaseCameraView(Context context) {
        super(context);
        // A copy of the config's size until openCamera replaces it with the size actually chosen.
        faceFront = RecorderManager.getRecordConfig().isFaceFront();
        previewSize = new PreviewSize(RecorderManager.getRecordConfig().getPreviewSize().getConfiguration());
    }

    /**
     * Hands the preview target and frame callbacks to the camera before its preview starts.
     */
    abstract void attachPreview(Camera camera) throws IOException;

    /**
     * Opens the front or back camera, sets the supported preview size nearest the config's and
     * starts the preview.
     */
    synchronized void openCamera() {
        // Releases any open camera first, which is what lets switchCamera reopen.
        closeCamera();
        int facing = faceFront ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        // Uses the first id with the wanted facing; if none matches, the method returns with
        // camera null and no notification.
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, cameraInfo);
            if (cameraInfo.facing == facing) {
                try {
                    camera = Camera.open(id);
                    Camera.Parameters params = camera.getParameters();
                    PreviewSize config = RecorderManager.getRecordConfig().getPreviewSize();
                    int width = config.getPreviewWidth(), height = config.getPreviewHeight();
                    // Low preview forces a 640x480 target.
                    if (RecorderManager.getRecordConfig().isLowPreview()) {
                        width = 640;
                        height = 480;
                    }
                    Camera.Size best = null;
                    // Compared by pixel count alone, and ties keep the earlier size. For a
                    // 1280x720 target (921600), 960x720 (diff 230400) beats 1280x960 (307200) and
                    // 1920x1080 (1152000).
                    for (Camera.Size s : params.getSupportedPreviewSizes()) {
                        if (best == null || Math.abs(s.width * s.height - width * height)
                                < Math.abs(best.width * best.height - width * height))
                            best = s;
                    }
                    // Rebuilt on each open, so the size and facing match the camera now in use.
                    previewSize = new PreviewSize(config.getConfiguration());
                    previewSize.setPreviewSize(best.width, best.height);
                    previewSize.setFacingFront(faceFront);
                    params.setPreviewSize(best.width, best.height);
                    camera.setParameters(params);
                    camera.setDisplayOrientation(getPreviewRotation());
                    attachPreview(camera);
                    camera.startPreview();
                } catch (Exception e) {
                    RecorderLog.writeThrowable(e);
                    closeCamera();
                    RecorderManager.notifyRecordException(getContext(), RecorderManager.RECORDER_SOURCE_TYPE_CAMERA,
                            new RecorderStateException(-2, "打开摄像头失败"));
                }
                // Stops after the first matching camera whether it opened or not.
                return;
            }
        }
    }

    synchronized void closeCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Clearing prepared makes the next preview's first frame notify the app again.
     */
    void stopPreview() {
        closeCamera();
        prepared = false;
    }

    /**
     * Called with each frame shown: the first one tells the app that the preview is prepared.
     */
    void onPreviewFrameShown() {
        if (!prepared) {
            prepared = true;
            RecorderManager.notifyPrepared(1, "预览成功");
        }
    }

    /**
     * Hands each camera preview frame to the app's preview callback.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Read on each frame, so a change of callback applies from the next frame; the size passed
        // is the chosen preview size.
        IRecorderPreivewCallBack callBack = RecorderManager.getPreviewCallBack();
        if (callBack != null)
            callBack.onPreviewFrame(data, previewSize.getPreviewWidth(), previewSize.getPreviewHeight());
    }

    boolean switchCamera() {
        // True only means a reopen was tried; a failure to open is reported through
        // notifyRecordException, not through this value.
        if (Camera.getNumberOfCameras() < 2 || camera == null)
            return false;
        faceFront = !faceFront;
        openCamera();
        return true;
    }

    boolean isFaceFront() {
        return faceFront;
    }

    PreviewSize getPreviewSize() {
        return previewSize;
    }

    int getDisplayRotation() {
        return DisplayUtils.getDisplayRotation(getContext());
    }

    /**
     * The clockwise rotation that shows the camera image upright on this display.
     */
    int getPreviewRotation() {
        // Front cameras are mirrored: orientation 270 with display 0 gives (360 - 270) % 360 = 90.
        // A back camera at 90 with display 90 gives 0.
        int degrees = getDisplayRotation();
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            return (360 - (cameraInfo.orientation + degrees) % 360) % 360;
        return (cameraInfo.orientation - degrees + 360) % 360;
    }

    void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    int getOrientation() {
        return orientation;
    }

    /**
     * Adopts the orientation last set as the output's and places the OSD again.
     */
    void onOrientationChanged() {
        // Posted to the main handler because the OSD view is updated there.
        outOrientation = orientation;
        if (osdBuilder != null) {
            osdBuilder.onOriChange(osdView);
            handler.post(updateOsdTask);
        }
    }

    int getOutOrientation() {
        return outOrientation;
    }

    /**
     * The output size, turned for a landscape output orientation.
     */
    int[] getOutSize() {
        int w = previewSize.getOutWidth(), h = previewSize.getOutHeight();
        // An output of 720x1280 at outOrientation 90 or 270 gives {1280, 720}; 0 and 180 keep it.
        return outOrientation % 180 != 0 ? new int[]{h, w} : new int[]{w, h};
    }

    boolean getFlashMode() {
        // Only the torch mode counts as on.
        return camera != null && Camera.Parameters.FLASH_MODE_TORCH.equals(camera.getParameters().getFlashMode());
    }

    boolean setFlashMode(boolean enabled) {
        if (camera == null)
            return false;
        Camera.Parameters params = camera.getParameters();
        String mode = enabled ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
        List<String> modes = params.getSupportedFlashModes();
        // An unsupported mode, or no flash list at all, returns false with nothing changed.
        if (modes == null || !modes.contains(mode))
            return false;
        params.setFlashMode(mode);
        camera.setParameters(params);
        return true;
    }

    List<String> getSupportedColorEffects() {
        return camera == null ? null : camera.getParameters().getSupportedColorEffects();
    }

    void setColorEffect(String effect) {
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();
            params.setColorEffect(effect);
            camera.setParameters(params);
        }
    }

    private final Camera.AutoFocusCallback focusCallback = new Camera.AutoFocusCallback() {
        // Called after success and after failure alike.
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            // An async screenshot waits for the focus and is taken from the next frame.
            if (takingScreenshot && screenshotAsync)
                shotRequested = true;
        }
    };

    void autoFocus() {
        if (camera != null) {
            camera.autoFocus(focusCallback);
        }
    }

    /**
     * Focuses on the view point (x, y), mapped to the camera's -1000..1000 area.
     */
    void focus(int x, int y) {
        if (camera != null && getWidth() > 0 && getHeight() > 0) {
            Camera.Parameters params = camera.getParameters();
            if (params.getMaxNumFocusAreas() > 0) {
                // Maps the view to -1000..1000: on a 1080-wide view, x 540 gives 0 and x 0 gives
                // -1000. The 200-wide box is clamped, so cx -950 gives left -1000 and right -850.
                int cx = x * 2000 / getWidth() - 1000, cy = y * 2000 / getHeight() - 1000;
                Rect rect = new Rect(Math.max(-1000, cx - 100), Math.max(-1000, cy - 100),
                        Math.min(1000, cx + 100), Math.min(1000, cy + 100));
                params.setFocusAreas(Arrays.asList(new Camera.Area(rect, 1000)));
                camera.setParameters(params);
            }
            // Focus runs even when the camera takes no focus areas.
            autoFocus();
        }
    }

    void setCameraZoomHandler(ICameraZoomHandler zoomHandler) {
        this.zoomHandler = zoomHandler;
    }

    /**
     * A two-finger pinch zooms the camera: a spread as wide as the view covers its zoom range.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Events are always consumed, even with fewer than two fingers or no camera.
        if (camera == null || event.getPointerCount() < 2)
            return true;
        float distance = (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
        Camera.Parameters params = camera.getParameters();
        if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            pinchDistance = distance;
            pinchZoom = params.getZoom();
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && params.isZoomSupported()) {
            int max = params.getMaxZoom();
            // The change grows with the spread in proportion to the view width: max 30, width
            // 1080, baseline 10 and a spread 540 px wider gives 10 + 540 * 30 / 1080 = 25, clamped
            // to 0..max.
            int zoom = Math.max(0, Math.min(max, pinchZoom + (int) ((distance - pinchDistance) * max / getWidth())));
            // Parameters are set and the handler told only when the zoom actually changes.
            if (zoom != params.getZoom()) {
                params.setZoom(zoom);
                camera.setParameters(params);
                if (zoomHandler != null)
                    zoomHandler.onZoomChanged(zoom, max);
            }
        }
        return true;
    }

    /**
     * These base versions do nothing: the data is ignored and the face queries all return false.
     */
    void setCustomData(ICustomData customData) {
    }

    boolean isFaceShowEnabled() {
        return false;
    }

    boolean startFacing() {
        return false;
    }

    boolean stopFacing() {
        return false;
    }

    boolean isFacing() {
        return false;
    }

    // ---- recording ----

    /**
     * Starts recording to a live URL (state 1) or a local path (state 2). A start that the engine
     * refuses is broadcast as that state's start result with the engine's code.
     */
    void startRecord(int state, String target) throws RecorderStateException {
        // Both checks throw -1 before the engine is touched.
        if (isRecording())
            throw new RecorderStateException(-1, "正在录制中");
        if (!prepared)
            throw new RecorderStateException(-1, "预览未就绪");
        // Audio settings come from the record config, video settings from previewSize, and the
        // size from getOutSize, so a landscape output swaps width and height.
        EncoderConfig audio = RecorderManager.getRecordConfig().getEncoderConfig();
        int[] size = getOutSize();
        long handle = Recorder.start(target, size[0], size[1], previewSize.getFrameRate(),
                previewSize.getBitRate(), previewSize.getAudioBitRate(), audio.getInSamplerate(),
                audio.getNumChannels(), RecorderManager.getUploadTimeoutMicros());
        // A positive handle means started; otherwise the value is the engine's code.
        if (handle > 0) {
            // Set under the lock because writeFrame and the audio thread read these fields.
            synchronized (recordLock) {
                recorderHandle = handle;
                liveRecord = state == 1;
                recordTarget = target;
                pausing = false;
                startMillis = System.currentTimeMillis();
                pausedMillis = 0;
            }
            // Runs until endRecord clears the handle.
            audioThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    recordAudio();
                }
            }, "RecorderAudio");
            audioThread.start();
            // The OSD task starts together with the recording and stops itself when it ends.
            if (osdBuilder != null)
                osdBuilder.post(osdTask);
        }
        Intent intent = RecorderReceiver.createResultIntent(RecorderManager.RECORDER_SOURCE_TYPE_CAMERA, state);
        // Success sends 1 with the target as info; failure sends the handle's code cast to int,
        // with its message.
        intent.putExtra("result", handle > 0 ? 1 : (int) handle);
        intent.putExtra("result_info", handle > 0 ? target : "启动录制失败");
        getContext().sendBroadcast(intent);
    }

    boolean isRecording() {
        return recorderHandle > 0;
    }

    boolean isPausing() {
        return pausing;
    }

    int pause() {
        synchronized (recordLock) {
            // Writes are skipped while pausing; the start of the pause is noted for resume.
            pauseStartMillis = System.currentTimeMillis();
            pausing = true;
        }
        return 0;
    }

    int resume() {
        synchronized (recordLock) {
            // Adds the pause's length: paused at 10000 and resumed at 13000 adds 3000.
            pausedMillis += System.currentTimeMillis() - pauseStartMillis;
            pausing = false;
        }
        return 0;
    }

    /**
     * Ends the recording and broadcasts its end.
     */
    boolean stop() {
        boolean live = liveRecord;
        String target = recordTarget;
        // Returns false and sends nothing when not recording.
        if (!endRecord())
            return false;
        getContext().sendBroadcast(RecorderReceiver.createRecordEndIntent(live, 1, target));
        return true;
    }

    void stopRecord() {
        stop();
    }

    /**
     * Returns true only to the one call that cleared the handle, so a stop and a failure arriving
     * together broadcast once.
     */
    private boolean endRecord() {
        Thread thread;
        synchronized (recordLock) {
            if (recorderHandle <= 0)
                return false;
            // The engine is stopped and the handle cleared inside the lock, so no write can follow
            // the stop.
            Recorder.stop(recorderHandle);
            recorderHandle = 0;
            thread = audioThread;
            audioThread = null;
        }
        // The join happens outside the lock because the audio loop takes recordLock and would
        // deadlock. It is skipped on the audio thread itself, which would otherwise wait on
        // itself.
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag that the catch cleared.
                Thread.currentThread().interrupt();
            }
        }
        return true;
    }

    /**
     * A failure of the engine ends the record first; a push failure is then broadcast as -10,
     * which leads into reconnection.
     */
    void onEngineFailure(int code) {
        boolean live = liveRecord;
        // A live push failure is broadcast as -10 whatever the engine's code; a local record keeps
        // the engine's code.
        if (endRecord()) {
            getContext().sendBroadcast(RecorderReceiver.createRecordFailedIntent(live,
                    live ? -10 : code, "录制失败:" + code));
        }
    }

    /**
     * Milliseconds recorded, pauses left out.
     */
    private long recordedMillis(long now) {
        // Start 0, now 20000, 3000 ms paused before, and a pause running since 18000 gives 20000 -
        // 0 - 3000 - 2000 = 15000.
        return now - startMillis - pausedMillis - (pausing ? now - pauseStartMillis : 0);
    }

    /**
     * Writes a drawn frame (a texture) or a preview frame (NV21 bytes) while recording, and
     * reports the progress.
     */
    void writeFrame(int textureId, byte[] nv21) {
        int result;
        long now = System.currentTimeMillis(), progress;
        synchronized (recordLock) {
            // Frames that arrive while not recording or while paused are dropped.
            if (recorderHandle <= 0 || pausing)
                return;
            progress = recordedMillis(now);
            result = Recorder.writeVideo(recorderHandle, textureId, nv21, progress);
        }
        // A negative result ends the record; otherwise the status carries recorded time and wall
        // time since the start.
        if (result < 0) {
            onEngineFailure(result);
        } else {
            RecorderManager.notifyRecordStatus((int) progress, (int) (now - startMillis));
        }
    }

    private void recordAudio() {
        EncoderConfig config = RecorderManager.getRecordConfig().getEncoderConfig();
        int rate = config.getInSamplerate(), channels = config.getNumChannels();
        // 1024 frames per read, so 2048 shorts in stereo; bytes holds twice as many entries as
        // pcm.
        short[] pcm = new short[1024 * channels], music = new short[pcm.length];
        byte[] bytes = new byte[pcm.length * 2];
        int mask = channels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        // The buffer is at least two reads' worth of bytes, for example 4096 in mono, or the
        // device minimum if that is larger.
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, mask,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(bytes.length * 2,
                AudioRecord.getMinBufferSize(rate, mask, AudioFormat.ENCODING_PCM_16BIT)));
        long samples = 0, begin = System.currentTimeMillis();
        record.startRecording();
        // Pacing counts shorts across all channels: 88200 shorts at 44100 Hz stereo make 1000 ms,
        // and while less time has passed the loop sleeps.
        while (isRecording()) {
            int n = record.read(pcm, 0, pcm.length);
            if (n > 0) {
                samples += n;
                // Muting comes before mixing, so the background music is still recorded.
                if (mute)
                    Arrays.fill(pcm, 0, n, (short) 0);
                AudioPlayer player = audioPlayer;
                // Only the first m samples are mixed; the rest stay microphone only. With factor
                // 30, mic 1000 and music 2000 give (70000 + 60000) / 100 = 1300.
                if (mixAudioEnabled && player != null) {
                    int m = player.read(music, n);
                    for (int i = 0; i < m; i++)
                        pcm[i] = (short) ((pcm[i] * (100 - mixFactor) + music[i] * mixFactor) / 100);
                }
                // Packed little-endian, n * 2 bytes.
                ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(pcm, 0, n);
                int result = 0;
                synchronized (recordLock) {
                    // Samples read while paused are dropped but still counted in samples, so the
                    // pacing stays in step.
                    if (recorderHandle > 0 && !pausing)
                        result = Recorder.writeAudio(recorderHandle, bytes, n * 2);
                }
                if (result < 0) {
                    // endRecord skips the join when called here on the audio thread.
                    onEngineFailure(result);
                    break;
                }
            }
            // A device's read blocks until the samples are there; this keeps the audio in step
            // with the clock where it does not.
            while (isRecording() && samples * 1000 / ((long) rate * channels) > System.currentTimeMillis() - begin) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // Leaves only the pacing wait; the outer loop goes on while recording.
                    break;
                }
            }
        }
        // Reached after a normal end and after a failure break alike.
        record.stop();
        record.release();
    }

    void setMute(boolean mute) {
        this.mute = mute;
    }

    boolean isMute() {
        return mute;
    }

    void setMixAudioEnabled(boolean enabled) {
        mixAudioEnabled = enabled;
    }

    /**
     * The music's weight in percent, read on each audio block.
     */
    void setMixFactor(int factor) {
        mixFactor = factor;
    }

    void onAudioPlayerChanged() {
        // The audio thread picks up the new player at its next block.
        audioPlayer = RecorderManager.getAudioPlayer();
    }

    // ---- screenshots ----

    boolean isTakingScreenshot() {
        return takingScreenshot;
    }

    void setScreenshotAsync(boolean async) {
        screenshotAsync = async;
    }

    void setScreenshotPath(String path) {
        screenshotPath = path;
    }

    void setScreenshotEnabled(boolean enabled) {
        screenshotEnabled = enabled;
    }

    void setScreenshotParams(int width, int height, int quality, boolean interrupt) {
        // Used by the next saveScreenshot.
        shotWidth = width;
        shotHeight = height;
        shotQuality = quality;
    }

    /**
     * Asks for a shot of the next frame; an async one waits for the focus first.
     */
    void requestScreenshot() {
        // saveScreenshot clears screenshotEnabled, so every shot needs it enabled again first.
        if (screenshotEnabled) {
            takingScreenshot = true;
            // A sync request is ready at once; an async one waits for the focus callback to set
            // shotRequested.
            shotRequested = !screenshotAsync;
        }
    }

    /**
     * Whether the frame being drawn is to be shot; the subclass then calls {@link #saveScreenshot}.
     */
    boolean takePendingShot() {
        if (!shotRequested)
            return false;
        // Consumed here, so only one frame is shot per request.
        shotRequested = false;
        return true;
    }

    /**
     * Scales the frame to the size asked, flipped upside down when it comes from GL, writes it as
     * JPEG and broadcasts the result with the path.
     */
    void saveScreenshot(Bitmap frame, boolean flip) {
        String path = screenshotPath;
        int result = 1;
        Matrix matrix = new Matrix();
        // A 1080x1920 frame scales to 360x640 by a third each way; the negative y scale flips
        // frames read from GL.
        matrix.setScale(shotWidth / (float) frame.getWidth(), (flip ? -shotHeight : shotHeight) / (float) frame.getHeight());
        Bitmap shot = Bitmap.createBitmap(frame, 0, 0, frame.getWidth(), frame.getHeight(), matrix, true);
        try (OutputStream out = new FileOutputStream(path)) {
            shot.compress(Bitmap.CompressFormat.JPEG, shotQuality, out);
        } catch (IOException e) {
            RecorderLog.writeThrowable(e);
            // An IO failure broadcasts -20 with a failure message; the flags are cleared either
            // way.
            result = -20;
        }
        // Only the scaled copy is recycled; the frame belongs to the caller.
        shot.recycle();
        screenshotEnabled = false;
        takingScreenshot = false;
        getContext().sendBroadcast(RecorderReceiver.createScreenshotIntent(result, result > 0 ? path : "截图失败"));
    }

    // ---- OSD ----

    void enableOsd() {
        // Removes any current builder first, so enabling twice replaces it; a null builder leaves
        // no OSD.
        disableOsd();
        osdBuilder = RecorderManager.createOSDBuilder(getContext());
        if (osdBuilder != null) {
            osdView = osdBuilder.addView(this, true, true);
            // startRecord posts the task only if a builder existed then, so a builder added
            // mid-recording starts it here.
            if (isRecording())
                osdBuilder.post(osdTask);
        }
    }

    void disableOsd() {
        if (osdBuilder != null) {
            // The task is removed before cleanUp, and osdBitmap is cleared so frames stop drawing
            // the old overlay.
            osdBuilder.removeCallbacks(osdView, this, osdTask);
            osdBuilder.cleanUp();
            osdBuilder = null;
            osdView = null;
            osdBitmap = null;
        }
    }

    final Runnable updateOsdTask = new Runnable() {
        @Override
        public void run() {
            if (osdBuilder != null)
                osdBuilder.onUpdate(osdView, true);
        }
    };

    /**
     * While recording, renders the OSD view into the bitmap that each frame draws, every 200 ms.
     */
    private final Runnable osdTask = new Runnable() {
        @Override
        public void run() {
            // Stops posting itself once recording ends or the builder or view is gone. The first
            // refreshOSD updates the view; the second renders it into a bitmap of the output size.
            if (osdBuilder != null && osdView != null && isRecording()) {
                osdBuilder.refreshOSD(osdView);
                int[] size = getOutSize();
                Rect bound = new Rect(0, 0, size[0], size[1]);
                osdBitmap = osdBuilder.refreshOSD(osdView, osdView.getVisibility() == View.VISIBLE,
                        bound, size[0], size[1]);
                osdBound = bound;
                osdBuilder.post(this);
            }
        }
    };

    void release() {
        // Ends any recording, with its end broadcast, before the OSD and camera go, then drops
        // every post left on the handler.
        stop();
        disableOsd();
        stopPreview();
        handler.removeCallbacksAndMessages(null);
    }
}
