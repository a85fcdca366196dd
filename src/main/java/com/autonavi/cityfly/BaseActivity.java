/*
 * Base for screens that react to HMD connection. While a screen is resumed, it registers a
 * callback with the application's polling thread and is told when bit 0 of the reported state
 * flips. onPause clears that callback, so only the foreground screen hears changes. Subclasses
 * implement the two hooks, which run on the polling thread, not the UI thread.
 */
package com.autonavi.cityfly;

import android.app.ActionBar;
import android.os.Bundle;

import com.autonavi.angeo.GoldEarthLib;
import com.autonavi.angeo.osapi.AnGeoCallback;
import com.autonavi.cityfly.utils.DebugActivity;
import com.autonavi.cityfly.utils.Utils;

public abstract class BaseActivity extends DebugActivity{
    private static final String TAG = BaseActivity.class.getSimpleName();
    
    protected boolean mIsHmdMode = false;
    /**
     * The value -1 means not yet known, so the first report always triggers exactly one hook; 1
     * means connected and 0 disconnected.
     */
    private int mHMDState = -1;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
    
    @Override
    protected void onPause() {
        super.onPause();
        CityromaApplication.getInstance().setAnGeoCallback(null);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // A fresh callback is installed on each resume, replacing the null left by onPause.
        CityromaApplication.getInstance().setAnGeoCallback(new AnGeoCallback() {
            
            @Override
            public void TrackRoutePass(int uiPointNum, double longitude, double latitude, double height) {
            }
            
            @Override
            public void TrackRouteStop() {
            }
            
            @Override
            public void HMDStateChange(int iState) {
                // Only bit 0 counts: iState 3 gives 1 (connected), and 2 gives 0.
                int state = iState & (1 << 0);
                if (state != 0) {
                    /* hmd connects */
                    if (mHMDState <= 0) {
                        mHMDState = state;
                        onHMDConnected();
                    }
                } else {
                    /* hmd disconnects */
                    if (mHMDState != 0) {
                        mHMDState = state;
                        onHMDDisconnected();
                    }
                }
            }
            
            @Override
            public void BoxContain(int uiPack) {
            }
        });
    }
    
    protected void showActionBar(boolean show) {
        ActionBar actiontbar = getActionBar();
        if (actiontbar == null) {
            Utils.LogD(TAG, "the actiontbar is null");
        } else {
            if (show) {
                actiontbar.show();
            } else {
                actiontbar.hide();
            }
        }
    }
    
    protected boolean isConnectedToHMD() {
        int state = GoldEarthLib.HMDGetState();
        // Updating mHMDState here stops the next poll with the same value from firing a hook
        // again.
        mHMDState = (state & (1 << 0));
        return mHMDState != 0;
    }
    
    protected abstract void onHMDConnected();
    protected abstract void onHMDDisconnected();
}
