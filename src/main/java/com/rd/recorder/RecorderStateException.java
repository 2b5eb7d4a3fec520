package com.rd.recorder;

import android.os.RemoteException;

/**
 * A recorder state that forbids the call, with the result code that is reported for it.
 */
public class RecorderStateException extends RemoteException {
    private final int result;

    public RecorderStateException(String message) {
        // A missing result code is reported as -1.
        this(-1, message);
    }

    public RecorderStateException(int result, String message) {
        // Being a RemoteException, this is checked and must be caught or declared.
        super(message);
        this.result = result;
    }

    public int getResult() {
        return result;
    }
}
