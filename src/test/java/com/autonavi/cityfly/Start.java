/*
 * Drives the app through one whole run in Robolectric: open builds an activity from an intent,
 * next waits for the activity the app asks for and opens it, and click taps a view, and each then
 * runs the app forward with follow. follow is the only place that starts services, so a service
 * the app asks for runs only while the clock is being advanced. mActivity is shared state: every
 * findViewById, print and click acts on the activity that open built last, so each screen's steps
 * must come after its next call.
 */
package com.autonavi.cityfly;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.autonavi.cityfly.provider.City;
import com.autonavi.cityfly.service.BGMService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app as Android would, from the launcher to the flight (`mvn test -Dtest=Start`):
 * it runs the app's delays, starts each activity, service and binding that the app asks for,
 * and prints each screen, with a PNG of it under target/screens/.
 */
@Config(qualifiers = "w800dp-h480dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTestBase {
    /**
     * The activity that open built last; print, click and the lookups in start all read it.
     */
    private Activity mActivity;
    /**
     * The single BGMService of the run, built on its first start and reused by later starts and
     * binds.
     */
    private BGMService mMusic;
    /**
     * Count of screens printed so far, also the number at the front of each PNG name.
     */
    private int mScreen;

    @Test
    public void start() throws Exception {
        open(new Intent(RuntimeEnvironment.getApplication(), WelcomeActivity.class));
        next(GuideActivity.class);
        ViewPager guide = mActivity.findViewById(R.id.viewpager_guidance);
        until("the guide pages", () -> guide.getAdapter() != null);
        // Jumps straight to the last guide page with smooth scrolling off, so the start button is
        // laid out without playing the swipe; follow(0) then runs one 100 ms step before the
        // picture.
        guide.setCurrentItem(guide.getAdapter().getCount() - 1, false);
        follow(0);
        print();
        click(visibleView(guide, R.id.start_xp));

        next(CityListActivity.class);
        View progress = mActivity.findViewById(R.id.progressbar);
        View pager = mActivity.findViewById(R.id.city_list_pager);
        until("the city photo", () -> progress.getVisibility() == View.GONE
                && visibleView(pager, R.id.city_photo) != null);
        print();
        // Reads the activity's private mCities field by reflection to print each city with its
        // region.
        for (City city : (List<City>) ReflectionHelpers.getField(mActivity, "mCities")) {
            System.out.println("  city in the pager: " + city.city + " (" + city.region + ")");
        }
        click(visibleView(pager, R.id.city_photo));
        // follow(5000) runs 51 steps of 100 ms, since the loop counts both 0 and 5000.
        follow(5000);
        print();
        click(mActivity.findViewById(R.id.btn_mode_nav));
        // The nav mode may or may not ask first; only a dialog that is still showing is answered,
        // with its positive button, before the city view is expected.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  dialog: " + texts(dialog.getWindow().getDecorView()));
            click(((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE));
        }

        next(CityViewActivity.class);
        follow(6000);
        print();
    }

    /** Runs the app's delays for that long, serving what it asks for on the way. */
    private void follow(long millis) throws Exception {
        // Steps of 100 ms from 0 to millis inclusive: follow(0) is one step, follow(300) four.
        for (long t = 0; t <= millis; t += 100) {
            idleFor(100);
            // Pauses the test thread 10 ms of wall clock on each step, so follow(6000) takes at
            // least 610 ms of real time.
            Thread.sleep(10);
            Intent service;
            // Drains every service start queued during the step, so a service the app asks for is
            // running before the next step.
            while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                startService(service);
            }
        }
    }

    private void startService(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        System.out.println("  service started: " + name);
        // BGMService gets one instance: the first start creates it and registers its binder for
        // its component, so the app's bindService calls reach that same object; later starts only
        // call onStartCommand on it.
        if (name.equals(BGMService.class.getName())) {
            if (mMusic == null) {
                mMusic = Robolectric.buildService(BGMService.class, intent).create().get();
                shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                        intent.getComponent(), mMusic.onBind(intent));
            }
            mMusic.onStartCommand(intent, 0, 1);
        } else {
            // Any other service is built and created anew on each start, then handed its intent
            // with start id 1.
            Robolectric.buildService((Class<? extends Service>) classOf(name), intent).create()
                    .startCommand(0, 1);
        }
    }

    /** Runs the app until the condition holds, 20 s of its time at most. */
    private void until(String what, BooleanSupplier condition) throws Exception {
        // Checks before each step, so a condition that already holds costs no app time.
        for (int i = 0; i < 200; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            follow(0);
        }
        throw new AssertionError("The app did not show " + what);
    }

    private void next(Class<? extends Activity> expected) throws Exception {
        // One-slot array so the lambda can hand the found intent back out.
        Intent[] intent = new Intent[1];
        // Each check consumes the next started activity, so the first one the app starts is the
        // one compared; if the app starts another activity first, the run fails instead of
        // skipping it.
        until(expected.getSimpleName(), () -> (intent[0] = shadowOf(
                RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        if (!intent[0].getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("Expected " + expected.getSimpleName() + ", the app started " + intent[0]);
        }
        open(intent[0]);
    }

    private void open(Intent intent) throws Exception {
        // setup takes the activity through to its resumed, visible state; it then gets four 100 ms
        // steps before its screen is printed.
        mActivity = Robolectric.buildActivity(
                (Class<? extends Activity>) classOf(intent.getComponent().getClassName()), intent)
                .setup().get();
        follow(300);
        print();
    }


    private static Class<?> classOf(String name) throws ClassNotFoundException {
        // Loads and initializes the class named in an intent through the test's own loader.
        return Class.forName(name, true, Start.class.getClassLoader());
    }

    private void print() throws Exception {
        View decor = mActivity.getWindow().getDecorView();
        // Pre-increment, so the first screen is 1 and its file is
        // target/screens/1-WelcomeActivity.png.
        System.out.println("Screen " + (++mScreen) + ": " + mActivity.getClass().getSimpleName());
        System.out.println("  texts: " + texts(decor));
        File file = new File("target/screens/" + mScreen + "-" + mActivity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        // Drawn at the clock's time, as the display would, so running animations show their state.
        ReflectionHelpers.setField(ReflectionHelpers.getField(decor, "mAttachInfo"), "mDrawingTime",
                SystemClock.uptimeMillis());
        // createBitmap needs a positive width and height, so the decor must be laid out before
        // print runs.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  picture: " + file.getPath());
    }

    private static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        // isShown also fails when an ancestor is hidden, so the children of a hidden group are
        // still visited but add nothing.
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append('[').append(((TextView) view).getText()).append("] ");
        }
        // Depth-first in child order; for example, a title "Hello" above a button "OK" gives
        // "[Hello] [OK] ".
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    private void click(View view) throws Exception {
        // Logs the view's id name; a view without an id makes getResourceEntryName throw.
        System.out.println("  tap: " + mActivity.getResources().getResourceEntryName(view.getId()));
        view.performClick();
        // Gives the app four 100 ms steps to react to the tap, starting any service it asks for.
        follow(300);
    }
}
