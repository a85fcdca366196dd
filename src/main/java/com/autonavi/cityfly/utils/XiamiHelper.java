package com.autonavi.cityfly.utils;

import android.text.TextUtils;

import com.autonavi.cityfly.http.HttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Resolves a song id of the song service into the URL of its stream. The service answers the
 * detail URL with {"location": "http://..."}.
 */
public class XiamiHelper {

	private static final String TAG = XiamiHelper.class.getSimpleName();

	private static final String SONG_DETAIL_URL = "http://www.xiami.com/song/detail/id/";

	public interface XiamiHelperCallback {
		public void onXiamiSongUrlRetrieved(String url);
	}

	public static String buildXiamiSongDetailUrl(String songId) {
		return SONG_DETAIL_URL + songId;
	}

	/**
	 * Fetches the song's detail and hands its stream URL to the callback; nothing is handed on
	 * when the detail cannot be had.
	 */
	public static void obtainXiamiSong(String url, final XiamiHelperCallback callback) {
		HttpClient.getAbs(url, null, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				String location = response.optString("location");
				Utils.LogD(TAG, "Song location: " + location);
				if (!TextUtils.isEmpty(location) && callback != null) {
					callback.onXiamiSongUrlRetrieved(location);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,
					JSONObject errorResponse) {
				Utils.LogD(TAG, "Song detail failed: " + statusCode);
			}
		});
	}
}
