package com.autonavi.cityfly.utils;

import android.util.Log;

public class UsageHelper {

	public static final String TAG = "Usage";

	/**
	 * Records a usage event (launch, phone or hmd mode, a flight, a city) in the log.
	 */
	public static void logUsage(String event) {
		Log.i(TAG, event);
	}
}
