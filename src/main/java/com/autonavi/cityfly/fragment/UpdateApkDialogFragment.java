/*
 * Shows an update prompt whose text, target APK URL and forced flag come from the arguments that
 * newInstance stores. Accepting queues the APK with the system DownloadManager and saves the
 * returned download id in the "appPreferences" shared preferences under "apkDownload". A forced
 * upgrade has no cancel button, and the app exits after queuing. The key strings written in
 * newInstance must match the ones read in onCreateDialog.
 */
package com.autonavi.cityfly.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.autonavi.cityfly.CityromaApplication;
import com.autonavi.cityfly.R;

public class UpdateApkDialogFragment extends DialogFragment {

	private static final String TAG = UpdateApkDialogFragment.class.getSimpleName();

	/**
	 * Values travel in the argument Bundle rather than in fields, so a re-created fragment can
	 * still rebuild the dialog from getArguments().
	 */
	public static UpdateApkDialogFragment newInstance(
			boolean isForceVersion, String message, String apkUrl) {
		UpdateApkDialogFragment f = new UpdateApkDialogFragment();

		Bundle args = new Bundle();
		args.putBoolean("forcedUpgrade", isForceVersion);
		args.putString("description", message);
		args.putString("apkUrl", apkUrl);
		f.setArguments(args);

		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Bundle args = getArguments();

		final boolean isForceVersion = args.getBoolean("forcedUpgrade");
		String message = args.getString("description");
		final String apkUrl = args.getString("apkUrl");
		// use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.update_app_dialog_title)
				.setMessage(message)
				.setPositiveButton(R.string.update,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								DownloadManager dm = (DownloadManager) getActivity()
										.getSystemService(
												Context.DOWNLOAD_SERVICE);
								Uri uri = Uri.parse(apkUrl);
								DownloadManager.Request request = new DownloadManager.Request(
										uri);
								// download over Wi-Fi only
								request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
								// The file is saved under the public external folder "Cityroma"
								// and named after the URL's last path segment; for example, a URL
								// ending in /app-2.apk is saved as app-2.apk.
								request.setDestinationInExternalPublicDir(
										"Cityroma",
										uri.getLastPathSegment());

								request.setMimeType("application/vnd.android.package-archive");
								SharedPreferences.Editor appPrefEditor = getActivity()
										.getSharedPreferences("appPreferences",
												Context.MODE_PRIVATE).edit();
								// enqueue returns the download id, which is stored so other code
								// can match the finished download; commit writes synchronously
								// before a possible exit below.
								appPrefEditor.putLong("apkDownload",
										dm.enqueue(request));
								appPrefEditor.commit();
								// A forced upgrade closes the app right after queuing, so the old
								// version cannot keep running.
								if (isForceVersion) {
									CityromaApplication.getInstance().exit();
								}
							}
						});
		// Only optional upgrades get a cancel button; its listener does nothing beyond letting the
		// dialog close.
		if (!isForceVersion) {
			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// User cancelled the dialog
						}
					});
		}
		// Create the AlertDialog object and return it
		return builder.create();
	}
}
