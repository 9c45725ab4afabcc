/*
 * Fetches weather pages through the injected XmlFetcher, parses them with handlers and builds
 * observation models from the results. Both observation methods follow the same path: build a page
 * URL from the station and page codes, open it, parse it with a station-info handler, then wrap
 * that info in a model. When asked to, they also open the CSV the page linked and attach the
 * parsed records. The UV lookup parses a single table page instead.
 */
package app.weather;

import app.net.xml.XmlFetcher;
import app.weather.model.DailyForecast;
import app.weather.model.HourlyForecast;
import app.weather.model.RegionIndex;
import app.weather.station.CsvRecordParser;
import app.weather.station.StationInfoHandler;
import app.weather.table.StationTableParser;
import app.weather2.AemetParseException;
import app.weather2.SelectorFactory;

import java.io.InputStream;

public final class ObservationService {
    private XmlFetcher fetcher;

    public ObservationService(XmlFetcher fetcher) {
        this.fetcher = fetcher;
    }

    /**
     * Delegates with retrieveDatasets set to true, so the linked CSV is also fetched whenever the
     * page provides one.
     */
    public HourlyForecast getObservation(String stationCode, String pageCode) throws AemetParseException {
        return getObservation(stationCode, pageCode, true);
    }

    public XmlFetcher getFetcher() {
        return fetcher;
    }

    /**
     * Returns the latest observation of a station and, if requested,
     * the data from its linked dataset.
     */
    public HourlyForecast getObservation(String stationCode, String pageCode, boolean retrieveDatasets) throws AemetParseException {
        String url = "http://www.aemet.es/es/eltiempo/observacion/ultimosdatos?k=" + stationCode + "&l=" + pageCode + "&datos=det";
        InputStream input = getFetcher().open(url);
        StationInfoHandler handler = SelectorFactory.createStationInfoHandler();
        // Parsing must finish before the handler's getters are read, because the station info and
        // CSV link are collected during the parse.
        getFetcher().parse(input, handler);
        HourlyForecast result = null;
        // A page that yields no station info makes the method return null, so callers must check
        // the result.
        if (handler.getStationInfo() != null) {
            result = new HourlyForecast(handler.getStationInfo());
            if (retrieveDatasets) {
                // The CSV is fetched only when the station has an update time and the page linked a
                // dataset. The link is appended after the host root, so it must be a path without
                // a leading slash.
                if (result.getLastUpdate() != null && handler.getCsvUrl() != null) {
                    InputStream csv = getFetcher().open("http://www.aemet.es/" + handler.getCsvUrl());
                    result.setObservations(CsvRecordParser.parseDataset(csv));
                }
            }
        }
        return result;
    }

    /**
     * Builds the same detailed-page address as getObservation but with w=0 appended; it only
     * returns the string and fetches nothing.
     */
    public static String buildObservationUrl(String stationCode, String pageCode) {
        return "http://www.aemet.es/es/eltiempo/observacion/ultimosdatos?k=" + stationCode + "&l=" + pageCode + "&datos=det&w=0";
    }

    /**
     * Returns the extended observation of a station (page with w=2).
     */
    public DailyForecast getExtendedObservation(String stationCode, String detailsPageCode) throws AemetParseException {
        return getExtendedObservation(stationCode, detailsPageCode, true);
    }

    /**
     * Follows getObservation step for step but requests the w=2 page, and parses the linked CSV as
     * daily summaries stored as the model's days.
     */
    public DailyForecast getExtendedObservation(String stationCode, String detailsPageCode, boolean retrieveDatasets) throws AemetParseException {
        String url = "http://www.aemet.es/es/eltiempo/observacion/ultimosdatos?k=" + stationCode + "&l=" + detailsPageCode
                + "&w=2&datos=det";
        InputStream input = getFetcher().open(url);
        StationInfoHandler handler = SelectorFactory.createStationInfoHandler();
        getFetcher().parse(input, handler);
        DailyForecast result = null;
        if (handler.getStationInfo() != null) {
            result = new DailyForecast(handler.getStationInfo());
            if (retrieveDatasets) {
                if (result.getLastUpdate() != null && handler.getCsvUrl() != null) {
                    InputStream csv = getFetcher().open("http://www.aemet.es/" + handler.getCsvUrl());
                    result.setDays(CsvRecordParser.parseDailySummaries(csv));
                }
            }
        }
        return result;
    }

    public static String getUvUrl() {
        return "http://www.aemet.es/es/eltiempo/observacion/radiacion/ultravioleta?datos=tabla";
    }

    /**
     * Parses with a StationTableParser rather than the station-info handler, and returns whatever
     * table the parser built once parsing has ended.
     */
    public RegionIndex getUvIndex() throws AemetParseException {
        StationTableParser handler = new StationTableParser();
        String url = getUvUrl();
        InputStream input = getFetcher().open(url);
        getFetcher().parse(input, handler);
        return handler.getTable();
    }
}
