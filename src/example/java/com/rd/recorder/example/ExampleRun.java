/*
 * Runs ExampleActivity under Robolectric and plays the part a device would. It grants permissions
 * and registers a back and a front camera, then builds the activity with a folder extra. It finds
 * the SurfaceView inside the activity's layout and fires its holder callbacks by hand. It then
 * idles the main looper until the activity finishes or about 500 rounds pass. It ends with a
 * normal lifecycle teardown.
 */
package com.rd.recorder.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;

/**
 * Runs {@link ExampleActivity} in Robolectric, doing the host's part: the permissions, a back and
 * a front camera, the activity and its preview surface. Its files go to target/example.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        // Granted before the activity is built, so they are present from its first lifecycle call.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // CameraInfo.facing defaults to back, so id 0 is the back camera. With display rotation 0,
        // getPreviewRotation gives (90 - 0 + 360) % 360 = 90 for it, and (360 - 270 % 360) % 360 =
        // 90 for the front camera.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        // A second camera lets switchCamera pass its two-camera check.
        ShadowCamera.addCameraInfo(1, front);
        // setup runs create, start and resume; the absolute path keeps output under target/example
        // whatever the working directory.
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class,
                new Intent().putExtra("folder", new File("target/example").getAbsolutePath())).setup();
        // Runs the work posted to the main thread during setup.
        ShadowLooper.idleMainLooper();
        // content's child 0 is the activity's RelativeLayout; that layout's child 0 is a view
        // group whose child 0 must be the SurfaceView, or the casts throw.
        ViewGroup preview = (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        SurfaceView surface = (SurfaceView) ((ViewGroup) preview.getChildAt(0)).getChildAt(0);
        SurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // The callbacks are copied so they can change the holder's list while being called; each
        // gets created and then changed with the layout's size.
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, preview.getWidth(), preview.getHeight());
        }
        // At most 500 rounds of about 10 ms each, ending early once a failure callback has called
        // finish.
        for (int i = 0; i < 500 && !controller.get().isFinishing(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // destroy reaches onDestroy, which calls RecorderManager.onExit.
        controller.pause().stop().destroy();
    }
}
