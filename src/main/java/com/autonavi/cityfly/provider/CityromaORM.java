/*
 * Process-wide singleton that reads and writes city rows through the ContentResolver at
 * CityromaProvider.TABLE_CITY_INFO_URI, using the CityColumns names that City.createFromCursor
 * reads back. queryAllCities hands back a cursor for the caller to convert and close, as
 * City.createListFromCursor does. save inserts or updates a row keyed on province, city and
 * region. A background HandlerThread is started when the class loads, and its Handler is exposed
 * as sWorker so work can be posted off the caller's thread.
 */
package com.autonavi.cityfly.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.BaseColumns;
import android.text.TextUtils;

public class CityromaORM {

	private static final String TAG = CityromaORM.class.getSimpleName();

	private Context mContext;

	/**
	 * Created on the first getInstance call and kept with the Context passed then.
	 */
	private static CityromaORM mCityromaORM = null;

	private static final HandlerThread sWorkerThread = new HandlerThread(
			"cityroma-orm");

	static {
		// Static initializers run in textual order, so the thread is started before sWorker asks
		// for its looper; HandlerThread.getLooper returns null for a thread that has not started.
		sWorkerThread.start();
	}

	public static final Handler sWorker = new Handler(sWorkerThread.getLooper());

	/**
	 * The Java constant names do not always match the stored column names; for example, LON is
	 * "longitude" and HMD_ALT is "hmdAltitude".
	 */
	public static final class CityColumns implements BaseColumns {
		public static final String PROVINCE = "province";

		public static final String CITY = "city";

		public static final String REGION = "region";

		public static final String PHOTO_URL = "photoUrl";

		public static final String RANK = "rank";

		public static final String NEW = "new";

		public static final String DESCRIPTION = "description";

		public static final String DOWNLOADED = "downloaded";

		public static final String DATA = "data";

		public static final String FILENAME = "filename";

		public static final String PHOTO_3D_URL = "photo3DUrl";

		public static final String NAME_LOGO_CN = "nameLogoCn";

		public static final String NAME_LOGO_EN = "nameLogoEn";

		public static final String DESC_EN = "descEn";

		public static final String BG_MUSIC = "backgroundMusic";

		public static final String INTRODUCE_VOICE_CN = "introduceVoiceCn";

		public static final String INTRODUCE_VOICE_EN = "introduceVoiceEn";

		public static final String GUIDE_VOICES = "guideVoices";

		public static final String LON = "longitude";

		public static final String LAT = "latitude";

		public static final String ALT = "altitude";

		public static final String HEADING = "heading";

		public static final String PITCH = "pitch";

		public static final String ROLL = "roll";

		public static final String ROUTE_FILE = "routeFile";

		public static final String SEG_FILE = "segFile";

		public static final String BOX_FILE = "boxFile";

		public static final String MIN_ELEVATION = "minElevation";

		public static final String MAX_ELEVATION = "maxElevation";

		public static final String BOUNDARY = "boundary";

		public static final String HMD_ALT = "hmdAltitude";
	}

	/**
	 * Must include every column that City.createFromCursor reads, because a missing one makes
	 * getColumnIndexOrThrow throw and that row is dropped.
	 */
	public static final String[] CITY_PROJECTION = { CityColumns._ID,
			CityColumns.PROVINCE, CityColumns.CITY, CityColumns.REGION,
			CityColumns.PHOTO_URL, CityColumns.DESCRIPTION, CityColumns.RANK,
			CityColumns.NEW, CityColumns.DOWNLOADED, CityColumns.DATA,
			CityColumns.FILENAME, CityColumns.PHOTO_3D_URL,
			CityColumns.NAME_LOGO_CN, CityColumns.NAME_LOGO_EN,
			CityColumns.DESC_EN, CityColumns.BG_MUSIC,
			CityColumns.INTRODUCE_VOICE_CN, CityColumns.INTRODUCE_VOICE_EN,
			CityColumns.GUIDE_VOICES, CityColumns.LON, CityColumns.LAT,
			CityColumns.ALT, CityColumns.HEADING, CityColumns.PITCH,
			CityColumns.ROLL, CityColumns.ROUTE_FILE, CityColumns.SEG_FILE,
			CityColumns.BOX_FILE, CityColumns.MIN_ELEVATION,
			CityColumns.MAX_ELEVATION, CityColumns.BOUNDARY,
			CityColumns.HMD_ALT };

	private CityromaORM(Context context) {
		this.mContext = context;
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance; after the first call,
	 * the context argument is ignored.
	 */
	public synchronized static CityromaORM getInstance(Context context) {
		if (mCityromaORM == null) {
			mCityromaORM = new CityromaORM(context);
		}
		return mCityromaORM;
	}

	/**
	 * Closes only a cursor that exists and is still open, so calling it twice does no harm.
	 */
	private void closeCursor(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	/**
	 * Returns null when no context is held; otherwise the caller owns the cursor and must close
	 * it.
	 */
	public Cursor queryAllCities() {
		Cursor cursor = null;
		if (this.mContext != null) {
			ContentResolver resolver = this.mContext.getContentResolver();
			cursor = resolver.query(CityromaProvider.TABLE_CITY_INFO_URI,
					CITY_PROJECTION, null, null, null);
		}
		return cursor;
	}

	public long save(City city) {
		final ContentValues values = new ContentValues();
		values.put(CityColumns.PROVINCE, city.province);
		values.put(CityColumns.CITY, city.city);
		values.put(CityColumns.REGION, city.region);
		values.put(CityColumns.PHOTO_URL, city.photoUrl);
		values.put(CityColumns.DESCRIPTION, city.description);
		values.put(CityColumns.RANK, city.rank);
		values.put(CityColumns.NEW, city.isNew ? 1 : 0);
		values.put(CityColumns.DOWNLOADED, city.isDownloaded ? 1 : 0);
		values.put(CityColumns.DATA, city.data);
		values.put(CityColumns.FILENAME, city.filename);
		values.put(CityColumns.PHOTO_3D_URL, city.photo3DUrl);
		values.put(CityColumns.NAME_LOGO_CN, city.nameLogoCn);
		values.put(CityColumns.NAME_LOGO_EN, city.nameLogoEn);
		values.put(CityColumns.DESC_EN, city.descEn);
		values.put(CityColumns.BG_MUSIC, city.backgroundMusic);
		values.put(CityColumns.INTRODUCE_VOICE_CN, city.introduceVoiceCn);
		values.put(CityColumns.INTRODUCE_VOICE_EN, city.introduceVoiceEn);
		values.put(CityColumns.GUIDE_VOICES, city.guideVoices);
		values.put(CityColumns.LON, city.lon);
		values.put(CityColumns.LAT, city.lat);
		values.put(CityColumns.ALT, city.alt);
		values.put(CityColumns.HEADING, city.heading);
		values.put(CityColumns.PITCH, city.pitch);
		values.put(CityColumns.ROLL, city.roll);
		values.put(CityColumns.ROUTE_FILE, city.routeFile);
		values.put(CityColumns.SEG_FILE, city.segFile);
		values.put(CityColumns.BOX_FILE, city.boxFile);
		values.put(CityColumns.MIN_ELEVATION, city.minElevation);
		values.put(CityColumns.MAX_ELEVATION, city.maxElevation);
		values.put(CityColumns.HMD_ALT, city.hmdAlt);
		// Serializes the boundary as a JSON-style array, which City.parseBoundary parses back. For
		// example, the values 1 to 8 become "[1.0,2.0,3.0,4.0,5.0,6.0,7.0,8.0]". This needs at
		// least eight elements in boundary.
		StringBuilder sb = new StringBuilder();
		sb.append('[').append(city.boundary[0]).append(',')
				.append(city.boundary[1]).append(',').append(city.boundary[2])
				.append(',').append(city.boundary[3]).append(',')
				.append(city.boundary[4]).append(',').append(city.boundary[5])
				.append(',').append(city.boundary[6]).append(',')
				.append(city.boundary[7]).append(']');
		values.put(CityColumns.BOUNDARY, sb.toString());

		long id = 0;
		ContentResolver resolver = mContext.getContentResolver();

		// String.valueOf turns a null field into the text "null", so a null province, city or
		// region matches only rows that store that literal text.
		String querySelection = CityColumns.PROVINCE + "=? AND "
				+ CityColumns.CITY + "=? AND " + CityColumns.REGION + "=?";
		String[] querySelectionArgs = { String.valueOf(city.province),
				String.valueOf(city.city), String.valueOf(city.region) };

		Cursor cursor = resolver.query(CityromaProvider.TABLE_CITY_INFO_URI,
				new String[] { CityColumns._ID }, querySelection,
				querySelectionArgs, null);
		if (cursor != null) {
			try {
				// If several rows share the key, only the first row's id is used.
				if (cursor.moveToFirst()) {
					id = cursor.getLong(cursor
							.getColumnIndexOrThrow(CityColumns._ID));
				}
			} finally {
				cursor.close();
			}
		}
		// The update overwrites every column in values, including downloaded, with the values in
		// this City object.
		if (id > 0) {
			String updateSelection = CityColumns._ID + "='" + id + "'";
			resolver.update(CityromaProvider.TABLE_CITY_INFO_URI, values,
					updateSelection, null);
		} else {
			// The insert returns the new row's URI, and its numeric last segment becomes the id;
			// for example, a URI ending in /42 gives 42.
			Uri uri = resolver.insert(CityromaProvider.TABLE_CITY_INFO_URI,
					values);
			if (uri != null) {
				String lastPath = uri.getLastPathSegment();
				if (!TextUtils.isEmpty(lastPath)
						&& TextUtils.isDigitsOnly(lastPath)) {
					id = Long.valueOf(lastPath);
				}
			}
		}

		// Returns 0 when the insert returned no URI or its last segment is not all digits.
		return id;

	}
}
