/*
 * Fetches marine and beach forecast pages and turns them into model objects. Each fetch opens a
 * URL through the shared XmlFetcher, passes the stream and a fresh parser to fetcher().parse, then
 * reads the parser's result. Marine forecasts take two hops: a listing page is parsed for XML
 * links, then the chosen relative link, prefixed with the site root, is fetched and parsed again.
 * The static URL builders only concatenate strings and fetch nothing.
 */
package app.weather;

import app.weather.model.Forecast;
import app.weather.model.MarineForecast;
import app.weather.model.ProvinceIndex;
import app.net.xml.XmlFetcher;
import app.weather2.AemetParseException;
import app.weather2.LinkCollector;
import app.weather2.SelectOptionsParser;
import app.weather2.SelectorFactory;
import app.weather.parser.beach.AlertTableHandler;
import app.weather.parser.beach.BeachBuilder;
import app.weather.parser.beach.BeachParser;
import app.parse.xml.InfoXmlHandler;
import app.parse.xml.WarningXmlHandler;

import java.io.InputStream;
import java.util.Collection;
import java.util.Map;

public final class ForecastClient {

    /**
     * Set once by the constructor, and no method here reassigns it.
     */
    private XmlFetcher fetcher;

    public ForecastClient(XmlFetcher fetcher) {
        this.fetcher = fetcher;
    }

    public static String maritimeUrl(String id) {
        return "http://www.aemet.es/es/eltiempo/prediccion/maritima?opc1=1&opc2=martot&opc3=1" + id;
    }

    /**
     * Yields the same address fetchBeach opens, so the two literals must change together.
     */
    public static String beachUrl(String id) {
        return "http://www.aemet.es/es/eltiempo/prediccion/playas/" + id;
    }

    /**
     * Returns every link that a LinkCollector built with "/xml", ".xml" and 2 gathers from the
     * opc1=1 listing; fetchFullMarineForecast then searches the collection by substring.
     */
    private Collection<String> fetchAreaLinks(String area) throws AemetParseException {
        String url = "http://www.aemet.es/es/eltiempo/prediccion/maritima?opc1=1&area=" + area;
        InputStream in = fetcher().open(url);
        LinkCollector parser = new LinkCollector("/xml", ".xml", 2);
        fetcher().parse(in, parser);
        return parser.getLinks();
    }

    /**
     * Uses the opc1=0 listing and keeps only the collector's first link; fetchMarineForecast
     * treats a null result as no forecast.
     */
    private String fetchAreaLink(String area) throws AemetParseException {
        String url = "http://www.aemet.es/es/eltiempo/prediccion/maritima?opc1=0&opc2=martot&opc3=1&area=" + area;
        InputStream in = fetcher().open(url);
        LinkCollector parser = new LinkCollector("/xml", ".xml");
        fetcher().parse(in, parser);
        return parser.getFirstLink();
    }

    public static String zoneUrl(String id) {
        return "http://www.aemet.es/es/eltiempo/prediccion/maritima?opc1=0&opc2=0&zona=" + id;
    }

    /**
     * The BeachParser comes from SelectorFactory, and BeachBuilder.build turns its raw result into
     * the Forecast.
     */
    public Forecast fetchBeach(String id) throws AemetParseException {
        String url = "http://www.aemet.es/es/eltiempo/prediccion/playas/" + id;
        InputStream in = fetcher().open(url);
        BeachParser parser = SelectorFactory.createBeachParser();
        fetcher().parse(in, parser);
        return BeachBuilder.build(parser.getResult());
    }

    public Map<String, String> fetchBeaches() throws AemetParseException {
        String url = "http://www.aemet.es/es/eltiempo/prediccion/playas";
        InputStream in = fetcher().open(url);
        SelectOptionsParser parser = SelectorFactory.createProvinciaSelector();
        fetcher().parse(in, parser);
        return parser.getOptions();
    }

    /**
     * Reads the coast selector; fetchMarineSummary downloads this same page again for the maritime
     * selector.
     */
    public Map<String, String> fetchMarineZones() throws AemetParseException {
        String url = "http://www.aemet.es/es/eltiempo/prediccion/maritima";
        InputStream in = fetcher().open(url);
        SelectOptionsParser parser = SelectorFactory.createCostaSelector();
        fetcher().parse(in, parser);
        return parser.getOptions();
    }

    public XmlFetcher fetcher() {
        return fetcher;
    }

    /**
     * Returns null when no link is found, otherwise whatever the handler built; unlike
     * fetchFullMarineForecast, it merges no warning feed.
     */
    public MarineForecast fetchMarineForecast(String zone) throws AemetParseException {
        String zoneLink = this.fetchAreaLink(zone);
        MarineForecast forecast = null;
        if (zoneLink != null) {
            InputStream in = fetcher().open("http://www.aemet.es/" + zoneLink);
            WarningXmlHandler parser = new WarningXmlHandler();
            fetcher().parse(in, parser);
            forecast = parser.getForecast();
        }
        return forecast;
    }

    public ProvinceIndex fetchBeachIndex(String province) throws AemetParseException {
        String url = "http://www.aemet.es/es/eltiempo/prediccion/playas?p=" + province;
        InputStream in = fetcher().open(url);
        AlertTableHandler parser = SelectorFactory.createBeachIndexHandler();
        fetcher().parse(in, parser);
        return parser.getResult();
    }

    /**
     * The link list is fetched once and searched twice. The "/WO" warnings are requested only
     * when a forecast was built, and go to the warning. A missing "/WO" link leaves the
     * warning as the "/FQ" feed set it.
     */
    public MarineForecast fetchFullMarineForecast(String zone) throws AemetParseException {
        Collection<String> links = this.fetchAreaLinks(zone);
        MarineForecast forecast = null;
        // When several links contain "/FQ", only the first in iteration order is used.
        String zoneLink = this.findLink(links, "/FQ");
        if (zoneLink != null) {
            InputStream in = fetcher().open("http://www.aemet.es/" + zoneLink);
            WarningXmlHandler parser = new WarningXmlHandler();
            fetcher().parse(in, parser);
            forecast = parser.getForecast();
        }
        // Checking the forecast rather than the link also skips the warning fetch when the "/FQ"
        // handler returned null.
        if (forecast != null) {
            String infoLink = this.findLink(links, "/WO");
            if (infoLink != null) {
                InputStream in = fetcher().open("http://www.aemet.es/" + infoLink);
                InfoXmlHandler parser = new InfoXmlHandler();
                fetcher().parse(in, parser);
                forecast.setWarning(parser.getInfo());
            }
        }
        return forecast;
    }

    /**
     * Returns the first link, in iteration order, that contains pattern as a substring, or null
     * when none does or the collection is empty.
     */
    private String findLink(Collection<String> links, String pattern) {
        String link = null;
        for (String l : links) {
            if (l.contains(pattern)) {
                link = l;
                break;
            }
        }
        return link;
    }

    public Map<String, String> fetchMarineSummary() throws AemetParseException {
        String url = "http://www.aemet.es/es/eltiempo/prediccion/maritima";
        InputStream in = fetcher().open(url);
        SelectOptionsParser parser = SelectorFactory.createMaritimaSelector();
        fetcher().parse(in, parser);
        return parser.getOptions();
    }
}
