/*
 * Checks that WarningService turns a warnings page into a ForecastReport. Each province row under
 * a community header becomes one area, with its detail link and its warnings split into risk level
 * and phenomenon. Each test gives markup through page for the exact path the service requests,
 * then asks for one day offset and community.
 */
package app.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.weather.catalog.Community;
import app.weather.catalog.DayOffset;
import app.weather.model.ForecastArea;
import app.weather.model.ForecastReport;

import org.junit.Test;

public class WarningServiceTest extends SitePages {

    @Test
    public void warningsOfACommunityWithLevelAndPhenomenon() throws Exception {
        // The tomorrow request for Madrid uses day code mna and community code mad. A title such
        // as "Riesgo Importante. Nevadas" splits at the period into level and phenomenon.
        page("es/eltiempo/prediccion/avisos?datos=det&w=mna&k=mad", "<html><body>"
                + "<table class=\"tabla_datos_avisos\"><tbody>"
                + "<tr><th class=\"cabecera_ccaa\">Comunidad de Madrid</th></tr>"
                + "<tr><th id=\"provincia\"><a href=\"es/eltiempo/prediccion/avisos?p=28\">Madrid</a></th>"
                + "<td><div class=\"avisos_elementos\"><div title=\"Riesgo Importante. Nevadas\"></div>"
                + "<div title=\"Riesgo. Vientos\"></div></div></td></tr></tbody></table></body></html>");

        ForecastReport report = new WarningService(fetcher).getWarnings(DayOffset.MANANA, Community.COMUNIDAD_DE_MADRID);

        assertEquals(1, report.getAreas().size());
        ForecastArea area = report.getAreas().get(0);
        assertEquals("Comunidad de Madrid", area.getCommunity());
        assertEquals("Madrid", area.getProvince());
        // The relative href is resolved against the site root.
        assertEquals("http://www.aemet.es/es/eltiempo/prediccion/avisos?p=28", area.getDetailUrl());
        assertEquals(2, area.getDetails().size());
        assertEquals("Riesgo Importante", area.getDetails().get(0).getRiskLevel());
        assertEquals("Nevadas", area.getDetails().get(0).getPhenomenon());
        assertEquals("Vientos", area.getDetails().get(1).getPhenomenon());
        // For tomorrow the report date lies after the current time.
        assertTrue(report.getDate().getTime() > System.currentTimeMillis());
    }

    @Test
    public void noWarningsGivesNoArea() throws Exception {
        page("es/eltiempo/prediccion/avisos?datos=det&w=hoy&k=mad", "<html><body>"
                + "<table class=\"tabla_datos_avisos\"><tbody><tr><th class=\"cabecera_ccaa\">"
                + "No hay avisos meteorol\u00f3gicos.</th></tr>"
                + "<tr><th id=\"provincia\"><a href=\"x\">Madrid</a></th></tr></tbody></table></body></html>");

        ForecastReport report = new WarningService(fetcher).getWarnings(DayOffset.HOY, Community.COMUNIDAD_DE_MADRID);

        // A header saying there are no warnings yields no area, even though a province row follows
        // it.
        assertEquals(0, report.getAreas().size());
    }
}
