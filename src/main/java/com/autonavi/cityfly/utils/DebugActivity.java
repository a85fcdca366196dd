package com.autonavi.cityfly.utils;

import android.support.v4.app.FragmentActivity;

/**
 * The FragmentActivity that every screen of the app extends through BaseActivity. It is not the
 * control-parameter screen com.autonavi.cityfly.DebugActivity.
 */
public abstract class DebugActivity extends FragmentActivity {
}
