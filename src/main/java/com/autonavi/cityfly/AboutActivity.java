/*
 * Shows the About screen in one of two layouts, picked from BaseActivity's HMD callbacks rather
 * than at creation. onCreate only caches the action bar, and no content view is set until the
 * first state callback arrives. That callback comes on the first poll after resume, because
 * BaseActivity starts from an unknown state. Both callbacks run on the polling thread, so each
 * moves to the UI thread before touching views.
 */
package com.autonavi.cityfly;

import android.app.ActionBar;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.autonavi.cityfly.utils.UsageHelper;

public class AboutActivity extends BaseActivity {
    private ActionBar mActionBar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached here so that the callbacks can hide or show the bar after swapping layouts.
        mActionBar = getActionBar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
        // The up arrow enabled in the phone layout lands here and closes the screen.
        case android.R.id.home:
            finish();
            ret = true;
            break;
        default:
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    protected void onHMDConnected() {
        runOnUiThread(new Runnable() {
            public void run() {
                UsageHelper.logUsage("hmd");
                Log.e("AboutActivity", "onHMDConnected");
                // Replacing the content view discards the previous layout, so its views must be
                // looked up again after every switch.
                setContentView(R.layout.activity_about_hmd);
                mActionBar.hide();
                
                View leftLayout = findViewById(R.id.about_layout_left);
                leftLayout.setPadding(0, 0, 0, 0);
                
                View rightLayout = findViewById(R.id.about_layout_right);
                rightLayout.setPadding(0, 0, 0, 0);
            }
        });
    }


    @Override
    protected void onHMDDisconnected() {
        runOnUiThread(new Runnable() {
            public void run() {
                UsageHelper.logUsage("phone");
                Log.e("AboutActivity", "onHMDDisconnected");
                setContentView(R.layout.activity_about_normal);
                mActionBar.show();
                // The title is hidden while home and up stay visible, so the bar shows only the
                // back arrow.
                mActionBar.setDisplayShowTitleEnabled(false);
                mActionBar.setDisplayHomeAsUpEnabled(true);
                mActionBar.setDisplayShowHomeEnabled(true);
                
                TextView dataProvider = ((TextView)findViewById(R.id.about_data_provider));
                // LinkMovementMethod makes links in this text respond to taps, and the next two
                // lines do the same for the audio credit and website lines.
                dataProvider.setMovementMethod(LinkMovementMethod.getInstance());
                
                TextView audioProvider = ((TextView)findViewById(R.id.audio_provider));
                audioProvider.setMovementMethod(LinkMovementMethod.getInstance());
                
                TextView website = ((TextView)findViewById(R.id.website));
                website.setMovementMethod(LinkMovementMethod.getInstance());
            }
        });
    }
}
