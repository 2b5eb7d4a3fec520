package com.rd.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Exercises the rendering extras on a prepared CameraRecorder: an OSD overlay drawn into recorded
 * frames, beautify levels, filter assets, per-frame custom bitmaps, face stickers, an outside face
 * processor, a GPU rule that turns that processor off, and the raw preview callback. Renderer
 * state is read straight from the view's fields.
 */
public class EffectsTest extends RecorderHost {
    /**
     * Static because the OSD is registered by class and built by the recorder, so the test never
     * holds the instance; nothing resets these counters between tests.
     */
    static final AtomicInteger refreshed = new AtomicInteger(), cleaned = new AtomicInteger();

    /**
     * Shows a TextView labelled OSD and counts each refresh and each clean-up.
     */
    public static class Osd extends OSDBuilder {
        public Osd(Context context) {
            super(context);
        }

        @Override
        protected View getOSDView(Context context) {
            TextView view = new TextView(context);
            view.setText("OSD");
            return view;
        }

        @Override
        protected void onRefreshOSDView(View view) {
            refreshed.incrementAndGet();
        }

        @Override
        protected void cleanUp() {
            cleaned.incrementAndGet();
        }
    }

    private CameraRecorder view() {
        return find(layout, CameraRecorder.class);
    }

    @Test
    public void theOsdIsPlacedOverThePreviewAndDrawnIntoRecordedFrames() {
        RecorderManager.registerOSDBuilder(Osd.class);
        prepare();
        assertTrue(RecorderManager.isOsded());
        TextView osd = find(layout, TextView.class);
        // The overlay sits at the bottom left of the preview.
        assertEquals(Gravity.LEFT | Gravity.BOTTOM, ((FrameLayout.LayoutParams) osd.getLayoutParams()).gravity);
        // An orientation change hides the overlay until the main looper has run again.
        RecorderManager.onOrientationChanged();
        assertEquals(View.GONE, osd.getVisibility());
        idle();
        assertEquals(View.VISIBLE, osd.getVisibility());

        RecorderManager.startLocalRecord(new File(tmp.getRoot(), "a.pcm").getPath());
        await("onRecordBegin 1");
        // A second of looper time lets refreshes happen; the overlay bitmap then sits at left 0
        // and inside the 480 frame height.
        idleFor(1000);
        assertTrue(refreshed.get() > 0);
        Bitmap bitmap = view().osdBitmap;
        Rect bound = view().osdBound;
        assertEquals(0, bound.left);
        assertTrue(bound.top > 0 && bound.top + bitmap.getHeight() < 480);

        // Unregistering removes the view and cleans up once; a class that is not an OSDBuilder
        // adds no view.
        RecorderManager.registerOSDBuilder(null);
        assertNull(find(layout, TextView.class));
        assertEquals(1, cleaned.get());
        RecorderManager.registerOSDBuilder(String.class);
        assertNull(find(layout, TextView.class));
    }

    @Test
    public void beautifyReachesTheRendererWhileNotRecording() {
        prepare();
        RecorderManager.enableBeautify(true);
        assertTrue(RecorderManager.isBeautifyEnabled());
        assertEquals(1, view().renderer.getBeautifyFlag());
        // Levels are held to 1..5, so 9 reads back as 5 and 0 as 1.
        RecorderManager.setBeautifyLevel(9);
        assertEquals(5, RecorderManager.getBeautifyLevel());
        RecorderManager.setBeautifyLevel(0);
        assertEquals(1, RecorderManager.getBeautifyLevel());
        RecorderManager.setBeautifyLevel(3);
        // Low-device beautify can be turned on before recording; once recording has begun, turning
        // it off returns false and reads back as off, and switching beautify off reaches the
        // renderer as flag 0.
        assertTrue(RecorderManager.enableDeviceLowBeautify(true));
        assertTrue(RecorderManager.isDeviceLowBeautifyEnabled());

        RecorderManager.startLocalRecord(new File(tmp.getRoot(), "a.pcm").getPath());
        await("onRecordBegin 1");
        assertFalse(RecorderManager.enableDeviceLowBeautify(false));
        assertFalse(RecorderManager.isDeviceLowBeautifyEnabled());
        RecorderManager.enableBeautify(false);
        assertEquals(0, view().renderer.getBeautifyFlag());
    }

    @Test
    public void filterAssetsAreRegisteredByKey() throws Exception {
        prepare();
        assertTrue(view().filters.isEmpty());
        // onExit comes first, so the next prepare lists filters from the added assets.
        RecorderManager.onExit(app);

        // The app's package ships the filters under assets/filter.
        File apk = new File(tmp.getRoot(), "filters.apk");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            // Entries are named number-name; x-bad has no leading number and is dropped, while the
            // rest are kept in archive order as 12 and 7.
            for (String name : new String[]{"assets/filter/12-warm", "assets/filter/7-cold", "assets/filter/x-bad"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(new byte[]{1, 2, 3});
            }
        }
        // AssetManager.addAssetPath is hidden, so it is reached by reflection to add the zip as a
        // package.
        ReflectionHelpers.callInstanceMethod(layout.getContext().getResources().getAssets(), "addAssetPath",
                ReflectionHelpers.ClassParameter.from(String.class, apk.getPath()));
        calls.clear();
        prepare();
        assertEquals(Arrays.asList(12, 7), view().filters);
    }

    @Test
    public void customDataIsTakenEachFrameAndDroppedWhenEmpty() {
        // A supplier that returns null before prepare must not break it; the renderer then loads
        // the bitmap while one is given and unloads it once the supplier returns null again.
        RecorderManager.setCustomData(() -> null);
        prepare();
        Bitmap[] bitmap = {Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)};
        RecorderManager.setCustomData(() -> bitmap[0]);
        waitFor(() -> view().renderer.customBitmapLoaded);
        bitmap[0] = null;
        waitFor(() -> !view().renderer.customBitmapLoaded);
    }

    @Test
    public void aDetectedFacePlacesTheSticker() throws Exception {
        prepare();
        // Without hardware face detection, enableFacing(true) returns false.
        assertFalse(RecorderManager.enableFacing(true));
        Camera camera = view().camera;
        Camera.Parameters params = camera.getParameters();
        params.set("max-num-detected-faces-hw", "1");
        camera.setParameters(params);

        File sticker = tmp.newFile("sticker.png");
        Bitmap red = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        red.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(sticker));
        RecorderManager.reloadFlash(sticker.getPath());
        assertTrue(RecorderManager.isFacing());
        Camera.Face face = new Camera.Face();
        // Camera.Face coordinates span -1000..1000, so -100..100 is a small box at the centre; the
        // sticker is red there and the corner pixel stays 0, transparent.
        face.rect = new Rect(-100, -100, 100, 100);
        view().onFaceDetection(new Camera.Face[]{face}, camera);
        Bitmap frame = view().frameFaceBitmap;
        assertEquals(Color.RED, frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2));
        assertEquals(0, frame.getPixel(0, 0));
        // With detection declared, the same call now returns true and facing then reads as off.
        assertTrue(RecorderManager.enableFacing(true));
        assertFalse(RecorderManager.isFacing());
    }

    @Test
    public void aRegisteredFaceProcessorGetsEachFrame() {
        AtomicInteger frames = new AtomicInteger();
        // The processor counts frames; more than one shows that it runs per frame, and it is
        // unregistered so that no later test keeps it.
        RecorderManager.registerFaceUnity((texture, matrix, flag) -> frames.incrementAndGet());
        RecorderManager.enableFaceUnity(true);
        prepare();
        waitFor(() -> frames.get() > 1);
        RecorderManager.registerFaceUnity(null);
    }

    @Implements(GLES20.class)
    public static class MaliGpu extends ShadowGLES20 {
        @Implementation
        protected static String glGetString(int name) {
            return "Mali-T628 MP6";
        }
    }

    @Test
    @Config(shadows = MaliGpu.class)
    public void aMaliGpuBelow800TurnsFaceProcessingOffForAnHdPreview() {
        // A 720x1280 config with face processing on; once the renderer has seen the GPU,
        // faceUnityEnabled drops to false.
        LiveConfig hd = new LiveConfig();
        hd.setVideoWidth(720);
        hd.setVideoHeight(1280);
        RecorderManager.setEncoderConfig(hd);
        RecorderManager.enableFaceUnity(true);
        prepare();
        waitFor(() -> !RecorderManager.faceUnityEnabled);
    }

    @Test
    public void thePreviewCallbackGetsTheCamerasFrames() {
        prepare();
        byte[][] got = new byte[1][];
        RecorderManager.setPreviewCallBack((nv21, width, height) -> got[0] = nv21);
        byte[] frame = new byte[640 * 480 * 3 / 2];
        shadowOf(view().camera).invokePreviewCallback(frame);
        RecorderManager.setPreviewCallBack(null);
        // The callback gets the very array handed to the camera, not a copy.
        assertTrue(got[0] == frame);
    }
}
