/*
 * Shows each alarm condition as a row through ItemAdapter. The title names the measured data type,
 * and the subtitle is a sentence taken from a string resource chosen by data type and comparison,
 * with the threshold filled in. Unknown data types fall back to the temperature strings, and
 * unknown comparisons to the equal variant.
 */
package com.pelsafen.weather.alarmas.adapter;

import android.content.Context;

import com.pelsafen.weather.R;
import com.pelsafen.weather.alarmas.model.AlarmCondition;

import java.text.DecimalFormat;
import java.util.List;

public class ConditionAdapter extends ItemAdapter<AlarmCondition> {
    /**
     * Kept here because ItemAdapter's context is private; every resource lookup in this class uses
     * it.
     */
    private Context context;
    private DecimalFormat formatter;

    public ConditionAdapter(Context context, List<AlarmCondition> conditions) {
        super(context, conditions);
        this.context = context;
        // Rounds to at most two decimals and drops trailing zeros, using the default locale's
        // symbols and grouping. For example, 25.0 gives "25" and 3.14159 gives "3.14".
        this.formatter = new DecimalFormat();
        this.formatter.setMaximumFractionDigits(2);
        this.formatter.setMinimumFractionDigits(0);
    }

    @Override
    int getKey(AlarmCondition condicionAlarma) {
        return condicionAlarma.getId();
    }

    @Override
    void bindView(AlarmCondition condicionAlarma, ViewHolder holder) {
        holder.titleView.setText(getDataTypeName(condicionAlarma.getDataType()));
        // Only the number is formatted here; any wording or unit comes from the chosen string
        // resource.
        holder.subtitleView.setText(formatCondition(condicionAlarma, condicionAlarma.getValue()));
    }

    /**
     * Branches first on data type, then on comparison. For example, a WIND condition with LESS and
     * value 30 gives condicion_menor_vieto filled with "30".
     */
    private String formatCondition(AlarmCondition alarmCondition, float value) {
        String formatted = this.formatter.format(value);

        if (alarmCondition.getDataType() == AlarmCondition.PROBABILITY) {
            if (alarmCondition.getCondition() == AlarmCondition.GREATER) {
                return context.getString(R.string.condicion_mayor_probabilidad, formatted);
            } else if (alarmCondition.getCondition() == AlarmCondition.LESS) {
                return context.getString(R.string.condicion_menor_probabilidad, formatted);
            } else {
                return context.getString(R.string.condicion_igual_probabilidad, formatted);
            }
        } else if (alarmCondition.getDataType() == AlarmCondition.HUMIDITY) {
            if (alarmCondition.getCondition() == AlarmCondition.GREATER) {
                return context.getString(R.string.condicion_mayor_humedad, formatted);
            } else if (alarmCondition.getCondition() == AlarmCondition.LESS) {
                return context.getString(R.string.condicion_menor_humedad, formatted);
            } else {
                return context.getString(R.string.condicion_igual_humedad, formatted);
            }
        } else if (alarmCondition.getDataType() == AlarmCondition.RADIATION) {
            if (alarmCondition.getCondition() == AlarmCondition.GREATER) {
                return context.getString(R.string.condicion_mayor_radiacion, formatted);
            } else if (alarmCondition.getCondition() == AlarmCondition.LESS) {
                return context.getString(R.string.condicion_menor_radiacion, formatted);
            } else {
                return context.getString(R.string.condicion_igual_radiacion, formatted);
            }
        } else if (alarmCondition.getDataType() == AlarmCondition.WIND) {
            if (alarmCondition.getCondition() == AlarmCondition.GREATER) {
                return context.getString(R.string.condicion_mayor_viento, formatted);
            } else if (alarmCondition.getCondition() == AlarmCondition.LESS) {
                return context.getString(R.string.condicion_menor_vieto, formatted);
            } else {
                return context.getString(R.string.condicion_igual_viento, formatted);
            }
        } else if (alarmCondition.getDataType() == AlarmCondition.SNOW) {
            if (alarmCondition.getCondition() == AlarmCondition.GREATER) {
                return context.getString(R.string.condicion_mayor_nieve, formatted);
            } else if (alarmCondition.getCondition() == AlarmCondition.LESS) {
                return context.getString(R.string.condicion_menor_nieve, formatted);
            } else {
                return context.getString(R.string.condicion_igual_nieve, formatted);
            }
        } else {
            if (alarmCondition.getCondition() == AlarmCondition.GREATER) {
                return context.getString(R.string.condicion_mayor_temperatura, formatted);
            } else if (alarmCondition.getCondition() == AlarmCondition.LESS) {
                return context.getString(R.string.condicion_menor_temperatura, formatted);
            } else {
                return context.getString(R.string.condicion_igual_temperatura, formatted);
            }
        }

    }

    /**
     * Checks the same cases in the same order as formatCondition, so titles and sentences agree;
     * any unmatched type gets the temperature label.
     */
    private String getDataTypeName(int dataType) {
        if (dataType == AlarmCondition.PROBABILITY) {
            return context.getString(R.string.probabilidad);
        } else if (dataType == AlarmCondition.HUMIDITY) {
            return context.getString(R.string.humedad);
        } else if (dataType == AlarmCondition.RADIATION) {
            return context.getString(R.string.radiacion);
        } else if (dataType == AlarmCondition.WIND) {
            return context.getString(R.string.viento);
        } else if (dataType == AlarmCondition.SNOW) {
            return context.getString(R.string.nieve);
        } else {
            return context.getString(R.string.temperatura);
        }
    }

    @Override
    int getLayoutResId() {
        return R.layout.alarma_item;
    }
}
