/*
 * Robolectric tests of the map screen, one per kind of map layer, against a local server fed
 * through MapsSite. Each test writes index pages whose frames are images of distinct widths, so
 * the shown width tells which frame is on screen. It then opens the screen for a MapLayer and
 * waits on that width. Tests cover frame stepping and zoom, playback, a page without images,
 * sub-type and region choice, saving to PNG, and favourites. setUp and tearDown give each test a
 * fresh database and server.
 */
package com.pelsafen.weather;

import static com.pelsafen.weather.MapsSite.image;
import static com.pelsafen.weather.MapsSite.indexPage;
import static com.pelsafen.weather.MapsSite.page;
import static com.pelsafen.weather.MapsSite.shownWidth;
import static com.pelsafen.weather.MapsSite.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.pelsafen.weather.cache.WeatherDatabase;
import com.pelsafen.weather.fragments.MapListFragment;
import com.pelsafen.weather.layers.MapLayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;

import standin.site.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class MapaActivityTest {

    /**
     * Path prefixes, without scheme, for observation pages and numerical model pages.
     */
    private static final String OBS = "www.aemet.es/es/eltiempo/observacion/";
    private static final String MODELS = "www.aemet.es/es/eltiempo/prediccion/modelosnumericos/";
    /**
     * Seven sub-type codes, one per entry of the model map's sub-type spinner.
     */
    private static final String[] HARMONIE_VARS = { "tm", "pr", "ps", "vi", "nb", "ra", "de" };

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File root;
    private SiteServer site;

    @Before
    public void setUp() throws Exception {
        TestDatabases.reset();
        root = folder.getRoot();
        site = SiteServer.start(root);
    }

    @After
    public void tearDown() {
        site.stop();
    }

    private MapaActivity open(MapLayer layer) {
        // The "tipoMapa" extra carries the layer index that picks the map.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapaActivity.class)
                .putExtra("tipoMapa", layer.getIndex());
        return Robolectric.buildActivity(MapaActivity.class, intent).setup().get();
    }

    private static ImageView imageView(MapaActivity activity) {
        return activity.findViewById(R.id.imagen);
    }

    @Test
    public void satelliteMapShowsLastFrameAndSteps() throws Exception {
        // Three frames of widths 31 to 33; the screen opens at the last one, width 33.
        indexPage(root, OBS + "satelite/visible", "imagenes_d/eltiempo/observacion/satelite/",
                "vis", 3, true, 31);
        MapaActivity activity = open(MapLayer.SATELITE_VISIBLE);
        ImageView view = imageView(activity);
        waitFor(() -> shownWidth(view) == 33);
        assertEquals(3, ((Spinner) activity.findViewById(R.id.titulo_spinner)).getCount());
        assertEquals(getString(R.string.visible), activity.getSupportActionBar().getTitle());

        // A fitted frame's drawn width equals the view width within one pixel.
        assertEquals(view.getWidth(), drawnWidth(view), 1);

        // A frame without zoom is fitted as the first one; a zoom carries over to the next frame.
        activity.findViewById(R.id.boton_anterior).performClick();
        waitFor(() -> shownWidth(view) == 32);
        assertEquals(view.getWidth(), drawnWidth(view), 1);
        activity.findViewById(R.id.boton_anterior).performClick();
        waitFor(() -> shownWidth(view) == 31);
        // At the first frame the previous button is disabled.
        assertFalse(activity.findViewById(R.id.boton_anterior).isEnabled());
        doubleTap(view);
        float zoomed = drawnWidth(view);
        // A double tap zooms to more than one and a half times the view width.
        assertTrue(zoomed > 1.5f * view.getWidth());
        activity.findViewById(R.id.boton_siguiente).performClick();
        waitFor(() -> shownWidth(view) == 32);
        // The next frame keeps the zoom, within one pixel.
        assertEquals(zoomed, drawnWidth(view), 1);
    }

    private static float drawnWidth(ImageView view) {
        // Maps the drawable bounds through the image matrix, so the result is the on-screen width
        // with fit and zoom applied.
        RectF drawn = new RectF(view.getDrawable().getBounds());
        view.getImageMatrix().mapRect(drawn);
        return drawn.width();
    }

    private static void doubleTap(View view) {
        long start = SystemClock.uptimeMillis();
        for (int i = 0; i < 4; i++) {
            // Even steps press and odd steps release, giving down, up, down, up, 50 ms apart at
            // the view centre.
            int action = i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP;
            view.dispatchTouchEvent(MotionEvent.obtain(start, start + 50 * i, action,
                    view.getWidth() / 2f, view.getHeight() / 2f, 0));
        }
        // One second of looper time lets delayed work from the gesture run before the zoom is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void lightningMapPlaysAndLoops() throws Exception {
        indexPage(root, OBS + "rayos?w=0", "imagenes_d/eltiempo/observacion/rayos/", "ray", 3,
                true, 41);
        MapaActivity activity = open(MapLayer.RAYOS_PENINSULA);
        ImageView view = imageView(activity);
        // Frames 41 to 43; the last one, 43, shows first.
        waitFor(() -> shownWidth(view) == 43);

        View play = activity.findViewById(R.id.boton_play);
        play.performClick();
        // Play goes from the last frame back to 41 and then 42, so playback loops.
        waitFor(() -> shownWidth(view) == 41);
        waitFor(() -> shownWidth(view) == 42);

        play.performClick();
        // After the second click, three seconds of looper time pass and the frame stays at 42, so
        // playback has stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(42, shownWidth(view));
    }

    @Test
    public void indexPageWithoutImagesShowsNoDataImage() throws Exception {
        // No frames are listed, so the screen shows the no-data image, whose width 57 comes from
        // the separate file.
        indexPage(root, OBS + "satelite/infra", "", "", 2, false, 0);
        image(root, "www.aemet.es/imagenes_d/eltiempo/observacion/satelite/s93g_nodisp.gif", 57);
        MapaActivity activity = open(MapLayer.SATELITE_INFRARROJA);
        waitFor(() -> shownWidth(imageView(activity)) == 57);
    }

    @Test
    public void subTypeSpinnerReloadsModelMap() throws Exception {
        for (int v = 0; v < HARMONIE_VARS.length; v++) {
            // One index page per sub-type code, two frames each, starting at width 60 + 10 ×
            // index. The first code gives 60 and the second gives 70.
            indexPage(root, MODELS + "harmonie_arome?opc2=pybal&opc3=" + HARMONIE_VARS[v],
                    "imagenes_d/eltiempo/prediccion/modelos_num/harmonie_arome/",
                    HARMONIE_VARS[v], 2, true, 60 + 10 * v);
        }
        MapaActivity activity = open(MapLayer.MAPA_HARMONIE_PENINSULA);
        // The model map opens at its first frame, width 60, not at the last as the observation
        // maps do.
        waitFor(() -> shownWidth(imageView(activity)) == 60);
        Spinner subTypes = activity.findViewById(R.id.toolbar_spinner);
        assertEquals(7, subTypes.getCount());

        subTypes.setSelection(1);
        // Position 1 loads the second code, whose first frame is 70 wide.
        waitFor(() -> shownWidth(imageView(activity)) == 70);
    }

    @Test
    public void radarListOpensStationMap() throws Exception {
        // The station list is built from these options; selecting Madrid must load the page for
        // code ma.
        page(root, OBS + "radar?w=1", "<html><body><select id=\"radar_selector\">"
                + "<option value=\"0\">Elige</option><option value=\"ba\">Barcelona</option>"
                + "<option value=\"ma\">Madrid</option></select></body></html>");
        indexPage(root, OBS + "radar?w=1&p=ma", "imagenes_d/eltiempo/observacion/radar/", "ma",
                2, true, 81);
        MapaActivity activity = open(MapLayer.RADAR_REGIONAL);
        assertEquals(getString(R.string.selecciona_region), activity.getSupportActionBar().getTitle());

        clickListItem(activity, "Madrid");
        // Frames 81 and 82; the station map opens at the last one.
        waitFor(() -> shownWidth(imageView(activity)) == 82);
        assertEquals("Madrid", activity.getSupportActionBar().getTitle());

        // Back returns to the station list and restores its title.
        activity.onBackPressed();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.contenido) instanceof MapListFragment);
        assertEquals(getString(R.string.selecciona_region), activity.getSupportActionBar().getTitle());
    }

    @Test
    public void communityListOpensRegionalModelMap() throws Exception {
        for (String var : HARMONIE_VARS) {
            // Every sub-type page for code mad is written with frames from width 91, so the
            // regional map loads whichever sub-type it starts with.
            indexPage(root, MODELS + "harmonie_arome_ccaa?opc2=mad&opc3=" + var,
                    "imagenes_d/eltiempo/prediccion/modelos_num/harmonie_arome_ccaa/",
                    "mad" + var, 2, true, 91);
        }
        MapaActivity activity = open(MapLayer.MAPA_HARMONIE_CCAA);
        String madrid = getString(R.string.comunidad_madrid);
        clickListItem(activity, madrid);
        waitFor(() -> shownWidth(imageView(activity)) == 91);
        assertEquals(madrid, activity.getSupportActionBar().getTitle());
    }

    @Test
    public void saveWritesPngAndOffersShare() throws Exception {
        indexPage(root, OBS + "satelite/masas", "imagenes_d/eltiempo/observacion/satelite/",
                "mas", 2, true, 101);
        // Mounted external storage and the write permission are set before opening, so saving can
        // proceed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MapaActivity activity = open(MapLayer.SATELITE_MASAS);
        waitFor(() -> shownWidth(imageView(activity)) == 102);

        shadowOf(activity).clickMenuItem(R.id.menu_guardar);
        // The share intent may start only after the image is written, so the test waits for it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/png", share.getType());
        File file = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(file.getName().startsWith("satelite_"));
        byte[] magic = new byte[4];
        try (FileInputStream in = new FileInputStream(file)) {
            assertEquals(4, in.read(magic));
        }
        // A PNG file starts with byte 0x89 followed by the ASCII letters PNG, so bytes 1 to 3 are
        // compared.
        assertEquals("PNG", new String(magic, 1, 3, "US-ASCII"));
    }

    @Test
    public void favouriteStarAddsAndRemovesMap() throws Exception {
        indexPage(root, OBS + "rayos?w=1", "imagenes_d/eltiempo/observacion/rayos/", "can", 1,
                true, 111);
        MapaActivity activity = open(MapLayer.RAYOS_CANARIAS);
        WeatherDatabase db = WeatherDatabase.getInstance(activity);
        // Favourites are keyed by the layer's group and name.
        int group = MapLayer.RAYOS_CANARIAS.getGroup();
        String code = MapLayer.RAYOS_CANARIAS.getName();
        assertNull(db.findFavorite(group, code));

        // Each click of the star toggles the entry in the database.
        shadowOf(activity).clickMenuItem(R.id.menu_favorito);
        assertNotNull(db.findFavorite(group, code));
        shadowOf(activity).clickMenuItem(R.id.menu_favorito);
        assertNull(db.findFavorite(group, code));
    }

    private static void clickListItem(MapaActivity activity, String name) throws Exception {
        ListFragment[] list = new ListFragment[1];
        // The list fills after loading, so this waits until the container holds a MapListFragment
        // whose adapter has rows.
        waitFor(() -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.contenido);
            list[0] = f instanceof MapListFragment ? (ListFragment) f : null;
            return list[0] != null && list[0].getListAdapter() != null
                    && list[0].getListAdapter().getCount() > 0;
        });
        ListView listView = list[0].getListView();
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            // Rows are built from the adapter and compared by text. The matching row is clicked
            // with its position and item id.
            View row = listView.getAdapter().getView(i, null, listView);
            if (name.equals(((TextView) row).getText().toString())) {
                listView.performItemClick(row, i, listView.getAdapter().getItemId(i));
                return;
            }
        }
        // A name with no matching row fails the test.
        throw new AssertionError(name + " not listed");
    }

    private static String getString(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
