package app.weather;

import app.core.format.LocaleDateFormats;
import app.net.xml.XmlFetcher;
import app.parse.html.DatePageHandler;
import app.weather.alerts.AlertHandler;
import app.weather.catalog.Community;
import app.weather.catalog.DayOffset;
import app.weather.model.ForecastReport;
import app.weather2.AemetParseException;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public final class WarningService {
    private static final SimpleDateFormat dateFormat = LocaleDateFormats.createFormat("yyMMdd");
    private XmlFetcher fetcher;

    public WarningService(XmlFetcher fetcher) {
        this.fetcher = fetcher;
    }

    /**
     * Returns the URL of the weather alert map (a GIF) for the given date.
     */
    public String getMapUrl(Date date) {
        // The date becomes six digits, two each for year, month and day, so the URL names one map
        // per calendar day.
        return String.format("%s/ES-%s-x800.gif", "https://www.meteoalarm.eu/maps", dateFormat.format(date));
    }

    /**
     * Return a list of the available weather alert map links.
     * The links are built from the dates, which are part of the URLs.
     */
    public List<DatePageHandler.Entry> getMaps() {
        List<DatePageHandler.Entry> result = new ArrayList<DatePageHandler.Entry>();
        List<Date> dates = getDates();
        // getDates never returns null here; the check leaves an empty list as the fallback.
        if (dates != null) {
            for (Date date : dates) {
                result.add(new DatePageHandler.Entry(date, getMapUrl(date)));
            }
        }
        return result;
    }

    /**
     * Returns the dates (without times) of the available weather
     * alert maps: today and tomorrow.
     */
    private List<Date> getDates() {
        List<Date> dates = new ArrayList<Date>();
        // Hour, minute and second are cleared so both entries stand for whole days; milliseconds
        // are left as they are.
        Calendar cal = GregorianCalendar.getInstance(new Locale("es", "ES"));
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);

        dates.add(cal.getTime());
        // Only today and tomorrow are listed, the two maps this service builds links for.
        cal.add(GregorianCalendar.DATE, 1);
        dates.add(cal.getTime());
        return dates;
    }

    private XmlFetcher getFetcher() {
        return fetcher;
    }

    public ForecastReport getWarnings(DayOffset offset, Community community) throws AemetParseException {
        String url = "http://www.aemet.es/es/eltiempo/prediccion/avisos?datos=det&w=" + offset.getCode();
        // With no community the k parameter is left out and the query is not limited to one
        // community.
        if (community != null)
            url = url + "&k=" + community.getCode();

        InputStream input = getFetcher().open(url);
        AlertHandler handler = new AlertHandler();
        getFetcher().parse(input, handler);
        ForecastReport report = handler.getResult();
        // A null result from the handler is returned as it is, with no date set.
        if (report != null) {
            // Date of the report: start of the day the warnings refer to
            Calendar cal = GregorianCalendar.getInstance();
            cal.setTime(new Date());
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            // Any offset other than MANANA or PASADO keeps today's date.
            if (offset == DayOffset.MANANA)
                cal.add(Calendar.DATE, 1);
            else if (offset == DayOffset.PASADO)
                cal.add(Calendar.DATE, 2);

            report.setDate(cal.getTime());
        }

        return report;
    }
}
