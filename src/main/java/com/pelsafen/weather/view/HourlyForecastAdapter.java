/*
 * Flattens a list of StringTable days into one list of String arrays: each table's label becomes a
 * one-element header entry, followed by that table's own rows. getItemViewType uses the array
 * length, 1 for a header (type 0) and anything else for an hour row (type 1). getView inflates and
 * binds the matching layout, and isItemViewTypePinned makes the headers stick in the
 * PinnedSectionListView. Hour rows are read by fixed column positions, and clicking any row shows
 * a dialog listing what each column holds.
 */
package com.pelsafen.weather.view;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.forecast.bulletin.NumericMeasurement;
import app.forecast.bulletin.StringTable;

import com.pelsafen.weather.R;
import com.pelsafen.weather.helper.DialogUtils;
import com.pelsafen.weather.helper.WeatherFormatter;
import com.pelsafen.weather.icon.WeatherIcons;
import com.pelsafen.weather.icon.WeatherIcons.WindDirection;

import de.halfbit.pinnedsection.PinnedSectionListView;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link ListAdapter} para las predicciones horarias basadas en {@link StringTable}.
 */
public class HourlyForecastAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter, AdapterView.OnItemClickListener {
	
	/**
	 * Built once in the constructor; it is the dialog text onItemClick shows for every row.
	 */
	private final String footerText;
	
	private final WeatherFormatter formatter;
	
	private Context context;
	
	private LayoutInflater inflater;
	
	/**
	 * Never null after construction, since setItems always creates a new list.
	 */
	private List<String[]> rows;
	
	public HourlyForecastAdapter(Context context, List<StringTable> hourly) {
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		StringBuilder footerBuilder = new StringBuilder(96);
		footerBuilder.append(" - Hora");
		footerBuilder.append("\n");
		footerBuilder.append(" - Probablidad de lluvia");
		footerBuilder.append("\n");
		footerBuilder.append(" - Estado del cielo");
		footerBuilder.append("\n");
		footerBuilder.append(" - Temperatura");
		footerBuilder.append("\n");
		footerBuilder.append(" - Dirección y velocidad del viento");
		footerBuilder.append("\n");
		footerBuilder.append(" - Precipitación");
		footerBuilder.append("\n");
		footerBuilder.append(" - Humedad");
		footerText = footerBuilder.toString();
		formatter = new WeatherFormatter();
		setItems(hourly);
	}
	
	/**
	 * Rebuilds rows from scratch, and a null list gives no rows. A table with null rows adds only
	 * its header. For example, two tables with 3 and 2 rows give 7 entries, with headers at
	 * positions 0 and 4.
	 */
	public void setItems(List<StringTable> hourly) {
		rows = new ArrayList<String[]>();
		if (hourly != null) {
			for (StringTable d: hourly) {
				rows.add(new String[] { d.getLabel() });
				if (d.getRows() != null)
					rows.addAll(d.getRows());
			}
		}
	}

	@Override
	public int getCount() {
		return rows == null ? 0 : rows.size();
	}

	@Override
	public Object getItem(int position) {
		return rows.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Any data row with exactly one column would also be treated as a header.
		return rows.get(position).length == 1 ? 0 : 1;
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String[] row = rows.get(position);
		View view = convertView;
		// A header view holds its TextView directly as the tag, while an hour view holds an
		// HourHolder. The view type keeps convertView of the matching kind.
		if (row.length == 1) {
			TextView txtDia;
			if (view == null) {
				view = inflater.inflate(R.layout.prediccion_horas_dia, parent, false);
				txtDia = (TextView) view.findViewById(R.id.dia);
				view.setTag(txtDia);
			} else
				txtDia = (TextView) view.getTag();
			txtDia.setText(formatText(row[0]));
		} else {
			HourHolder holder = null;
			if (view == null) {
				view = inflater.inflate(R.layout.prediccion_horas, parent, false);
				holder = new HourHolder(view);
			} else
				holder = (HourHolder) view.getTag();

			Resources resources = context.getResources();
			// Columns read: 0 hour, 1 sky code, 2 temperature, 4 encoded wind, 6 precipitation, 8
			// humidity, 9 probability. A row therefore needs at least ten entries.
			holder.hour.setText(String.format("%sh", row[0]));
			if (TextUtils.isEmpty(row[1]))
				holder.stateIcon.setImageResource(R.drawable.pred_no_disp_peq);
			else
				holder.stateIcon.setImageDrawable(WeatherIcons.getSkyDrawableForCode(resources, row[1], true));
			setTextOrDash(holder.temperature, R.string.dato_temperatura, row[2]);
			// parseWind always returns an object, and a speed of 0 or less shows the calm code
			// instead of a number.
			NumericMeasurement wind = parseWind(row[4]);
			int viento = (wind == null) ? 0 : wind.getSpeed();
			if (viento > 0)
				holder.windSpeed.setText(Integer.toString(viento));
			else
				holder.windSpeed.setText(WindDirection.CALMA.code);
			WeatherIcons.setWindArrow(resources, (wind == null) ? "" : wind.getValue(), viento, holder.windIcon);
			setTextOrDash(holder.precipitation, R.string.dato_precipitacion, row[6]);
			setTextOrDash(holder.humidity, R.string.dato_humedad, row[8]);
			setTextOrDash(holder.probability, R.string.dato_probabilidad, row[9]);
		}
		return view;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		DialogUtils.showSimpleMessage(context, context.getString(R.string.datos_mostrados), footerText);
	}
	
	/**
	 * A null day stays null, so the header text is cleared.
	 */
	private String formatText(String day) {
		if (day == null)
			return null;
		return formatter.formatDate(day, true);
	}
	
	/**
	 * A null text is set as is and clears the view, and format 0 shows the text raw. An empty text
	 * becomes the format with "-"; for example, "" with dato_humedad shows that format filled with
	 * "-".
	 */
	private void setTextOrDash(TextView textView, int format, String text) {
		if (text == null || format == 0)
			textView.setText(text);
		else if (text.length() == 0)
			textView.setText(context.getString(format, "-"));
		else
			textView.setText(context.getString(format, text));
	}
	
	/**
	 * Splits on "_" and, for exactly two parts, uses the first as the value and the second as the
	 * parsed speed; for example, "ab_20" gives value "ab" and speed 20. A non-numeric speed gives
	 * 0. Any other part count leaves the new measurement as created. Null input yields two null
	 * parts, so the value is set to null and the speed is left untouched.
	 */
	private NumericMeasurement parseWind(String encoded) {
		NumericMeasurement wind = new NumericMeasurement();
		String[] parts = (encoded == null) ? new String[2] : encoded.split("_");
		if (parts.length == 2) {
			wind.setValue(parts[0]);
			if (parts[1] != null) {
				try {
					wind.setSpeed(Integer.parseInt(parts[1]));
				} catch (Exception e) {
					wind.setSpeed(0);
				}
			}
		}
		return wind;
	}
	
	@Override
	public boolean isItemViewTypePinned(int index) {
		// The argument is a view type, so only headers (type 0) are pinned.
		return index == 0;
	}
	
	/**
	 * Vista de un elemento.
	 */
	static class HourHolder {
		
		TextView hour;
		
		ImageView stateIcon;
		
		TextView temperature;
		
		TextView precipitation;
		
		ImageView windIcon;
		
		TextView windSpeed;
		
		TextView humidity;
		
		TextView probability;
		
		/**
		 * Registers itself as the view tag so getView can fetch it from a recycled view.
		 */
		HourHolder(View view) {
			hour = (TextView) view.findViewById(R.id.hora);
			stateIcon = (ImageView) view.findViewById(R.id.estado);
			temperature = (TextView) view.findViewById(R.id.temperatura);
			windIcon = (ImageView) view.findViewById(R.id.pred_viento_dir);
			windSpeed = (TextView) view.findViewById(R.id.pred_viento_vel);
			precipitation = (TextView) view.findViewById(R.id.precipitacion);
			humidity = (TextView) view.findViewById(R.id.humedad);
			probability = (TextView) view.findViewById(R.id.probabilidad);
			view.setTag(this);
		}
		
	}

}
