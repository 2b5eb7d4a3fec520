/*
 * Before each test it grants permissions, adds a back camera (id 0, 90 degrees) and a front one
 * (id 1, 270), initialises RecorderManager with the temp folder and a default LiveConfig, and puts
 * a RelativeLayout in an activity. Listener calls are kept as strings, and the helpers pump the
 * main looper until a condition or call shows up. RecorderManager holds static state, so this
 * set-up and tear-down keep the tests apart.
 */
package com.rd.recorder;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part once: permissions, a back and a front camera, an activity with a
 * RelativeLayout, the preview surface's callbacks and the loopers. Each test ends with onExit.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RecorderHost {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    final Application app = RuntimeEnvironment.getApplication();
    /** Each listener call as "name arg1 arg2 ...". */
    final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    /**
     * A dynamic proxy turns every listener method into a recorded string, so no listener class is
     * written; Object methods such as toString and equals go to the host instead.
     */
    final IRecorderListener listener = (IRecorderListener) Proxy.newProxyInstance(
            IRecorderListener.class.getClassLoader(), new Class<?>[]{IRecorderListener.class},
            (proxy, method, args) -> {
                if (method.getDeclaringClass() == Object.class)
                    return method.invoke(this, args);
                StringBuilder call = new StringBuilder(method.getName());
                for (Object arg : args)
                    call.append(' ').append(arg);
                calls.add(call.toString());
                return null;
            });
    RelativeLayout layout;

    @Before
    public void host() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        // The six-argument initilize also names the folder for logs and files, here the test's
        // temp folder.
        RecorderManager.initilize(app, "key", "secret", "appid", app.getPackageName(), tmp.getRoot().getPath());
        RecorderManager.setEncoderConfig(new LiveConfig());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        layout = new RelativeLayout(activity);
        activity.setContentView(layout);
        // Runs what the activity set-up posted to the main looper.
        idle();
    }

    @After
    public void exit() {
        // RecorderManager holds static state, so each test releases it and drains the looper.
        RecorderManager.onExit(app);
        idle();
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** onPrepare, then the device's part: the preview surface is created and sized. */
    void prepare() {
        RecorderManager.onPrepare(layout, listener);
        createSurface();
        await("onPrepared");
    }

    /**
     * Plays the device's part for the SurfaceView inside the layout: created, then changed to the
     * layout's size in RGBA_8888.
     */
    void createSurface() {
        SurfaceView view = find(layout, SurfaceView.class);
        SurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // The callback list is copied so that callbacks added or removed during the loop do not
        // break the iteration.
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(view).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, layout.getWidth(), layout.getHeight());
        }
    }

    /**
     * Saves a push URL as an app would have before a restart, and restores the live from it. A
     * restart leaves no local recording behind from an earlier test.
     */
    void restoreLive(String url) {
        RecorderManager.localRecording = false;
        // Keys liveidstr and rtmpstr in the livingConfig preferences; commit writes synchronously,
        // so onRestoreInstanceState reads them.
        app.getSharedPreferences("livingConfig", 0).edit().putString("liveidstr", "live-1")
                .putString("rtmpstr", url).commit();
        RecorderManager.onRestoreInstanceState(app);
    }

    /**
     * Searches depth first, checking a view before its children, and gives the first match or
     * null.
     */
    static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Advances the main looper's clock. */
    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        // At most 500 rounds with 10 ms sleeps, about five seconds plus looper time, which gives
        // background threads room to post.
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /** Runs the main looper until a listener call starts with the prefix, and returns it. */
    String await(String prefix) {
        String[] found = new String[1];
        waitFor(() -> {
            // Streaming a synchronized list needs the list's lock held by hand, since listener
            // calls may arrive from other threads.
            synchronized (calls) {
                found[0] = calls.stream().filter(call -> call.startsWith(prefix)).findFirst().orElse(null);
            }
            return found[0] != null;
        });
        return found[0];
    }
}
