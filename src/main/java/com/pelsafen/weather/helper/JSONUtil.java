/*
 * Converts weather data between org.json objects and model objects in both directions, using the
 * JSON keys shown in each method. The public parse methods read warning reports, town panels,
 * daily bulletins, station observations, station summaries and alert bulletins; each creates its
 * root object and hands nested arrays and objects to private helpers. Helpers that declare
 * JSONException let it rise to the public parser, which logs it through AppLogger and returns
 * null, while the alert-zone, forecast-text and thermal-sensation helpers catch their own errors
 * and return null. Optional keys are guarded with has() and left unset when absent; required keys
 * are read directly and throw when missing. The toJson methods mirror the parsers key for key,
 * skip null fields and write the keys that the matching parser requires.
 */
package com.pelsafen.weather.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.core.format.AppLogger;
import app.forecast.bulletin.Bulletin;
import app.forecast.bulletin.Cell;
import app.forecast.bulletin.Forecast;
import app.forecast.bulletin.ForecastItem;
import app.forecast.bulletin.ForecastText;
import app.forecast.bulletin.Grid;
import app.forecast.bulletin.LabelMeasurement;
import app.forecast.bulletin.Marker2;
import app.forecast.bulletin.NumericMeasurement;
import app.forecast.bulletin.Panel;
import app.forecast.readings.AlertSubzone;
import app.forecast.readings.Period;
import app.forecast.readings.Reading;
import app.forecast.readings.Series;
import app.weather.model.DailyForecast;
import app.weather.model.DailySummary;
import app.weather.model.ForecastArea;
import app.weather.model.ForecastReport;
import app.weather.model.HourlyForecast;
import app.weather.model.MarineForecast;
import app.weather.model.WeatherDetail;
import app.weather.model.WeatherObservation;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class that converts weather data between JSONObject and model objects.
 *  
 */
public final class JSONUtil {
    
    /** 
     * Tag for log messages. 
     */
    private static final String TAG = "JSONUtil";
    /**
     * Key shared by the observation and daily-summary readers and writers; the numbered variants
     * "precipitacion1" to "precipitacion4" are spelled out separately in parseDailySummary and
     * dailySummaryToJson.
     */
    private static final String PRECIPITACION = "precipitacion";
    
    /**
     * Builds a ForecastReport from the root object. "fecha" is optional and read as milliseconds
     * since the epoch, as java.util.Date expects. "avisos" is required: if it is missing, or any
     * entry fails in parseWarningRegion or parseWarningDetail, the JSONException reaches the catch
     * below and the result is null rather than a report with some areas.
     */
    public static ForecastReport parseWarningReport(final JSONObject jobject) {
        ForecastReport warningReport = null;
        try {
            warningReport = new ForecastReport();
            if (jobject.has("fecha")) {
                Date date = new Date(jobject.getLong("fecha"));
                warningReport.setDate(date);
            }
            
            JSONArray avisos = jobject.getJSONArray("avisos");
            List<ForecastArea> areas = new ArrayList<>();
            for (int i = 0; i < avisos.length(); i++) {
                JSONObject aviso = avisos.getJSONObject(i);
                // Areas keep the order of the JSON array, and each one is parsed fully, details
                // included, before the next entry is read.
                ForecastArea warningRegion = parseWarningRegion(aviso); 
                areas.add(warningRegion);
            }
            warningReport.setAreas(areas);
        } catch (JSONException e) {
            AppLogger.getInstance().error(TAG, e);
            // Drops the partly built report, so a caller gets either null or a report in which
            // every area was parsed.
            warningReport = null;
        }
        return warningReport;
    }
    
    /**
     * Copies the five optional string fields of one warning detail; an absent key leaves that
     * property as the WeatherDetail constructor set it. It has no catch, so any exception travels
     * through parseWarningRegion to parseWarningReport.
     */
    private static WeatherDetail parseWarningDetail(final JSONObject javiso)
            throws JSONException {
        WeatherDetail detail = new WeatherDetail();
        if (javiso.has("ambito")) {
            detail.setScope(javiso.getString("ambito"));
        }
        if (javiso.has("comienzo")) {
            detail.setStart(javiso.getString("comienzo"));
        }
        if (javiso.has("finalizacion")) {
            detail.setEnd(javiso.getString("finalizacion"));
        }
        if (javiso.has("fenomeno")) {
            detail.setPhenomenon(javiso.getString("fenomeno"));
        }
        if (javiso.has("riesgo")) {
            detail.setRiskLevel(javiso.getString("riesgo"));
        }
        return detail;
    }
    
    /**
     * Reads one entry of "avisos". Community, province and detail URL are optional, and the
     * details list is set even when "detalles" is absent, as an empty list. weatherDetailToJson
     * and alertZonesToJson write these same keys back.
     */
    private static ForecastArea parseWarningRegion(final JSONObject javiso)
            throws JSONException {
        ForecastArea warningRegion = new ForecastArea();
        if (javiso.has("comunidad")) { 
            warningRegion.setCommunity(javiso.getString("comunidad"));
        }
        if (javiso.has("provincia")) {
            warningRegion.setProvince(javiso.getString("provincia"));
        }
        if (javiso.has("urlDetalle")) {
            warningRegion.setDetailUrl(javiso.getString("urlDetalle"));
        }
        
        List<WeatherDetail> details = new ArrayList<>();
        if (javiso.has("detalles")) {
            JSONArray jdetails = javiso.getJSONArray("detalles");
            for (int j = 0; j < jdetails.length(); j++) {
                JSONObject jdetail = jdetails.getJSONObject(j);
                WeatherDetail warningDetail = parseWarningDetail(jdetail);
                details.add(warningDetail);
            }
        }
        warningRegion.setDetails(details);
        return warningRegion;
    }
    
    /**
     * Builds a Panel from a town forecast. "conNieve" is the only required key: getBoolean throws
     * when it is absent and the panel becomes null. The three lists are optional and each is set
     * as an empty list when its key is missing. An array element that is not an object makes
     * getJSONObject throw and voids the panel, whereas an element that fails inside
     * parseForecastText or parseThermalSensation is stored as a null entry, because those helpers
     * catch their own errors.
     */
    public static Panel parseTownForecast(final JSONObject jobject) {
        Panel forecast = null;
        try {
            forecast = new Panel();
            // The snow flag is kept through setVisible; panelToJson reads it back with isVisible
            // and writes it under the same key.
            forecast.setVisible(jobject.getBoolean("conNieve"));
            // Unlike the flag, the snow text is optional and stays unset when the key is missing.
            if (jobject.has("nieve")) {
                forecast.setSnowText(jobject.getString("nieve"));
            }
            List<ForecastText> predictions = new ArrayList<>();
            if (jobject.has("prediccion")) {
                JSONArray jpredictions = jobject.getJSONArray("prediccion");
                for (int i = 0; i < jpredictions.length(); i++) {
                    JSONObject jprediction = jpredictions.getJSONObject(i);
                    ForecastText prediction = parseForecastText(jprediction);
                    predictions.add(prediction);
                }
            }
            // Entries of "prediccion" become the primary layers and, below, "atmosfera" the
            // secondary layers; panelToJson writes them back with the same pairing.
            forecast.setPrimaryLayers(predictions);
            
            List<ForecastText> atmosphere = new ArrayList<>();
            if (jobject.has("atmosfera")) {
                JSONArray jpredictions = jobject.getJSONArray("atmosfera");
                for (int i = 0; i < jpredictions.length(); i++) {
                    JSONObject jprediction = jpredictions.getJSONObject(i);
                    ForecastText prediction = parseForecastText(jprediction);
                    atmosphere.add(prediction);
                }
            }
            forecast.setSecondaryLayers(atmosphere);
            // Thermal sensation entries are stored as the panel's markers and written back under
            // "sensacion".
            List<Marker2> sensations = new ArrayList<>();
            if (jobject.has("sensacion")) {
                JSONArray jpredictions = jobject.getJSONArray("sensacion");
                for (int i = 0; i < jpredictions.length(); i++) {
                    JSONObject jprediction = jpredictions.getJSONObject(i);
                    Marker2 sensation = parseThermalSensation(jprediction);
                    sensations.add(sensation);
                }
            }
            forecast.setMarkers(sensations);
        } catch (JSONException e) {
            AppLogger.getInstance().error(TAG, e);
            forecast = null;
        }
        return forecast;
    }
    
    /**
     * Public and self-contained: it catches its own JSONException and returns null instead of
     * throwing, so a caller looping over an array must expect null elements. Both keys are
     * optional, so an empty object gives a ForecastText with neither header nor text set.
     */
    public static ForecastText parseForecastText(final JSONObject jobject) {
        ForecastText forecastText = null;
        try {
            forecastText = new ForecastText();
            if (jobject.has("cabecera")) {
                forecastText.setHeader(jobject.getString("cabecera"));
            }
            if (jobject.has("texto")) {
                forecastText.setText(jobject.getString("texto"));
            }
        } catch (JSONException e) {
            AppLogger.getInstance().error(TAG, e);
            forecastText = null;
        }
        return forecastText;
    }

    /**
     * Reads six optional fields: name, altitude, minimum and maximum, plus the thermal-sensation
     * minimum from "stminima" and maximum from "stmaxima". All six are kept as strings, not
     * numbers. Like parseForecastText, it returns null on a JSONException rather than throwing.
     */
    public static Marker2 parseThermalSensation(final JSONObject jobject) {
        Marker2 thermalSensation = null;
        try {
            thermalSensation = new Marker2();
            if (jobject.has("nombre")) {
                thermalSensation.setName(jobject.getString("nombre"));
            }
            if (jobject.has("altitud")) {
                thermalSensation.setAltitude(jobject.getString("altitud"));
            }
            if (jobject.has("minima")) {
                thermalSensation.setMinimum(jobject.getString("minima"));
            }
            if (jobject.has("stminima")) {
                thermalSensation.setMinimumThermalSensation(jobject.getString("stminima"));
            }
            if (jobject.has("maxima")) {
                thermalSensation.setMaximum(jobject.getString("maxima"));
            }
            if (jobject.has("stmaxima")) {
                thermalSensation.setMaximumThermalSensation(jobject.getString("stmaxima"));
            }
        } catch (JSONException e) {
            AppLogger.getInstance().error(TAG, e);
            thermalSensation = null;
        }
        return thermalSensation;
    }
    
    /**
     * "hora" is required. A cell without it throws JSONException, which is not caught here, in
     * parseGrid or in parseForecastDay. parseDailyForecast then returns null for the
     * whole bulletin.
     */
    private static Cell parseHourlyValue(final JSONObject jobject) 
            throws JSONException {
        Cell hourlyWeather = new Cell();
        hourlyWeather.setHour(jobject.getInt("hora"));
        if (jobject.has("valor")) {
            hourlyWeather.setValue(jobject.getString("valor"));
        }
        return hourlyWeather;
    }
    
    /**
     * Builds one Forecast from an entry of "dias". Every key here is optional: the five period
     * lists are set even when their key is absent, as empty lists, while the three grids are set
     * only when present. It has no catch, so a failure in any list element or grid, for example a
     * grid without "maxima", leaves this method and reaches parseDailyForecast.
     */
    private static Forecast parseForecastDay(final JSONObject jday) 
            throws JSONException {
        
        Forecast day = new Forecast();
        // Here "fecha" is kept as a string title, unlike the epoch-millisecond "fecha" read by the
        // warning and observation parsers.
        if (jday.has("fecha")) {
            day.setTitle(jday.getString("fecha"));
        }
        if (jday.has("ultraVioletaMaxima")) {
            day.setMaxUvIndex(jday.getString("ultraVioletaMaxima"));
        }
        
        // The list named morning holds the precipitation-probability periods; each entry gets its
        // "periodo" and "valor" through fillPeriodValue.
        List<ForecastItem> morning = new ArrayList<>();
        if (jday.has("probPrecipitacionLst")) {
            JSONArray jmorning = jday.getJSONArray("probPrecipitacionLst");
            for (int i = 0; i < jmorning.length(); i++) {
                ForecastItem weatherPeriod = new ForecastItem();
                weatherPeriod = fillPeriodValue(weatherPeriod
                        , jmorning.getJSONObject(i));
                morning.add(weatherPeriod);
            }
        }
        
        day.setPrecipitationProbabilities(morning);
        
        // The list named afternoon holds the snow-level periods read from "cotaNieveProvLst".
        List<ForecastItem> afternoon = new ArrayList<>();
        if (jday.has("cotaNieveProvLst")) {
            JSONArray jafternoon = jday.getJSONArray("cotaNieveProvLst");
            for (int i = 0; i < jafternoon.length(); i++) {
                ForecastItem weatherPeriod = new ForecastItem();
                weatherPeriod = fillPeriodValue(weatherPeriod
                        , jafternoon.getJSONObject(i));
                afternoon.add(weatherPeriod);
            }
        }
        day.setSnowLevels(afternoon);
        
        // Sky states become LabelMeasurement objects that carry period and value plus the
        // "descripcion" label, and are stored as the day's text items.
        List<LabelMeasurement> skyState = new ArrayList<>();
        if (jday.has("estadoCieloLst")) {
            JSONArray jskyState = jday.getJSONArray("estadoCieloLst");
            for (int i = 0; i < jskyState.length(); i++) {
                LabelMeasurement state = parseSkyState(jskyState.getJSONObject(i));
                skyState.add(state);
            }
        }
        day.setTextItems(skyState);
        
        // Wind entries become NumericMeasurement objects with an integer speed and are stored as
        // the numeric items; forecastDayToJson writes them back under "vientoLst".
        List<NumericMeasurement> wind = new ArrayList<>();
        if (jday.has("vientoLst")) {
            JSONArray jwind = jday.getJSONArray("vientoLst");
            for (int i = 0; i < jwind.length(); i++) {
                NumericMeasurement windState = parseWindState(jwind.getJSONObject(i));
                wind.add(windState);
            }
        }
        day.setNumericItems(wind);
        
        // Gust periods use the plain ForecastItem shape, like the precipitation and snow lists.
        List<ForecastItem> gustWind = new ArrayList<>();
        if (jday.has("rachaMaxLst")) {
            JSONArray jwind = jday.getJSONArray("rachaMaxLst");
            for (int i = 0; i < jwind.length(); i++) {
                ForecastItem weatherPeriod = new ForecastItem();
                weatherPeriod = fillPeriodValue(weatherPeriod
                        , jwind.getJSONObject(i));
                gustWind.add(weatherPeriod);
            }
        }
        day.setMaxGusts(gustWind);
        
        // Each grid goes through parseGrid, which needs "maxima", "minima" and "datoLst"; a grid
        // missing any of them throws out of this method.
        if (jday.has("temperatura")) {
            Grid grid = parseGrid(jday.getJSONObject("temperatura"));
            day.setTemperatureGrid(grid);
        }
        
        if (jday.has("humedadRelativa")) {
            Grid grid = parseGrid(jday.getJSONObject("humedadRelativa"));
            day.setHumidityGrid(grid);
        }
        
        if (jday.has("sensTermica")) {
            Grid grid = parseGrid(jday.getJSONObject("sensTermica"));
            day.setThermalSensationGrid(grid);
        }
        
        return day;
    }

    /**
     * Fills the given item in place and returns that same instance, which lets parseSkyState and
     * parseWindState pass in a subclass and cast the result back. Both "periodo" and "valor" are
     * optional strings, and an absent key leaves the field untouched.
     */
    private static ForecastItem fillPeriodValue(final ForecastItem period,
            final JSONObject jperiod) throws JSONException {
        ForecastItem weatherPeriod = period;
        if (jperiod.has("periodo")) {
            weatherPeriod.setPeriod(jperiod.getString("periodo"));
        }
        if (jperiod.has("valor")) {
            weatherPeriod.setValue(jperiod.getString("valor"));
        }
        return weatherPeriod;
    }

    private static LabelMeasurement parseSkyState(final JSONObject jperiod)
            throws JSONException {
        // The cast succeeds because fillPeriodValue returns the very LabelMeasurement it received.
        LabelMeasurement skyState = (LabelMeasurement) fillPeriodValue(
                new LabelMeasurement(), jperiod);
        if (jperiod.has("descripcion")) {
            skyState.setLabel(jperiod.getString("descripcion"));
        }
        return skyState;
    }

    private static NumericMeasurement parseWindState(final JSONObject jperiod)
            throws JSONException {
        // Same pattern as parseSkyState: the NumericMeasurement instance passed in is the one
        // returned, so the cast holds.
        NumericMeasurement windState = (NumericMeasurement) fillPeriodValue(
                new NumericMeasurement(), jperiod);
        if (jperiod.has("velocidad")) {
            // getInt throws when "velocidad" holds a value that cannot be turned into a number,
            // and that exception rises through parseForecastDay.
            windState.setSpeed(jperiod.getInt("velocidad"));
        }
        return windState;
    }
    
    /**
     * Reads a grid with its hourly cells. Unlike the list readers, all three keys are required and
     * none is guarded by has(); for example {"maxima":20,"datoLst":[]} throws when "minima" is
     * read. Cells keep the order of the array.
     */
    private static Grid parseGrid(final JSONObject jgrid)
            throws JSONException {
        Grid grid = new Grid();
        // Both bounds are read with getInt, so a JSON value of 21.5 is stored as 21.
        grid.setMaximum(jgrid.getInt("maxima"));
        grid.setMinimum(jgrid.getInt("minima"));
        List<Cell> hourlyValues = new ArrayList<>();
        JSONArray jhourlyValues = jgrid.getJSONArray("datoLst");
        for (int i = 0; i < jhourlyValues.length(); i++) {
            Cell hourlyValue = parseHourlyValue(jhourlyValues.getJSONObject(i));
            hourlyValues.add(hourlyValue);
        }
        grid.setCells(hourlyValues);
        return grid;
    }
    
    /**
     * Entry point for a daily bulletin. "elaborado" (epoch milliseconds), "nombre", "provincia"
     * and "dias" are required and read without has(), so a missing one nulls the result. Days keep
     * the array order. forecastToJson writes these same four keys, so a bulletin it produced can
     * be read back here.
     */
    public static Bulletin parseDailyForecast(final JSONObject jobject) {
        Bulletin forecast = null;
        try {
            forecast = new Bulletin();
            Date date = new Date(jobject.getLong("elaborado"));
            forecast.setDate(date);
            forecast.setTownName(jobject.getString("nombre"));
            forecast.setProvince(jobject.getString("provincia"));
            JSONArray jdays = jobject.getJSONArray("dias");
            List<Forecast> days = new ArrayList<>();
            for (int i = 0; i < jdays.length(); i++) {
                Forecast day = parseForecastDay(jdays.getJSONObject(i));
                days.add(day);
            }
            forecast.setForecasts(days);
        } catch (JSONException e) {
            AppLogger.getInstance().error(TAG, e);
            forecast = null;
        }
        return forecast;
    }
    
    /**
     * Reads a station's recent observations. The header keys "actualizado", "altitud", "latitud"
     * and "longitud" and the "listaDatos" array are required; altitude is read as a string while
     * latitude and longitude are read as doubles. A JSONException from the header or from any
     * parseObservation call yields null.
     */
    public static HourlyForecast parseStationObservations(final JSONObject jobject) {
        HourlyForecast observations = null;
        try {
            observations = new HourlyForecast();
            observations.setLastUpdate(jobject.getString("actualizado"));
            observations.setAltitude(jobject.getString("altitud"));
            observations.setLatitude(jobject.getDouble("latitud"));
            observations.setLongitude(jobject.getDouble("longitud"));
            
            JSONArray jobservations = jobject.getJSONArray("listaDatos");
            List<WeatherObservation> stationObservations = new ArrayList<>();
            for (int i = 0; i < jobservations.length(); i++) {
                WeatherObservation observation = parseObservation(jobservations.getJSONObject(i));
                stationObservations.add(observation);
            }
            observations.setObservations(stationObservations);
        } catch (JSONException e) {
            AppLogger.getInstance().error(TAG, e);
            observations = null;
        }
        return observations;
    }
    
    /**
     * Every field of an observation is optional, so an entry that omits a measurement leaves that
     * property unset instead of failing the whole list. Wind speed, gust speed and humidity are
     * read as integers; temperature, precipitation, pressure and tendency as doubles; "fecha" is
     * epoch milliseconds.
     */
    private static WeatherObservation parseObservation(final JSONObject jobject)
            throws JSONException {
        WeatherObservation observation = new WeatherObservation();
        if (jobject.has("fecha")) {
            Date date = new Date(jobject.getLong("fecha"));
            observation.setDate(date);
        }
        if (jobject.has("temperatura")) {
            observation.setTemperature(jobject.getDouble("temperatura"));
        }
        if (jobject.has("velocidadViento")) {
            // getInt drops the fraction of a numeric value, so a wind speed of 12.7 is stored as
            // 12.
            observation.setWindSpeed(jobject.getInt("velocidadViento"));
        }
        if (jobject.has("direccionViento")) {
            observation.setWindDirection(jobject.getString("direccionViento"));
        }
        if (jobject.has("velocidadRacha")) {
            observation.setGustSpeed(jobject.getInt("velocidadRacha"));
        }
        if (jobject.has("direccionRacha")) {
            observation.setGustDirection(jobject.getString("direccionRacha"));
        }
        if (jobject.has(PRECIPITACION)) {
            observation.setPrecipitation(jobject.getDouble(PRECIPITACION));
        }
        if (jobject.has("presion")) {
            observation.setPressure(jobject.getDouble("presion"));
        }
        if (jobject.has("tendencia")) {
            observation.setTendency(jobject.getDouble("tendencia"));
        }
        if (jobject.has("humedad")) {
            observation.setHumidity(jobject.getInt("humedad"));
        }
        return observation;
    }
    
    /**
     * Same header handling as parseStationObservations, but the per-day list comes from
     * "listaDatosResumen" and each entry becomes a DailySummary; stationSummaryToJson writes the
     * same keys.
     */
    public static DailyForecast parseStationSummary(final JSONObject jobject) {
        DailyForecast observationSummary = null;
        try {
            observationSummary = new DailyForecast();
            observationSummary.setLastUpdate(jobject.getString("actualizado"));
            observationSummary.setAltitude(jobject.getString("altitud"));
            observationSummary.setLatitude(jobject.getDouble("latitud"));
            observationSummary.setLongitude(jobject.getDouble("longitud"));
            
            JSONArray jobservations = jobject.getJSONArray("listaDatosResumen");
            List<DailySummary> stationObservations = new ArrayList<>();
            for (int i = 0; i < jobservations.length(); i++) {
                DailySummary observation = parseDailySummary(jobservations.getJSONObject(i));
                stationObservations.add(observation);
            }
            observationSummary.setDays(stationObservations);
        } catch (JSONException e) {
            AppLogger.getInstance().error(TAG, e);
            observationSummary = null;
        }
        return observationSummary;
    }
    
    /**
     * All fifteen fields are optional. The five precipitation values and the minimum, maximum and
     * mean temperatures are read as doubles, maximum speed and maximum gust as integers, and the
     * four "hora" fields as strings; "fecha" is epoch milliseconds.
     */
    private static DailySummary parseDailySummary(final JSONObject jobject)
            throws JSONException {
        DailySummary observation = new DailySummary();
        if (jobject.has("fecha")) {
            Date date = new Date(jobject.getLong("fecha"));
            observation.setDate(date);
        }
        if (jobject.has(PRECIPITACION)) {
            observation.setPrecipitation(jobject.getDouble(PRECIPITACION));
        }
        if (jobject.has("precipitacion1")) {
            observation.setPrecipitation1(jobject.getDouble("precipitacion1"));
        }
        if (jobject.has("precipitacion2")) {
            observation.setPrecipitation2(jobject.getDouble("precipitacion2"));
        }
        if (jobject.has("precipitacion3")) {
            observation.setPrecipitation3(jobject.getDouble("precipitacion3"));
        }
        if (jobject.has("precipitacion4")) {
            observation.setPrecipitation4(jobject.getDouble("precipitacion4"));
        }
        if (jobject.has("velocidadMaxima")) {
            observation.setMaxSpeed(jobject.getInt("velocidadMaxima"));
        }
        if (jobject.has("horaVelocidadMaxima")) {
            observation.setMaxSpeedTime(jobject.getString("horaVelocidadMaxima"));
        }
        if (jobject.has("rachaMaxima")) {
            observation.setMaxGust(jobject.getInt("rachaMaxima"));
        }
        if (jobject.has("horaRachaMaxima")) {
            observation.setMaxGustTime(jobject.getString("horaRachaMaxima"));
        }
        if (jobject.has("temperaturaMinima")) {
            observation.setMinTemperature(jobject.getDouble("temperaturaMinima"));
        }
        if (jobject.has("temperaturaMaxima")) {
            observation.setMaxTemperature(jobject.getDouble("temperaturaMaxima"));
        }
        if (jobject.has("temperaturaMedia")) {
            observation.setMeanTemperature(jobject.getDouble("temperaturaMedia"));
        }
        if (jobject.has("horaTemperaturaMinima")) {
            observation.setMinTemperatureTime(jobject.getString("horaTemperaturaMinima"));
        }
        if (jobject.has("horaTemperaturaMaxima")) {
            observation.setMaxTemperatureTime(jobject.getString("horaTemperaturaMaxima"));
        }
        return observation;
    }
    
    /**
     * Reads the prediction block of an alert bulletin into a Period. It catches Exception, not
     * only JSONException, and returns null instead of throwing, so parseAlertBulletin gets no
     * exception from it. "inicio" and "fin" are optional longs, and the zone list is set even when
     * "zonas" is absent.
     */
    private static Period parseAlertZones(final JSONObject jobject) {
        Period alertZone = null;
        try {
            alertZone = new Period();
            // "fin" fills the end of the period through setTo and "inicio" its start through
            // setFrom; periodToJson writes them back under the same keys.
            if (jobject.has("fin")) {
                alertZone.setTo(jobject.getLong("fin"));
            }
            if (jobject.has("inicio")) {
                alertZone.setFrom(jobject.getLong("inicio"));
            }
            List<Series> series = new ArrayList<>();
            if (jobject.has("zonas")) {
                JSONArray jseries = jobject.getJSONArray("zonas");
                for (int i = 0; i < jseries.length(); i++) {
                    JSONObject jserie = jseries.getJSONObject(i);
                    // parseAlertZone catches its own errors, so a zone that fails inside it adds a
                    // null entry here instead of failing the whole period.
                    Series serie = parseAlertZone(jserie);
                    series.add(serie);
                }
            }
            alertZone.setEntries(series);
        } catch (Exception e) {
            AppLogger.getInstance().error(TAG, e);
            alertZone = null;
        }
        return alertZone;
    }
    
    /**
     * Reads one named zone with its subzones. Like parseAlertZones it catches Exception and
     * returns null, and the subzone list is set even when "subzonas" is absent.
     */
    private static Series parseAlertZone(final JSONObject jobject) {
        Series zone = null;
        try {
            zone = new Series();
            if (jobject.has("nombre")) {
                zone.setLabel(jobject.getString("nombre"));
            }
            List<AlertSubzone> subzones = new ArrayList<>();
            if (jobject.has("subzonas")) {
                JSONArray jsubzones = jobject.getJSONArray("subzonas");
                for (int i = 0; i < jsubzones.length(); i++) {
                    JSONObject jsubzone = jsubzones.getJSONObject(i);
                    AlertSubzone subzone = parseAlertSubzone(jsubzone);
                    subzones.add(subzone);
                }
            }
            zone.setValues(subzones);
        } catch (Exception e) {
            AppLogger.getInstance().error(TAG, e);
            zone = null;
        }
        return zone;
    }
    
    /**
     * Copies the optional "nombre" and "texto" strings; on any exception it returns null, which
     * parseAlertZone adds to the subzone list as it is.
     */
    private static AlertSubzone parseAlertSubzone(final JSONObject jobject) {
        AlertSubzone subzone = null;
        try {
            subzone = new AlertSubzone();
            if (jobject.has("nombre")) {
                subzone.setName(jobject.getString("nombre"));
            }
            if (jobject.has("texto")) {
                subzone.setText(jobject.getString("texto"));
            }
        } catch (Exception e) {
            AppLogger.getInstance().error(TAG, e);
            subzone = null;
        }
        return subzone;
    }
    
    /**
     * Builds a MarineForecast from up to four optional sections: "tendencia", "aviso" and
     * "situacion" as Readings and "prediccion" as a Period. Unlike the other public parsers, the
     * catch does not reset the result, so after a JSONException the bulletin is returned with the
     * sections read before the failure. For example, if "aviso" holds a string, getJSONObject
     * throws and only the trend is set.
     */
    public static MarineForecast parseAlertBulletin(final JSONObject jobject) {
        MarineForecast bulletin = null;
        try {
            bulletin = new MarineForecast();
            if (jobject.has("tendencia")) {
                JSONObject jalert = jobject.getJSONObject("tendencia");
                Reading state = parseAlertItem(jalert);
                bulletin.setTrend(state);
            }
            if (jobject.has("aviso")) {
                JSONObject jalert = jobject.getJSONObject("aviso");
                Reading state = parseAlertItem(jalert);
                bulletin.setWarning(state);
            }
            if (jobject.has("situacion")) {
                JSONObject jalert = jobject.getJSONObject("situacion");
                Reading state = parseAlertItem(jalert);
                bulletin.setSituation(state);
            }
            
            if (jobject.has("prediccion")) {
                JSONObject jalert = jobject.getJSONObject("prediccion");
                Period state = parseAlertZones(jalert);
                bulletin.setPrediction(state);
            }
        } catch (JSONException e) {
            AppLogger.getInstance().error(TAG, e);
        }
        return bulletin;
    }
    
    /**
     * Reads a named text item with a start and end time, both as longs. Its catch keeps the partly
     * filled Reading instead of nulling it, so fields read before a failing key stay set and the
     * caller still stores the item.
     */
    private static Reading parseAlertItem(final JSONObject jobject)  {
        Reading alertItem = null;
        try {
            alertItem = new Reading(); 
            if (jobject.has("nombre")) {
                alertItem.setName(jobject.getString("nombre"));
            }
            
            if (jobject.has("inicio")) {
                alertItem.setStart(jobject.getLong("inicio"));
            }
            
            if (jobject.has("fin")) {
                alertItem.setEnd(jobject.getLong("fin"));
            }
            
            if (jobject.has("texto")) {
                alertItem.setText(jobject.getString("texto"));
            }
        } catch (JSONException e) {
            AppLogger.getInstance().error(TAG, e);
        }
        return alertItem;
    }
    
    /******
     * Conversion methods from objects to JSON.
     *****/
    
    private static JSONObject alertItemToJson(final Cell item) 
            throws JSONException {
        // Writes one grid cell. "hora" is put without a null check, which matches parseHourlyValue
        // requiring that key; "valor" is optional on the reading side.
        JSONObject jobject = new JSONObject();
        jobject.put("hora", item.getHour());
        jobject.put("valor", item.getValue());
        return jobject;
    }
    
    /**
     * Inverse of parseWarningRegion: a null community, province or URL is left out, and "detalles"
     * is written even when the region has no details, as an empty array that parseWarningRegion
     * reads back as an empty list.
     */
    private static JSONObject alertZonesToJson(final ForecastArea area)
            throws JSONException {
        JSONObject jobject = new JSONObject();
        if (area.getCommunity() != null) {
            jobject.put("comunidad", area.getCommunity());
        }
        if (area.getProvince() != null) {
            jobject.put("provincia", area.getProvince());
        }
        if (area.getDetailUrl() != null) {
            jobject.put("urlDetalle", area.getDetailUrl());
        }
        JSONArray jdetails = new JSONArray();
        if (area.getDetails() != null) {
            for (WeatherDetail detail : area.getDetails()) {
                jdetails.put(weatherDetailToJson(detail));
            }
        }
        jobject.put("detalles", jdetails);
        return jobject;
    }
    
    /**
     * Inverse of parseWarningDetail. Each of the five strings is written only when non-null, so an
     * unset field stays absent and the has() checks on the reading side skip it again.
     */
    private static JSONObject weatherDetailToJson(final WeatherDetail wdetail)
            throws JSONException {
        JSONObject jobject = new JSONObject();
        if (wdetail.getScope() != null) {
            jobject.put("ambito", wdetail.getScope());
        }
        if (wdetail.getStart() != null) {
            jobject.put("comienzo", wdetail.getStart());
        }
        if (wdetail.getEnd() != null) {
            jobject.put("finalizacion", wdetail.getEnd());
        }
        if (wdetail.getPhenomenon() != null) {
            jobject.put("fenomeno", wdetail.getPhenomenon());
        }
        if (wdetail.getRiskLevel() != null) {
            jobject.put("riesgo", wdetail.getRiskLevel());
        }
        return jobject;
    }
    
    /**
     * Inverse of parseAlertItem. Name and text are skipped when null, while "fin" and "inicio" are
     * put without a check. Any exception is logged and turns the result into null, which
     * alertBulletinToJson then leaves out of the bulletin.
     */
    private static JSONObject readingToJson(final Reading reading) {
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject();
            if (reading.getName() != null) {
                jsonObj.put("nombre", reading.getName());
            }
            
            jsonObj.put("fin", reading.getEnd());
            
            jsonObj.put("inicio", reading.getStart());
            
            if (reading.getText() != null) {
                jsonObj.put("texto", reading.getText());
            }
        } catch (Exception e) {
            AppLogger.getInstance().error(TAG, e);
            jsonObj = null;
        }
        return jsonObj;
    }
    
    /**
     * Inverse of parseForecastDay. "fecha" and "ultraVioletaMaxima" are put without checks. Each
     * list is written only when non-null and non-empty, and parseForecastDay turns a missing list
     * back into an empty one, so empty and absent lists both come back as empty lists. Grids are
     * written only when present.
     */
    private static JSONObject forecastDayToJson(final Forecast forecast) 
            throws JSONException {
        JSONObject jobject = new JSONObject();
        jobject.put("fecha", forecast.getTitle());
        jobject.put("ultraVioletaMaxima", forecast.getMaxUvIndex());
        JSONArray array = new JSONArray();
        if (forecast.getPrecipitationProbabilities() != null && !forecast.getPrecipitationProbabilities().isEmpty()) {
            for (ForecastItem item : forecast.getPrecipitationProbabilities()) {
                array.put(forecastItemToJson(item));
            }
            jobject.put("probPrecipitacionLst", array);
        }
        // A fresh array for each list; reusing the previous one would carry its entries into the
        // next key.
        array = new JSONArray();
        if (forecast.getSnowLevels() != null && !forecast.getSnowLevels().isEmpty()) {
            for (ForecastItem item : forecast.getSnowLevels()) {
                array.put(forecastItemToJson(item));
            }
            jobject.put("cotaNieveProvLst", array);
        }
        array = new JSONArray();
        if (forecast.getTextItems() != null && !forecast.getTextItems().isEmpty()) {
            for (LabelMeasurement item : forecast.getTextItems()) {
                // Sky states go through labelMeasurementToJson so that the "descripcion" label is
                // added to the period and value.
                array.put(labelMeasurementToJson(item));
            }
            jobject.put("estadoCieloLst", array);
        }
        array = new JSONArray();
        if (forecast.getNumericItems() != null && !forecast.getNumericItems().isEmpty()) {
            for (NumericMeasurement item : forecast.getNumericItems()) {
                array.put(windStateToJson(item));
            }
            jobject.put("vientoLst", array);
        }
        array = new JSONArray();
        if (forecast.getMaxGusts() != null && !forecast.getMaxGusts().isEmpty()) {
            for (ForecastItem item : forecast.getMaxGusts()) {
                array.put(forecastItemToJson(item));
            }
            jobject.put("rachaMaxLst", array);
        }
        if (forecast.getTemperatureGrid() != null) {
            jobject.put("temperatura", gridToJson(forecast.getTemperatureGrid()));
        }
        if (forecast.getHumidityGrid() != null) {
            jobject.put("humedadRelativa", gridToJson(forecast.getHumidityGrid()));
        }
        if (forecast.getThermalSensationGrid() != null) {
            jobject.put("sensTermica", gridToJson(forecast.getThermalSensationGrid()));
        }
        return jobject;
    }
    
    /**
     * Writes the "periodo" and "valor" pair shared by all period lists; labelMeasurementToJson and
     * windStateToJson start from this object and add their own key.
     */
    private static JSONObject forecastItemToJson(final ForecastItem period) 
            throws JSONException {
        JSONObject jobject = new JSONObject();
        jobject.put("periodo", period.getPeriod());
        jobject.put("valor", period.getValue());
        return jobject;
    }
    
    /**
     * Mirror of parseSkyState: the base pair plus "descripcion".
     */
    private static JSONObject labelMeasurementToJson(final LabelMeasurement state) 
            throws JSONException {
        JSONObject jobject = forecastItemToJson(state);
        jobject.put("descripcion", state.getLabel());
        return jobject;
    }
    
    /**
     * Mirror of parseWindState: the base pair plus "velocidad", which parseWindState reads with
     * getInt.
     */
    private static JSONObject windStateToJson(final NumericMeasurement state) 
            throws JSONException {
        JSONObject jobject = forecastItemToJson(state);
        jobject.put("velocidad", state.getSpeed());
        return jobject;
    }
    
    /**
     * "maxima", "minima" and "datoLst" are always written, because parseGrid requires
     * all three.
     */
    private static JSONObject gridToJson(final Grid data) 
            throws JSONException {
        JSONObject jobject = new JSONObject();
        jobject.put("maxima", data.getMaximum());
        jobject.put("minima", data.getMinimum());
        JSONArray array = new JSONArray();
        if (data.getCells() != null) {
            for (Cell item : data.getCells()) {
                array.put(alertItemToJson(item));
            }
        }
        jobject.put("datoLst", array);
        return jobject;
    }
    
    /**
     * Inverse of parseDailyForecast. The date is used without a check, so a bulletin with no date
     * makes getTime throw, and the broad catch logs it and returns null. Days are written in list
     * order, and a null day list becomes an empty "dias" array, which parseDailyForecast accepts.
     */
    public static JSONObject forecastToJson(final Bulletin forecast) {
        JSONObject jobject = null;
        try {
            jobject = new JSONObject();
            jobject.put("elaborado", (forecast.getDate()).getTime());
            jobject.put("nombre", forecast.getTownName());
            jobject.put("provincia", forecast.getProvince());
            
            JSONArray jdays = new JSONArray();
            if (forecast.getForecasts() != null) {
                for (Forecast day : forecast.getForecasts()) {
                    jdays.put(forecastDayToJson(day));
                }
            }
            jobject.put("dias", jdays);
        } catch (Exception e) {
            AppLogger.getInstance().error(TAG, e);
            jobject = null;
        }
        return jobject;
        
    } 
    
    /**
     * Inverse of parseWarningReport. "fecha" is written as epoch milliseconds only when a date is
     * set, and "avisos" is written even when there are no areas, since parseWarningReport reads it
     * without has().
     */
    public static JSONObject alertZoneToJson(final ForecastReport alertZone) {
        JSONObject jobject = null;
        try {
            jobject = new JSONObject();
            if (alertZone.getDate() != null) {
                jobject.put("fecha", alertZone.getDate().getTime());
            }
            JSONArray jareas = new JSONArray();
            if (alertZone.getAreas() != null) {
                for (ForecastArea area : alertZone.getAreas()) {
                    JSONObject jarea = alertZonesToJson(area);
                    if (jarea != null) {
                        jareas.put(jarea);
                    }
                }
            }
            jobject.put("avisos", jareas);
        } catch (Exception e) {
            AppLogger.getInstance().error(TAG, e);
            jobject = null;
        }
        return jobject;
    }
    
    /**
     * Inverse of parseAlertBulletin. Each of the four sections is converted only when set, and a
     * section whose helper returned null is left out rather than written. An exception outside the
     * helpers, such as one from a null bulletin argument, is logged and yields null.
     */
    public static JSONObject alertBulletinToJson(final MarineForecast alertZone) {
        JSONObject jobject = null;
        try {
            jobject = new JSONObject();
            if (alertZone.getTrend() != null) {
                JSONObject jalert = readingToJson(alertZone.getTrend());
                if (jalert != null) {
                    jobject.put("tendencia", jalert);
                }
            }
            if (alertZone.getWarning() != null) {
                JSONObject jalert = readingToJson(alertZone.getWarning());
                if (jalert != null) {
                    jobject.put("aviso", jalert);
                }
            }
            if (alertZone.getSituation() != null) {
                JSONObject jalert = readingToJson(alertZone.getSituation());
                if (jalert != null) {
                    jobject.put("situacion", jalert);
                }
            }
            if (alertZone.getPrediction() != null) {
                JSONObject jalert = periodToJson(alertZone.getPrediction());
                if (jalert != null) {
                    jobject.put("prediccion", jalert);
                }
            }
        } catch (Exception e) {
            AppLogger.getInstance().error(TAG, e);
            jobject = null;
        }
        return jobject;
    }
    
    /**
     * Inverse of parseAlertZones: "fin" holds the period's to value and "inicio" its from value.
     * "zonas" is written even when the period has no entries.
     */
    private static JSONObject periodToJson(final Period period) {
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject();
            jsonObj.put("fin", period.getTo());
            jsonObj.put("inicio", period.getFrom());
            JSONArray jzones = new JSONArray();
            if (period.getEntries() != null) {
                for (Series zone : period.getEntries()) {
                    JSONObject jzone = seriesToJson(zone);
                    jzones.put(jzone);
                }
            }
            jsonObj.put("zonas", jzones);
        } catch (Exception e) {
            AppLogger.getInstance().error(TAG, e);
            jsonObj = null;
        }
        return jsonObj;
    }
    
    /**
     * Writes a zone's label and its subzones, each through alertSubzoneToJson. The "subzonas"
     * array is put even when it is empty, and parseAlertZone accepts that.
     */
    private static JSONObject seriesToJson(final Series serie) {
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject();
            if (serie.getLabel() != null) {
                jsonObj.put("nombre", serie.getLabel());
            }
            JSONArray jzones = new JSONArray();
            if (serie.getValues() != null) {
                for (AlertSubzone zone : serie.getValues()) {
                    JSONObject jzone = alertSubzoneToJson(zone);
                    jzones.put(jzone);
                }
            }
            jsonObj.put("subzonas", jzones);
        } catch (Exception e) {
            AppLogger.getInstance().error(TAG, e);
            jsonObj = null;
        }
        return jsonObj;
    }
    
    /**
     * Writes only the non-null name and text; an exception is logged and the result is null.
     */
    private static JSONObject alertSubzoneToJson(final AlertSubzone subzone) {
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject();
            if (subzone.getName() != null) {
                jsonObj.put("nombre", subzone.getName());
            }
            if (subzone.getText() != null) {
                jsonObj.put("texto", subzone.getText());
            }
        } catch (Exception e) {
            AppLogger.getInstance().error(TAG, e);
            jsonObj = null;
        }
        return jsonObj;
    }  
    
    /**
     * Inverse of parseTownForecast. "conNieve" is written from isVisible because the parser
     * requires it, and all three arrays are written, empty when their list is null. Primary layers
     * go to "prediccion", secondary layers to "atmosfera" and markers to "sensacion", the same
     * pairing the parser uses.
     */
    public static JSONObject panelToJson(final Panel forecast) {
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject();
            jsonObj.put("conNieve", forecast.isVisible());
            if (forecast.getSnowText() != null) {
                jsonObj.put("nieve", forecast.getSnowText());
            }
            
            JSONArray jforecast = new JSONArray();
            if (forecast.getPrimaryLayers() != null) {
                for (ForecastText item : forecast.getPrimaryLayers()) {
                    JSONObject jitem = forecastTextToJson(item);
                    jforecast.put(jitem);
                }
            }
            jsonObj.put("prediccion", jforecast);
            
            jforecast = new JSONArray();
            if (forecast.getSecondaryLayers() != null) {
                for (ForecastText item : forecast.getSecondaryLayers()) {
                    JSONObject jitem = forecastTextToJson(item);
                    jforecast.put(jitem);
                }
            }
            jsonObj.put("atmosfera", jforecast);
            
            jforecast = new JSONArray();
            if (forecast.getMarkers() != null) {
                for (Marker2 item : forecast.getMarkers()) {
                    JSONObject jitem = marker2ToJson(item);
                    jforecast.put(jitem);
                }
            }
            jsonObj.put("sensacion", jforecast);
        } catch (Exception e) {
            AppLogger.getInstance().error(TAG, e);
            jsonObj = null;
        }
        return jsonObj;
    }
    
    /**
     * Writes text and header only when non-null, so a ForecastText read from an object that lacked
     * either key converts back to an object with the same keys.
     */
    private static JSONObject forecastTextToJson(final ForecastText text) {
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject();
            if (text.getText() != null) {
                jsonObj.put("texto", text.getText());
            }
            if (text.getHeader() != null) {
                jsonObj.put("cabecera", text.getHeader());
            }
        } catch (Exception e) {
            AppLogger.getInstance().error(TAG, e);
            jsonObj = null;
        }
        return jsonObj;
    }
    
    /**
     * Writes the six string fields that parseThermalSensation reads back under the same keys,
     * skipping any that are null.
     */
    private static JSONObject marker2ToJson(final Marker2 sensation) {
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject();
            if (sensation.getName() != null) {
                jsonObj.put("nombre", sensation.getName());
            }
            if (sensation.getAltitude() != null) {
                jsonObj.put("altitud", sensation.getAltitude());
            }
            if (sensation.getMinimum() != null) {
                jsonObj.put("minima", sensation.getMinimum());
            }
            if (sensation.getMinimumThermalSensation() != null) {
                jsonObj.put("stminima", sensation.getMinimumThermalSensation());
            }
            if (sensation.getMaximum() != null) {
                jsonObj.put("maxima", sensation.getMaximum());
            }
            if (sensation.getMaximumThermalSensation() != null) {
                jsonObj.put("stmaxima", sensation.getMaximumThermalSensation());
            }
        } catch (Exception e) {
            AppLogger.getInstance().error(TAG, e);
            jsonObj = null;
        }
        return jsonObj;
    }
    
    /**
     * Inverse of parseStationObservations. The four header values are put without checks, and
     * "listaDatos" is written even when the observation list is null, so the array key that the
     * parser requires is present.
     */
    public static JSONObject stationObservationsToJson(final HourlyForecast jobservations) {
        JSONObject jobject = null;
        try {
            jobject = new JSONObject();
            jobject.put("actualizado", jobservations.getLastUpdate());
            jobject.put("altitud", jobservations.getAltitude());
            jobject.put("latitud", jobservations.getLatitude());
            jobject.put("longitud", jobservations.getLongitude());
            
            JSONArray jdays = new JSONArray();
            if (jobservations.getObservations() != null) {
                for (WeatherObservation day : jobservations.getObservations()) {
                    jdays.put(observationToJson(day));
                }
            }
            jobject.put("listaDatos", jdays);
        } catch (Exception e) {
            AppLogger.getInstance().error(TAG, e);
            jobject = null;
        }
        return jobject;
    }
    
    /**
     * Each measurement is compared with null before it is written, so an unset measurement is left
     * out and the parser's has() checks leave it unset again. "fecha" is written as epoch
     * milliseconds.
     */
    private static JSONObject observationToJson(final WeatherObservation observation)
            throws JSONException {
        JSONObject jobject = new JSONObject();
        if (observation.getDate() != null) {
            jobject.put("fecha", observation.getDate().getTime());
        }
        if (observation.getTemperature() != null) {
            jobject.put("temperatura", observation.getTemperature());
        }
        if (observation.getWindSpeed() != null) {
            jobject.put("velocidadViento", observation.getWindSpeed());
        }
        if (observation.getWindDirection() != null) {
            jobject.put("direccionViento", observation.getWindDirection());
        }
        if (observation.getGustSpeed() != null) {
            jobject.put("velocidadRacha", observation.getGustSpeed());
        }
        if (observation.getGustDirection() != null) {
            jobject.put("direccionRacha", observation.getGustDirection());
        }
        if (observation.getPrecipitation() != null) {
            jobject.put(PRECIPITACION, observation.getPrecipitation());
        }
        if (observation.getPressure() != null) {
            jobject.put("presion", observation.getPressure());
        }
        if (observation.getTendency() != null) {
            jobject.put("tendencia", observation.getTendency());
        }
        if (observation.getHumidity() != null) {
            jobject.put("humedad", observation.getHumidity());
        }
        return jobject;
    }
    
    /**
     * Same shape as stationObservationsToJson, with the per-day summaries under
     * "listaDatosResumen", which parseStationSummary requires.
     */
    public static JSONObject stationSummaryToJson(final DailyForecast jobservations) {
        JSONObject jobject = null;
        try {
            jobject = new JSONObject();
            jobject.put("actualizado", jobservations.getLastUpdate());
            jobject.put("altitud", jobservations.getAltitude());
            jobject.put("latitud", jobservations.getLatitude());
            jobject.put("longitud", jobservations.getLongitude());
            
            JSONArray jdays = new JSONArray();
            if (jobservations.getDays() != null) {
                for (DailySummary day : jobservations.getDays()) {
                    jdays.put(dailySummaryToJson(day));
                }
            }
            jobject.put("listaDatosResumen", jdays);
        } catch (Exception e) {
            AppLogger.getInstance().error(TAG, e);
            jobject = null;
        }
        return jobject;
    }
    
    /**
     * Inverse of parseDailySummary: each of the fifteen fields is written only when non-null,
     * under the key that the parser reads.
     */
    private static JSONObject dailySummaryToJson(final DailySummary observation)
            throws JSONException {
        JSONObject jobject = new JSONObject();
        if (observation.getDate() != null) {
            jobject.put("fecha", observation.getDate().getTime());
        }
        if (observation.getPrecipitation() != null) {
            jobject.put(PRECIPITACION, observation.getPrecipitation());
        }
        if (observation.getPrecipitation1() != null) {
            jobject.put("precipitacion1", observation.getPrecipitation1());
        }
        if (observation.getPrecipitation2() != null) {
            jobject.put("precipitacion2", observation.getPrecipitation2());
        }
        if (observation.getPrecipitation3() != null) {
            jobject.put("precipitacion3", observation.getPrecipitation3());
        }
        if (observation.getPrecipitation4() != null) {
            jobject.put("precipitacion4", observation.getPrecipitation4());
        }
        if (observation.getMaxSpeed() != null) {
            jobject.put("velocidadMaxima", observation.getMaxSpeed());
        }
        if (observation.getMaxSpeedTime() != null) {
            jobject.put("horaVelocidadMaxima", observation.getMaxSpeedTime());
        }
        if (observation.getMaxGust() != null) {
            jobject.put("rachaMaxima", observation.getMaxGust());
        }
        if (observation.getMaxGustTime() != null) {
            jobject.put("horaRachaMaxima", observation.getMaxGustTime());
        }
        if (observation.getMinTemperature() != null) {
            jobject.put("temperaturaMinima", observation.getMinTemperature());
        }
        if (observation.getMaxTemperature() != null) {
            jobject.put("temperaturaMaxima", observation.getMaxTemperature());
        }
        if (observation.getMeanTemperature() != null) {
            jobject.put("temperaturaMedia", observation.getMeanTemperature());
        }
        if (observation.getMinTemperatureTime() != null) {
            jobject.put("horaTemperaturaMinima", observation.getMinTemperatureTime());
        }
        if (observation.getMaxTemperatureTime() != null) {
            jobject.put("horaTemperaturaMaxima", observation.getMaxTemperatureTime());
        }
        return jobject;
    }  
}
