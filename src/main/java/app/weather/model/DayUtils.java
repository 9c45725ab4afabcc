/*
 * Static helpers that map Spanish weekday text and UV index strings to display pairs.
 */
package app.weather.model;

import app.forecast.radiation.Radiation;
import app.forecast.radiation.StringPair;

public class DayUtils {

    private static final String[] weekdayNames = {"Lunes", "Martes", "Mi\u00e9rcoles", "Jueves", "Viernes", "S\u00e1bado", "Domingo"};

    /**
     * Matches s exactly against the lower-cased first three letters of each name. "lun" gives
     * ("Lunes", value), while "Lun" gives null. toLowerCase uses the default locale.
     */
    public static StringPair findWeekdayByPrefix(String s, String value) {
        StringPair day = null;
        for (String wd : weekdayNames) {
            String prefix = wd.substring(0, 3).toLowerCase();
            if (s.equals(prefix)) {
                day = new StringPair(wd, value);
                break;
            }
        }
        return day;
    }

    /**
     * Matches the full name without regard to case, so "LUNES" finds Lunes; no match returns null.
     */
    public static StringPair findWeekdayByName(String s, String value) {
        StringPair day = null;
        for (String wd : weekdayNames) {
            if (s.equalsIgnoreCase(wd)) {
                day = new StringPair(wd, value);
                break;
            }
        }
        return day;
    }

    /**
     * Empty or non-numeric input stays at -1 and reads "No determinado". Otherwise 0 to 2 is low,
     * 3 to 5 moderate, 6 to 7 high, 8 to 10 very high, and 11 and up extreme, so "7" gives alto.
     * Negatives other than -1 land in low. The original uv string is kept.
     */
    public static Radiation describeUvIndex(String uv) {
        int idx = -1;
        Radiation radiation = null;
        if (uv.length() > 0) {
            try {
                idx = Integer.valueOf(uv);
            } catch (NumberFormatException e) {
                // not a number: the index stays undetermined
            }
        }
        String text = null;
        if (idx == -1) {
            text = "No determinado";
        } else if (idx < 3) {
            text = "\u00cdndice ultravioleta bajo";
        } else if (idx > 2 && idx < 6) {
            text = "\u00cdndice ultravioleta moderado";
        } else if (idx > 5 && idx < 8) {
            text = "\u00cdndice ultravioleta alto";
        } else if (idx > 7 && idx < 11) {
            text = "\u00cdndice ultravioleta muy alto";
        } else if (idx > 10) {
            text = "\u00cdndice ultravioleta extremadamente alto";
        }
        if (text != null) {
            radiation = new Radiation(text, uv);
        }
        return radiation;
    }

}
