package com.autonavi.cityfly.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import com.autonavi.cityfly.BuildConfig;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Readers of the config files that the server hands out:
 * volume.json: {"music": 0.5, "effects": 0.5, "voices": 0.5};
 * stations_on_route.json: {"12": "media/voices/port%s.wav", ...}, route point index to the media
 * pattern, relative to the storage folder;
 * polygons.json and station_polygons.json: {"polygons": [{"name": "port", "media": "...",
 * "volume": -1, "times": -1, "points": [lon, lat, lon, lat, ...]}, ...]}.
 */
public class ConfigUtils {

	private static final String TAG = ConfigUtils.class.getSimpleName();

	public static final float DEFAULT_VOLUME = 0.5f;

	/**
	 * A sound area that the engine watches. A volume below 0 means the default effect volume, and
	 * times below 0 means the media plays on every entry.
	 */
	public static class Polygon {
		public String name;
		public String media;
		public float volume;
		public int times;
		/** Longitude and latitude of each corner, in turn. */
		public double[] points;
	}

	/**
	 * The file's JSON object, or null when the file cannot be read or parsed.
	 */
	public static JSONObject createJsonObjectJSONFromFile(String path) {
		try {
			return new JSONObject(FileUtils.readFileToString(new File(path),
					StandardCharsets.UTF_8));
		} catch (IOException | JSONException e) {
			Utils.LogD(TAG, "Cannot read " + path + ": " + e.getMessage());
			return null;
		}
	}

	/**
	 * A URL with a scheme stays as it is; a path becomes a URL on the app's server. The text is
	 * not encoded, so a %s pattern survives.
	 */
	public static String getAbsoluteUrl(Context context, String path) {
		if (TextUtils.isEmpty(path) || path.contains("://")) {
			return path;
		}
		return BuildConfig.SERVER + "/" + path;
	}

	/**
	 * Music, effect and voice volumes, in that order; the default for each one missing.
	 */
	public static float[] parseVolumeFromJSON(String path) {
		float[] volumes = { DEFAULT_VOLUME, DEFAULT_VOLUME, DEFAULT_VOLUME };
		JSONObject json = createJsonObjectJSONFromFile(path);
		if (json != null) {
			volumes[0] = (float) json.optDouble("music", DEFAULT_VOLUME);
			volumes[1] = (float) json.optDouble("effects", DEFAULT_VOLUME);
			volumes[2] = (float) json.optDouble("voices", DEFAULT_VOLUME);
		}
		return volumes;
	}

	/**
	 * Route point index to media pattern; empty when the file is missing.
	 */
	public static SparseArray<String> parseStationsOnRoute(String path) {
		SparseArray<String> stations = new SparseArray<String>();
		JSONObject json = createJsonObjectJSONFromFile(path);
		if (json != null) {
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				try {
					stations.put(Integer.parseInt(key), json.getString(key));
				} catch (NumberFormatException | JSONException e) {
					Utils.LogD(TAG, "Bad station " + key + " in " + path);
				}
			}
		}
		return stations;
	}

	/**
	 * Polygons by name; empty when the file is missing.
	 */
	public static HashMap<String, Polygon> parsePolygons(String path) {
		HashMap<String, Polygon> polygons = new HashMap<String, Polygon>();
		JSONObject json = createJsonObjectJSONFromFile(path);
		JSONArray array = json == null ? null : json.optJSONArray("polygons");
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				JSONObject jp = array.optJSONObject(i);
				if (jp == null) {
					continue;
				}
				Polygon polygon = new Polygon();
				polygon.name = jp.optString("name");
				polygon.media = jp.optString("media");
				polygon.volume = (float) jp.optDouble("volume", -1);
				polygon.times = jp.optInt("times", -1);
				JSONArray points = jp.optJSONArray("points");
				polygon.points = new double[points == null ? 0 : points.length()];
				for (int j = 0; j < polygon.points.length; j++) {
					polygon.points[j] = points.optDouble(j);
				}
				polygons.put(polygon.name, polygon);
			}
		}
		return polygons;
	}
}
