/*
 * Binds alarms into the shared row layout through ItemAdapter, keying each row by alarm id and
 * showing the title above either a fixed location label or the alarm's stored name.
 */
package com.pelsafen.weather.alarmas.adapter;

import android.content.Context;

import com.pelsafen.weather.R;
import com.pelsafen.weather.alarmas.model.Alarm;

import java.util.List;

public class AlarmAdapter extends ItemAdapter<Alarm> {
    public AlarmAdapter(Context context, List<Alarm> alarmas) {
        super(context, alarmas);
    }

    @Override
    int getKey(Alarm alarm) {
        return alarm.getId();
    }

    @Override
    void bindView(Alarm alarm, ViewHolder holder) {
        holder.titleView.setText(alarm.getTitle());
        // Location-based alarms show the fixed prediccion_localizacion string, not a stored name.
        if (alarm.isLocationEnabled()) {
            holder.subtitleView.setText(R.string.prediccion_localizacion);
        } else {
            holder.subtitleView.setText(alarm.getName());
        }
    }

    @Override
    int getLayoutResId() {
        return R.layout.alarma_item;
    }
}
