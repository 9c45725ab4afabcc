/*
 * Tests MountainForecastClient for one zone code. It builds a Panel from the day's forecast XML,
 * whose file name starts with today's date, and from a separate snow-text XML. Sections map to
 * primary layers, secondary layers and markers, and the panel is visible only when a snow text is
 * present.
 */
package app.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.forecast.bulletin.Marker2;
import app.forecast.bulletin.Panel;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class MountainForecastClientTest extends SitePages {

    /**
     * Uses the same yyyyMMdd pattern as the file name the client requests for the current day.
     */
    private final String today = new SimpleDateFormat("yyyyMMdd").format(new Date());

    @Test
    public void forecastSectionsAtmosphereSensationAndSnow() throws Exception {
        // The prediccion apartados become primary layers (cabecera as header). atmosfera_libre
        // gives secondary layers, and each lugar under sensacion_termica becomes a marker.
        page("xml/montana/" + today + "_predmmon_peu1.xml", "<root><nombre>Picos de Europa</nombre>"
                + "<seccion nombre=\"prediccion\"><apartado cabecera=\"Estado del cielo\">Nuboso.</apartado>"
                + "<apartado cabecera=\"Viento\">Flojo.</apartado></seccion>"
                + "<seccion nombre=\"atmosfera_libre\"><apartado cabecera=\"Isoterma de 0 \u00baC\">1800 m</apartado></seccion>"
                + "<seccion nombre=\"sensacion_termica\"><lugar><nombre>Fuente D\u00e9</nombre><altitud>1090</altitud>"
                + "<minima>-2</minima><stminima>-6</stminima><maxima>7</maxima><stmaxima>4</stmaxima></lugar></seccion>"
                + "</root>");
        // The snow file is named from the zone code, and its texto becomes the panel's snow text.
        page("xml/montana/p18tpeu1.xml", "<root><texto>Nieve polvo por encima de 1500 m.</texto></root>");

        Panel panel = new MountainForecastClient(fetcher).fetchMountainForecast("peu1");

        // Two apartados give two layers, in document order.
        assertEquals(2, panel.getPrimaryLayers().size());
        assertEquals("Viento", panel.getPrimaryLayers().get(1).getHeader());
        assertEquals("Flojo.", panel.getPrimaryLayers().get(1).getText());
        assertEquals("1800 m", panel.getSecondaryLayers().get(0).getText());
        Marker2 place = panel.getMarkers().get(0);
        // The marker's fields stay strings, including signed temperatures such as "-2".
        assertEquals("1090", place.getAltitude());
        assertEquals("-2", place.getMinimum());
        assertEquals("-6", place.getMinimumThermalSensation());
        assertEquals("7", place.getMaximum());
        assertEquals("4", place.getMaximumThermalSensation());
        assertEquals("Nieve polvo por encima de 1500 m.", panel.getSnowText());
        // The panel shows because a snow text was found.
        assertTrue(panel.isVisible());
    }

    @Test
    public void noSnowTextLeavesThePanelHidden() throws Exception {
        // No snow file is written, so the panel is built from the forecast alone.
        page("xml/montana/" + today + "_predmmon_peu1.xml", "<root><seccion nombre=\"prediccion\">"
                + "<apartado cabecera=\"Estado del cielo\">Nuboso.</apartado></seccion></root>");

        Panel panel = new MountainForecastClient(fetcher).fetchMountainForecast("peu1");

        assertEquals(1, panel.getPrimaryLayers().size());
        assertNull(panel.getSnowText());
        // Without a snow text the snow field is null and the panel stays hidden.
        assertFalse(panel.isVisible());
    }
}
