/*
 * Turns station CSV exports into model objects: parseDataset reads timestamped observation rows
 * into WeatherObservation, and parseDailySummaries reads per-day rows into DailySummary. Both
 * check each whole line against a regex of quoted columns and skip lines that do not match, such
 * as headers. Matching lines have every quote stripped, are split on commas, and the cells go to a
 * positional mapper. Cell conversion goes through lenient helpers that turn empty or malformed
 * cells into null instead of failing. A read error ends the loop and the rows gathered so far are
 * returned; a null stream yields an empty list.
 */
package app.weather.station;

import app.core.format.LocaleDateFormats;
import app.weather.model.DailySummary;
import app.weather.model.WeatherObservation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Permite convertir el contenido de un CSV con los datos medidos por las estaciones
 * meteorologicas de Aemet en un modelo de datos Java.
 */
public class CsvRecordParser {

    /**
     * Lowercase month abbreviations in calendar order; the array index is the zero-based Calendar
     * month, so "abr" maps to 3.
     */
    private static final String[] MONTH_ABBREVIATIONS = new String[] {
        "ene", "feb", "mar", "abr", "may", "jun",
        "jul", "ago", "sep", "oct", "nov", "dic"};

    private static final SimpleDateFormat DATE_FORMAT = LocaleDateFormats.createFormat("dd/MM/yyyy HH:mm");
    /**
     * Day, lowercase three-letter month and four-digit year, separated by single spaces.
     */
    private static final Pattern DATE_PATTERN = Pattern.compile("(\\d\\d) ([a-z]{3}) (\\d\\d\\d\\d)");

    public static List<WeatherObservation> parseDataset(InputStream csv) {
        List<WeatherObservation> data = new ArrayList<>();
        if (csv != null) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(csv));
            String line;
            StringBuilder regex = new StringBuilder();
            // The row must begin with a quoted dd/MM/yyyy HH:mm timestamp followed by exactly nine
            // more quoted cells, ten in all; any of those nine may be empty.
            regex.append("\"\\d\\d\\/\\d\\d\\/\\d\\d\\d\\d \\d\\d:\\d\\d\"");
            for (int i = 0; i < 9; i++) regex.append(",\"[^\"]*\"");
            Pattern p = Pattern.compile(regex.toString());
            try {
                while ((line = reader.readLine()) != null) {
                    Matcher m = p.matcher(line);
                    if (m.matches()) {
                        // String.split drops trailing empty strings, so a row whose last cells are
                        // empty gives a shorter array; the length checks in toMeasurement then
                        // leave those fields unset.
                        data.add(toMeasurement(line.replaceAll("\"", "").split(",")));
                    }
                }
            } catch (IOException e) { } finally {
                try { reader.close(); } catch (IOException e) { }
            }
        }
        return data;
    }

    /**
     * Convierte las filas diarias de un fichero CSV serializado por Aemet.
     * @param stream inputstream de un csv
     * @return una lista de resúmenes por día del csv,
     * o una lista vacia si ninguna fila tiene el formato esperado.
     */
    public static List<DailySummary> parseDailySummaries(InputStream stream) {
        // Both cell patterns make their whole group optional, so an empty cell also matches, with
        // null groups. For "31.2 (15:40)" group 2 is "31.2" and group 3 is "15:40"; the integer
        // form accepts only digits before the time.
        Pattern valueTimePattern = Pattern.compile("((-?[\\d\\.]*) \\((\\d\\d:\\d\\d)\\))?");
        Pattern intTimePattern = Pattern.compile("((\\d+) \\((\\d\\d:\\d\\d)\\))?");
        List<DailySummary> data = new ArrayList<>();
        if (stream != null) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            String line;
            StringBuilder regex = new StringBuilder();
            // Eleven quoted columns: date, max and min as "value (HH:MM)", one free column, gust
            // and speed as "n (HH:MM)", then five free columns.
            regex.append("\"(\\d\\d) ([a-z]{3}) (\\d\\d\\d\\d)\"").
            append(",\"").append("((-?[\\d\\.]*) \\((\\d\\d:\\d\\d)\\))?").append("\",\"").
            append("((-?[\\d\\.]*) \\((\\d\\d:\\d\\d)\\))?").append("\"").
            append(",\"[^\"]*\"").
            append(",\"").append("((\\d+) \\((\\d\\d:\\d\\d)\\))?").append("\",\"").
            append("((\\d+) \\((\\d\\d:\\d\\d)\\))?").append("\"");
            for (int i = 0; i < 5; i++) {
                regex.append(",\"[^\"]*\"");
            }
            Pattern p = Pattern.compile(regex.toString());
            try {
                while ((line = reader.readLine()) != null) {
                    Matcher m = p.matcher(line);
                    if (m.matches()) {
                        // The eleven cells are mapped by position in toDailyRecord; trailing empty
                        // cells shorten the array as in parseDataset.
                        data.add(toDailyRecord(valueTimePattern, intTimePattern, line.replaceAll("\"", "").split(",")));
                    }
                }
            } catch (IOException e) {
                // Unlike parseDataset, a read error is printed before the partial list is
                // returned.
                e.printStackTrace();
            } finally {
                try { reader.close(); } catch (IOException e) { }
            }
        }
        return data;
    }

    /**
     * Only day, month and year are set on a calendar holding the current moment, so the hours,
     * minutes and seconds of the result are those of the call. An abbreviation missing from
     * MONTH_ABBREVIATIONS leaves the current month in place, and text not matching DATE_PATTERN
     * gives null.
     */
    private static Date parseSpanishDate(String str) {
        Matcher matcher = DATE_PATTERN.matcher(str);
        if (matcher.matches()) {
            Calendar cal = GregorianCalendar.getInstance();
            cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(matcher.group(1)));
            String monthStr = matcher.group(2);
            for (int i = 0; i < MONTH_ABBREVIATIONS.length; i++) {
                if (MONTH_ABBREVIATIONS[i].equals(monthStr)) {
                    cal.set(Calendar.MONTH, i);
                    break;
                }
            }
            cal.set(Calendar.YEAR, Integer.parseInt(matcher.group(3)));
            return cal.getTime();
        }
        return null;
    }

    private static Date parseDateTime(String date) {
        try {
            // Text that DATE_FORMAT cannot parse becomes null rather than an exception.
            return DATE_FORMAT.parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    private static Integer parseIntegerOrNull(String str) {
        Integer n = null;
        // Empty text gives null without parsing. A null argument or non-numeric text throws inside
        // the try and also gives null; e.g. "12.5" yields null here.
        try { if (str.length() > 0) n = Integer.parseInt(str); } catch (Exception e) { }
        return n;
    }

    private static Double parseDoubleOrNull(String str) {
        Double n = null;
        // Same null-on-failure rule with Double.parseDouble, so "-" or "." alone gives null.
        try { if (str.length() > 0) n = Double.parseDouble(str); } catch (Exception e) { }
        return n;
    }

    /**
     * Indexes follow the column layout checked in parseDailySummaries.
     */
    private static DailySummary toDailyRecord(Pattern valueTimePattern, Pattern intTimePattern, String[] arr) {
        DailySummary forecast = new DailySummary();
        if (arr != null && arr.length > 0)
            forecast.setDate(parseSpanishDate(arr[0]));

        if (arr != null && arr.length > 1) {
            Matcher m = valueTimePattern.matcher(arr[1]);
            // On an empty cell, find still succeeds through the optional group and leaves group 2
            // null. parseDoubleOrNull then returns null, and the time is set to null.
            if (m.find() && m.groupCount() == 3) {
                forecast.setMaxTemperature(parseDoubleOrNull(m.group(2)));
                forecast.setMaxTemperatureTime(m.group(3));
            }
        }

        if (arr != null && arr.length > 2) {
            Matcher m = valueTimePattern.matcher(arr[2]);
            if (m.find()) {
                forecast.setMinTemperature(parseDoubleOrNull(m.group(2)));
                forecast.setMinTemperatureTime(m.group(3));
            }
        }

        // Cell 3 is the free column after the minimum and is read as a plain number.
        if (arr != null && arr.length > 3)
            forecast.setMeanTemperature(parseDoubleOrNull(arr[3]));

        if (arr != null && arr.length > 4) {
            Matcher m = intTimePattern.matcher(arr[4]);
            if (m.find()) {
                forecast.setMaxGust(parseIntegerOrNull(m.group(2)));
                forecast.setMaxGustTime(m.group(3));
            }
        }

        if (arr != null && arr.length > 5) {
            Matcher m = intTimePattern.matcher(arr[5]);
            if (m.find()) {
                forecast.setMaxSpeed(parseIntegerOrNull(m.group(2)));
                forecast.setMaxSpeedTime(m.group(3));
            }
        }

        // Cells 6 to 10 are the five free trailing columns, each read as a plain number into a
        // precipitation field.
        if (arr != null && arr.length > 6)
            forecast.setPrecipitation(parseDoubleOrNull(arr[6]));

        if (arr != null && arr.length > 7)
            forecast.setPrecipitation1(parseDoubleOrNull(arr[7]));

        if (arr != null && arr.length > 8)
            forecast.setPrecipitation2(parseDoubleOrNull(arr[8]));

        if (arr != null && arr.length > 9)
            forecast.setPrecipitation3(parseDoubleOrNull(arr[9]));

        if (arr != null && arr.length > 10)
            forecast.setPrecipitation4(parseDoubleOrNull(arr[10]));

        return forecast;
    }

    /**
     * Cells follow the ten-column row checked in parseDataset. The timestamp comes first; the two
     * direction cells are kept as raw text, and the rest are parsed leniently to numbers.
     */
    private static WeatherObservation toMeasurement(String[] arr) {
        WeatherObservation record = new WeatherObservation();
        if (arr != null && arr.length > 0)
            record.setDate(parseDateTime(arr[0]));

        if (arr != null && arr.length > 1)
            record.setTemperature(parseDoubleOrNull(arr[1]));

        if (arr != null && arr.length > 2)
            record.setWindSpeed(parseIntegerOrNull(arr[2]));

        if (arr != null && arr.length > 3)
            record.setWindDirection(arr[3]);

        if (arr != null && arr.length > 4)
            record.setGustSpeed(parseIntegerOrNull(arr[4]));

        if (arr != null && arr.length > 5)
            record.setGustDirection(arr[5]);

        if (arr != null && arr.length > 6)
            record.setPrecipitation(parseDoubleOrNull(arr[6]));

        if (arr != null && arr.length > 7)
            record.setPressure(parseDoubleOrNull(arr[7]));

        if (arr != null && arr.length > 8)
            record.setTendency(parseDoubleOrNull(arr[8]));

        if (arr != null && arr.length > 9)
            record.setHumidity(parseIntegerOrNull(arr[9]));

        return record;
    }

}
