/*
 * Screenshot and upload tests. A screenshot request writes the next camera frame as a JPEG of the
 * size asked and reports it through onScreenShot. An asynchronous request waits for the shadow
 * camera's autofocus callback, and a second request made meanwhile is dropped. The upload tests
 * check onUploadPic and the live thumbnail against the folder liveupload/<liveId> under the cache
 * directory, which LiveUtils.getuploadpath names and postFile copies into.
 */
package com.rd.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

public class ShotsTest extends RecorderHost {

    private Camera camera() {
        // The shadow of this camera records autofocus requests and lets a test fire the focus
        // callback.
        return find(layout, BaseCameraView.class).camera;
    }

    private static void assertJpeg(File file, int width, int height) throws Exception {
        byte[] bytes = Files.readAllBytes(file.toPath());
        // Masking with 0xFF turns each signed byte into 0–255, so the bytes FF D8 give (255 << 8)
        // | 216 = 0xFFD8, the JPEG start marker.
        assertEquals(0xFFD8, (bytes[0] & 0xFF) << 8 | (bytes[1] & 0xFF));
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        assertEquals(width, bitmap.getWidth());
        assertEquals(height, bitmap.getHeight());
    }

    /** The upload store of the live-cloud stand-in. */
    private File uploaded(String liveId, File file) {
        // Matches postFile, which keeps the source file's name inside the folder that
        // getuploadpath gives for the live id.
        return new File(app.getCacheDir(), "liveupload/" + liveId + "/" + file.getName());
    }

    @Test
    public void aScreenshotWritesTheNextFrameAsJpeg() throws Exception {
        prepare();
        File shot = new File(tmp.getRoot(), "shot.jpg");
        // With async false, the shot is taken without waiting for a focus.
        RecorderManager.screenshot(false, shot.getPath(), 320, 240, 80);
        assertEquals("onScreenShot 1 " + shot.getPath(), await("onScreenShot"));
        assertJpeg(shot, 320, 240);
    }

    @Test
    public void anAsyncScreenshotFocusesFirstAndASecondRequestIsIgnored() throws Exception {
        prepare();
        File shot = new File(tmp.getRoot(), "shot.jpg"), other = new File(tmp.getRoot(), "other.jpg");
        RecorderManager.screenshot(true, shot.getPath(), 320, 240, 80);
        // This request arrives while the first is waiting for focus, so it is ignored and
        // other.jpg is never written.
        RecorderManager.screenshot(false, other.getPath(), 320, 240, 80);
        assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
        // Nothing is written until the focus callback fires.
        assertFalse(shot.exists());
        shadowOf(camera()).invokeAutoFocusCallback(true, camera());
        assertEquals("onScreenShot 1 " + shot.getPath(), await("onScreenShot"));
        assertJpeg(shot, 320, 240);
        assertFalse(other.exists());
    }

    @Test
    public void aPathThatCannotBeWrittenGivesANegativeShot() {
        prepare();
        // The folder "none" does not exist under the root, so the write fails and the code is
        // negative.
        RecorderManager.screenshot(false, new File(tmp.getRoot(), "none/shot.jpg").getPath(), 320, 240, 80);
        assertTrue(await("onScreenShot").startsWith("onScreenShot -"));
    }

    @Test
    public void onUploadPicUploadsWhileALiveIdIsSet() throws Exception {
        File picture = tmp.newFile("thumb.jpg"), empty = tmp.newFile("empty.jpg");
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 60, new FileOutputStream(picture));
        // With no live id set, onUploadPic does nothing and the picture stays in place.
        RecorderManager.onUploadPic(picture.getPath());
        idle();
        assertTrue(picture.exists());

        prepare();
        restoreLive("rtmp://localhost/live/a");
        RecorderManager.onUploadPic(empty.getPath());
        // An empty file is deleted and never copied to the store.
        assertFalse(empty.exists());
        RecorderManager.onUploadPic(picture.getPath());
        // waitFor polls because the local file is not yet removed when onUploadPic returns; it is
        // deleted after its copy is made.
        waitFor(() -> !picture.exists());
        assertTrue(uploaded("live-1", picture).length() > 0);
        assertFalse(uploaded("live-1", empty).exists());
    }

    @Test
    public void theLiveThumbnailIsShotAndUploaded() throws Exception {
        prepare();
        // The live server's answer to a uid, which follows the licence check.
        ReflectionHelpers.callStaticMethod(RecorderManager.class, "parseRtmpResponse",
                ReflectionHelpers.ClassParameter.from(String.class, "{\"code\":200,\"data\":{\"liveid\":\"live-2\","
                        + "\"rtmpurl\":\"rtmp://localhost/live/b\",\"chatroomid\":\"room\"}}"));
        // Parsing that answer starts the live on the address it gives and reports code 1.
        assertEquals("onRecordBegin 1 rtmp://localhost/live/b", await("onRecordBegin"));
        // Firing the focus callback lets the thumbnail shot go ahead.
        shadowOf(camera()).invokeAutoFocusCallback(true, camera());
        File store = new File(app.getCacheDir(), "liveupload/live-2");
        waitFor(() -> store.list() != null && store.list().length == 1);
        assertJpeg(store.listFiles()[0], 720, 1280);
        // The thumbnail lands in live-2's folder at 720 by 1280 and is not reported through
        // onScreenShot.
        assertFalse(calls.toString().contains("onScreenShot"));
    }
}
