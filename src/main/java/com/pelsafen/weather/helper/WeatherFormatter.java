/*
 * Formats weather values for display. Static helpers append a degree or metre unit, showing "-"
 * for null. formatDate turns a yyyy-MM-dd string into a Spanish weekday name and day of month,
 * reusing a parser and a Calendar held per instance, so calls on one instance share that state.
 */
package com.pelsafen.weather.helper;

import android.util.SparseArray;

import app.core.format.LocaleDateFormats;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class WeatherFormatter {
    private static final SparseArray<String> dayNames = new SparseArray<>();
    static {
        // The keys follow Calendar.DAY_OF_WEEK, where Sunday is 1 and Monday is 2.
        dayNames.put(2, "Lunes"); dayNames.put(3, "Martes"); dayNames.put(4, "Miércoles");
        dayNames.put(5, "Jueves"); dayNames.put(6, "Viernes"); dayNames.put(7, "Sábado"); dayNames.put(1, "Domingo");
    }

    private SimpleDateFormat dateParser;
    private Calendar date;

    public static String formatDegrees(String deg) {
        if (deg == null) {
            return "-°";
        }
        return String.format("%s°", deg);
    }

    public WeatherFormatter() {
        dateParser = LocaleDateFormats.createFormat("yyyy-MM-dd");
        date = GregorianCalendar.getInstance(new Locale("es", "ES"));
    }

    public String formatDate(String strDate, boolean shortName) {
        StringBuilder sb = new StringBuilder();
        try {
            Date parsed = dateParser.parse(strDate);
            date.setTime(parsed);

            // The short form keeps the first three letters, so "Miércoles" becomes "Mié", and a
            // space and the day of month follow, as in "Mié 5". An unparseable string is returned
            // unchanged.
            if (shortName) {
                sb.append(dayNames.get(date.get(Calendar.DAY_OF_WEEK)).substring(0, 3));
            } else {
                sb.append(dayNames.get(date.get(Calendar.DAY_OF_WEEK)));
            }

            sb.append(" ").append(date.get(Calendar.DAY_OF_MONTH));
        } catch (ParseException ignore) {
            // Si no se puede parsear la fecha, se pone en formato original
            sb.append(strDate);
        }

        return sb.toString();
    }

    public static String formatMeters(String meters) {
        if (meters == null) {
            return "- m";
        }
        return String.format("%s m", meters);
    }
}
