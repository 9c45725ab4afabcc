/*
 * Shows a list of ForecastDay objects as rows with a date, two or four sky icons and up to seven
 * data rows: temperature, thermal sensation, precipitation probability, humidity, wind direction,
 * wind speed and snow level. getLayoutType picks the layout from the entry counts of three arrays,
 * and the same value serves as the view type so a recycled view always has the matching layout.
 * getView reuses the DayHolder stored as the view tag, turns skyStates into icon codes, then calls
 * fillRow for each data row, and fillRow hides any row with no values. If every row is empty, the
 * snow row is reused to show a "Sin datos" message.
 */
package com.pelsafen.weather.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.format.DeviceInfo;
import app.forecast.bulletin.NumericMeasurement;

import com.pelsafen.weather.R;
import com.pelsafen.weather.helper.WeatherFormatter;
import com.pelsafen.weather.icon.WeatherIcons;
import com.pelsafen.weather.loader.ForecastLoader.ForecastDay;

import java.util.Arrays;
import java.util.List;

public class DailyForecastAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	
	/**
	 * May be null, in which case getCount reports zero rows.
	 */
	private List<ForecastDay> items;
	
	private WeatherFormatter formatter;
	
	private Context context;
	
	public DailyForecastAdapter(Context context, List<ForecastDay> items) {
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.items = items;
		formatter = new WeatherFormatter();
	}
	
	/**
	 * Only swaps the list reference; it does not call notifyDataSetChanged itself.
	 */
	public void setItems(List<ForecastDay> items) {
		this.items = items;
	}
	
	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Must give the same value getView uses to choose a layout, or a recycled convertView
		// could have the wrong number of icons.
		return getLayoutType(items.get(position));
	}
	
	@Override
	public int getViewTypeCount() {
		// Type 0 is the two-icon layout and type 1 the four-icon layout, matching the two values
		// getLayoutType can return.
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ForecastDay item = (ForecastDay) getItem(position);
		View view = convertView;
		DayHolder holder = null;
		int type = getLayoutType(item);
		if (view == null) {
			holder = new DayHolder();
			
			// Type 0 inflates the layout with two icon slots and type 1 the one with four;
			// initHolder is told that count so holder.icons has the same length.
			if (type == 0) {
				// Crear vista
				view = inflater.inflate(R.layout.prediccion_item_franja_2, parent, false);
				
				// Guardar referencias del holder
				initHolder(view, holder, 2);
			} else {
				// Crear vista
				view = inflater.inflate(R.layout.prediccion_item_franja_1, parent, false);
				
				// Guardar referencias del holder
				initHolder(view, holder, 4);
			}
		} else // Obtener los campos de la vista
			holder = (DayHolder) view.getTag();
		
		String day = formatter.formatDate(item.date, false);
		holder.day.setText(day);
		
		// Either 2 or 4, fixed by initHolder for this view's layout.
		int imagenes = holder.icons.length;
		
		String[] codigos = new String[imagenes];
		// With five sky state entries, slots 1..4 are used; the two-icon layout takes only 1
		// and 3. With three entries, slots 1 and 2 are used, and each is shown twice in the
		// four-icon layout. Entry 0 is never used in these two cases.
		if (item.skyStates.length == 5) {
			if (imagenes == 2) {
				codigos[0] = item.skyStates[1].getValue();
				codigos[1] = item.skyStates[3].getValue();
			} else {
				codigos[0] = item.skyStates[1].getValue();
				codigos[1] = item.skyStates[2].getValue();
				codigos[2] = item.skyStates[3].getValue();
				codigos[3] = item.skyStates[4].getValue();
			}
		} else if (item.skyStates.length == 3) {
			if (imagenes == 2) {
				codigos[0] = item.skyStates[1].getValue();
				codigos[1] = item.skyStates[2].getValue();
			} else {
				codigos[0] = item.skyStates[1].getValue();
				codigos[1] = item.skyStates[1].getValue();
				codigos[2] = item.skyStates[2].getValue();
				codigos[3] = item.skyStates[2].getValue();
			}
		} else {
			// For any other length, every icon shows entry 0, or gets a null code when the array
			// is empty.
			for (int i = 0; i < imagenes; i++)
				codigos[i] = item.skyStates.length == 0 ? null : item.skyStates[0].getValue();
		}
		for (int i = 0; i < imagenes; i++)
			holder.icons[i].setImageDrawable(WeatherIcons.getSkyDrawable(context.getResources(), codigos[i]));
		
		// exito becomes true as soon as any row shows at least one real value. sliceArray drops
		// leading entries first: two for temperatures, sensations and humidities, one for
		// probabilities and snow. For example, six temperatures give four values, entries 2 to 5,
		// while two or fewer give null and the row is hidden.
		boolean exito = fillRow(R.string.pred_extra_temp, R.string.dato_temperatura, imagenes, sliceArray(item.temperatures, 2), holder.temperatureLayout);
		if (fillRow(R.string.pred_extra_sens, R.string.dato_temperatura, imagenes, sliceArray(item.thermalSensations, 2), holder.sensationLayout))
			exito = true;
		if (fillRow(R.string.pred_extra_prob, R.string.dato_probabilidad, imagenes, sliceArray(item.precipitationProbabilities, 1), holder.probabilityLayout))
			exito = true;
		if (fillRow(R.string.pred_extra_hum, R.string.dato_humedad, imagenes, sliceArray(item.humidities, 2), holder.humidityLayout))
			exito = true;
		
		String[] dato1 = null;
		String[] dato2 = null;
		// Entry 0 of winds is skipped, so both arrays hold length - 1 slots. A wind whose value is
		// null leaves its slots null, and fillRow shows them as "-".
		if (item.winds != null && item.winds.length != 0) {
			dato1 = new String[item.winds.length - 1];
			dato2 = new String[item.winds.length - 1];
			for (int i = 1; i < item.winds.length; i++) {
				NumericMeasurement wm = (NumericMeasurement) item.winds[i];
				if (wm.getValue() != null) {
					dato1[i - 1] = wm.getValue();
					dato2[i - 1] = Integer.toString(wm.getSpeed());
				}
			}
		} else {
			dato1 = new String[0];
			dato2 = new String[0];
		}
		// Format 0 makes fillRow show the direction code without a format string.
		if (fillRow(R.string.pred_extra_direccion_viento, 0, imagenes, dato1, holder.windDirectionLayout))
			exito = true;
		if (fillRow(R.string.pred_extra_velocidad_viento, R.string.tiempo_viento, imagenes, dato2, holder.windSpeedLayout))
			exito = true;
		
		if (fillRow(R.string.pred_extra_nieve, R.string.dato_nieve, imagenes, sliceArray(item.snowLevels, 1), holder.snowLayout))
			exito = true;
		// With no data at all, the snow row is made visible again, with "Sin datos" in child 0 and
		// every other TextView child cleared.
		if (!exito) {
			holder.snowLayout.setVisibility(LinearLayout.VISIBLE);
			for (int i = 0; i < holder.snowLayout.getChildCount(); i++)
				setChildText(holder.snowLayout, i, (i == 0) ? "Sin datos" : null);
		}
		
		return view;
	}
	
	/**
	 * Non-TextView children are skipped, and so is an index past the last child, because
	 * getChildAt then gives null.
	 */
	private void setChildText(ViewGroup layout, int index, String text) {
		View child = layout.getChildAt(index);
		if (child instanceof TextView)
			((TextView)child).setText(text);
	}
	
	/**
	 * Looks up only the first imagenes of the four icon ids, then stores the holder as the view
	 * tag so a recycled view skips these lookups.
	 */
	private void initHolder(View view, DayHolder holder, int imagenes) {
		holder.day = (TextView) view.findViewById(R.id.dia);
		holder.icons = new ImageView[imagenes];
		int[] ids = new int[] { R.id.pred_imagen_1, R.id.pred_imagen_2, R.id.pred_imagen_3, R.id.pred_imagen_4 };
		for (int i = 0; i < holder.icons.length; i++)
			holder.icons[i] = (ImageView) view.findViewById(ids[i]);
		holder.temperatureLayout = (ViewGroup) view.findViewById(R.id.layout_temperatura);
		holder.sensationLayout = (ViewGroup) view.findViewById(R.id.layout_sensacion);
		holder.probabilityLayout = (ViewGroup) view.findViewById(R.id.layout_probabilidad);
		holder.humidityLayout = (ViewGroup) view.findViewById(R.id.layout_humedad);
		holder.windDirectionLayout = (ViewGroup) view.findViewById(R.id.layout_direccion_viento);
		holder.windSpeedLayout = (ViewGroup) view.findViewById(R.id.layout_velocidad_viento);
		holder.snowLayout = (ViewGroup) view.findViewById(R.id.layout_nieve);
		view.setTag(holder);
	}
	
	/**
	 * Returns 1 (four icons) if any of precipitationProbabilities, snowLevels or winds has exactly five entries;
	 * otherwise 0 (two icons). It must stay in step with getViewTypeCount.
	 */
	private int getLayoutType(ForecastDay item) {
		// For example, five winds give 1 even when precipitationProbabilities has only three
		// entries.
		if (((item.precipitationProbabilities != null) && (item.precipitationProbabilities.length == 5)) ||
				((item.snowLevels != null) && (item.snowLevels.length == 5)) ||
				((item.winds != null) && (item.winds.length == 5)))
			return 1;
		return 0;
	}
	
	/**
	 * Writes the label into child 0 and one value into each of children 1 to imagenes, replacing a
	 * missing or null value with "-". When format is non-zero, each value is passed through that
	 * format string. For example, dato {"20", null} with two icons shows "20" and "-", leaves the
	 * row visible and returns true; null dato shows only dashes and hides the row.
	 */
	private boolean fillRow(int label, int format, int imagenes, String[] dato, ViewGroup group) {
		setChildText(group, 0, context.getString(label));
		boolean exito = false;
		for (int i = 0; i < imagenes; i++) {
			String valor;
			if (dato == null || i >= dato.length || dato[i] == null) {
				valor = "-";
			} else {
				valor = dato[i];
				exito = true;
			}
			if (format == 0)
				setChildText(group, i + 1, valor);
			else
				setChildText(group, i + 1, context.getString(format, valor));
		}
		if (exito)
			group.setVisibility(LinearLayout.VISIBLE);
		else
			group.setVisibility(LinearLayout.GONE);
		return exito;
	}
	
	/**
	 * Drops the first length entries, and returns null when the array is null or has nothing
	 * beyond them. For example, {"a","b","c"} with length 1 gives {"b","c"}.
	 */
	private String[] sliceArray(String[] array, int length) {
		if ((array == null) || (array.length <= length))
			return null;
		String[] slice = new String[array.length - length];
		// Both branches give the same contents. When copyOfRange is used, it replaces the array
		// allocated above.
		if (DeviceInfo.isCopyOfRangeSupported())
			slice = Arrays.copyOfRange(array, length, array.length);
		else
			System.arraycopy(array, length, slice, 0, slice.length);
		return slice;
	}
	
	/**
	 * Vista de un elemento.
	 */
	static class DayHolder {
		
		/**
		 * Etiqueta en la que se indica el día al que se refiere la predicción.
		 */
		TextView day;
		
		/**
		 * Imagen meteorológica.
		 */
		ImageView icons[];
		
		/**
		 * fillRow writes the label to child 0 of each of these groups and the values to children 1
		 * onward.
		 */
		ViewGroup temperatureLayout;
		
		ViewGroup sensationLayout;
		
		ViewGroup probabilityLayout;
		
		ViewGroup humidityLayout;
		
		ViewGroup windDirectionLayout;
		
		ViewGroup windSpeedLayout;
		
		ViewGroup snowLayout;
		
	}
	
}
