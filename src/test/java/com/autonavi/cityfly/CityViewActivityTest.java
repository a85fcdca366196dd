/*
 * Tests the city flight screen and the background music service end to end under Robolectric. Each
 * flight starts the music service the way the city list does, registers that instance as the
 * binder for bindService, then launches the flight with the city, a mode and an is3D flag.
 * Assertions read engine calls from the "GoldEarthLib" log tag and inspect private players and
 * flags of the flight and the service by reflection. Work on the audio handler threads is observed
 * by polling with waitFor, and the main looper is advanced with idleFor.
 */
package com.autonavi.cityfly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.autonavi.angeo.GoldEarthLib;
import com.autonavi.angeo.GoldEarthView;
import com.autonavi.cityfly.provider.City;
import com.autonavi.cityfly.service.BGMService;
import com.autonavi.cityfly.utils.ConfigUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class CityViewActivityTest extends AppTestBase {
    /**
     * The Marseille city from the fetched list; every flight and music start in this class uses
     * it.
     */
    private City mMarseille;
    /**
     * The music service instance built in startMusic; the bind registration hands its binder to
     * the flight.
     */
    private BGMService mMusic;
    private ServiceController<BGMService> mMusicController;

    /**
     * Runs before each test, so each test gets its own Marseille instance, and its counters, from
     * a fresh fetch.
     */
    @Before
    public void fetchMarseille() {
        mMarseille = city(fetchCities(), "Marseille");
    }

    /** Starts the city's music as the list does and lets a flight bind it. */
    private void startMusic() {
        Application app = RuntimeEnvironment.getApplication();
        // This can queue more than one service start, so the loop below skips intents until it
        // reaches the BGMService one.
        BGMService.forceStartBGMService(app, mMarseille);
        Intent intent = shadowOf(app).getNextStartedService();
        while (!BGMService.class.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(app).getNextStartedService();
        }
        // Builds the service from the very intent that was queued, with start id 1, so its
        // onStartCommand sees the same extras the real start would.
        mMusicController = Robolectric.buildService(BGMService.class, intent).create().startCommand(0, 1);
        mMusic = mMusicController.get();
        // Without this registration the flight's bindService would not reach this instance, and
        // mBound would never become true.
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), mMusic.onBind(intent));
    }

    /**
     * The music must already be running before the activity is built, because the activity binds
     * to it during setup.
     */
    private ActivityController<CityViewActivity> fly(int mode, boolean hmd) {
        startMusic();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CityViewActivity.class)
                .putExtra("cityInfo", mMarseille).putExtra("mode", mode).putExtra("is3D", hmd);
        // setup() takes the activity through create, start, resume and visible, so the countdown
        // and the binding have begun on return.
        return Robolectric.buildActivity(CityViewActivity.class, intent).setup();
    }

    private static GoldEarthView engine(CityViewActivity flight) {
        // The engine view is expected as the first child of the container; any other child at
        // index 0 makes the cast fail.
        return (GoldEarthView) ((ViewGroup) flight.findViewById(R.id.gold_earth_container)).getChildAt(0);
    }

    /**
     * The engine library logs each native call as its name followed by its arguments in brackets;
     * the match must be exact, so float formatting matters.
     */
    private static boolean engineLogged(String call) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoldEarthLib")) {
            if (item.msg.equals(call)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lets the flight connect and start the music; returns the first song's player once the
     * service has started it, told the flight and made the next song's player, on whichever
     * thread it ran.
     */
    private MediaPlayer firstSong(ActivityController<CityViewActivity> controller) {
        // mBound is read as a boolean and turns true once the service connection has been
        // delivered.
        waitFor("the connection", () -> ReflectionHelpers.getField(controller.get(), "mBound"));
        // After 3000 ms on the main looper the flight has asked the service to play.
        idleFor(3000);
        waitFor("the first song", () -> player(mMusic, "mBGMPlayer") != null
                && player(mMusic, "mNextPlayer") != player(mMusic, "mBGMPlayer"));
        return player(mMusic, "mBGMPlayer");
    }

    private static MediaPlayer player(Object owner, String field) {
        return ReflectionHelpers.getField(owner, field);
    }

    /** The player, once the audio thread has started it; else null. */
    private static MediaPlayer playing(Object owner, String field) {
        MediaPlayer player = player(owner, field);
        return player != null && player.isPlaying() ? player : null;
    }

    private static String source(MediaPlayer player) {
        // Reads the private dataSource field of the shadow's DataSource; for a URL it is the URL
        // string, for a resource the android.resource URI.
        return ReflectionHelpers.getField(shadowOf(player).getDataSource(), "dataSource").toString();
    }

    private static void gamepad(CityViewActivity flight, int code) {
        // A full press needs a down then an up; the source bits make the activity treat it as a
        // gamepad key.
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            flight.dispatchKeyEvent(new KeyEvent(0, 0, action, code, 0, 0, 0, 0, 0,
                    InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_KEYBOARD));
        }
    }

    /**
     * Reads the owner's audio HandlerThread and waits for it to die, so assertions afterwards do
     * not race the thread's teardown.
     */
    private static void ended(Object owner) {
        HandlerThread thread = ReflectionHelpers.getField(owner, "mHandlerThread");
        waitFor("the audio thread to end", () -> !thread.isAlive());
    }

    @Test
    public void flightCountsDownHandsTheCityToTheEngineAndQuitsThroughTheDialog() {
        ActivityController<CityViewActivity> controller = fly(0, false);
        CityViewActivity flight = controller.get();
        TextView number = flight.findViewById(R.id.count_down_num);
        View overlay = flight.findViewById(R.id.count_down_layout);
        assertEquals("3", number.getText().toString());
        for (String next : new String[] {"2", "1", "0"}) {
            // Timing of the countdown: 3 at start, 2 after 1500 ms, 1 after 2500 ms, 0 after 3500
            // ms.
            idleFor(next.equals("2") ? 1500 : 1000);
            assertEquals(next, number.getText().toString());
        }
        // A further 2100 ms, 5600 ms in all, is enough for the overlay to be hidden.
        idleFor(2100);
        assertEquals(View.GONE, overlay.getVisibility());

        GoldEarthView engine = engine(flight);
        assertEquals("Marseille", engine.getCityInfo().city);
        assertEquals(0, engine.getMode());
        // The ordinary polygons and the station polygons come from separate maps in the loaded
        // city config, so each key set is compared on its own.
        assertEquals(new HashSet<>(Arrays.asList("old_port", "basilica")), engine.getPolygons().keySet());
        assertEquals(new HashSet<>(Arrays.asList("fort")), engine.getStationPolygons().keySet());

        flight.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the finish path posted by the dialog click before the checks below.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(flight.isFinishing());
        assertTrue(engineLogged("Destroy[]"));
        // Quitting must clear the static map callback, so no later native callback reaches this
        // finished activity.
        assertNull(GoldEarthLib.getMapCallback());
        assertTrue(shadowOf(mMusic).isStoppedBySelf());

        controller.destroy();
        ended(flight);
        // The next player is captured before the service is destroyed; once destroyed, its fields
        // may no longer point at it.
        MediaPlayer next = player(mMusic, "mNextPlayer");
        mMusicController.destroy();
        ended(mMusic);
        // END means the service released the prepared next song as it shut down.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(next).getState());
    }

    @Test
    public void routePassesPolygonsAndBorderHitsPlayTheirSounds() {
        CityViewActivity flight = fly(0, false).get();
        // The station voice is awaited only after both route passes; the test does not check
        // whether the first call alone plays anything.
        GoldEarthLib.getMapCallback().TrackRoutePass(5, 5.37, 43.29, 300);
        GoldEarthLib.getMapCallback().TrackRoutePass(3, 5.37, 43.29, 300);
        waitFor("the station voice", () -> player(flight, "mStationPlayer") != null);
        assertTrue(source(player(flight, "mStationPlayer")).endsWith("angeo3d/media/voices/marseille/port_en.wav"));

        GoldEarthView.OnRenderUpdateListener engine = engine(flight).getOnPolygonUpdateListener();
        // The coordinates place the point relative to the polygon; the effect volume below, 0.8,
        // is whatever the activity derives for this point.
        engine.onPolygonUpdate(engine(flight).getPolygons().get("old_port"), 5.37, 43.295);
        waitFor("the effect", () -> playing(flight, "mEffectPlayer") != null);
        MediaPlayer effect = player(flight, "mEffectPlayer");
        assertTrue(source(effect).endsWith("angeo3d/media/effects/waves.wav"));
        assertEquals(0.8f, shadowOf(effect).getLeftVolume(), 0.001f);
        // Marking the first effect completed lets the next polygon hit replace it rather than be
        // skipped.
        shadowOf(effect).setState(ShadowMediaPlayer.State.PLAYBACK_COMPLETED);
        engine.onPolygonUpdate(engine(flight).getPolygons().get("basilica"), 5.375, 43.282);
        // Both conditions together mean a new player exists and has started, and it is not the old
        // one.
        waitFor("the next effect", () -> playing(flight, "mEffectPlayer") != effect
                && playing(flight, "mEffectPlayer") != null);
        // The replaced effect player has been released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(effect).getState());
        assertEquals(0.9f, shadowOf(player(flight, "mEffectPlayer")).getLeftVolume(), 0.001f);

        GoldEarthLib.getMapCallback().BoxContain(1);
        // A contain value of 1 followed by 0 is the sequence after which the border hit sound is
        // expected.
        GoldEarthLib.getMapCallback().BoxContain(0);
        waitFor("the border hit", () -> player(flight, "mHitPlayer") != null);
        assertEquals("android.resource://com.autonavi.cityfly/" + R.raw.hit, source(player(flight, "mHitPlayer")));
    }

    @Test
    public void stationPolygonsPlayOnlyWithinTheirBudget() {
        CityViewActivity flight = fly(0, false).get();
        ConfigUtils.Polygon fort = engine(flight).getStationPolygons().get("fort");
        // A polygon with times -1 is built from fort's media to compare against fort's own count.
        ConfigUtils.Polygon always = new ConfigUtils.Polygon();
        always.name = "always";
        always.media = fort.media;
        always.times = -1;
        // Three rounds of calls, so six station updates in total reach the activity.
        for (int i = 0; i < 3; i++) {
            flight.onStationPolygonUpdate(fort, 5.362, 43.295);
            flight.onStationPolygonUpdate(always, 5.362, 43.295);
        }
        // Fort's count ends at zero while -1 stays unchanged, so a negative count is never
        // decremented.
        assertEquals(0, fort.times);
        assertEquals(-1, always.times);
        // Six calls produce five logged plays, so one of the calls produced no play.
        waitFor("five plays", () -> ShadowLog.getLogsForTag("CheckSound").stream()
                .filter(item -> item.msg.startsWith("playStationPolygon")).count() == 5
                && playing(flight, "mSpPlayer") != null);
        assertTrue(source(player(flight, "mSpPlayer")).endsWith("voices/marseille/fort_en.wav"));
    }

    @Test
    public void arrowsAndJoystickDriveTheEngineOutsideTheDeadBand() {
        CityViewActivity flight = fly(0, false).get();
        long t = SystemClock.uptimeMillis();
        View left = flight.findViewById(R.id.btn_yaw_left);
        // A touch down on the yaw-left arrow alone sets the third axis to 1.0.
        left.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertTrue(engineLogged("nativeJoypadAxis[0.0, 0.0, 1.0, 0.0]"));
        View up = flight.findViewById(R.id.btn_pitch_up);
        // Pitch up sets the fourth axis to -0.5, and the yaw value from before has been reset to
        // 0.
        up.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertTrue(engineLogged("nativeJoypadAxis[0.0, 0.0, 0.0, -0.5]"));

        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        // 0.005 falls inside the dead band and is sent as 0.0, while 0.01 on Y passes through
        // unchanged.
        coords.setAxisValue(MotionEvent.AXIS_X, 0.005f);
        coords.setAxisValue(MotionEvent.AXIS_Y, 0.01f);
        // The right stick values reach the engine negated: RX 0.5 becomes -0.5 and RZ -0.25
        // becomes 0.25.
        coords.setAxisValue(MotionEvent.AXIS_RX, 0.5f);
        coords.setAxisValue(MotionEvent.AXIS_RZ, -0.25f);
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.toolType = MotionEvent.TOOL_TYPE_UNKNOWN;
        MotionEvent stick = MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 1,
                new MotionEvent.PointerProperties[] {properties}, new MotionEvent.PointerCoords[] {coords},
                0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_JOYSTICK, 0);
        // Returning true shows the activity consumed the joystick event rather than passing it on.
        assertTrue(flight.dispatchGenericMotionEvent(stick));
        assertTrue(engineLogged("nativeJoypadAxis[0.0, 0.01, -0.5, 0.25]"));
    }

    @Test
    public void hmdFlightBackShowsTheExitNoticeAndTheGamepadResetsTogglesAndLeaves() {
        // The HMD state is set before the activity is built, so creation takes the HMD layout with
        // its 3D countdown.
        GoldEarthLib.setHMDState(129);
        CityViewActivity flight = fly(1, true).get();
        assertEquals(View.GONE, flight.findViewById(R.id.control_container).getVisibility());
        assertEquals(View.VISIBLE, flight.findViewById(R.id.count_down_container_3d).getVisibility());
        // After 6000 ms the countdown is over, so back shows the exit notice rather than being
        // swallowed.
        idleFor(6000);
        View notice = flight.findViewById(R.id.subtitle);
        flight.onBackPressed();
        assertEquals(View.VISIBLE, notice.getVisibility());

        gamepad(flight, KeyEvent.KEYCODE_BUTTON_Y);
        // Button Y turns the HMD connection off in the engine.
        assertTrue(engineLogged("nativeEnableConnectHMD[false]"));
        gamepad(flight, KeyEvent.KEYCODE_BUTTON_L1);
        assertEquals(View.GONE, notice.getVisibility());
        // L1 hides the notice and puts the camera back at a fixed start position for this city.
        assertTrue(engineLogged("SetPosition[5.3698, 43.2965, 600.0, 90.0, -30.0, 0.0]"));

        gamepad(flight, KeyEvent.KEYCODE_BUTTON_A);
        // Button A on the notice leaves the flight.
        assertTrue(flight.isFinishing());
    }

    @Test
    public void musicPlaysTheCityListInTurnThenTheOpGuideOnTheFirstFlight() {
        ActivityController<CityViewActivity> controller = fly(0, false);
        MediaPlayer first = firstSong(controller);
        assertEquals("http://api.example/samsung/media/music/song1.wav", source(first));
        assertTrue(first.isPlaying());
        // the next entry is a song id that the song service resolves; it plays at volume.json's volume
        waitFor("the next song", () -> shadowOf(player(mMusic, "mNextPlayer")).getState()
                == ShadowMediaPlayer.State.PREPARED);
        MediaPlayer next = player(mMusic, "mNextPlayer");
        assertEquals("http://api.example/samsung/media/music/song2.wav", source(next));
        // 0.4 is the volume that the volume config gives this song.
        assertEquals(0.4f, shadowOf(next).getLeftVolume(), 0.001f);

        // After the first song has started, 5000 ms pass before the op guide is expected on a
        // first flight.
        idleFor(5000);
        waitFor("the op guide", () -> ReflectionHelpers.getField(mMusic, "mOpGuideStarted"));
        assertEquals("http://api.example/samsung/media/guide_en.wav", source(player(mMusic, "mOpGuidePlayer")));

        controller.pause();
        // Pausing and resuming the flight pauses and resumes the bound music.
        assertTrue(mMusic.isPaused());
        controller.resume();
        assertTrue(!mMusic.isPaused());
    }

    /** The music as the list and a flight drive it, with an op guide that cannot be loaded. */
    @Test
    public void musicLeavesOutAMissingClipAndAForcedStartReleasesTheOldClipsAndPlaysAfterAStop() {
        // Any attempt to load the op guide clip now throws IOException, so the service has to go
        // on without that clip.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://api.example/samsung/media/guide_en.wav"),
                new IOException("not found"));
        startMusic();
        // Idling lets the first start finish loading clips before the intro player is captured.
        shadowOf(Looper.getMainLooper()).idle();
        MediaPlayer intro = player(mMusic, "mIntroPlayer");
        BGMService.forceStartBGMService(RuntimeEnvironment.getApplication(), mMarseille);
        // A second forced start with start id 2 is expected to release the intro player from the
        // first start, which is checked next.
        mMusicController.startCommand(0, 2);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(intro).getState());
        shadowOf(Looper.getMainLooper()).idle();
        // the introduction before the first song has started
        mMusic.playIntroduce();
        assertTrue(ReflectionHelpers.getField(mMusic, "mIntroStarted"));

        mMusic.play();
        waitFor("the first song", () -> playing(mMusic, "mBGMPlayer") != null);

        // a stopped service that the list starts again plays again
        mMusic.stop();
        BGMService.forceStartBGMService(RuntimeEnvironment.getApplication(), mMarseille);
        mMusicController.startCommand(0, 3);
        mMusic.play();
        waitFor("the first song again", () -> playing(mMusic, "mBGMPlayer") != null);
    }

    @Test
    public void laterFlightsPlayTheIntroductionInsteadOfTheOpGuide() {
        // With isFirstTime already false, the flight counts as a later one and chooses the
        // introduction.
        RuntimeEnvironment.getApplication().getSharedPreferences("CityViewActivity", 0).edit()
                .putBoolean("isFirstTime", false).commit();
        ActivityController<CityViewActivity> controller = fly(0, false);
        firstSong(controller);
        idleFor(5000);
        waitFor("the introduction", () -> ReflectionHelpers.getField(mMusic, "mIntroStarted"));
        assertEquals("http://api.example/samsung/media/marseille/intro_en.wav",
                source(player(mMusic, "mIntroPlayer")));
        // The op guide player is never created on a later flight.
        assertNull(player(mMusic, "mOpGuidePlayer"));
    }
}
