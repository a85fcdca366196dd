/*
 * Checks that Vsync, once started, hands each display frame's time to its native method until it
 * is stopped. The NativeFrames shadow replaces that native method by recording its argument, and
 * the package is instrumented so that the shadow applies to Vsync.
 */
package com.soltaren.vrlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.autonavi.cityfly.AppTestBase;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowChoreographer;

@Config(shadows = VsyncTest.NativeFrames.class, instrumentedPackages = "com.soltaren.vrlib")
public class VsyncTest extends AppTestBase {

    /** The native side of the VR library: records the frame times that it is handed. */
    @Implements(Vsync.class)
    public static class NativeFrames {
        /**
         * Static, so it is shared across tests; the test clears it before use.
         */
        static final List<Long> sFrames = new ArrayList<Long>();

        @Implementation
        protected static void nativeVsync(long displayTimeNanos) {
            sFrames.add(displayTimeNanos);
        }
    }

    @Test
    public void startHandsEachFrameTimeToTheNativeSideUntilStop() {
        NativeFrames.sFrames.clear();
        // Frames come with the clock, one each 16 ms, as from a display.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        Vsync.start();
        // A second start must not add a second frame callback: ten 16 ms steps must still give
        // exactly ten frames.
        Vsync.start();
        for (int i = 0; i < 10; i++) {
            idleFor(16);
        }
        int frames = NativeFrames.sFrames.size();
        assertEquals(10, frames);
        for (int i = 1; i < frames; i++) {
            // Each frame time must be later than the one before it.
            assertTrue(NativeFrames.sFrames.get(i) > NativeFrames.sFrames.get(i - 1));
        }

        Vsync.stop();
        for (int i = 0; i < 10; i++) {
            idleFor(16);
        }
        // After stop, ten more steps must add no frames.
        assertEquals(frames, NativeFrames.sFrames.size());
    }
}
