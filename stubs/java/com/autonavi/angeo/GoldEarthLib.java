package com.autonavi.angeo;

import android.util.Log;

import com.autonavi.angeo.osapi.AnGeoCallback;

import java.util.Arrays;

/**
 * Stand-in for the native 3D engine and headset library, which cannot be had here. Each call
 * logs its name and arguments under the tag "GoldEarthLib". The headset state can be set by a
 * run (128: no headset, 129: worn; bit 0 = connected), and the map callback is kept so that a
 * run can deliver the engine's events through it.
 */
public final class GoldEarthLib {
    private static final String TAG = "GoldEarthLib";

    private static volatile int sHMDState = 128;

    private static volatile AnGeoCallback sMapCallback;

    private GoldEarthLib() {
    }

    private static void log(String name, Object... args) {
        Log.d(TAG, name + Arrays.toString(args));
    }

    /** For a run: the state that HMDGetState reports from now on. */
    public static void setHMDState(int state) {
        sHMDState = state;
    }

    /** For a run: the callback that the app set, to deliver engine events through. */
    public static AnGeoCallback getMapCallback() {
        return sMapCallback;
    }

    public static void HMDStart() {
        log("HMDStart");
    }

    public static void HMDClose() {
        log("HMDClose");
    }

    public static int HMDGetState() {
        log("HMDGetState");
        return sHMDState;
    }

    public static void setMapCallback(AnGeoCallback callback) {
        log("setMapCallback", callback);
        sMapCallback = callback;
    }

    public static void nativeJoypadAxis(float x, float y, float z, float w) {
        log("nativeJoypadAxis", x, y, z, w);
    }

    public static void nativeKeyEvent(int keyCode, boolean down) {
        log("nativeKeyEvent", keyCode, down);
    }

    public static void nativeEnableConnectHMD(boolean enable) {
        log("nativeEnableConnectHMD", enable);
    }

    public static void SetPosition(double lon, double lat, double alt, double heading,
            double pitch, double roll) {
        log("SetPosition", lon, lat, alt, heading, pitch, roll);
    }

    public static void Destroy() {
        log("Destroy");
    }
}
