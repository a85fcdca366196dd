package com.autonavi.cityfly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.autonavi.cityfly.utils.Utils;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class WelcomeActivityTest extends AppTestBase {

    @Test
    public void firstRunCopiesAssetsFetchesConfigAndOpensTheGuide() {
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(new File(Utils.getConfigFolder(), "volume.json").exists());

        File data = new File(Utils.getStorage(), "data.xml");
        waitFor("data.xml", data::exists);
        idleFor(2000);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());
    }
}
