/*
 * Builds the share text for an hourly forecast made of observations. buildOptions lists the
 * compartir_marcar entry followed by one formatted date per observation. buildMessage reads the
 * checked boxes back by index, so position i stands for observation i-1. Each chosen observation
 * becomes one line from formatEntry, placed after the share URL, label and station. Both methods
 * must walk getObservations() in the same order.
 */
package com.pelsafen.weather.helper;

import android.app.Activity;
import android.content.Context;

import app.core.format.LocaleDateFormats;
import app.weather.model.HourlyForecast;
import app.weather.model.WeatherObservation;

import com.pelsafen.weather.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Dialogo de compartir para las predicciones de la AEMET.
 */
public class HourlyShareDialog extends ShareDialogBase {

	private String station;
	private HourlyForecast forecast;
	
	private SimpleDateFormat dateFormat;
	
	public HourlyShareDialog(Activity activity, String url, String station, HourlyForecast forecast) {
		super(activity, url);
		this.station = station;
		this.forecast = forecast;
		dateFormat = LocaleDateFormats.createFormat(activity.getString(R.string.date_med));
	}

	@Override
	protected String[] buildOptions() {
		// Slot 0 is the leading entry, so 5 observations give 6 options.
		String[] options = new String[forecast.getObservations().size() + 1];
		options[0] = activity.getString(R.string.compartir_marcar);
		int i = 1;
		for (WeatherObservation observation : forecast.getObservations()) {
			options[i] = formatDate(observation.getDate());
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
		// Index 0 is skipped; checked[2] selects observation 1.
		for (int i = 1; i < checked.length; ++i) {
			if (checked[i]) {
				if (partial) {
					builder.append("\n");
				}
				builder.append(formatEntry(activity, forecast.getObservations().get(i - 1)));
				partial = true;
			}
		}
		// Returns null when nothing is checked, which onClick treats as nothing to share.
		if (partial) {
			return builder.toString();
		}
		return null;
	}

	/**
	 * @param context Contexto de la activity.
	 * @return Texto resumen con los datos de esta observacion.
	 */
	private String formatEntry(Context context, WeatherObservation observation) {
		StringBuilder builder = new StringBuilder();
		builder.append(formatDate(observation.getDate()));
		builder.append(": ");
		// Length after "date: "; comparing against it decides whether a ", " separator is needed
		// before the next field.
		int base = builder.length();
		if (observation.getTemperature() != null) {
			builder.append(context.getString(R.string.compartir_temp_dato, observation
					.getTemperature().toString()));
		}
		// Wind is shown only when its direction has non-blank text; a speed alone, without a
		// direction, is never printed.
		if (observation.getWindDirection() != null && observation.getWindDirection().trim().length() > 0) {
			if (builder.length() > base) {
				builder.append(", ");
			}
			builder.append(context.getString(R.string.compartir_viento, observation.getWindDirection()));
			// The speed is added in brackets only after a direction, for example "direction
			// (speed)", using the tiempo_viento format.
			if (observation.getWindSpeed() != null) {
				builder.append(" (").append(context.getString(R.string.tiempo_viento, observation.getWindSpeed())).append(")");
			}
		}
		// The gust follows the same rule as wind: a non-blank direction is required, and the speed
		// is optional.
		if (observation.getGustDirection() != null && observation.getGustDirection().trim().length() > 0) {
			if (builder.length() > base) {
				builder.append(", ");
			}
			builder.append(context.getString(R.string.compartir_racha, observation.getGustDirection()));
			if (observation.getGustSpeed() != null) {
				builder.append(" (").append(context.getString(R.string.tiempo_viento, observation.getGustSpeed())).append(")");
			}			
		}
		if (observation.getPrecipitation() != null) {
			if (builder.length() > base) {
				builder.append(", ");
			}
			builder.append(context.getString(R.string.compartir_precipitacion, observation.getPrecipitation().toString()));
		}
		if (observation.getPressure() != null) {
			if (builder.length() > base) {
				builder.append(", ");
			}
			builder.append(context.getString(R.string.compartir_presion, observation.getPressure().toString()));
		}
		if (observation.getTendency() != null) {
			if (builder.length() > base) {
				builder.append(", ");
			}
			builder.append(context.getString(R.string.compartir_tendencia, observation.getTendency().toString()));
		}
		if (observation.getHumidity() != null) {
			if (builder.length() > base) {
				builder.append(", ");
			}
			builder.append(context.getString(R.string.compartir_humedad, observation.getHumidity().toString()));
		}
		return builder.toString();
	}
	
	/**
	 * Returns an empty string when formatting throws, for example on a null date, so the line
	 * keeps its ": " prefix.
	 */
	private String formatDate(Date date) {
		try {
			return dateFormat.format(date);
		} catch (Exception e) {
			return "";
		}
	}

}
