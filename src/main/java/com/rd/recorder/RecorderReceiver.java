/*
 * Turns the recorder's broadcasts into typed callbacks. The static factories build intents with
 * ACTION and an int kind, most with "result" and "result_info" and some with a "state" of 1 for
 * live or 2 for local. onReceive reads those extras and dispatches by kind. Missing extras fall
 * back to 0 or null, and unknown kinds are ignored.
 */
package com.rd.recorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the recorder's internal broadcasts (action {@link #ACTION}) and turns each into one
 * callback. The intents come from the static factories below.
 */
public abstract class RecorderReceiver extends BroadcastReceiver {
    /**
     * The action that any registration of this receiver must filter on.
     */
    static final String ACTION = "com.rd.recorder.RECORDER_MESSAGE";
    private static final String KIND = "kind";
    /**
     * Kind codes carried in the KIND extra. 0, the value read when the extra is missing, matches
     * none of them.
     */
    private static final int BEGIN = 1, END = 2, FAILED = 3, SCREENSHOT = 4, RECONNECTION = 5,
            CAMERA = 6, ERROR = 7;

    public abstract void onPrepared(Context context);

    public abstract void onRecordInfo(Context context, int result, String resultinfo);

    public abstract void onGetRecordStatus(Context context, int progress, int progressMillis);

    public abstract void onLocalRecordBegin(Context context, int result, String resultinfo);

    public abstract void onScreenShot(Context context, int result, String resultinfo);

    public abstract void onLocalRecordFailed(Context context, int result, String resultinfo);

    public abstract void onLocalRecordEnd(Context context, int result, String resultinfo);

    public abstract void onLiveRecordBegin(Context context, int result, String resultinfo);

    public abstract void onLiveRecordFailed(Context context, int result, String resultinfo);

    public abstract void onLiveRecordEnd(Context context, int result, String resultinfo);

    public abstract void onError(int errorCode, String errorMessage);

    public abstract void onReconnection(int result, String resultinfo);

    public abstract void onCamera(int result, String resultinfo);

    public abstract void onRelease();

    /**
     * Uses the same "result" and "result_info" keys that onReceive reads.
     */
    private static Intent create(int kind, int result, String info) {
        return new Intent(ACTION).putExtra(KIND, kind).putExtra("result", result)
                .putExtra("result_info", info);
    }

    /**
     * A start result; the caller adds "result" and "result_info". State 1 live, 2 local.
     */
    static Intent createResultIntent(int recorderSourceType, int state) {
        // Until the caller adds "result" and "result_info", onReceive reads 0 and null for them.
        // onReceive never reads "recorderSourceType".
        return new Intent(ACTION).putExtra(KIND, BEGIN).putExtra("state", state)
                .putExtra("recorderSourceType", recorderSourceType);
    }

    static Intent createRecordEndIntent(boolean live, int result, String info) {
        // Live maps to 1 and local to 2. onReceive treats only 1 as live.
        return create(END, result, info).putExtra("state", live ? 1 : 2);
    }

    static Intent createRecordFailedIntent(boolean live, int result, String info) {
        return create(FAILED, result, info).putExtra("state", live ? 1 : 2);
    }

    static Intent createScreenshotIntent(int result, String info) {
        return create(SCREENSHOT, result, info);
    }

    static Intent createReconnectingIntent(String msg) {
        // Reported with result 1 while a reconnection is under way.
        return create(RECONNECTION, 1, msg);
    }

    /**
     * The reconnect-timeout message.
     */
    static Intent createMessageIntent(String msg) {
        // Sent as a reconnection kind with result -23, separate from the result 1 progress
        // message.
        return create(RECONNECTION, -23, msg);
    }

    static Intent createWarningIntent(String msg) {
        // A camera-kind message with result -2.
        return create(CAMERA, -2, msg);
    }

    /**
     * The caller adds "recorderSourceType", "result" and "result_info".
     */
    static Intent createErrorIntent() {
        // Carries no "state", and onReceive passes its result to onError as the error code.
        return new Intent(ACTION).putExtra(KIND, ERROR);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Defaults: result 0 and info null when the extras are absent.
        int result = intent.getIntExtra("result", 0);
        String info = intent.getStringExtra("result_info");
        // Any state other than 1, including a missing one, counts as local.
        boolean live = intent.getIntExtra("state", 0) == 1;
        // A missing kind reads as 0 and falls through every case, so nothing is called.
        switch (intent.getIntExtra(KIND, 0)) {
            case BEGIN:
                if (live) {
                    onLiveRecordBegin(context, result, info);
                } else {
                    onLocalRecordBegin(context, result, info);
                }
                break;
            case END:
                if (live) {
                    onLiveRecordEnd(context, result, info);
                } else {
                    onLocalRecordEnd(context, result, info);
                }
                break;
            case FAILED:
                if (live) {
                    onLiveRecordFailed(context, result, info);
                } else {
                    onLocalRecordFailed(context, result, info);
                }
                break;
            case SCREENSHOT:
                onScreenShot(context, result, info);
                break;
            case RECONNECTION:
                onReconnection(result, info);
                break;
            case CAMERA:
                onCamera(result, info);
                break;
            case ERROR:
                onError(result, info);
                break;
        }
    }
}
