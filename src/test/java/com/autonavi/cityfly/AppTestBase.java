package com.autonavi.cityfly;

import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.autonavi.angeo.GoldEarthLib;
import com.autonavi.cityfly.provider.City;
import com.autonavi.cityfly.provider.CityromaORM;
import com.autonavi.cityfly.utils.Utils;

import java.io.File;
import java.security.Permission;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.StubServer;

/**
 * Runs a test the way the app runs on a phone: external storage mounted, the replacement server
 * up, every media source playable (a minute long), and no headset.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    public static final String[] CITY_FILES = {"route.xml", "route_ring.xml", "polygons.json",
            "station_polygons.json", "stations_on_route.json"};

    @Before
    public void setUpHost() throws Exception {
        StubServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The app targets SDK 28, so a device gives it the legacy external storage.
        ShadowEnvironment.setIsExternalStorageLegacy(true);
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource source) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        GoldEarthLib.setHMDState(128);
        // Animator duration scale off, as in the developer options: otherwise Robolectric runs
        // the clock through a rotating dial's whole animation at once.
        ValueAnimator.setDurationScale(0f);
    }

    @After
    public void stopStateThread() {
        CityromaApplication.getInstance().stopHMD();
    }

    /** Runs the main looper until the condition holds; fails after 15 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the list's fetch and the launch's config download; returns the stored cities. */
    public static List<City> fetchCities() {
        CityListActivity list = openList();
        return City.createListFromCursor(CityromaORM.getInstance(list).queryAllCities());
    }

    /** Opens the city list and waits until it has fetched and stored the cities and their files. */
    public static CityListActivity openList() {
        CityromaApplication.getInstance().getConfigurationData();
        CityListActivity list = Robolectric.buildActivity(CityListActivity.class).setup().get();
        waitFor("the cities", () -> {
            for (String city : new String[] {"marseille", "widnau"}) {
                for (String name : CITY_FILES) {
                    if (!new File(Utils.getCityConfigFolder(city), name).exists()) {
                        return false;
                    }
                }
            }
            return new File(Utils.getConfigFolder(), "volume.json").exists()
                    && list.findViewById(R.id.progressbar).getVisibility() == View.GONE;
        });
        return list;
    }

    public static City city(List<City> cities, String name) {
        for (City city : cities) {
            if (name.equals(city.city)) {
                return city;
            }
        }
        throw new AssertionError("No city " + name);
    }

    /** Fails unless the action ends the app through System.exit. */
    public static void assertExits(Runnable action) {
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitCalled();
            }
        });
        try {
            action.run();
            throw new AssertionError("The app did not exit");
        } catch (ExitCalled expected) {
            // the app asked to exit
        } finally {
            System.setSecurityManager(previous);
        }
    }

    private static class ExitCalled extends SecurityException {
    }

    /** The shown view with that id below the root, or null. */
    public static View visibleView(View root, int id) {
        if (root.getId() == id && root.isShown()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = visibleView(((ViewGroup) root).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A plain activity of the app that hosts a fragment or a check, as the list would its own. */
    public static FragmentActivity host() {
        return Robolectric.buildActivity(DebugActivity.class).setup().get();
    }

    /** Lets the app's delays run: advances the main looper's clock. */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
