package com.autonavi.cityfly;

import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.util.JsonReader;
import android.widget.Toast;

import com.autonavi.cityfly.fragment.UpdateApkDialogFragment;
import com.autonavi.cityfly.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks a remote JSON endpoint for a newer app build and shows an update dialog when one is due.
 * The URL given to execute is fetched off the main thread and parsed into a RemoteVersionInfo.
 * onPostExecute then compares it with the installed version code held by the application. An
 * IOException during fetch or parse gives a null result, and onPostExecute does nothing with null.
 */
public class CheckVersionAsyncTask extends AsyncTask<String, Void, CheckVersionAsyncTask.RemoteVersionInfo> {
    private static final String TAG = CheckVersionAsyncTask.class.getSimpleName();
    
    public static final String KEY_VERSION_CODE = "versionCode";
    public static final String KEY_IS_FORCE_VERSION = "forcedUpgrade";
    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_APK_URL = "apkUrl";
    
    private final FragmentActivity mContext;
    
    /**
     * When true, a check that finds no newer build shows a toast; when false, it stays silent.
     */
    private boolean needNotifWhenNoUpdate;
    
    public CheckVersionAsyncTask(FragmentActivity context, boolean needNotifWhenNoUpdate) {
        mContext = context;
        this.needNotifWhenNoUpdate = needNotifWhenNoUpdate;
    }

    @Override
    protected RemoteVersionInfo doInBackground(String... params) {
        RemoteVersionInfo remoteVersionInfo = null;
        try {
            // Only the first parameter is used, as the URL.
            remoteVersionInfo = getRemoteVersionInfo(params[0]);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return remoteVersionInfo;
    }
    
    private RemoteVersionInfo getRemoteVersionInfo(String httpUrl) throws IOException {
        InputStream inputStream = null;
        RemoteVersionInfo remoteVersionInfo = null;
        try {
            URL url = new URL(httpUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // The read timeout is 5 s and the connect timeout 8 s. Running past either throws an
            // IOException, which doInBackground turns into null.
            conn.setReadTimeout(5000);
            conn.setConnectTimeout(8000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.connect();
            // The status code is not used here; for error statuses getInputStream throws an
            // IOException, which leads to the same null result.
            conn.getResponseCode();
            inputStream = conn.getInputStream();
            remoteVersionInfo = parseJsonToRemoteVersionInfo(new JsonReader(new InputStreamReader(inputStream, "UTF-8")));
        } finally {
            // Closing in finally releases the stream even when parsing throws.
            if (inputStream != null) {
                inputStream.close();
            }
        }
        return remoteVersionInfo;
    }
    
    /**
     * Expects one top-level object. Unknown keys are skipped, and missing keys keep the defaults
     * 0, false and null. For example, {"versionCode":3} yields version 3, not forced, with no
     * description or URL.
     */
    private RemoteVersionInfo parseJsonToRemoteVersionInfo(JsonReader reader) throws IOException {
        int versionCode = 0;
        boolean isForceVersion = false;
        String description = null;
        String apkUrl = null;
        String keyStr = null;
        
        reader.beginObject();
        while(reader.hasNext()) {
            keyStr = reader.nextName();
            if (keyStr.equals(KEY_VERSION_CODE)) {
                versionCode = reader.nextInt();
            } else if (keyStr.equals(KEY_IS_FORCE_VERSION)) {
                isForceVersion = reader.nextBoolean();
            } else if (keyStr.equals(KEY_DESCRIPTION)) {
                description = reader.nextString();
            } else if (keyStr.equals(KEY_APK_URL)) {
                apkUrl = reader.nextString();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return new RemoteVersionInfo(versionCode, isForceVersion, description, apkUrl);
    }
    
    @Override
    protected void onPostExecute(RemoteVersionInfo remoteVersionInfo) {
        CityromaApplication app = (CityromaApplication)mContext.getApplication();
        Utils.LogD("CheckVer", "RemoteVersionInfo: " + remoteVersionInfo);
        if (remoteVersionInfo != null && app != null) {
            int curVersionCode = app.getVersionCode();
            // An update needs a strictly greater remote code. A reply without versionCode parses
            // as 0, so it falls into the no-update branch.
            if (curVersionCode < remoteVersionInfo.versionCode) {
                // A forced update always shows. Otherwise the dialog waits until
                // overUpdateInterval reports more than three days since the stored time. Example:
                // installed 2, remote 3, not forced, one day elapsed gives no dialog and no toast.
                if (remoteVersionInfo.isForceVersion || app.overUpdateInterval()) {
                    UpdateApkDialogFragment updateAppDialogFragment
                    = UpdateApkDialogFragment.newInstance(remoteVersionInfo.isForceVersion, remoteVersionInfo.description, remoteVersionInfo.apkUrl);
                    // Not cancelable, so back presses and outside taps cannot dismiss the dialog.
                    updateAppDialogFragment.setCancelable(false);
                    // the user may have left the list: the dialog then shows on return
                    mContext.getSupportFragmentManager().beginTransaction()
                            .add(updateAppDialogFragment, "update app").commitAllowingStateLoss();
                }
            } else {
                if (needNotifWhenNoUpdate) {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.no_update),
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    
    /**
     * Plain holder for the parsed reply; the outer class reads its private fields directly.
     */
    static final class RemoteVersionInfo {
        private int versionCode;
        private boolean isForceVersion;
        private String description;
        private String apkUrl;
        
        public RemoteVersionInfo(int versionCode, boolean isForceVersion, String description,
                String apkUrl) {
            super();
            this.versionCode = versionCode;
            this.isForceVersion = isForceVersion;
            this.description = description;
            this.apkUrl = apkUrl;
        }

        @Override
        public String toString() {
            // Used by the debug log in onPostExecute.
            return "RemoteVersionInfo [versionCode=" + versionCode + ", isForceVersion="
                    + isForceVersion + ", description=" + description + ", apkUrl=" + apkUrl + "]";
        }
    }
}
