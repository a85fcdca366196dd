/*
 * Tests the background download service: on the first start it unpacks a sound effect pack and
 * records a preference flag so it is not unpacked again. A cache action downloads one media URL
 * into the cache folder under the MD5 of the URL. An empty URL only stops the service. Every path
 * ends with the service stopping itself.
 */
package com.autonavi.cityfly;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.autonavi.cityfly.service.CityromaService;
import com.autonavi.cityfly.utils.MD5Util;
import com.autonavi.cityfly.utils.Utils;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import stubs.StubServer;

public class CityromaServiceTest extends AppTestBase {

    /**
     * Creates a fresh service and delivers a single start command with the given intent and start
     * id.
     */
    private static ServiceController<CityromaService> start(Intent intent, int startId) {
        return Robolectric.buildService(CityromaService.class, intent).create().startCommand(0, startId);
    }

    @Test
    public void soundEffectPackIsUnzippedOnceAndRemembered() {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("com.autonavi.cityfly", Context.MODE_PRIVATE);
        CityromaService service = start(new Intent(app, CityromaService.class), 1).get();

        // The preference flag is the signal that unpacking finished; the files are checked only
        // after it is set.
        waitFor("the sound effects", () -> prefs.getBoolean("soundEffectsDownloaded", false));
        assertTrue(new File(Utils.getMediaFolder(), "effects/waves.wav").isFile());
        assertTrue(new File(Utils.getMediaFolder(), "voices/marseille/port_en.wav").isFile());
        assertTrue(shadowOf(service).isStoppedBySelf());

        CityromaService later = start(new Intent(app, CityromaService.class), 2).get();
        // With the flag already set, a later start never creates the unpacking handler.
        assertNull(ReflectionHelpers.getField(later, "mSEFileHandler"));
    }

    @Test
    public void mediaIsCachedUnderTheMd5OfItsUrl() throws Exception {
        String url = "http://api.example/samsung/media/marseille/intro_en.wav";
        Intent intent = new Intent("com.autonavi.cityfly.ACTION_CACHE_MEDIA")
                .putExtra("media_for_cache", url);
        CityromaService service = start(intent, 1).get();

        // The cache file name is the MD5 hex of the full URL, so the same URL always maps to the
        // same file.
        File cached = new File(Utils.getMediaCacheFolder(), MD5Util.getStringMD5(url));
        waitFor("the cached file", cached::exists);
        assertArrayEquals(Files.readAllBytes(
                new File(StubServer.ROOT, "samsung/media/marseille/intro_en.wav").toPath()),
                Files.readAllBytes(cached.toPath()));
        // The download goes to a "_temp" file first; none may remain once the final file exists.
        assertFalse(new File(cached.getPath() + "_temp").exists());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Pins the MD5 helper to the standard digest of the one-letter string "a", so a change to
        // the hex encoding shows up here.
        assertEquals("0cc175b9c0f1b6a831c399e269772661", MD5Util.getStringMD5("a"));
    }

    @Test
    public void emptyCacheRequestJustStops() {
        Intent intent = new Intent("com.autonavi.cityfly.ACTION_CACHE_MEDIA").putExtra("media_for_cache", "");
        CityromaService service = start(intent, 1).get();

        assertTrue(shadowOf(service).isStoppedBySelf());
        // Zero entries in the cache folder shows that the empty URL wrote nothing, not even a temp
        // file.
        assertEquals(0, Utils.getMediaCacheFolder().list().length);
    }
}
