package com.autonavi.cityfly.http;

import android.content.Context;

import com.autonavi.cityfly.utils.ConfigUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * GET requests on one shared AsyncHttpClient. The handlers are called back on the thread that
 * made the request.
 */
public class HttpClient {

	/**
	 * The client hands one HttpContext to all its requests, and the HTTP client keeps each
	 * request's connection in it: concurrent requests would read one another's, released,
	 * connection. Each request gets a context of its own on top of the shared one.
	 */
	private static final AsyncHttpClient sClient = new AsyncHttpClient() {
		@Override
		protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient client,
				HttpContext httpContext, HttpUriRequest uriRequest, String contentType,
				ResponseHandlerInterface responseHandler, Context context) {
			return super.newAsyncHttpRequest(client, new BasicHttpContext(httpContext),
					uriRequest, contentType, responseHandler, context);
		}
	};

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
