/*
 * Fetches town and province forecasts. Town ids are cut down to their numeric tail to form XML
 * feed URLs, while province forecasts come from tabbed pages. Each fetch opens a URL through the
 * XmlFetcher, parses it with a handler, and throws AemetParseException when a required result is
 * missing.
 */
package app.weather;

import app.weather.model.TextPrediction;
import app.forecast.bulletin.Bulletin;
import app.forecast.bulletin.StringTable;
import app.net.xml.XmlFetcher;
import app.weather2.AemetParseException;
import app.weather2.SelectorFactory;
import app.weather.page.ForecastTabParser;
import app.forecast.xml.ForecastXmlHandler;
import app.forecast.xml.ForecastXmlHandler2;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public final class TownForecastClient {

    private XmlFetcher fetcher;

    public TownForecastClient(XmlFetcher fetcher) {
        this.fetcher = fetcher;
    }

    public static String townUrl(String id) {
        return "http://www.aemet.es/es/eltiempo/prediccion/municipios/" + id;
    }

    public XmlFetcher fetcher() {
        return fetcher;
    }

    public Bulletin fetchTownForecast(String id) throws AemetParseException {
        String url = dailyUrl(id);
        InputStream in = fetcher().open(url);
        ForecastXmlHandler2 parser = new ForecastXmlHandler2();
        fetcher().parse(in, parser);
        if (parser.getForecast() != null) {
            return parser.getForecast();
        } else {
            throw new AemetParseException("Sin datos para la localidad " + id);
        }
    }

    /**
     * Keeps the text after the last "-id", so "town-id28079" becomes "localidad_h_28079" under
     * municipios_h. Without "-id", lastIndexOf gives -1, so substring(2) drops the first two
     * characters.
     */
    public String hourlyUrl(String id) {
        id = "localidad_h_" + id.substring(id.lastIndexOf("-id") + 3);
        return "http://www.aemet.es/xml/municipios_h/" + id + ".xml";
    }

    /**
     * Uses the same extraction as hourlyUrl; for example, "town-id28079" becomes "localidad_28079"
     * under the daily feed path.
     */
    public String dailyUrl(String id) {
        id = "localidad_" + id.substring(id.lastIndexOf("-id") + 3);
        return "http://www.aemet.es/xml/municipios/" + id + ".xml";
    }

    public List<StringTable> fetchHourlyForecast(String id) throws AemetParseException {
        String url = hourlyUrl(id);
        InputStream in = fetcher().open(url);
        ForecastXmlHandler parser = new ForecastXmlHandler();
        fetcher().parse(in, parser);
        if (parser.getDays() != null) {
            return parser.getDays();
        } else {
            throw new AemetParseException("Sin datos para la localidad " + id);
        }
    }

    /**
     * The first tab (w=1) is required, and a missing result or day throws. With dual set, the same
     * parser is switched to tab 2 and reused on w=2, and its result is added only if it has a day,
     * so the list holds one or two entries.
     */
    public List<TextPrediction> fetchProvinceForecasts(String id, boolean dual) throws AemetParseException {
        List<TextPrediction> days = new ArrayList<TextPrediction>();
        String baseUrl = "http://www.aemet.es/es/eltiempo/prediccion/provincias?p=" + id;
        InputStream in = fetcher().open(baseUrl + "&w=1");
        ForecastTabParser parser = SelectorFactory.createForecastDay(1);
        fetcher().parse(in, parser);
        if (parser.getResult() != null && parser.getResult().getDay() != null) {
            days.add(parser.getResult());
        } else {
            throw new AemetParseException("Sin datos");
        }
        if (dual) {
            parser.setTabIndex(2);
            in = fetcher().open(baseUrl + "&w=2");
            fetcher().parse(in, parser);
            if (parser.getResult() != null && parser.getResult().getDay() != null) {
                days.add(parser.getResult());
            }
        }
        return days;
    }

}
