/*
 * Checks AemetImageUrls against pages served through SitePages. The radar list takes each entry's
 * date from a pair of button links and its image from the matching img, and it skips images inside
 * the animation div. Probability maps are read from one page per forecast day.
 */
package app.weather;

import static org.junit.Assert.assertEquals;

import app.parse.html.DatePageHandler.Entry;
import app.weather.catalog.MapZone;
import app.weather.catalog.StatisticType;

import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.Test;

public class AemetImageUrlsTest extends SitePages {

    @Test
    public void radarPageGivesDatedImages() throws Exception {
        // Each button has a time link (enlace1) and a date link (enlace2). The third image lies
        // inside div#animacion.
        page("es/eltiempo/observacion/radar", "<html><body>"
                + "<a id=\"enlace1_boton1\">10:00</a><a id=\"enlace2_boton1\">16 dic.</a>"
                + "<a id=\"enlace1_boton2\">10:30</a><a id=\"enlace2_boton2\">16 dic.</a>"
                + "<img data-src=\"/imagenes_d/eltiempo/observacion/radar/202612160900_r8pb.gif\"/>"
                + "<img data-src=\"/imagenes_d/eltiempo/observacion/radar/202612160930_r8pb.gif\"/>"
                + "<div id=\"animacion\"><img data-src=\"/imagenes_d/eltiempo/observacion/radar/otro.gif\"/></div>"
                + "</body></html>");

        List<Entry> entries = new AemetImageUrls(fetcher).getRadarImages();

        // Two entries: the image inside the animation div is not counted.
        assertEquals(2, entries.size());
        // The time in the image file name differs from 10:30, so the date must come from the link
        // texts.
        assertEquals("16/12 10:30", new SimpleDateFormat("dd/MM HH:mm").format(entries.get(1).date));
        // The relative data-src is joined to the site's http host.
        assertEquals("http://www.aemet.es/imagenes_d/eltiempo/observacion/radar/202612160930_r8pb.gif", entries.get(1).image);
    }

    @Test
    public void probabilityMapIsTakenFromItsOwnFolder() throws Exception {
        for (String day : new String[] {"hoy", "mna", "pmna"}) {
            // Each day gets its own page and its own image file, so reading the wrong day's page
            // would give a different name.
            page("es/eltiempo/prediccion/mapas_probabilisticos?f=probprecip&dia=" + day + "&zona=penyb&img=var2",
                    "<html><body><img src=\"/imagenes_d/eltiempo/prediccion/mapas_probabilisticos/" + day + "_var2.gif\"/></body></html>");
        }

        List<Entry> entries = new AemetImageUrls(fetcher).getProbabilityImages(MapZone.PENINSULA, StatisticType.P20);

        // The second entry comes from the "mna" page, so entries follow the order hoy, mna, pmna.
        assertEquals("http://www.aemet.es/imagenes_d/eltiempo/prediccion/mapas_probabilisticos/mna_var2.gif",
                entries.get(1).image);
    }
}
