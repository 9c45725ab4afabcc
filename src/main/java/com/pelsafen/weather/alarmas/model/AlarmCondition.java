/*
 * One rule of an alarm: the data type measured, how it compares with a threshold value, the alarm
 * it belongs to, an optional earliest date and an optional boolean array. Like Alarm, it copies
 * itself to and from a Bundle.
 */
package com.pelsafen.weather.alarmas.model;

import android.os.Bundle;

import java.util.Date;

public class AlarmCondition {
    /**
     * Codes for dataType. For other values, ConditionAdapter falls back to temperature and the
     * notifier adds no label.
     */
    public static int TEMPERATURE = 0;
    public static int PROBABILITY = 1;
    public static int HUMIDITY = 2;
    public static int RADIATION = 3;
    public static int WIND = 4;
    public static int SNOW = 5;

    /**
     * Codes for condition; formatting treats any value other than GREATER or LESS as EQUAL.
     */
    public static int GREATER = 0;
    public static int LESS = 1;
    public static int EQUAL = 2;

    private int id;
    private int alarmId;
    private int dataType;
    private int condition;
    private float value;
    /**
     * May be null; the notifier then sorts the condition last and leaves it out of the text.
     */
    private Date minDate;
    private boolean[] afterDays;

    public AlarmCondition() {

    }

    public void saveToBundle(Bundle b) {
        b.putInt("condicion_id", id);
        b.putInt("condicion_alarma_id", alarmId);
        b.putInt("condicion_dato", dataType);
        b.putInt("condicion_condicion", condition);
        b.putFloat("condicion_valor", value);
        // Optional fields are written only when set, so a missing key means null when read back.
        if (minDate != null) {
            b.putLong("condicion_fecha_minima", minDate.getTime());
        }
        if (afterDays != null) {
            b.putBooleanArray("condicion_dias_posteriores", afterDays);
        }
    }

    public AlarmCondition(Bundle b) {
        this.id = b.getInt("condicion_id");
        this.alarmId = b.getInt("condicion_alarma_id");
        this.dataType = b.getInt("condicion_dato");
        this.condition = b.getInt("condicion_condicion");
        this.value = b.getFloat("condicion_valor");
        // containsKey is checked because getLong returns 0 for a missing key, which would turn an
        // absent date into the epoch.
        if (b.containsKey("condicion_fecha_minima")) {
            this.minDate = new Date(b.getLong("condicion_fecha_minima"));
        }
        this.afterDays = b.getBooleanArray("condicion_dias_posteriores");
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public int getCondition() {
        return condition;
    }

    public void setCondition(int condition) {
        this.condition = condition;
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }

    public Date getMinDate() {
        return minDate;
    }

    public void setMinDate(Date minDate) {
        this.minDate = minDate;
    }

    public boolean[] getAfterDays() {
        return afterDays;
    }

    public void setAfterDays(boolean[] afterDays) {
        this.afterDays = afterDays;
    }

    public int getAlarmId() {
        return alarmId;
    }

    public void setAlarmId(int alarmId) {
        this.alarmId = alarmId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
