/*
 * A SurfaceView that runs its Callback on a dedicated EGL14 thread. Surface creation replaces any
 * running thread with a new one. That thread builds an RGBA8888 ES 2 context on the holder and
 * calls onSurfaceCreated. It then loops: apply any pending size, run the three draw callbacks,
 * swap buffers, and sleep out the frame period. release stops the loop and waits, after which the
 * thread calls onSurfaceDestroyed and tears down EGL. Every callback runs on the render thread,
 * with a null GL10.
 */
package com.rd.recorder.gl;

import android.content.Context;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import javax.microedition.khronos.opengles.GL10;

/**
 * A SurfaceView with an EGL14 render thread that draws its {@link Callback} at the frame rate
 * while the surface exists.
 */
public class GLRendererHost extends SurfaceView implements SurfaceHolder.Callback {

    public interface Callback {
        void onSurfaceCreated(GL10 gl, EGLConfig config);

        void onSurfaceChanged(GL10 gl, int width, int height);

        void onDrawFrameStart(GL10 gl);

        void onDrawFrame(GL10 gl);

        void onDrawFrameEnd(GL10 gl);

        void onSurfaceDestroyed(GL10 gl);
    }

    private final Callback callback;
    /**
     * Volatile because the render loop reads it on each frame.
     */
    private volatile int frameRate = 25;
    private RenderThread renderThread;

    public GLRendererHost(Context context, Callback callback) {
        super(context);
        this.callback = callback;
        getHolder().addCallback(this);
    }

    public void setFrameRate(int frameRate) {
        // Clamped to at least 1, so the frame-time division never divides by zero; 0 or a negative
        // value gives 1 fps.
        this.frameRate = Math.max(1, frameRate);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Stops any previous thread first, so only one thread draws to the holder.
        release();
        renderThread = new RenderThread(holder);
        renderThread.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // renderThread is null only after release; a size given then is dropped.
        if (renderThread != null)
            renderThread.setSize(width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        release();
    }

    /**
     * Stops the render thread, which destroys the callback's surface first, and waits for it.
     */
    public void release() {
        RenderThread thread = renderThread;
        // Cleared before the join, so a surfaceChanged arriving meanwhile cannot reach the
        // stopping thread.
        renderThread = null;
        if (thread != null) {
            thread.running = false;
            try {
                // The caller blocks until the current frame, its sleep and the EGL teardown
                // finish.
                thread.join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the thread may then still be running.
                Thread.currentThread().interrupt();
            }
        }
    }

    private class RenderThread extends Thread {
        private final SurfaceHolder holder;
        volatile boolean running = true;
        private int width, height;
        /**
         * Guarded by the thread's monitor, which is shared with setSize.
         */
        private boolean sizeChanged;

        RenderThread(SurfaceHolder holder) {
            super("GLRenderer");
            this.holder = holder;
        }

        synchronized void setSize(int width, int height) {
            this.width = width;
            this.height = height;
            sizeChanged = true;
        }

        @Override
        public void run() {
            EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            EGL14.eglInitialize(display, version, 0, version, 1);
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            // Asks for a single config with 8 bits per channel that supports ES 2.
            EGL14.eglChooseConfig(display, new int[]{EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8,
                    EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE}, 0, configs, 0, 1, count, 0);
            EGLContext context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                    new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
            EGLSurface surface = EGL14.eglCreateWindowSurface(display, configs[0], holder,
                    new int[]{EGL14.EGL_NONE}, 0);
            EGL14.eglMakeCurrent(display, surface, surface, context);
            callback.onSurfaceCreated(null, configs[0]);
            while (running) {
                long begin = System.nanoTime();
                // Read under the same lock as setSize, so width and height always come as a pair.
                // Only the last size before a frame is applied.
                synchronized (this) {
                    if (sizeChanged) {
                        sizeChanged = false;
                        callback.onSurfaceChanged(null, width, height);
                    }
                }
                callback.onDrawFrameStart(null);
                callback.onDrawFrame(null);
                callback.onDrawFrameEnd(null);
                EGL14.eglSwapBuffers(display, surface);
                // The frame budget minus the time spent drawing. At 25 fps that is 1000/25 = 40
                // ms, so a 15 ms frame sleeps 25 ms. A frame that runs over the budget does not
                // sleep. Integer division rounds, so 30 fps gives 33 ms.
                long rest = 1000 / frameRate - (System.nanoTime() - begin) / 1000000;
                if (rest > 0) {
                    try {
                        Thread.sleep(rest);
                    } catch (InterruptedException e) {
                        // An interrupt ends the loop but still reaches the teardown below.
                        break;
                    }
                }
            }
            // Called while the context is still current, so the callback can free its GL objects.
            callback.onSurfaceDestroyed(null);
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(display, surface);
            EGL14.eglDestroyContext(display, context);
            EGL14.eglTerminate(display);
        }
    }
}
