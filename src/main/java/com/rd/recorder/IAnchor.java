package com.rd.recorder;

/**
 * The anchor (the person pushing the live), asked before each reconnection.
 */
public interface IAnchor {
    /**
     * True lets the live push be tried again.
     */
    boolean canRepush();
}
