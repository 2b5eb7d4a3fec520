/*
 * Checks the entry points that need no camera: reading a missing file, logging into the host's
 * folder, the debug switch for info logs and the refusal of every kind of start.
 */
package com.rd.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.rd.recorder.utils.PathUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

public class BuildTest extends RecorderHost {

    @Test
    public void initilizeLoadsTheLibrariesAndLogsIntoTheFolder() throws Exception {
        File missing = new File(tmp.getRoot(), "none.mp4");
        // A file that does not exist gives -1 rather than an exception.
        assertEquals(-1, RecorderManager.apiIsRDEncyptVideo(missing.getPath()));
        RecorderManager.startLive(missing.getPath(), "title");
        // The folder that the host passed to initilize receives exactly one .log file, and it
        // holds the startLive entry line with the path.
        File[] logs = tmp.getRoot().listFiles((dir, name) -> name.endsWith(".log"));
        assertEquals(1, logs.length);
        assertTrue(new String(Files.readAllBytes(logs[0].toPath()), "UTF-8").contains("startLive入口:" + missing.getPath()));

        // Without a folder argument, initilize roots new files at 17rd/recorder under external
        // storage.
        RecorderManager.initilize(app, "key", "secret", "appid", app.getPackageName());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "17rd/recorder").getPath(), PathUtils.getRootPath());
    }

    @Test
    public void setDebugableTurnsInfoLinesOn() {
        // With debugging off, onExit writes no onExit line under the RecorderManager tag, and with
        // it on it does; it is switched off again so later tests start quiet.
        RecorderManager.setDebugable(false);
        RecorderManager.onExit(app);
        assertFalse(ShadowLog.getLogsForTag("RecorderManager").stream().anyMatch(l -> l.msg.equals("onExit")));
        RecorderManager.setDebugable(true);
        RecorderManager.onExit(app);
        assertTrue(ShadowLog.getLogsForTag("RecorderManager").stream().anyMatch(l -> l.msg.equals("onExit")));
        RecorderManager.setDebugable(false);
    }

    @Test
    public void theLicenceRefusesEveryStart() {
        RecorderManager.onPrepare(layout, listener);
        RecorderManager.startLive(new File(tmp.getRoot(), "a.mp4").getPath(), "title");
        RecorderManager.startLive("rtmp://localhost/live/a", "title");
        RecorderManager.startLive("uid-1", "title");
        idle();
        // A local file, an rtmp URL and a bare uid each fail with -1 and their own message, in
        // call order.
        assertEquals("[onRecordFailed -1 视频编辑功能尚未开通, onRecordFailed -1 Url直播功能未开通,请联系我们, "
                + "onRecordFailed -1 Uid直播功能未开通,请联系我们]", calls.toString());
    }
}
