package com.autonavi.cityfly;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.autonavi.cityfly.fragment.ModeFragment;
import com.autonavi.cityfly.provider.City;

/**
 * Plays a short countdown before the city view. A spinning image and a digit counting 3, 2, 1, 0
 * appear on both the flat and 3D layers. After 4.5 s the screen starts CityViewActivity with the
 * same city and mode, then finishes itself. The timed steps are posted to a main-thread Handler in
 * onCreate, and the HMD hooks only swap the background and show or hide the 3D layer. Back is
 * ignored, so the countdown cannot be cancelled.
 */
public class CountDownActivity extends BaseActivity {
    private City mCityInfo;
    private int mMode;
    private Handler mHandler = new Handler();
    
    private View mRootView;
    private ImageView mCountDown;
    private ImageView mCountDown3D;
    private TextView mNum;
    private TextView mNum3D;
    private View m3DContainer;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_count_down);
        
        
        Intent intent = getIntent();
        if (intent != null) {
            mCityInfo = intent.getParcelableExtra("cityInfo");
            // Without a mode extra, free mode is used; without a cityInfo extra, the city is null
            // and is passed on as null.
            mMode = intent.getIntExtra("mode", ModeFragment.MODE_FREE);
        }
        
        // The decor view is used so that the background swap in the hooks covers the whole window.
        mRootView = getWindow().getDecorView();
        m3DContainer = findViewById(R.id.count_down_container_3d);
        mCountDown = (ImageView)findViewById(R.id.count_down);
        mCountDown3D = (ImageView)findViewById(R.id.count_down_3d);
        mNum = (TextView)findViewById(R.id.count_down_num);
        mNum.setText("3");
        mNum3D = (TextView)findViewById(R.id.count_down_num_3d);
        mNum3D.setText("3");
        
        // -1800 degrees is five full counterclockwise turns over 6.7 s. That is longer than the
        // 4.5 s before the screen closes, so the image is still turning when it leaves.
        ObjectAnimator anim = ObjectAnimator.ofFloat(mCountDown, "rotation", 0.0f, -1800.0f);
        anim.setDuration(6700);
        anim.setInterpolator(new LinearInterpolator());
        
        ObjectAnimator anim3D = ObjectAnimator.ofFloat(mCountDown3D, "rotation", 0.0f, -1800.0f);
        anim3D.setDuration(6700);
        anim3D.setInterpolator(new LinearInterpolator());
        
        anim.start();
        anim3D.start();
        
        // Each delay counts from now: 2 appears at 1.5 s, 1 at 2.5 s, 0 at 3.5 s, and the launch
        // comes at 4.5 s. So "3" stays 1.5 s and each later digit 1 s.
        mHandler.postDelayed(new Runnable() {
            public void run() {
                mNum.setText("2");
                mNum3D.setText("2");        
            }
        }, 1500);
        
        mHandler.postDelayed(new Runnable() {
            public void run() {
                mNum.setText("1");
                mNum3D.setText("1"); 
            }
        }, 2500);
        
        mHandler.postDelayed(new Runnable() {
            public void run() {
                mNum.setText("0");
                mNum3D.setText("0"); 
            }
        }, 3500);
        
        mHandler.postDelayed(new Runnable() {
            public void run() {
                Intent intent = new Intent(CountDownActivity.this, CityViewActivity.class);
                // The city and mode are passed on unchanged, so the next screen gets what this one
                // received.
                intent.putExtra("cityInfo", mCityInfo);
                intent.putExtra("mode", mMode);
                startActivity(intent);
                finish();
            }
        }, 4500);
    }
    
    @Override
    protected void onHMDConnected() {
        runOnUiThread(new Runnable() {
            public void run() {
                mRootView.setBackgroundResource(R.drawable.screenshot_3d);
                m3DContainer.setVisibility(View.VISIBLE);
            }
        });
        
    }
    
    @Override
    protected void onHMDDisconnected() {
        runOnUiThread(new Runnable() {
            public void run() {
                mRootView.setBackgroundResource(R.drawable.screenshot);
                m3DContainer.setVisibility(View.GONE);
            }
        });
    }
    
    @Override 
    public void onBackPressed() {}
}
