/*
 * Keeps a 24-hour time of day as an "HH:mm" string and edits it in a TimePicker dialog.
 * onSetInitialValue loads the persisted or default string into the time field and shows it as the
 * summary. onBindDialogView sets the picker from that field. On OK, onDialogClosed writes the
 * picker's hour and minute back into the field, but only if the change listener accepts the new
 * value.
 */
package com.pelsafen.weather.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import java.util.Locale;

/**
 * Preference holding a time of day as "HH:mm".
 */
public class TimePickerPreference extends DialogPreference {

    /**
     * Fallback value, used when nothing is persisted and no default is given.
     */
    private String time = "07:00";
    private TimePicker picker;

    public TimePickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param time time as "HH:mm"
     * @return {hour, minute}
     */
    public static int[] parseTime(String time) {
        // There is no validation: "7:5" gives {7, 5}, a string without ':' fails on parts[1], and
        // non-digits make parseInt throw.
        String[] parts = time.split(":");
        return new int[] { Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) };
    }

    @Override
    protected View onCreateDialogView() {
        picker = new TimePicker(getContext());
        picker.setIs24HourView(true);
        return picker;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        int[] parts = parseTime(time);
        picker.setCurrentHour(parts[0]);
        picker.setCurrentMinute(parts[1]);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            // %02d pads each number, so hour 7 and minute 5 become "07:05", the same shape
            // parseTime reads. Locale.US keeps the digits ASCII.
            String value = String.format(Locale.US, "%02d:%02d", picker.getCurrentHour(), picker.getCurrentMinute());
            if (callChangeListener(value)) {
                time = value;
                persistString(value);
                setSummary(value);
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // The current field is passed as the fallback, so a missing persisted value or a null
        // default leaves "07:00".
        time = restorePersistedValue ? getPersistedString(time) : (defaultValue != null ? (String) defaultValue : time);
        setSummary(time);
    }
}
