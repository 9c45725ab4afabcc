/*
 * Drives PlayaActivity under Robolectric through its three levels against a local SiteServer
 * serving a temporary folder: the provinces list, a province's beaches and a beach's forecast.
 * setUp writes the provinces page and the Cádiz page with its map image, then starts the server.
 * openBeach clicks the province, swaps in the beach pages and clicks a beach. The forecast is an
 * expandable list with one group per day and the tides as children. Tests check its text, the
 * dialogs, the share text, favourites and a refresh of the provinces.
 */
package com.pelsafen.weather;

import static com.pelsafen.weather.SeaPages.clickRow;
import static com.pelsafen.weather.SeaPages.page;
import static com.pelsafen.weather.SeaPages.refresh;
import static com.pelsafen.weather.SeaPages.shareAll;
import static com.pelsafen.weather.SeaPages.text;
import static com.pelsafen.weather.SeaPages.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.pelsafen.weather.cache.WeatherDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import standin.site.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class PlayaActivityTest {

    private static final String BEACHES = "es/eltiempo/prediccion/playas";
    /**
     * Path part of the Valdelagrana link in the province page. It is used both to write that
     * beach's page and as its favourite code.
     */
    private static final String BEACH = "valdelagrana-1102701";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File root;
    private SiteServer server;

    @Before
    public void setUp() throws Exception {
        TestDatabases.reset();
        root = folder.getRoot();
        // Two real provinces follow the value-0 placeholder. refreshDownloadsTheProvincesAgain
        // waits for a count of 2, so the placeholder is not listed.
        page(root, BEACHES, "<html><body><select id=\"provincia_selector\"><option value=\"0\">Provincia</option>"
                + "<option value=\"11\">Cádiz</option><option value=\"29\">Málaga</option></select></body></html>");
        // Page for province 11: a map image and a table in which each row pairs a town heading
        // with a link to one beach.
        page(root, BEACHES + "?p=11", "<html><body>"
                + "<img src=\"/imagenes_d/eltiempo/prediccion/playas/mapa_11.png\">"
                + "<table class=\"tabla_datos\">"
                + "<tr><th>El Puerto de Santa María</th><td><a href=\"/es/eltiempo/prediccion/playas/" + BEACH
                + "\">Valdelagrana</a></td></tr>"
                + "<tr><th>Cádiz</th><td><a href=\"/es/eltiempo/prediccion/playas/la-caleta-1101202\">La Caleta</a></td></tr>"
                + "</table></body></html>");
        // The map image is written straight to disk under the host folder, at the path the page's
        // img src names, as a 16-pixel PNG.
        File image = new File(root, "www.aemet.es/imagenes_d/eltiempo/prediccion/playas/mapa_11.png");
        image.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "png", image);
        server = SiteServer.start(root);
    }

    /**
     * The site has the provinces page at .../playas and each beach's page under .../playas/, and
     * the stand-in's folder holds one of the two at a time: the beach pages replace the provinces
     * page once the app has stored the provinces.
     */
    private void beachPages() throws Exception {
        // A file named playas would block creating the playas folder that the beach pages need, so
        // it is deleted first. The delete throws if SeaPages.page did not store the provinces page
        // at this path.
        Files.delete(new File(root, "www.aemet.es/" + BEACHES).toPath());
        // The Día row gives each day two columns. Sky, wind and wave rows therefore hold two
        // half-day values per day, while the temperature and UV cells span both columns. The
        // second day's tide cells are empty.
        page(root, BEACHES + "/" + BEACH, "<html><body>"
                + "<h2 class=\"titulo\">Valdelagrana (El Puerto de Santa María)</h2>"
                + "<div class=\"notas_tabla\">Actualizado: 16/12/2026 10:00</div>"
                + "<table class=\"tabla_datos\">"
                + "<tr><th>Día</th><th colspan=\"2\">Miércoles 16</th><th colspan=\"2\">Jueves 17</th></tr>"
                + "<tr><th>Estado del cielo</th><td><img alt=\"Despejado\"></td><td><img alt=\"Nuboso\"></td>"
                + "<td><img alt=\"Muy nuboso\"></td><td><img alt=\"Cubierto\"></td></tr>"
                + "<tr><th>Viento</th><td><img alt=\"Flojo\"></td><td><img alt=\"Moderado\"></td>"
                + "<td><img alt=\"Flojo\"></td><td><img alt=\"Flojo\"></td></tr>"
                + "<tr><th>Oleaje</th><td><img alt=\"Débil\"></td><td><img alt=\"Moderado\"></td>"
                + "<td><img alt=\"Débil\"></td><td><img alt=\"Débil\"></td></tr>"
                + "<tr><th>Temperatura máxima</th><td colspan=\"2\">24</td><td colspan=\"2\">22</td></tr>"
                + "<tr><th>Sensación térmica</th><td colspan=\"2\">Suave</td><td colspan=\"2\">Fresca</td></tr>"
                + "<tr><th>Temperatura del agua</th><td colspan=\"2\">19</td><td colspan=\"2\">18</td></tr>"
                + "<tr><th>Índice UV</th><td colspan=\"2\">5</td><td colspan=\"2\">3</td></tr>"
                + "<tr><th>Pleamar</th><td>04:12</td><td>16:40</td><td></td><td></td></tr>"
                + "<tr><th>Bajamar</th><td>10:25</td><td>22:51</td><td></td><td></td></tr>"
                + "</table></body></html>");
        // A beach page with no forecast table, used to reach the error dialog.
        page(root, BEACHES + "/la-caleta-1101202", "<html><body><p>Predicción no disponible</p></body></html>");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Cádiz is clicked while the provinces page still exists. Only then does beachPages remove
     * that page and write the beach pages that the second click loads.
     */
    private PlayaActivity openBeach(String name) throws Exception {
        PlayaActivity activity = Robolectric.buildActivity(PlayaActivity.class).setup().get();
        clickRow(activity, "Cádiz");
        beachPages();
        clickRow(activity, name);
        return activity;
    }

    private PlayaActivity openForecast() throws Exception {
        PlayaActivity activity = openBeach("Valdelagrana");
        // The group count stays 0 until the beach page is parsed, so this waits for the first day
        // to appear.
        waitFor(() -> forecast(activity).getGroupCount() > 0);
        return activity;
    }

    private static ExpandableListView list(PlayaActivity activity) {
        return activity.findViewById(android.R.id.list);
    }

    private static ExpandableListAdapter forecast(PlayaActivity activity) {
        return list(activity).getExpandableListAdapter();
    }

    @Test
    public void beachShowsItsDaysTidesAndImage() throws Exception {
        PlayaActivity activity = openForecast();
        ExpandableListView list = list(activity);
        ExpandableListAdapter days = forecast(activity);

        assertEquals("Valdelagrana", activity.getSupportActionBar().getTitle().toString());
        assertEquals(2, days.getGroupCount());
        String first = text(days.getGroupView(0, false, null, list));
        assertTrue(first, first.contains("Miércoles 16"));
        // Each day's group lists water temperature, maximum, feels-like and UV on separate lines.
        // Water and maximum get a degree sign; feels-like and UV do not.
        assertTrue(first, first.contains("Agua: 19°\nMáxima: 24°\nSensación: Suave\nUV: 5"));
        assertTrue(text(days.getGroupView(1, false, null, list)).contains("Jueves 17"));
        // A long click on day 0 opens a dialog listing each row with its two half-day values
        // joined by a slash; the first day's sky reads Despejado/Nuboso.
        list.getOnItemLongClickListener().onItemLongClick(list, days.getGroupView(0, false, null, list), 0, 0);
        String halves = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(halves, halves.startsWith("Estado del cielo: Despejado/Nuboso\nViento: Flojo/Moderado\n"
                + "Oleaje: Débil/Moderado\nTemperatura del agua: 19\n"));
        // Day 0 has one child holding the tides, with high tides and then low tides, each pair
        // joined by " / ". Day 1 has no child because its tide cells are empty.
        assertEquals(1, days.getChildrenCount(0));
        assertEquals(0, days.getChildrenCount(1));
        assertEquals("04:12 / 16:40\n10:25 / 22:51\n", text(days.getChildView(0, 0, true, null, list)));

        ListAdapter rows = list.getAdapter();
        // The list's own adapter has the image as its last row. Its drawable arrives later, so the
        // test only waits for it to be present.
        ImageView image = (ImageView) rows.getView(rows.getCount() - 1, null, list);
        waitFor(() -> image.getDrawable() != null);
    }

    @Test
    public void refreshDownloadsTheProvincesAgain() throws Exception {
        PlayaActivity activity = Robolectric.buildActivity(PlayaActivity.class).setup().get();
        // Waits for the first download: two provinces, Cádiz and Málaga.
        waitFor(() -> SeaPages.listFragment(activity).getListAdapter().getCount() == 2);
        // Huelva, code 21, appears only in this rewritten page, so its row after refresh can only
        // come from a second download.
        page(root, BEACHES, "<html><body><select id=\"provincia_selector\">"
                + "<option value=\"11\">Cádiz</option><option value=\"21\">Huelva</option>"
                + "<option value=\"29\">Málaga</option></select></body></html>");

        refresh(activity);
        clickRow(activity, "Huelva");
    }

    @Test
    public void beachWithoutForecastShowsErrorMessage() throws Exception {
        PlayaActivity activity = openBeach("La Caleta");

        // La Caleta's page has no table. The activity therefore shows an error dialog whose
        // message starts with error_unexpected, and the list has no day groups.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message, message.startsWith(activity.getString(R.string.error_unexpected)));
        assertEquals(0, forecast(activity).getGroupCount());
    }

    @Test
    public void infoShowsProvinceTownAndUpdateTime() throws Exception {
        PlayaActivity activity = openForecast();

        shadowOf(activity).clickMenuItem(R.id.menu_info);
        // The info dialog is shown through the main looper, so the looper is idled before the
        // latest dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        // Three lines: the province name from the list, the beach's town, and the update time from
        // the page's notas_tabla note.
        assertEquals(activity.getString(R.string.info_provincia, "Cádiz") + "\n"
                + activity.getString(R.string.info_playa_municipio, "El Puerto de Santa María") + "\n"
                + activity.getString(R.string.info_actualizado, "16/12/2026 10:00"), message);
    }

    @Test
    public void shareOffersTheBeachDays() throws Exception {
        PlayaActivity activity = openForecast();

        // shareAll covers every day: "Fresca" is only in the second day's feels-like cell.
        String text = shareAll(activity);
        assertTrue(text, text.contains("Valdelagrana"));
        assertTrue(text, text.contains("Despejado"));
        assertTrue(text, text.contains("Fresca"));
    }

    @Test
    public void favouriteStarAddsAndRemovesTheBeach() throws Exception {
        PlayaActivity activity = openForecast();
        WeatherDatabase database = WeatherDatabase.getInstance(activity);

        shadowOf(activity).clickMenuItem(R.id.menu_favorito);
        // Beaches are stored under 3 and the beach path, with province code 11 as the parent code;
        // the second click removes the record.
        assertNotNull(database.findFavorite(3, BEACH));
        assertEquals("Valdelagrana", database.findFavorite(3, BEACH).getName());
        assertEquals("11", database.findFavorite(3, BEACH).getParentCode());
        shadowOf(activity).clickMenuItem(R.id.menu_favorito);
        assertNull(database.findFavorite(3, BEACH));
    }
}
