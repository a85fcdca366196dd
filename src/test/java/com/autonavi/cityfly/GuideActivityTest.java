/*
 * Tests the first-run guide. Each test opens the guide, waits for the pager adapter and jumps to
 * the last page. Leaving the guide must start the city list, clear the first-run preference and
 * finish the guide. The phone guide leaves through a start button, the HMD guide through a double
 * tap, and either one through gamepad A.
 */
package com.autonavi.cityfly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.autonavi.angeo.GoldEarthLib;
import com.autonavi.cityfly.view.ViewPagerNavigation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class GuideActivityTest extends AppTestBase {

    private GuideActivity open() {
        // The adapter is set asynchronously, so the pager is not used until it exists.
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        ViewPager pager = guide.findViewById(R.id.viewpager_guidance);
        waitFor("the pages", () -> pager.getAdapter() != null);
        // Jumping to index 2 without smooth scrolling, then idling, lays out the last page before
        // any lookup.
        pager.setCurrentItem(2, false);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return guide;
    }

    /** The image of each page that the pager holds. */
    private static List<Integer> images(ViewPager pager) {
        List<Integer> images = new ArrayList<Integer>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            ImageView image = pager.getChildAt(i).findViewById(R.id.guide_image);
            // The shadow records the resource id the drawable was created from; a drawable set by
            // other means would not match.
            images.add(shadowOf(image.getDrawable()).getCreatedFromResId());
        }
        return images;
    }

    private static void assertOpensTheListAsDone(GuideActivity guide) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(CityListActivity.class.getName(), next.getComponent().getClassName());
        // The default passed is true, so the check fails unless the guide actually wrote false.
        assertFalse(app.getSharedPreferences("appPreferences", Context.MODE_PRIVATE)
                .getBoolean("isFirstTimeOpened", true));
        assertEquals(true, guide.isFinishing());
    }

    @Test
    public void phoneGuideShowsThreePagesAndItsLastStartButtonOpensTheList() {
        GuideActivity guide = open();
        ViewPager pager = guide.findViewById(R.id.viewpager_guidance);
        assertEquals(3, pager.getAdapter().getCount());
        // contains is used because the pager holds only some of the three pages near the current
        // one.
        assertTrue(images(pager).contains(R.drawable.guide_phone));
        assertEquals(3, ((ViewPagerNavigation) guide.findViewById(R.id.viewpager_navigation)).getChildCount());

        visibleView(pager, R.id.start_xp).performClick();
        assertOpensTheListAsDone(guide);
    }

    @Test
    public void hmdGuideStartsOnDoubleTapOfTheLastPage() {
        // Set before the guide is built, so it loads the HMD pages.
        GoldEarthLib.setHMDState(129);
        GuideActivity guide = open();
        ViewPager pager = guide.findViewById(R.id.viewpager_guidance);
        // Exactly these two images, in this child order, mean the last HMD page and its neighbour.
        assertEquals(Arrays.asList(R.drawable.guide_hand_shank_3d, R.drawable.guide_phone_3d),
                images(pager));
        // The HMD pages have no start button, so leaving depends on a tap.
        assertNull(visibleView(pager, R.id.start_xp));

        long t = SystemClock.uptimeMillis();
        // Down at t, up at t + 50 and down at t + 100: the second down arrives 100 ms after the
        // first, which the guide takes as a double tap.
        for (long at : new long[] {t, t + 50, t + 100}) {
            int action = at == t + 50 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_DOWN;
            guide.dispatchTouchEvent(MotionEvent.obtain(t, at, action, 100, 100, 0));
        }
        assertOpensTheListAsDone(guide);
    }

    @Test
    public void gamepadAOnTheLastPageStarts() {
        GuideActivity guide = open();
        // Only an up event is sent; the guide reacts to the key up.
        guide.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A));
        assertOpensTheListAsDone(guide);
    }
}
