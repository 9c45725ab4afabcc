/*
 * Tests ObservationService. A station page gives the update time, altitude and coordinates, plus a
 * link to a CSV of hourly or daily rows. A UV page gives a table title, column names and one row
 * of values per station.
 */
package app.weather;

import static org.junit.Assert.assertEquals;

import app.weather.model.DailyForecast;
import app.weather.model.DailySummary;
import app.weather.model.HourlyForecast;
import app.weather.model.RegionIndex;

import java.text.SimpleDateFormat;
import java.util.Arrays;

import org.junit.Test;

public class ObservationServiceTest extends SitePages {

    /**
     * Both station pages link to this path, so each test serves its own rows under it.
     */
    private static final String CSV = "es/eltiempo/observacion/ultimosdatos_3195_datos-horarios.csv?k=mad&l=3195&datos=det&w=0";

    /**
     * Writes a station page whose notes hold the update time and altitude and whose geo abbrs hold
     * the coordinates.
     */
    private void stationPage(String query) throws Exception {
        page("es/eltiempo/observacion/ultimosdatos?" + query, "<html><body><div class=\"notas_tabla\">"
                + "Actualizado: 16/12/2026 10:00 hora oficial. Altitud (m): 667 <span class=\"geo\">"
                + "<abbr class=\"latitude\" title=\"40.41\">40</abbr><abbr class=\"longitude\" title=\"-3.68\">3</abbr>"
                + "</span></div><a href=\"/" + CSV.replace("&", "&amp;") + "\">csv</a></body></html>");
    }

    @Test
    public void stationPageAndItsCsv() throws Exception {
        stationPage("k=mad&l=3195&datos=det");
        // A header row and one data row of ten columns. Temperature is column 1, wind direction
        // column 3 and humidity column 9.
        page(CSV, "\"Fecha y hora oficial\",\"Temperatura\",\"a\",\"b\",\"c\",\"d\",\"e\",\"f\",\"g\",\"h\"\n"
                + "\"16/12/2026 10:00\",\"-1.5\",\"10\",\"NE\",\"25\",\"N\",\"0.0\",\"1020.1\",\"0.5\",\"85\"\n");

        HourlyForecast data = new ObservationService(fetcher).getObservation("mad", "3195");

        assertEquals("16/12/2026 10:00", data.getLastUpdate());
        assertEquals("667", data.getAltitude());
        // The longitude comes from the abbr's title attribute, not its text "3".
        assertEquals(-3.68, data.getLongitude(), 0.001);
        assertEquals(1, data.getObservations().size());
        assertEquals(-1.5, data.getObservations().get(0).getTemperature(), 0.001);
        assertEquals("NE", data.getObservations().get(0).getWindDirection());
        assertEquals(Integer.valueOf(85), data.getObservations().get(0).getHumidity());
    }

    @Test
    public void dailySummaryKeepsDecemberFrostAndStrongGusts() throws Exception {
        // w=2 asks for the daily variant of the station page.
        stationPage("k=mad&l=3195&w=2&datos=det");
        // Cells of the form "value (time)" are split, so "-3.2 (07:10)" gives -3.2 and "07:10".
        // Likewise 5 becomes the maximum gust and 110 the maximum speed. The last column, 0.2, is
        // precipitation4.
        page(CSV, "\"15 dic 2026\",\"12.0 (14:30)\",\"-3.2 (07:10)\",\"4.5\",\"5 (12:00)\",\"110 (13:00)\","
                + "\"0.0\",\"0.0\",\"0.0\",\"0.0\",\"0.2\"\n");

        DailyForecast data = new ObservationService(fetcher).getExtendedObservation("mad", "3195");

        assertEquals(1, data.getDays().size());
        DailySummary day = data.getDays().get(0);
        // The day column uses a Spanish month abbreviation, which must parse to a Date.
        assertEquals("15/12/2026", new SimpleDateFormat("dd/MM/yyyy").format(day.getDate()));
        assertEquals(-3.2, day.getMinTemperature(), 0.001);
        assertEquals("07:10", day.getMinTemperatureTime());
        assertEquals(Integer.valueOf(5), day.getMaxGust());
        assertEquals(Integer.valueOf(110), day.getMaxSpeed());
        assertEquals(0.2, day.getPrecipitation4(), 0.001);
    }

    @Test
    public void uvTable() throws Exception {
        page("es/eltiempo/observacion/radiacion/ultravioleta?datos=tabla", "<html><body><div class=\"contenedor_central\">"
                + "<div class=\"notas_tabla\"><span>i</span>\u00cdndice UV m\u00e1ximo</div>"
                + "<table class=\"tabla_datos_sinpadd\"><thead><tr><th title=\"Estaciones\">Estaciones</th>"
                + "<th>Lun 15</th><th>Mar 16</th></tr></thead>"
                + "<tbody><tr><th>Madrid</th><td>3</td><td>2</td></tr></tbody></table></div></body></html>");

        RegionIndex table = new ObservationService(fetcher).getUvIndex();

        // The span's "i" is left out of the title, so only the div's own text is used.
        assertEquals("\u00cdndice UV m\u00e1ximo", table.getTitle());
        // Column names are the header cells after the first, the station header.
        assertEquals(Arrays.asList("Lun 15", "Mar 16"), table.getNames());
        assertEquals(Arrays.asList("3", "2"), table.getGroups().get("Madrid"));
    }
}
