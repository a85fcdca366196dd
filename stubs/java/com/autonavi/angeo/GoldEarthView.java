package com.autonavi.angeo;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.autonavi.cityfly.provider.City;
import com.autonavi.cityfly.utils.ConfigUtils;

import java.util.HashMap;

/**
 * Stand-in for the engine's render view, which cannot be had here: a plain View that draws
 * nothing. Each call logs its name and arguments under the tag "GoldEarthView"; what the app
 * hands over is kept so that a run can read it and deliver the engine's events through the
 * listener. stopFrameMove ends the flight by reporting onRenderExit, and queueEvent runs its
 * runnable at once.
 */
public class GoldEarthView extends View {
    private static final String TAG = "GoldEarthView";

    private City mCityInfo;
    private int mMode;
    private HashMap<String, ConfigUtils.Polygon> mPolygons;
    private HashMap<String, ConfigUtils.Polygon> mStationPolygons;
    private OnRenderUpdateListener mListener;

    public interface OnRenderUpdateListener {
        void onPolygonUpdate(ConfigUtils.Polygon polygon, double lon, double lat);

        void onStationPolygonUpdate(ConfigUtils.Polygon polygon, double lon, double lat);

        void onRenderExit();
    }

    public GoldEarthView(Context context) {
        super(context);
    }

    public void setDeviceType(int type) {
        Log.d(TAG, "setDeviceType " + type);
    }

    public void setCityInfo(City city) {
        Log.d(TAG, "setCityInfo " + city);
        mCityInfo = city;
    }

    public void setMode(int mode) {
        Log.d(TAG, "setMode " + mode);
        mMode = mode;
    }

    public void setPolygons(HashMap<String, ConfigUtils.Polygon> polygons) {
        Log.d(TAG, "setPolygons " + polygons.keySet());
        mPolygons = polygons;
    }

    public void setStationPolygons(HashMap<String, ConfigUtils.Polygon> polygons) {
        Log.d(TAG, "setStationPolygons " + polygons.keySet());
        mStationPolygons = polygons;
    }

    public void setOnPolygonUpdateListener(OnRenderUpdateListener listener) {
        Log.d(TAG, "setOnPolygonUpdateListener " + listener);
        mListener = listener;
    }

    public void stopFrameMove() {
        Log.d(TAG, "stopFrameMove");
        if (mListener != null) {
            mListener.onRenderExit();
        }
    }

    public void changeView(boolean stereo) {
        Log.d(TAG, "changeView " + stereo);
    }

    public void stopRenderer() {
        Log.d(TAG, "stopRenderer");
    }

    public void queueEvent(Runnable event) {
        Log.d(TAG, "queueEvent");
        event.run();
    }

    public void onPause() {
        Log.d(TAG, "onPause");
    }

    public void onResume() {
        Log.d(TAG, "onResume");
    }

    public City getCityInfo() {
        return mCityInfo;
    }

    public int getMode() {
        return mMode;
    }

    public HashMap<String, ConfigUtils.Polygon> getPolygons() {
        return mPolygons;
    }

    public HashMap<String, ConfigUtils.Polygon> getStationPolygons() {
        return mStationPolygons;
    }

    public OnRenderUpdateListener getOnPolygonUpdateListener() {
        return mListener;
    }
}
