/*
 * Shows a pager of city cards read from a local database, refreshes that database and each city's
 * route and polygon files from a remote configuration, and then lets the user pick a flight mode
 * before opening the city view. Start-up runs three things side by side: the database load, the
 * remote city list request and a version check. When the city list arrives, each city is saved,
 * five file downloads start for it, and the pager is reloaded from the database. Button A plays a
 * door animation whose listener timers show a loading animation and then add the mode fragment,
 * which answers through onModeSelected. In headset mode, back toggles an About/Quit panel that is
 * driven by vertical drags, double taps and the shoulder buttons, and the connection state read on
 * resume switches that mode on or off.
 */
package com.autonavi.cityfly;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.autonavi.angeo.android.http.FileAsyncHttpResponseHandler;
import com.autonavi.cityfly.fragment.CityCardFragment;
import com.autonavi.cityfly.fragment.ModeFragment;
import com.autonavi.cityfly.http.HttpClient;
import com.autonavi.cityfly.provider.City;
import com.autonavi.cityfly.provider.CityromaORM;
import com.autonavi.cityfly.service.BGMService;
import com.autonavi.cityfly.utils.ConfigUtils;
import com.autonavi.cityfly.utils.UsageHelper;
import com.autonavi.cityfly.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.compress.utils.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.json.JSONObject;

/**
 * The activity is the mode fragment's listener. mCities is the one list that the adapter, the key
 * handler and the city lookups all index by pager position.
 */
public class CityListActivity extends BaseActivity implements ModeFragment.OnModeSelectedListener {

	private static final String TAG = CityListActivity.class.getSimpleName();
	/**
	 * LoadCityInfoTask replaces this list as a whole on the main thread. playAnimation,
	 * getCurrentCity and onModeViewCreated check the pager index against its size before reading,
	 * because the pager may point past the end while the list is still empty.
	 */
	private List<City> mCities = new ArrayList<City>();
	private CitiesAdapter mAdapter;
	private ViewPager mViewPager;
	private View mDoorContainer;
	private View mBottomDoor;
	private View mTopDoor;
	private View mLoading;
	private View mLoadHouses;
	private Animation mScaleLoading;
	private Animation mTopDoorAnim;
	private Animation mBottomDoorAnim;
	private Handler mHandler = new Handler();
	private ModeFragment mModeFragment;
	/**
	 * Cleared when button A starts the door sequence. It is set again when an animation that
	 * carries mAnimationListener ends, or in onResume, so A starts the sequence once per cycle.
	 */
	protected boolean mKeyEnabled = true;
	private GestureDetector mGestureDetector;
	private ProgressBar mProgressBar;
	private View mOptionsContainer;
	private TextView mAboutLeft;
	private TextView mAboutRight;
	private TextView mQuitLeft;
	private TextView mQuitRight;
	/**
	 * Y position of the last ACTION_DOWN on the options panel. Every later move is measured
	 * against this same point.
	 */
	private float mDownY;
	/**
	 * onDown returns true so the detector keeps getting the rest of the gesture; without it, the
	 * double tap that confirms the highlighted option would never be recognised.
	 */
	private GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		public boolean onDoubleTap(MotionEvent e) {
			confirmOption();
			return true;
		}

		public boolean onSingleTapUp(MotionEvent e) {
			return super.onSingleTapUp(e);
		}
	};
	/**
	 * Selected option in the headset panel: false is About and true is Quit. selectItem sets it,
	 * and so do the shoulder buttons just before they confirm.
	 */
	private boolean mIsQuit = false;
	/**
	 * Set in onPause so that the delayed showModeSelection does not commit a fragment transaction
	 * while the activity is paused. The fragment is kept and onResume adds it instead.
	 */
	private boolean mPaused = false;
	private CheckVersionAsyncTask mCheckVersionAsyncTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_city_list);
		// setupUI creates mViewPager and mAdapter, which onPostExecute of the task started below
		// reads once the database query has finished.
		setupUI();
		setupAnimations();

		mGestureDetector = new GestureDetector(this, mGestureListener);
		mOptionsContainer = findViewById(R.id.hmd_options_container);
		mOptionsContainer.setVisibility(View.GONE);
		mOptionsContainer.setOnTouchListener(mOnTouchListener);
		mAboutLeft = (TextView)findViewById(R.id.text_about_left);
		mAboutRight = (TextView)findViewById(R.id.text_about_right);
		mQuitLeft = (TextView)findViewById(R.id.text_quit_left);
		mQuitRight = (TextView)findViewById(R.id.text_quit_right);
		// Highlights About at start, which also leaves mIsQuit false to match the highlight.
		selectItem(1);

		// This first load shows the cities the database already holds. getCityList loads again
		// after it has saved the remote list.
		LoadCityInfoTask loadCityInfoTask = new LoadCityInfoTask();
		loadCityInfoTask.execute();

		getCityList();

		mCheckVersionAsyncTask = new CheckVersionAsyncTask(this, false);
		// The task is kept in a field so that onDestroy can cancel it if it is still running.
		mCheckVersionAsyncTask.execute(ConfigUtils.getAbsoluteUrl(this, "samsung/config/version.json"));
	}

	/**
	 * Handles every touch on the options panel. Each event also goes to the gesture detector, and
	 * the detector's result is returned so that a double tap confirms the option.
	 */
	private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				mDownY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				float currY = event.getY();
				// Example: a down at y=100 and a move to y=115 give 15, which selects Quit. A move
				// to y=85 gives -15, which selects About. Moves within 10 pixels of the down point
				// change nothing.
				if (currY - mDownY > 10f) {
					selectItem(-1);
				} else if (currY - mDownY < -10f) {
					selectItem(1);
				}
				break;
			default:
				break;
			}

			return mGestureDetector.onTouchEvent(event);
		}
	};

	/**
	 * A positive value selects About and a negative value selects Quit. The first color goes to
	 * the selected pair and the second to the other pair. Zero leaves both the flag and the colors
	 * unchanged.
	 */
	private void selectItem(int which) {
		if (which > 0) {
			mIsQuit = false;
			mAboutLeft.setTextColor(0xFFDA0D01);
			mAboutRight.setTextColor(0xFFDA0D01);

			mQuitLeft.setTextColor(0xFFFCB7B3);
			mQuitRight.setTextColor(0xFFFCB7B3);

		} else if (which < 0) {
			mIsQuit = true;
			mAboutLeft.setTextColor(0xFFFCB7B3);
			mAboutRight.setTextColor(0xFFFCB7B3);

			mQuitLeft.setTextColor(0xFFDA0D01);
			mQuitRight.setTextColor(0xFFDA0D01);

		}
	}

	/**
	 * Acts on mIsQuit: Quit finishes the activity and About starts AboutActivity. The panel is
	 * hidden in both cases.
	 */
	private void confirmOption() {
		if (mIsQuit) {
			setupAnimations();
			finish();
		} else {
			startActivity(new Intent(getBaseContext(), AboutActivity.class));
		}
		mOptionsContainer.setVisibility(View.GONE);
	}

	private void setupUI() {
		mViewPager = (ViewPager) findViewById(R.id.city_list_pager);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int p) {
				Log.d(TAG, "Curr: " + p);
				// Reads the pager's current item rather than p. The card can be null if the
				// adapter has not built it yet, and show3DPage still updates the mode fragment in
				// that case.
				CityCardFragment fragment = mAdapter.itemAt(mViewPager.getCurrentItem());
				if (fragment != null) {
					fragment.updateUI(mIsHmdMode);
				}
				show3DPage(mIsHmdMode);
			}
		});
		// The adapter is attached to the pager only in LoadCityInfoTask.onPostExecute, after
		// mCities has been filled, so the pager has no pages until then.
		mAdapter = new CitiesAdapter(getSupportFragmentManager());

		mProgressBar = (ProgressBar)findViewById(R.id.progressbar);
		// Stays visible until the remote city list request succeeds or fails; both callbacks hide
		// it.
		mProgressBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Inflates the door layout straight into the decor view so it covers the whole window, then
	 * looks up its views and loads the animations. Only the top door and loading animations get
	 * mAnimationListener; the bottom door runs without one.
	 */
	private void setupAnimations() {
		ViewGroup root = (ViewGroup) getWindow().getDecorView();

		getLayoutInflater().inflate(R.layout.vertical_door, root);
		mDoorContainer = root.findViewById(R.id.door_container);
		mLoading = root.findViewById(R.id.loading);
		mScaleLoading = AnimationUtils.loadAnimation(this, R.anim.scale_loading);
		mScaleLoading.setAnimationListener(mAnimationListener);
		mLoadHouses = root.findViewById(R.id.load_houses);

		mTopDoor = root.findViewById(R.id.top_door);
		mBottomDoor = root.findViewById(R.id.bottom_door);
		mTopDoorAnim = AnimationUtils.loadAnimation(this, R.anim.translate_top_door);
		mTopDoorAnim.setAnimationListener(mAnimationListener);
		mBottomDoorAnim = AnimationUtils.loadAnimation(this, R.anim.translate_bottom_door);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mKeyEnabled = true;
		mPaused = false;
		// Adds a mode fragment that showModeSelection created while the activity was paused and
		// therefore left unadded.
		if (mModeFragment != null && !mModeFragment.isAdded()) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(R.id.mode_fragment_container, mModeFragment);
			ft.addToBackStack("modeFragment");
			ft.commit();
		}

		// 128 turns headset mode off and 129 turns it on, in each case only when the flag differs,
		// so a repeated resume does not log usage or redo the layout again. Any other value leaves
		// the mode as it is.
		int state = CityromaApplication.getInstance().getCurrentState();
		if ( state == 128 ) {
			if ( mIsHmdMode ) {
				onHMDDisconnected();
			}
		} else if ( state == 129 ) {
			if ( !mIsHmdMode ) {
				onHMDConnected();
			}
		}
	}

	@Override
	protected void onPause() {
		mPaused = true;
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// Normal back runs outside headset mode, or while the mode fragment is shown; there it
		// pops the fragment's back stack entry. In headset mode with no fragment, back only
		// toggles the options panel.
		if (!mIsHmdMode || (mModeFragment != null && mModeFragment.isAdded())) {
			setupAnimations();
			super.onBackPressed();
		} else {
			if (mOptionsContainer.getVisibility() != View.VISIBLE) {
				showOptions(true);
			} else {
				showOptions(false);
			}
		}
	}

	private void showOptions(boolean show) {
		if (show) {
			mOptionsContainer.setVisibility(View.VISIBLE);
		} else {
			mOptionsContainer.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.city_list_actions, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;
		switch (item.getItemId()) {
		case R.id.action_about:
			startActivity(new Intent(getBaseContext(), AboutActivity.class));
			break;
		default:
			consumed = super.onOptionsItemSelected(item);
		}
		return consumed;
	}

	/**
	 * Starts background music for the city under the pager when the index is valid, then shows the
	 * door overlay. The door animations start unless the top door animation has already started.
	 */
	public void playAnimation() {
		Utils.LogD("BGMService", "Try to start service ...");
		if ( mViewPager != null ) {
			int position = mViewPager.getCurrentItem();
			Utils.LogD("BGMService", "Position: " + position);
			if ( position >= 0 && position < mCities.size() ) {
				City city = mCities.get(position);
				if ( city != null ) {
					Utils.LogD("BGMService", "Force start for city: " + city.city);
					BGMService.forceStartBGMService(this, city);
				}
			}
		}

		mDoorContainer.setVisibility(View.VISIBLE);

		if (!mTopDoorAnim.hasStarted()) {
			mTopDoor.startAnimation(mTopDoorAnim);
		}

		if (!mTopDoorAnim.hasStarted()) {
			mBottomDoor.startAnimation(mBottomDoorAnim);
		}
	}

	/**
	 * Drives the timed sequence. When the top door starts, the loading animation begins 500 ms
	 * later and the mode fragment is shown 3700 ms after the start. When the loading animation
	 * starts, the houses frame animation appears 500 ms after that, so about 1000 ms after the
	 * doors began.
	 */
	Animation.AnimationListener mAnimationListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
			if (animation == mTopDoorAnim) {
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mLoading.startAnimation(mScaleLoading);
					}
				}, 500);
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						showModeSelection();
					}
				}, 3700);
			}
			if (animation == mScaleLoading) {
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mLoadHouses.setVisibility(View.VISIBLE);
						AnimationDrawable housesAnim = (AnimationDrawable) mLoadHouses
								.getBackground();
						if (!housesAnim.isRunning()) {
							housesAnim.start();
						}
						// Adds up every frame's duration to hide the houses when one pass ends.
						// For example, 10 frames of 100 ms each hide it after 1000 ms.
						int duration = 0;
						for (int i = 0; i < housesAnim.getNumberOfFrames(); i++) {
							duration += housesAnim.getDuration(i);
						}
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								mLoadHouses.setVisibility(View.INVISIBLE);
							}
						}, duration);
					}
				}, 500);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Runs when the top door or loading animation ends, which lets button A start the
			// sequence again.
			mKeyEnabled = true;
		}
	};

	/**
	 * Each call makes a new fragment and replaces any earlier reference. It goes on the back stack
	 * so that back removes it, and onModeViewDestroyed clears the reference afterwards.
	 */
	private void showModeSelection() {
		mOptionsContainer.setVisibility(View.GONE);
		
		Utils.LogD(TAG, "showModeSelection");
		mModeFragment = new ModeFragment();
		mModeFragment.setOnModeSelectedListener(this);
		if ( !mPaused ) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(R.id.mode_fragment_container, mModeFragment);
			ft.addToBackStack("modeFragment");
			ft.commit();
		}
	}

	/**
	 * Fetches the city config and stores its CacheSize in preferences, or 0 when the key is
	 * absent. It saves each city to the database, starts five downloads for that city's data files
	 * and reloads the pager. The downloads finish later and independently; each success is copied
	 * into the city's config folder, and failures are only logged.
	 */
	private void getCityList() {
		HttpClient.get("samsung/config/cityconfig.json", null,
				new FileAsyncHttpResponseHandler(CityListActivity.this) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, File file) {
				JSONObject cityConfigObj = ConfigUtils.createJsonObjectJSONFromFile(file.getAbsolutePath());
				// If the status is not 200 or the JSON could not be read, nothing is saved, but
				// the pager is still reloaded and the progress bar hidden below.
				if ( statusCode == HttpStatus.SC_OK && cityConfigObj != null ) {
					int cacheSize = cityConfigObj.optInt("CacheSize", 0);
					SharedPreferences sharedPreferences = getSharedPreferences("com.autonavi.cityfly", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putInt("cache-size", cacheSize);
					editor.commit();

					List<City> cities = City.createListFromJson(cityConfigObj);
					for ( City city : cities ) {
						if ( city != null ) {
							// save the city
							CityromaORM orm = CityromaORM.getInstance(CityListActivity.this);
							orm.save(city);

							// The lowercased name is used for both the remote directory and the
							// local folder, so a city named Widnau is fetched from widnau/ and
							// stored in the folder that Utils returns for widnau.
							final String cityName = city.city.toLowerCase();
                            Utils.LogD("CityConfig", "City name: " + cityName);
							final File cityFolder = Utils.getCityConfigFolder(cityName);

							// get normal routes (route.xml)
							HttpClient.get("samsung/config/" + cityName + "/route.xml", null,
									new FileAsyncHttpResponseHandler(CityListActivity.this) {
										@Override
										public void onSuccess(int statusCode, Header[] headers, File file) {
											// The handler's downloaded file is copied to a fixed
											// name in the city folder, and any earlier copy there
											// is overwritten. An IOException is only logged.
											if ( file != null ) {
                                                try {
                                                    FileInputStream in = new FileInputStream(file);
                                                    File routeXML = new File(cityFolder, "route.xml");
                                                    Utils.LogD("CityConfig", "Route: " + routeXML.getAbsolutePath());
                                                    OutputStream out = new FileOutputStream(routeXML);
                                                    IOUtils.copy(in, out);
                                                    out.close();
                                                    in.close();
                                                } catch (IOException e) {
                                                    Utils.LogD("CityConfig", "Error: " + e.getMessage());
                                                }
                                            }
                                        }

                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                                            Utils.LogD("CityConfig", "Failure: " + throwable.getMessage());
                                        }
                                    });

							// get ring route
                            HttpClient.get("samsung/config/" + cityName + "/route_ring.xml", null,
                                    new FileAsyncHttpResponseHandler(CityListActivity.this) {
                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, File file) {
                                            if ( file != null ) {
                                                try {
                                                    FileInputStream in = new FileInputStream(file);
                                                    File routeRingXML = new File(cityFolder, "route_ring.xml");
                                                    Utils.LogD("CityConfig", "Route: " + routeRingXML.getAbsolutePath());
                                                    OutputStream out = new FileOutputStream(routeRingXML);
                                                    IOUtils.copy(in, out);
                                                    out.close();
                                                    in.close();
                                                } catch (IOException e) {
                                                    Utils.LogD("CityConfig", "Error: " + e.getMessage());
                                                }
                                            }
                                        }

                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                                            Utils.LogD("CityConfig", "Failure: " + throwable.getMessage());
                                        }
                                    });

							// get polygons
							HttpClient.get("samsung/config/" + cityName + "/polygons.json", null,
									new FileAsyncHttpResponseHandler(CityListActivity.this) {
										@Override
										public void onSuccess(int statusCode, Header[] headers, File file) {
											if ( file != null ) {
												try {
													FileInputStream in = new FileInputStream(file);
													File polygons = new File(cityFolder, "polygons.json");
													Utils.LogD("CityConfig", "Polygons: " + polygons.getAbsolutePath());
													OutputStream out = new FileOutputStream(polygons);
													IOUtils.copy(in, out);
													out.close();
													in.close();
												} catch (IOException e) {
													Utils.LogD("CityConfig", "Error: " + e.getMessage());
												}
											}
										}

										@Override
										public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
											Utils.LogD("CityConfig", "Failure: " + throwable.getMessage());
										}
									});

							// get station polygons
                            HttpClient.get("samsung/config/" + cityName + "/station_polygons.json", null,
                                    new FileAsyncHttpResponseHandler(CityListActivity.this) {
                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, File file) {
                                            if ( file != null ) {
                                                try {
                                                    FileInputStream in = new FileInputStream(file);
                                                    File stationPolygons = new File(cityFolder, "station_polygons.json");
                                                    Utils.LogD("CityConfig", "Station Polygons: " + stationPolygons.getAbsolutePath());
                                                    OutputStream out = new FileOutputStream(stationPolygons);
                                                    IOUtils.copy(in, out);
                                                    out.close();
                                                    in.close();
                                                } catch (IOException e) {
                                                    Utils.LogD("CityConfig", "Error: " + e.getMessage());
                                                }
                                            }
                                        }

                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                                            Utils.LogD("CityConfig", "Failure: " + throwable.getMessage());
                                        }
                                    });

							// get stations on route
							HttpClient.get("samsung/config/" + cityName + "/stations_on_route.json", null,
									new FileAsyncHttpResponseHandler(CityListActivity.this) {
										@Override
										public void onSuccess(int statusCode, Header[] headers, File file) {
											if ( file != null ) {
												try {
													FileInputStream in = new FileInputStream(file);
													File stationOnRoute = new File(cityFolder, "stations_on_route.json");
													Utils.LogD("CityConfig", "Stations On Route: " + stationOnRoute.getAbsolutePath());
													OutputStream out = new FileOutputStream(stationOnRoute);
													IOUtils.copy(in, out);
													out.close();
													in.close();
												} catch (IOException e) {
													Utils.LogD("CityConfig", "Error: " + e.getMessage());
												}
											}
										}

										@Override
										public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
											Utils.LogD("CityConfig", "Failure: " + throwable.getMessage());
										}
									});
						}
					}
				}

				// This reload shows the newly saved cities. It runs whether or not the config was
				// parsed.
				LoadCityInfoTask loadCityInfoTask = new LoadCityInfoTask();
				loadCityInfoTask.execute();

				mProgressBar.setVisibility(View.GONE);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
				// On failure, the pager keeps whatever the first database load produced.
				mProgressBar.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Keeps the cards it creates in a SparseArray keyed by position so that itemAt can reach a
	 * live card. destroyItem removes the entry for a page the pager drops.
	 */
	private class CitiesAdapter extends FragmentStatePagerAdapter {
		SparseArray<CityCardFragment> fragments = new SparseArray<CityCardFragment>();

		public CitiesAdapter(FragmentManager fm) {
			super(fm);
		}

		public void releasePhotos() {
			for (int i = 0; i < fragments.size(); ++i) {
				CityCardFragment fragment = fragments.get(i);
				if (fragment != null) {
					fragment.releasePhoto();
				}
			}
		}

		/**
		 * Returns null for a negative position, or for a page that has not been created yet or has
		 * already been destroyed. Unlike getItem, it never creates a card.
		 */
		public CityCardFragment itemAt(int position) {
			CityCardFragment fragment = null;
			if (position >= 0) {
				fragment = fragments.get(position);
			}
			return fragment;
		}

		@Override
		public Fragment getItem(int position) {
			CityCardFragment fragment = null;
			if (position >= 0) {
				fragment = fragments.get(position);
			}
			if (fragment == null) {
				// The pager only asks for positions below getCount, so the index stays within
				// mCities.
				fragment = CityCardFragment.newInstance(mCities.get(position));
				fragments.put(position, fragment);
			}
			return fragment;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			if (fragments.get(position) != null) {
				fragments.remove(position);
			}
			super.destroyItem(container, position, object);
		}

		@Override
		public int getCount() {
			// Reads mCities live, which is why onPostExecute calls notifyDataSetChanged after it
			// replaces the list.
			return mCities.size();
		}
	}

	/**
	 * Queries the database off the main thread, then builds the City list in onPostExecute on the
	 * main thread, where the adapter and pager may be touched.
	 */
	private class LoadCityInfoTask extends AsyncTask<Void, Void, Void> {
		private Cursor mCursor;

		@Override
		protected Void doInBackground(Void... args) {
			CityromaORM orm = CityromaORM.getInstance(CityListActivity.this);
			mCursor = orm.queryAllCities();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			mCities = City.createListFromCursor(mCursor);
			mAdapter.notifyDataSetChanged();
			// Setting the adapter again rebuilds the pages from the new list and starts the pager
			// at its first item.
			mViewPager.setAdapter(mAdapter);
		}
	}

	@Override
	protected void onDestroy() {
		// Cancels the version check if it is still pending, then calls the application's exit
		// after the activity teardown.
		if ( mCheckVersionAsyncTask != null ) {
			if ( !mCheckVersionAsyncTask.isCancelled() ) {
				mCheckVersionAsyncTask.cancel(true);
			}
		}
		super.onDestroy();
		CityromaApplication.getInstance().exit();
	}

	protected void onHMDConnected() {
		Utils.LogD(TAG, "onHMDConnected");
		setHMDModeEnabled(true);
	}

	protected void onHMDDisconnected() {
		Utils.LogD(TAG, "onHMDDisconnected");
		setHMDModeEnabled(false);
	}

	/**
	 * Posts to the UI thread, so callers on any thread may use it. It logs the mode, stores the
	 * flag, hides the action bar in headset mode and updates both the current card and the mode
	 * fragment.
	 */
	private void setHMDModeEnabled(final boolean enabled) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				UsageHelper.logUsage(enabled ? "hmd" : "phone");
				mIsHmdMode = enabled;
				showActionBar(!enabled);
				show3DPage(enabled);
			}
		});
	}

	/**
	 * Does nothing until both the pager and the adapter exist. The mode fragment is updated even
	 * when the current card is null.
	 */
	private void show3DPage(boolean enabled){
		if (mViewPager != null && mAdapter != null) {
			Utils.LogD(TAG, "the pager is not null");
			int currPos = mViewPager.getCurrentItem();
			CityCardFragment fragment = mAdapter.itemAt(currPos);
			if (fragment != null) {
				fragment.updateUI(enabled);
			} else {
				Utils.LogD(TAG, "the fragment is null.");
			}
			show3DMode(enabled);
		}
	}

	/**
	 * Passes the flag on and also calls the fragment's matching connected or disconnected hook.
	 * With no fragment, this does nothing.
	 */
	private void show3DMode(boolean is3D){
		if (mModeFragment != null) {
			mModeFragment.setHMDMode(is3D);
			if(is3D){
				mModeFragment.hmdConnected();
			}else {
				mModeFragment.hmdDisconnected();
			}
		}
	}

	@Override
	public void onModeSelected(int mode) {
		// Only the route and free modes open a city. Any other value is treated as back.
		if ( mode == ModeFragment.MODE_NAV || mode == ModeFragment.MODE_FREE ) {
			openCity(mode);
		} else {
			onBackPressed();
		}
	}

	@Override
	public void onModeViewDestroyed() {
		if ( mModeFragment != null ) {
			mModeFragment.setOnModeSelectedListener(null);
			mModeFragment = null;
		}
	}

	/**
	 * With no valid current city, it backs out and shows a toast. Otherwise it starts music for
	 * the city, logs the flight kind and opens CityViewActivity with the city, the mode and the
	 * headset flag.
	 */
	private void openCity(int mode) {
		City city = getCurrentCity();
		if ( city == null ) {
			onBackPressed();
			Utils.toast(this,"Data error.");
		} else {
			Utils.LogD("BGMService", "Start for city: " + city.city);
			BGMService.startBGMService(this, city);
			// any mode but the free flight is the route flight
			if ( mode == ModeFragment.MODE_FREE ) {
				UsageHelper.logUsage("freeFlight");
			} else {
				UsageHelper.logUsage("routeFlight");
			}

			Intent intent = new Intent(this, CityViewActivity.class);
			intent.putExtra("cityInfo", city);
			intent.putExtra("mode", mode);
			intent.putExtra("is3D", mIsHmdMode);
			startActivity(intent);
		}
	}

	/**
	 * Returns null when the pager is missing or its index is outside mCities, for example position
	 * 0 while the list is still empty.
	 */
	private City getCurrentCity() {

		if (mViewPager == null) {
			return null;
		}

		int currItem = mViewPager.getCurrentItem();

		if (currItem < 0 || currItem >= mCities.size()) {
			return null;
		}

		return mCities.get(currItem);
	}

	/**
	 * Only key releases are handled. Button A starts the door sequence once per cycle, only if the
	 * pager has a child. It returns false without calling super while the mode fragment is shown.
	 * L1 picks the route mode or About, R1 picks the free mode or Quit, and Y is swallowed.
	 * Anything else goes to super.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean consume = false;
		int keyCode = event.getKeyCode();
		int action = event.getAction();
		Utils.LogD(TAG, "Key code: " + keyCode);

		if (action == KeyEvent.ACTION_UP) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BUTTON_A:
				if (mKeyEnabled) {
					if (mModeFragment != null && mModeFragment.isAdded()) {
						return false;
					}
					// getChildCount counts page views, so A starts nothing until the adapter has
					// made at least one card, but the key is still consumed.
					if (null != mViewPager && mViewPager.getChildCount() > 0) {
						// Cleared before playAnimation so that another A press during the sequence
						// is ignored until an animation ends.
						mKeyEnabled = false;
						playAnimation();
					}
					consume =true;
				}

				break;
			case KeyEvent.KEYCODE_BUTTON_L1:
				if (mModeFragment != null && mModeFragment.isAdded()) {
					onModeSelected(ModeFragment.MODE_NAV);
				} else if (mOptionsContainer.getVisibility() == View.VISIBLE) {
					mIsQuit = false;
					confirmOption();
				}
				break;
			case KeyEvent.KEYCODE_BUTTON_R1:
				if (mModeFragment != null && mModeFragment.isAdded()) {
					onModeSelected(ModeFragment.MODE_FREE);
				} else if (mOptionsContainer.getVisibility() == View.VISIBLE) {
					mIsQuit = true;
					confirmOption();
				}
				break;
			// Opens About but leaves consume false, so the event also goes to super, as the
			// shoulder buttons do.
			case KeyEvent.KEYCODE_BUTTON_X:
				startActivity(new Intent(getBaseContext(), AboutActivity.class));
				break;
			case KeyEvent.KEYCODE_BUTTON_Y:
				consume = true;
				break;
			}
		}

		// Key downs, and any release not consumed above, reach the superclass here.
		if ( !consume ) {
			consume = super.dispatchKeyEvent(event);
		}

		return consume;
	}

	/**
	 * Picks the mode fragment's background images from the city under the pager and logs which
	 * city was entered. The Marseille card gets its own pair of images and any other card gets the
	 * default screenshot pair. It then matches the fragment's headset flag to mIsHmdMode; it
	 * returns early when the pager, the index, the city or the fragment is missing.
	 */
	@Override
	public void onModeViewCreated() {
		if ( mViewPager == null ) {
			return;
		}
		int pos = mViewPager.getCurrentItem();
		if ( pos < 0 || pos >= mCities.size() ) {
			return;
		}
		City city = mCities.get(pos);
		if ( city == null || mModeFragment == null ) {
			return;
		}

		if ( "Marseille".equals(city.city) ) {
			UsageHelper.logUsage("marseilleIn");
			Utils.LogD("WhichCity", "Marseille");
			mModeFragment.setScreenshotRes(R.drawable.marseille_bg, R.drawable.marseille_bg_3d);
		} else {
			UsageHelper.logUsage("widnauIn");
			Utils.LogD("WhichCity", "Widnau");
			mModeFragment.setScreenshotRes(R.drawable.screenshot, R.drawable.screenshot_3d);
		}
		if (mModeFragment != null) {
			mModeFragment.setHMDMode(mIsHmdMode);
		}
	}
}
