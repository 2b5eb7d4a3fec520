/*
 * Turns the default display's rotation constant into degrees by multiplying by 90, so ROTATION_90
 * (1) gives 90; the window service is looked up on every call.
 */
package com.rd.recorder.utils;

import android.content.Context;
import android.view.WindowManager;

public final class DisplayUtils {

    /**
     * The default display's rotation in degrees (0, 90, 180, 270).
     */
    public static int getDisplayRotation(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Surface.ROTATION_0..ROTATION_270 are 0..3.
        return wm.getDefaultDisplay().getRotation() * 90;
    }
}
