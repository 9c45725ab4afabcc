/*
 * Builds the share text for a daily forecast. buildOptions lists the compartir_marcar entry
 * followed by one formatted date per day. buildMessage maps the checked boxes of that list back to
 * days by index: position 0 is the leading entry and position i is day i-1, so both methods must
 * read forecast.getDays() in the same order. Each selected day becomes one line from formatDay,
 * placed after the share URL, label and station.
 */
package com.pelsafen.weather.helper;

import android.app.Activity;
import android.content.Context;

import app.core.format.LocaleDateFormats;
import app.weather.model.DailyForecast;
import app.weather.model.DailySummary;

import com.pelsafen.weather.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Dialogo de compartir para las predicciones de la AEMET.
 */
public class DailyShareDialog extends ShareDialogBase {

	private String station;
	private DailyForecast forecast;
	/**
	 * Created once in the constructor from the date_med pattern and reused by every formatDate
	 * call.
	 */
	private SimpleDateFormat dateFormat;

	public DailyShareDialog(Activity activity, String url, String station, DailyForecast forecast) {
		super(activity, url);
		this.station = station;
		this.forecast = forecast;
		dateFormat = LocaleDateFormats.createFormat(activity.getString(R.string.date_med));
	}

	@Override
	protected String[] buildOptions() {
		// One slot more than there are days because slot 0 holds the leading entry; for example, 3
		// days give a 4-entry array.
		String[] options = new String[forecast.getDays().size() + 1];
		options[0] = activity.getString(R.string.compartir_marcar);
		int i = 1;
		for (DailySummary summary : forecast.getDays()) {
			options[i] = formatDate(summary.getDate());
			++i;
		}
		return options;
	}

	@Override
	protected String buildMessage(boolean[] checked) {
		StringBuilder builder = new StringBuilder();
		builder.append(shareUrl).append(" ");
		builder.append(activity.getString(R.string.compartir_etiqueta));
		builder.append(" ").append(activity.getString(R.string.compartir_estacion, station)).append(" \n");
		boolean partial = false;
		// Starts at 1 to skip the leading entry; checked {false, true, false, true} shares days 0
		// and 2.
		for (int i = 1; i < checked.length; ++i) {
			if (checked[i]) {
				// The newline goes only between day lines, so the message never ends with a blank
				// line.
				if (partial) {
					builder.append("\n");
				}
				builder.append(formatDay(activity, forecast.getDays().get(i - 1)));
				partial = true;
			}
		}
		// When no day is checked this returns null, and ShareDialogBase then shares nothing.
		if (partial) {
			return builder.toString();
		}
		return null;
	}

	/**
	 * @param context Contexto de la activity.
	 * @return Texto resumen con los datos de este dia.
	 */
	private String formatDay(Context context, DailySummary summary) {
		StringBuilder builder = new StringBuilder();
		builder.append(formatDate(summary.getDate()));
		builder.append(": ");
		// base is the length after "date: ". Later checks of builder.length() > base tell whether
		// a field has already been written, so ", " goes only between fields: a day with only a
		// mean temperature gives "date: mean" with no leading comma.
		int base = builder.length();
		// The maximum temperature is shown only when both its value and its time exist; either one
		// alone is skipped.
		if (summary.getMaxTemperature() != null && summary.getMaxTemperatureTime() != null) {
			builder.append(context.getString(R.string.compartir_temp_dato_max, summary
					.getMaxTemperature().toString(), summary.getMaxTemperatureTime()));
		}
		if (summary.getMinTemperature() != null && summary.getMinTemperatureTime() != null) {
			if (builder.length() > base) {
				builder.append(", ");
			}
			builder.append(context.getString(R.string.compartir_temp_dato_min, summary
					.getMinTemperature().toString(), summary.getMinTemperatureTime()));
		}
		if (summary.getMeanTemperature() != null) {
			if (builder.length() > base) {
				builder.append(", ");
			}
			builder.append(context.getString(R.string.compartir_temp_dato_media, summary
					.getMeanTemperature().toString()));
		}
		// A gust is also skipped when its text form is empty, not only when it is null.
		if (summary.getMaxGust() != null && summary.getMaxGust().toString().length() > 0 &&
				summary.getMaxGustTime() != null) {
			if (builder.length() > base) {
				builder.append(", ");
			}
			builder.append(context.getString(R.string.compartir_racha_max, summary.getMaxGust()
					.toString(), summary.getMaxGustTime()));
		}
		if (summary.getMaxSpeed() != null && summary.getMaxSpeed().toString().length() > 0 &&
				summary.getMaxSpeedTime() != null) {
			if (builder.length() > base) {
				builder.append(", ");
			}
			builder.append(context.getString(R.string.compartir_viento_max, summary.getMaxSpeed()
					.toString(), summary.getMaxSpeedTime()));
		}
		// Each of the four precipitation values is checked and shown on its own, with its own
		// string resource.
		if (summary.getPrecipitation1() != null) {
			if (builder.length() > base) {
				builder.append(", ");
			}
			builder.append(context.getString(R.string.compartir_precipitacion_1, summary.getPrecipitation1().toString()));
		}
		if (summary.getPrecipitation2() != null) {
			if (builder.length() > base) {
				builder.append(", ");
			}
			builder.append(context.getString(R.string.compartir_precipitacion_2, summary.getPrecipitation2().toString()));
		}
		if (summary.getPrecipitation3() != null) {
			if (builder.length() > base) {
				builder.append(", ");
			}
			builder.append(context.getString(R.string.compartir_precipitacion_3, summary.getPrecipitation3().toString()));
		}
		if (summary.getPrecipitation4() != null) {
			if (builder.length() > base) {
				builder.append(", ");
			}
			builder.append(context.getString(R.string.compartir_precipitacion_4, summary.getPrecipitation4().toString()));
		}
		return builder.toString();
	}

	/**
	 * Any formatting failure, such as a null date, gives an empty string, so the option or line
	 * still appears without a date.
	 */
	private String formatDate(Date date) {
		try {
			return dateFormat.format(date);
		} catch (Exception e) {
			return "";
		}
	}

}
