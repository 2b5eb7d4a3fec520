package com.rd.recorder;

import android.graphics.Bitmap;

/**
 * Supplies a bitmap that is drawn into each frame.
 */
public interface ICustomData {
    /**
     * Asked for its bitmap each time a frame is drawn.
     */
    Bitmap getBmp();
}
