package app.weather;

import app.core.format.LocaleDateFormats;
import app.net.xml.XmlFetcher;
import app.parse.html.DatePageHandler;
import app.parse.html.DatePageHandler.Entry;
import app.parse.html.ImageUrlFinder;
import app.parse.html.PeriodChecker;
import app.weather.catalog.Community;
import app.weather.catalog.ExtremeType;
import app.weather.catalog.ForecastDay;
import app.weather.catalog.ForecastVariable;
import app.weather.catalog.MapRegion;
import app.weather.catalog.MapZone;
import app.weather.catalog.ObservedVariable;
import app.weather.catalog.RadarImage;
import app.weather.catalog.SatelliteChannel;
import app.weather.catalog.StatisticType;
import app.weather.catalog.VerticalLevel;
import app.weather.catalog.WeatherVariable;
import app.weather2.AemetParseException;
import app.weather2.SelectOptionsParser;
import app.weather2.SelectorFactory;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Utility class that fetches the AEMET web pages for each image category,
 * parses them, and produces a list of {@link Entry}
 * objects (date + image URL) for the viewer.
 *
 * <p>Most image categories follow the same general pattern:
 * <ol>
 *   <li>Fetch the HTML page that lists images for a category.</li>
 *   <li>Parse it with a handler to extract image URLs or
 *       date-tagged entries.</li>
 *   <li>If an entry has no image URL, build the URL manually
 *       from its date and the file naming scheme.</li>
 * </ol>
 */
public final class AemetImageUrls {
    /** Date-time format for satellite/radar/lightning file names (yyyyMMddHHmm). */
    private static final SimpleDateFormat dateTimeFormat =
        LocaleDateFormats.createFormat("yyyyMMddHHmm");
    /** Date-only format for forecast file names (yyyyMMdd). */
    private static final SimpleDateFormat dateFormat =
        LocaleDateFormats.createFormat("yyyyMMdd");

    /**
     * CEPPM file codes used for the 12 run (before 08:30 and after 20:40).
     * Each pair is {lead-time code, file suffix code}.
     */
    private static final String[][] forecastHourCodes = {
        { "072", "2d3" },
        { "096", "2d4" },
        { "120", "2d5" },
        { "144", "2d6" }
    };

    /**
     * CEPPM file codes used for the 00 run (08:30 to 20:40).
     * Each pair is {lead-time code, file suffix code}.
     */
    private static final String[][] afternoonHourCodes = {
        { "060", "0c2" },
        { "084", "0c3" },
        { "108", "0c4" },
        { "132", "0c5" }
    };

    /** File-name suffixes for the 5 successive UV index forecast images. */
    private static final String[] uvSuffixes = {
        "_24.gif", "_48.gif", "_72.gif", "_96.gif", "_120.gif"
    };

    /** Cached hour offset added to image timestamps; 0 means not fetched yet. */
    private int hourOffset;
    private XmlFetcher fetcher;

    public AemetImageUrls(XmlFetcher fetcher) {
        this.fetcher = fetcher;
    }

    /**
     * Builds the URL of a single satellite image file.
     *
     * <p>AEMET names satellite files with a timestamp of the form
     * {@code yyyyMMddHHmm} followed by a channel-specific suffix.
     * The minutes are cleared and the {@link #hourOffset} is added.
     *
     * @param channel satellite channel; defaults to {@link SatelliteChannel#VISIBLE}
     * @param date    the base date/time of the image
     * @return full URL string for the corresponding AEMET satellite image
     */
    private String buildSatelliteUrl(SatelliteChannel channel, Date date) {
        if (channel == null) {
            channel = SatelliteChannel.VISIBLE;
        }
        // The Spanish locale sets only week rules; the calendar still uses the JVM default time
        // zone, and hourOffset is the only shift applied.
        Calendar cal = GregorianCalendar.getInstance(new Locale("es", "ES"));
        cal.setTime(date);
        cal.set(Calendar.MINUTE, 0);
        // The offset is fetched from PeriodChecker on first use and then shared by the satellite,
        // radar and lightning builders of this instance.
        if (hourOffset == 0) {
            hourOffset = PeriodChecker.hoursToUtc();
        }
        // Example with an offset of 2: 14:45 is cleared to 14:00, becomes 16:00, and the name is
        // yyyyMMdd + "1600" + channel image name.
        cal.add(Calendar.HOUR_OF_DAY, hourOffset);
        String ts = dateTimeFormat.format(cal.getTime());
        return "http://www.aemet.es/imagenes_d/eltiempo/observacion/satelite/" + ts + channel.getImageName();
    }

    private XmlFetcher getFetcher() {
        return fetcher;
    }

    /**
     * Returns the reference times (in 12-hour steps) used to build the
     * forecast map URLs.
     *
     * <p>Up to and including 12:00 the list starts at today's 00:00;
     * otherwise it starts at today's 12:00. From 12:00 on one more step
     * is added, and from 18:00 on another one.
     *
     * @return list of 3 or 4 reference {@link Date} objects
     */
    private List<Date> forecastMapTimes() {
        Calendar cal = GregorianCalendar.getInstance(new Locale("es", "ES"));
        cal.setTime(new Date());
        int currentHour = cal.get(Calendar.HOUR_OF_DAY);
        List<Date> times = new ArrayList<Date>();
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        // Worked counts: at 09:00 the list is today 00:00, 12:00 and tomorrow 00:00. At exactly
        // 12:00 it is those three plus tomorrow 12:00. At 15:00 it is today 12:00, tomorrow 00:00
        // and tomorrow 12:00. From 18:00 on it is those plus 00:00 of the day after.
        if (currentHour <= 12) {
            cal.set(Calendar.HOUR_OF_DAY, 0);
            times.add(cal.getTime());
        }
        cal.set(Calendar.HOUR_OF_DAY, 12);
        times.add(cal.getTime());
        // A 12-hour step past today's 12:00 lands on the next day's 00:00, so buildForecastUrl
        // gives that entry the next day's date and the "0012" suffix.
        cal.add(Calendar.HOUR_OF_DAY, 12);
        times.add(cal.getTime());
        if (currentHour >= 12) {
            cal.add(Calendar.HOUR_OF_DAY, 12);
            times.add(cal.getTime());
            if (currentHour >= 18) {
                cal.add(Calendar.HOUR_OF_DAY, 12);
                times.add(cal.getTime());
            }
        }
        return times;
    }

    /**
     * Fetches and parses the satellite image index page for the given channel,
     * then patches up any entries whose image URL wasn't found by the parser
     * by synthetically constructing the URL.
     */
    public List<Entry> getSatelliteImages(SatelliteChannel channel) throws AemetParseException {
        String urlStr;
        // Any other channel, null included, selects the "masas" page.
        if (channel == SatelliteChannel.INFRARROJA) {
            urlStr = "http://www.aemet.es/es/eltiempo/observacion/satelite/infra";
        } else if (channel == SatelliteChannel.VISIBLE) {
            urlStr = "http://www.aemet.es/es/eltiempo/observacion/satelite/visible";
        } else {
            urlStr = "http://www.aemet.es/es/eltiempo/observacion/satelite/masas";
        }
        List<Entry> entries = parseImageList(urlStr, "imagenes_d/eltiempo/observacion/satelite/");
        // parseImageList may return null, which is passed back unchanged. Only entries the parser
        // left without an image get a built URL, and the handler's list is changed in place.
        if (entries != null) {
            for (Entry entry : entries) {
                if (entry.image == null) {
                    entry.image = buildSatelliteUrl(channel, entry.date);
                }
            }
        }
        return entries;
    }

    /**
     * Builds forecast map entries for the reference times of
     * {@link #forecastMapTimes()} with synthetic image URLs. A null
     * {@code state} selects the map of Spain, otherwise the map of the
     * given regional community code.
     */
    public List<Entry> getForecastImages(String state) {
        List<Entry> entries = new ArrayList<Entry>();
        List<Date> times = forecastMapTimes();
        if (times != null) {
            for (Date time : times) {
                String url;
                if (state != null) {
                    url = buildForecastUrl(time, state);
                } else {
                    url = buildForecastUrl(time, null);
                }
                entries.add(new Entry(time, url));
            }
        }
        return entries;
    }

    public List<Entry> getRadarImages() throws AemetParseException {
        String urlStr = "http://www.aemet.es/es/eltiempo/observacion/radar";
        List<Entry> entries = parseImageList(urlStr, "imagenes_d/eltiempo/observacion/radar/");
        if (entries != null) {
            for (Entry entry : entries) {
                if (entry.image == null) {
                    entry.image = buildRadarUrl(entry.date);
                }
            }
        }
        return entries;
    }

    /**
     * Fetches the weather-radar selector page and returns the
     * available regional radars as a mapping {@code key -> label}.
     */
    public Map<String, String> getRadarMap() throws AemetParseException {
        String urlStr = "http://www.aemet.es/es/eltiempo/observacion/radar?w=1";
        InputStream in = getFetcher().open(urlStr);
        SelectOptionsParser handler = SelectorFactory.createRadarSelector();
        getFetcher().parse(in, handler);
        return handler.getOptions();
    }

    /** Returns the URL of the fixed satellite image of the given channel (default visible). */
    public String getSatelliteBaseUrl(SatelliteChannel channel) {
        return "http://www.aemet.es/imagenes_d/eltiempo/observacion/satelite/" +
            (channel != null ? channel : SatelliteChannel.VISIBLE).getNoDataImageName();
    }

    /**
     * Builds the URL for a national radar composite image at the
     * time of the given entry date. Minutes are rounded down to 0 or 30.
     */
    private String buildRadarUrl(Date entryDate) {
        Calendar cal = GregorianCalendar.getInstance(new Locale("es", "ES"));
        cal.setTime(entryDate);
        int minute = cal.get(Calendar.MINUTE);
        // Rounds down to the half hour: 14:47 becomes 14:30 and 14:12 becomes 14:00. Minutes 0 and
        // 30 are left as they are. The hour offset is added after rounding.
        if (minute > 30) {
            cal.set(Calendar.MINUTE, 30);
        } else if (minute > 0 && minute < 30) {
            cal.set(Calendar.MINUTE, 0);
        }
        if (hourOffset == 0) {
            hourOffset = PeriodChecker.hoursToUtc();
        }
        cal.add(Calendar.HOUR_OF_DAY, hourOffset);
        String ts = dateTimeFormat.format(cal.getTime());
        return "http://www.aemet.es/imagenes_d/eltiempo/observacion/radar/" + ts + "_r8pb.gif";
    }

    /**
     * Fetches the radar image page for a specific regional radar
     * and parses it. Falls back to synthesized URLs if the page doesn't
     * yield image URLs.
     */
    public List<Entry> getRadarImagesForZone(String zone) throws AemetParseException {
        String urlStr = "http://www.aemet.es/es/eltiempo/observacion/radar?w=1&p=" + zone;
        List<Entry> entries = parseImageList(urlStr, "imagenes_d/eltiempo/observacion/radar/");
        if (entries != null) {
            for (Entry entry : entries) {
                if (entry.image == null) {
                    entry.image = buildRadarZoneUrl(entry.date, zone);
                }
            }
        }
        return entries;
    }

    /**
     * Constructs the forecast map URL for a given date/hour without parsing
     * the AEMET index page. Ceuta and Melilla use the Andalusia map.
     */
    private String buildForecastUrl(Date date, String state) {
        Calendar cal = GregorianCalendar.getInstance(new Locale("es", "ES"));
        cal.setTime(date);
        cal.set(Calendar.MINUTE, 0);
        // Only hour 0 selects "0012". Any other hour, 12 included, selects "1224".
        String timeSuffix = cal.get(Calendar.HOUR_OF_DAY) == 0 ? "0012" : "1224";
        String imagesFolder;
        String fileCode;
        if (state == null) {
            imagesFolder = "espa/";
            fileCode = "_p01wesp";
        } else {
            // Only the file code changes for these two; the folder is "ccaa/" for every community.
            // Example: "ceu" at 12:00 gives ccaa/ + yyyyMMdd + "1224_p11wand0.jpg".
            if ("ceu".equals(state) || "mel".equals(state)) {
                state = "and";
            }
            imagesFolder = "ccaa/";
            fileCode = "_p11w" + state;
        }
        String imageUrl = "http://www.aemet.es/imagenes_d/eltiempo/prediccion/" + imagesFolder + dateFormat.format(cal.getTime()) +
            timeSuffix +
            fileCode +
            "0.jpg";
        return imageUrl;
    }

    /**
     * Constructs the synthesized radar URL for a regional radar,
     * with the minutes rounded down to a multiple of 10.
     */
    private String buildRadarZoneUrl(Date entryDate, String zone) {
        Calendar cal = GregorianCalendar.getInstance(new Locale("es", "ES"));
        cal.setTime(entryDate);
        // drop the last digit of the minutes
        int minutesBase = (cal.get(Calendar.MINUTE) / 10) * 10;
        cal.set(Calendar.MINUTE, minutesBase);
        if (hourOffset == 0) {
            hourOffset = PeriodChecker.hoursToUtc();
        }
        cal.add(Calendar.HOUR_OF_DAY, hourOffset);
        String ts = dateTimeFormat.format(cal.getTime());
        // The whole zone string goes between "_r8" and ".gif".
        String lastChar = zone;
        return "http://www.aemet.es/imagenes_d/eltiempo/observacion/radar/" + ts + "_r8" + lastChar + ".gif";
    }

    public List<Entry> getLightningImages(RadarImage sector) throws AemetParseException {
        String urlStr =
            sector == RadarImage.PENINSULA ?
            "http://www.aemet.es/es/eltiempo/observacion/rayos?w=0" :
            "http://www.aemet.es/es/eltiempo/observacion/rayos?w=1";
        List<Entry> entries = parseImageList(urlStr, "imagenes_d/eltiempo/observacion/rayos/");
        if (entries != null) {
            for (Entry entry : entries) {
                if (entry.image == null) {
                    entry.image = buildLightningUrl(sector, entry.date);
                }
            }
        }
        return entries;
    }

    public List<Entry> getUvImages(MapZone zone) {
        Calendar cal = GregorianCalendar.getInstance(new Locale("es", "ES"));
        cal.setTime(new Date());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        List<Date> dates = new ArrayList<Date>();
        dates.add(cal.getTime());
        // Five dates, today plus four days, match the five uvSuffixes by position: today gets
        // "_24.gif" and the fifth date gets "_120.gif".
        for (int i = 0; i < 4; i++) {
            cal.add(Calendar.DAY_OF_MONTH, 1);
            dates.add(cal.getTime());
        }
        List<Entry> entries = new ArrayList<Entry>(dates.size());
        for (int i = 0; i < dates.size(); i++) {
            Date date = dates.get(i);
            String image = buildUvUrl(zone, i);
            entries.add(new Entry(date, image));
        }
        return entries;
    }

    /** Returns the URL of the image shown when a regional radar is not available. */
    public String getZoneRadarUnavailableUrl(String zone) {
        return "http://www.aemet.es/imagenes_d/eltiempo/observacion/radar/r8" + zone + "_nodisp.gif";
    }

    private String buildUvUrl(MapZone zone, int index) {
        // Every zone other than PENINSULA, null included, gives "CAN".
        String part1 = zone == MapZone.PENINSULA ? "PEN" : "CAN";
        String part2;
        // An out-of-range index falls back to the first suffix instead of throwing.
        if (index >= 0 && index < uvSuffixes.length) {
            part2 = uvSuffixes[index];
        } else {
            part2 = uvSuffixes[0];
        }
        String fileName = "uvi_" + part1 + part2;
        String urlStr =
            "http://www.aemet.es/imagenes_d/eltiempo/prediccion/radiacionuv/" + fileName;
        return urlStr;
    }

    /**
     * Parses the HARMONIE/AROME weather-model page for a community
     * code and the given variable.
     */
    public List<Entry> getHarmonieCcaaImages(String ccaaCode, WeatherVariable variable) throws AemetParseException {
        String urlStr =
            "http://www.aemet.es/es/eltiempo/prediccion/modelosnumericos/harmonie_arome_ccaa?opc2=" + ccaaCode +
            "&opc3=" +
            variable.getShortCode();
        String url =
            "imagenes_d/eltiempo/prediccion/modelos_num/harmonie_arome_ccaa/";
        List<Entry> entries = parseImageList(urlStr, url);
        if (entries != null) {
            for (int i = 0; i < entries.size(); i++) {
                Entry entry = entries.get(i);
                if (entry.image == null) {
                    // An unknown community code leaves that entry's image null. The lookup runs
                    // again for each such entry.
                    Community community = Community.findByCode(ccaaCode);
                    if (community != null) {
                        entry.image = buildHarmonieCcaaUrl(i, community, variable);
                    }
                }
            }
        }
        return entries;
    }

    /**
     * Fetches the water-balance page and extracts the actual image file name.
     * Returns an empty string if not found.
     */
    private String buildWaterBalanceUrl(MapZone zone, ObservedVariable var) {
        String pageUrl = "http://www.aemet.es/es/serviciosclimaticos/vigilancia_clima/balancehidrico?opc1=" +
            zone.regionCode +
            "&opc2=" +
            var.code;
        String foundSuffix = null;
        // Only AemetParseException is caught. It is printed and the result becomes "", so the
        // caller still gets an entry, with an empty image. Other runtime exceptions propagate.
        try {
            InputStream in = getFetcher().open(pageUrl);
            ImageUrlFinder handler = new ImageUrlFinder("/imagenes_d/serviciosclimaticos/vigilancia_clima/balancehidrico/");
            getFetcher().parse(in, handler);
            foundSuffix = handler.getSuffix();
        } catch (AemetParseException e) {
            System.out.println("Parser exception: " + e.getMessage());
        }
        return foundSuffix == null ? "" : "http://www.aemet.es/imagenes_d/serviciosclimaticos/vigilancia_clima/balancehidrico/" + foundSuffix;
    }

    public List<Entry> getCeppmHemImages(String areaCode, VerticalLevel level) throws AemetParseException {
        String pageUrl =
            "http://www.aemet.es/es/eltiempo/prediccion/modelosnumericos/ceppm_areas_hem?opc2=" + areaCode +
            "&opc3=" +
            level.getLevelCode();
        String urlStr =
            "imagenes_d/eltiempo/prediccion/modelos_num/ceppm_areas_hem/";
        List<Entry> entries = parseImageList(pageUrl, urlStr);
        if (entries != null) {
            for (int i = 0; i < entries.size(); i++) {
                Entry entry = entries.get(i);
                if (entry.image == null) {
                    entry.image = buildCeppmUrl(areaCode, i, level);
                }
            }
        }
        return entries;
    }

    /** Returns a list of {@code number} consecutive daily dates starting from now. */
    private List<Date> buildDatesFromNow(int number) {
        List<Date> dates = new ArrayList<Date>();
        // Uses the default locale and keeps the current time of day, unlike buildDailyDates, which
        // starts at 00:00. A count below 1 still yields one date.
        Calendar cal = GregorianCalendar.getInstance();
        dates.add(cal.getTime());
        for (int i = 1; i < number; i++) {
            cal.add(Calendar.DAY_OF_YEAR, 1);
            dates.add(cal.getTime());
        }
        return dates;
    }

    public List<Entry> getAtlanticNorthImages(ForecastVariable fvar) throws AemetParseException {
        String urlStr =
            "http://www.aemet.es/es/eltiempo/prediccion/modelosnumericos/ceppm_atl_norte?opc2=" + fvar.getLevel() +
            "&opc3=" +
            fvar.getCode();
        String baseUrl =
            "imagenes_d/eltiempo/prediccion/modelos_num/ceppm_atl_norte/";
        return parseImageList(urlStr, baseUrl);
    }

    /**
     * Builds a lightning image URL for the given sector.
     */
    private String buildLightningUrl(RadarImage sector, Date date) {
        Calendar cal = GregorianCalendar.getInstance(new Locale("es", "ES"));
        cal.setTime(date);
        cal.set(Calendar.MINUTE, 0);
        if (hourOffset == 0) {
            hourOffset = PeriodChecker.hoursToUtc();
        }
        cal.add(Calendar.HOUR_OF_DAY, hourOffset);
        String timeSuffix = dateTimeFormat.format(cal.getTime());
        String urlSuffix = timeSuffix + sector.getImageName();
        String finalUrl =
            "http://www.aemet.es/imagenes_d/eltiempo/observacion/rayos/" +
            urlSuffix;
        return finalUrl;
    }

    /** Returns the URL of the fixed lightning image of the given sector. */
    public String getLightningBaseUrl(RadarImage sector) {
        return "http://www.aemet.es/imagenes_d/eltiempo/observacion/rayos/" + sector.getNoDataImageName();
    }

    /** Returns 2 daily forecast entries (today/tomorrow) for the wildfire-risk product. */
    public List<Entry> getFireRiskImages(MapZone zone) {
        List<Date> dates = buildDailyDates(2);
        List<Entry> entries = new ArrayList<Entry>(dates.size());
        for (int i = 0; i < dates.size(); i++) {
            Date date = dates.get(i);
            String image = buildFireUrl(zone, i);
            Entry entry = new Entry(date, image);
            entries.add(entry);
        }
        return entries;
    }

    private String buildFireUrl(MapZone zone, int index) {
        // Index 0 requests "hoy" and any other index requests "mna". Each call fetches a page, so
        // getFireRiskImages makes two requests.
        String pageUrl = "http://www.aemet.es/es/eltiempo/prediccion/incendios?dia=" + (index == 0 ? "hoy" : "mna") +
            "&zona=" +
            zone.regionCode;
        String foundSuffix = null;
        // On AemetParseException the URL is "" and the entry is kept.
        try {
            InputStream in = getFetcher().open(pageUrl);
            ImageUrlFinder handler = new ImageUrlFinder("/imagenes_d/eltiempo/prediccion/incendios/");
            getFetcher().parse(in, handler);
            foundSuffix = handler.getSuffix();
        } catch (AemetParseException e) {
            System.out.println("Parser exception: " + e.getMessage());
        }
        return foundSuffix == null ? "" : "http://www.aemet.es/imagenes_d/eltiempo/prediccion/incendios/" + foundSuffix;
    }

    /**
     * Fetches an HTML page at {@code urlStr}, parses it with {@link DatePageHandler},
     * and returns the list of date-image {@link Entry} pairs found.
     */
    private List<Entry> parseImageList(String urlStr, String base) throws AemetParseException {
        InputStream in = getFetcher().open(urlStr);
        DatePageHandler handler = new DatePageHandler("http://www.aemet.es/", base);
        getFetcher().parse(in, handler);
        return handler.getEntries();
    }

    /** Returns a list of {@code days} consecutive daily dates starting with today at 00:00. */
    private List<Date> buildDailyDates(int days) {
        Calendar cal = GregorianCalendar.getInstance(new Locale("es", "ES"));
        cal.setTime(new Date());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        List<Date> dates = new ArrayList<Date>();
        dates.add(cal.getTime());
        // A count below 1 still returns today's 00:00 as the only date.
        for (int i = 1; i < days; i++) {
            cal.add(Calendar.DATE, 1);
            dates.add(cal.getTime());
        }
        return dates;
    }

    public String getRadarUnavailableUrl() {
        return "http://www.aemet.es/imagenes_d/eltiempo/observacion/radar/r8pb_nodisp.gif";
    }

    /**
     * Fetches the community/region dropdown page and returns the available
     * regional codes (CCAA) as a mapping {@code code -> name}.
     */
    public Map<String, String> getCommunityMap() throws AemetParseException {
        String urlStr = "http://www.aemet.es/es/eltiempo/prediccion/comunidades/";
        InputStream in = getFetcher().open(urlStr);
        SelectOptionsParser handler = SelectorFactory.createCcaaSelector();
        getFetcher().parse(in, handler);
        return handler.getOptions();
    }

    /**
     * Parses the HARMONIE/AROME page for a map region and variable.
     */
    public List<Entry> getHarmonieImages(MapRegion region, WeatherVariable variable) throws AemetParseException {
        String urlStr =
            "http://www.aemet.es/es/eltiempo/prediccion/modelosnumericos/harmonie_arome?opc2=" + region.getMapCode() +
            "&opc3=" +
            variable.getShortCode();
        String url =
            "imagenes_d/eltiempo/prediccion/modelos_num/harmonie_arome/";
        List<Entry> entries = parseImageList(urlStr, url);
        if (entries != null) {
            for (int i = 0; i < entries.size(); i++) {
                Entry entry = entries.get(i);
                if (entry.image == null) {
                    entry.image = buildHarmonieUrl(i, region, variable);
                }
            }
        }
        return entries;
    }

    private String buildHarmonieUrl(int index, MapRegion region, WeatherVariable variable) {
        // Entry i of the national list maps to lead (i + 1) * 3 hours, so index 0 is 3 h and index
        // 3 is 12 h. This only holds if the parsed entries come in lead-time order.
        int leadHours = (index + 1) * 3;
        return buildModelUrl(leadHours,
                             region.getLayerCode(),
                             variable,
                             "http://www.aemet.es/imagenes_d/eltiempo/prediccion/modelos_num/harmonie_arome/");
    }

    private String buildHarmonieCcaaUrl(int index, Community ccaa, WeatherVariable variable) {
        // The regional list steps hourly from 3 h: index 0 is 3 h and index 5 is 8 h.
        int leadHours = index + 3;
        return buildModelUrl(leadHours,
                             ccaa.getShortCode(),
             variable,
             "http://www.aemet.es/imagenes_d/eltiempo/prediccion/modelos_num/harmonie_arome_ccaa/");
    }

    private String buildModelUrl(int leadTimeHours, String zonePrefix, WeatherVariable variable,
                                 String basePath) {
        Calendar cal = GregorianCalendar.getInstance(new Locale("es", "ES"));
        cal.setTime(new Date());
        // the model run depends on the current time of day
        String runTime;
        TimeWindow currentHour = new TimeWindow(cal);
        // Both ends of each window are inclusive and the branches are tried in order, so an exact
        // boundary such as 05:30 goes to the earlier window. At 05:30 that is yesterday's 18 run.
        // Seconds are ignored.
        if (currentHour.isBetween(0, 0, 5, 30)) {
            // The date moves back a day so the file date matches yesterday's 18 run and not
            // today's.
            cal.add(Calendar.DAY_OF_YEAR, -1); // start from yesterday
            runTime = "18";
        } else if (currentHour.isBetween(5, 30, 11, 10)) {
            runTime = "00";
        } else if (currentHour.isBetween(11, 10, 17, 10)) {
            runTime = "06";
        } else { // after 17:10
            runTime = "12";
        }
        // lead time padded to two digits
        String timePrefix = leadTimeHours < 10 ? "0" : "";
        String fileTimestamp = timePrefix + leadTimeHours;
        // Example: at 09:00 with lead 3 the name is basePath + today's yyyyMMdd + "00+003_ww_" +
        // image code + zone prefix + "0003.png". runTime.charAt(1) gives '8', '0', '6' or '2' for
        // the 18, 00, 06 and 12 runs.
        String modelUrl =
            basePath + dateFormat.format(cal.getTime()) + runTime + "+0" + fileTimestamp + "_ww_" + variable.getImageCode() +
            zonePrefix + runTime.charAt(1) + "0" + fileTimestamp + ".png";
        return modelUrl;
    }

    /**
     * Builds a CEPPM model image URL. Selects the appropriate time code from
     * {@link #forecastHourCodes} or {@link #afternoonHourCodes} based on the
     * current time of day.
     */
    private String buildCeppmUrl(String zonePrefix, int index, VerticalLevel level) {
        Calendar cal = GregorianCalendar.getInstance(new Locale("es", "ES"));
        cal.setTime(new Date());
        String runTime = "12";
        String timeCode;
        String rgbCode;
        // The code tables have four rows, so every index above 3 reuses the last lead time.
        if (index > 3) {
            index = 3;
        }
        TimeWindow currentHour = new TimeWindow(cal);
        // Inclusive windows tried in order: 08:30 itself still uses yesterday's 12 run, and 20:40
        // itself uses today's 00 run. After 20:40 today's 12 run uses the same codes as the
        // early-morning branch.
        if (currentHour.isBetween(0, 0, 8, 30)) {
            timeCode = forecastHourCodes[index][0];
            rgbCode = forecastHourCodes[index][1];
            cal.add(Calendar.DAY_OF_YEAR, -1); // start from yesterday
        } else if (currentHour.isBetween(8, 30, 20, 40)) {
            timeCode = afternoonHourCodes[index][0];
            rgbCode = afternoonHourCodes[index][1];
            runTime = "00";
        } else { // after 20:40
            timeCode = forecastHourCodes[index][0];
            rgbCode = forecastHourCodes[index][1];
        }
        // Example: at 10:00, index 0 gives today's yyyyMMdd + "00+060_ww_" + file code + zone
        // prefix + "0c2.gif". getCeppmHemImages passes the area code as zonePrefix.
        String modelUrl =
            "http://www.aemet.es/imagenes_d/eltiempo/prediccion/modelos_num/ceppm_areas_hem/" +
            dateFormat.format(cal.getTime()) + runTime + "+" + timeCode +
            "_ww_" + level.getFileCode() + zonePrefix + rgbCode + ".gif";
        return modelUrl;
    }

    public List<Entry> getWaterBalanceImages(MapZone zone, ObservedVariable variable) {
        List<Entry> entries = new ArrayList<Entry>(1);
        List<Date> dates = buildDailyDates(1);
        // One entry dated today; its URL is looked up by fetching a page and may be "".
        Entry entry1 = new Entry(dates.get(0), buildWaterBalanceUrl(zone, variable));
        entries.add(entry1);
        return entries;
    }

    public List<Entry> getProbabilityImages(MapZone zone, StatisticType varCode) {
        List<Entry> entries = new ArrayList<Entry>(3);
        List<Date> dates = buildDatesFromNow(3);
        // The three dates are paired in order with HOY, MANYANA and PASADO.
        Entry entry1 = new Entry(dates.get(0), buildProbabilityUrl(zone, varCode, ForecastDay.HOY));
        Entry entry2 = new Entry(dates.get(1), buildProbabilityUrl(zone, varCode, ForecastDay.MANYANA));
        Entry entry3 = new Entry(dates.get(2), buildProbabilityUrl(zone, varCode, ForecastDay.PASADO));
        entries.add(entry1);
        entries.add(entry2);
        entries.add(entry3);
        return entries;
    }

    public List<Entry> getTemperatureImages(MapZone zone, ExtremeType varCode) {
        List<Entry> entries = new ArrayList<Entry>(3);
        List<Date> dates = buildDatesFromNow(3);
        Entry entry1 = new Entry(dates.get(0), buildTemperatureUrl(zone, varCode, ForecastDay.HOY));
        Entry entry2 = new Entry(dates.get(1), buildTemperatureUrl(zone, varCode, ForecastDay.MANYANA));
        Entry entry3 = new Entry(dates.get(2), buildTemperatureUrl(zone, varCode, ForecastDay.PASADO));
        entries.add(entry1);
        entries.add(entry2);
        entries.add(entry3);
        return entries;
    }

    private String buildTemperatureUrl(MapZone zone, ExtremeType var, ForecastDay day) {
        String pageUrl = "http://www.aemet.es/es/eltiempo/prediccion/temperaturas?dia=" + day.code +
            "&zona=" +
            zone.regionCode +
            "&img=" + var.code;
        String foundSuffix = null;
        // On AemetParseException the URL is "" and the entry is kept.
        try {
            InputStream in = getFetcher().open(pageUrl);
            ImageUrlFinder handler = new ImageUrlFinder("/imagenes_d/eltiempo/prediccion/temperaturas/");
            getFetcher().parse(in, handler);
            foundSuffix = handler.getSuffix();
        } catch (AemetParseException e) {
            System.out.println("Parser exception: " + e.getMessage());
        }
        return foundSuffix == null ? "" : "http://www.aemet.es/imagenes_d/eltiempo/prediccion/temperaturas/" + foundSuffix;
    }

    private String buildProbabilityUrl(MapZone zone, StatisticType varCode, ForecastDay day) {
        String pageUrl =
            "http://www.aemet.es/es/eltiempo/prediccion/mapas_probabilisticos?f=probprecip&dia=" + day.code +
            "&zona=" +
            zone.regionCode +
            "&img=" + varCode.variableCode;
        String foundSuffix = null;
        // On AemetParseException the URL is "" and the entry is kept.
        try {
            InputStream in = getFetcher().open(pageUrl);
            ImageUrlFinder handler = new ImageUrlFinder("/imagenes_d/eltiempo/prediccion/mapas_probabilisticos/");
            getFetcher().parse(in, handler);
            foundSuffix = handler.getSuffix();
        } catch (AemetParseException e) {
            System.out.println("Parser exception: " + e.getMessage());
        }
        return foundSuffix == null ? "" : "http://www.aemet.es/imagenes_d/eltiempo/prediccion/mapas_probabilisticos/" + foundSuffix;
    }

    /**
     * Helper that encapsulates hour/minute values and provides a range-check.
     * Used by the model URL builders to select the model run hour.
     */
    private final class TimeWindow {
        final int hour;
        final int minute;

        TimeWindow(Calendar cal) {
            this.hour = cal.get(Calendar.HOUR_OF_DAY);
            this.minute = cal.get(Calendar.MINUTE);
        }

        boolean isBetween(int fromHour, int fromMinute, int toHour, int toMinute) {
            boolean result =
                (hour > fromHour || (hour == fromHour && minute >= fromMinute)) &&
                (hour < toHour || (hour == toHour && minute <= toMinute));
            return result;
        }
    }
}
