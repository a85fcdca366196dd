package com.autonavi.cityfly.http;

import com.autonavi.cityfly.utils.ConfigUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * GET requests on one shared AsyncHttpClient. The handlers are called back on the thread that
 * made the request.
 */
public class HttpClient {

	private static final AsyncHttpClient sClient = new AsyncHttpClient();

	/**
	 * Requests a path on the app's server (BuildConfig.SERVER), such as "samsung/config/data.xml".
	 */
	public static void get(String path, RequestParams params, AsyncHttpResponseHandler handler) {
		getAbs(ConfigUtils.getAbsoluteUrl(null, path), params, handler);
	}

	/**
	 * Requests a whole URL.
	 */
	public static void getAbs(String url, RequestParams params, AsyncHttpResponseHandler handler) {
		sClient.get(url, params, handler);
	}
}
