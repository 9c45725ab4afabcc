/*
 * Drives ShareDialogs.show with two kinds of share text and clicks rows of the resulting
 * AlertDialogs through Robolectric shadows, checking where the text ends up. For plain text, row 1
 * of the first dialog copies to the clipboard and shows a toast. For a day list, row 0 opens a
 * second dialog whose first row selects every day before the chooser starts. The main looper is
 * idled after each click so the work the click posts runs before the assertions.
 */
package com.pelsafen.weather.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.pelsafen.weather.R;
import com.pelsafen.weather.loader.ForecastLoader.ForecastDay;

import app.forecast.bulletin.ForecastItem;
import app.forecast.bulletin.LabelMeasurement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ShareDialogsTest {

    private static final String URL = "http://www.aemet.es/es/eltiempo/prediccion/municipios/madrid-id28079";

    @Test
    public void clipboardChoiceCopiesTheText() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        ShareDialogs.show(activity, new PlainShareText(activity, URL, "Costa de Cádiz", "Viento del oeste fuerza 4."));
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // The copied text carries the page URL percent-encoded, followed by the title and body on
        // separate lines.
        assertTrue(copied, copied.contains("http%3A%2F%2Fwww.aemet.es%2Fes%2Feltiempo"));
        assertTrue(copied, copied.endsWith("Costa de Cádiz\nViento del oeste fuerza 4."));
        assertEquals(activity.getString(R.string.compartir_portapapeles_copiado), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void selectAllSharesEveryDay() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        ShareDialogs.show(activity, new DayListShareText(activity, URL, "Madrid",
                Arrays.asList(day("lunes 1", "Despejado"), day("martes 2", "Nuboso"))));
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog days = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Two days give three rows because the list starts with an extra entry; clicking row 0 and
        // then the positive button shares both days.
        assertEquals(3, days.getListView().getCount());
        shadowOf(days).clickOnItem(0);
        days.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent in EXTRA_INTENT, and its EXTRA_TEXT has one "date:
        // sky" line per day.
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("lunes 1: Despejado"));
        assertTrue(text, text.contains("martes 2: Nuboso"));
    }

    /**
     * Builds a day with one sky label, one precipitation probability and a minimum and maximum
     * temperature. Only the date and sky label are asserted in the shared text.
     */
    private static ForecastDay day(String date, String sky) {
        LabelMeasurement state = new LabelMeasurement();
        state.setLabel(sky);
        ForecastDay day = new ForecastDay();
        day.date = date;
        day.skyStates = new ForecastItem[]{state};
        day.precipitationProbabilities = new String[]{"10"};
        day.temperatures = new String[]{"8", "21"};
        return day;
    }
}
