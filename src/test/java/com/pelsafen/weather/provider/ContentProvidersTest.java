/*
 * Queries both content providers through the application's ContentResolver by URI, as another app
 * would, against pages that SiteServer serves from a temporary "site" folder and against the
 * reference database. AEMET and SEARCH are the two providers' URI prefixes. page() writes each
 * file beneath the host folder named by SITE, so a request for that path finds it. setUp writes a
 * town forecast, a beach page, a station page with its CSV and a warnings table, then starts the
 * server. Each test reads columns by name through value(); unknown paths, towns or missing
 * segments yield a null cursor.
 */
package com.pelsafen.weather.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.pelsafen.weather.TestDatabases;
import com.pelsafen.weather.cache.WeatherDatabase;

import app.forecast.model.Location2;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import standin.site.SiteServer;
import standin.site.SiteFiles;

/**
 * What another app reads through the two content providers, with the stand-in's pages and the
 * reference database. Both providers are the ones the manifest registers.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentProvidersTest {

    /**
     * Content URI prefixes; a test appends the path segments each provider parses, such as
     * tiempo/<town> or localidades/<province>/<text>.
     */
    private static final String AEMET = "content://com.pelsafen.weather.provider.aemetprovider/";
    private static final String SEARCH = "content://com.pelsafen.weather.provider.search/";
    private static final String SITE = "www.aemet.es/";
    /**
     * Shared by the station page and its CSV link, so the href written into the page resolves to
     * the CSV file written next.
     */
    private static final String STATION = "es/eltiempo/observacion/ultimosdatos";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File root;
    private SiteServer site;
    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        TestDatabases.reset();
        root = folder.newFolder("site");
        // The maximum temperature is a parameter so the reload test can rewrite the page with a
        // different value.
        page("xml/municipios/localidad_28079.xml", town("20"));
        // Two half-day columns under one day heading become two cursor rows. The full-width cells
        // (maximum 24, UV 5) appear on both rows.
        page("es/eltiempo/prediccion/playas/valdelagrana-1102701", "<html><body>"
                + "<h2 class=\"titulo\">Valdelagrana (El Puerto de Santa María)</h2>"
                + "<div class=\"notas_tabla\">Actualizado: 16/12/2026 10:00</div><table class=\"tabla_datos\">"
                + "<tr><th>Día</th><th colspan=\"2\">Miércoles 16</th></tr>"
                + "<tr><th>Estado del cielo</th><td><img alt=\"Despejado\"></td><td><img alt=\"Nuboso\"></td></tr>"
                + "<tr><th>Viento</th><td><img alt=\"Flojo\"></td><td><img alt=\"Moderado\"></td></tr>"
                + "<tr><th>Oleaje</th><td><img alt=\"Débil\"></td><td><img alt=\"Moderado\"></td></tr>"
                + "<tr><th>Temperatura máxima</th><td colspan=\"2\">24</td></tr>"
                + "<tr><th>Índice UV</th><td colspan=\"2\">5</td></tr></table></body></html>");
        // The page links its hourly CSV with an escaped &amp;, which decodes to the same query the
        // CSV file is written under.
        page(STATION + "?k=mad&l=3195&datos=det", "<html><body><div class=\"notas_tabla\">"
                + "Actualizado: 16/12/2026 10:00 hora oficial. Altitud (m): 667 <span class=\"geo\">"
                + "<abbr class=\"latitude\" title=\"40.41\">40.41</abbr><abbr class=\"longitude\" title=\"-3.68\">"
                + "-3.68</abbr></span></div><a href=\"" + STATION + "_3195_datos-horarios.csv?k=mad&amp;l=3195\">"
                + "csv</a></body></html>");
        // Only the header row and one data row are present, and fields are read by position. 12.3
        // is the temperature, 0.4 the precipitation and 65 the humidity, and only the time part of
        // the first field is kept.
        page(STATION + "_3195_datos-horarios.csv?k=mad&l=3195", "\"Fecha y hora oficial\",\"Temperatura\"\n"
                + "\"16/12/2026 10:00\",\"12.3\",\"10\",\"NE\",\"25\",\"NE\",\"0.4\",\"1015.2\",\"-0.3\",\"65\"\n");
        // One province row whose div title is "Riesgo Importante. Nevadas": the provider reports
        // the phenomenon after the period and resolves the relative href to a full detail URL.
        page("es/eltiempo/prediccion/avisos?datos=det&w=hoy&k=mad", "<html><body>"
                + "<table class=\"tabla_datos_avisos\"><tbody><tr><th class=\"cabecera_ccaa\">Madrid</th></tr>"
                + "<tr><th id=\"provincia\"><a href=\"es/avisos/madrid\">Madrid</a></th><td>"
                + "<div class=\"avisos_elementos\"><div title=\"Riesgo Importante. Nevadas\"></div></div>"
                + "</td></tr></tbody></table></body></html>");
        site = SiteServer.start(root);
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    @After
    public void tearDown() {
        site.stop();
    }

    private void page(String path, String content) throws Exception {
        // Every page is written beneath the SITE host folder.
        SiteFiles.write(root, SITE + path, content);
    }

    /**
     * Besides the whole-day period, the page has 00-12 and 12-24 periods. The provider's rows take
     * the half-day ones: morning is Despejado with 5%, afternoon is Nuboso with 15%.
     */
    private static String town(String max) {
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        return "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><root><elaborado>" + today + "T06:00:00</elaborado>"
                + "<nombre>Madrid</nombre><provincia>Madrid</provincia><prediccion><dia fecha=\"" + today + "\">"
                + "<prob_precipitacion periodo=\"00-24\">10</prob_precipitacion>"
                + "<prob_precipitacion periodo=\"00-12\">5</prob_precipitacion>"
                + "<prob_precipitacion periodo=\"12-24\">15</prob_precipitacion>"
                + "<estado_cielo periodo=\"00-24\" descripcion=\"Despejado\">11</estado_cielo>"
                + "<estado_cielo periodo=\"00-12\" descripcion=\"Despejado\">11</estado_cielo>"
                + "<estado_cielo periodo=\"12-24\" descripcion=\"Nuboso\">14</estado_cielo>"
                + "<temperatura><maxima>" + max + "</maxima><minima>8</minima><dato hora=\"6\">9</dato></temperatura>"
                + "</dia></prediccion></root>";
    }

    private Cursor query(String uri) {
        // No projection, selection or sort: the provider returns all its columns in its own order.
        return resolver.query(Uri.parse(uri), null, null, null, null);
    }

    private static String value(Cursor cursor, String column) {
        // getColumnIndex returns -1 for a missing column, so a wrong name fails inside getString.
        return cursor.getString(cursor.getColumnIndex(column));
    }

    @Test
    public void townForecastHasAMorningAndAnAfternoonRowAndReloads() throws Exception {
        Cursor cursor = query(AEMET + "tiempo/madrid-id28079");
        assertEquals(2, cursor.getCount());
        assertTrue(cursor.moveToFirst());
        assertEquals("true", value(cursor, "am"));
        assertEquals("Despejado", value(cursor, "cielo"));
        assertEquals("5", value(cursor, "precipitacion"));
        assertEquals("20", value(cursor, "tempMax"));
        assertEquals("8", value(cursor, "tempMin"));
        assertEquals("Madrid", value(cursor, "localidad"));
        assertTrue(cursor.moveToNext());
        assertEquals("Nuboso", value(cursor, "cielo"));
        assertEquals("15", value(cursor, "precipitacion"));

        page("xml/municipios/localidad_28079.xml", town("25"));
        // Passing "reload" as the selection makes the provider fetch the rewritten page. The row
        // then shows 25 instead of the 20 it returned before.
        cursor = resolver.query(Uri.parse(AEMET + "tiempo/madrid-id28079"), null, "reload", null, null);
        cursor.moveToFirst();
        assertEquals("25", value(cursor, "tempMax"));
    }

    @Test
    public void townByPositionIsTheNearestTown() {
        // A position in place of a town code resolves to the nearest town, Madrid, whose code and
        // province appear in the row.
        Cursor cursor = query(AEMET + "tiempo/40.42/-3.70");
        assertEquals(2, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("madrid-id28079", value(cursor, "codigoLocalidad"));
        assertEquals("28", value(cursor, "codigoProvincia"));
        assertEquals("Despejado", value(cursor, "cielo"));
    }

    @Test
    public void beachHasARowEachHalfDay() {
        Cursor cursor = query(AEMET + "playa/valdelagrana-1102701");
        assertEquals(2, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("Mié 16", value(cursor, "dia"));
        assertEquals("Despejado", value(cursor, "cielo"));
        assertEquals("Flojo", value(cursor, "viento"));
        assertEquals("Débil", value(cursor, "oleaje"));
        assertEquals("24", value(cursor, "tempMax"));
        // The provider turns the raw UV index 5 into a descriptive label.
        assertEquals("Índice ultravioleta moderado", value(cursor, "radiacion"));
        cursor.moveToNext();
        assertEquals("true", value(cursor, "pm"));
        assertEquals("Nuboso", value(cursor, "cielo"));
    }

    @Test
    public void stationDataByCodeAndByPosition() {
        // The path names the community and then the station, matching the k and l parameters the
        // station page is stored under.
        Cursor cursor = query(AEMET + "datos/mad/3195");
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("10:00", value(cursor, "fechaDato"));
        assertEquals("12.3", value(cursor, "temperatura"));
        assertEquals("0.4", value(cursor, "precipitacion"));
        assertEquals("65", value(cursor, "humedad"));
        assertEquals("3195", value(cursor, "codigoEstacion"));

        // By position, the nearest station is 3195. Its name comes from the reference database
        // while the reading comes from the same CSV.
        cursor = query(AEMET + "datos/40.41/-3.68");
        cursor.moveToFirst();
        assertEquals("Madrid, Retiro", value(cursor, "estacion"));
        assertEquals("12.3", value(cursor, "temperatura"));
    }

    @Test
    public void favouritesListTownsStationsAndBeachesOnly() {
        WeatherDatabase db = WeatherDatabase.getInstance(RuntimeEnvironment.getApplication());
        db.saveFavorite(favourite(1, "madrid-id28079", "Madrid", "28"));
        db.saveFavorite(favourite(2, "3195", "Madrid, Retiro", "mad"));
        // A type 4 favourite is saved but left out of the list. Only the town (type 1) and station
        // (type 2) rows come back, in that order.
        db.saveFavorite(favourite(4, "peu1", "Picos de Europa", null));

        Cursor cursor = query(AEMET + "favoritos");
        assertEquals(2, cursor.getCount());
        cursor.moveToFirst();
        assertEquals(1, cursor.getInt(cursor.getColumnIndex("tipo")));
        assertEquals("madrid-id28079", value(cursor, "codigo"));
        assertFalse(cursor.isNull(cursor.getColumnIndex("codigoPadre")));
        // Favourites not assigned to a group have a null grupo column.
        assertTrue(cursor.isNull(cursor.getColumnIndex("grupo")));
        cursor.moveToNext();
        assertEquals(2, cursor.getInt(cursor.getColumnIndex("tipo")));
        assertEquals("Madrid, Retiro", value(cursor, "nombre"));
        assertEquals("mad", value(cursor, "codigoPadre"));
    }

    private static Location2 favourite(int type, String key, String name, String parentCode) {
        Location2 location = new Location2();
        location.setType(type);
        location.setKey(key);
        location.setName(name);
        location.setParentCode(parentCode);
        return location;
    }

    @Test
    public void warningsOfACommunityForToday() {
        // The path gives the day and the community's name in upper case with underscores.
        Cursor cursor = query(AEMET + "avisos/HOY/COMUNIDAD_DE_MADRID");
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("Madrid", value(cursor, "provincia"));
        assertEquals("Nevadas", value(cursor, "fenomeno"));
        assertEquals("http://www.aemet.es/es/avisos/madrid", value(cursor, "urlDetalle"));
        assertFalse(cursor.isNull(cursor.getColumnIndex("riesgo")));
        assertFalse(cursor.isNull(cursor.getColumnIndex("fecha")));
    }

    @Test
    public void preparadoAnswersOne() {
        // The preparado path answers a single row whose first column is 1.
        Cursor cursor = query(AEMET + "preparado");
        cursor.moveToFirst();
        assertEquals(1, cursor.getInt(0));
    }

    @Test
    public void townSearchListsProvincesAndTowns() {
        Cursor provinces = query(SEARCH + "provincias");
        assertEquals(52, provinces.getCount());
        // The province segment filters towns; a dash in its place means any province. Madrid is
        // not in province 08, so that search is empty.
        Cursor towns = query(SEARCH + "localidades/28");
        assertTrue(towns.getCount() > 0);
        assertNotNull(find(query(SEARCH + "localidades"), "Madrid"));
        assertNotNull(find(query(SEARCH + "localidades/-/madr"), "Madrid"));
        assertNotNull(find(query(SEARCH + "localidades/28/madr"), "Madrid"));
        assertEquals(0, query(SEARCH + "localidades/08/madr").getCount());
    }

    /**
     * Scans the rest of the cursor for a row whose nombre equals name. It returns that name, or
     * null when no row matches.
     */
    private static String find(Cursor cursor, String name) {
        int column = cursor.getColumnIndex("nombre");
        while (cursor.moveToNext()) {
            if (name.equals(cursor.getString(column))) {
                return name;
            }
        }
        return null;
    }

    @Test
    public void unknownPathOrTownGivesNoCursor() {
        // An unknown path, a town code the database lacks, and a warnings path without a community
        // each give a null cursor instead of an empty one.
        assertNull(query(SEARCH + "municipios"));
        assertNull(query(AEMET + "tiempo/nada-id99999"));
        assertNull(query(AEMET + "avisos/HOY"));
    }
}
