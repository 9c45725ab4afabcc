/*
 * Checks that the application hands out a single AemetCache and that loadWeather falls back to the
 * stored copy when the site cannot be reached. townPage builds a one-day town forecast; the first
 * load happens while SiteServer serves it. The test then stops the server, makes the cached row an
 * hour older through SQL, and loads again, expecting the same town plus an error flagged as coming
 * from the cache.
 */
package com.pelsafen.weather.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import app.forecast.bulletin.Bulletin;

import com.pelsafen.weather.TestDatabases;
import com.pelsafen.weather.TiempoAemetApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import standin.site.SiteServer;
import standin.site.SiteFiles;

@RunWith(RobolectricTestRunner.class)
public class AemetCacheTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private SiteServer site;

    @Before
    public void setUp() {
        TestDatabases.reset();
    }

    @After
    public void tearDown() {
        // site is null when the test has already stopped it, so tearDown does not stop it twice.
        if (site != null) {
            site.stop();
        }
    }

    private static String townPage(String name) {
        // The forecast is stamped with today's date, formatted with Locale.US so the digits stay
        // ASCII, and the single day in the page is today.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        // The same maxima/minima/hourly grid fills temperature, feels-like and humidity, which
        // keeps the page small while every section still parses.
        String grid = "<maxima>20</maxima><minima>8</minima><dato hora=\"6\">10</dato>";
        return "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><root>"
                + "<elaborado>" + today + "T08:00:00</elaborado><nombre>" + name + "</nombre>"
                + "<provincia>Madrid</provincia><prediccion><dia fecha=\"" + today + "\">"
                + "<prob_precipitacion periodo=\"00-24\">10</prob_precipitacion>"
                + "<estado_cielo periodo=\"00-24\" descripcion=\"Despejado\">11</estado_cielo>"
                + "<temperatura>" + grid + "</temperatura><sens_termica>" + grid + "</sens_termica>"
                + "<humedad_relativa>" + grid + "</humedad_relativa></dia></prediccion></root>";
    }

    @Test
    public void servesFreshForecastThenTheCachedCopyWhenTheSiteIsDown() throws Exception {
        TiempoAemetApplication app = (TiempoAemetApplication) RuntimeEnvironment.getApplication();
        AemetCache cache = app.getAemetCache();
        assertSame(cache, app.getAemetCache());

        SiteFiles.write(folder.getRoot(), "www.aemet.es/xml/municipios/localidad_28079.xml", townPage("Madrid"));
        site = SiteServer.start(folder.getRoot());

        CacheResult<Bulletin> fresh = cache.loadWeather("madrid-id28079", true);
        assertNull(fresh.getError());
        assertEquals("Madrid", fresh.getData().getTownName());
        // One dia element in the page gives exactly one forecast entry.
        assertEquals(1, fresh.getData().getForecasts().size());

        site.stop();
        site = null;
        // The copy is an hour old, so the cache tries the site, fails and serves the copy.
        WeatherDatabase.getInstance(app).getWritableDb()
                .execSQL("UPDATE cache SET updated = updated - 3600000 WHERE type = 'tiempo'");
        CacheResult<Bulletin> cached = cache.loadWeather("madrid-id28079", false);
        assertEquals("Madrid", cached.getData().getTownName());
        // Error code 2 together with isFromCache() means the refresh failed while the data came
        // from the earlier stored copy.
        assertEquals(2, cached.getError().getCode());
        assertTrue(cached.getError().isFromCache());
    }
}
