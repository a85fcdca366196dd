package com.autonavi.angeo.osapi;

/**
 * Stand-in for the engine SDK's callback interface (the real engine is a native renderer that
 * cannot be had here). The engine, or a run through GoldEarthLib.getMapCallback(), calls these.
 */
public interface AnGeoCallback {
    void TrackRoutePass(int uiPointNum, double longitude, double latitude, double height);

    void TrackRouteStop();

    void HMDStateChange(int iState);

    void BoxContain(int uiPack);
}
