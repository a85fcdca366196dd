/*
 * Passes each display frame's time to native code by re-posting one shared callback to the
 * Choreographer every frame until stop removes it.
 */
package com.soltaren.vrlib;

import android.view.Choreographer;

public class Vsync implements Choreographer.FrameCallback {

    public static Vsync               handler             = null;
    public static Choreographer choreographerInstance;

    public static void start() {
        if (handler == null) {
            handler = new Vsync();
        }

        choreographerInstance = Choreographer.getInstance();
        // Removing first means a repeated start does not queue the callback twice.
        choreographerInstance.removeFrameCallback(handler);
        choreographerInstance.postFrameCallback(handler);
    }

    public static void stop() {
        // start must have run first, or choreographerInstance is still null.
        choreographerInstance.removeFrameCallback(handler);
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        nativeVsync(frameTimeNanos);
        choreographerInstance.postFrameCallback(this);
    }

    public static native void nativeVsync(long displayTimeNanos);
}
