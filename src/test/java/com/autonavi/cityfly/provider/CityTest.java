/*
 * Checks that a city read from the served cityconfig.json keeps its fields through a database save
 * and read and through a Parcel, and that saving the same city again updates its row instead of
 * adding one. served() parses the file afresh on each call, so each call gives new City objects.
 */
package com.autonavi.cityfly.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import com.autonavi.cityfly.AppTestBase;
import com.autonavi.cityfly.utils.ConfigUtils;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

public class CityTest extends AppTestBase {

    private static List<City> served() {
        return City.createListFromJson(ConfigUtils.createJsonObjectJSONFromFile(
                new File(StubServer.ROOT, "samsung/config/cityconfig.json").getPath()));
    }

    private static void assertSameCity(City expected, City actual) {
        // Drops the first id=digits from each toString, because a parsed city and its stored row
        // can differ in id; the fields after it are compared directly, the doubles exactly.
        assertEquals(expected.toString().replaceFirst("id=\\d+", ""), actual.toString().replaceFirst("id=\\d+", ""));
        assertEquals(expected.guideVoices, actual.guideVoices);
        assertEquals(expected.backgroundMusic, actual.backgroundMusic);
        assertEquals(expected.segFile, actual.segFile);
        assertEquals(expected.hmdAlt, actual.hmdAlt, 0);
        assertArrayEquals(expected.boundary, actual.boundary, 0);
    }

    @Test
    public void cityGoesThroughJsonTheDatabaseAndAParcel() {
        City marseille = served().get(0);
        assertEquals("http://api.example/samsung/media/marseille/photo.jpg", marseille.photoUrl);
        assertEquals("http://api.example/samsung/media/guide%s.wav", marseille.guideVoices);
        assertEquals(5.30, marseille.boundary[0], 0);

        Context app = RuntimeEnvironment.getApplication();
        CityromaORM orm = CityromaORM.getInstance(app);
        // save returns the row id, which is put back on the city so the id checks below have a
        // value to match.
        marseille.id = orm.save(marseille);
        City stored = City.createListFromCursor(orm.queryAllCities()).get(0);
        assertEquals(marseille.id, stored.id);
        assertSameCity(marseille, stored);

        Parcel parcel = Parcel.obtain();
        stored.writeToParcel(parcel, 0);
        // Rewinds the parcel, since writing leaves the position at the end, where a read would
        // find nothing.
        parcel.setDataPosition(0);
        City copy = City.CREATOR.createFromParcel(parcel);
        assertSameCity(stored, copy);
        assertEquals(stored.id, copy.id);
    }

    @Test
    public void savingTheSameProvinceCityAndRegionUpdatesTheRow() {
        CityromaORM orm = CityromaORM.getInstance(RuntimeEnvironment.getApplication());
        City marseille = served().get(0);
        long id = orm.save(marseille);
        assertTrue(id > 0);
        marseille.descEn = "Updated";
        // A second save of the same city returns the first id, and its changed description
        // replaces the stored one.
        assertEquals(id, orm.save(marseille));
        long other = orm.save(served().get(1));
        assertTrue(other != id);

        List<City> cities = City.createListFromCursor(orm.queryAllCities());
        // Two rows are expected only if the table is empty when this test starts.
        assertEquals(2, cities.size());
        assertEquals("Updated", cities.get(0).descEn);
    }
}
