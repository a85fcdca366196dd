/*
 * Tests four smaller screens: about, settings, the control parameters editor and the countdown
 * before a flight. Each activity is built with Robolectric and checked through its views, its
 * stored preferences and the next activity it starts. The about screen is built twice, once in the
 * default state and once in the HMD state, to cover both layouts.
 */
package com.autonavi.cityfly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.method.LinkMovementMethod;
import android.widget.EditText;
import android.widget.TextView;

import com.autonavi.angeo.GoldEarthLib;
import com.autonavi.cityfly.provider.City;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** About, settings, control parameters and the countdown screen. */
public class ScreensTest extends AppTestBase {

    @Test
    public void aboutShowsLinksWithUpNavigationOrTheHmdLayout() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The layout is filled in after setup, so the website view is awaited before use.
        waitFor("the phone layout", () -> about.findViewById(R.id.website) != null);
        TextView website = about.findViewById(R.id.website);
        assertTrue(website.getMovementMethod() instanceof LinkMovementMethod);
        assertTrue(about.getActionBar().isShowing());
        assertTrue((about.getActionBar().getDisplayOptions() & android.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Selecting the home item finishes the screen.
        about.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(about.isFinishing());

        // The second build after this call takes the HMD layout, which has no action bar.
        GoldEarthLib.setHMDState(129);
        AboutActivity hmd = Robolectric.buildActivity(AboutActivity.class).setup().get();
        waitFor("the HMD layout", () -> hmd.findViewById(R.id.about_layout_left) != null);
        assertFalse(hmd.getActionBar().isShowing());
        // In the HMD layout the right pane has no left padding.
        assertEquals(0, hmd.findViewById(R.id.about_layout_right).getPaddingLeft());
    }

    @Test
    public void settingsShowsItsFiveRowsAndFeedbackOpensTheControlParameters() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Rows and labels are parallel arrays and pair up by index, so both must keep the same
        // order.
        int[] rows = {R.id.settings_replay, R.id.settings_offline_cities, R.id.settings_feedback,
                R.id.settings_upgrade, R.id.settings_about};
        int[] labels = {R.string.settings_replay, R.string.settings_offline_cities, R.string.settings_feedback,
                R.string.check_upgrade, R.string.about};
        for (int i = 0; i < rows.length; i++) {
            TextView label = settings.findViewById(rows[i]).findViewById(R.id.item_label);
            assertEquals(settings.getString(labels[i]), label.getText().toString());
        }
        // The offline cities row shows the count "2".
        assertEquals("2", ((TextView) settings.findViewById(R.id.settings_offline_cities)
                .findViewById(R.id.item_content)).getText().toString());

        // The feedback row opens the control parameters screen, DebugActivity.
        settings.findViewById(R.id.settings_feedback).performClick();
        assertEquals(DebugActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void controlParametersDefaultToOneAndAnEmptyFieldStoresOne() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("controlParams", Context.MODE_PRIVATE);
        // Only yaw is stored beforehand; translate has no value, so its field shows the default
        // 1.0.
        prefs.edit().putFloat("yaw", 2.5f).commit();
        DebugActivity debug = Robolectric.buildActivity(DebugActivity.class).setup().get();
        EditText translate = debug.findViewById(R.id.v_translate);
        EditText yaw = debug.findViewById(R.id.v_yaw);
        EditText pitch = debug.findViewById(R.id.v_pitch);
        assertEquals("1.0", translate.getText().toString());
        assertEquals("2.5", yaw.getText().toString());

        translate.setText("3.25");
        // Leaving yaw empty makes apply store 1.0, not 0 and not the old 2.5.
        yaw.setText("");
        pitch.setText("0.5");
        // Apply is called directly with a null view; it saves all three fields, then finishes.
        debug.onApply(null);
        assertEquals(3.25f, prefs.getFloat("translate", 0), 0);
        assertEquals(1.0f, prefs.getFloat("yaw", 0), 0);
        assertEquals(0.5f, prefs.getFloat("pitch", 0), 0);
        assertTrue(debug.isFinishing());
    }

    @Test
    public void countDownRunsThreeToZeroThenOpensTheFlightWithTheSameCityAndMode() {
        City city = new City();
        city.city = "Widnau";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CountDownActivity.class)
                .putExtra("cityInfo", city).putExtra("mode", 0);
        CountDownActivity countDown = Robolectric.buildActivity(CountDownActivity.class, intent).setup().get();
        TextView number = countDown.findViewById(R.id.count_down_num);
        assertEquals("3", number.getText().toString());
        for (String next : new String[] {"2", "1", "0"}) {
            // Same timing as the flight's countdown: 2 after 1500 ms, 1 after 2500 ms, 0 after
            // 3500 ms.
            idleFor(next.equals("2") ? 1500 : 1000);
            assertEquals(next, number.getText().toString());
        }
        // Nothing has started yet while 0 is showing.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // One more second, 4500 ms in all, opens the flight with the same city and mode, and the
        // countdown finishes.
        idleFor(1000);
        Intent flight = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CityViewActivity.class.getName(), flight.getComponent().getClassName());
        assertEquals("Widnau", ((City) flight.getParcelableExtra("cityInfo")).city);
        assertEquals(0, flight.getIntExtra("mode", -1));
        assertTrue(countDown.isFinishing());
    }
}
