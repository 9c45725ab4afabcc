/*
 * Drives MontanaActivity under Robolectric against a local SiteServer serving files from a
 * temporary folder. setUp writes the page with the mountain-range selector. For a range code,
 * range writes today's forecast report and a snow report, and openRange clicks the range by its
 * option text. Tests then wait for the weather tab and compare both tabs' text, the share text,
 * the favourite record and, in one test, the title after the activity is recreated.
 */
package com.pelsafen.weather;

import static com.pelsafen.weather.SeaPages.clickRow;
import static com.pelsafen.weather.SeaPages.page;
import static com.pelsafen.weather.SeaPages.share;
import static com.pelsafen.weather.SeaPages.tab;
import static com.pelsafen.weather.SeaPages.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.viewpager.widget.ViewPager;

import com.pelsafen.weather.cache.WeatherDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Date;

import app.core.format.LocaleDateFormats;
import standin.site.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class MontanaActivityTest {

    /**
     * Expected start of the weather tab: each apartado's header on one line and its text on the
     * next.
     */
    private static final String WEATHER = "Estado del cielo\nNuboso con nevadas débiles.\nVientos\nDel norte, moderados.";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File root;
    private SiteServer server;
    /**
     * Set by openRange, so rangeShowsWeatherAndSnowTabs can recreate the same activity.
     */
    private ActivityController<MontanaActivity> controller;

    @Before
    public void setUp() throws Exception {
        TestDatabases.reset();
        root = folder.getRoot();
        page(root, "es/eltiempo/prediccion/montana", "<html><body><select id=\"montana_selector\">"
                + "<option value=\"0\">Elija</option><option value=\"nav1\">Pirineo navarro</option>"
                + "<option value=\"gre1\">Sierra de Gredos</option><option value=\"peu1\">Picos de Europa</option>"
                + "<option value=\"arn1\">Pirineo aragonés</option></select></body></html>");
        server = SiteServer.start(root);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void range(String code) throws Exception {
        // The forecast file name carries today's date as yyyyMMdd, so for nav1 the file is
        // xml/montana/<today>_predmmon_nav1.xml, the name these tests expect the activity to
        // fetch.
        String day = LocaleDateFormats.createFormat("yyyyMMdd").format(new Date());
        page(root, "xml/montana/" + day + "_predmmon_" + code + ".xml", "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>"
                + "<informe><seccion nombre=\"prediccion\">"
                + "<apartado cabecera=\"Estado del cielo\">Nuboso con nevadas débiles.</apartado>"
                + "<apartado cabecera=\"Vientos\">Del norte, moderados.</apartado></seccion>"
                + "<seccion nombre=\"atmosfera libre\"><apartado cabecera=\"Isoterma de 0 grados\">1500 m</apartado></seccion>"
                + "<seccion nombre=\"sensacion termica\"><lugar><nombre>Larra</nombre><altitud>1600</altitud>"
                + "<minima>-5</minima><stminima>-12</stminima><maxima>2</maxima><stmaxima>-3</stmaxima></lugar>"
                + "</seccion></informe>");
        // The snow report for the same code; its single texto fills the second tab.
        page(root, "xml/montana/p18t" + code + ".xml", "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>"
                + "<nivologica><texto>Peligro de aludes notable por encima de 2000 m.</texto></nivologica>");
    }

    /**
     * Opens without an intent extra and clicks the row but does not wait, so each test waits for
     * the tab it reads.
     */
    private MontanaActivity openRange(String name) {
        controller = Robolectric.buildActivity(MontanaActivity.class).setup();
        MontanaActivity activity = controller.get();
        clickRow(activity, name);
        return activity;
    }

    @Test
    public void rangeShowsWeatherAndSnowTabs() throws Exception {
        range("nav1");
        MontanaActivity activity = openRange("Pirineo navarro");
        waitFor(() -> tab(activity, 0).contains("Nuboso"));

        assertEquals("Pirineo navarro", activity.getSupportActionBar().getTitle().toString());
        ViewPager pager = activity.findViewById(R.id.view_pager);
        assertEquals("Meteorológica", pager.getAdapter().getPageTitle(0));
        assertEquals("Nivológica", pager.getAdapter().getPageTitle(1));
        // After the sky and wind entries comes the free-atmosphere entry, then the place. The
        // place shows its name, its altitude with " m", and then minimum, feels-like minimum,
        // maximum and feels-like maximum, each with a degree sign. Every line ends in a newline.
        assertEquals(WEATHER + "\nIsoterma de 0 grados\n1500 m\nLarra\n1600 m\n-5°\n-12°\n2°\n-3°\n", tab(activity, 0));
        assertEquals("Peligro de aludes notable por encima de 2000 m.\n", tab(activity, 1));

        // controller.get() now returns the new instance, so the title checked here must be set
        // again after recreation, not read from the first instance.
        controller.recreate();
        assertEquals("Pirineo navarro", controller.get().getSupportActionBar().getTitle().toString());
    }

    @Test
    public void rangeWithoutForecastFileShowsNoForecastMessage() {
        // There is no range() call, so neither gre1 file exists and both tabs show only the
        // no-forecast message.
        MontanaActivity activity = openRange("Sierra de Gredos");

        waitFor(() -> tab(activity, 0).contains("No hay predicción disponible."));
        assertEquals("No hay predicción disponible.\n", tab(activity, 1));
    }

    @Test
    public void reopenedRangeShowsCachedCopyWhenSiteIsDown() throws Exception {
        range("peu1");
        MontanaActivity first = openRange("Picos de Europa");
        waitFor(() -> tab(first, 0).contains("Nuboso"));
        // The first visit loads both reports. With the server stopped, the second visit can only
        // show them from what the app kept.
        first.finish();
        server.stop();

        MontanaActivity activity = openRange("Picos de Europa");
        waitFor(() -> tab(activity, 0).contains("Nuboso"));
        assertTrue(tab(activity, 0).contains("Larra\n1600 m\n-5°\n-12°\n2°\n-3°"));
        assertEquals("Peligro de aludes notable por encima de 2000 m.\n", tab(activity, 1));
    }

    @Test
    public void shareOffersTheRangeForecast() throws Exception {
        range("arn1");
        MontanaActivity activity = openRange("Pirineo aragonés");
        waitFor(() -> tab(activity, 0).contains("Nuboso"));

        String text = share(activity);
        assertTrue(text, text.contains("Pirineo aragonés"));
        assertTrue(text, text.contains("Nuboso con nevadas débiles."));
    }

    @Test
    public void favouriteStarAddsAndRemovesTheRange() throws Exception {
        range("nav1");
        MontanaActivity activity = openRange("Pirineo navarro");
        waitFor(() -> tab(activity, 0).contains("Nuboso"));
        WeatherDatabase database = WeatherDatabase.getInstance(activity);

        shadowOf(activity).clickMenuItem(R.id.menu_favorito);
        // Range favourites are found under 4 and the range's option value; the second click
        // removes the record.
        assertNotNull(database.findFavorite(4, "nav1"));
        assertEquals("Pirineo navarro", database.findFavorite(4, "nav1").getName());
        shadowOf(activity).clickMenuItem(R.id.menu_favorito);
        assertNull(database.findFavorite(4, "nav1"));
    }
}
