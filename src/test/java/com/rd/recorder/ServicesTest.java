/*
 * Robolectric tests that drive the recorder with broadcast intents built by RecorderReceiver and
 * check which listener callback each one reaches, with which code and text. The listener records
 * each callback in calls as "name code info". Other tests cover reconnection after a push failure,
 * its 30-second timeout, the anchor and network gates, the encryption calls, getLivingUid's looper
 * delivery and PathUtils paths. Every send idles the main looper before it returns, so the order
 * of entries in calls follows the order of the sends.
 */
package com.rd.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.rd.http.AsyncHttpResponseHandler;
import com.rd.recorder.utils.PathUtils;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;

public class ServicesTest extends RecorderHost {

    /**
     * Idling after the broadcast makes the receiver run before the caller's next step; without it
     * the intent would still be queued and the assertions would see nothing.
     */
    private void send(Intent intent) {
        app.sendBroadcast(intent);
        idle();
    }

    /**
     * Adds the extras that begin, result and error intents carry. The listener reports result and
     * result_info as the code and text, so result 1 with "live" becomes "onRecordBegin 1 live".
     */
    private void send(Intent intent, int result, String info) {
        send(intent.putExtra("recorderSourceType", 0).putExtra("result", result).putExtra("result_info", info));
    }

    /**
     * With no active network, CoreUtils.checkNetworkInfo answers 0, which the recorder treats as
     * the network being down.
     */
    private void noNetwork() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void eachIntentReachesItsListenerCallback() {
        RecorderManager.onPrepare(layout, listener);
        // isFirstStart is set before a begin result here and again before the refused one; in both
        // cases the result is reported as onRecordBegin.
        RecorderManager.isFirstStart = true;
        send(RecorderReceiver.createResultIntent(0, 1), 1, "live");
        send(RecorderReceiver.createResultIntent(0, 2), 1, "local");
        send(RecorderReceiver.createScreenshotIntent(1, "/a.jpg"));
        send(RecorderReceiver.createReconnectingIntent("准备重连!"));
        // onReconnectTimeout is called directly rather than broadcast, so it needs its own idle;
        // it reports -23 with the 30-second text.
        RecorderManager.onReconnectTimeout();
        idle();
        send(RecorderReceiver.createWarningIntent("camera"));
        send(RecorderReceiver.createErrorIntent(), -5, "error");
        send(RecorderReceiver.createRecordEndIntent(false, 1, "local end"));
        send(RecorderReceiver.createRecordEndIntent(true, 1, "live end"));
        send(RecorderReceiver.createRecordFailedIntent(false, -3, "local failed"));
        RecorderManager.isFirstStart = true;
        send(RecorderReceiver.createResultIntent(0, 1), -5, "refused");
        noNetwork();
        // With the network gone, the info "x" is replaced: the expected entry carries the
        // network-down text with code -24.
        send(RecorderReceiver.createResultIntent(0, 1), -24, "x");
        assertEquals(Arrays.asList("onRecordBegin 1 live", "onRecordBegin 1 local", "onScreenShot 1 /a.jpg",
                "onReconnection 1 准备重连!", "onReconnection -23 重连超时,30秒依然未连接成功!", "onCamera -2 camera",
                "onRecordFailed -5 error", "onRecordEnd 1 local end", "onRecordEnd 1 live end",
                "onRecordFailed -3 local failed", "onRecordBegin -5 refused", "onRecordBegin -24 网络断开,直播已中断!"), calls);
    }

    @Test
    public void aPushFailureReconnectsUntilThePushIsUp() {
        prepare();
        restoreLive("rtmp://localhost/live/a");
        await("onReconnection 3");
        calls.clear();
        // An engine failure of -5 drops the live at once; isLiving is already false before any
        // looper time passes.
        find(layout, BaseCameraView.class).onEngineFailure(-5);
        assertFalse(RecorderManager.isLiving());
        // Advancing 2000 ms of looper time lets the retry run; code 1 announces it and code 3
        // marks the push as up again.
        idleFor(2000);
        assertEquals("onReconnection 1 准备重连!", await("onReconnection 1"));
        assertEquals("onReconnection 3 重连成功!", await("onReconnection 3"));
        assertTrue(RecorderManager.isLiving());
    }

    @Test
    public void reconnectionStopsTheLiveWhenTheTimeoutRunsOut() {
        RecorderManager.onPrepare(layout, listener);
        restoreLive("rtmp://localhost/live/a");
        send(RecorderReceiver.createRecordFailedIntent(true, -10, "push failed"));
        // 30000 ms is the span named in the timeout message; once it has passed, the live is
        // stopped.
        idleFor(30000);
        assertTrue(calls.contains("onReconnection -23 重连超时,30秒依然未连接成功!"));
        assertFalse(RecorderManager.isLiving());
    }

    @Test
    public void reconnectionIsNotTriedWithoutNetworkOrWhenTheAnchorRefuses() throws Exception {
        RecorderManager.onPrepare(layout, listener);
        restoreLive("rtmp://localhost/live/a");
        // An anchor that answers false refuses reconnection, so the failure that follows reports
        // no callback at all.
        RecorderManager.registerAnchor(() -> false);
        idle();
        calls.clear();
        send(RecorderReceiver.createRecordFailedIntent(true, -10, "push failed"));
        // Sleeping 200 ms of real time as well as idling 5000 ms of looper time shows the empty
        // list does not come from too short a wait.
        Thread.sleep(200);
        idleFor(5000);
        assertEquals("[]", calls.toString());

        // Clearing the anchor and removing the network makes the failure report directly as
        // onRecordFailed with the network-down text, without any reconnection.
        RecorderManager.registerAnchor(null);
        noNetwork();
        send(RecorderReceiver.createRecordFailedIntent(true, -10, "push failed"));
        assertEquals("[onRecordFailed -10 网络断开,直播已中断!]", calls.toString());
    }

    @Test
    public void encryptionCallsReachTheEngine() throws Exception {
        File video = tmp.newFile("a.mp4");
        // Appending "x" names a file that does not exist, so both calls give -1; the real file
        // gives 0.
        assertEquals(-1, RecorderManager.apiRDVideoEncypt(video.getPath() + "x"));
        assertEquals(-1, RecorderManager.apiIsRDEncyptVideo(video.getPath() + "x"));
        assertEquals(0, RecorderManager.apiRDVideoEncypt(video.getPath()));
        assertEquals(0, RecorderManager.apiIsRDEncyptVideo(video.getPath()));
    }

    @Test
    public void getLivingUidAnswersOnTheHandlersLooper() {
        String[] answer = new String[1];
        RecorderManager.getLivingUid(new AsyncHttpResponseHandler(Looper.getMainLooper()) {
            @Override
            public void onSuccess(String content) {
                answer[0] = content;
            }
        }, "uid-7");
        // sendSuccess posts to the main looper, so the answer stays null until the looper is
        // idled.
        assertEquals(null, answer[0]);
        idle();
        assertTrue(answer[0], answer[0].contains("\"uid\":\"uid-7\""));
    }

    @Test
    public void createFilePathGivesANewPathUnderTheRoot() {
        String first = PathUtils.createFilePath("jpg"), second = PathUtils.createFilePath("jpg");
        assertNotEquals(first, second);
        // Two calls in a row give different paths, both in the temporary root folder and both
        // ending in the extension asked for.
        assertEquals(tmp.getRoot(), new File(first).getParentFile());
        assertTrue(second.endsWith(".jpg"));
    }
}
