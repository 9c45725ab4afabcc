/*
 * Shares a text bulletin without a selection step. buildOptions returns null, so
 * ShareDialogBase.onClick calls buildMessage(null) directly. The message is the share URL, label
 * and plain station name, followed by each primary layer's header and text.
 */
package com.pelsafen.weather.helper;

import android.app.Activity;

import app.forecast.bulletin.ForecastText;
import app.forecast.bulletin.Panel;

import com.pelsafen.weather.R;

/**
 * Dialogo de compartir para las predicciones textuales
 *
 */
public class TextShareDialog extends ShareDialogBase {

	private Panel prediction;
	private String station;

	public TextShareDialog(Activity activity, String url, String station, Panel prediction) {
		super(activity, url);
		this.station = station;
		this.prediction = prediction;
	}

	@Override
	protected String buildMessage(boolean[] checked) {
		StringBuilder builder = new StringBuilder();
		builder.append(shareUrl).append(" ");
		builder.append(activity.getString(R.string.compartir_etiqueta));
		builder.append(" ").append(station).append("\n");
		// A null or empty layer list still returns the heading part, never null, so this dialog
		// always shares something.
		if (prediction.getPrimaryLayers() != null && !prediction.getPrimaryLayers().isEmpty()) {
			for (ForecastText item: prediction.getPrimaryLayers()) {
				builder.append("\n");
				builder.append(item.getHeader());
				builder.append("\n");
				builder.append(item.getText());
			}
		}
		return builder.toString();
	}

	@Override
	protected String[] buildOptions() {
		return null;
	}

}
