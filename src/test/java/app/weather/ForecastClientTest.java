/*
 * Tests ForecastClient on pages served through SitePages. It covers a high-seas forecast built
 * from two XML files linked from its page, and the zone maps read from two select lists. It also
 * covers a province's beach index grouped by town, a beach's half-day table, and null for a beach
 * page with no table.
 */
package app.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.forecast.readings.Series;
import app.weather.model.DayPrediction;
import app.weather.model.Forecast;
import app.weather.model.MarineForecast;
import app.weather.model.ProvinceIndex;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class ForecastClientTest extends SitePages {

    @Test
    public void highSeasForecastTakesTheWarningsAsFirstPeriod() throws Exception {
        // The page links two XML files, and the client has to fetch both: the prediction and the
        // warnings.
        page("es/eltiempo/prediccion/maritima?opc1=1&area=atl", "<html><body>"
                + "<a href=\"/xml/maritima/FQNT42MM.xml\">pred</a><a href=\"/xml/maritima/WONT40MM.xml\">avisos</a></body></html>");
        // This file's own aviso text "Ninguno." is not what getWarning returns in the assertion
        // below.
        page("xml/maritima/FQNT42MM.xml", "<root><aviso nombre=\"Aviso\"><texto>Ninguno.</texto></aviso>"
                + "<situacion nombre=\"Situaci\u00f3n\"><inicio>2026-12-16T00:00:00</inicio><texto>Borrasca.</texto></situacion>"
                + "<prediccion><inicio>2026-12-16T12:00:00</inicio><fin>2026-12-17T00:00:00</fin>"
                + "<zona nombre=\"Atl\u00e1ntico\"><subzona nombre=\"Gran Sol\"><texto>Sudoeste 6.</texto></subzona></zona>"
                + "</prediccion></root>");
        page("xml/maritima/WONT40MM.xml", "<root><info><inicio>2026-12-16T00:00:00</inicio>"
                + "<zona nombre=\"Gran Sol\"><texto>Temporal.</texto></zona></info></root>");

        MarineForecast forecast = new ForecastClient(fetcher).fetchFullMarineForecast("atl");

        // The warning is built from the second file's zone name and text, joined by ": ".
        assertEquals("Gran Sol: Temporal.", forecast.getWarning().getText());
        assertEquals("Borrasca.", forecast.getSituation().getText());
        // Only the order of the period's start and end is checked, not their values.
        assertTrue(forecast.getPrediction().getTo() > forecast.getPrediction().getFrom());
        // Each zona becomes a Series labelled by its name, with its subzonas as named texts.
        Series zone = forecast.getPrediction().getEntries().get(0);
        assertEquals("Atl\u00e1ntico", zone.getLabel());
        assertEquals("Gran Sol", zone.getValues().get(0).getName());
        assertEquals("Sudoeste 6.", zone.getValues().get(0).getText());
    }

    @Test
    public void zoneListsComeFromTheirSelect() throws Exception {
        page("es/eltiempo/prediccion/maritima", "<html><body>"
                + "<select id=\"costa_selector\"><option value=\"0\">Elige</option><option value=\"41\">Galicia</option></select>"
                + "<select id=\"maritima_selector\"><option value=\"\">Elige</option><option value=\"atl\">Atl\u00e1ntico</option></select>"
                + "</body></html>");

        ForecastClient client = new ForecastClient(fetcher);

        assertEquals(Collections.singletonMap("Galicia", "41"), client.fetchMarineZones());
        assertEquals(Collections.singletonMap("Atl\u00e1ntico", "atl"), client.fetchMarineSummary());
    }

    @Test
    public void beachesOfAProvinceByTown() throws Exception {
        // The img src gives the province map URL. Each row's th names a town, and each link gives
        // a beach name mapped to the last segment of its href.
        page("es/eltiempo/prediccion/playas?p=08", "<html><body><img src=\"/imagenes_d/eltiempo/prediccion/playas/08.png\"/>"
                + "<table class=\"tabla_datos\"><tbody>"
                + "<tr><th>Barcelona</th><td><a href=\"/es/eltiempo/prediccion/playas/la-barceloneta-0801902\">La Barceloneta</a>"
                + " <a href=\"/es/eltiempo/prediccion/playas/bogatell-0801903\">Bogatell</a></td></tr>"
                + "<tr><th>Sitges</th><td><a href=\"/es/eltiempo/prediccion/playas/la-ribera-0827001\">La Ribera</a></td></tr>"
                + "</tbody></table></body></html>");

        ProvinceIndex index = new ForecastClient(fetcher).fetchBeachIndex("08");

        assertEquals("http://www.aemet.es/imagenes_d/eltiempo/prediccion/playas/08.png", index.getProvince());
        Map<String, String> barcelona = new LinkedHashMap<>();
        barcelona.put("La Barceloneta", "la-barceloneta-0801902");
        barcelona.put("Bogatell", "bogatell-0801903");
        // Map equality ignores order, so this checks the contents, not the LinkedHashMap order.
        assertEquals(barcelona, index.getIndex().get("Barcelona"));
        assertEquals(Collections.singletonMap("La Ribera", "la-ribera-0827001"), index.getIndex().get("Sitges"));
    }

    @Test
    public void beachForecastByHalfDay() throws Exception {
        // Each day spans two columns, morning and afternoon. A colspan=2 cell applies to both
        // halves of its day.
        page("es/eltiempo/prediccion/playas/la-barceloneta-0801902", "<html><body>"
                + "<h2 class=\"titulo\">La Barceloneta (Barcelona)</h2>"
                + "<div class=\"notas_tabla\">Actualizado: 16 dic 2026 10:00</div>"
                + "<table class=\"tabla_datos\"><thead><tr><th></th><th colspan=\"2\">Mi\u00e9rcoles 16</th>"
                + "<th colspan=\"2\">Jueves 17</th></tr></thead><tbody>"
                + "<tr><th>Estado del cielo</th><td><img alt=\"Nuboso\"/></td><td><img alt=\"Chubascos\"/></td>"
                + "<td><img alt=\"Nuboso\"/></td><td><img alt=\"Nuboso\"/></td></tr>"
                + "<tr><th>Viento</th><td><img alt=\"Flojo\"/></td><td><img alt=\"Moderado\"/></td>"
                + "<td><img alt=\"Flojo\"/></td><td><img alt=\"Flojo\"/></td></tr>"
                + "<tr><th>Oleaje</th><td colspan=\"2\"><img alt=\"D\u00e9bil\"/></td><td colspan=\"2\"><img alt=\"Fuerte\"/></td></tr>"
                + "<tr><th>Temperatura m\u00e1xima (\u00b0C)</th><td colspan=\"2\">18</td><td colspan=\"2\">17</td></tr>"
                + "<tr><th>Sensaci\u00f3n t\u00e9rmica</th><td colspan=\"2\">Agradable</td><td colspan=\"2\">Fresco</td></tr>"
                + "<tr><th>Temperatura del agua (\u00b0C)</th><td colspan=\"2\">15</td><td colspan=\"2\">15</td></tr>"
                + "<tr><th>\u00cdndice UV m\u00e1ximo</th><td colspan=\"2\">4</td><td colspan=\"2\">2</td></tr>"
                + "<tr><th>Pleamar</th><td>06:12</td><td>18:40</td><td></td><td></td></tr>"
                + "<tr><th>Bajamar</th><td>00:05</td><td>12:23</td><td></td><td></td></tr>"
                + "</tbody></table></body></html>");

        Forecast beach = new ForecastClient(fetcher).fetchBeach("la-barceloneta-0801902");

        assertEquals("La Barceloneta", beach.getProvince());
        assertEquals("Barcelona", beach.getZone());
        assertEquals("16 dic 2026 10:00", beach.getTitle());
        // Two days times two halves gives four predictions, in column order.
        assertEquals(4, beach.getPredictions().size());
        DayPrediction morning = beach.getPredictions().get(0);
        DayPrediction afternoon = beach.getPredictions().get(1);
        // The header "Miércoles 16" is split into the weekday and the day number.
        assertEquals("Mi\u00e9rcoles", morning.getDay().getFirst());
        assertEquals("16", morning.getDay().getSecond());
        assertTrue(morning.isStormy());
        assertFalse(afternoon.isStormy());
        assertEquals("Nuboso", morning.getSky());
        assertEquals("Chubascos", afternoon.getSky());
        assertEquals("Moderado", afternoon.getWind());
        // Getter names do not follow the row headers. getVisibility reads Oleaje, getWaves reads
        // the maximum temperature, getTemperature reads the thermal sensation, and getSeaState
        // reads the water temperature.
        assertEquals("D\u00e9bil", afternoon.getVisibility());
        assertEquals("18", afternoon.getWaves());
        assertEquals("Agradable", morning.getTemperature());
        assertEquals("15", morning.getSeaState());
        assertEquals("4", morning.getUvIndex().getValue());
        // The name is derived from the value 4, not taken from the row header.
        assertEquals("\u00cdndice ultravioleta moderado", morning.getUvIndex().getName());
        assertEquals("17", beach.getPredictions().get(2).getDay().getSecond());
        assertEquals("Fuerte", beach.getPredictions().get(3).getVisibility());
        // getDay holds the first day's tide times. Morning and afternoon come from the Pleamar
        // cells, night and evening from the Bajamar cells.
        assertEquals("16", beach.getDay().getWeekday().getSecond());
        assertEquals("06:12", beach.getDay().getMorning());
        assertEquals("18:40", beach.getDay().getAfternoon());
        assertEquals("00:05", beach.getDay().getNight());
        assertEquals("12:23", beach.getDay().getEvening());
    }

    @Test
    public void beachPageWithoutForecastGivesNone() throws Exception {
        page("es/eltiempo/prediccion/playas/nada-0000000", "<html><body><p>No disponible</p></body></html>");

        // A page without the data table yields null, not an exception.
        assertNull(new ForecastClient(fetcher).fetchBeach("nada-0000000"));
    }
}
