package com.rd.recorder;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Retries a broken live push through RecorderManager.tryReconnect until the timeout, counted
 * from the first attempt after reset(), runs out.
 */
final class ReconnectionManager {
    private static final long RETRY_DELAY = 2000;
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * In milliseconds; reconnect reads it on every call, while the timeout task uses the value set
     * at the first attempt.
     */
    private static int timeout = 30000;
    // Uptime of the first attempt since reset(), 0 when none.
    private static long firstAttemptTime;

    /**
     * Kept as single instances so removeCallbacks can find the posted tasks.
     */
    private static final Runnable retryTask = RecorderManager::tryReconnect;
    private static final Runnable timeoutTask = () -> {
        // A push that is live again by then is not reported as timed out.
        if (!RecorderManager.isLiving()) {
            RecorderManager.onReconnectTimeout();
        }
    };

    static void setTimeout(int ms) {
        timeout = ms;
    }

    static int getTimeout() {
        return timeout;
    }

    static synchronized void reset() {
        firstAttemptTime = 0;
        handler.removeCallbacks(retryTask);
        handler.removeCallbacks(timeoutTask);
    }

    /**
     * Schedules a retry and returns 0, or returns -1 once the timeout has run out.
     */
    static synchronized int reconnect() {
        long now = SystemClock.uptimeMillis();
        // The first attempt starts the clock, e.g. at timeout 30000, calls 30 s or more later
        // return -1.
        if (firstAttemptTime == 0) {
            firstAttemptTime = now;
            handler.postDelayed(timeoutTask, timeout);
        } else if (now - firstAttemptTime >= timeout) {
            return -1;
        }
        // Removing the pending retry first means at most one retry is ever queued.
        handler.removeCallbacks(retryTask);
        handler.postDelayed(retryTask, RETRY_DELAY);
        return 0;
    }
}
