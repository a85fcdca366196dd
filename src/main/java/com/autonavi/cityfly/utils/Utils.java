package com.autonavi.cityfly.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

/**
 * Storage layout, under the external storage folder "angeo3d" that the assets are copied to:
 * data.xml; config/ (volume.json and one folder per city, named by the lowercased city name,
 * which is also the city's segFile); media/ (the sound effects); cache/media and cache/images.
 */
public class Utils {

	private static final String TAG = Utils.class.getSimpleName();

	/** Room that the first-run copy and the downloads need on external storage. */
	private static final long MIN_FREE_SPACE = 20 * 1024 * 1024;

	private static final String STORAGE_FOLDER = "angeo3d";

	public static void LogD(String tag, String msg) {
		Log.d(tag, msg);
	}

	private static File folder(File parent, String name) {
		File folder = new File(parent, name);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		return folder;
	}

	public static File getStorage() {
		return folder(Environment.getExternalStorageDirectory(), STORAGE_FOLDER);
	}

	public static File getConfigFolder() {
		return folder(getStorage(), "config");
	}

	public static File getCityConfigFolder(String name) {
		return folder(getConfigFolder(), name);
	}

	public static File getMediaFolder() {
		return folder(getStorage(), "media");
	}

	public static File getMediaCacheFolder() {
		return folder(getStorage(), "cache/media");
	}

	public static File getImageCacheDir() {
		return folder(getStorage(), "cache/images");
	}

	/**
	 * False when external storage is not mounted or has too little room.
	 */
	public static boolean checkExternalStorageAvailable() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return false;
		}
		return Environment.getExternalStorageDirectory().getUsableSpace() >= MIN_FREE_SPACE;
	}

	/**
	 * Copies the assets folder, with everything below it, to the same path on external storage,
	 * so that "angeo3d" lands in getStorage().
	 */
	public static void copyAsset(Context context, String folder) {
		AssetManager assets = context.getAssets();
		try {
			String[] children = assets.list(folder);
			File target = new File(Environment.getExternalStorageDirectory(), folder);
			if (children == null || children.length == 0) {
				try (InputStream in = assets.open(folder);
						OutputStream out = new FileOutputStream(target)) {
					IOUtils.copy(in, out);
				}
			} else {
				target.mkdirs();
				for (String child : children) {
					copyAsset(context, folder + "/" + child);
				}
			}
		} catch (IOException e) {
			LogD(TAG, "copyAsset failed: " + folder + ", " + e.getMessage());
		}
	}

	public static void toast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static boolean isChinese() {
		return Locale.CHINESE.getLanguage().equals(Locale.getDefault().getLanguage());
	}

	public static boolean IsMobileNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	public static void clearImageView(ImageView imageView) {
		if (imageView != null) {
			imageView.setImageDrawable(null);
		}
	}

	/**
	 * Extracts every entry of the zip file below the folder, keeping the entries' paths.
	 */
	public static void unzipToFolder(String zipPath, String folderPath) throws IOException {
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipPath))) {
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				File file = new File(folderPath, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					file.getParentFile().mkdirs();
					try (OutputStream out = new FileOutputStream(file)) {
						IOUtils.copy(zip, out);
					}
				}
			}
		}
	}
}
