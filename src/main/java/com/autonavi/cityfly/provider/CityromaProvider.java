/*
 * Serves the single city_info table of cityroma.db through the ContentProvider calls. onCreate
 * only builds the helper; the database is opened, and the table created, by the first query,
 * insert, delete or update. Each call passes the caller's projection, selection, values and sort
 * order straight to SQLiteDatabase and works on city_info whatever the URI.
 */
package com.autonavi.cityfly.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.autonavi.cityfly.provider.CityromaORM.CityColumns;

/**
 * The city table behind CityromaORM, with the columns of CityromaORM.CityColumns.
 */
public class CityromaProvider extends ContentProvider {

	public static final String AUTHORITY = "com.autonavi.cityfly.provider";

	public static final String TABLE_CITY_INFO = "city_info";

	public static final Uri TABLE_CITY_INFO_URI = Uri.parse("content://" + AUTHORITY + "/"
			+ TABLE_CITY_INFO);

	private static final String DATABASE_NAME = "cityroma.db";

	private static final int DATABASE_VERSION = 1;

	/**
	 * Set in onCreate, which Android calls before any other provider method; SQLiteOpenHelper
	 * keeps the opened database and hands it out again.
	 */
	private SQLiteOpenHelper mHelper;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only when the database file is first created, so a database made earlier keeps
			// the columns it was made with; onUpgrade leaves the schema untouched.
			db.execSQL("CREATE TABLE " + TABLE_CITY_INFO + " ("
					+ CityColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ CityColumns.PROVINCE + " TEXT, " + CityColumns.CITY + " TEXT, "
					+ CityColumns.REGION + " TEXT, " + CityColumns.PHOTO_URL + " TEXT, "
					+ CityColumns.DESCRIPTION + " TEXT, " + CityColumns.RANK + " INTEGER, "
					+ CityColumns.NEW + " INTEGER, " + CityColumns.DOWNLOADED + " INTEGER, "
					+ CityColumns.DATA + " TEXT, " + CityColumns.FILENAME + " TEXT, "
					+ CityColumns.PHOTO_3D_URL + " TEXT, " + CityColumns.NAME_LOGO_CN + " TEXT, "
					+ CityColumns.NAME_LOGO_EN + " TEXT, " + CityColumns.DESC_EN + " TEXT, "
					+ CityColumns.BG_MUSIC + " TEXT, " + CityColumns.INTRODUCE_VOICE_CN + " TEXT, "
					+ CityColumns.INTRODUCE_VOICE_EN + " TEXT, " + CityColumns.GUIDE_VOICES + " TEXT, "
					+ CityColumns.LON + " REAL, " + CityColumns.LAT + " REAL, "
					+ CityColumns.ALT + " REAL, " + CityColumns.HEADING + " REAL, "
					+ CityColumns.PITCH + " REAL, " + CityColumns.ROLL + " REAL, "
					+ CityColumns.ROUTE_FILE + " TEXT, " + CityColumns.SEG_FILE + " TEXT, "
					+ CityColumns.BOX_FILE + " TEXT, " + CityColumns.MIN_ELEVATION + " REAL, "
					+ CityColumns.MAX_ELEVATION + " REAL, " + CityColumns.BOUNDARY + " TEXT, "
					+ CityColumns.HMD_ALT + " REAL)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	@Override
	public boolean onCreate() {
		mHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		// A null projection returns every column; grouping and having are always null here.
		return mHelper.getReadableDatabase().query(TABLE_CITY_INFO, projection, selection,
				selectionArgs, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		// Every URI reports the same directory type, built from the authority and the table name.
		return "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + TABLE_CITY_INFO;
	}

	/**
	 * Returns the new row's URI, its id last, or null when the row could not be inserted.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// SQLiteDatabase.insert returns -1 instead of throwing when the row cannot go in;
		// otherwise a new row id of 7 gives TABLE_CITY_INFO_URI with /7 appended.
		long id = mHelper.getWritableDatabase().insert(TABLE_CITY_INFO, null, values);
		return id < 0 ? null : ContentUris.withAppendedId(TABLE_CITY_INFO_URI, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Returns the number of rows removed; a null selection removes every city.
		return mHelper.getWritableDatabase().delete(TABLE_CITY_INFO, selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Returns the number of rows changed; a null selection changes every row.
		return mHelper.getWritableDatabase().update(TABLE_CITY_INFO, values, selection,
				selectionArgs);
	}
}
