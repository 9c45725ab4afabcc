/*
 * Inflates the coastal forecast layout and fills its title, validity and body TextViews from a
 * CoastalForecast, or shows a loading message when the item is null. createView supplies the view
 * that bind later fills. bind finds each TextView through findCachedView, so later binds of the
 * same view reuse the cached lookups. The title and validity lines are hidden when they have
 * nothing to show, while the body falls back to a no-forecast string.
 */
package com.pelsafen.weather.holder;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelsafen.weather.R;

import app.core.format.LocaleDateFormats;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Renders {@link CoastalForecast coastal forecasts} into the
 * "prediccion_zona_costera" layout.
 */
public class CoastalForecastViewHolder extends BaseViewHolder<CoastalForecastViewHolder.CoastalForecast> {

	/**
	 * validFrom and validTo are passed to Date as milliseconds, and a 0 in either one hides the
	 * validity line.
	 */
	public static class CoastalForecast {
		public final String title;
		public final long validFrom;
		public final long validTo;
		public final String text;

		public CoastalForecast(String title, long validFrom, long validTo,
				String text) {
			this.title = title;
			this.validFrom = validFrom;
			this.validTo = validTo;
			this.text = text;
		}
	}

	private Context context;
	private LayoutInflater inflater;
	private SimpleDateFormat dateFormat;

	public CoastalForecastViewHolder(Context context) {
		// The application context is kept only for the string lookup in bindValidity; the inflater
		// still comes from the context passed in.
		this.context = context.getApplicationContext();
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.dateFormat = LocaleDateFormats.createFormat("dd/MM/yyyy HH:mm");
	}

	public View createView(ViewGroup parent) {
		return inflater.inflate(R.layout.prediccion_zona_costera, parent, false);
	}

	public void bind(CoastalForecast item, View view) {
		TextView titulo = findCachedView(view, R.id.titulo);
		bindTitle(item, titulo);

		TextView notas = findCachedView(view, R.id.notas);
		bindValidity(item, notas);

		TextView texto = findCachedView(view, R.id.texto);
		if (item == null) {
			texto.setText(R.string.cargando_prediccion);
		} else {
			setTextOrHide(texto, item.text, true);
		}
	}

	private void bindTitle(CoastalForecast item, TextView titulo) {
		// An empty title counts as missing, so the title view is set to GONE.
		String title = item != null && !TextUtils.isEmpty(item.title) ? item.title : null;
		setTextOrHide(titulo, title, false);
	}

	private void bindValidity(CoastalForecast item, TextView notas) {
		String validity = null;
		// Both bounds are needed: with validFrom set and validTo 0, validity stays null and the
		// notes view is hidden.
		if (item != null && item.validFrom != 0 && item.validTo != 0) {
			validity = context.getString(
					R.string.desde_hasta,
					dateFormat.format(new Date(item.validFrom)),
					dateFormat.format(new Date(item.validTo)));
		}
		setTextOrHide(notas, validity, false);
	}

	/**
	 * Every branch sets visibility explicitly, so a view hidden by an earlier bind becomes visible
	 * again once it has text or a default.
	 */
	private void setTextOrHide(TextView view, String text, boolean showDefault) {
		if (TextUtils.isEmpty(text)) {
			if (showDefault) {
				view.setVisibility(View.VISIBLE);
				view.setText(R.string.sin_prediccion);
			} else {
				view.setVisibility(View.GONE);
			}
		} else {
			view.setVisibility(View.VISIBLE);
			view.setText(text);
		}
	}
}
