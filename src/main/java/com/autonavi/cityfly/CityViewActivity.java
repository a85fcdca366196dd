/*
 * Runs a city fly-over in a GoldEarthView and plays the sounds that go with it. onCreate reads
 * volumes and per-city config files, binds BGMService, and starts an "audio" HandlerThread. It
 * also registers a GoldEarthLib callback whose route, border and stop events go to that thread or
 * to the UI thread, then starts a 3-2-1-0 countdown overlay that blocks touches until it fades
 * out. Station, polygon and hit sounds are built and started on mAsyncHandler, while view changes
 * go through mHandler or runOnUiThread. Gamepad keys and axes, the on-screen yaw and pitch
 * buttons, and swipes or double taps on the exit notice are turned into GoldEarthLib calls. The
 * flags mPaused, mNeedIntro and mIntroStarted are shared between lifecycle callbacks and delayed
 * runnables, so a pending delayed start is skipped once its condition no longer holds.
 */
package com.autonavi.cityfly;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.autonavi.angeo.GoldEarthLib;
import com.autonavi.angeo.GoldEarthView;
import com.autonavi.angeo.osapi.AnGeoCallback;
import com.autonavi.cityfly.fragment.ModeFragment;
import com.autonavi.cityfly.provider.City;
import com.autonavi.cityfly.service.BGMService;
import com.autonavi.cityfly.utils.ConfigUtils;
import com.autonavi.cityfly.utils.UsageHelper;
import com.autonavi.cityfly.utils.Utils;
import com.autonavi.cityfly.utils.XiamiHelper;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class CityViewActivity extends BaseActivity implements GoldEarthView.OnRenderUpdateListener {
    private static final String TAG = CityViewActivity.class.getSimpleName();

    /**
     * Indices into the float array returned by ConfigUtils.parseVolumeFromJSON in onCreate, so
     * that array must have at least three entries, in the order BGM, sound effects, human voice.
     */
    private static final int BGM = 0;
    private static final int SE  = 1;
    private static final int HUMAN  = 2;

    private GoldEarthView    mGLView;

    private City mCityInfo;
    /**
     * Created with no looper argument while the activity is being constructed, so it posts to the
     * main thread and its runnables may touch views.
     */
    private Handler mHandler = new Handler();
    /**
     * Assigned in onCreate from mHandlerThread's looper, so it is null before that. Every runnable
     * posted here runs one after another on that single thread, which is what keeps the audio
     * steps in order.
     */
    private Handler mAsyncHandler;

    private TextView mNum;
    private TextView mNum3D;
    private View m3DContainer;
    private ImageView mCountDown;
    private ImageView mCountDown3D;
    private View mCountDownLayout;

    /**
     * Started once in onCreate and quit in onDestroy. A HandlerThread cannot be restarted, so this
     * object serves exactly one activity instance.
     */
    private HandlerThread mHandlerThread = new HandlerThread("audio");

    /**
     * False while the countdown runs and set true when its fade-out ends; onBackPressed does
     * nothing until then.
     */
    private boolean mCanBack = false;
    /**
     * Cleared on the audio thread when a station polygon is entered. The delayed guide and
     * introduction starts check it, so once a station voice has played, a pending guide or
     * introduction never begins.
     */
    private boolean mNeedIntro = true;
    private MediaPlayer mOpGuidePlayer;
    private MediaPlayer mIntroPlayer;
    private BGMService mService;
    private MediaPlayer mBGMPlayer;
    private MediaPlayer mEffectPlayer;

    private MediaPlayer mStationPlayer;

    private View          mLeft;
    private View          mRight;
    private View          mUp;
    private View          mDown;
    private View       mPhoneControlContainer;

    private GestureDetector               mGestureDetector;

    private PowerManager.WakeLock         mWakeLock;

    private GestureDetector.SimpleOnGestureListener mOnGestureListener;

    private MediaPlayer mSpPlayer;
    private SparseArray<String> mStationsOnRoute;

    private String[] mBGMs;

    /**
     * Index in mBGMs of the next track to play. playNextBGM wraps it back to 0 after the last
     * entry.
     */
    private int mCurrBGM = 0;

    private float mBgmVol;
    private float mSeVol;
    private float mHumanVol;

    /**
     * Set in onPause and cleared in onResume. The delayed start runnables read it so that nothing
     * starts playing while the activity is in the background.
     */
    private boolean mPaused = false;

    private boolean mGuideStopped = false;

    /**
     * Becomes true only after mIntroPlayer.start() succeeds, so onResume restarts a player that is
     * known to be prepared rather than one still preparing.
     */
    private boolean mIntroStarted = false;

    /**
     * True from onServiceConnected until onServiceDisconnected or the unbind in onDestroy.
     * onPause, onResume and finishView call mService only while it is true.
     */
    private boolean mBound = false;

    /**
     * Binding completes asynchronously, so mService stays null until this runs. It pushes the
     * background-music and voice volumes and the callback into the service, then asks it to play
     * 3000 ms later on the audio thread.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Utils.LogD("BGMService", "onServiceConnected.");
            BGMService.BGMBinder binder = (BGMService.BGMBinder) service;
            mService = binder.getService();
            mBound = true;
            mService.setBGMVolume(mBgmVol);
            mService.setOpGuideVolume(mHumanVol);
            mService.setCallback(mBGMServiceCallback);
            mAsyncHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mService.play();
                }
            }, 3000);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBound = false;
        }
    };

    /**
     * Chains the voice tracks after the music starts. On the very first run, onBGMStarted waits
     * 5000 ms and plays the operation guide, then onOpGuideCompleted waits another 5000 ms and
     * plays the introduction. On every later run the guide is stopped and the introduction plays
     * 5000 ms after the music starts.
     */
    private BGMService.Callback mBGMServiceCallback = new BGMService.Callback() {
        @Override
        public void onBGMStarted() {
            if (mService != null) {
                mAsyncHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // isFirstTime also clears the stored flag, so only the first call ever
                        // made with this preference file returns true.
                        if (isFirstTime()) {
                            mService.playOpGuide();
                        } else {
                            mService.stopOpGuide();
                            mService.playIntroduce();
                        }
                    }
                }, 5000);
            }
        }

        @Override
        public void onOpGuideCompleted() {
            if (mService != null) {
                mAsyncHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mService.playIntroduce();
                    }
                }, 5000);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.LogD("ViewActivity", "onCreate: " + (savedInstanceState == null ? "null" :
                "not null"));

        Utils.LogD("CheckThread", "onCreate: " + Thread.currentThread().getId());
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_city_view);

        // volume.json in the config folder supplies the three volumes later passed to
        // MediaPlayer.setVolume and to the service.
        File volFile = new File(Utils.getConfigFolder(), "volume.json");
        float[] vols = ConfigUtils.parseVolumeFromJSON(volFile.getAbsolutePath());
        Utils.LogD("Volume", "Parsed: " + Arrays.toString(vols));
        mBgmVol = vols[BGM];
        mSeVol = vols[SE];
        mHumanVol = vols[HUMAN];

        Intent service = new Intent(this, BGMService.class);
        // BIND_AUTO_CREATE creates the service if needed; the connection result arrives later in
        // mConnection.
        bindService(service, mConnection, Context.BIND_AUTO_CREATE);

        // The thread must be started before getLooper is called; getLooper then waits until the
        // looper exists, so mAsyncHandler is usable right away.
        mHandlerThread.start();
        Looper looper = mHandlerThread.getLooper();
        mAsyncHandler = new Handler(looper);

        PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        // FULL_WAKE_LOCK keeps the screen and keyboard lit. It is acquired in onResume and
        // released in onPause, so it is held only while the activity is in the foreground.
        mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, TAG);

        mPhoneControlContainer = findViewById(R.id.control_container);

        mGoldEarthContainer = (RelativeLayout) findViewById(R.id.gold_earth_container);
        mGLView = new GoldEarthView(getApplication());
        // Models not listed in DEVICES get device type 0.
        mGLView.setDeviceType(DEVICES.containsKey(Build.MODEL) ? DEVICES.get(Build.MODEL) : 0);

        // TrackRouteStop stops the frame move on the UI thread, while route-pass and box events
        // are handed to the audio thread so that MediaPlayer setup stays off the caller's thread.
        // The callback is set to null again in onDestroy and finishView.
        GoldEarthLib.setMapCallback(new AnGeoCallback() {
            @Override
            public void TrackRouteStop() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mGLView.stopFrameMove();
                    }
                });
            }

            @Override
            public void HMDStateChange(int i) {

            }

            @Override
            public void TrackRoutePass(final int index, double x, double y, double z) {
                Utils.LogD("CheckAudio", "TrackRoutePass: " + index + ", " + x + ", " + y + ", " + z);
                mAsyncHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Utils.LogD("CheckThread", "playIndex: " + Thread.currentThread().getId());
                        playIndex(index);
                    }
                });
            }

            @Override
            public void BoxContain(int i) {
                // Only a value of 0 plays the hit sound; every other value is ignored.
                if (i == 0) {
                    mAsyncHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            playHitBorder();
                        }
                    });
                }

            }
        });

        // Mirrors the state sent to nativeEnableConnectHMD; the gamepad Y button flips it.
        mHMDFree = true;

        Intent intent = getIntent();
        if (intent != null) {
            mCityInfo = getIntent().getParcelableExtra("cityInfo");
            if (mCityInfo != null) {
                mGLView.setCityInfo(mCityInfo);
                // Each city's segFile folder holds both stations_on_route.json and
                // station_polygons.json.
                File stationFile = new File(Utils.getConfigFolder(), mCityInfo.segFile +
                        "/stations_on_route.json");
                Utils.LogD("Stations", "config file: " + stationFile.toString());
                mStationsOnRoute = ConfigUtils.parseStationsOnRoute(stationFile.getAbsolutePath());
                Utils.LogD("Stations", mStationsOnRoute.toString());

                // Restarting at 0 makes each city's playlist begin with its first listed track.
                mBGMs = parseBGMs(mCityInfo.backgroundMusic);
                mCurrBGM = 0;
            }

            // The mode defaults to the free flight when the intent carries none.
            mMode = intent.getIntExtra("mode", ModeFragment.MODE_FREE);
            mGLView.setMode(mMode);

            // Only records the requested layout; it is applied near the end of onCreate through
            // onHMDConnected or onHMDDisconnected.
            mIsHmdMode = intent.getBooleanExtra("is3D", false);

            // Two polygon sets go to the view: general areas from boxFile and station areas from
            // the segFile folder. This activity, set as listener below, receives onPolygonUpdate
            // and onStationPolygonUpdate for them.
            File boxFile = new File(Utils.getConfigFolder(), mCityInfo.boxFile);
            HashMap<String, ConfigUtils.Polygon> polygons =
                    ConfigUtils.parsePolygons(boxFile.getAbsolutePath());
            mGLView.setPolygons(polygons);

            File spFile = new File(Utils.getConfigFolder(), mCityInfo.segFile +
                    "/station_polygons.json");
            HashMap<String, ConfigUtils.Polygon> stationPolygons =
                    ConfigUtils.parsePolygons(spFile.getAbsolutePath());
            mGLView.setStationPolygons(stationPolygons);

            mGLView.setOnPolygonUpdateListener(this);
        }

        // The view is added only after its city, mode and polygons have been set.
        mGoldEarthContainer.addView(mGLView);

        // Each direction button sends a fixed axis value to GoldEarthLib on press and zeros on
        // release; see the four listeners below.
        mLeft = findViewById(R.id.btn_yaw_left);
        mLeft.setOnTouchListener(mLeftListener);
        mRight = findViewById(R.id.btn_yaw_right);
        mRight.setOnTouchListener(mRightListener);
        mUp = findViewById(R.id.btn_pitch_up);
        mUp.setOnTouchListener(mRaiseListener);
        mDown = findViewById(R.id.btn_pitch_down);
        mDown.setOnTouchListener(mDownListener);

        mExitNotif = findViewById(R.id.subtitle);
        mExitNotif.setVisibility(View.GONE);

        mResetLeft = (TextView) findViewById(R.id.text_view_reset_left);
        mResetRight = (TextView) findViewById(R.id.text_view_reset_right);
        mQuitLeft = (TextView) findViewById(R.id.text_view_quit_left);
        mQuitRight = (TextView) findViewById(R.id.text_view_quit_right);

        // Highlights the reset entry (mIndexSelected 0), so a double tap on the exit notice resets
        // the scene unless the user swipes first.
        selectItem(1);

        // A double tap hides the exit notice and acts on the highlighted entry: 0 moves the camera
        // back to the city's start pose, and 1 stops the frame move. onDown returns true so the
        // detector keeps receiving the rest of the gesture and can recognise the second tap.
        mOnGestureListener = new GestureDetector.SimpleOnGestureListener(){
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                mExitNotif.setVisibility(View.GONE);
                switch (mIndexSelected) {
                    case 0:
                        resetScene();
                        break;
                    case 1:
                        if (mGLView != null) {
                            mGLView.stopFrameMove();
                        }
                        break;
                }

                return true ;
            }

            @Override
            public boolean onDown( MotionEvent e) {
                return true;
            }
        } ;

        mGestureDetector = new GestureDetector(this, mOnGestureListener);

        // Vertical swipes on the exit notice change the highlighted entry; see mOnTouchListener.
        mExitNotif.setOnTouchListener(mOnTouchListener);

        initAudio();

        mCountDownLayout = findViewById(R.id.count_down_layout);
        // Consuming every touch here keeps the controls underneath unreachable until the countdown
        // layout is hidden.
        mCountDownLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        mCountDown = (ImageView) mCountDownLayout.findViewById(R.id.count_down);
        mCountDown3D = (ImageView) mCountDownLayout.findViewById(R.id.count_down_3d);
        mNum = (TextView) mCountDownLayout.findViewById(R.id.count_down_num);
        mNum.setText("3");
        mNum3D = (TextView) mCountDownLayout.findViewById(R.id.count_down_num_3d);
        mNum3D.setText("3");
        m3DContainer = mCountDownLayout.findViewById(R.id.count_down_container_3d);

        // -1080 - 720 = -1800 degrees, which is five full counter-clockwise turns at a constant
        // rate over 6700 ms, longer than the 5500 ms the countdown stays visible.
        ObjectAnimator animator = ObjectAnimator.ofFloat(mCountDown, "rotation", 0, -1080 - 720);
        animator.setDuration(6700);
        animator.setInterpolator(new LinearInterpolator());

        ObjectAnimator animator3D = ObjectAnimator.ofFloat(mCountDown3D, "rotation", 0, -1080 - 720);
        animator3D.setDuration(6700);
        animator3D.setInterpolator(new LinearInterpolator());

        // Marseille has its own backdrop; onHMDConnected swaps in the 3D variant of whichever
        // backdrop applies.
        if ("Marseille".equals(mCityInfo.city)) {
            mCountDownLayout.setBackgroundResource(R.drawable.marseille_bg);
        } else {
            mCountDownLayout.setBackgroundResource(R.drawable.screenshot);
        }

        // Applies the layout chosen by the "is3D" extra. runOnUiThread runs the view changes
        // immediately here because onCreate is already on the UI thread.
        if (mIsHmdMode) {
            onHMDConnected();
        } else {
            onHMDDisconnected();
        }

        animator.start();
        animator3D.start();
        // The count starts at "3", set above.
        scheduleCountDown();
    }

    /**
     * Splits a comma-separated list and trims each entry, so " a.mp3 , 123 " gives ["a.mp3",
     * "123"]. A null or empty string returns null, and so does ",,", because split drops trailing
     * empty strings and leaves a zero-length array.
     */
    private String[] parseBGMs(String bgmString) {
        String[] bgms = null;
        if (!TextUtils.isEmpty(bgmString)) {
            String[] temp = bgmString.split(",");
            if (temp != null && temp.length >= 1) {
                bgms = new String[temp.length];
                for (int i=0; i<temp.length; i++) {
                    bgms[i] = temp[i].trim();
                }
            }
        }
        return  bgms;
    }

    /**
     * Timeline measured from this call on the main thread: "2" at 1500 ms, "1" at 2500 ms, "0" at
     * 3500 ms, and a 1000 ms fade starting at 4500 ms. The layout is therefore hidden and
     * back-navigation enabled at about 5500 ms.
     */
    private void scheduleCountDown() {
        mCanBack = false;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mNum.setText("2");
                mNum3D.setText("2");
            }
        }, 1500);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mNum.setText("1");
                mNum3D.setText("1");
            }
        }, 2500);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mNum.setText("0");
                mNum3D.setText("0");
            }
        }, 3500);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AlphaAnimation anim = new AlphaAnimation(1f, 0f);
                anim.setDuration(1000);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mCountDownLayout.setVisibility(View.GONE);
                        mCanBack = true;
                    }
                });
                mCountDownLayout.startAnimation(anim);
            }
        }, 4500);
    }

    /**
     * Synchronized on the activity, like playStationPolygon. A hit that arrives while one is still
     * playing is dropped, because mHitPlayer is non-null until its completion listener releases it
     * and sets it back to null.
     */
    private synchronized void playHitBorder() {
        if (this.mHitPlayer == null) {
            mHitPlayer = MediaPlayer.create(this, R.raw.hit);
            mHitPlayer.setLooping(false);
            mHitPlayer.setVolume(mSeVol, mSeVol);
            mHitPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mHitPlayer.stop();
                    mHitPlayer.release();
                    mHitPlayer = null;
                }
            });
            mHitPlayer.start();
        }
    }

    /**
     * Plays the voice for a route index from the audio thread. SparseArray.get returns null for an
     * unknown index, which TextUtils.isEmpty treats as empty, so unlisted indices are skipped.
     * Before the new voice starts, the service's guide and introduction are stopped and any
     * previous station player is released.
     */
    private void playIndex(int index) {
        if (this.mStationsOnRoute != null) {
            String media = mStationsOnRoute.get(index);
            if (TextUtils.isEmpty(media)) {
                Utils.LogD("CheckAudio", "playIndex - Media is empty for index " + index);
                return;
            }
            stopIntroduceVoice();
            if (this.mStationPlayer != null) {
                this.mStationPlayer.stop();
                this.mStationPlayer.release();
                this.mStationPlayer = null;
            }

            String suffix;
            if (Utils.isChinese()) {
                suffix = "_cn";
            } else {
                suffix = "_en";
            }
            // The configured entry is a format pattern whose %s gets the language suffix; for
            // example, "st1%s.mp3" becomes "st1_cn.mp3" on a Chinese locale. It is resolved under
            // Utils.getStorage().
            File mediaFile = new File(Utils.getStorage(), String.format(media, suffix));
            Utils.LogD("CheckSound", "playIndex - Media: " + mediaFile.getAbsolutePath());
            // MediaPlayer.create returns an already prepared player, or null when the file cannot
            // be opened, so start is only called after the null check.
            this.mStationPlayer = MediaPlayer.create(this, Uri.parse("file://" +
                    mediaFile.getAbsolutePath()));
            Utils.LogD("Stations", "mStationPlayer: " + this.mStationPlayer);
            if (this.mStationPlayer != null) {
                mStationPlayer.setVolume(this.mHumanVol, this.mHumanVol);
                mStationPlayer.start();
            }
        }
    }
    /**
     * Moves the camera back to the position and orientation stored for the city; does nothing when
     * no city was passed in.
     */
    private void resetScene() {

        if (mCityInfo != null) {
            GoldEarthLib.SetPosition(mCityInfo.lon, mCityInfo.lat, mCityInfo.alt, mCityInfo
                    .heading, mCityInfo.pitch, mCityInfo.roll);
        }
    }

    private TextView mResetLeft;
    private TextView mResetRight;

    private TextView mQuitLeft;
    private TextView mQuitRight;

    private int mIndexSelected = 0;
    /**
     * Only the sign of which matters: positive highlights reset (index 0) and negative highlights
     * quit (index 1), each in 0xffe15b0c with the other in white, and 0 changes nothing. Both the
     * left and right copies of each label are recoloured together.
     */
    private void selectItem(int which) {
        if (which > 0) {
            mIndexSelected = 0;
            mResetLeft.setTextColor(0xffe15b0c);
            mResetRight.setTextColor(0xffe15b0c);
            mQuitLeft.setTextColor(0xffffffff);
            mQuitRight.setTextColor(0xffffffff);
        } else if(which < 0){
            mIndexSelected = 1;
            mResetLeft.setTextColor(0xffffffff);
            mResetRight.setTextColor(0xffffffff);
            mQuitLeft.setTextColor(0xffe15b0c);
            mQuitRight.setTextColor(0xffe15b0c);
        }
    }

    private void initAudio() {
        postPlayBackgoundMusic();
    }

    /**
     * Round-robin over mBGMs. With three entries, successive calls play entries 0, 1, 2, 0, and so
     * on, because the post-increment is followed by a wrap to 0.
     */
    private void playNextBGM() {
        if (mBGMPlayer != null && mBGMs != null && mBGMs.length >= 1) {
            String bgmId = mBGMs[mCurrBGM++];
            if (mCurrBGM >= mBGMs.length) {
                mCurrBGM = 0;
            }
            playFromUrl(bgmId);
        }
    }

    private void postPlayBackgoundMusic() {
        Utils.LogD("BGMService", "Is bound: " + mBound);
    }

    /**
     * Prepares the guide voice asynchronously. Once it is prepared, its volume is set and it
     * starts 5000 ms later on the audio thread, but only if the activity is not paused and no
     * station voice has cleared mNeedIntro. When it completes, it chains into postPlayIntroduce.
     * Setup exceptions are swallowed, which leaves the guide silent.
     */
    private void postPlayOpGuide() {
        try {
            mOpGuidePlayer = new MediaPlayer();
            Utils.LogD("CheckAudio", "Op guide: " + mCityInfo.guideVoices);
            mOpGuidePlayer.setDataSource(CityViewActivity.this, Uri.parse(mCityInfo.guideVoices));
            mOpGuidePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    postPlayIntroduce();
                }
            });
            mOpGuidePlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    Utils.LogD("CheckAudio", "Op guide: prepared.");
                    mOpGuidePlayer.setVolume(mHumanVol, mHumanVol);
                    mAsyncHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!mPaused && mNeedIntro) {
                                try {
                                    Utils.LogD("CheckAudio", "Op guide: start.");
                                    mOpGuidePlayer.start();
                                } catch (Exception ignore) {
                                }
                            }
                        }
                    }, 5000);
                }
            });
            mOpGuidePlayer.prepareAsync();
        } catch (IllegalArgumentException | SecurityException | IllegalStateException |
                IOException ignore) {
        }
    }

    /**
     * Chooses the Chinese or English introduction URL by locale and prepares it asynchronously.
     * After preparation it starts 5000 ms later on the main thread under the same pause and
     * mNeedIntro checks, and it records mIntroStarted so that onResume can resume it.
     */
    private void postPlayIntroduce() {
        if (mCityInfo != null) {
            String introUrl;
            if (Utils.isChinese()) {
                introUrl = mCityInfo.introduceVoiceCn;
            } else {
                introUrl = mCityInfo.introduceVoiceEn;
            }
            Utils.LogD("CheckAudio1", "postPlayIntroduce: " + introUrl);
            mIntroPlayer = new MediaPlayer();
            try {
                mIntroPlayer.setDataSource(CityViewActivity.this, Uri.parse(introUrl));
                mIntroPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mIntroPlayer.setVolume(mHumanVol, mHumanVol);
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!mPaused && mIntroPlayer != null && mNeedIntro) {
                                    try {
                                        mIntroPlayer.start();
                                        mIntroStarted = true;
                                    } catch (Exception ignore) {
                                    }
                                }
                            }
                        }, 5000);
                    }
                });
                mIntroPlayer.prepareAsync();
            } catch (IllegalArgumentException e) {
                Utils.LogD("CheckAudio", "IllegalArgumentException: " + e.getMessage());
            } catch (SecurityException e) {
                Utils.LogD("CheckAudio", "SecurityException: " + e.getMessage());
            } catch (IllegalStateException e) {
                Utils.LogD("CheckAudio", "SecurityException: " + e.getMessage());
            } catch (IOException e) {
                Utils.LogD("CheckAudio", "IOException: " + e.getMessage());
            }
        }
    }

    /**
     * Unbinding happens only when bound, because unbinding an unbound connection throws. Clearing
     * the map callback stops GoldEarthLib from calling into this finished activity. Each player is
     * stopped inside its own try block because it may be null or in a state where stop throws.
     */
    @Override
    protected void onDestroy() {
        Utils.LogD("ViewActivity", "onDestroy");
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
        GoldEarthLib.setMapCallback(null);

        try {
            mOpGuidePlayer.stop();
            mOpGuidePlayer.release();
        } catch (Exception ignore) {
        }

        try {
            mIntroPlayer.stop();
            mIntroPlayer.release();
        } catch (Exception ignore) {
        }

        // quit discards any messages still queued on the audio thread, so delayed audio runnables
        // that have not run yet never run.
        mHandlerThread.quit();
        super.onDestroy();
    }

    /**
     * Pauses the service and the guide and introduction players so that they can continue later.
     * The effect, station and station-polygon players are instead stopped and released, because
     * they are rebuilt on the next trigger. Releasing the wake lock balances the acquire in
     * onResume.
     */
    @Override
    protected void onPause() {
        Utils.LogD("ViewActivity", "onPause");
        mPaused = true;

        if (mBound) {
            mService.pause();
        }

        try {
            if (!mGuideStopped && mOpGuidePlayer.isPlaying()) {
                Utils.LogD("Voice", "onPause: mOpGuidePlayer is playing.");
                mOpGuidePlayer.pause();
            }
        } catch (Exception e) {
            Utils.LogD("Voice", "onPause: " + e.getMessage());
        }

        try {
            if (mIntroPlayer.isPlaying()) {
                Utils.LogD("Voice", "onPause: mIntroPlayer is playing.");
                mIntroPlayer.pause();
            }
        } catch (Exception e) {
            Utils.LogD("Voice", "onPause: " + e.getMessage());
        }

        if (mEffectPlayer != null) {
            mEffectPlayer.stop();
            mEffectPlayer.release();
            mEffectPlayer = null;
        }

        if (mStationPlayer != null) {
            mStationPlayer.stop();
            mStationPlayer.release();
            mStationPlayer = null;
        }

        if (mSpPlayer != null) {
            mSpPlayer.stop();
            mSpPlayer.release();
            mSpPlayer = null;
        }

        mWakeLock.release();
        super.onPause();
        if (mGLView != null) {
            mGLView.onPause();
        }
    }

    /**
     * Reads and clears the flag in one call: the first call returns true and commits false
     * synchronously, and every later call returns false.
     */
    private boolean isFirstTime() {
        SharedPreferences pref = CityViewActivity.this.getSharedPreferences(TAG, MODE_PRIVATE);
        boolean ft = pref.getBoolean("isFirstTime", true);
        if (ft) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("isFirstTime", false);
            editor.commit();
        }

        return ft;
    }

    /**
     * mPaused starts false, so the first onResume after onCreate resumes nothing; playback resumes
     * only after a real onPause.
     */
    @Override
    protected void onResume() {
        Utils.LogD("ViewActivity", "onResume");
        super.onResume();

        mWakeLock.acquire();

        Utils.LogD("Voice", "onResume: " + mPaused);

        if (mPaused) {
            mPaused = false;
            try {
                if (mBound) {
                    mService.resume();
                }
                if (mIntroStarted) {
                    mIntroPlayer.start();
                }
            } catch (Exception e) {
                Utils.LogD("Voice", "onResume: " + e.getMessage());
            }
        }

        if (mGLView != null) {
            mGLView.onResume();
        }
    }

    /**
     * Turns on the headset layout: it hides the phone controls, shows the 3D countdown and picks
     * the 3D backdrop. View changes are run on the UI thread, while changeView(true) is called on
     * the calling thread.
     */
    @Override
    protected void onHMDConnected() {
        Utils.LogD("CheckHMD", "onHMDConnected");
        mIsHmdMode = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hidePhoneModeControls();
                if (m3DContainer != null) {
                    m3DContainer.setVisibility(View.VISIBLE);
                }
                if (mCountDownLayout != null) {
                    Utils.LogD(TAG, "onHMDConnected: mCountDownLayout" +
                            ".setBackgroundResource(R.drawable.screenshot_3d)");
                    try {
                        if ("Marseille".equals(mCityInfo.city)) {
                            mCountDownLayout.setBackgroundResource(R.drawable.marseille_bg_3d);
                        } else {
                            mCountDownLayout.setBackgroundResource(R.drawable.screenshot_3d);
                        }
                    } catch (Throwable ignored) {
                    }
                }
            }
        });
        if (mGLView != null) {
            mGLView.changeView(true);
        }
    }

    @Override
    protected void onHMDDisconnected() {
        // Reverse of onHMDConnected: it shows the phone controls, hides the 3D countdown, restores
        // the flat backdrop and calls changeView(false).
        Utils.LogD("CheckHMD", "onHMDDisconnected");
        mIsHmdMode = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showPhoneModeControls();
                m3DContainer.setVisibility(View.GONE);
                try {
                    if ("Marseille".equals(mCityInfo.city)) {
                        mCountDownLayout.setBackgroundResource(R.drawable.marseille_bg);
                    } else {
                        mCountDownLayout.setBackgroundResource(R.drawable.screenshot);
                    }
                } catch (Throwable ignored) {
                }
            }
        });
        if (mGLView != null) {
            mGLView.changeView(false);
        }
    }

    /**
     * Takes a View so it matches the View click-handler signature, and routes to the same logic as
     * the back key.
     */
    public void onBack(View view) {
        onBackPressed();
    }

    /**
     * Flips the headset layout and applies the new state; onShowMode below does the same.
     */
    public void onOpenMode(View view) {
        mIsHmdMode = !mIsHmdMode;
        if (mIsHmdMode) {
            onHMDConnected();
        } else {
            onHMDDisconnected();
        }
    }

    public void onShowMode(View view) {
        mIsHmdMode = !mIsHmdMode;
        if (mIsHmdMode) {
            onHMDConnected();
        } else {
            onHMDDisconnected();
        }
    }

    /**
     * Ignored until the countdown has ended. In headset mode each press toggles the exit notice
     * and mReadyToExit together. In phone mode the dialog's OK button stops the frame move. super
     * is never called, so back never finishes the activity directly.
     */
    @Override
    public void onBackPressed() {
        if (mCanBack) {
            if (mIsHmdMode) {
                if (mExitNotif.getVisibility() == View.VISIBLE) {
                    mExitNotif.setVisibility(View.GONE);
                    mReadyToExit = false;
                } else {
                    mExitNotif.setVisibility(View.VISIBLE);
                    mReadyToExit = true;
                }
            } else {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.quit_dialog_title)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (mGLView != null) {
                                    mGLView.stopFrameMove();
                                }
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();
            }
        }
    }

    /**
     * Stops the service and renderer, and detaches the map callback, before the teardown. Destroy
     * and finish then run together in a runnable queued through the view's queueEvent, with
     * Destroy running first.
     */
    private void finishView() {
        if (mBound) {
            mService.stop();
        }
        mGLView.stopRenderer();
        GoldEarthLib.setMapCallback(null);
        mGLView.queueEvent(new Runnable() {
            @Override
            public void run() {
                GoldEarthLib.Destroy();
                finish();
            }
        });
    }

    /**
     * Records the mode switch with UsageHelper, then hides the phone-only controls.
     */
    private void hidePhoneModeControls() {
        UsageHelper.logUsage("hmd");
        mPhoneControlContainer.setVisibility(View.GONE);
    }

    private void showPhoneModeControls() {
        UsageHelper.logUsage("phone");
        mPhoneControlContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Values strictly between -0.01 and 0.01 become 0, so 0.005 gives 0 and 0.02 passes through.
     * This keeps small resting stick offsets from moving the camera.
     */
    private float deadBand(float f) {

        if(f>-0.01f && f<0.01f)
            return 0;
        else
            return f;
    }

    /**
     * Joystick moves are consumed here and never reach super. The sticks are combined into four
     * native axes: X, Y, then -RX - Z and -RY - RZ. For example, Z = 0.5 with RX = 0 sends -0.5 as
     * the third value.
     */
    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // Check that event came from a joystick, i.e., check that source is class
        // InputDevice.SOURCE_CLASS_JOYSTICK. event.getDeviceId()
        // also identifies a device.
        boolean result=true;
        if ((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0
                && event.getAction() == MotionEvent.ACTION_MOVE) {
            // Process potential X axis movement
            float axis_X = deadBand(event.getAxisValue(MotionEvent.AXIS_X));
            // Process potential Y axis movement
            float axis_Y = deadBand(event.getAxisValue(MotionEvent.AXIS_Y));
            // Process potential Z axis movement
            float axis_Z = deadBand(event.getAxisValue(MotionEvent.AXIS_Z));
            // Process potential RX axis movement
            float axis_RX = deadBand(event.getAxisValue(MotionEvent.AXIS_RX));
            // Process potential RY axis movement
            float axis_RY = deadBand(event.getAxisValue(MotionEvent.AXIS_RY));
            // Process potential RZ axis movement
            float axis_RZ = deadBand(event.getAxisValue(MotionEvent.AXIS_RZ));

            Log.e("MotionEvent", "MotionEvent:"+axis_X+","+axis_Y);
            {

                GoldEarthLib.nativeJoypadAxis(axis_X,axis_Y,-axis_RX-axis_Z,-axis_RY-axis_RZ);
            }

        } else {
            // Process other types of motion events
            result=super.dispatchGenericMotionEvent(event);
        }

        return result;
    }

    /**
     * Set when the exit notice is shown in headset mode and cleared when it is hidden; the A
     * button stops the frame move only while it is true.
     */
    private boolean mReadyToExit = false;
    private boolean mHMDFree = true;
    /**
     * Handles only events whose source is exactly GAMEPAD | KEYBOARD, and every press and release
     * is forwarded to nativeKeyEvent. On release, the keys act as follows: A stops the frame move
     * when an exit is pending, X resets the scene, and Y toggles the headset connection. L1 resets
     * and R1 finishes, but only while the exit notice is visible. Keys that were handled return
     * true; everything else falls through to super.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int kc = event.getKeyCode();
        int action = event.getAction();
        if (event.getSource() == (InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_KEYBOARD)) {
            if (action == KeyEvent.ACTION_UP) {

                GoldEarthLib.nativeKeyEvent(kc, false);

                if (kc == KeyEvent.KEYCODE_BUTTON_A && mReadyToExit) {
                    mExitNotif.setVisibility(View.GONE);
                    if (mGLView != null) {
                        mGLView.stopFrameMove();
                    }
                    return true;
                } else if (kc == KeyEvent.KEYCODE_BUTTON_X) {
                    resetScene();
                    return true;
                } else if(kc == KeyEvent.KEYCODE_BUTTON_Y) {

                    mHMDFree=!mHMDFree;

                    GoldEarthLib.nativeEnableConnectHMD(mHMDFree);

                    return true;

                } else if(kc == KeyEvent.KEYCODE_BUTTON_L1) {

                    if(mExitNotif.getVisibility()==View.VISIBLE)
                    {
                        mExitNotif.setVisibility(View.GONE);
                        resetScene();
                        return true;
                    }
                } else if(kc == KeyEvent.KEYCODE_BUTTON_R1) {

                    if(mExitNotif.getVisibility()==View.VISIBLE)
                    {
                        mExitNotif.setVisibility(View.GONE);
                        finishView();
                        return true;
                    }
                }
            } else if (action == KeyEvent.ACTION_DOWN) {
                GoldEarthLib.nativeKeyEvent(kc, true);
            }
        }
        return super.dispatchKeyEvent(event);
    }

    private View mExitNotif;

    private RelativeLayout mGoldEarthContainer;

    private int mMode;

    /**
     * Y position of the last ACTION_DOWN on the exit notice; swipe distance is measured from it.
     */
    private float mDownY;
    /**
     * On every move, a drag more than 10 px down from the touch point highlights quit, and a drag
     * more than 10 px up highlights reset, so the choice can flip within one gesture. Every event
     * is also fed to the gesture detector, whose result is returned.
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
                    float y = event.getY();
                    if (y - mDownY > 10) {
                        selectItem(-1);
                    } else if (y - mDownY < -10) {
                        selectItem(1);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    break;
            }

            return mGestureDetector.onTouchEvent(event) ;
        }
    };

    /**
     * Yaw left sends 1 on the third axis while pressed and zeros on release. It returns false so
     * the event continues to the view's own handling.
     */
    private View.OnTouchListener mLeftListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                GoldEarthLib.nativeJoypadAxis(0f, 0f, 1f, 0f);
            } else if (action == MotionEvent.ACTION_UP) {
                GoldEarthLib.nativeJoypadAxis(0f, 0f, 0f, 0f);
            }
            return false;
        }
    };

    /**
     * Same as the left button but sends -1 on the third axis.
     */
    private View.OnTouchListener mRightListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                GoldEarthLib.nativeJoypadAxis(0f, 0f, -1f, 0f);
            } else if (action == MotionEvent.ACTION_UP) {
                GoldEarthLib.nativeJoypadAxis(0f, 0f, 0f, 0f);
            }
            return false;
        }
    };

    /**
     * Pitch sends -0.5 on the fourth axis while pressed, half the size of the yaw values.
     */
    private View.OnTouchListener mRaiseListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                GoldEarthLib.nativeJoypadAxis(0f, 0f, 0f, -0.5f);
            } else if (action == MotionEvent.ACTION_UP) {
                GoldEarthLib.nativeJoypadAxis(0f, 0f, 0f, 0f);
            }
            return false;
        }
    };

    /**
     * Opposite of the raise button: it sends 0.5 on the fourth axis.
     */
    private View.OnTouchListener mDownListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                GoldEarthLib.nativeJoypadAxis(0f, 0f, 0f, 0.5f);
            } else if (action == MotionEvent.ACTION_UP) {
                GoldEarthLib.nativeJoypadAxis(0f, 0f, 0f, 0f);
            }
            return false;
        }
    };

    /**
     * Maps Build.MODEL strings to the device type passed to setDeviceType; it is filled in the
     * static block at the end of the class.
     */
    private static final Map<String, Integer> DEVICES = new HashMap<>();

    /**
     * Polygon effects replace one another. A previous effect that has already finished is only
     * released.
     */
    @Override
    public void onPolygonUpdate(final ConfigUtils.Polygon polygon, double lon, double lat) {
        Utils.LogD("CheckAudio", "Enter polygon: " + polygon.name + " at " + lon + ", " + lat);
        // All player work happens on the audio thread, so the previous effect is always released
        // before the next one is created.
        mAsyncHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mEffectPlayer != null) {
                    if (mEffectPlayer.isPlaying()) {
                        mEffectPlayer.stop();
                    }
                    mEffectPlayer.release();
                    mEffectPlayer = null;
                }
                File mediaFile = new File(Utils.getStorage(), polygon.media);
                Utils.LogD("Polygon", "Media: " + mediaFile.getAbsolutePath());
                mEffectPlayer = MediaPlayer.create(CityViewActivity.this, Uri.parse("file://" +
                        mediaFile.getAbsolutePath()));
                if (mEffectPlayer != null) {
                    try {
                        mEffectPlayer.prepare();
                    } catch (IllegalStateException | IOException ignored) {
                    }
                    // A negative configured volume means use the sound-effect volume from
                    // volume.json; for example, -1 becomes mSeVol.
                    float volume = polygon.volume;
                    Utils.LogD("CheckVolume", "Configed Sound Effect Vol: " + volume);
                    if (volume < 0) {
                        volume = mSeVol;
                    }
                    Utils.LogD("CheckVolume", "Real Sound Effect Vol: " + volume);
                    mEffectPlayer.setVolume(volume, volume);
                    mEffectPlayer.start();
                }
            }
        });
    }

    /**
     * Stops both service voices. It does nothing before the service has connected, because
     * mService is still null then.
     */
    private void stopIntroduceVoice() {
        Utils.LogD("CheckAudio", "stopIntroduceVoid");
        if (mService != null) {
            mService.stopOpGuide();
            mService.stopIntroduce();
        }
    }

    @Override
    public void onStationPolygonUpdate(final ConfigUtils.Polygon sp, double lon, double lat) {
        Utils.LogD("CheckAudio", "Enter station polygon: " + sp.name + ", times = " + sp.times);
        // times limits how often a station polygon plays. With 0 it is skipped; a positive count
        // drops by one per entry, so 2 plays twice; a negative count plays every time and never
        // changes. The count is changed on the Polygon object the view was given.
        if (sp == null || sp.times == 0) {
            return;
        }
        if (sp.times > 0) {
            sp.times--;
        }
        mAsyncHandler.post(new Runnable() {
            @Override
            public void run() {
                // Clearing mNeedIntro on the audio thread stops any delayed guide or introduction
                // start that is still pending from starting later.
                mNeedIntro = false;
                stopIntroduceVoice();
                playStationPolygon(sp);
            }
        });
    }

    /**
     * Replaces any previous station-polygon voice. The media pattern gets the same _cn or _en
     * suffix as in playIndex and is resolved under Utils.getStorage(). It shares the activity's
     * monitor with playHitBorder.
     */
    private synchronized void playStationPolygon(ConfigUtils.Polygon sp) {
        if (this.mSpPlayer != null) {
            this.mSpPlayer.stop();
            this.mSpPlayer.release();
            this.mSpPlayer = null;
        }
        String suffix;
        if (Utils.isChinese()) {
            suffix = "_cn";
        } else {
            suffix = "_en";
        }
        File mediaFile = new File(Utils.getStorage(), String.format(sp.media, suffix));
        Utils.LogD("CheckSound", "playStationPolygon: " + mediaFile.getAbsolutePath());
        this.mSpPlayer = MediaPlayer.create(this,
                Uri.parse("file://" + mediaFile.getAbsolutePath()));
        if (this.mSpPlayer != null) {
            this.mSpPlayer.setLooping(false);
            this.mSpPlayer.setVolume(this.mHumanVol, this.mHumanVol);
            this.mSpPlayer.start();
        }
    }

    @Override
    public void onRenderExit() {
        Utils.LogD("CheckExit", "onRenderExit");
        finishView();
    }

    private void playFromUrl(String songUrl) {
        Utils.LogD("CheckAudio", "Song URL: " + songUrl);
        if (!TextUtils.isEmpty(songUrl)) {
            if (songUrl.startsWith("http://")) {
                if (mPlayXiamiSongCallback != null) {
                    mPlayXiamiSongCallback.onXiamiSongUrlRetrieved(songUrl);
                }
            } else {
                String url = XiamiHelper.buildXiamiSongDetailUrl(songUrl);
                XiamiHelper.obtainXiamiSong(url, mPlayXiamiSongCallback);
            }
        }
    }

    /**
     * Sets the URL and volume on mBGMPlayer and prepares it asynchronously. It starts 3000 ms
     * after preparation on the main thread unless paused. On completion it resets the player and
     * moves to the next playlist entry. Setup exceptions are ignored, leaving that track silent.
     */
    XiamiHelper.XiamiHelperCallback mPlayXiamiSongCallback = new XiamiHelper
            .XiamiHelperCallback() {
        @Override
        public void onXiamiSongUrlRetrieved(String url) {
            try {
                Utils.LogD("CheckAudio", "BGM: " + url);
                mBGMPlayer.setDataSource(CityViewActivity.this, Uri.parse(url));
                mBGMPlayer.setVolume(mBgmVol, mBgmVol);
                mBGMPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mBGMPlayer.reset();
                        playNextBGM();
                    }
                });
                mBGMPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        Utils.LogD("CheckAudio", "BGM prepared.");
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!mPaused) {
                                    Utils.LogD("CheckAudio", "BGM: start.");
                                    mBGMPlayer.start();
                                }
                            }
                        }, 3000);
                    }
                });
                mBGMPlayer.prepareAsync();
            } catch (IOException | IllegalArgumentException | IllegalStateException ignore) {
            }
        }
    };

    /**
     * Non-null only while a hit sound is playing; playHitBorder uses that to drop hits that
     * overlap.
     */
    private MediaPlayer mHitPlayer;

    static {
        // Matching is exact, so a model string such as "SM-N910F" does not match "SM-N910" and
        // falls back to type 0.
        DEVICES.put("SM-G900F",   0);
        DEVICES.put("SM-G900X",   0);
        DEVICES.put("GT-I9506",   0);
        DEVICES.put("GT-I9500",   0);
        DEVICES.put("SM-N900",    0);
        DEVICES.put("SM-N9005",   0);
        DEVICES.put("SM-N910",    2);
        DEVICES.put("SM-G906S",   1);
    }
}
