/*
 * Drives MarActivity under Robolectric against a local SiteServer that serves files from a
 * per-test temporary folder, and checks the coastal-zone and high-seas screens. setUp writes the
 * sea page with both selectors. Each test adds the zone or area pages it needs, opens the activity
 * with a group extra and clicks a row by its text. Tabs are read through the SeaPages helpers, and
 * waitFor covers loading that finishes off the main thread. One test stops the server midway to
 * show that a zone loaded once is still shown without the site.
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

import android.content.Intent;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import standin.site.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class MarActivityTest {

    /**
     * Relative path shared by the selector page and every zone or area page. Tests append the
     * query strings the activity requests, such as opc1=0&opc2=martot&opc3=1&area=4211 for a
     * coastal zone or opc1=1&area=91 for a high-seas area.
     */
    private static final String SEA = "es/eltiempo/prediccion/maritima";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File root;
    private SiteServer server;

    @Before
    public void setUp() throws Exception {
        TestDatabases.reset();
        root = folder.getRoot();
        // Both selectors start with a value-0 "Elija" option. open passes "zonasCosteras" or
        // "altaMar", and rows are then clicked by option text.
        page(root, SEA, "<html><body>"
                + "<select id=\"costa_selector\"><option value=\"0\">Elija</option>"
                + "<option value=\"4211\">Costa de Cádiz</option><option value=\"4212\">Costa de Huelva</option>"
                + "<option value=\"4213\">Costa de Málaga</option><option value=\"4214\">Costa de Almería</option></select>"
                + "<select id=\"maritima_selector\"><option value=\"0\">Elija</option>"
                + "<option value=\"91\">Atlántico</option><option value=\"92\">Mediterráneo</option></select>"
                + "</body></html>");
        // The server starts before coastalZone and the per-test pages are written, so the tests
        // rely on pages written after start still being served from the folder.
        server = SiteServer.start(root);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Writes a coastal zone's page, which only links to its XML report, and then the report
     * itself. The report holds one warning, a general situation, a forecast zone with one subzone
     * and an outlook, and these four parts fill the four tabs checked below. It must run before
     * openCoastalZone, which waits for the forecast text.
     */
    private void coastalZone(String code) throws Exception {
        page(root, SEA + "?opc1=0&opc2=martot&opc3=1&area=" + code,
                "<html><body><a href=\"/xml/maritima/FQXX" + code + ".xml\">XML</a></body></html>");
        page(root, "xml/maritima/FQXX" + code + ".xml", "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><informe>"
                + "<aviso nombre=\"Aviso\"><inicio>2026-12-16T08:00:00</inicio><fin>2026-12-17T08:00:00</fin>"
                + "<texto>Aviso de fuerte marejada</texto></aviso>"
                + "<situacion nombre=\"Situación general\"><inicio>2026-12-16T08:00:00</inicio>"
                + "<fin>2026-12-17T08:00:00</fin><texto>Anticiclón al oeste de Portugal</texto></situacion>"
                + "<prediccion><inicio>2026-12-16T08:00:00</inicio><fin>2026-12-17T08:00:00</fin>"
                + "<zona nombre=\"Aguas costeras\"><texto>Poniente fuerza 4</texto>"
                + "<subzona nombre=\"Estrecho\"><texto>Levante fuerza 6</texto></subzona></zona></prediccion>"
                + "<tendencia nombre=\"Tendencia\"><texto>Amainando el levante</texto></tendencia>"
                + "</informe>");
    }

    /**
     * setup() takes the activity through create, start and resume, so its list is ready for
     * clickRow.
     */
    private MarActivity open(String group) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MarActivity.class)
                .putExtra("grupoExtra", group);
        ActivityController<MarActivity> controller = Robolectric.buildActivity(MarActivity.class, intent).setup();
        return controller.get();
    }

    /**
     * Waits on tab 2 for "Poniente", text that only coastalZone's report holds. Without that
     * report, or a copy stored from an earlier opening, waitFor ends in a failed assertion.
     */
    private MarActivity openCoastalZone(String name) {
        MarActivity activity = open("zonasCosteras");
        clickRow(activity, name);
        waitFor(() -> tab(activity, 2).contains("Poniente"));
        return activity;
    }

    @Test
    public void coastalZoneShowsWarningsSituationForecastAndOutlook() throws Exception {
        coastalZone("4211");
        MarActivity activity = openCoastalZone("Costa de Cádiz");

        ViewPager pager = activity.findViewById(R.id.view_pager);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals("Costa de Cádiz", activity.getSupportActionBar().getTitle().toString());
        assertTrue(tab(activity, 0).contains("Aviso de fuerte marejada"));
        assertTrue(tab(activity, 1).contains("Situación general\n"));
        assertTrue(tab(activity, 1).contains("Anticiclón al oeste de Portugal"));
        String forecast = tab(activity, 2);
        // The zone name appears twice: once as the tab's heading and again above its own text. A
        // blank line then separates the subzone "Estrecho" and its text.
        assertTrue(forecast, forecast.contains("Aguas costeras\n\nAguas costeras\nPoniente fuerza 4\n\nEstrecho\nLevante fuerza 6"));
        assertTrue(tab(activity, 3).contains("Amainando el levante"));
    }

    @Test
    public void highSeasAreaShowsItsWarningsAndForecast() throws Exception {
        // A high-seas area page links two reports: FQNT42MM gives the situation and forecast, and
        // WONT40MM gives the warnings.
        page(root, SEA + "?opc1=1&area=91", "<html><body><a href=\"/xml/maritima/FQNT42MM.xml\">FQ</a>"
                + "<a href=\"/xml/maritima/WONT40MM.xml\">WO</a></body></html>");
        page(root, "xml/maritima/FQNT42MM.xml", "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><informe>"
                + "<situacion nombre=\"Situación\"><texto>Borrasca en Azores</texto></situacion>"
                + "<prediccion><zona nombre=\"Finisterre\"><texto>Sudoeste 7</texto></zona></prediccion></informe>");
        page(root, "xml/maritima/WONT40MM.xml", "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><info>"
                + "<inicio>2026-12-16T00:00:00</inicio><fin>2026-12-17T00:00:00</fin>"
                + "<zona nombre=\"Finisterre\"><texto>Temporal del sudoeste</texto></zona></info>");

        MarActivity activity = open("altaMar");
        clickRow(activity, "Atlántico");
        waitFor(() -> tab(activity, 2).contains("Sudoeste 7"));

        // High seas get three tabs, not four, and these reports carry no outlook.
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.view_pager)).getAdapter().getCount());
        // Each warning is rendered as the zone name, a colon and the warning text.
        assertTrue(tab(activity, 0).contains("Finisterre: Temporal del sudoeste"));
        assertTrue(tab(activity, 1).contains("Borrasca en Azores"));
    }

    @Test
    public void zoneWithoutForecastShowsNoForecastMessage() throws Exception {
        // A zone page with no XML link; both the warnings tab and the forecast tab then show the
        // no-forecast message.
        page(root, SEA + "?opc1=0&opc2=martot&opc3=1&area=4212", "<html><body><p>Sin datos</p></body></html>");
        MarActivity activity = open("zonasCosteras");
        clickRow(activity, "Costa de Huelva");

        waitFor(() -> tab(activity, 2).contains("No hay predicción disponible."));
        assertTrue(tab(activity, 0).contains("No hay predicción disponible."));
    }

    @Test
    public void reopenedZoneShowsCachedCopyWithWarningsWhenSiteIsDown() throws Exception {
        coastalZone("4213");
        // The first opening loads the report. Once the server is stopped, the second
        // openCoastalZone can only find "Poniente" through the copy the app kept.
        openCoastalZone("Costa de Málaga").finish();
        server.stop();

        MarActivity activity = openCoastalZone("Costa de Málaga");
        waitFor(() -> tab(activity, 2).contains("Levante fuerza 6"));
        assertTrue(tab(activity, 0).contains("Aviso de fuerte marejada"));
    }

    @Test
    public void shareOffersTheZoneForecast() throws Exception {
        coastalZone("4214");
        MarActivity activity = openCoastalZone("Costa de Almería");

        String text = share(activity);
        assertTrue(text, text.contains("Costa de Almería"));
        assertTrue(text, text.contains("Anticiclón al oeste de Portugal"));
        assertTrue(text, text.contains("Levante fuerza 6"));
    }

    @Test
    public void favouriteStarAddsAndRemovesTheZone() throws Exception {
        coastalZone("4211");
        MarActivity activity = openCoastalZone("Costa de Cádiz");
        WeatherDatabase database = WeatherDatabase.getInstance(activity);

        shadowOf(activity).clickMenuItem(R.id.menu_favorito);
        // The favourite is found under 6 and the zone's option value, and it keeps the zone's
        // name. A second click on the same star removes it.
        assertNotNull(database.findFavorite(6, "4211"));
        assertEquals("Costa de Cádiz", database.findFavorite(6, "4211").getName());
        shadowOf(activity).clickMenuItem(R.id.menu_favorito);
        assertNull(database.findFavorite(6, "4211"));
    }

    /**
     * No pages for area 92 are written, so the web link comes from the clicked row alone. The
     * expected link carries opc2 and opc3, unlike the opc1=1&area=91 page that the high-seas test
     * serves.
     */
    @Test
    public void highSeasWebPageOpensTheArea() throws Exception {
        MarActivity activity = open("altaMar");
        clickRow(activity, "Mediterráneo");

        shadowOf(activity).clickMenuItem(R.id.menu_aemet);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://www.aemet.es/es/eltiempo/prediccion/maritima?opc1=1&opc2=martot&opc3=1&area=92",
                web.getDataString());
    }
}
