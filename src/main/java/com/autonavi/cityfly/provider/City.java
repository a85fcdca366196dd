/*
 * Holds one city's metadata and converts it between forms: a Parcel, a database row read through
 * CityromaORM's column names, and the server's JSON response. These are the city's names, media
 * URLs, camera pose, data file names, elevation range and an eight-value boundary. writeToParcel
 * and CREATOR must handle fields in exactly the same order. The cursor and JSON list builders drop
 * any entry that fails to parse instead of failing the whole list. The boundary parsers always
 * return eight values, with zeros when the source is missing, short or malformed.
 */
package com.autonavi.cityfly.provider;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.autonavi.cityfly.CityromaApplication;
import com.autonavi.cityfly.provider.CityromaORM.CityColumns;
import com.autonavi.cityfly.utils.ConfigUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class City implements Parcelable {

	private static final String TAG = City.class.getSimpleName();

	public long id;

	public String province;

	public String city;

	public String region;

	public String photoUrl;

	public int rank;

	public boolean isNew;

	public String description;

	/**
	 * Stored as 0 or 1 in the database; the JSON builder never sets it, so cities built from JSON
	 * start with false.
	 */
	public boolean isDownloaded;

	public String data;

	public String filename;

	public String photo3DUrl;

	public String nameLogoCn;

	public String nameLogoEn;

	public String descEn;

	public String backgroundMusic;

	public String introduceVoiceCn;

	public String introduceVoiceEn;

	public String guideVoices;

	public double lon;

	public double lat;

	public double alt;

	public double heading;

	public double pitch;

	public double roll;

	public String routeFile;

	public String segFile;

	public String boxFile;

	public double minElevation;

	public double maxElevation;

	public double hmdAlt;

	/**
	 * Exactly eight values. CityromaORM.save stores them as text such as "[1.0,2.0,...]", and
	 * parseBoundary reads them back; readDoubleArray in CREATOR also needs this length.
	 */
	public double[] boundary = new double[8];

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Order here is the wire format: description comes after filename, not where it is declared,
	 * and createFromParcel must read in the same order. Booleans are written as single bytes, 1 or
	 * 0.
	 */
	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeLong(id);
		parcel.writeString(province);
		parcel.writeString(city);
		parcel.writeString(region);
		parcel.writeString(photoUrl);
		parcel.writeInt(rank);
		parcel.writeByte((byte) (isNew ? 1 : 0));
		parcel.writeByte((byte) (isDownloaded ? 1 : 0));
		parcel.writeString(data);
		parcel.writeString(filename);
		parcel.writeString(description);
		parcel.writeString(photo3DUrl);
		parcel.writeString(nameLogoCn);
		parcel.writeString(nameLogoEn);
		parcel.writeString(descEn);
		parcel.writeString(backgroundMusic);
		parcel.writeString(introduceVoiceCn);
		parcel.writeString(introduceVoiceEn);
		parcel.writeString(guideVoices);
		parcel.writeDouble(lon);
		parcel.writeDouble(lat);
		parcel.writeDouble(alt);
		parcel.writeDouble(heading);
		parcel.writeDouble(pitch);
		parcel.writeDouble(roll);
		parcel.writeString(routeFile);
		parcel.writeString(segFile);
		parcel.writeString(boxFile);
		parcel.writeDouble(minElevation);
		parcel.writeDouble(maxElevation);
		parcel.writeDouble(hmdAlt);
		parcel.writeDoubleArray(boundary);

	}

	public static final Creator<City> CREATOR = new Creator<City>() {
		@Override
		public City createFromParcel(Parcel source) {
			City city = new City();
			city.id = source.readLong();
			city.province = source.readString();
			city.city = source.readString();
			city.region = source.readString();
			city.photoUrl = source.readString();
			city.rank = source.readInt();
			city.isNew = (source.readByte() != 0);
			city.isDownloaded = (source.readByte() != 0);
			city.data = source.readString();
			city.filename = source.readString();
			city.description = source.readString();
			city.photo3DUrl = source.readString();
			city.nameLogoCn = source.readString();
			city.nameLogoEn = source.readString();
			city.descEn = source.readString();
			city.backgroundMusic = source.readString();
			city.introduceVoiceCn = source.readString();
			city.introduceVoiceEn = source.readString();
			city.guideVoices = source.readString();
			city.lon = source.readDouble();
			city.lat = source.readDouble();
			city.alt = source.readDouble();
			city.heading = source.readDouble();
			city.pitch = source.readDouble();
			city.roll = source.readDouble();
			city.routeFile = source.readString();
			city.segFile = source.readString();
			city.boxFile = source.readString();
			city.minElevation = source.readDouble();
			city.maxElevation = source.readDouble();
			city.hmdAlt = source.readDouble();
			// Fills the existing eight-element array in place; Parcel.readDoubleArray throws if
			// the parceled length differs from the array's length.
			source.readDoubleArray(city.boundary);
			return city;
		}

		@Override
		public City[] newArray(int size) {
			return new City[size];
		}
	};

	/**
	 * Reads the cursor's current row by column name, so the cursor must already be on a row. Any
	 * exception, such as getColumnIndexOrThrow failing on a column missing from the projection,
	 * returns null so the caller skips the row.
	 */
	private static City createFromCursor(Cursor cursor) {
		City city = null;
		try {
			city = new City();
			city.id = cursor.getLong(cursor
					.getColumnIndexOrThrow(CityColumns._ID));
			city.province = cursor.getString(cursor
					.getColumnIndexOrThrow(CityColumns.PROVINCE));
			city.city = cursor.getString(cursor
					.getColumnIndexOrThrow(CityColumns.CITY));
			city.region = cursor.getString(cursor
					.getColumnIndexOrThrow(CityColumns.REGION));
			city.photoUrl = cursor.getString(cursor
					.getColumnIndexOrThrow(CityColumns.PHOTO_URL));
			city.description = cursor.getString(cursor
					.getColumnIndexOrThrow(CityColumns.DESCRIPTION));
			city.rank = cursor.getInt(cursor
					.getColumnIndexOrThrow(CityColumns.RANK));
			// Stored as an integer; only exactly 1 counts as true.
			city.isNew = (cursor.getInt(cursor
					.getColumnIndexOrThrow(CityColumns.NEW)) == 1);
			city.isDownloaded = (cursor.getInt(cursor
					.getColumnIndexOrThrow(CityColumns.DOWNLOADED)) == 1);
			city.data = cursor.getString(cursor
					.getColumnIndexOrThrow(CityColumns.DATA));
			city.filename = cursor.getString(cursor
					.getColumnIndexOrThrow(CityColumns.FILENAME));
			city.photo3DUrl = cursor.getString(cursor
					.getColumnIndexOrThrow(CityColumns.PHOTO_3D_URL));
			city.nameLogoCn = cursor.getString(cursor
					.getColumnIndexOrThrow(CityColumns.NAME_LOGO_CN));
			city.nameLogoEn = cursor.getString(cursor
					.getColumnIndexOrThrow(CityColumns.NAME_LOGO_EN));
			city.descEn = cursor.getString(cursor
					.getColumnIndexOrThrow(CityColumns.DESC_EN));
			city.backgroundMusic = cursor.getString(cursor
					.getColumnIndexOrThrow(CityColumns.BG_MUSIC));
			city.introduceVoiceCn = cursor.getString(cursor
					.getColumnIndexOrThrow(CityColumns.INTRODUCE_VOICE_CN));
			city.introduceVoiceEn = cursor.getString(cursor
					.getColumnIndexOrThrow(CityColumns.INTRODUCE_VOICE_EN));
			city.guideVoices = cursor.getString(cursor
					.getColumnIndexOrThrow(CityColumns.GUIDE_VOICES));
			city.lon = cursor.getDouble(cursor
					.getColumnIndexOrThrow(CityColumns.LON));
			city.lat = cursor.getDouble(cursor
					.getColumnIndexOrThrow(CityColumns.LAT));
			city.alt = cursor.getDouble(cursor
					.getColumnIndexOrThrow(CityColumns.ALT));
			city.heading = cursor.getDouble(cursor
					.getColumnIndexOrThrow(CityColumns.HEADING));
			city.pitch = cursor.getDouble(cursor
					.getColumnIndexOrThrow(CityColumns.PITCH));
			city.roll = cursor.getDouble(cursor
					.getColumnIndexOrThrow(CityColumns.ROLL));
			city.routeFile = cursor.getString(cursor
					.getColumnIndexOrThrow(CityColumns.ROUTE_FILE));
			city.segFile = cursor.getString(cursor
					.getColumnIndexOrThrow(CityColumns.SEG_FILE));
			city.boxFile = cursor.getString(cursor
					.getColumnIndexOrThrow(CityColumns.BOX_FILE));
			city.minElevation = cursor.getDouble(cursor
					.getColumnIndexOrThrow(CityColumns.MIN_ELEVATION));
			city.maxElevation = cursor.getDouble(cursor
					.getColumnIndexOrThrow(CityColumns.MAX_ELEVATION));
			city.hmdAlt = cursor.getDouble(cursor
					.getColumnIndexOrThrow(CityColumns.HMD_ALT));
			city.boundary = City
					.parseBoundary(cursor.getString(cursor
							.getColumnIndexOrThrow(CityColumns.BOUNDARY)));
		} catch (Exception e) {
			city = null;
		}
		return city;
	}

	/**
	 * Text that is not a JSON array is caught and yields eight zeros. For example,
	 * "[1,2,3,4,5,6,7,8]" yields those eight values.
	 */
	private static double[] parseBoundary(String response) {
		double[] boundary = new double[8];
		Arrays.fill(boundary, 0);
		try {
			JSONArray ja = new JSONArray(response);
			boundary = parseBoundary(ja);
		} catch (JSONException e) {
		}
		return boundary;
	}

	/**
	 * An array with fewer than eight entries yields all zeros, not a partial fill; for example,
	 * [1,2,3] gives eight zeros. Entries past the eighth are ignored, and an entry that cannot
	 * convert to a number becomes 0 through optDouble's fallback.
	 */
	private static double[] parseBoundary(JSONArray ja) {
		double[] boundary = new double[8];
		Arrays.fill(boundary, 0);
		if (ja != null && ja.length() >= 8) {
			for (int j = 0; j < 8; j++) {
				boundary[j] = ja.optDouble(j, 0);
			}
		}
		return boundary;
	}

	/**
	 * Consumes the cursor and always closes it in the finally block, so the caller must not use it
	 * afterwards. A null cursor gives an empty list.
	 */
	public static List<City> createListFromCursor(Cursor cursor) {
		List<City> list = new ArrayList<City>();
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					City city = City.createFromCursor(cursor);
					if (city != null) {
						list.add(city);
					}
				}
			} finally {
				cursor.close();
			}
		}
		return list;
	}

	/**
	 * Reads the "CityInfo" array, and a missing array gives an empty list. Each element is parsed
	 * on its own, so one that throws (for example a non-object element, where jc is null) is
	 * skipped and the rest are still added. id stays 0 and isDownloaded stays false, since only
	 * the database supplies them. Missing keys give "" for strings, 0 for rank, false for isNew
	 * and NaN for doubles, following org.json's opt methods.
	 */
	public static List<City> createListFromJson(JSONObject response) {
		List<City> list = new ArrayList<City>();
		JSONArray ja = response.optJSONArray("CityInfo");
		Context context = CityromaApplication.getInstance();
		if (ja != null) {
			for (int i = 0; i < ja.length(); i++) {
				try {
					City city = new City();
					JSONObject jc = ja.optJSONObject(i);
					city.province = jc.optString("province");
					city.city = jc.optString("city");
					city.region = jc.optString("region");
					// Image and voice fields pass through ConfigUtils.getAbsoluteUrl, while
					// backgroundMusic and the file-name fields are stored as received.
					city.photoUrl = ConfigUtils.getAbsoluteUrl(context,
							jc.optString("photoUrl"));
					city.rank = jc.optInt("rank");
					city.isNew = jc.optBoolean("isNew");
					city.data = jc.optString("data");
					city.filename = jc.optString("filename");
					city.description = jc.optString("description");
					city.photo3DUrl = ConfigUtils.getAbsoluteUrl(context,
							jc.optString("photo3DUrl"));
					city.nameLogoCn = ConfigUtils.getAbsoluteUrl(context,
							jc.optString("nameLogoCn"));
					city.nameLogoEn = ConfigUtils.getAbsoluteUrl(context,
							jc.optString("nameLogoEn"));
					city.descEn = jc.optString("descEn");
					city.backgroundMusic = jc.optString("backgroundMusic");
					city.introduceVoiceCn = ConfigUtils.getAbsoluteUrl(context,
							jc.optString("introduceVoiceCn"));
					city.introduceVoiceEn = ConfigUtils.getAbsoluteUrl(context,
							jc.optString("introduceVoiceEn"));
					city.guideVoices = ConfigUtils.getAbsoluteUrl(context,
							jc.optString("guideVoices"));
					city.lon = jc.optDouble("lon");
					city.lat = jc.optDouble("lat");
					city.alt = jc.optDouble("alt");
					city.heading = jc.optDouble("heading");
					city.pitch = jc.optDouble("pitch");
					city.roll = jc.optDouble("roll");
					city.routeFile = jc.optString("routeFile");
					city.segFile = jc.optString("segFile");
					city.boxFile = jc.optString("boxFile");
					city.minElevation = jc.optDouble("minElevation");
					city.maxElevation = jc.optDouble("maxElevation");
					city.hmdAlt = jc.optDouble("hmdAlt");
					city.boundary = City.parseBoundary(jc
							.optJSONArray("boundary"));
					list.add(city);
				} catch (Exception e) {
				}
			}
		}
		return list;
	}

	/**
	 * Lists only identity, rank and status fields; coordinates, media and boundary are left out.
	 */
	@Override
	public String toString() {
		return "City [id=" + id + ", province=" + province + ", city=" + city
				+ ", region=" + region + ", photoUrl=" + photoUrl + ", rank="
				+ rank + ", isNew=" + isNew + ", isDownloaded=" + isDownloaded
				+ ", data=" + data + ", filename=" + filename
				+ ", description=" + description + "]";
	}

}
