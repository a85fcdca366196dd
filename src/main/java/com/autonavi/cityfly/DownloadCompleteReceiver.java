/*
 * Reacts to a download-complete broadcast by opening a view intent for the downloaded file. It
 * does this only when the finished download's id equals the one saved under apkDownload in
 * appPreferences and the download has a file.
 */
package com.autonavi.cityfly;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class DownloadCompleteReceiver extends BroadcastReceiver {
	
	public final static String KEY_APK_DOWNLOAD = "apkDownload";

	@Override
	public void onReceive(Context context, Intent intent) {
		// get complete download id
		long completeDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

		DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

		// get download id from preference
		SharedPreferences pref = context.getSharedPreferences(
				"appPreferences", Context.MODE_PRIVATE);
		
		// The broadcast extra defaults to -1 and the stored id defaults to 0, so a broadcast
		// without an id can never match an unset preference.
		long apkDownloadId = pref.getLong(KEY_APK_DOWNLOAD, 0);
		
		// apk is downloaded, install it; a failed download has no file
		Uri apk = completeDownloadId == apkDownloadId
				? dm.getUriForDownloadedFile(completeDownloadId) : null;
		if (apk != null) {

			Intent install = new Intent(Intent.ACTION_VIEW);
			install.setDataAndType(apk,
					dm.getMimeTypeForDownloadedFile(completeDownloadId));
			// NEW_TASK is needed because the receiver's context is not an activity.
			install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			context.startActivity(install);

		}
	}
}
