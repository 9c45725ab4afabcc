/*
 * Builds SimpleDateFormat instances for a pattern in the Spanish (Spain) locale, so names of
 * months and days come out in Spanish; each call returns a new formatter.
 */
package app.core.format;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class LocaleDateFormats {
    public static SimpleDateFormat createFormat(String format) {
        Locale locale;
        try {
            /* Spanish locale, falling back to the default one */
            locale = new Locale("es", "ES");
        } catch (Exception ex) {
            locale = Locale.getDefault();
        }
        
        return new SimpleDateFormat(format, locale);
    }
}
