/*
 * Serves two kinds of start request. With the cache action, it downloads a given URL and copies
 * the file into the media cache folder, named by the URL's MD5 hash. Any other action downloads
 * the sound-effect archive, unless a shared-preference flag records an earlier success. The
 * archive is unzipped into the media folder on an AsyncTask, and the flag is set only after the
 * unzip succeeds. Cache downloads and finished extractions end with stopSelfResult(startId), so a
 * request still running keeps the service alive.
 */
package com.autonavi.cityfly.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;
import android.text.TextUtils;

import com.autonavi.angeo.android.http.FileAsyncHttpResponseHandler;
import com.autonavi.cityfly.http.HttpClient;
import com.autonavi.cityfly.utils.MD5Util;
import com.autonavi.cityfly.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpStatus;

/**
 * CityromaService downloads the sound effect archive and extracts it to the
 * media folder, and caches media files on request.
 */
public class CityromaService extends Service {

    private FileAsyncHttpResponseHandler mSEFileHandler;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Synchronized, so overlapping extractions unzip into the media folder one at a time. Any
     * IOException is logged and reported as false.
     */
    private synchronized boolean extract(File file) {
        boolean result;
        try {
            Utils.unzipToFolder(file.getAbsolutePath(), Utils.getMediaFolder()
                    .getAbsolutePath());
            result = true;
        } catch (IOException e) {
            Utils.LogD("SEFile", "Failed when unzip: " + e.getMessage());
            result = false;
        }
        return result;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a restart of the service, does nothing.
        if (intent != null) {
            if ("com.autonavi.cityfly.ACTION_CACHE_MEDIA".equals(intent.getAction())) {
                String url = intent.getStringExtra("media_for_cache");
                cacheMedia(getApplicationContext(), url, startId);
            } else {
                SharedPreferences preferences = getSharedPreferences(
                        "com.autonavi.cityfly", Context.MODE_PRIVATE);
                boolean downloaded = preferences.getBoolean(
                        "soundEffectsDownloaded", false);
                // The flag is written only after a successful unzip, so a failed download or
                // extraction is tried again on the next start.
                if (!downloaded) {
                    mSEFileHandler = new SoundEffectFileHandler(
                            getApplicationContext(), startId);
                    HttpClient.get("samsung/media/sound_effects.zip", null,
                            mSEFileHandler);
                } else {
                    Utils.LogD("CacheMedia",
                            "Sound effects have already been downloaded.");
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void cacheMedia(final Context context, String url,
                            final int startId) {
        // An empty or null URL ends only this start request.
        if (TextUtils.isEmpty(url)) {
            stopSelf(startId);
        } else {
            final File cacheFolder = Utils.getMediaCacheFolder();
            // Naming the file by the URL's MD5 maps repeated requests for one URL to the same
            // cache file.
            String md5 = MD5Util.getStringMD5(url);
            final File cacheFile = new File(cacheFolder, md5);
            HttpClient.getAbs(url, null, new FileAsyncHttpResponseHandler(
                    context) {

                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      Throwable throwable, File file) {
                    stopSelfResult(startId);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers,
                                      File file) {
                    try {
                        Utils.LogD("CacheMedia", "Cache to: " + cacheFile.getAbsolutePath());
                        // The copy goes to a "_temp" sibling first and is renamed when complete,
                        // so the cache name never holds a partly written file.
                        String temp = cacheFile.getAbsolutePath() + "_temp";
                        try (InputStream in = new FileInputStream(file);
                                OutputStream out = new FileOutputStream(temp)) {
                            IOUtils.copy(in, out);
                        }
                        new File(temp).renameTo(cacheFile);
                    } catch (IOException e) {
                        Utils.LogD("CacheMedia", "Error: " + e.getMessage());
                    }

                    // Reached even after an IOException, so this request always ends once the
                    // download has succeeded.
                    stopSelfResult(startId);
                }
            });
        }
    }

    /**
     * Keeps the start id so that the extraction task can stop exactly this request.
     */
    private class SoundEffectFileHandler extends FileAsyncHttpResponseHandler {

        int startId;

        public SoundEffectFileHandler(Context context, int startId) {
            super(context);
            this.startId = startId;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, File file) {
            Utils.LogD("SEFile", "onSuccess.");
            // Only a 200 response that carries a file goes on to extraction.
            if (statusCode == HttpStatus.SC_OK && file != null) {
                ExtractTask extractTask = new ExtractTask(file, startId);
                extractTask.execute();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers,
                              Throwable throwable, File file) {
            Utils.LogD("SEFile", "onFailure: statusCode: " + statusCode +
                    ", Exception: " + throwable.getMessage());
            stopSelf();
        }
    }

    /**
     * Runs the unzip off the main thread. onPostExecute then runs on the main thread, records
     * success with a synchronous commit, and ends its start id whatever the result.
     */
    private class ExtractTask extends AsyncTask<Void, Void, Boolean> {

        File file;

        int startId;

        public ExtractTask(File file, int startId) {
            this.file = file;
            this.startId = startId;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Utils.LogD("SEFile", file.getAbsolutePath());
            return extract(file);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                SharedPreferences preferences = getSharedPreferences(
                        "com.autonavi.cityfly", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("soundEffectsDownloaded", true);
                editor.commit();

            }
            stopSelfResult(startId);
        }

    }

}
