/*
 * Feeds an ExpandableListView from a Forecast, with one group per forecast day and at most one
 * child row holding that day's tide times. buildGroups folds each day's prediction entries into
 * BeachGroup records. getGroupView renders a group as a styled summary, am and pm icon sections
 * and an expander icon. It also stores a plain-text summary in view tags, which onItemLongClick
 * shows in a dialog. setForecast rebuilds the groups and notifies the list, and is the way to
 * refresh the data.
 */
package com.pelsafen.weather.view;

import app.weather.model.DayDetail;
import app.forecast.radiation.Radiation;
import app.weather.model.DayPrediction;
import app.weather.model.Forecast;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsafen.weather.R;
import com.pelsafen.weather.helper.DialogUtils;
import com.pelsafen.weather.icon.WeatherIcons;

import java.util.ArrayList;
import java.util.List;

/**
 * Metodos para pintar la informacion proporcionada del tiempo de playa.
 */
public class BeachForecastAdapter extends BaseExpandableListAdapter implements AdapterView.OnItemLongClickListener {

	private Context context;
	private LayoutInflater inflater;
	/**
	 * Null when the forecast has no predictions; getGroupCount then reports 0.
	 */
	private List<BeachGroup> groups;

	public BeachForecastAdapter(Context context, Forecast prediccion) {
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		buildGroups(prediccion);
	}

	private void buildGroups(final Forecast prediccion) {
		if (prediccion == null || prediccion.getPredictions() == null || prediccion.getPredictions().isEmpty()) {
			groups = null;
		} else {
			groups = new ArrayList<>();
			
			String lastDay = null;
			BeachGroup beachGroup = null;
			// Consecutive entries that share the same day label (getDay().getSecond()) fall into
			// one group, and a change of label starts a new one. A label that reappears after a
			// different one therefore produces a second group. Entries with a null day are merged
			// into the current group, and entries before the first group are dropped.
			for (final DayPrediction dayPrediction : prediccion.getPredictions()) {
				if (dayPrediction.getDay() != null && dayPrediction.getDay().getSecond() != null && !dayPrediction.getDay().getSecond().equals(lastDay)) {
					lastDay = dayPrediction.getDay().getSecond();
					beachGroup = new BeachGroup();
					// Day-wide values come from the first entry of each group; for example, first
					// "Mon" and second "12" give the title "Mon 12".
					beachGroup.title = dayPrediction.getDay().getFirst() + " " + lastDay;
					beachGroup.waterTemp = dayPrediction.getSeaState();
					beachGroup.maxTemp = dayPrediction.getWaves();
					beachGroup.feelTemp = dayPrediction.getTemperature();
					beachGroup.radiation = dayPrediction.getUvIndex();
					// Only the group whose day label matches the forecast's own weekday label gets
					// a tide child.
					if (prediccion.getDay() != null && lastDay.equals(prediccion.getDay().getWeekday().getSecond())) {
						beachGroup.tide = prediccion.getDay();
					}
					groups.add(beachGroup);
				}
				if (beachGroup != null) {
					// Entries where isStormy() is true fill the am fields and the rest fill the pm
					// fields; a later entry of the same kind overwrites an earlier one.
					if (dayPrediction.isStormy()) {
						beachGroup.amState = dayPrediction.getSky();
						beachGroup.amWind = dayPrediction.getWind();
						beachGroup.amWave = dayPrediction.getVisibility();
					} else {
						beachGroup.pmState = dayPrediction.getSky();
						beachGroup.pmWind = dayPrediction.getWind();
						beachGroup.pmWave = dayPrediction.getVisibility();
					}
				}
			}
		}
	}

	/**
	 * Actualiza con una nueva prediccion de playa.
	 * 
	 * @param prediccion La prediccion a utilizar.
	 */
	public void setForecast(final Forecast prediccion) {
		buildGroups(prediccion);
		notifyDataSetChanged();
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Returns the group's tide whatever childPosition is, since a group has at most one child.
		final BeachGroup predGroup = (BeachGroup) getGroup(groupPosition);
		return predGroup.tide;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		View v = convertView;
		TideViewHolder viewHolder = null;
		if (v == null) {
			v = inflater.inflate(R.layout.prediccion_playa_marea, parent, false);
			viewHolder = new TideViewHolder();
			viewHolder.highTide = (TextView) v.findViewById(R.id.marea_pleamar);
			viewHolder.lowTide = (TextView) v.findViewById(R.id.marea_bajamar);

			v.setTag(viewHolder);
		} else {
			viewHolder = (TideViewHolder) v.getTag();
		}

		// Only called when getChildrenCount returned 1, so the tide is non-null here.
		DayDetail day = (DayDetail) getChild(groupPosition, childPosition);
		// The high tide line is formatted from the morning and afternoon values, the low tide line
		// from the night and evening values.
		viewHolder.highTide.setText(context.getString(R.string.marea_dato, day.getMorning(), day.getAfternoon()));
		viewHolder.lowTide.setText(context.getString(R.string.marea_dato, day.getNight(), day.getEvening()));

		return v;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		BeachGroup predGroup = (BeachGroup) getGroup(groupPosition);
		return predGroup.tide == null ? 0 : 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groups == null ? 0 : groups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		View v = convertView;
		GroupViewHolder viewHolder = null;
		if (v == null) {
			v =	inflater.inflate(R.layout.prediccion_playa, parent, false);

			viewHolder = new GroupViewHolder();
			viewHolder.title = (TextView)v.findViewById(R.id.titulo);
			viewHolder.data = (TextView)v.findViewById(R.id.pred_datos);

			viewHolder.amSection = v.findViewById(R.id.pred_am);
			viewHolder.amIcon = (ImageView)v.findViewById(R.id.pred_imagen_am);
			viewHolder.amWind = (ImageView)v.findViewById(R.id.pred_viento_am);
			viewHolder.amWave = (ImageView)v.findViewById(R.id.pred_oleaje_am);

			viewHolder.pmSection = v.findViewById(R.id.pred_pm);
			viewHolder.pmIcon = (ImageView)v.findViewById(R.id.pred_imagen_pm);
			viewHolder.pmWind = (ImageView)v.findViewById(R.id.pred_viento_pm);
			viewHolder.pmWave = (ImageView)v.findViewById(R.id.pred_oleaje_pm);

			viewHolder.tideIcon = (ImageView)v.findViewById(R.id.pred_marea);
			v.setTag(viewHolder);
		} else {
			// Recycled group rows carry their GroupViewHolder in the plain tag; the keyed tags set
			// below are separate.
			viewHolder = (GroupViewHolder) convertView.getTag();
		}

		BeachGroup group = (BeachGroup) getGroup(groupPosition);
		viewHolder.title.setText(group.title);

		// Plain-text summary used only by the long-press dialog, with one "label value" line per
		// row.
		StringBuilder contents = new StringBuilder();

		// appendRow joins the am and pm values, so a row shows "a/b" only when both halves are set
		// and differ.
		appendRow(contents, R.string.playa_estado, group.amState, group.pmState);
		appendRow(contents, R.string.playa_viento, group.amWind, group.pmWind);
		appendRow(contents, R.string.playa_oleaje, group.amWave, group.pmWave);
		appendRow(contents, R.string.playa_temp_agua, group.waterTemp, null);
		appendRow(contents, R.string.playa_temp_max, group.maxTemp, null);
		appendRow(contents, R.string.playa_sensacion, group.feelTemp, null);
		// The radiation row is left out entirely when there is no radiation value.
		if (group.radiation != null) {
			appendRow(contents, R.string.playa_radiacion, group.radiation.getName(), null);
		}

		// The visible text has bold labels, the water temperature in blue and the maximum in red
		// (each followed by a degree sign), then plain feel and radiation values, with "-" for any
		// missing value.
		Spannable waterTitle = new SpannableString(context.getString(R.string.prediccion_temperatura_agua));
		waterTitle.setSpan(new StyleSpan(Typeface.BOLD), 0, waterTitle.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		// setText replaces the previous contents, so the appends below start fresh when the row is
		// recycled.
		viewHolder.data.setText(waterTitle);
		viewHolder.data.append(" ");
		String waterTempCad = group.waterTemp == null ? "-" : group.waterTemp;
		Spannable span = new SpannableString(waterTempCad);
		span.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.azul)), 0, waterTempCad.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		viewHolder.data.append(span);
		viewHolder.data.append("\u00B0\n");

		waterTitle = new SpannableString(context.getString(R.string.prediccion_temperatura_max));
		waterTitle.setSpan(new StyleSpan(Typeface.BOLD), 0, waterTitle.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		viewHolder.data.append(waterTitle);
		viewHolder.data.append(" ");
		waterTempCad = group.maxTemp == null ? "-" : group.maxTemp;
		span = new SpannableString(waterTempCad);
		span.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.rojo)), 0, waterTempCad.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		viewHolder.data.append(span);
		viewHolder.data.append("\u00B0\n");

		waterTitle = new SpannableString(context.getString(R.string.prediccion_sensacion));
		waterTitle.setSpan(new StyleSpan(Typeface.BOLD), 0, waterTitle.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		viewHolder.data.append(waterTitle);
		viewHolder.data.append(" ");
		waterTempCad = group.feelTemp == null ? "-" : group.feelTemp;
		viewHolder.data.append(waterTempCad);
		viewHolder.data.append("\n");

		waterTitle = new SpannableString(context.getString(R.string.prediccion_radiacion));
		waterTitle.setSpan(new StyleSpan(Typeface.BOLD), 0, waterTitle.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		viewHolder.data.append(waterTitle);
		viewHolder.data.append(" ");
		waterTempCad = group.radiation == null ? "-" : group.radiation.getValue();
		viewHolder.data.append(waterTempCad);

		// Each half of the row is hidden or filled independently from its own three values.
		bindSection(viewHolder, group.amState, group.amWind, group.amWave, true);
		bindSection(viewHolder, group.pmState, group.pmWind, group.pmWave, false);

		if (group.tide == null) {
			// INVISIBLE still takes up space, so the layout does not shift between days with and
			// without tides.
			viewHolder.tideIcon.setVisibility(View.INVISIBLE);
		} else {
			viewHolder.tideIcon.setVisibility(View.VISIBLE);
			// The icon follows the group's expansion state, so it flips each time the group opens
			// or closes.
			viewHolder.tideIcon.setImageResource(isExpanded ? R.drawable.expander_close_holo_light : R.drawable.expander_open_holo_light);
		}

		// Keyed tags carry the dialog data; onItemLongClick reads them back from the pressed view.
		v.setTag(R.id.dialogo_titulo, group.title);
		v.setTag(R.id.dialogo_texto, contents.toString());

		return v;
	}

	/**
	 * Muestra un cuadro de dialogo con informacion adicional de la prediccion.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Child rows never get these tags, so long-pressing a tide row shows nothing but is still
		// consumed.
		String title = (String) view.getTag(R.id.dialogo_titulo);
		String text = (String) view.getTag(R.id.dialogo_texto);
		if (title != null && text != null) {
			DialogUtils.showSimpleMessage(context, title, text);
		}
		return true;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are plain positions and change whenever setForecast rebuilds the groups.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

	/**
	 * Hides the whole am or pm section when state, wind and wave are all null. Otherwise it sets
	 * the sky icon from the state text and shows each wind and wave icon only when WeatherIcons
	 * returns a non-zero resource id.
	 */
	private void bindSection(GroupViewHolder viewHolder, String state, String wind, String wave, boolean am) {
		if (state == null && wind == null && wave == null) {
			if (am) {
				viewHolder.amSection.setVisibility(View.INVISIBLE);
			} else {
				viewHolder.pmSection.setVisibility(View.INVISIBLE);
			}
		} else {
			if (am) {
				viewHolder.amSection.setVisibility(View.VISIBLE);
				viewHolder.amIcon.setImageDrawable(WeatherIcons.getSkyDrawableFromDescription(context.getResources(), state));
			} else {
				viewHolder.pmSection.setVisibility(View.VISIBLE);
				viewHolder.pmIcon.setImageDrawable(WeatherIcons.getSkyDrawableFromDescription(context.getResources(), state));
			}
			int resource = WeatherIcons.getWindResId(wind);
			if (am) {
				// A resource id of 0 means no icon matched, so the slot is hidden instead of
				// keeping the previous row's image.
				if (resource == 0) {
					viewHolder.amWind.setVisibility(View.INVISIBLE);
				} else {
					viewHolder.amWind.setVisibility(View.VISIBLE);
					viewHolder.amWind.setImageResource(resource);
				}
			} else {
				if (resource == 0) {
					viewHolder.pmWind.setVisibility(View.INVISIBLE);
				} else {
					viewHolder.pmWind.setVisibility(View.VISIBLE);
					viewHolder.pmWind.setImageResource(resource);
				}
			}
			resource = WeatherIcons.getWaveResId(wave);
			if (am) {
				if (resource == 0) {
					viewHolder.amWave.setVisibility(View.INVISIBLE);
				} else {
					viewHolder.amWave.setVisibility(View.VISIBLE);
					viewHolder.amWave.setImageResource(resource);
				}
			} else {
				if (resource == 0) {
					viewHolder.pmWave.setVisibility(View.INVISIBLE);
				} else {
					viewHolder.pmWave.setVisibility(View.VISIBLE);
					viewHolder.pmWave.setImageResource(resource);
				}
			}
		}
	}

	/**
	 * Appends the label and a space, then the values. It writes only val2 when val1 is null,
	 * "val1/val2" when both are set and differ, and val1 alone when they match or val2 is null. It
	 * writes just the label when both are null. A newline always follows. For example, "Sunny" and
	 * "Cloudy" give "Sunny/Cloudy".
	 */
	private void appendRow(StringBuilder builder, int resId, String val1, String val2) {
		builder.append(context.getString(resId));
		builder.append(" ");
		if (val1 == null && val2 != null) {
			builder.append(val2);
		} else if (val1 != null) {
			builder.append(val1);
			if (val2 != null && !val1.equals(val2)) {
				builder.append("/");
				builder.append(val2);
			}
		}
		builder.append("\n");
	}

	static class GroupViewHolder {
		TextView title;
		TextView data;
		ImageView tideIcon;
		View amSection;
		ImageView amIcon;
		ImageView amWind;
		ImageView amWave;

		View pmSection;
		ImageView pmIcon;
		ImageView pmWind;
		ImageView pmWave;
	}

	static class TideViewHolder {
		TextView highTide;
		TextView lowTide;
	}

	/**
	 * Day record built by buildGroups. The am and pm fields can come from different prediction
	 * entries of the same day; the rest come from the day's first entry.
	 */
	static class BeachGroup {
		String title;
		String amState;
		String amWind;
		String amWave;
		String pmState;
		String pmWind;
		String pmWave;
		String maxTemp;
		String feelTemp;
		String waterTemp;
		Radiation radiation;
		/**
		 * Tide child for this day, or null when the day has none.
		 */
		DayDetail tide;
	}
}
