/*
 * Shared helpers for the warnings and alarm screen tests. They build warnings tables and town
 * forecast documents as strings, write them into the site folder, and drive the main looper while
 * waiting on screen state. warnings wraps rows made by province, and a test passes the result to
 * write under a path built from AVISOS. waitUntil and findText then check what the screen shows.
 */
package com.pelsafen.weather;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

import standin.site.SiteFiles;

/**
 * Pages of the warnings and town forecast stand-in, and the waits the tests of the warnings and
 * alarms screens share.
 */
public final class AlertsSite {

    /**
     * The path has no scheme. Tests append the day code (hoy or mna) and, for a single community,
     * "&k=" and its code.
     */
    public static final String AVISOS = "www.aemet.es/es/eltiempo/prediccion/avisos?datos=det&w=";

    private AlertsSite() {
    }

    public static void write(File root, String path, String text) throws Exception {
        SiteFiles.write(root, path, text);
    }

    /** A warnings table: a community header, then the given province rows. */
    public static String warnings(String community, String... rows) {
        return "<html><body><table class=\"tabla_datos_avisos\"><tbody><tr><th class=\"cabecera_ccaa\">"
                + community + "</th></tr>" + String.join("", rows) + "</tbody></table></body></html>";
    }

    public static String province(String name, String... titles) {
        // The link is es/avisos/ plus the lower-cased name, so "Madrid" becomes es/avisos/madrid,
        // the detail page the tests expect.
        StringBuilder sb = new StringBuilder("<tr><th id=\"provincia\"><a href=\"es/avisos/" + name.toLowerCase()
                + "\">" + name + "</a></th><td><div class=\"avisos_elementos\">");
        for (String title : titles) {
            // Each title yields one warning: "Riesgo. Vientos" has level Riesgo and phenomenon
            // Vientos.
            sb.append("<div title=\"").append(title).append("\"></div>");
        }
        return sb.append("</div></td></tr>").toString();
    }

    /** A town forecast for today: temperatures, rain probability and wind. */
    public static String town(String name, int temperature, int probability, int windSpeed) {
        // Using today's date keeps the forecast current whenever the test runs.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        // Hourly values derive from temperature. For 25 they are 15 at 6, 25 at 12, 23 at 18 and
        // 17 at 24, with the minimum fixed at 10.
        return "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><root><elaborado>" + today + "T08:00:00</elaborado>"
                + "<nombre>" + name + "</nombre><provincia>" + name + "</provincia><prediccion><dia fecha=\"" + today + "\">"
                + "<prob_precipitacion periodo=\"00-24\">" + probability + "</prob_precipitacion>"
                + "<viento periodo=\"00-24\"><direccion>NE</direccion><velocidad>" + windSpeed + "</velocidad></viento>"
                + "<temperatura><maxima>" + temperature + "</maxima><minima>10</minima><dato hora=\"6\">" + (temperature - 10) + "</dato>"
                + "<dato hora=\"12\">" + temperature + "</dato><dato hora=\"18\">" + (temperature - 2) + "</dato>"
                + "<dato hora=\"24\">" + (temperature - 8) + "</dato></temperatura></dia></prediccion></root>";
    }

    /** Runs the main looper until the condition holds (loaders work on their own threads). */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Runs up to 500 rounds 20 ms apart, about ten seconds. The looper is idled before each
        // check so posted results reach the views, and a condition already true returns without
        // sleeping.
        for (int i = 0; i < 500; i++) {
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("condition not met");
    }

    /** The shown TextView whose text starts with the given text, or null. */
    public static TextView findText(View view, String start) {
        // The search is depth-first in child order, and the first shown match wins. Hidden views
        // are skipped even when their text matches.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().startsWith(start)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), start);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
