/*
 * Builds the settings screen from five row views and gives each row's item_label child a string
 * resource. Only the feedback row gets a click handler, which opens DebugActivity. The
 * offline-city and upgrade rows also reveal their item_content view with fixed text.
 */
package com.autonavi.cityfly;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class SettingsActivity extends BaseActivity {
    
    View mReplay;
    View mOfflineCity;
    View mFeedback;
    View mUpgrade;
    View mAbout;
    TextView mNumOfflineCity;
    TextView mVersion;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_settings);
        
        setupMenu();
    }
    
    /**
     * Must run after setContentView, because every lookup here depends on the inflated layout. The
     * rows share child ids, so each label is found inside its own row rather than on the activity.
     */
    private void setupMenu() {
        // TODO setup menu items' onClick listeners
        mReplay = findViewById(R.id.settings_replay);
        ((TextView)mReplay.findViewById(R.id.item_label)).setText(R.string.settings_replay);
        
        mOfflineCity = findViewById(R.id.settings_offline_cities);
        ((TextView)mOfflineCity.findViewById(R.id.item_label)).setText(R.string.settings_offline_cities);
        mNumOfflineCity = (TextView)mOfflineCity.findViewById(R.id.item_content);
        mNumOfflineCity.setVisibility(View.VISIBLE);
        // The offline count is fixed text, not a computed number.
        mNumOfflineCity.setText("2");
        
        mFeedback = findViewById(R.id.settings_feedback);
        ((TextView)mFeedback.findViewById(R.id.item_label)).setText(R.string.settings_feedback);
        
        // show debug activity to set XP parameters
        mFeedback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SettingsActivity.this, DebugActivity.class);
				startActivity(intent);
			}
        	
        });
        
        mUpgrade = findViewById(R.id.settings_upgrade);
        ((TextView)mUpgrade.findViewById(R.id.item_label)).setText(R.string.check_upgrade);
        mVersion = (TextView)mUpgrade.findViewById(R.id.item_content);
        mVersion.setVisibility(View.VISIBLE);
        // The version shown is fixed text and is not read from the package.
        mVersion.setText("1.0");
        
        mAbout = findViewById(R.id.settings_about);
        ((TextView)mAbout.findViewById(R.id.item_label)).setText(R.string.about);
    }

    /**
     * Nothing on this screen depends on the HMD state, so both callbacks are empty.
     */
    @Override
    protected void onHMDConnected() {
    }

    @Override
    protected void onHMDDisconnected() {
    }

}
