/*
 * Plays a city's background-music playlist together with two one-shot voice clips, an operation
 * guide and an introduction. The first track is held back until all three sources are prepared and
 * a bound client has called play(). onStartCommand reads the City extra, splits its
 * comma-separated track list, resets every state flag and starts loading all three sources in
 * parallel. Tracks rotate through two players: mNextPlayer loads the following entry while
 * mBGMPlayer sounds. When a track has completed and the next one is prepared, processNext swaps
 * the two. A static flag turns repeated starts into no-ops until stop or forceStartBGMService
 * clears it.
 */
package com.autonavi.cityfly.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.autonavi.cityfly.provider.City;
import com.autonavi.cityfly.utils.Utils;
import com.autonavi.cityfly.utils.XiamiHelper;

import java.io.IOException;
import java.util.Arrays;

public class BGMService extends Service {

	/**
	 * Intent extra key under which the City parcelable travels from the static start helpers to
	 * onStartCommand.
	 */
	private static final String KEY_CITY = "bgms";

	private static final String TAG = BGMService.class.getSimpleName();

	/**
	 * Static, so it lives beyond one service instance; while it is true, onStartCommand ignores
	 * new start requests.
	 */
	private static boolean sStarted = false;

	/**
	 * Player now sounding the background track; null before the first start and between a
	 * completed track and the next swap.
	 */
	private MediaPlayer mBGMPlayer;

	private MediaPlayer mOpGuidePlayer;

	private MediaPlayer mIntroPlayer;

	/**
	 * Set by the first track's preparation; later preparations then mean the next queued track is
	 * ready, not that playback may begin.
	 */
	private boolean mLoopStarted = false;

	private boolean mBGMPrepared = false;

	private boolean mOpGuidePrepared = false;

	private boolean mIntroPrepared = false;

	private boolean mIntroStarted = false;

	private boolean mOpGuideStarted = false;

	/**
	 * Set by play(). The first track starts only when this flag and all three prepared flags are
	 * true, whichever becomes true last.
	 */
	private boolean mCanPlay = false;

	private boolean mStopped = false;

	private boolean mOpGuideStopped = false;

	private boolean mIntroStopped = false;

	private boolean mPaused = false;

	/**
	 * Together with mCurrBGMCompleted this forms a two-sided handoff: whichever of the two events
	 * comes second calls processNext.
	 */
	private boolean mNextPrepared = false;

	private boolean mCurrBGMCompleted = false;

	/**
	 * Player loading the next queued track; it becomes mBGMPlayer in processNext or onAllPrepared.
	 */
	private MediaPlayer mNextPlayer;

	private Callback mCallback;

	private Handler mHandler = new Handler();

	private String[] mBGMs;

	/**
	 * Index of the next mBGMs entry to load; it wraps to 0 after the last entry.
	 */
	private int mCurrBGM = 0;

	private float mBgmVol = 0.5f;

	private float mOpGuideVol = 0.5f;

	private float mIntroVol = 0.5f;

	private City mCityInfo;

	private final IBinder mBinder = new BGMBinder();

	private Handler mAsyncHandler;

	private HandlerThread mHandlerThread = new HandlerThread("audio");

	private boolean mNeedIntro = true;

	public void setCallback(Callback callback) {
		mCallback = callback;
	}

	/**
	 * A second call does nothing, because mCanPlay stays true until a new start resets it. If
	 * loading is not finished, whichever prepared callback completes the set starts the music
	 * instead.
	 */
	public void play() {
		Utils.LogD(TAG, "Try to play music ...");
		if (!mCanPlay) {
			mCanPlay = true;
			if (isAllPrepared()) {
				Utils.LogD(TAG, "The music is starting ...");
				onAllPrepared();
			} else {
				Utils.LogD(TAG, "Let's wait the music to be prepared.");
			}
		}
	}

	/**
	 * Does nothing while the clip is loading, after stopOpGuide, or after its completion listener
	 * has released it. When paused, the clip is started and then paused at once, so
	 * mOpGuideStarted lets resume() continue it.
	 */
	public void playOpGuide() {
		Utils.LogD(TAG, "Try to play op guide ...");
		if (!mOpGuideStopped && mOpGuidePlayer != null && mOpGuidePrepared) {
			mOpGuidePlayer.start();
			mOpGuideStarted = true;
			if (isPaused()) {
				mOpGuidePlayer.pause();
			}
		}
	}

	public void playIntroduce() {
		if (!mIntroStopped) {
			Utils.LogD(TAG, "Try to play op guide ...");
			if (mIntroPlayer != null && mIntroPrepared) {
				// Between two tracks there is no background player.
				if (mBGMPlayer != null) {
					mBGMPlayer.pause();
				}
				mIntroPlayer.start();
				mIntroStarted = true;
				if (mBGMPlayer != null) {
					mBGMPlayer.start();
				}
				// Starting and then pausing marks mIntroStarted, so resume() later continues the
				// clip instead of skipping it.
				if (isPaused()) {
					mIntroPlayer.pause();
				}
			}
		}
	}

	/**
	 * Clearing sStarted lets the next startBGMService load a city again; the queued mNextPlayer is
	 * released later in onDestroy.
	 */
	public void stop() {
		Utils.LogD(TAG, "Stop music ...");
		mStopped = true;
		sStarted = false;
		if (mBGMPlayer != null) {
			mBGMPlayer.stop();
			mBGMPlayer.release();
			mBGMPlayer = null;
		}
		stopOpGuide();
		stopIntroduce();
		stopSelf();
	}

	public void stopOpGuide() {
		mOpGuideStopped = true;
		if (mOpGuidePlayer != null) {
			mOpGuidePlayer.stop();
			mOpGuidePlayer.release();
			mOpGuidePlayer = null;
		}
		mOpGuidePrepared = false;
	}

	public void stopIntroduce() {
		mIntroStopped = true;
		if (mIntroPlayer != null) {
			mIntroPlayer.stop();
			mIntroPlayer.release();
			mIntroPlayer = null;
		}
		mIntroPrepared = false;
	}

	public void pause() {
		Utils.LogD(TAG, "Pause the music ...");
		// Set before touching the players, so resume() still acts even if one of the pause calls
		// throws.
		mPaused = true;
		try {
			if (mBGMPlayer != null) {
				mBGMPlayer.pause();
			}
			if (mOpGuidePlayer != null && mOpGuidePlayer.isPlaying()) {
				mOpGuidePlayer.pause();
			}
			if (mIntroPlayer != null && mIntroPlayer.isPlaying()) {
				mIntroPlayer.pause();
			}
		} catch (Exception e) {
			Utils.LogD(TAG, "Pause error: " + e.getMessage());
		}
	}

	public void resume() {
		Utils.LogD(TAG, "Pause the music ...");
		// Clips that were never started stay silent, because their started flags are false.
		if (mPaused) {
			try {
				if (mBGMPlayer != null) {
					mBGMPlayer.start();
				}
				if (mOpGuidePlayer != null && mOpGuideStarted) {
					mOpGuidePlayer.start();
				}
				if (mIntroPlayer != null && mIntroStarted) {
					mIntroPlayer.start();
				}
			} catch (Exception e) {
				// a player in the wrong state
			}
			mPaused = false;
		}
	}

	public boolean isPaused() {
		return mPaused;
	}

	/**
	 * New tracks pick up mBgmVol when their data source is set, so the level also carries over to
	 * later tracks.
	 */
	public void setBGMVolume(float vol) {
		mBgmVol = vol;
		if (mBGMPlayer != null) {
			mBGMPlayer.setVolume(mBgmVol, mBgmVol);
		}
	}

	public void setOpGuideVolume(float vol) {
		mOpGuideVol = vol;
		if (mOpGuidePlayer != null) {
			mOpGuidePlayer.setVolume(mOpGuideVol, mOpGuideVol);
		}
	}

	public void setIntroVolume(float vol) {
		mIntroVol = vol;
		if (mIntroPlayer != null) {
			mIntroPlayer.setVolume(mIntroVol, mIntroVol);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public class BGMBinder extends Binder {
		public BGMService getService() {
			return BGMService.this;
		}
	}

	public static void startBGMService(Context context, City city) {
		Intent intent = new Intent(context, BGMService.class);
		intent.putExtra(KEY_CITY, city);
		context.startService(intent);
	}

	/**
	 * Clearing the static flag makes onStartCommand of an already running service reload
	 * everything for the new city.
	 */
	public static void forceStartBGMService(Context context, City city) {
		sStarted = false;
		Intent intent = new Intent(context, BGMService.class);
		intent.putExtra(KEY_CITY, city);
		context.startService(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Utils.LogD(TAG, "onCreate ...");
		mHandlerThread.start();
		Looper looper = mHandlerThread.getLooper();
		mAsyncHandler = new Handler(looper);
	}

	@Override
	public void onDestroy() {
		Utils.LogD(TAG, "onDestroy ...");
		// The queued player is released as well, whether it is idle, loading or prepared.
		for (MediaPlayer player : new MediaPlayer[] { mBGMPlayer, mNextPlayer, mOpGuidePlayer,
				mIntroPlayer }) {
			if (player != null) {
				player.release();
			}
		}
		mHandlerThread.quit();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Utils.LogD(TAG, "Starting service ...");
		if (!sStarted) {
			sStarted = true;
			if (intent != null) {
				mCityInfo = intent.getParcelableExtra(KEY_CITY);
				if (mCityInfo != null) {
					String bgms = mCityInfo.backgroundMusic;
					mBGMs = parseBGMs(bgms);
					Utils.LogD(TAG, "BGMs: " + Arrays.toString(mBGMs));
					mCurrBGM = 0;
					// A forced start may reach a running or stopped service: the flags start again
					// as on a new service.
					mStopped = mOpGuideStopped = mIntroStopped = mLoopStarted = mCanPlay = mPaused = false;
					mBGMPrepared = mOpGuidePrepared = mIntroPrepared = false;
					mNextPrepared = mCurrBGMCompleted = mOpGuideStarted = mIntroStarted = false;
					// The three loads run concurrently; the prepared listeners meet in
					// isAllPrepared.
					postPlayBackgoundMusic();
					postPlayOpGuide();
					postPlayIntroduce();
				}
			}
		} else {
			Utils.LogD(TAG, "Service has been started.");
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * stop() followed by reset() returns a reused player to the idle state, so setDataSource may
	 * be called on it again.
	 */
	private void postPlayBackgoundMusic() {
		if (mNextPlayer != null) {

			mNextPlayer.stop();
			mNextPlayer.reset();

		} else {
			mNextPlayer = new MediaPlayer();
		}

		playNextBGM();
	}

	/**
	 * With three entries, successive calls load indexes 0, 1, 2, 0, and so on. After index 2 the
	 * increment gives 3, which is reset to 0.
	 */
	private void playNextBGM() {
		if (mNextPlayer != null && mBGMs != null && mBGMs.length >= 1) {
			String bgmId = mBGMs[mCurrBGM++];
			if (mCurrBGM >= mBGMs.length) {
				mCurrBGM = 0;
			}
			Utils.LogD(TAG, ">>>>> Now play: " + bgmId);
			playFromUrl(bgmId);
		}
	}

	private void playFromUrl(String songUrl) {
		if (TextUtils.isEmpty(songUrl)) {
			playNextBGM();
		} else if (songUrl.startsWith("http://")) {
			if (mPlayXiamiSongCallback != null) {
				mPlayXiamiSongCallback.onXiamiSongUrlRetrieved(songUrl);
			}
		} else {
			String url = XiamiHelper.buildXiamiSongDetailUrl(songUrl);
			XiamiHelper.obtainXiamiSong(url, mPlayXiamiSongCallback);
		}

	}

	/**
	 * Loads the resolved URL into mNextPlayer, applies the current volume, installs the completion
	 * and prepared listeners, and starts asynchronous preparation.
	 */
	XiamiHelper.XiamiHelperCallback mPlayXiamiSongCallback = new XiamiHelper.XiamiHelperCallback() {
		@Override
		public void onXiamiSongUrlRetrieved(String url) {

			try {
				Utils.LogD(TAG, "BGM: " + url);
				mNextPlayer.setDataSource(BGMService.this, Uri.parse(url));
				mNextPlayer.setVolume(mBgmVol, mBgmVol);
				mNextPlayer
						.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

							@Override
							public void onCompletion(MediaPlayer mp) {
								// If the next track is not yet prepared, the prepared callback
								// sees mCurrBGMCompleted later and performs the swap itself.
								if (mBGMPlayer != null) {
									mBGMPlayer.release();
									mBGMPlayer = null;
									mCurrBGMCompleted = true;

									if (mNextPrepared) {
										Utils.LogD(
												TAG,
												"onCompletion: the next music is prepared, we'll play it.");
										processNext();
									}
								}

							}
						});
				mNextPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

					@Override
					public void onPrepared(MediaPlayer mp) {
						Utils.LogD(TAG, "BGM prepared.");
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								// A preparation that finishes after stop() is dropped, so no flag
								// changes and nothing starts.
								if (!mStopped) {
									mBGMPrepared = true;
									if (mLoopStarted) {
										Utils.LogD(TAG,
												"The BGM is in loop.");
										mNextPrepared = true;
										if (mCurrBGMCompleted) {
											Utils.LogD(
													TAG,
													"onCompletion: The prev music is finished, let's play next one.");
											processNext();
										}
									} else {
										// First preparation: the first track starts only once
										// play() and both clips are ready. Otherwise play() or a
										// clip's prepared listener starts it later.
										mLoopStarted = true;
										if (mCanPlay && isAllPrepared()) {
											onAllPrepared();
										} else {
											Utils.LogD(TAG,
													"The music is prepared "
															+ "but not permitted to play.");
										}
									}
								}
							}
						});

					}
				});
				mNextPlayer.prepareAsync();
			} catch (IOException e) {
			} catch (IllegalArgumentException e) {
			} catch (IllegalStateException e) {
			}
		}
	};

	/**
	 * Promotes the prepared player, clears both handoff flags, and begins loading the following
	 * entry into a fresh player.
	 */
	private void processNext() {
		if (mNextPlayer != null) {
			mBGMPlayer = mNextPlayer;
			mBGMPlayer.start();
			mNextPrepared = false;
			mCurrBGMCompleted = false;
		}
		mNextPlayer = new MediaPlayer();
		playNextBGM();

	}

	/**
	 * Example: " a, b ,c" gives ["a","b","c"]. A null or empty string gives null, and playNextBGM
	 * then loads nothing. "a,,b" keeps an empty middle entry, which playFromUrl skips.
	 */
	private String[] parseBGMs(String bgmString) {
		String[] bgms = null;
		if (!TextUtils.isEmpty(bgmString)) {
			String[] temp = bgmString.split(",");
			if (temp != null && temp.length >= 1) {
				bgms = new String[temp.length];
				for (int i = 0; i < temp.length; i++) {
					bgms[i] = temp[i].trim();
				}
				Utils.LogD(TAG, "BGMs: " + Arrays.toString(bgms));
			}
		}
		return bgms;
	}

	private void postPlayOpGuide() {
		try {
			// the clip of an earlier start
			if (mOpGuidePlayer != null) {
				mOpGuidePlayer.release();
			}
			mOpGuidePlayer = new MediaPlayer();

			String suffix;
			// guideVoices is used as a format pattern, and its placeholder receives the language
			// suffix.
			if (Utils.isChinese()) {
				suffix = "_cn";
			} else {
				suffix = "_en";
			}

			Uri guideUri = Uri.parse(String.format(mCityInfo.guideVoices,
					suffix));

			Utils.LogD(TAG, "CheckSound: Op guide: " + guideUri.toString());
			mOpGuidePlayer.setDataSource(this, guideUri);
			mOpGuidePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					if (mCallback != null) {
						mCallback.onOpGuideCompleted();
					}
					// The finished clip is released and its field cleared, so pause() and resume()
					// then skip it.
					mOpGuidePlayer.release();
					mOpGuidePlayer = null;
				}
			});
			mOpGuidePlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					Utils.LogD(TAG, "OpGuidePlayer prepared");
					mOpGuidePrepared = true;
					if (mCanPlay && isAllPrepared()) {
						onAllPrepared();
					}
				}
			});
			mOpGuidePlayer.prepareAsync();
		} catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
			// A clip that cannot be loaded is left out and holds no sound back.
			mOpGuidePlayer.release();
			mOpGuidePlayer = null;
			mOpGuidePrepared = true;
		}
	}

	/**
	 * A clip that failed to load sets its own flag to true, so only the sources that are still
	 * loading hold playback back.
	 */
	private boolean isAllPrepared() {
		return mBGMPrepared && mOpGuidePrepared && mIntroPrepared;
	}

	/**
	 * Promotes the prepared first track, reports it through the callback, and starts loading the
	 * second track into a new player.
	 */
	private void onAllPrepared() {
		if (mNextPlayer != null) {
			mBGMPlayer = mNextPlayer;
			mBGMPlayer.start();
			if (mCallback != null) {
				mCallback.onBGMStarted();
			}
		}

		mNextPlayer = new MediaPlayer();
		playNextBGM();
	}

	private void postPlayIntroduce() {
		if (mCityInfo != null) {
			String introUrl;
			// The language test decides between the Chinese and English introduction URLs of the
			// city.
			if (Utils.isChinese()) {
				introUrl = mCityInfo.introduceVoiceCn;
			} else {
				introUrl = mCityInfo.introduceVoiceEn;
			}

			Utils.LogD(TAG, "postPlayIntroduce: " + introUrl);
			if (mIntroPlayer != null) {
				mIntroPlayer.release();
			}
			mIntroPlayer = new MediaPlayer();
			try {
				mIntroPlayer.setDataSource(this, Uri.parse(introUrl));
				mIntroPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mediaPlayer) {
						// Releasing the finished clip and clearing the field makes later pause,
						// resume and volume calls skip it.
						mIntroPlayer.release();
						mIntroPlayer = null;
					}
				});
				mIntroPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						Utils.LogD(TAG, "IntroPlayer prepared");
						mIntroPrepared = true;
						if (mCanPlay && isAllPrepared()) {
							onAllPrepared();
						}
					}
				});
				mIntroPlayer.prepareAsync();
			} catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
				Utils.LogD("CheckAudio", e.getClass().getSimpleName() + ": " + e.getMessage());
				// As with the op guide, a clip that cannot be loaded is left out.
				mIntroPlayer.release();
				mIntroPlayer = null;
				mIntroPrepared = true;
			}
		}
	}

	/**
	 * Events for the bound client. onOpGuideCompleted comes from the guide clip's completion
	 * listener, and onBGMStarted comes from onAllPrepared.
	 */
	public interface Callback {

		public void onOpGuideCompleted();

		public void onBGMStarted();

	}

}
