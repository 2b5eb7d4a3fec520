package com.rd.http;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the maker's HTTP client callback: answers are delivered to onSuccess on the
 * looper given.
 */
public class AsyncHttpResponseHandler {
    private final Handler handler;

    public AsyncHttpResponseHandler(Looper looper) {
        handler = new Handler(looper);
    }

    /** Called on the looper with the answer's body; callers override it. */
    public void onSuccess(String content) {
    }

    /** Posts onSuccess(content) to the looper. */
    public void sendSuccess(final String content) {
        handler.post(new Runnable() {
            public void run() {
                onSuccess(content);
            }
        });
    }
}
