/*
 * Shows a station's data as a table: a header row, then one row per item that the host activity
 * supplies through WeatherDataProvider. Fragment arguments choose the data type (0 for
 * observations, any other value for daily summaries), a bitmask of visible columns, and whether
 * data is still loading. While loading, the list is hidden; otherwise WeatherDataAdapter is
 * created, or refreshed, with the provider's items. The adapter picks the row layout, date pattern
 * and column set from the data type, and shows or hides each column by testing its bit in the
 * mask.
 */
package com.pelsafen.weather.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import app.core.format.LocaleDateFormats;
import app.weather.model.DailySummary;
import app.weather.model.DatedItem;
import app.weather.model.WeatherObservation;

import com.pelsafen.weather.R;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Fragment donde se muestras los datos de una estación concreta
 */
public class WeatherDataFragment extends ListFragment {

	/**
	 * Items must be WeatherObservation objects when the data type is 0 and DailySummary objects
	 * otherwise, because the adapter casts them to these types.
	 */
	public interface WeatherDataProvider {

		List<? extends DatedItem> getItems();
	}

	private WeatherDataProvider listener;

	private WeatherDataAdapter adapter;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Defaults used without arguments: observation layout, no columns enabled, and the loading
		// state.
		int dataType = 0;
		int options = 0;
		boolean loading = true;
		if (getArguments() != null) {
			dataType = getArguments().getInt("argTipoDatos", dataType);
			options = getArguments().getInt("argOpciones");
			loading = getArguments().getBoolean("argCargando");
		}

		// Shown when the list is visible but the adapter has no rows, for example when the
		// provider returns null.
		setEmptyText(getActivity().getString(R.string.error_cargando_datos));
		if (loading) {
			// Hiding the list makes ListFragment show its progress indicator in its place.
			setListShown(false);
		} else {
			setListShown(true);

			if (adapter == null) {
				// onAttach runs before onActivityCreated, so listener is set here.
				adapter = new WeatherDataAdapter(getActivity(), dataType, listener.getItems(), options);
				setListAdapter(adapter);
			} else {
				// An existing adapter is refreshed in place and told to redraw, instead of being
				// replaced.
				adapter.update(getActivity(), dataType, listener.getItems(), options);
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (!(activity instanceof WeatherDataProvider)) {
			throw new IllegalStateException("Activity must implement fragment's callback");
		}

		this.listener = (WeatherDataProvider) activity;
	}

	@Override
	public void onDetach() {
		this.listener = null;
		super.onDetach();
	}

	/**
	 * Row 0 is a header built from string resources; rows 1 to n show items 0 to n-1. Rows are for
	 * display only.
	 */
	static class WeatherDataAdapter extends BaseAdapter {

		private Context context;

		private int dataType;

		private int options;

		private List<? extends DatedItem> items;

		private SimpleDateFormat dateFormat;

		private LayoutInflater inflater;

		private int backgroundColor;

		WeatherDataAdapter(Context context, int dataType, List<? extends DatedItem> items, int options) {
			update(context, dataType, items, options);

			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.backgroundColor= context.getResources().getColor(R.color.abBackground);
		}

		/**
		 * dataType 0 selects the date_short pattern and any other value selects date_resumen.
		 * Either pattern must format to two parts joined by ';', because bindItem splits on it and
		 * reads both parts.
		 */
		void update(Context context, int dataType, List<? extends DatedItem> items, int options) {
			this.context = context;
			this.dataType = dataType;
			this.items = items;
			this.options = options;
			this.dateFormat = LocaleDateFormats.createFormat(dataType == 0 ? 
					context.getString(R.string.date_short) : context.getString(R.string.date_resumen));
		}

		@Override
		public boolean areAllItemsEnabled() {
			// Every position is disabled, so no row can be clicked or selected.
			return false;
		}

		@Override
		public int getCount() {
			// A null list gives no rows at all, not even the header; three items give a count of
			// 4.
			if (items == null) {
				return 0;
			} else {
				return items.size() + 1 /* cabecera */;
			}
		}

		@Override
		public Object getItem(int position) {
			// Shifted by one for the header; getView never calls this for position 0.
			return items.get(position - 1);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				// The layout is chosen only when a view is created; a recycled view keeps the
				// layout it was inflated with.
				if (dataType == 0) {
					convertView = inflater.inflate(R.layout.dato, parent, false);
				} else {
					convertView = inflater.inflate(R.layout.dato_resumen, parent, false);
				}
			}

			if (position == 0) {
				convertView.setBackgroundColor(backgroundColor);

				TextView label = (TextView) convertView.findViewById(R.id.fecha_1);
				label.setText(R.string.datos_fecha); // cabecera
				label.setTypeface(Typeface.DEFAULT_BOLD);

				convertView.findViewById(R.id.fecha_2).setVisibility(View.GONE);

				bindHeaderFields(convertView);
			} else {
				// Resets the header background, since a recycled header view can come back as a
				// data row.
				convertView.setBackgroundColor(Color.WHITE);

				bindItem(convertView, position);
			}

			return convertView;
		}

		/**
		 * Each header cell uses the same bit as its data cell, so a whole column is shown or
		 * hidden. Observations use 1 temperature, 2 precipitation, 4 wind, 8 gust, 16 humidity, 32
		 * pressure and 64 tendency. Summaries use 1 to 256 for maximum, minimum and mean
		 * temperature, gust, wind and four precipitation fields.
		 */
		private void bindHeaderFields(View convertView) {
			if (dataType == 0) {
				setTextFieldRes(convertView, R.id.temperatura, 1, R.string.datos_temperatura);
				setTextFieldRes(convertView, R.id.precipitacion, 2, R.string.datos_precipitacion);
				setTextFieldRes(convertView, R.id.viento, 4, R.string.datos_viento_titulo);
				setTextFieldRes(convertView, R.id.racha, 8, R.string.datos_racha_titulo);
				setTextFieldRes(convertView, R.id.humedad, 16, R.string.datos_humedad);
				setTextFieldRes(convertView, R.id.presion, 32, R.string.datos_presion);
				setTextFieldRes(convertView, R.id.tendencia, 64, R.string.datos_tendencia);
			} else {
				setTextFieldRes(convertView, R.id.temperatura_max, 1, R.string.datos_temperatura_max);
				setTextFieldRes(convertView, R.id.temperatura_min, 2, R.string.datos_temperatura_min);
				setTextFieldRes(convertView, R.id.temperatura, 4, R.string.datos_temperatura_med);
				setTextFieldRes(convertView, R.id.racha, 8, R.string.datos_racha_titulo);
				setTextFieldRes(convertView, R.id.viento, 16, R.string.datos_viento_titulo);
				setTextFieldRes(convertView, R.id.precipitacion_1, 32, R.string.datos_precipitacion_1);
				setTextFieldRes(convertView, R.id.precipitacion_2, 64, R.string.datos_precipitacion_2);
				setTextFieldRes(convertView, R.id.precipitacion_3, 128, R.string.datos_precipitacion_3);
				setTextFieldRes(convertView, R.id.precipitacion_4, 256, R.string.datos_precipitacion_4);
			}
		}

		private void bindItem(View convertView, int position) {
			if (dataType == 0) {
				TextView label = (TextView) convertView.findViewById(R.id.fecha_1);
				// Undoes the bold typeface that a recycled header view may carry.
				label.setTypeface(Typeface.DEFAULT);
				WeatherObservation item = (WeatherObservation) getItem(position);
				// A row whose item has no date shows blank fields.
				if (item != null && item.getDate() != null) {
					String date = dateFormat.format(item.getDate());
					// Formatted text "A;B" puts "A" in fecha_1 and "B" in fecha_2, which is made
					// visible again after the header or blankRow hid it.
					String[] data = date.split(";");
					label.setText(data[0]);

					label = (TextView) convertView.findViewById(R.id.fecha_2);
					label.setText(data[1]);
					label.setVisibility(View.VISIBLE);

					setTextField(convertView, R.id.temperatura, 1, context.getString(R.string.dato_temperatura,
							valueOrDash(item.getTemperature())));
					setTextField(convertView, R.id.precipitacion, 2, context.getString(
							R.string.dato_precipitacion, valueOrDash(item.getPrecipitation())));
					// The wind cell joins the speed with the abbreviated direction; the gust cell
					// below uses the same format string.
					setTextField(convertView, R.id.viento, 4,
							context.getString(R.string.dato_viento, valueOrDash(item.getWindSpeed()),
									windDirectionAbbrev(item.getWindDirection())));
					setTextField(convertView, R.id.racha, 8,
							context.getString(R.string.dato_viento, valueOrDash(item.getGustSpeed()),
									windDirectionAbbrev(item.getGustDirection())));
					setTextField(convertView, R.id.humedad, 16,
							context.getString(R.string.dato_humedad, valueOrDash(item.getHumidity())));
					setTextField(convertView, R.id.presion, 32,
							context.getString(R.string.dato_presion, valueOrDash(item.getPressure())));
					// Tendency is rendered with the pressure format string.
					setTextField(convertView, R.id.tendencia, 64,
							context.getString(R.string.dato_presion, valueOrDash(item.getTendency())));
				} else {
					blankRow(convertView, label, R.id.temperatura, R.id.precipitacion, R.id.viento, R.id.racha,
							R.id.humedad, R.id.presion, R.id.tendencia);
				}
			} else {
				TextView label = (TextView) convertView.findViewById(R.id.fecha_1);
				label.setTypeface(Typeface.DEFAULT);
				DailySummary item = (DailySummary) getItem(position);
				if (item != null && item.getDate() != null) {
					String date = dateFormat.format(item.getDate());
					String[] data = date.split(";");
					label.setText(data[0]);

					label = (TextView) convertView.findViewById(R.id.fecha_2);
					label.setText(data[1]);
					label.setVisibility(View.VISIBLE);

					// A missing maximum or minimum temperature shows "-°" without formatting; when
					// the value is present, a missing time shows as "-".
					setTextField(convertView, R.id.temperatura_max, 1, item.getMaxTemperature() == null ? "-°"
							: context.getString(R.string.dato_temperatura_hora, valueOrDash(item.getMaxTemperature()),
									valueOrDash(item.getMaxTemperatureTime())));
					setTextField(convertView, R.id.temperatura_min, 2, item.getMinTemperature() == null ? "-°"
							: context.getString(R.string.dato_temperatura_hora, valueOrDash(item.getMinTemperature()),
									valueOrDash(item.getMinTemperatureTime())));
					setTextField(convertView, R.id.temperatura, 4, context.getString(R.string.dato_temperatura,
							valueOrDash(item.getMeanTemperature())));
					// A missing gust or wind value shows "- km/h "; otherwise its time is passed
					// to the format string unchanged.
					setTextField(convertView, R.id.racha, 8, item.getMaxGust() == null ? "- km/h " : context.getString(
							R.string.dato_viento_hora, valueOrDash(item.getMaxGust()), item.getMaxGustTime()));
					setTextField(convertView, R.id.viento, 16, item.getMaxSpeed() == null ? "- km/h " : context.getString(
							R.string.dato_viento_hora, valueOrDash(item.getMaxSpeed()), item.getMaxSpeedTime()));
					// Precipitation cells show the value text or "-", without a unit string.
					setTextField(convertView, R.id.precipitacion_1, 32, valueOrDash(item.getPrecipitation1()));
					setTextField(convertView, R.id.precipitacion_2, 64, valueOrDash(item.getPrecipitation2()));
					setTextField(convertView, R.id.precipitacion_3, 128, valueOrDash(item.getPrecipitation3()));
					setTextField(convertView, R.id.precipitacion_4, 256, valueOrDash(item.getPrecipitation4()));
				} else {
					blankRow(convertView, label, R.id.temperatura_max, R.id.temperatura_min, R.id.temperatura,
							R.id.racha, R.id.viento, R.id.precipitacion_1, R.id.precipitacion_2, R.id.precipitacion_3,
							R.id.precipitacion_4);
				}
			}
		}

		/**
		 * Clears a recycled row whose item has no date.
		 */
		private void blankRow(View convertView, TextView label, int... fieldIds) {
			// Only the texts are cleared; each field keeps the visibility set by earlier binds.
			label.setText("");
			convertView.findViewById(R.id.fecha_2).setVisibility(View.GONE);
			for (int id : fieldIds) {
				((TextView) convertView.findViewById(id)).setText("");
			}
		}

		/**
		 * A field is shown only when every bit of optionMask is set in options; otherwise it is
		 * hidden with GONE. With options 5 (1|4), temperature and wind appear, while precipitation
		 * gives 5 & 2 = 0 and is hidden.
		 */
		private void setTextField(View convertView, int fieldId, int optionMask, String value) {
			TextView label = (TextView) convertView.findViewById(fieldId);
			if ((options & optionMask) == optionMask) {
				label.setText(value);
				label.setTypeface(Typeface.DEFAULT);
			} else {
				label.setVisibility(View.GONE);
			}

		}

		/**
		 * Uses the same mask test as setTextField, but takes a string resource and uses bold for
		 * header cells.
		 */
		private void setTextFieldRes(View convertView, int fieldId, int optionMask, int value) {
			TextView label = (TextView) convertView.findViewById(fieldId);
			if ((options & optionMask) == optionMask) {
				label.setText(value);
				label.setTypeface(Typeface.DEFAULT_BOLD);
			} else {
				label.setVisibility(View.GONE);
			}

		}

		/**
		 * Any non-null value is shown through its toString form.
		 */
		private String valueOrDash(Object value) {
			if (value == null) {
				return "-";
			} else {
				// string
				return value.toString();
			}
		}

		/**
		 * Maps Spanish compass names to abbreviations, ignoring case: "Sudoeste" gives "SO".
		 * "calma" becomes "-", null becomes an empty string, and any other text is returned
		 * unchanged.
		 */
		private String windDirectionAbbrev(String direction) {
			if (direction == null) {
				direction = "";
			} else if (direction.equalsIgnoreCase("norte")) {
				direction = "N";
			} else if (direction.equalsIgnoreCase("nordeste")) {
				direction = "NE";
			} else if (direction.equalsIgnoreCase("este")) {
				direction = "E";
			} else if (direction.equalsIgnoreCase("sudeste")) {
				direction = "SE";
			} else if (direction.equalsIgnoreCase("sur")) {
				direction = "S";
			} else if (direction.equalsIgnoreCase("sudoeste")) {
				direction = "SO";
			} else if (direction.equalsIgnoreCase("oeste")) {
				direction = "O";
			} else if (direction.equalsIgnoreCase("noroeste")) {
				direction = "NO";
			} else if (direction.equalsIgnoreCase("calma")) {
				direction = "-";
			}

			return direction;
		}
	}
}
