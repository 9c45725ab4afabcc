/*
 * Robolectric tests of the warnings map against a local server, each with a fresh database and
 * server from setUp. Tests write the page for the whole country and obtain the GoogleMap through
 * getMapAsync on the fragment in R.id.contenido. They then wait until its markers match the
 * provinces the page lists with warnings.
 */
package com.pelsafen.weather;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import standin.site.SiteServer;

import static com.pelsafen.weather.AlertsSite.AVISOS;
import static com.pelsafen.weather.AlertsSite.province;
import static com.pelsafen.weather.AlertsSite.waitUntil;
import static com.pelsafen.weather.AlertsSite.warnings;
import static com.pelsafen.weather.AlertsSite.write;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapaAvisosActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private SiteServer site;

    @Before
    public void setUp() throws Exception {
        TestDatabases.reset();
        site = SiteServer.start(folder.getRoot());
    }

    @After
    public void tearDown() {
        site.stop();
    }

    @Test
    public void markerPerProvinceWithWarningsOpensDetailPage() throws Exception {
        // One page with three communities, built by inserting rows before the closing tbody.
        // Almería has no warnings, while Barcelona and Madrid have one each.
        write(folder.getRoot(), AVISOS + "hoy", warnings("Andaluc\u00eda", province("Almer\u00eda"))
                .replace("</tbody>", "<tr><th class=\"cabecera_ccaa\">Catalu\u00f1a</th></tr>"
                        + province("Barcelona", "Riesgo. Vientos") + "<tr><th class=\"cabecera_ccaa\">Madrid</th></tr>"
                        + province("Madrid", "Riesgo Importante. Lluvias") + "</tbody>"));
        MapaAvisosActivity activity = Robolectric.setupActivity(MapaAvisosActivity.class);
        SupportMapFragment fragment = (SupportMapFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.contenido);
        List<GoogleMap> map = new ArrayList<>();
        // The callback adds the map to the list once it is ready, and waitUntil idles the looper
        // so it runs.
        fragment.getMapAsync(map::add);
        // Only provinces with warnings get a marker, so two are expected.
        waitUntil(() -> !map.isEmpty() && map.get(0).getMarkers().size() == 2);

        List<Marker> markers = map.get(0).getMarkers();
        // Markers follow page order.
        assertEquals("Barcelona", markers.get(0).getTitle());
        assertEquals("Madrid", markers.get(1).getTitle());
        // The snippet puts the phenomenon before the risk level.
        assertEquals("Lluvias: Riesgo Importante", markers.get(1).getSnippet());

        markers.get(1).showInfoWindow();
        // The info window's title and snippet views are found in the fragment's view.
        TextView title = fragment.getView().findViewById(R.id.title);
        TextView snippet = fragment.getView().findViewById(R.id.snippet);
        assertEquals("Madrid", title.getText().toString());
        assertEquals("Lluvias: Riesgo Importante", snippet.getText().toString());
        ((View) title.getParent()).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://www.aemet.es/es/avisos/madrid", page.getDataString());
    }

    @Test
    public void refreshAfterRotationReloadsTheShownDay() throws Exception {
        write(folder.getRoot(), AVISOS + "hoy", warnings("Madrid", province("Madrid", "Riesgo. Vientos")));
        ActivityController<MapaAvisosActivity> controller = Robolectric.buildActivity(MapaAvisosActivity.class).setup();
        waitUntil(() -> markers(controller.get()).size() == 1);

        // Recreating the activity imitates a rotation. The page gains Toledo afterwards, so only a
        // reload after recreation can show two markers.
        controller.recreate();
        write(folder.getRoot(), AVISOS + "hoy", warnings("Madrid", province("Madrid", "Riesgo. Vientos"),
                province("Toledo", "Riesgo. Lluvias")));
        // The refresh must reload the day still shown, which brings in the second marker.
        SeaPages.refresh(controller.get());
        waitUntil(() -> markers(controller.get()).size() == 2);
    }

    private static List<Marker> markers(MapaAvisosActivity activity) {
        List<GoogleMap> map = new ArrayList<>();
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.contenido)).getMapAsync(map::add);
        // Idling runs the getMapAsync callback before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        return map.get(0).getMarkers();
    }
}
