/*
 * Drives the recorder through one fixed chain of listener callbacks, with each step started by the
 * previous one. onCreate initializes RecorderManager with an output folder, registers the OSD
 * class, sets the encoder config and starts the preview with this activity as the listener.
 * onPrepared takes a screenshot, and onScreenShot switches camera, turns on the torch and starts a
 * recording. A record or permission failure finishes the activity, which is how a run ends. The
 * folder field is set once in onCreate and is read by the later callbacks to build file paths.
 */
package com.rd.recorder.example;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rd.recorder.IRecorderListener;
import com.rd.recorder.LiveConfig;
import com.rd.recorder.OSDBuilder;
import com.rd.recorder.RecorderManager;

import java.io.File;

/**
 * Uses the library as an app does: a preview with an OSD, a screenshot, the other camera with its
 * torch, then a local recording, which the licence refuses. Each callback is printed.
 */
public class ExampleActivity extends Activity implements IRecorderListener {

    /** A small OSD: the time, over the preview's lower left corner. */
    public static class TimeOsd extends OSDBuilder {
        public TimeOsd(Context context) {
            super(context);
        }

        @Override
        protected View getOSDView(Context context) {
            // A plain TextView; onRefreshOSDView casts the view back to TextView, so the two
            // methods must agree on the type.
            return new TextView(context);
        }

        /**
         * Each refresh sets the text to the current epoch milliseconds.
         */
        @Override
        protected void onRefreshOSDView(View view) {
            ((TextView) view).setText(String.valueOf(System.currentTimeMillis()));
        }

        /**
         * Left empty because the TextView holds nothing to release.
         */
        @Override
        protected void cleanUp() {
        }
    }

    /**
     * Receives the screenshot and the recording and is passed to initilize; it is assigned in
     * onCreate before any callback can read it.
     */
    private File folder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RelativeLayout layout = new RelativeLayout(this);
        setContentView(layout);
        // A host such as ExampleRun can send output elsewhere with the "folder" extra; without it
        // the app-specific external files directory is used.
        String given = getIntent().getStringExtra("folder");
        folder = given != null ? new File(given) : getExternalFilesDir(null);
        // The directory must exist before initilize and the file writes; the false that mkdirs
        // returns for an existing folder is ignored.
        folder.mkdirs();
        try {
            RecorderManager.initilize(getApplicationContext(), "key", "secret", "appid", getPackageName(),
                    folder.getPath());
        } catch (Exception e) {
            // A checked failure becomes unchecked, so onCreate fails at once instead of going on
            // without an initialized recorder.
            throw new IllegalStateException(e);
        }
        // A class, not an instance: the builder is created later through
        // RecorderManager.createOSDBuilder with a view's context, which is why TimeOsd takes a
        // Context.
        RecorderManager.registerOSDBuilder(TimeOsd.class);
        // Portrait 720x1280 at 25 fps and 1.5 Mbit/s.
        LiveConfig config = new LiveConfig();
        config.setVideoWidth(720);
        config.setVideoHeight(1280);
        config.setFrameRate(25);
        config.setBitRate(1500000);
        RecorderManager.setEncoderConfig(config);
        // Puts the preview into the layout and makes this activity the listener; onPrepared is the
        // next step.
        RecorderManager.onPrepare(layout, this);
    }

    @Override
    protected void onDestroy() {
        // The recorder is shut down before the activity's own teardown.
        RecorderManager.onExit(this);
        super.onDestroy();
    }

    @Override
    public void onPrepared(int result, String resultInfo) {
        System.out.println("onPrepared " + result + " " + resultInfo + ", OSD shown: " + RecorderManager.isOsded());
        // Asks for a 360x640 JPEG at quality 80, half the encoder size; the result comes back in
        // onScreenShot.
        RecorderManager.screenshot(false, new File(folder, "shot.jpg").getPath(), 360, 640, 80);
    }

    @Override
    public void onScreenShot(int result, String resultInfo) {
        System.out.println("onScreenShot " + result + " " + resultInfo);
        // Both return values are only printed, so a false result does not stop the chain.
        System.out.println("switchCamera " + RecorderManager.switchCamera());
        System.out.println("setFlashMode " + RecorderManager.setFlashMode(true));
        // A local mp4 path; the outcome comes back through the listener callbacks.
        RecorderManager.startLive(new File(folder, "record.mp4").getPath(), "example");
    }

    @Override
    public void onRecordFailed(int result, String resultInfo) {
        System.out.println("onRecordFailed " + result + " " + resultInfo);
        // Stops any recording, then finish sets isFinishing, which ExampleRun's wait loop polls.
        RecorderManager.stopRecord();
        finish();
    }

    @Override
    public void onPermissionFailed(int result, String resultInfo) {
        System.out.println("onPermissionFailed " + result + " " + resultInfo);
        finish();
    }

    @Override
    public void onRecordBegin(int result, String resultInfo) {
        System.out.println("onRecordBegin " + result + " " + resultInfo);
    }

    @Override
    public void onRecordEnd(int result, String resultInfo) {
        System.out.println("onRecordEnd " + result + " " + resultInfo);
    }

    @Override
    public void onGetRecordStatus(int progress, int progressMillis, int delayMillis) {
        System.out.println("onGetRecordStatus " + progress + " " + progressMillis + " " + delayMillis);
    }

    @Override
    public void onReconnection(int result, String resultInfo) {
        System.out.println("onReconnection " + result + " " + resultInfo);
    }

    @Override
    public void onCamera(int result, String resultInfo) {
        System.out.println("onCamera " + result + " " + resultInfo);
    }
}
