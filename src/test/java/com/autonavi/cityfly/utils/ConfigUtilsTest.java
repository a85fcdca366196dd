/*
 * Checks ConfigUtils' parsers against the served config files, their fallbacks when a file is
 * missing or is not JSON, and how server paths become URLs. served() resolves a name under
 * stubs/www/samsung/config on disk, the same tree the local server answers from.
 */
package com.autonavi.cityfly.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.SparseArray;

import com.autonavi.cityfly.AppTestBase;

import java.io.File;
import java.util.HashMap;

import org.junit.Test;

import stubs.StubServer;

public class ConfigUtilsTest extends AppTestBase {
    private static String served(String path) {
        return new File(StubServer.ROOT, "samsung/config/" + path).getPath();
    }

    @Test
    public void parsersReadTheServersFiles() {
        // Three volumes, each matched within 0.0001.
        assertArrayEquals(new float[] {0.4f, 0.8f, 1.0f},
                ConfigUtils.parseVolumeFromJSON(served("volume.json")), 0.0001f);

        SparseArray<String> stations = ConfigUtils.parseStationsOnRoute(served("marseille/stations_on_route.json"));
        assertEquals(2, stations.size());
        // Keys are station numbers; the value keeps its %s for the caller to fill in.
        assertEquals("media/voices/marseille/port%s.wav", stations.get(3));

        HashMap<String, ConfigUtils.Polygon> polygons = ConfigUtils.parsePolygons(served("marseille/polygons.json"));
        ConfigUtils.Polygon port = polygons.get("old_port");
        assertEquals("media/effects/waves.wav", port.media);
        // old_port gives -1 for both volume and times, while basilica and fort show a volume and a
        // count being read where they are given.
        assertEquals(-1f, port.volume, 0);
        assertEquals(-1, port.times);
        // Points are flattened as x, y pairs: four corners, eight numbers.
        assertArrayEquals(new double[] {5.36, 43.29, 5.38, 43.29, 5.38, 43.30, 5.36, 43.30}, port.points, 0);
        assertEquals(0.9f, polygons.get("basilica").volume, 0.0001f);
        ConfigUtils.Polygon fort = ConfigUtils.parsePolygons(served("marseille/station_polygons.json")).get("fort");
        assertEquals(2, fort.times);
        assertEquals(-1f, fort.volume, 0);
    }

    @Test
    public void missingFilesGiveDefaults() {
        String missing = served("nowhere.json");
        assertNull(ConfigUtils.createJsonObjectJSONFromFile(missing));
        // A missing file gives null JSON, three volumes of 0.5 and empty maps, with no exception.
        assertArrayEquals(new float[] {0.5f, 0.5f, 0.5f}, ConfigUtils.parseVolumeFromJSON(missing), 0);
        assertEquals(0, ConfigUtils.parseStationsOnRoute(missing).size());
        assertEquals(0, ConfigUtils.parsePolygons(missing).size());
        // A file that exists but is not JSON also gives null.
        assertNull(ConfigUtils.createJsonObjectJSONFromFile(served("marseille/route.xml")));
    }

    @Test
    public void serverPathsBecomeUrlsAndPatternsSurvive() {
        assertEquals("http://api.example/samsung/media/guide%s.wav",
                ConfigUtils.getAbsoluteUrl(null, "samsung/media/guide%s.wav"));
        assertEquals("http://music.example/a.mp3", ConfigUtils.getAbsoluteUrl(null, "http://music.example/a.mp3"));
        assertEquals("", ConfigUtils.getAbsoluteUrl(null, ""));
    }
}
