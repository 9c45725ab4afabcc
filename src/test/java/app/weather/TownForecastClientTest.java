/*
 * Tests TownForecastClient. It reads daily and hourly XML for a town, chosen by the number after
 * "id" in the town key, and it reads a province page's text for one day tab. Each test serves only
 * the files its call needs.
 */
package app.weather;

import static org.junit.Assert.assertEquals;

import app.forecast.bulletin.Bulletin;
import app.forecast.bulletin.Forecast;
import app.forecast.bulletin.NumericMeasurement;
import app.forecast.bulletin.StringTable;
import app.weather.model.TextPrediction;

import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.Test;

public class TownForecastClientTest extends SitePages {

    @Test
    public void dailyForecastReadsEveryList() throws Exception {
        // "madrid-id28079" leads to localidad_28079.xml, so only the number after "id" picks the
        // file.
        page("xml/municipios/localidad_28079.xml", "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><root>"
                + "<elaborado>2026-12-16T08:00:00</elaborado><nombre>Madrid</nombre><provincia>Madrid</provincia>"
                + "<prediccion><dia fecha=\"2026-12-16\">"
                + "<prob_precipitacion periodo=\"00-24\">40</prob_precipitacion>"
                + "<prob_precipitacion periodo=\"00-12\"></prob_precipitacion>"
                + "<cota_nieve_prov periodo=\"00-24\">1200</cota_nieve_prov>"
                + "<estado_cielo periodo=\"00-24\" descripcion=\"Nuboso\">14</estado_cielo>"
                + "<viento periodo=\"00-24\"><direccion>NE</direccion><velocidad>15</velocidad></viento>"
                + "<racha_max periodo=\"00-24\">40</racha_max>"
                + "<temperatura><maxima>12</maxima><minima>-3</minima><dato hora=\"6\">-1</dato></temperatura>"
                + "<sens_termica><maxima>11</maxima><minima>-5</minima></sens_termica>"
                + "<humedad_relativa><maxima>90</maxima><minima>50</minima></humedad_relativa>"
                + "<uv_max>3</uv_max></dia></prediccion></root>");

        Bulletin bulletin = new TownForecastClient(fetcher).fetchTownForecast("madrid-id28079");

        // The date comes from elaborado, read down to the minute.
        assertEquals("2026-12-16 08:00", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(bulletin.getDate()));
        assertEquals("Madrid", bulletin.getTownName());
        Forecast day = bulletin.getForecasts().get(0);
        assertEquals("2026-12-16", day.getTitle());
        assertEquals(1, day.getPrecipitationProbabilities().size());
        assertEquals("40", day.getPrecipitationProbabilities().get(0).getValue());
        assertEquals("1200", day.getSnowLevels().get(0).getValue());
        assertEquals("14", day.getTextItems().get(0).getValue());
        assertEquals("Nuboso", day.getTextItems().get(0).getLabel());
        // Wind keeps its direction as the value and its speed as an int.
        NumericMeasurement wind = day.getNumericItems().get(0);
        assertEquals("NE", wind.getValue());
        assertEquals(15, wind.getSpeed());
        assertEquals("40", day.getMaxGusts().get(0).getValue());
        assertEquals(12, day.getTemperatureGrid().getMaximum());
        assertEquals(-3, day.getTemperatureGrid().getMinimum());
        // Each dato gives a grid cell, with the hora attribute as its hour.
        assertEquals(6, day.getTemperatureGrid().getCells().get(0).getHour());
        assertEquals("-1", day.getTemperatureGrid().getCells().get(0).getValue());
        assertEquals(-5, day.getThermalSensationGrid().getMinimum());
        assertEquals(90, day.getHumidityGrid().getMaximum());
        assertEquals("3", day.getMaxUvIndex());
    }

    @Test
    public void hourlyForecastGivesARowAnHour() throws Exception {
        // Only hour 08 carries data, while the probability period "0814" covers hours 08 to 14.
        page("xml/municipios_h/localidad_h_28079.xml", "<root><prediccion><dia fecha=\"2026-12-16\">"
                + "<estado_cielo periodo=\"08\" descripcion=\"Despejado\">11</estado_cielo>"
                + "<temperatura periodo=\"08\">-2</temperatura><sens_termica periodo=\"08\">-5</sens_termica>"
                + "<viento periodo=\"08\"><direccion>NE</direccion><velocidad>15</velocidad></viento>"
                + "<racha_max periodo=\"08\">30</racha_max><precipitacion periodo=\"08\">0</precipitacion>"
                + "<humedad_relativa periodo=\"08\">80</humedad_relativa>"
                + "<prob_precipitacion periodo=\"0814\">10</prob_precipitacion>"
                + "</dia></prediccion></root>");

        List<StringTable> days = new TownForecastClient(fetcher).fetchHourlyForecast("madrid-id28079");

        assertEquals("2026-12-16", days.get(0).getLabel());
        List<String[]> rows = days.get(0).getRows();
        // Seven rows, for hours 08 to 14, span the probability period. Columns: 0 hour, 1 sky, 2
        // temperature, 3 sensation, 4 direction and speed joined by "_", 5 gust, 6 precipitation,
        // 8 humidity, 9 probability.
        assertEquals(7, rows.size());
        String[] eight = rows.get(0);
        assertEquals("08", eight[0]);
        assertEquals("11", eight[1]);
        assertEquals("-2", eight[2]);
        assertEquals("-5", eight[3]);
        assertEquals("NE_15", eight[4]);
        assertEquals("30", eight[5]);
        assertEquals("0", eight[6]);
        assertEquals("80", eight[8]);
        assertEquals("10", eight[9]);
        assertEquals("14", rows.get(6)[0]);
        // Hour 14 has no data of its own but still receives the period's probability.
        assertEquals("10", rows.get(6)[9]);
    }

    @Test
    public void provinceTextTakesTheTabDayWrittenInCapitals() throws Exception {
        // Two tabs link w=1 and w=2. With false, only the text of this w=1 page is expected.
        page("es/eltiempo/prediccion/provincias?p=28&w=1", "<html><body>"
                + "<div class=\"contenedor_pestanhas\"><a href=\"/es/eltiempo/prediccion/provincias?p=28&amp;w=1\">Lun 15</a>"
                + "<a href=\"/es/eltiempo/prediccion/provincias?p=28&amp;w=2\">Mar 16</a></div>"
                + "<h3>Predicci\u00f3n</h3><div><p>CIELOS  NUBOSOS. vientos flojos.</p></div></body></html>");

        List<TextPrediction> texts = new TownForecastClient(fetcher).fetchProvinceForecasts("28", false);

        assertEquals(1, texts.size());
        // The tab label "Lun 15" gives the full weekday "Lunes" and the day number.
        assertEquals("Lunes", texts.get(0).getDay().getFirst());
        assertEquals("15", texts.get(0).getDay().getSecond());
        // The text is normalised: the double space collapses, and each sentence gets a capital
        // first letter with the rest in lower case.
        assertEquals("Cielos nubosos. Vientos flojos.", texts.get(0).getPredictions().get(0));
    }
}
