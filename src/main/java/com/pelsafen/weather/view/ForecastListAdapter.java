/*
 * Shows one summary row per ForecastDay: the date as title, a sky icon and label, a styled text
 * block with temperatures, precipitation probability and an optional snow level, a wind arrow with
 * its speed, and a UV view. getView also builds a plain-text summary from the sky label, the UV
 * index and a wind description, and stores it with the title in keyed view tags. onItemClick reads
 * those tags back to show a dialog, so it depends on getView having bound the clicked view. The
 * holder kept as the plain view tag lets recycled views skip their lookups.
 */
package com.pelsafen.weather.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.forecast.bulletin.LabelMeasurement;
import app.forecast.bulletin.NumericMeasurement;

import com.pelsafen.weather.R;
import com.pelsafen.weather.helper.DialogUtils;
import com.pelsafen.weather.helper.WeatherFormatter;
import com.pelsafen.weather.icon.WeatherIcons;
import com.pelsafen.weather.icon.WeatherIcons.WindDirection;
import com.pelsafen.weather.loader.ForecastLoader.ForecastDay;

import java.util.List;

/**
 * Clicks reach onItemClick only once this adapter is also registered as the list's item click
 * listener.
 */
public class ForecastListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

	private LayoutInflater inflater;

	private WeatherFormatter formatter;
	
	/**
	 * May be null, in which case getCount reports zero rows.
	 */
	private List<ForecastDay> items;
	
	private Context context;
	
	public ForecastListAdapter(Context context, List<ForecastDay> items) {
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.items = items;
		this.formatter = new WeatherFormatter();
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
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		PredictionHolder holder = null;
		if (view == null) {
			// Crear vista
			view = inflater.inflate(R.layout.prediccion_item, parent, false);
			
			// Guardar referencias del holder
			holder = new PredictionHolder();
			holder.title = (TextView) view.findViewById(R.id.titulo);
			holder.state = (TextView) view.findViewById(R.id.pred_estado);
			holder.icon = (ImageView) view.findViewById(R.id.pred_imagen);
			holder.data = (TextView) view.findViewById(R.id.pred_datos);
			holder.uv = (RadiacionView) view.findViewById(R.id.pred_uv);
			view.findViewById(R.id.pred_viento);
			holder.windDirection = (ImageView) view.findViewById(R.id.pred_viento_dir);
			holder.windSpeed = (TextView) view.findViewById(R.id.pred_viento_vel);
			view.setTag(holder);
		} else // Obtener los campos de la vista
			holder = (PredictionHolder) view.getTag();
		
		ForecastDay item = (ForecastDay) getItem(position);
		String title = formatter.formatDate(item.date, false);
		holder.title.setText(title);
		
		StringBuilder stringBuilder = new StringBuilder();
		if (item.skyStates != null && item.skyStates.length > 0) {
			// Sky entries are cast to LabelMeasurement to read their label text.
			stringBuilder.append(((LabelMeasurement)item.skyStates[0]).getLabel());
			stringBuilder.append("\n");
		}
		// The UV line is added only when maxUvIndex is non-empty.
		if (!TextUtils.isEmpty(item.maxUvIndex)) {
			stringBuilder.append(context.getString(R.string.prediccion_radiacion_titulo));
			stringBuilder.append(" ");
			stringBuilder.append(item.maxUvIndex);
			stringBuilder.append("\n");
		}
		if (item.winds != null && item.winds.length > 0) {
			String wind = describeWind((NumericMeasurement) item.winds[0]);
			if (!TextUtils.isEmpty(wind)) {
				stringBuilder.append(wind).append("\n");
			}
		}
		
		// Keyed tags are kept apart from the plain tag that holds the holder, so both can be read
		// back later.
		view.setTag(R.id.dialogo_titulo, title);
		view.setTag(R.id.dialogo_texto, stringBuilder.toString());
		bindHolder(holder, item);
		return view;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String title = (String) view.getTag(R.id.dialogo_titulo);
		String text = (String) view.getTag(R.id.dialogo_texto);
		// A view whose tags were never set shows no dialog.
		if (title != null && text != null)
			DialogUtils.showSimpleMessage(context, title, text);
	}

	/**
	 * Rellena la vista con los datos más importantes de la predicción.
	 * @param holder - vista que contiene los datos
	 * @param item - predicción con los datos a relleno
	 */
	private void bindHolder(PredictionHolder holder, ForecastDay item) {
		Spannable span = new SpannableString(context.getString(R.string.prediccion_temperatura));
		span.setSpan(new StyleSpan(Typeface.BOLD), 0, span.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		holder.data.setText(span);
		holder.data.append(" ");
		
		String temp = "-°/-°";
		// temperatures[1] fills the first format argument and temperatures[0] the second. With fewer
		// than two entries, the "-°/-°" placeholder is kept.
		if (item.temperatures != null && item.temperatures.length > 1)
			temp = context.getString(R.string.tiempo_tmax_tmin, item.temperatures[1], item.temperatures[0]);
		// The text before the slash is coloured blue and the text after it red. With the "-°/-°"
		// placeholder, slash is 2, so blue covers only [0,1), the first "-", and red covers only
		// [3,4), the second "-"; the "°" characters stay uncoloured.
		int slash = temp.indexOf("/");
		span = new SpannableString(temp);
		span.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.azul)), 0, slash-1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		span.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.rojo)), slash+1, temp.length()-1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		holder.data.append(span);
		holder.data.append("\n");
		
		span = new SpannableString(context.getString(R.string.prediccion_probabilidad));
		span.setSpan(new StyleSpan(Typeface.BOLD), 0, span.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		holder.data.append(span);
		holder.data.append(" ");
		// Only entry 0 of the probabilities is used here, and "-" fills in when none exist.
		String value = ((item.precipitationProbabilities == null) || (item.precipitationProbabilities.length == 0)) ? "-" : item.precipitationProbabilities[0];
		temp = context.getString(R.string.dato_probabilidad, value);
		span = new SpannableString(temp);
		span.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.azul)), 0, span.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		holder.data.append(span);
		
		// The snow line is added only when a value exists, and its value is not coloured.
		if (item.snowLevels != null && item.snowLevels.length > 0) {
			value = item.snowLevels[0];
			holder.data.append("\n");
			span = new SpannableString(context.getString(R.string.prediccion_nieve));
			span.setSpan(new StyleSpan(Typeface.BOLD), 0, span.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			holder.data.append(span);
			holder.data.append(" ");
			temp = context.getString(R.string.dato_nieve, value);
			holder.data.append(temp);
		}
		
		NumericMeasurement wind = (item.winds != null && item.winds.length > 0) ? (NumericMeasurement) item.winds[0] : null;
		// Missing wind, or a speed of 0 or less, shows the calm code instead of a number. The
		// arrow then gets an empty direction when wind is null.
		int viento = (wind == null) ? 0 : wind.getSpeed();
		if (viento > 0)
			holder.windSpeed.setText(Integer.toString(viento));
		else
			holder.windSpeed.setText(WindDirection.CALMA.code);
		WeatherIcons.setWindArrow(context.getResources(), (wind == null) ? "" : wind.getValue(), viento, holder.windDirection);
		
		if (item.skyStates != null && item.skyStates.length != 0) {
			holder.icon.setImageDrawable(WeatherIcons.getSkyDrawable(context.getResources(), item.skyStates[0].getValue()));
			// holder.state is checked because findViewById can give null when the layout has no
			// such label.
			if (holder.state != null)
				holder.state.setText(((LabelMeasurement)item.skyStates[0]).getLabel());
		} else {
			holder.icon.setImageResource(R.drawable.pred_no_disp);
			if (holder.state != null)
				holder.state.setText(null);
		}
		
		if (TextUtils.isEmpty(item.maxUvIndex))
			holder.uv.setVisibility(View.INVISIBLE);
		else {
			holder.uv.setVisibility(View.VISIBLE);
			holder.uv.setValor(item.maxUvIndex);
		}
	}
	
	/**
	 * Compares the code against eight directions in turn and uses the label of the first match,
	 * followed by " - " and the speed formatted with tiempo_viento. A code that matches none of
	 * them gives only the calm label, and the speed is then not shown.
	 */
	private String describeWind(NumericMeasurement wind) {
		StringBuilder builder = new StringBuilder();
		String code = wind == null ? "" : wind.getValue();
		int speed = wind == null ? 0 : wind.getSpeed();
		if (WindDirection.SO.code.equals(code))
			builder.append(context.getString(WindDirection.SO.labelResId));
		else if (WindDirection.O.code.equals(code))
			builder.append(context.getString(WindDirection.O.labelResId));
		else if (WindDirection.NO.code.equals(code))
			builder.append(context.getString(WindDirection.NO.labelResId));
		else if (WindDirection.N.code.equals(code))
			builder.append(context.getString(WindDirection.N.labelResId));
		else if (WindDirection.NE.code.equals(code))
			builder.append(context.getString(WindDirection.NE.labelResId));
		else if (WindDirection.E.code.equals(code))
			builder.append(context.getString(WindDirection.E.labelResId));
		else if (WindDirection.SE.code.equals(code))
			builder.append(context.getString(WindDirection.SE.labelResId));
		else if (WindDirection.S.code.equals(code))
			builder.append(context.getString(WindDirection.S.labelResId));
		if (builder.length() > 0) {
			builder.append(" - ");
			builder.append(context.getString(R.string.tiempo_viento, Integer.toString(speed)));
		} else
			builder.append(context.getString(WindDirection.CALMA.labelResId));
		return builder.toString();
	}
	
	/**
	 * Vista de un elemento.
	 */
	static class PredictionHolder {
		
		TextView title;
		
		TextView state;
		
		ImageView icon;
		
		TextView data;
		
		ImageView windDirection;
		
		TextView windSpeed;
		
		/**
		 * Its value is set through setValor in bindHolder.
		 */
		RadiacionView uv;
		
	}

}
