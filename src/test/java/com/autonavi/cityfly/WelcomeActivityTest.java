/*
 * Checks the three ways the welcome screen goes. A first run fills storage with data.xml and the
 * server's volumes, starts CityromaService, and opens the guide after two seconds. A later run,
 * marked in the appPreferences file, opens the city list. Removed storage shows a dialog whose OK
 * button ends the app with nothing opened. Each test builds the activity and then advances the
 * clock with waitFor and idleFor.
 */
package com.autonavi.cityfly;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.autonavi.cityfly.service.CityromaService;
import com.autonavi.cityfly.utils.ConfigUtils;
import com.autonavi.cityfly.utils.Utils;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

public class WelcomeActivityTest extends AppTestBase {

    @Test
    public void firstRunCopiesAssetsDownloadsConfigStartsServiceAndOpensGuide() {
        Robolectric.buildActivity(WelcomeActivity.class).setup();

        File data = new File(Utils.getStorage(), "data.xml");
        File volume = new File(Utils.getConfigFolder(), "volume.json");
        // The copied default volumes (0.5) are replaced by the server's (0.8 for effects).
        waitFor("the config", () -> data.exists()
                && ConfigUtils.parseVolumeFromJSON(volume.getPath())[1] == 0.8f);
        // The service has started but no activity has yet, so the guide only comes after the delay
        // that idleFor(2000) runs next.
        assertEquals(CityromaService.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedService().getComponent().getClassName());
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        idleFor(2000);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void laterRunsSkipTheCopyAndOpenTheCityList() {
        // Both flags are committed before the activity is built, so it reads them on its first
        // start and leaves the first-run path.
        RuntimeEnvironment.getApplication().getSharedPreferences("appPreferences", Context.MODE_PRIVATE)
                .edit().putBoolean("isFirstTimeOpened", false).putBoolean("isCopiedAssets", true).commit();
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        // The service start is only peeked and stays queued; the 2 s idle after it is what lets
        // the next activity start.
        waitFor("the service", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        idleFor(2000);

        assertEquals(CityListActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void missingStorageShowsTheDialogWhoseOkQuits() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        waitFor("the dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.no_enough_storage_dialog_msg),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The main looper is idled inside the assertExits block so the work queued by the click
        // runs there.
        assertExits(() -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        });
        idleFor(2000);
        // Two more seconds pass with no activity started: after OK, the welcome delay never opens
        // a next screen.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
