package com.rd.recorder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Holds the face-sticker image that the camera view draws over detected faces.
 */
final class FlashLoader {
    /**
     * Static, so every camera view shares the same sticker.
     */
    private static Bitmap bitmap;

    /**
     * Decodes the image at path; null or an unreadable path clears it.
     */
    static void load(String path) {
        bitmap = path == null ? null : BitmapFactory.decodeFile(path);
    }

    /**
     * Null until load decodes an image.
     */
    static Bitmap getBitmap() {
        return bitmap;
    }
}
