/*
 * Shows a swipeable series of guide images and moves on to the city list once the user leaves the
 * last page. onCreate does not choose the images: the HMD connect and disconnect callbacks each
 * replace the static drawable array and rebuild the pager on the UI thread, so pages appear only
 * after one of them runs. The current page index is kept across rebuilds. The last page can be
 * left by a Start button outside HMD mode, by a double tap in HMD mode, or by the A gamepad key,
 * and each route goes through startPlay.
 */
package com.autonavi.cityfly;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.autonavi.cityfly.utils.Utils;
import com.autonavi.cityfly.view.ViewPagerNavigation;

public class GuideActivity extends BaseActivity {
	
	private final static String TAG = GuideActivity.class.getSimpleName();

	/**
	 * Static so that the static GuideFragment can read the same array. It stays null until an HMD
	 * callback fills it, which is why the input handlers check it.
	 */
	private static int[] mDrawableIds;

	private GuidePagerAdapter mAdapter;
	private ViewPagerNavigation mNavigation;
	private ViewPager mGuideViewPager;
	private GestureDetector mGestureDetector;
	
	// save current position of view pager
	private int mPosition = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guidance);
		
		// initialize view pager navigation dots
		mNavigation = (ViewPagerNavigation) findViewById(R.id.viewpager_navigation);
		
		// initialize view pager
		mGuideViewPager = (ViewPager) findViewById(R.id.viewpager_guidance);
		mGuideViewPager
			.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

				@Override
				public void onPageSelected(int position) {
					// set current position
					mNavigation.setSelectedDot(position);
					mPosition = position;
				}

			});
		
		mGestureDetector = new GestureDetector(this,
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onDoubleTap(MotionEvent e) {
						if (mDrawableIds != null) {
							// In HMD mode the last page shows no Start button, so a double tap
							// takes its place.
							if (mIsHmdMode && mPosition == (mDrawableIds.length - 1)) {
								startPlay();
							}
						}
						else {
							Utils.LogD(TAG, "mDrawableIds is null");
						}
						
						return true;
					}
				});
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The detector sees every touch before normal dispatch, but its result is ignored so the
		// pager still receives swipes.
		mGestureDetector.onTouchEvent(ev);
		
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Empty override: Back does nothing, so the guide can only be left through startPlay.
	 */
	@Override
	public void onBackPressed() {
		// disable back button
	}
	 
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
		
		if (event.getAction() == KeyEvent.ACTION_UP) {
			if (mDrawableIds != null) {
				// Button A works on the last page in either mode, and only on key release.
				if (mPosition == (mDrawableIds.length - 1)) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_BUTTON_A:
							startPlay();
						break;
					}
				}
			}
			else {
				Utils.LogD(TAG, "mDrawableIds is null");
			}
		}

		return super.dispatchKeyEvent(event);
	}
	
	private void startPlay() {
		SharedPreferences pref = getSharedPreferences(
				"appPreferences", MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		// The flag is cleared and committed synchronously before the city list opens, so the next
		// launch sees the guide as done.
		editor.putBoolean("isFirstTimeOpened", false);
		editor.commit();
		
		startActivity(new Intent(GuideActivity.this, CityListActivity.class));
		GuideActivity.this.finish();
	}
	
	@Override
	protected void onHMDConnected() {
		mIsHmdMode = true;
		// The adapter and views must be touched on the UI thread, so the array swap and the
		// rebuild are posted there.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				mDrawableIds = new int[] {
						// 2D to 3D
						R.drawable.guide_glasses_3d,
						R.drawable.guide_hand_shank_3d,
						R.drawable.guide_phone_3d
				};
				
				// refresh pages
				switchPages();
			}
		});
	}

	@Override
	protected void onHMDDisconnected() {
		mIsHmdMode = false;
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mDrawableIds = new int[] {
						R.drawable.guide_glasses,
						R.drawable.guide_hand_shank,
						R.drawable.guide_phone
				};
				
				// refresh pages
				switchPages();
			}
		});
	}
	
	private void switchPages() {
		// A fresh adapter forces every page fragment to be rebuilt with the new images and HMD
		// flag. setCurrentItem then returns to the saved page, so page 2 stays page 2 after a
		// reconnect.
		mAdapter = new GuidePagerAdapter(getSupportFragmentManager());
		mGuideViewPager.setAdapter(mAdapter);
		mGuideViewPager.setCurrentItem(mPosition);
		
		// Dots are set up only when there is more than one page; both image arrays here hold
		// three, so this branch always runs.
		if (mDrawableIds.length > 1) {
			// initialize navigation dots
			mNavigation.init(mDrawableIds.length);
			mNavigation.setSelectedDot(mPosition);
		}
	}

	class GuidePagerAdapter extends FragmentStatePagerAdapter {
		public GuidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int pos) {
			GuideFragment guidePage = new GuideFragment();
			Bundle args = new Bundle();
			args.putInt(GuideFragment.POSITION, pos);
			guidePage.setArguments(args);
			// The mode is copied into the fragment when it is created, so a page keeps that value
			// until switchPages replaces the adapter.
			guidePage.isHmdMode = mIsHmdMode;
			
			return guidePage;
		}

		@Override
		public int getCount() {
			return mDrawableIds.length;
		}
	}
	
	public static class GuideFragment extends Fragment {
		static final String POSITION = "position";
		ImageView mContent;
		
		public boolean isHmdMode;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			
			int position = getArguments().getInt(POSITION);
			RelativeLayout root = (RelativeLayout) inflater.inflate(R.layout.fragment_guidance,
					container, false);
			mContent = (ImageView) root.findViewById(R.id.guide_image);
			// position indexes the shared static array, so it must match the array the creating
			// adapter was counting.
			mContent.setImageResource(mDrawableIds[position]);

			// show start game button at the last guide page
			if (!isHmdMode && position == (mDrawableIds.length - 1)) {
				// The Start button is made visible only on the last page outside HMD mode.
				Button startXp = (Button) root.findViewById(R.id.start_xp);
				startXp.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The cast fails if the fragment is hosted elsewhere, and getActivity is
						// null once detached; any such exception is swallowed and the click does
						// nothing.
						try {
							GuideActivity activity = (GuideActivity) getActivity();
							activity.startPlay();
						} catch (Exception e) {
							// ignore
						}
					}

				});
				
				startXp.setVisibility(View.VISIBLE);
			}
			
			return root;
		}
	}
}
