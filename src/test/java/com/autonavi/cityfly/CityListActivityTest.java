/*
 * Drives the city list screen under Robolectric. Opening the list fetches the cities from the stub
 * server into the provider; cards are then found in the ViewPager by their left edge. A tap on a
 * card, a key code or an HMD gesture leads to the mode choice and then to a CityViewActivity
 * intent, whose city, mode and is3D extras the tests check. GoldEarthLib.setHMDState switches
 * between the phone layout and the head-mounted one. Connectivity set by onWifi decides whether a
 * flight starts at once or first asks for confirmation.
 */
package com.autonavi.cityfly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.autonavi.angeo.GoldEarthLib;
import com.autonavi.cityfly.fragment.CityCardFragment;
import com.autonavi.cityfly.provider.City;
import com.autonavi.cityfly.provider.CityromaORM;
import com.autonavi.cityfly.service.BGMService;

import java.io.File;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

public class CityListActivityTest extends AppTestBase {
    private static final String MARSEILLE_EN = "Marseille, the port city on the Mediterranean.";

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static ViewPager pager(CityListActivity list) {
        ViewPager pager = list.findViewById(R.id.city_list_pager);
        // A ViewPager lays out only the pages near the current one, so the wait needs two child
        // views as well as two adapter items.
        waitFor("the cards", () -> pager.getAdapter() != null && pager.getAdapter().getCount() >= 2
                && pager.getChildCount() >= 2);
        return pager;
    }

    /** The card at that position of the pager. */
    private static View card(ViewPager pager, int position) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Pages sit side by side at multiples of the pager width, so with a width of 1080 the
            // card at position 1 starts at 1080; child order need not match position.
            if (pager.getChildAt(i).getLeft() == position * pager.getWidth()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("No card at " + position);
    }

    private static void onWifi() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network makes Utils.IsMobileNetwork false; tests that skip this see
        // Robolectric's default mobile network.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Taps Marseille's card and waits for the mode choice. */
    private static void chooseFlight(CityListActivity list) {
        View card = card(pager(list), 0);
        (card.findViewById(R.id.city_photo).getVisibility() == View.VISIBLE
                ? card.findViewById(R.id.city_photo) : card.findViewById(R.id.city_photo_mask)).performClick();
        // The mode choice must appear between 3.6 s and 3.8 s after the tap: not yet at 3600 ms,
        // shown after 200 ms more.
        idleFor(3600);
        assertNull(visibleView(list.getWindow().getDecorView(), R.id.mode_root));
        idleFor(200);
        assertNotNull(visibleView(list.getWindow().getDecorView(), R.id.mode_root));
    }

    private static Intent startedFlight() {
        // Takes the next activity start recorded by the shadow application; it must be the flight
        // screen.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(CityViewActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void key(CityListActivity list, int code) {
        // Only ACTION_UP is sent, so the list must act on key up.
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listShowsStoredCitiesAndStoresTheServersCitiesWithTheirFiles() {
        City stored = new City();
        stored.province = "Rhone";
        stored.city = "Lyon";
        stored.region = "France";
        stored.photoUrl = "http://api.example/samsung/media/widnau/photo.jpg";
        CityromaORM.getInstance(app()).save(stored);

        CityListActivity list = openList();
        waitFor("three cards", () -> pager(list).getAdapter().getCount() == 3);
        assertEquals(200, list.getSharedPreferences("com.autonavi.cityfly", Context.MODE_PRIVATE)
                .getInt("cache-size", 0));
        assertEquals(3, City.createListFromCursor(CityromaORM.getInstance(app()).queryAllCities()).size());
    }

    @Test
    public void cardFadesThePhotoInOverItsMaskWithLogoDescriptionBadgeAndStars() {
        View card = card(pager(openList()), 0);
        ImageView photo = card.findViewById(R.id.city_photo);
        waitFor("the photo", () -> {
            idleFor(100);
            return photo.getVisibility() == View.VISIBLE;
        });
        assertEquals(View.INVISIBLE, card.findViewById(R.id.city_photo_mask).getVisibility());
        assertNotNull(((ImageView) card.findViewById(R.id.city_photo_mask)).getDrawable());
        assertNotNull(photo.getDrawable());
        assertNotNull(((ImageView) card.findViewById(R.id.name_logo)).getDrawable());
        assertEquals(MARSEILLE_EN, ((TextView) card.findViewById(R.id.city_desc)).getText().toString());
        assertEquals(View.VISIBLE, card.findViewById(R.id.new_indicator).getVisibility());
        for (int star : new int[] {R.id.rank_0, R.id.rank_1, R.id.rank_2}) {
            ImageView image = card.findViewById(star);
            assertEquals(R.drawable.star_hl, shadowOf(image.getDrawable()).getCreatedFromResId());
        }
        // Widnau: rank 2, not new
        View widnau = card(pager(openList()), 1);
        assertEquals(View.INVISIBLE, widnau.findViewById(R.id.new_indicator).getVisibility());
        ImageView third = widnau.findViewById(R.id.rank_2);
        assertEquals(R.drawable.star_bg, shadowOf(third.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void cardDescriptionFollowsTheLanguage() {
        Locale previous = Locale.getDefault();
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        try {
            View card = card(pager(openList()), 0);
            assertEquals("马赛，地中海边的港口城市。",
                    ((TextView) card.findViewById(R.id.city_desc)).getText().toString());
        } finally {
            Locale.setDefault(previous);
        }
    }

    @Test
    public void tapOnACardStartsTheCitysMusicAndTheModeChoiceOpensTheFlight() {
        onWifi();
        CityListActivity list = openList();
        // Drains the services started while opening the list, so the next one taken after the tap
        // is the card's.
        while (shadowOf(app()).getNextStartedService() != null) {
            // the list's own starts are not the card's
        }
        chooseFlight(list);
        Intent music = shadowOf(app()).getNextStartedService();
        assertEquals(BGMService.class.getName(), music.getComponent().getClassName());
        // The music service receives the chosen City as a parcelable under bgms.
        assertEquals("Marseille", ((City) music.getParcelableExtra("bgms")).city);

        visibleView(list.getWindow().getDecorView(), R.id.btn_mode_nav).performClick();
        Intent flight = startedFlight();
        assertEquals("Marseille", ((City) flight.getParcelableExtra("cityInfo")).city);
        // The navigation button gives mode 0, and the phone layout sends is3D false; the default
        // of true shows the extra was set.
        assertEquals(0, flight.getIntExtra("mode", -1));
        assertFalse(flight.getBooleanExtra("is3D", true));

        // Back closes the mode choice instead of leaving the list.
        list.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(visibleView(list.getWindow().getDecorView(), R.id.mode_root));
    }

    @Test
    public void onAMobileNetworkTheChoiceWaitsForConfirmationAndCancelDropsIt() {
        CityListActivity list = openList();
        // No onWifi here, so the network is mobile and a flight choice has to be confirmed first.
        chooseFlight(list);
        View free = visibleView(list.getWindow().getDecorView(), R.id.btn_mode_free);

        free.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(list.getString(R.string.network_tip),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Cancel must start nothing; the same button is then clicked again to confirm.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app()).getNextStartedActivity());

        free.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming starts the flight in free mode, 1.
        assertEquals(1, startedFlight().getIntExtra("mode", -1));
    }

    @Test
    public void cardWithoutACityShowsAndAPhotoFileThatIsNoJpgFadesInWithoutAMask() {
        City city = new City();
        // A local PNG, not a JPEG, as the photo; it must fade in without the mask.
        city.photoUrl = Uri.fromFile(new File("src/main/res/drawable/star_hl.png").getAbsoluteFile()).toString();
        CityCardFragment card = CityCardFragment.newInstance(city);
        // The second card is built with no arguments and so has no city; committing both checks
        // that it shows without throwing.
        host().getSupportFragmentManager().beginTransaction().add(android.R.id.content, card)
                .add(android.R.id.content, new CityCardFragment()).commit();
        shadowOf(Looper.getMainLooper()).idle();
        ImageView photo = card.getView().findViewById(R.id.city_photo);
        waitFor("the photo", () -> {
            idleFor(100);
            return photo.getVisibility() == View.VISIBLE;
        });
        assertNotNull(photo.getDrawable());
    }

    @Test
    public void hmdModeSwitchesTheListAndChoosesWithSwipeDoubleTapAndKeys() {
        onWifi();
        CityListActivity list = openList();
        View card = card(pager(list), 0);
        // Switches to HMD while the list is already open; the list has to hide its action bar and
        // swap in the 3D logos.
        GoldEarthLib.setHMDState(129);
        waitFor("the HMD mode", () -> !list.getActionBar().isShowing());
        waitFor("the 3D logos", () -> card.findViewById(R.id.name_logo_3d_left).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, card.findViewById(R.id.desc_container).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.name_logo).getVisibility());

        // back toggles the About/Quit overlay
        View options = list.findViewById(R.id.hmd_options_container);
        // Back toggles the overlay: the first press shows it and the second hides it.
        list.onBackPressed();
        assertEquals(View.VISIBLE, options.getVisibility());
        list.onBackPressed();
        assertEquals(View.GONE, options.getVisibility());

        // KEYCODE_BUTTON_A (96) opens the mode choice for the current card; 3.7 s lets its delay
        // pass.
        key(list, 96);
        idleFor(3700);
        View mode = visibleView(list.getWindow().getDecorView(), R.id.mode_root);
        assertEquals(View.VISIBLE, mode.findViewById(R.id.hmd_container).getVisibility());
        long t = SystemClock.uptimeMillis();
        // A downward drag of 40 px, from y 100 to 140, moves the HMD selection.
        mode.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        mode.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 140, 0));
        mode.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100, 140, 0));
        // DOWN at +500, UP at +550 and DOWN at +600: the second DOWN, 50 ms after the UP, makes
        // the double tap that starts the selected mode.
        for (long at : new long[] {t + 500, t + 550, t + 600}) {
            int action = at == t + 550 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_DOWN;
            mode.dispatchTouchEvent(MotionEvent.obtain(at, at, action, 100, 100, 0));
        }
        Intent flight = startedFlight();
        // The swipe has chosen free mode, 1, and the HMD layout sends is3D true.
        assertEquals(1, flight.getIntExtra("mode", -1));
        assertTrue(flight.getBooleanExtra("is3D", false));

        // KEYCODE_BUTTON_L1 (102) starts navigation mode, 0.
        key(list, 102);
        assertEquals(0, startedFlight().getIntExtra("mode", -1));
    }

    @Test
    public void hmdOverlayOpensAboutOrQuits() {
        GoldEarthLib.setHMDState(129);
        CityListActivity list = openList();
        waitFor("the HMD mode", () -> !list.getActionBar().isShowing());
        // Back opens the overlay; there KEYCODE_BUTTON_L1 (102) opens About.
        list.onBackPressed();
        key(list, 102);
        assertEquals(AboutActivity.class.getName(),
                shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        list.onBackPressed();
        // In the reopened overlay KEYCODE_BUTTON_R1 (103) quits by finishing the list.
        key(list, 103);
        assertTrue(list.isFinishing());
    }
}
