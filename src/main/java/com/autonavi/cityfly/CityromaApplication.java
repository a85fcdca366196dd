/*
 * Application singleton holding process-wide state: the installed version code, preferences with
 * the last update time, a lazily built image loader, and a thread that polls HMD state every 100
 * ms. Activities register an AnGeoCallback through setAnGeoCallback. The polling thread forwards
 * each raw state value to whichever callback is set at that moment. The thread starts in onCreate
 * and runs until stopHMD or exit sets mStopped, after which it closes the library. The version
 * code and update time feed the update check's decision to show its dialog.
 */
package com.autonavi.cityfly;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.autonavi.angeo.GoldEarthLib;
import com.autonavi.angeo.android.http.FileAsyncHttpResponseHandler;
import com.autonavi.angeo.osapi.AnGeoCallback;
import com.autonavi.cityfly.http.HttpClient;
import com.autonavi.cityfly.utils.Utils;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.cache.memory.impl.LRULimitedMemoryCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpStatus;

public class CityromaApplication extends Application {
	/**
	 * Set in the constructor, which the system runs before any activity, so getInstance returns
	 * this object for the life of the process.
	 */
	private static CityromaApplication sInstance;
	/**
	 * Marked volatile so the polling loop sees a stop request written from another thread.
	 */
	private volatile boolean mStopped = false;
	private AnGeoCallback mAnGeoCallback;
	private ArrayList<Activity> mActivities = new ArrayList<Activity>();
	private int mVersionCode;
	private SharedPreferences mPreferences;
	
	private ImageLoaderConfiguration mConfiguration;
	private ImageLoader mImageLoader;
	private DisplayImageOptions mDisplayOptions;
	
	public static final String IS_FIRST_TIME_ENTER = "isFirstTimeOpened";
	public static final String IS_COPIED_ASSETS = "isCopiedAssets";
	public static final String PREFERENCES = "appPreferences";
	private static final String LAST_UPDATE_TIME = "lastUpdateTime";
	private long mLastUpdateTime;
	/**
	 * 3 × 24 × 3600 × 1000 = 259,200,000 ms, or three days; the product fits in an int before it
	 * widens to long.
	 */
	private static final long MAX_TIME_INTERVAL = 3 * 24 * 3600 * 1000;
	
	/* for state check */
	int mState = 128;
	boolean mStateChanged = false;

	public CityromaApplication() {
		sInstance = this;
	}
	
	public void addActivity(Activity activity) {
		if (activity != null) {
			mActivities.add(activity);
		}
	}
	
	public synchronized void exit() {
		mStopped = true;
		System.exit(0);
	}
	
	public final static CityromaApplication getInstance() {
		return sInstance;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			// If the lookup fails, mVersionCode stays 0, so any remote version above 0 counts as
			// newer.
			mVersionCode = pi.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		mPreferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		// While the first-time flag reads true, which is its default when absent, each launch
		// resets the stored time to now and so restarts the three-day interval.
		if (isFirstTimeEnter()) {
			final SharedPreferences.Editor editor = mPreferences.edit();
			editor.putLong(LAST_UPDATE_TIME, System.currentTimeMillis());
			editor.commit();
		}
		// Read back after the optional write, so the field matches what is stored.
		mLastUpdateTime = mPreferences.getLong(LAST_UPDATE_TIME, 0);
		initHMD();
	}
	
	private class DebugTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}
	}
	
	public int getCurrentState() {
		return mState;
	}
	/* toggles between states 128 and 129 */
	public void changeState() {
		// Only 128 and 129 toggle. Any other value, such as one just stored by the polling thread,
		// leaves mState and mStateChanged unchanged.
		if (mState == 128) {
			mStateChanged = true;
			mState = 129;
		} else if (mState == 129){
			mStateChanged = true;
			mState = 128;
		}
	}
	private synchronized void initHMD() {
	    // Started before the thread, so the first poll queries a running library.
	    GoldEarthLib.HMDStart();
	    mStopped = false;
	    Thread hmdStateThread = new Thread(new Runnable() {
            public void run() {
                while (!mStopped) {
                    int iState = GoldEarthLib.HMDGetState();
                    // Overwrites any value set by changeState with the raw state, so a toggle
                    // lasts until the next poll at most.
                    mState = iState;
                        if (null != mAnGeoCallback) {
                            Utils.LogD("CheckState", "current state: " + iState);
                            // Runs on this polling thread, which is why the activity hooks post
                            // their work to the UI thread.
                            mAnGeoCallback.HMDStateChange(iState);
                        }
                    try {
                        // An interrupt only cuts the sleep short; the loop continues until
                        // mStopped is set.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
                // Reached only after the loop exits, so the library is closed on the polling
                // thread itself.
                GoldEarthLib.HMDClose();
            }
        });
	    hmdStateThread.start();
    }
	
	public synchronized void stopHMD() {
	    mStopped = true;
	}
	
	public synchronized void setAnGeoCallback(AnGeoCallback callback) {
		mAnGeoCallback = callback;
	}
	
	public int getVersionCode() {
		return mVersionCode;
	}
	
	public boolean overUpdateInterval() {
		return (System.currentTimeMillis() - mLastUpdateTime) > MAX_TIME_INTERVAL;
	}
	
	public boolean isFirstTimeEnter() {
		return mPreferences.getBoolean(IS_FIRST_TIME_ENTER, true);
	}
	
	public boolean isCopiedAssets() {
		return mPreferences.getBoolean(IS_COPIED_ASSETS, false);
	}
	
	public synchronized ImageLoader getImageLoader() {
		// The shared ImageLoader is initialised once with the configuration below; later calls
		// return the same instance.
		if (mImageLoader == null) {
			mImageLoader = ImageLoader.getInstance();
			mImageLoader.init(getConfiguration());
		}
		// Built here, so getDisplayImageOptions returns null until getImageLoader has been called
		// once.
		if (mDisplayOptions == null) {
			mDisplayOptions = new DisplayImageOptions.Builder()
	                .cacheInMemory(true)
	                .cacheOnDisk(true)
	                .build();
		}
		return mImageLoader;
	}
	
	public DisplayImageOptions getDisplayImageOptions() {
		return mDisplayOptions;
	}
	
	
	
	private ImageLoaderConfiguration getConfiguration() {
		if (mConfiguration == null) {
			MemoryCache memoryCache;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				ActivityManager am = (ActivityManager)getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
				int memClass = am.getMemoryClass();
				// One eighth of the per-app memory class, converted to bytes: a memory class of 64
				// gives an 8 MB cache.
				memoryCache = new LRULimitedMemoryCache(1024 * 1024 * memClass / 8);
			} else {
				// Earlier releases fall back to a cache of weak references, which has no size
				// limit of its own.
				memoryCache = new WeakMemoryCache();
			}
			Utils.LogD("ImageCache", Utils.getImageCacheDir().getAbsolutePath());
			mConfiguration = new ImageLoaderConfiguration.Builder(getApplicationContext())
		             .memoryCache(memoryCache)
		             .threadPriority(Thread.NORM_PRIORITY - 2)
		             .denyCacheImageMultipleSizesInMemory()
		             .diskCache(new UnlimitedDiscCache(Utils.getImageCacheDir()))
		             .diskCacheSize(100 * 1024 * 1024)
		             .diskCacheFileCount(100)
		             .diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
		             .tasksProcessingOrder(QueueProcessingType.LIFO)
		             .build();
		}
		return mConfiguration;
	}
	
	public void getConfigurationData() {
		// The two downloads run asynchronously and independently; each path is relative to
		// HttpClient's base address.
		HttpClient.get("samsung/config/data.xml", null, new FileAsyncHttpResponseHandler(this) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, File file) {
				Log.d("DATAXML", "onSuccess: " + statusCode + ", file: " + file);
				// Only a 200 reply that came with a file is copied; any other outcome leaves the
				// previous copy in place.
				if (statusCode == HttpStatus.SC_OK && file != null) {
					try {
						File out = new File(Utils.getStorage(), "data.xml");
						Utils.LogD("DATAXML", "out: " + out.getAbsolutePath());
						// Opening the output truncates an existing data.xml, and both streams
						// close when the block ends.
						try (FileOutputStream output = new FileOutputStream(out.getAbsolutePath());
								InputStream input = new FileInputStream(file)) {
							IOUtils.copy(input, output);
						}
					} catch (IOException e) {
						Utils.LogD("DATAXML", "Failed: " + e.getMessage());
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, File file) {
				Log.d("DATAXML", "onFailure");
			}
		});
		
		HttpClient.get("samsung/config/volume.json", null, new FileAsyncHttpResponseHandler(this) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, File file) {
				if (statusCode == HttpStatus.SC_OK && file != null) {
					try {
						// The same copy as above, written to the config folder as volume.json.
						File out = new File(Utils.getConfigFolder(), "volume.json");
						try (FileOutputStream output = new FileOutputStream(out.getAbsolutePath());
								InputStream input = new FileInputStream(file)) {
							IOUtils.copy(input, output);
						}
					} catch (IOException e) {
						Utils.LogD("DATAXML", "Failed: " + e.getMessage());
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, File file) {
				Log.d("DATAXML", "onFailure");
			}
		});
	}
}
