/*
 * Checks RadiacionActivity, which lists each city of the UV table page with a chart, against a
 * local SiteServer. table writes that page from comma-separated rows through MapsSite.page, and
 * open starts the activity. row reads a list row's city text plus the chart's private values and
 * maxValue fields by reflection. MapsSite.waitFor runs the main looper until each expected row
 * count or error text appears.
 */
package com.pelsafen.weather;

import static com.pelsafen.weather.MapsSite.page;
import static com.pelsafen.weather.MapsSite.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.ListFragment;

import com.pelsafen.weather.view.GraficoRadiacionView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;

import standin.site.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class RadiacionActivityTest {

    private static final String UV_PAGE =
            "www.aemet.es/es/eltiempo/observacion/radiacion/ultravioleta?datos=tabla";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File root;
    private SiteServer site;

    @Before
    public void setUp() throws Exception {
        TestDatabases.reset();
        root = folder.getRoot();
        // Started before any page exists; each test writes the table page afterwards and the
        // server serves it on request.
        site = SiteServer.start(root);
    }

    @After
    public void tearDown() {
        site.stop();
    }

    /** The UV table page; each row is a city and its values, one a column hour. */
    private void table(String... rows) throws Exception {
        // The header names four hour columns, 10 to 13; data rows are not checked against that
        // count.
        StringBuilder html = new StringBuilder("<html><body><div class=\"contenedor_central\">"
                + "<div class=\"notas_tabla\"><span>*</span> Índice UV</div>"
                + "<table class=\"tabla_datos_sinpadd\"><thead><tr><th title=\"Estaciones\">"
                + "Estaciones</th><th>10</th><th>11</th><th>12</th><th>13</th></tr></thead><tbody>");
        for (String row : rows) {
            // A row "Madrid,4,7,5,6" gives a Madrid heading cell followed by four value cells.
            String[] cells = row.split(",");
            html.append("<tr><th>").append(cells[0]).append("</th>");
            for (int i = 1; i < cells.length; i++) {
                html.append("<td>").append(cells[i]).append("</td>");
            }
            html.append("</tr>");
        }
        page(root, UV_PAGE, html.append("</tbody></table></div></body></html>").toString());
    }

    private static ListFragment fragment(RadiacionActivity activity) {
        return (ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.contenido);
    }

    private static RadiacionActivity open() {
        return Robolectric.buildActivity(RadiacionActivity.class).setup().get();
    }

    /** City name, then the chart's values and its scale, of the row at position. */
    private static Object[] row(ListFragment fragment, int position) throws Exception {
        ListView list = fragment.getListView();
        // The adapter builds a new row view each call; the chart is the first child of the grafico
        // container.
        View row = list.getAdapter().getView(position, null, list);
        GraficoRadiacionView chart =
                (GraficoRadiacionView) ((ViewGroup) row.findViewById(R.id.grafico)).getChildAt(0);
        return new Object[] { ((TextView) row.findViewById(R.id.ciudad)).getText().toString(),
                field(chart, "values"), field(chart, "maxValue") };
    }

    private static Object field(Object target, String name) throws Exception {
        // getDeclaredField looks only at the chart's own class, so a renamed field or one moved to
        // a superclass makes this throw NoSuchFieldException.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    @Test
    public void listsEachCityScaledToHighestValue() throws Exception {
        // The last column of each city is left out of its chart.
        table("A Coruña,1,2,3,9", "Madrid,4,7,5,6");
        RadiacionActivity activity = open();
        ListFragment fragment = fragment(activity);
        waitFor(() -> fragment.getListAdapter().getCount() == 2);

        // Once the last column is dropped, A Coruña keeps 1,2,3 and Madrid keeps 4,7,5. The shared
        // scale is 7, the highest kept value across cities, so A Coruña's dropped 9 does not
        // count.
        assertArrayEquals(new Object[] { "A Coruña", new String[] { "1", "2", "3" }, 7 },
                row(fragment, 0));
        assertArrayEquals(new Object[] { "Madrid", new String[] { "4", "7", "5" }, 7 },
                row(fragment, 1));
    }

    @Test
    public void refreshReloadsTable() throws Exception {
        table("Madrid,4,7,5,6");
        RadiacionActivity activity = open();
        ListFragment fragment = fragment(activity);
        waitFor(() -> fragment.getListAdapter().getCount() == 1);

        // The new page holds two rows. Sevilla keeps 8,9,10 after its last column is dropped,
        // which raises the scale to 10.
        table("Sevilla,8,9,10,11", "Madrid,4,7,5,6");
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The toolbar menu is filled after setup, so this waits for the refresh item and then
        // clicks the icon inside its action view.
        waitFor(() -> toolbar.getMenu().findItem(R.id.menu_actualizar) != null);
        toolbar.getMenu().findItem(R.id.menu_actualizar).getActionView()
                .findViewById(android.R.id.icon).performClick();
        waitFor(() -> fragment.getListAdapter().getCount() == 2);
        assertEquals("Sevilla", row(fragment, 0)[0]);
        assertEquals(10, row(fragment, 0)[2]);
    }

    @Test
    public void pageWithoutTableShowsErrorText() throws Exception {
        // A page with no table: the list stays empty and its empty view shows
        // error_cargando_radiacion.
        page(root, UV_PAGE, "<html><body><p>Sin tabla</p></body></html>");
        RadiacionActivity activity = open();
        ListFragment fragment = fragment(activity);
        String error = activity.getString(R.string.error_cargando_radiacion);
        waitFor(() -> error.equals(
                ((TextView) fragment.getListView().getEmptyView()).getText().toString()));
        assertEquals(0, fragment.getListAdapter().getCount());
    }
}
