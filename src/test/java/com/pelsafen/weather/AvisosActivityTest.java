/*
 * Robolectric tests of the warnings screen against a local server that serves files from a
 * temporary folder. setUp clears the databases, starts the server and writes today's Madrid page
 * with two warnings. Tests then rewrite that page or add tomorrow's, and tearDown stops the
 * server. The screen is opened either with no extras, showing the community list, or through
 * openMadrid with a community code. The grid is then awaited through tile.
 */
package com.pelsafen.weather;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.weather.catalog.Community;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

import standin.site.SiteServer;

import static com.pelsafen.weather.AlertsSite.AVISOS;
import static com.pelsafen.weather.AlertsSite.province;
import static com.pelsafen.weather.AlertsSite.waitUntil;
import static com.pelsafen.weather.AlertsSite.warnings;
import static com.pelsafen.weather.AlertsSite.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AvisosActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File root;
    private SiteServer site;

    @Before
    public void setUp() throws Exception {
        // Resetting first keeps cached warnings from another test from being shown in place of the
        // page.
        TestDatabases.reset();
        root = folder.getRoot();
        site = SiteServer.start(root);
        write(root, AVISOS + "hoy&k=mad", warnings("Comunidad de Madrid",
                province("Madrid", "Riesgo. Vientos", "Riesgo Importante. Lluvias")));
    }

    @After
    public void tearDown() {
        site.stop();
    }

    /** The warnings screen as an alarm notification opens it. */
    private AvisosActivity openMadrid() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AvisosActivity.class);
        // The community code in "comunidadArg" skips the community list and loads Madrid directly.
        intent.putExtra("comunidadArg", "mad");
        return Robolectric.buildActivity(AvisosActivity.class, intent).setup().get();
    }

    private static View tile(AvisosActivity activity, String text) throws InterruptedException {
        // A one-element array lets the lambda hand the found view back.
        View[] tile = new View[1];
        waitUntil(() -> {
            GridView grid = activity.findViewById(R.id.gridview);
            // The adapter may be missing or empty until the load finishes.
            if (grid == null || grid.getAdapter() == null || grid.getAdapter().getCount() == 0) {
                return false;
            }
            // Each round builds a fresh view for the first item and waits until its warnings text
            // matches. An older list still on screen therefore does not pass.
            tile[0] = grid.getAdapter().getView(0, null, grid);
            return ((TextView) tile[0].findViewById(R.id.aviso)).getText().toString().equals(text);
        });
        return tile[0];
    }

    private static int colour(View tile) {
        // The tile colour is read from the ColorDrawable background of the colour view.
        return ((ColorDrawable) tile.findViewById(R.id.color_aviso).getBackground()).getColor();
    }

    @Test
    public void communityShowsItsProvincesTodayAndTomorrow() throws Exception {
        write(root, AVISOS + "mna&k=mad", warnings("Comunidad de Madrid",
                province("Madrid", "Riesgo Extremo. Nevadas")));
        AvisosActivity activity = Robolectric.setupActivity(AvisosActivity.class);
        assertEquals(activity.getString(R.string.selecciona_comunidad), activity.getSupportActionBar().getTitle());
        ListView communities = activity.findViewById(android.R.id.list);
        // The position is Madrid's index in Community.COMMUNITIES, the order the list shows.
        int madrid = Arrays.asList(Community.COMMUNITIES).indexOf(Community.COMUNIDAD_DE_MADRID);
        assertEquals("Comunidad de Madrid",
                ((TextView) communities.getAdapter().getView(madrid, null, communities)).getText().toString());
        communities.performItemClick(null, madrid, madrid);

        // Phenomena join in page order with a comma. With Riesgo and Riesgo Importante, the tile
        // takes the importante colour, the higher of the two.
        View today = tile(activity, "Vientos, Lluvias");
        assertEquals("Madrid", ((TextView) today.findViewById(R.id.provincia)).getText().toString());
        assertEquals(ContextCompat.getColor(activity, R.color.avisos_importante), colour(today));

        Spinner day = activity.findViewById(R.id.toolbar_spinner);
        assertEquals(View.VISIBLE, day.getVisibility());
        // Position 1 selects tomorrow, which loads the mna page with its extreme snowfall warning.
        day.setSelection(1);
        View tomorrow = tile(activity, "Nevadas");
        assertEquals(ContextCompat.getColor(activity, R.color.avisos_extremo), colour(tomorrow));
    }

    @Test
    public void pageWithoutWarningsShowsEmptyText() throws Exception {
        // Overwrites the page setUp wrote, so the same path now lists no warnings.
        write(root, AVISOS + "hoy&k=mad", warnings("No hay avisos meteorol\u00f3gicos."));
        AvisosActivity activity = openMadrid();
        TextView empty = activity.findViewById(android.R.id.empty);
        waitUntil(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.sin_avisos), empty.getText().toString());
    }

    @Test
    public void provinceOpensItsDetailPage() throws Exception {
        AvisosActivity activity = openMadrid();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar_spinner).getVisibility());
        View tile = tile(activity, "Vientos, Lluvias");
        GridView grid = activity.findViewById(R.id.gridview);
        // Clicking a tile opens the province's detail URL, its relative href resolved against the
        // site.
        grid.performItemClick(tile, 0, 0);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://www.aemet.es/es/avisos/madrid", page.getDataString());
    }

    @Test
    public void siteDownShowsCachedWarningsWithNotice() throws Exception {
        // The first open fills the cache from the server.
        tile(openMadrid(), "Vientos, Lluvias");
        // The cache is older than the four minutes within which it is shown without a fetch.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("aemetWeather.db").getPath(), null, 0);
        // Subtracting 600000 ms ages the cached warnings by ten minutes.
        db.execSQL("UPDATE cache SET updated = updated - 600000 WHERE type = 'avisos'");
        db.close();
        // With the server stopped, the next fetch fails and only the cache remains.
        site.stop();

        AvisosActivity activity = openMadrid();
        tile(activity, "Vientos, Lluvias");
        // Formatted with an empty argument and trimmed, the notice gives fixed text that findText
        // matches as a prefix of the shown notice.
        String notice = activity.getString(R.string.avisos_datos_cache_fecha, "").trim();
        waitUntil(() -> AlertsSite.findText(activity.getWindow().getDecorView(), notice) != null);
        assertNotNull(AlertsSite.findText(activity.getWindow().getDecorView(), notice));
    }
}
