package com.pelsafen.weather;

import static com.pelsafen.weather.TownTestSupport.click;
import static com.pelsafen.weather.TownTestSupport.fixAt;
import static com.pelsafen.weather.TownTestSupport.locationOn;
import static com.pelsafen.weather.TownTestSupport.page;
import static com.pelsafen.weather.TownTestSupport.pressAction;
import static com.pelsafen.weather.TownTestSupport.row;
import static com.pelsafen.weather.TownTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.pelsafen.weather.cache.WeatherDatabase;
import com.pelsafen.weather.fragments.LocationFragment;
import com.pelsafen.weather.fragments.WeatherDataFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import standin.site.SiteServer;

/**
 * Station observations from the main menu: communities and stations, search, nearest station,
 * hourly data and daily summary with the stand-in's pages, share, favourite and the chart.
 */
@RunWith(RobolectricTestRunner.class)
public class StationDataTest {

    /**
     * Path and query of the station page for code 3195 under parent "mad". setUp appends
     * "&datos=det" for the hourly page and "&w=2&datos=det" for the daily summary, and
     * stationWithoutDataShowsTheMessage overwrites the first of these.
     */
    private static final String PAGE = "www.aemet.es/es/eltiempo/observacion/ultimosdatos?k=mad&l=3195";

    /**
     * Each test gets a new folder, so a page rewritten by one test, such as the CSV in the refresh
     * test, never reaches another test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private SiteServer site;
    /**
     * Kept so that a test can rewrite a served file after the server has started, as
     * refreshFetchesThePageAgain does.
     */
    private File root;

    @Before
    public void setUp() throws Exception {
        // Must come before any activity calls WeatherDatabase.getInstance, so the favourite
        // lookups in starAddsAndRemovesTheStation see only rows written by this test.
        TestDatabases.reset();
        root = folder.newFolder("site");
        // The link inside the page escapes '&' as "&amp;". The CSV itself is then written on the
        // next line under the same path with plain '&', which is where the screen is expected to
        // fetch it from.
        page(root, PAGE + "&datos=det", station("ultimosdatos_3195_datos-horarios.csv?k=mad&amp;l=3195"));
        // A header line and two data rows with ten quoted fields each, 11:00 before 10:00. The
        // hourly test expects three list entries from these and reads position 1 as the 11:00 row.
        page(root, "www.aemet.es/es/eltiempo/observacion/ultimosdatos_3195_datos-horarios.csv?k=mad&l=3195",
                "\"Fecha y hora oficial\",\"Temperatura\"\n"
                        + "\"16/12/2026 11:00\",\"12.3\",\"10\",\"Nordeste\",\"25\",\"Nordeste\",\"0.2\",\"1015.2\",\"-0.3\",\"65\"\n"
                        + "\"16/12/2026 10:00\",\"11.0\",\"8\",\"Norte\",\"20\",\"Norte\",\"0.0\",\"1015.5\",\"-0.1\",\"70\"\n");
        page(root, PAGE + "&w=2&datos=det", station("ultimosdatos_3195_resumen-diario.csv?k=mad&amp;l=3195&amp;w=2"));
        // A single summary row. The summary test expects two list entries and reads "18.2 (15:40)"
        // and "5.1 (06:20)" back as the maximum and minimum.
        page(root, "www.aemet.es/es/eltiempo/observacion/ultimosdatos_3195_resumen-diario.csv?k=mad&l=3195&w=2",
                "\"05 mar 2026\",\"18.2 (15:40)\",\"5.1 (06:20)\",\"11.6\",\"35 (14:10)\",\"20 (14:00)\",\"1.0\",\"0.0\",\"0.0\",\"0.0\",\"1.0\"\n");
        // Started only after every page is in place, so the first request already finds them.
        site = SiteServer.start(root);
    }

    @After
    public void tearDown() {
        site.stop();
    }

    /**
     * Wraps a CSV link in the page the screen parses. The page also carries the update time, the
     * altitude, and latitude 40.41 and longitude -3.68 as abbr titles. The href is relative to
     * es/eltiempo/observacion/.
     */
    private static String station(String csv) {
        return "<html><body><div class=\"notas_tabla\">Actualizado: 16/12/2026 11:00 hora oficial. "
                + "Altitud (m): 667 <span class=\"geo\"><abbr class=\"latitude\" title=\"40.41\">40.41</abbr>"
                + "<abbr class=\"longitude\" title=\"-3.68\">-3.68</abbr></span></div>"
                + "<a href=\"es/eltiempo/observacion/" + csv + "\">CSV</a></body></html>";
    }

    private DatosListaActivity openList() {
        // Type 0 opens the list of communities. setup() takes the activity through create, start
        // and resume, so the list fragment exists when this method returns.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DatosListaActivity.class)
                .putExtra("argTipoDatos", 0);
        return Robolectric.buildActivity(DatosListaActivity.class, intent).setup().get();
    }

    private static ListView list(DatosListaActivity activity) {
        // The same ListView shows the communities and then, after a click, that community's
        // stations. The tests therefore keep one reference and poll it.
        return ((LocationFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.contenido)).getListView();
    }

    private static void assertOpensRetiro(DatosListaActivity activity) {
        // getNextStartedActivity removes the intent it returns, so each call to this helper checks
        // a different launch.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DatosActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("3195", next.getStringExtra("codigoExtra"));
        assertEquals("Madrid, Retiro", next.getStringExtra("nombreExtra"));
        assertEquals("mad", next.getStringExtra("codigoPadreExtra"));
        assertEquals("Comunidad de Madrid", next.getStringExtra("nombrePadreExtra"));
    }

    private DatosActivity open(String code, String name) {
        // Builds the extras DatosActivity reads. The parent is always the "mad" community, which
        // matches the station pages written in setUp.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DatosActivity.class)
                .putExtra("argTipoDatos", 0)
                .putExtra("codigoExtra", code)
                .putExtra("nombreExtra", name)
                .putExtra("codigoPadreExtra", "mad")
                .putExtra("nombrePadreExtra", "Comunidad de Madrid");
        return Robolectric.buildActivity(DatosActivity.class, intent).setup().get();
    }

    private DatosActivity openRetiro() {
        final DatosActivity activity = open("3195", "Madrid, Retiro");
        // getItems alone is not enough, because the tab may still show the loading fragment;
        // firstTab also waits for the rebuilt one.
        waitFor(() -> activity.getItems() != null && firstTab(activity) != null);
        return activity;
    }

    /** The data tab on screen, once it has been rebuilt with the loaded rows. */
    private static ListView firstTab(DatosActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Skips fragments without a view and those still flagged argCargando. Of the rest it
            // takes the first whose argOpciones has its lowest bit set: 3 & 1 == 1 passes, while 2
            // & 1 == 0 does not.
            if (fragment instanceof WeatherDataFragment && fragment.getView() != null
                    && !fragment.getArguments().getBoolean("argCargando")
                    && (fragment.getArguments().getInt("argOpciones") & 1) == 1) {
                return ((WeatherDataFragment) fragment).getListView();
            }
        }
        return null;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void communityThenStationOpensItsData() {
        DatosListaActivity activity = openList();
        final ListView list = list(activity);
        waitFor(() -> row(list, R.id.nombre, "Comunidad de Madrid") != null);

        // Clicking a community replaces the rows of the same list, which is why the wait below
        // looks for the station on that list.
        click(list, row(list, R.id.nombre, "Comunidad de Madrid"));
        waitFor(() -> row(list, R.id.nombre, "Madrid, Retiro") != null);
        click(list, row(list, R.id.nombre, "Madrid, Retiro"));

        assertOpensRetiro(activity);
    }

    @Test
    public void searchFindsAStationByName() {
        DatosListaActivity activity = openList();
        final ListView list = list(activity);
        waitFor(() -> row(list, R.id.nombre, "Comunidad de Madrid") != null);

        MenuItem search = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.action_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("retiro", false);

        waitFor(() -> row(list, R.id.nombre, "Madrid, Retiro") != null);
        View retiro = row(list, R.id.nombre, "Madrid, Retiro");
        // In search results the row also names the station's parent in nombre_padre, which here
        // reads "Madrid".
        assertEquals("Madrid", text(retiro, R.id.nombre_padre));
        click(list, retiro);
        assertOpensRetiro(activity);
    }

    @Test
    public void locationOpensTheNearestStation() {
        // Location shadow from TownTestSupport, with the provider turned on, so the location
        // action is not refused before the test can report a fix.
        org.robolectric.shadows.ShadowLocationManager location = locationOn();
        final DatosListaActivity activity = openList();
        final ListView list = list(activity);
        waitFor(() -> row(list, R.id.nombre, "Comunidad de Madrid") != null);

        pressAction((Toolbar) activity.findViewById(R.id.toolbar), R.id.menu_localizacion);
        // A condition that already holds makes one pass of waitFor, so the request the action
        // started can be set up before fixAt reports the position.
        waitFor(() -> true);
        fixAt(location, 40.41, -3.68);

        // peekNextStartedActivity leaves the intent in place, so the getNextStartedActivity call
        // below returns the same one.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DatosActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("3195", next.getStringExtra("codigoExtra"));
        assertEquals("mad", next.getStringExtra("codigoPadreExtra"));
    }

    @Test
    public void hourlyRowsInThreeTabsThenTheDailySummary() {
        final DatosActivity activity = openRetiro();
        ViewPager pager = activity.findViewById(R.id.view_pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(activity.getString(R.string.tab_viento_racha), pager.getAdapter().getPageTitle(1));
        // The first child of sliding_tabs is treated as the strip that holds one TextView per tab.
        // A luminance above 0.5 means the tab title is drawn in a light colour.
        ViewGroup tabStrip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.sliding_tabs)).getChildAt(0);
        assertTrue(Color.luminance(((TextView) tabStrip.getChildAt(0)).getCurrentTextColor()) > 0.5f);

        ListView hourly = firstTab(activity);
        assertEquals(3, hourly.getAdapter().getCount());
        // Position 1, not 0, holds the newest data row, the 11:00 one.
        View newest = hourly.getAdapter().getView(1, null, hourly);
        assertEquals("12.3°", text(newest, R.id.temperatura));
        assertEquals("0.2 mm", text(newest, R.id.precipitacion));
        // On this first tab the wind view is hidden. Wind has a tab of its own, tab_viento_racha
        // at index 1.
        assertEquals(View.GONE, newest.findViewById(R.id.viento).getVisibility());
        assertEquals("11:00", text(newest, R.id.fecha_2));

        shadowOf(activity).clickMenuItem(R.id.menu_resumen);
        // The summary load replaces the tab, so the wait polls firstTab again and waits for the
        // two entries that the single summary row produces.
        waitFor(() -> activity.getItems() != null && firstTab(activity) != null
                && firstTab(activity).getAdapter().getCount() == 2);
        View day = firstTab(activity).getAdapter().getView(1, null, firstTab(activity));
        assertEquals("18.2° (15:40)", text(day, R.id.temperatura_max));
        assertEquals("5.1° (06:20)", text(day, R.id.temperatura_min));
    }

    @Test
    public void refreshFetchesThePageAgain() throws Exception {
        final DatosActivity activity = openRetiro();
        // One data row and no header line. It is expected to give two entries, just as the two
        // rows written in setUp gave three.
        page(root, "www.aemet.es/es/eltiempo/observacion/ultimosdatos_3195_datos-horarios.csv?k=mad&l=3195",
                "\"16/12/2026 12:00\",\"14.0\",\"10\",\"Norte\",\"25\",\"Norte\",\"0.0\",\"1015.0\",\"-0.2\",\"60\"\n");

        pressAction((Toolbar) activity.findViewById(R.id.toolbar), R.id.menu_actualizar);
        waitFor(() -> firstTab(activity) != null && firstTab(activity).getAdapter().getCount() == 2
                && "14.0°".equals(text(firstTab(activity).getAdapter().getView(1, null, firstTab(activity)), R.id.temperatura)));
    }

    @Test
    public void stationWithoutDataShowsTheMessage() throws Exception {
        // This page has no CSV link, so loading ends with the list's empty view showing
        // error_cargando_datos.
        page(root, PAGE + "&datos=det", "<html><body><h3>Información no disponible.</h3></body></html>");
        final DatosActivity activity = open("3195", "Madrid, Retiro");

        waitFor(() -> firstTab(activity) != null);
        TextView empty = (TextView) firstTab(activity).getEmptyView();
        assertEquals(activity.getString(R.string.error_cargando_datos), empty.getText().toString());
        assertEquals(View.VISIBLE, empty.getVisibility());
    }

    @Test
    public void shareOffersTheObservationsText() {
        DatosActivity activity = openRetiro();

        shadowOf(activity).clickMenuItem(R.id.menu_compartir);
        // Item 0 of the first dialog leads to a second, multi-choice dialog. There, item 0 is
        // ticked before OK sends the text to the share chooser.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AlertDialog rows = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(rows).clickOnItem(0);
        rows.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);

        // The started intent is the chooser; the ACTION_SEND intent travels inside it as
        // EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String message = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(message.contains("Madrid, Retiro"));
        assertTrue(message.contains("12.3"));
    }

    @Test
    public void starAddsAndRemovesTheStation() {
        DatosActivity activity = openRetiro();
        WeatherDatabase db = WeatherDatabase.getInstance(activity);

        shadowOf(activity).clickMenuItem(R.id.menu_favorito);
        // Type 2 is the favourite type of a station, the same type TiempoAemetActivityTest maps to
        // DatosActivity.
        assertNotNull(db.findFavorite(2, "3195"));
        assertEquals(activity.getString(R.string.favorito_insertado), ShadowToast.getTextOfLatestToast());

        // The same menu item toggles the favourite, so a second click deletes the row the first
        // one added.
        shadowOf(activity).clickMenuItem(R.id.menu_favorito);
        assertNull(db.findFavorite(2, "3195"));
    }

    @Test
    public void chartDrawsTheSeriesItWasGiven() {
        DatosActivity data = openRetiro();
        shadowOf(data).clickMenuItem(R.id.menu_grafico);
        Intent intent = shadowOf(data).getNextStartedActivity();
        assertEquals(GraficoDatosActivity.class.getName(), intent.getComponent().getClassName());

        // The chart activity is built from the intent that DatosActivity started, so it draws only
        // the series carried by that intent.
        GraficoDatosActivity chart = Robolectric.buildActivity(GraficoDatosActivity.class, intent).setup().get();
        GridView grid = chart.findViewById(R.id.gridview);
        assertEquals(6, grid.getAdapter().getCount());
        View item = grid.getAdapter().getView(0, null, grid);
        assertEquals("Temperaturas", text(item, android.R.id.title));

        View plot = item.findViewById(R.id.grafico);
        // The plot is not attached to a laid-out window. Measuring and laying it out at 600 by 300
        // gives it a size to draw into.
        plot.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        plot.layout(0, 0, 600, 300);
        RecordingCanvas canvas = new RecordingCanvas();
        plot.draw(canvas);
        int series = chart.getResources().getColor(R.color.holo_naranja_oscuro);
        assertTrue(canvas.linesIn(series) >= 1);
        // The hour labels come from the two CSV rows written in setUp. The texts list is used as
        // the failure message, so a failed check shows what was drawn.
        assertTrue(canvas.texts.toString(), canvas.texts.contains("10:00") && canvas.texts.contains("11:00"));
    }

    /** Keeps what the chart draws. */
    static class RecordingCanvas extends Canvas {
        final List<String> texts = new ArrayList<>();
        final List<Integer> lineColors = new ArrayList<>();

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
        }

        @Override
        public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
            lineColors.add(paint.getColor());
        }

        /**
         * Counts lines whose paint colour equals color in all four ARGB channels, so a colour that
         * differs only in alpha does not count.
         */
        int linesIn(int color) {
            int count = 0;
            for (int c : lineColors) {
                if (c == color) {
                    count++;
                }
            }
            return count;
        }
    }
}
