/*
 * Callbacks the recorder reports to the app. Most pass a result code with a message, while
 * onGetRecordStatus passes progress and timing values.
 */
package com.rd.recorder;

/**
 * The app's callbacks for preview, recording, live push and screenshots.
 */
public interface IRecorderListener {
    void onPrepared(int result, String resultInfo);

    void onPermissionFailed(int result, String resultInfo);

    void onRecordBegin(int result, String resultInfo);

    void onRecordFailed(int result, String resultInfo);

    void onRecordEnd(int result, String resultInfo);

    void onGetRecordStatus(int progress, int progressMillis, int delayMillis);

    void onScreenShot(int result, String resultInfo);

    void onReconnection(int result, String resultInfo);

    void onCamera(int result, String resultInfo);
}
