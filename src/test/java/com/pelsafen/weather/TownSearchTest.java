/*
 * Drives the town search activity under Robolectric. One test picks a province and then a town,
 * one filters by text, one sends a location fix to get the nearest town, and one taps a map
 * marker. Search type 0 puts a LocalityListFragment in the contenido container and type 1 a
 * WeatherMapFragment. Each test ends in assertOpensMadrid, which requires the next started
 * activity to be the forecast activity with the four extras TownForecastTest passes. Rows come
 * from TownTestSupport.row, which binds adapter positions and tags the match with its position so
 * click can use it.
 */
package com.pelsafen.weather;

import static com.pelsafen.weather.TownTestSupport.click;
import static com.pelsafen.weather.TownTestSupport.fixAt;
import static com.pelsafen.weather.TownTestSupport.locationOn;
import static com.pelsafen.weather.TownTestSupport.pressAction;
import static com.pelsafen.weather.TownTestSupport.row;
import static com.pelsafen.weather.TownTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.pelsafen.weather.fragments.LocalityListFragment;
import com.pelsafen.weather.fragments.WeatherMapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Town search from the main menu: the list (provinces, towns, text filter), the nearest town from
 * a location, and the map.
 */
@RunWith(RobolectricTestRunner.class)
public class TownSearchTest {

    @org.junit.Before
    public void setUp() {
        TestDatabases.reset();
    }

    /**
     * tipoBusqueda picks the screen the tests use: 0 for the locality list, 1 for the map.
     */
    private TiempoBusquedaActivity open(int searchType) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TiempoBusquedaActivity.class)
                .putExtra("tipoBusqueda", searchType);
        return Robolectric.buildActivity(TiempoBusquedaActivity.class, intent).setup().get();
    }

    private static ListView list(TiempoBusquedaActivity activity) {
        return ((LocalityListFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.contenido)).getListView();
    }

    /**
     * A row is a town rather than a province when its parent-name view is visible. A null row
     * counts as not a town, so waitFor can poll before the row exists.
     */
    private static boolean isTown(View row) {
        return row != null && row.findViewById(R.id.nombre_padre).getVisibility() == View.VISIBLE;
    }

    private static void assertOpensMadrid(TiempoBusquedaActivity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TiempoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("madrid-id28079", next.getStringExtra("codigoExtra"));
        assertEquals("Madrid", next.getStringExtra("nombreExtra"));
        assertEquals("28", next.getStringExtra("codigoPadreExtra"));
        assertEquals("Madrid", next.getStringExtra("nombrePadreExtra"));
    }

    @Test
    public void provinceThenTownOpensItsForecast() {
        TiempoBusquedaActivity activity = open(0);
        final ListView list = list(activity);
        // Madrid first appears as a province; clicking it swaps the list to its towns. Those rows
        // are told apart by the visible parent name, and the second click on Madrid opens the
        // forecast.
        waitFor(() -> row(list, R.id.nombre, "Madrid") != null);

        click(list, row(list, R.id.nombre, "Madrid"));
        waitFor(() -> isTown(row(list, R.id.nombre, "Madrid")));
        click(list, row(list, R.id.nombre, "Madrid"));

        assertOpensMadrid(activity);
    }

    @Test
    public void textFilterListsMatchingTownsWithTheirProvince() {
        TiempoBusquedaActivity activity = open(0);
        final ListView list = list(activity);
        waitFor(() -> row(list, R.id.nombre, "Madrid") != null);

        MenuItem search = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.action_search);
        // The search view is used only after the item is expanded; setQuery with submit false
        // filters the list as typing would, without submitting.
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("barce", false);

        waitFor(() -> isTown(row(list, R.id.nombre, "Barcelona")));
        View barcelona = row(list, R.id.nombre, "Barcelona");
        assertEquals("Barcelona", ((TextView) barcelona.findViewById(R.id.nombre_padre)).getText().toString());
        // The province row Madrid no longer matches barce, so it has left the list.
        assertNull(row(list, R.id.nombre, "Madrid"));
    }

    @Test
    public void locationOpensTheNearestTown() {
        // Done before the activity is built, so permissions and enabled providers are in place
        // from its start.
        org.robolectric.shadows.ShadowLocationManager location = locationOn();
        final TiempoBusquedaActivity activity = open(0);
        final ListView list = list(activity);
        waitFor(() -> row(list, R.id.nombre, "Madrid") != null);

        pressAction((Toolbar) activity.findViewById(R.id.toolbar), R.id.menu_localizacion);
        // One idle lets the press take effect before the fix at 40.42, -3.70 is sent, and that
        // point must lead to Madrid.
        waitFor(() -> true);
        fixAt(location, 40.42, -3.70);

        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertOpensMadrid(activity);
    }

    @Test
    public void markerOnTheMapOpensItsTown() {
        TiempoBusquedaActivity activity = open(1);
        WeatherMapFragment fragment = (WeatherMapFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.contenido);
        // A one-element array lets the callback store the map, since a lambda can only capture
        // effectively final locals.
        final GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(googleMap -> map[0] = googleMap);
        waitFor(() -> map[0] != null && madrid(map[0]) != null);

        // After the info window is shown, the test takes the map view's last child as that window
        // and clicks it.
        madrid(map[0]).showInfoWindow();
        ViewGroup mapView = (ViewGroup) fragment.getView();
        mapView.getChildAt(mapView.getChildCount() - 1).performClick();

        assertOpensMadrid(activity);
    }

    /**
     * Returns the first marker titled Madrid, or null while none exists yet, which is what waitFor
     * polls on.
     */
    private static Marker madrid(GoogleMap map) {
        for (Marker marker : map.getMarkers()) {
            if ("Madrid".equals(marker.getTitle())) {
                return marker;
            }
        }
        return null;
    }
}
