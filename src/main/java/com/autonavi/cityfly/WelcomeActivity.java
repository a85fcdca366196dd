/*
 * Shows a splash screen while a background task copies the "angeo3d" assets to external storage
 * once, then records that in the "appPreferences" file. While it copies, on first entry only, it
 * shows copying labels. After the task, if storage was unavailable, a dialog lets the user only
 * exit the app. Otherwise, after a two second delay, it opens the guide on first entry or the city
 * list, and it starts the background service at once. HMD connect and disconnect callbacks choose
 * between the phone layout and the stereo layout, and both stay hidden until one of them arrives.
 */
package com.autonavi.cityfly;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.autonavi.angeo.GoldEarthLib;
import com.autonavi.cityfly.service.CityromaService;
import com.autonavi.cityfly.utils.UsageHelper;
import com.autonavi.cityfly.utils.Utils;

public class WelcomeActivity extends BaseActivity {
    private static final String TAG = WelcomeActivity.class.getSimpleName();
    /**
     * Delay in milliseconds between the end of the copy task and the launch of the next screen;
     * 2000 is two seconds.
     */
    private static final long WELCOME_ACTIVITY_KEEP_TIME = 2000;

    /** Label of copying file for normal view */
    private TextView mCopyLabel;
    /** Label of copying file for 3D left view */
    private TextView mCopyLabel3DLeft;
    /** Label of copying file for 3D right view */
    private TextView mCopyLabel3DRight;

    /**
     * Holders of the phone and stereo layouts; setHMDModeEnabled makes exactly one of them
     * visible.
     */
    private View mNorContainer;
    private View mStereoContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        mCopyLabel = (TextView) findViewById(R.id.label_copying_files_normal);
        mCopyLabel3DLeft = (TextView) findViewById(R.id.label_copying_files);
        mCopyLabel3DRight = (TextView) findViewById(R.id.label_copying_files_3d);

        mNorContainer = findViewById(R.id.normal_view_container);
        // Both layouts start hidden so that neither shows until an HMD callback picks one.
        mNorContainer.setVisibility(View.GONE);
        mStereoContainer = findViewById(R.id.stereo_view_container);
        mStereoContainer.setVisibility(View.GONE);

        Utils.LogD(TAG, "ONLY_3D: false");

        // The copy runs off the UI thread; only onPreExecute and onPostExecute touch the views.
        CheckFirstRunTask task = new CheckFirstRunTask();
        task.execute();

        UsageHelper.logUsage("launch");
    }

    @Override
    protected void onResume() {
        // Closes any running HMD session before starting a new one, so each resume begins a fresh
        // session.
        GoldEarthLib.HMDClose();
        GoldEarthLib.HMDStart();
        super.onResume();

    }

    /**
     * Back is ignored, so the user cannot leave the splash while the copy or the delayed launch is
     * pending.
     */
    @Override
    public void onBackPressed() {
        // Nothing
    }

    @Override
    protected void onHMDConnected() {
        // mIsHmdMode is inherited from BaseActivity; it is set before the layout switch is posted.
        mIsHmdMode = true;
        setHMDModeEnabled(true);
    }

    @Override
    protected void onHMDDisconnected() {
        mIsHmdMode = false;
        setHMDModeEnabled(false);
    }

    /**
     * Posts the switch to the UI thread, so callers on any thread may use it; each switch also
     * logs "hmd" or "phone".
     */
    private void setHMDModeEnabled(final boolean enabled) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (enabled) {
                    mNorContainer.setVisibility(View.GONE);
                    mStereoContainer.setVisibility(View.VISIBLE);
                    UsageHelper.logUsage("hmd");
                } else {
                    mNorContainer.setVisibility(View.VISIBLE);
                    mStereoContainer.setVisibility(View.GONE);
                    UsageHelper.logUsage("phone");
                }
            }
        });
    }

    /**
     * The dialog cannot be cancelled, so its only button, which finishes this screen and exits the
     * application, is the only way out.
     */
    private void showNoEnoughtStorageDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.no_enough_storage_dialog_title).setCancelable(false)
                .setMessage(R.string.no_enough_storage_dialog_msg)
                .setPositiveButton(R.string.no_enough_storage_dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                        CityromaApplication.getInstance().exit();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Yields true when the assets were already copied or have just been copied, and false only
     * when external storage is not available.
     */
    private class CheckFirstRunTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            // The labels appear only on first entry; on later launches the copy is usually already
            // done.
            if (CityromaApplication.getInstance().isFirstTimeEnter()) {
                mCopyLabel.setVisibility(View.VISIBLE);
                mCopyLabel3DLeft.setVisibility(View.VISIBLE);
                mCopyLabel3DRight.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Copy angeo3d from assets to sdcard
            if (!CityromaApplication.getInstance().isCopiedAssets()) {
                // check sdcard
                // return false if not enough space
                if (!Utils.checkExternalStorageAvailable()) {
                    // Nothing is copied and no flag is written, so the next launch tries again.
                    return false;
                }

                // The flag is written only after copyAsset returns, so a copy cut short is redone
                // on the next launch.
                Utils.copyAsset(WelcomeActivity.this, "angeo3d");
                SharedPreferences sp = getSharedPreferences("appPreferences",
                        MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("isCopiedAssets", true);
                // commit writes synchronously, which is fine here because this runs on the
                // background thread.
                editor.commit();
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Utils.LogD(TAG, "Result: " + result);
            // Configuration is loaded whatever the result, before the dialog or the delayed
            // launch.
            CityromaApplication.getInstance().getConfigurationData();

            // The labels are hidden on both outcomes, since the copy is over either way.
            mCopyLabel.setVisibility(View.GONE);
            mCopyLabel3DLeft.setVisibility(View.GONE);
            mCopyLabel3DRight.setVisibility(View.GONE);

            if (!result) {
                showNoEnoughtStorageDialog();
            } else {
                // onPostExecute runs on the UI thread, so this Handler posts to the main looper
                // and the launch runs there after WELCOME_ACTIVITY_KEEP_TIME.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        CityromaApplication app = (CityromaApplication) getApplication();
                        // First entry goes to GuideActivity and later entries go to
                        // CityListActivity; finish removes the splash from the back stack.
                        if (app.isFirstTimeEnter()) {
                            startActivity(new Intent(WelcomeActivity.this.getBaseContext(),
                                    GuideActivity.class));
                        } else {
                            startActivity(new Intent(WelcomeActivity.this.getBaseContext(),
                                    CityListActivity.class));
                        }
                        finish();
                    }
                }, WELCOME_ACTIVITY_KEEP_TIME);

                // The service starts straight away rather than after the two second delay.
                Intent intent = new Intent(WelcomeActivity.this, CityromaService.class);
                startService(intent);
            }
        }
    }
}
