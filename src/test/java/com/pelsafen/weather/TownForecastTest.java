/*
 * Drives the town forecast activity under Robolectric against pages written into a temporary
 * folder and served by a SiteServer. It checks the four tabs, refresh, the error for a town code
 * with no page, sharing, and the favourite toggle. setUp writes four pages: a daily XML, an hourly
 * XML and the same province text under two links. It then starts the server, and tearDown stops
 * it. Each test opens the activity through open or openLoaded and reads rows by having the list
 * adapters bind views directly. daily takes the maximum temperature as a parameter, so refresh can
 * put a different value on the page.
 */
package com.pelsafen.weather;

import static com.pelsafen.weather.TownTestSupport.page;
import static com.pelsafen.weather.TownTestSupport.pressAction;
import static com.pelsafen.weather.TownTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.pelsafen.weather.cache.WeatherDatabase;
import com.pelsafen.weather.fragments.ForecastListFragment;
import com.pelsafen.weather.fragments.HourlyForecastFragment;
import com.pelsafen.weather.fragments.PredictionTextFragment;
import com.pelsafen.weather.view.DailyForecastAdapter;
import com.pelsafen.weather.view.ForecastListAdapter;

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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import standin.site.SiteServer;

/**
 * The forecast screen of a town with the stand-in's pages: its four tabs, refresh, the error of
 * an unknown town, share and favourite.
 */
@RunWith(RobolectricTestRunner.class)
public class TownForecastTest {

    /**
     * Holds the folder the pages are written into; JUnit deletes it after each test, so no page
     * carries over to the next one.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Started only at the end of setUp, once every page exists, and stopped in tearDown.
     */
    private SiteServer site;
    private File root;
    /**
     * Today and tomorrow on the device clock as yyyy-MM-dd, the form of the pages' fecha
     * attributes and of the dates the share text must contain.
     */
    private String today;
    private String tomorrow;

    @Before
    public void setUp() throws Exception {
        // Runs before any activity is built, so the favourite test starts without the row it adds.
        TestDatabases.reset();
        root = folder.newFolder("site");
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        today = day.format(new Date());
        // Now plus 24 × 3600 × 1000 = 86,400,000 ms, one day ahead.
        tomorrow = day.format(new Date(System.currentTimeMillis() + 24L * 3600 * 1000));
        // Daily page with a maximum of 20, which the daily tab shows as 8°/20° and the share text
        // as Máx. 20º, mín. 8º.
        page(root, "www.aemet.es/xml/municipios/localidad_28079.xml", daily("20"));
        // A single hourly entry for today at period 14, so the hourly tab holds a day header and
        // one row reading 14h, 15° and 45%.
        page(root, "www.aemet.es/xml/municipios_h/localidad_h_28079.xml", "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>"
                + "<root><prediccion><dia fecha=\"" + today + "\">"
                + "<estado_cielo periodo=\"14\" descripcion=\"Despejado\">11</estado_cielo>"
                + "<temperatura periodo=\"14\">15</temperatura>"
                + "<viento periodo=\"14\"><direccion>NE</direccion><velocidad>10</velocidad></viento>"
                + "<precipitacion periodo=\"14\">0</precipitacion>"
                + "<humedad_relativa periodo=\"14\">45</humedad_relativa>"
                + "<prob_precipitacion periodo=\"14\">5</prob_precipitacion>"
                + "</dia></prediccion></root>");
        // Two day links and one paragraph in capitals; the text tab must show the paragraph in
        // sentence case, under a title containing the 5 of the first link's label.
        String text = "<html><body><div class=\"contenedor_pestanhas\">"
                + "<a href=\"provincias?p=28&amp;w=1\">lun 5</a><a href=\"provincias?p=28&amp;w=2\">mar 6</a></div>"
                + "<h3>Predicción</h3><div><p>CIELOS DESPEJADOS EN TODA LA PROVINCIA.</p></div></body></html>";
        // The same page is written under both w=1 and w=2, so either link the activity follows
        // finds text.
        page(root, "www.aemet.es/es/eltiempo/prediccion/provincias?p=28&w=1", text);
        page(root, "www.aemet.es/es/eltiempo/prediccion/provincias?p=28&w=2", text);
        site = SiteServer.start(root);
    }

    @After
    public void tearDown() {
        site.stop();
    }

    /**
     * Builds the same daily block for today and for tomorrow, so both days share all values except
     * the maximum passed in. Sky, wind and rain chance come for the whole day and for each half.
     * Temperature, feels-like and humidity come with hourly points, and the UV maximum is 5.
     */
    private String daily(String max) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><root>"
                + "<elaborado>" + today + "T06:00:00</elaborado><nombre>Madrid</nombre><provincia>Madrid</provincia><prediccion>");
        for (String date : new String[] {today, tomorrow}) {
            xml.append("<dia fecha=\"").append(date).append("\">")
                    .append("<prob_precipitacion periodo=\"00-24\">10</prob_precipitacion>")
                    .append("<prob_precipitacion periodo=\"00-12\">5</prob_precipitacion>")
                    .append("<prob_precipitacion periodo=\"12-24\">10</prob_precipitacion>")
                    .append("<cota_nieve_prov periodo=\"00-24\">1500</cota_nieve_prov>")
                    .append("<estado_cielo periodo=\"00-24\" descripcion=\"Despejado\">11</estado_cielo>")
                    .append("<estado_cielo periodo=\"00-12\" descripcion=\"Despejado\">11</estado_cielo>")
                    .append("<estado_cielo periodo=\"12-24\" descripcion=\"Nuboso\">14</estado_cielo>")
                    .append("<viento periodo=\"00-24\"><direccion>NE</direccion><velocidad>15</velocidad></viento>")
                    .append("<viento periodo=\"00-12\"><direccion>N</direccion><velocidad>10</velocidad></viento>")
                    .append("<viento periodo=\"12-24\"><direccion>E</direccion><velocidad>20</velocidad></viento>")
                    .append("<temperatura><maxima>").append(max).append("</maxima><minima>8</minima>")
                    .append("<dato hora=\"6\">9</dato><dato hora=\"12\">18</dato><dato hora=\"18\">16</dato><dato hora=\"24\">10</dato></temperatura>")
                    .append("<sens_termica><maxima>19</maxima><minima>6</minima><dato hora=\"6\">7</dato><dato hora=\"12\">17</dato></sens_termica>")
                    .append("<humedad_relativa><maxima>80</maxima><minima>40</minima><dato hora=\"6\">75</dato><dato hora=\"12\">50</dato></humedad_relativa>")
                    .append("<uv_max>5</uv_max></dia>");
        }
        return xml.append("</prediccion></root>").toString();
    }

    /**
     * setup() takes the activity through create, start and resume. The parent code 28 is the same
     * value as p=28 in the province page paths.
     */
    private TiempoActivity open(String code) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TiempoActivity.class)
                .putExtra("codigoExtra", code)
                .putExtra("nombreExtra", "Madrid")
                .putExtra("codigoPadreExtra", "28")
                .putExtra("nombrePadreExtra", "Madrid");
        return Robolectric.buildActivity(TiempoActivity.class, intent).setup().get();
    }

    /**
     * waitFor idles the main looper until the activity has lists and no update is running, so tabs
     * are read only after the first load completes.
     */
    private TiempoActivity openLoaded() {
        final TiempoActivity activity = open("madrid-id28079");
        waitFor(() -> activity.getLists() != null && !activity.isUpdating());
        return activity;
    }

    /**
     * Returns the first fragment of the class whose tipo argument equals tipo, or null. A fragment
     * with no arguments, or whose arguments lack tipo, matches any value, because getInt falls
     * back to tipo itself.
     */
    private static <T extends Fragment> T tab(TiempoActivity activity, Class<T> type, int tipo) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && (fragment.getArguments() == null
                    || fragment.getArguments().getInt("tipo", tipo) == tipo)) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    /**
     * Binds row 0 from the adapter with no recycled view, so the row can be read even when the
     * list has not been laid out.
     */
    private static View firstRow(ListView list) {
        return list.getAdapter().getView(0, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void fourTabsShowTheTownsForecast() {
        TiempoActivity activity = openLoaded();
        ViewPager pager = activity.findViewById(R.id.view_pager);
        // Four pages, the fourth titled Por horas, which setCurrentItem(3) selects further down.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals("Por horas", pager.getAdapter().getPageTitle(3));
        // The sliding tabs' first child is the strip of titles; the first title must be drawn
        // light, with luminance above 0.5 on a 0 to 1 scale.
        ViewGroup tabStrip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.sliding_tabs)).getChildAt(0);
        assertTrue(Color.luminance(((TextView) tabStrip.getChildAt(0)).getCurrentTextColor()) > 0.5f);

        // Province text.
        PredictionTextFragment text = tab(activity, PredictionTextFragment.class, 0);
        View textRow = firstRow(text.getListView());
        // The page's CIELOS DESPEJADOS... paragraph comes out in sentence case.
        assertEquals("Cielos despejados en toda la provincia.", text(textRow, android.R.id.text1));
        assertTrue(text(textRow, android.R.id.title).contains("5"));

        // Daily: temperatures, sky state and its icon, UV index.
        ListView daily = tab(activity, ForecastListFragment.class, 0).getListView();
        assertTrue(daily.getAdapter() instanceof ForecastListAdapter);
        View day = firstRow(daily);
        // Minimum 8 and maximum 20 from the page; passing the text as the message prints the
        // actual value on failure.
        assertTrue(text(day, R.id.pred_datos), text(day, R.id.pred_datos).contains("8°/20°"));
        assertEquals("Despejado", text(day, R.id.pred_estado));
        assertNotNull(((ImageView) day.findViewById(R.id.pred_imagen)).getDrawable());
        // The UV index of 5 is carried as the view's content description rather than as text.
        assertEquals("5", day.findViewById(R.id.pred_uv).getContentDescription());

        // Periods: one icon and one temperature a half day.
        ListView periods = tab(activity, ForecastListFragment.class, 1).getListView();
        assertTrue(periods.getAdapter() instanceof DailyForecastAdapter);
        View periodRow = firstRow(periods);
        assertNotNull(((ImageView) periodRow.findViewById(R.id.pred_imagen_2)).getDrawable());
        ViewGroup temperatures = periodRow.findViewById(R.id.layout_temperatura);
        // Child 1 of the temperature layout holds the page's hora 6 reading of 9.
        assertEquals("9°", ((TextView) temperatures.getChildAt(1)).getText().toString());

        // Hours: a day header then its hours.
        pager.setCurrentItem(3);
        final HourlyForecastFragment hourly = tab(activity, HourlyForecastFragment.class, 0);
        final ListView hours = hourly.getView().findViewById(android.R.id.list);
        waitFor(() -> hours.getAdapter() != null && hours.getAdapter().getCount() == 2);
        View hour = hours.getAdapter().getView(1, null, hours);
        assertEquals("14h", text(hour, R.id.hora));
        assertEquals("15°", text(hour, R.id.temperatura));
        assertEquals("45%", text(hour, R.id.humedad));
    }

    @Test
    public void refreshFetchesThePageAgain() throws Exception {
        final TiempoActivity activity = openLoaded();
        // Rewrites the daily page with a maximum of 25 while the activity is open; the row can
        // only show 8°/25° if refresh requests the page again.
        page(root, "www.aemet.es/xml/municipios/localidad_28079.xml", daily("25"));

        // The refresh item is an action view, so its icon is pressed instead of clicking the menu
        // item.
        pressAction((Toolbar) activity.findViewById(R.id.toolbar), R.id.menu_actualizar);
        final ListView daily = tab(activity, ForecastListFragment.class, 0).getListView();
        // Binds row 0 afresh on every poll, so the check sees the data that refresh brings in.
        waitFor(() -> !activity.isUpdating() && text(firstRow(daily), R.id.pred_datos).contains("8°/25°"));
    }

    @Test
    public void unknownTownShowsTheErrorMessage() {
        // No page exists for this code. The alert's message only has to start with the
        // unexpected-error string, so detail may follow it.
        final TiempoActivity activity = open("nada-id99999");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString()
                .startsWith(activity.getString(R.string.error_unexpected)));
    }

    @Test
    public void shareOffersTheDaysText() {
        TiempoActivity activity = openLoaded();

        // Item 0 of the first dialog leads to a list of three entries. Item 0 of that list,
        // confirmed with the positive button, must give a text holding both dates.
        shadowOf(activity).clickMenuItem(R.id.menu_compartir);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AlertDialog days = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(3, days.getListView().getAdapter().getCount());
        shadowOf(days).clickOnItem(0);
        days.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A condition that holds at once makes waitFor idle the main looper a single time, letting
        // the posted chooser start run.
        waitFor(() -> true);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The started intent is a chooser, and the ACTION_SEND intent sits inside it under
        // EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String message = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(message.contains("Madrid"));
        assertTrue(message.contains(today));
        assertTrue(message.contains(tomorrow));
        // The page's 20 and 8, written with the ordinal sign º, not the degree sign ° the tabs
        // use.
        assertTrue(message, message.contains("Máx. 20º, mín. 8º"));
    }

    @Test
    public void starAddsAndRemovesTheFavourite() {
        TiempoActivity activity = openLoaded();
        WeatherDatabase db = WeatherDatabase.getInstance(activity);

        // The same item toggles the favourite. The first click stores it under type 1 and this
        // code, and the second removes it, each followed by its own toast.
        shadowOf(activity).clickMenuItem(R.id.menu_favorito);
        assertNotNull(db.findFavorite(1, "madrid-id28079"));
        assertEquals(activity.getString(R.string.favorito_insertado), ShadowToast.getTextOfLatestToast());

        shadowOf(activity).clickMenuItem(R.id.menu_favorito);
        assertNull(db.findFavorite(1, "madrid-id28079"));
        assertEquals(activity.getString(R.string.favorito_eliminado), ShadowToast.getTextOfLatestToast());
    }
}
