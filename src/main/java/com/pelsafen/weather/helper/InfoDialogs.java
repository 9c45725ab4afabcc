/*
 * Formats multi-line info texts for a location, a station and a beach, and shows an error dialog
 * for an AlarmStatus. Each line comes from a resource string filled with one value; lines are
 * joined by newlines, with none after the last. showErrorDialog picks a message from the status
 * code and shows a non-cancelable dialog whose buttons finish the activity. It then logs the
 * message.
 */
package com.pelsafen.weather.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.pelsafen.weather.R;
import com.pelsafen.weather.cache.AlarmStatus;

import app.core.format.AppLogger;
import app.weather.model.Forecast;

public class InfoDialogs {

    public static String formatLocationInfo(Context context, String city, String province, String lastUpdate) {
        StringBuilder sb = new StringBuilder();
        sb.append(context.getString(R.string.info_localidad, city)).append("\n");
        sb.append(context.getString(R.string.info_provincia, province)).append("\n");
        sb.append(context.getString(R.string.info_actualizado, lastUpdate));
        return sb.toString();
    }

    public static String formatStationInfo(Context context, String province, String stationName,
                                           String stationAltitude, String lastUpdate) {
        StringBuilder sb = new StringBuilder();
        sb.append(context.getString(R.string.info_estacion, stationName)).append("\n");
        sb.append(context.getString(R.string.info_provincia, province)).append("\n");
        sb.append(context.getString(R.string.info_altitud, stationAltitude)).append("\n");
        sb.append(context.getString(R.string.info_actualizado, lastUpdate));
        return sb.toString();
    }

    public static String formatBeachInfo(Context context, String province, Forecast beach) {
        StringBuilder sb = new StringBuilder();
        // With a null province or a null beach, only the sin_datos text is returned.
        if (province == null || beach == null) {
            sb.append(context.getString(R.string.sin_datos));
        } else {
            sb.append(context.getString(R.string.info_provincia, province)).append("\n");
            // The municipality line is added only when the zone differs from the province. The
            // update line is filled from beach.getTitle().
            if (!province.equals(beach.getZone())) {
                sb.append(context.getString(R.string.info_playa_municipio, beach.getZone())).append("\n");
            }
            sb.append(context.getString(R.string.info_actualizado, beach.getTitle()));
        }
        return sb.toString();
    }

    public static void showErrorDialog(final Activity activity, AlarmStatus errorStatus, final String reportUrl) {
        // With a null activity, the method returns without showing or logging anything.
        if (activity == null) {
            return;
        }
        String title = activity.getString(R.string.error_title);
        String message;
        boolean retry = false;
        // Error codes 1 and 5 get a specific message and one button. Any other code gets the long
        // message and also offers to open reportUrl.
        if (errorStatus.getCode() == 1) {
            message = activity.getString(R.string.error_connection);
        } else if (errorStatus.getCode() == 5) {
            message = activity.getString(R.string.error_location);
        } else {
            // The reload hint embeds the localidades string in lower case.
            message = activity.getString(R.string.error_unexpected) + "\n"
                    + activity.getString(R.string.error_reload, activity.getString(R.string.localidades).toLowerCase())
                    + "\n" + activity.getString(R.string.error_open_browser);
            retry = true;
        }
        // Shared by both branches as the close action, which finishes the activity.
        final DialogInterface.OnClickListener close = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                activity.finish();
            }
        };
        if (retry) {
            // In the retry case, OK opens reportUrl and Cancel runs the close action, so both
            // buttons end by finishing the activity.
            DialogUtils.showMessage(activity, title, message, false, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent openReport = new Intent(Intent.ACTION_VIEW, Uri.parse(reportUrl));
                    // NEW_TASK is needed because the intent is started from the application
                    // context rather than from the activity.
                    openReport.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        activity.getApplicationContext().startActivity(openReport);
                    } catch (ActivityNotFoundException ignore) {
                        Toast.makeText(activity, R.string.error_open_url_activity, Toast.LENGTH_SHORT).show();
                        Crashlytics.log("No Activity found to handle Intent " + openReport.toString() + ". URL: " + reportUrl);
                    }
                    activity.finish();
                }
            }, close);
        } else {
            DialogUtils.showMessage(activity, title, message, false, close, null);
        }

        // The message is logged after the dialog is requested, whichever branch ran.
        AppLogger.getInstance().error("InfoPopupUtil", message);
    }

}
