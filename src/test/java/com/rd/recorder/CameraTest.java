/*
 * Drives the camera through RecorderManager on the shadow camera: preview start and texture
 * output, permission prompts, flash, effects, focus, pinch zoom and switching, orientation and
 * sizes, release and re-prepare, and the legacy recorder below API 18. Camera state is read from
 * the first BaseCameraView found under the layout.
 */
package com.rd.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.os.Build;
import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CameraTest extends RecorderHost {

    /**
     * Read fresh on each call, so it follows a switch or a new prepare.
     */
    private Camera camera() {
        return find(layout, BaseCameraView.class).camera;
    }

    @Test
    public void onPrepareStartsThePreviewAndDrawsFrames() {
        List<Integer> textures = new CopyOnWriteArrayList<>();
        RecorderManager.setTextureCallBack((texture, width, height) -> textures.add(texture));
        prepare();
        assertTrue(find(layout, BaseCameraView.class) instanceof CameraRecorder);
        // The default config opens camera id 0, the back camera that the host added.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera()).isPreviewing());
        // Frames are drawn on a render thread, so the main looper is pumped until the texture
        // callback fires; a real GL texture name is above 0.
        waitFor(() -> textures.size() > 0);
        assertTrue(textures.get(0) > 0);
        RecorderManager.setTextureCallBack(null);
        RecorderManager.onExit(app);

        // After onExit, a config with front set makes the next prepare open id 1; calls are
        // cleared so that await sees the new onPrepared.
        LiveConfig front = new LiveConfig();
        front.setFront(true);
        RecorderManager.setEncoderConfig(front);
        calls.clear();
        prepare();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void missingPermissionsArePromptedAndNoViewIsMade() {
        // With all three permissions denied, and again with only the microphone missing, onPrepare
        // adds no view and reports -101 with a message naming what is missing.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        RecorderManager.onPrepare(layout, listener);
        assertEquals(0, layout.getChildCount());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        RecorderManager.onPrepare(layout, listener);
        assertEquals(0, layout.getChildCount());
        assertEquals(Arrays.asList("onPermissionFailed -101 请打开 存储、相机、麦克风 权限",
                "onPermissionFailed -101 请打开 麦克风 权限"), calls);
    }

    @Test
    public void controlsReachTheCamera() {
        prepare();
        Camera.Parameters params = camera().getParameters();
        // Shadow parameters start bare, so flash modes, one focus area, two color effects and zoom
        // up to 30 are declared before the controls are tried.
        shadowOf(params).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        shadowOf(params).setMaxNumFocusAreas(1);
        params.set("effect-values", "none,mono");
        params.set("zoom-supported", "true");
        params.set("max-zoom", "30");
        camera().setParameters(params);

        assertTrue(RecorderManager.setFlashMode(true));
        assertTrue(RecorderManager.getFlashMode());
        assertEquals(Arrays.asList("none", "mono"), RecorderManager.getSupportedColorEffects());
        RecorderManager.setColorEffect("mono");
        assertEquals("mono", camera().getParameters().getColorEffect());
        // A tap sets one focus area and starts an autofocus.
        RecorderManager.cameraFocus(10, 10);
        assertEquals(1, camera().getParameters().getFocusAreas().size());
        assertTrue(shadowOf(camera()).hasRequestedAutoFocus());

        int[] zoom = new int[2];
        RecorderManager.setCameraZoomHandler((z, max) -> zoom[0] = z);
        BaseCameraView view = find(layout, BaseCameraView.class);
        // A second finger at x 100 and then at 100 plus half the view's width spreads the pinch;
        // with max zoom 30, both the camera and the zoom handler land on 15.
        view.onTouchEvent(pinch(MotionEvent.ACTION_POINTER_DOWN, 100));
        view.onTouchEvent(pinch(MotionEvent.ACTION_MOVE, 100 + view.getWidth() / 2));
        assertEquals(15, camera().getParameters().getZoom());
        assertEquals(15, zoom[0]);

        // switchCamera reports success and reopens on id 1, the front camera.
        assertTrue(RecorderManager.switchCamera());
        assertTrue(RecorderManager.isFaceFront());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }

    /**
     * Builds a two-pointer event with the pointers at x 0 and x distance on y 0, so their spacing
     * equals distance; pointer ids are 0 and 1 and both precisions are 1.
     */
    private static MotionEvent pinch(int action, float distance) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[1].x = distance;
        return MotionEvent.obtain(0, 0, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void orientationAndSizesAreComputed() {
        prepare();
        BaseCameraView view = find(layout, BaseCameraView.class);
        // A requested orientation reaches the output only on onOrientationChanged, moving it from
        // 0 to 90.
        RecorderManager.setOrientation(90);
        assertEquals(0, RecorderManager.getOutOrientation());
        RecorderManager.onOrientationChanged();
        assertEquals(90, RecorderManager.getOutOrientation());
        // The output is 640x480, and the preview turns 90 degrees, as the back camera's sensor
        // does, while the display stays at 0.
        assertArrayEquals(new int[]{640, 480}, RecorderManager.getOutSize());
        assertEquals(0, RecorderManager.getDisplayRotation(app));
        assertEquals(90, view.getPreviewRotation());
        assertArrayEquals(new int[]{640, 480, layout.getWidth(), layout.getHeight()}, RecorderManager.getPreviewVideoViewSize());
    }

    @Test
    public void releaseStopsTheCameraAndTheRenderThreadAndPrepareWorksAgain() {
        prepare();
        Camera first = camera();
        // recycleCameraView releases the camera and ends the GLRenderer thread, and prepare must
        // still work afterwards; onExit then releases the second camera the same way.
        RecorderManager.recycleCameraView();
        assertTrue(shadowOf(first).isReleased());
        assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("GLRenderer")));
        calls.clear();
        prepare();
        Camera second = camera();
        RecorderManager.onExit(app);
        assertTrue(shadowOf(second).isReleased());
        assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("GLRenderer")));
    }

    @Test
    public void belowApi18ALegacyRecorderPreviewsAndPadsTheLayout() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field, so it is forced to 17 here and restored in finally for the
        // tests that follow.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 17);
        try {
            RecorderManager.onPrepare(layout, listener);
            createSurface();
            assertTrue(find(layout, BaseCameraView.class) instanceof LegacyCameraRecorder);
            assertTrue(shadowOf(camera()).isPreviewing());
            // An NV21 frame is 1.5 bytes per pixel, 640*480*3/2 = 460800 bytes, and it is handed
            // in before onPrepared is awaited.
            shadowOf(camera()).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
            await("onPrepared");
            // A 480x640 preview (turned 90 degrees) fills the 320 wide layout at 426 high.
            assertEquals(320, layout.getWidth());
            // Padding of -6 at top and bottom lets 426 rows of content sit in a 414 high layout:
            // 414 + 6 + 6 = 426, and 320 * 640 / 480 rounds down to 426.
            assertEquals(414, layout.getHeight());
            assertArrayEquals(new int[]{0, -6, 0, -6}, new int[]{layout.getPaddingLeft(), layout.getPaddingTop(),
                    layout.getPaddingRight(), layout.getPaddingBottom()});
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
