package com.rd.recorder;

/**
 * Told of each zoom change that a pinch on the preview makes.
 */
public interface ICameraZoomHandler {
    /**
     * Called with the new zoom and the largest allowed zoom.
     */
    void onZoomChanged(int zoom, int maxZoom);
}
