/*
 * Builds the option list and share text for a list of forecast days, as a subclass of
 * ShareDialogBase. buildOptions puts a leading entry from the compartir_marcar string first, then
 * each day's date in list order. buildMessage reads a selection array whose index i, counted from
 * 1, maps to items.get(i - 1), matching that order. Each selected day becomes one line of sky
 * state, precipitation probability and temperatures.
 */
package com.pelsafen.weather.helper;

import android.app.Activity;

import com.pelsafen.weather.R;
import com.pelsafen.weather.loader.ForecastLoader.ForecastDay;

import app.forecast.bulletin.ForecastItem;
import app.forecast.bulletin.LabelMeasurement;

import java.util.List;

public class DayListShareText extends ShareDialogBase {
    private String title;
    private List<ForecastDay> items;

    public DayListShareText(Activity activity, String url, String title, List<ForecastDay> items) {
        super(activity, url);
        this.title = title;
        this.items = items;
    }

    @Override
    protected String[] buildOptions() {
        // The array has one slot more than the day count, because slot 0 holds the leading entry
        // and the dates start at slot 1; three days give four options.
        String[] options = new String[items.size() + 1];
        options[0] = activity.getString(R.string.compartir_marcar);

        int startIdx = 1;
        for (ForecastDay packedForecast : items) {
            options[startIdx] = packedForecast.date;
            startIdx++;
        }

        return options;
    }

    private String formatTemperature(String maxTemp, String minTemp) {
        return activity.getString(R.string.compartir_temp, maxTemp, minTemp);
    }

    @Override
    protected String buildMessage(boolean[] selectedItems) {
        StringBuilder sb = new StringBuilder();

        // The header line holds the share URL, the label and the title, and ends in a newline
        // before any day lines.
        sb.append(shareUrl).append(" ").append(activity.getString(R.string.compartir_etiqueta)).append(" ").append(title).append("\n");

        boolean addMessage = false;
        // Starts at 1 to skip the leading option. A newline goes before a day line only after the
        // first day line has been written.
        for (int i = 1; i < selectedItems.length; i++) {
            if (selectedItems[i]) {
                if (addMessage) {
                    sb.append("\n");
                }
                String message = buildDayLine(i - 1);
                sb.append(message);
                addMessage = true;
            }
        }

        // Returns null, not a header-only text, when no day at index 1 or above is selected.
        return addMessage ? sb.toString() : null;
    }

    private String buildDayLine(int idx) {
        ForecastDay forecastDay = items.get(idx);
        StringBuilder sb = new StringBuilder();
        sb.append(forecastDay.date).append(": ");
        // The sky-state part comes first with addComma false. Its return value is passed on as
        // addComma to the probability part.
        boolean addComma = appendRainfall(sb, forecastDay.skyStates);
        addComma = appendProbability(sb, addComma, forecastDay.precipitationProbabilities);
        // A separator goes before the temperature only when the preceding parts reported that text
        // was appended.
        if (addComma) {
            sb.append(", ");
        }

        String temperature;
        // temperatures[1] is passed as the max and temperatures[0] as the min. With fewer than two
        // values, both show "-".
        if (forecastDay.temperatures != null && forecastDay.temperatures.length >= 2) {
            temperature = formatTemperature(forecastDay.temperatures[1], forecastDay.temperatures[0]);
        } else {
            temperature = formatTemperature("-", "-");
        }

        sb.append(temperature);

        return sb.toString();
    }

    private boolean appendRainfall(StringBuilder sb, ForecastItem[] dayForecast) {
        String compareValue = null;
        // The second sky state is read only when it is present. Index 0 is cast and read without a
        // check, so the array needs at least one LabelMeasurement.
        if (dayForecast.length > 1 && dayForecast[1] != null) {
            compareValue = ((LabelMeasurement) dayForecast[1]).getLabel();
        }
        return appendPart(sb, false, 0, null,
                ((LabelMeasurement) dayForecast[0]).getLabel(), compareValue);
    }

    /**
     * Uses the same pattern for precipitation: the first value always, the second only when
     * present, with the probability label and a "%" suffix.
     */
    private boolean appendProbability(StringBuilder sb, boolean addComma, String[] dayForecast) {
        String compareProbabilty = null;
        if (dayForecast.length > 1 && dayForecast[1] != null) {
            compareProbabilty = dayForecast[1];
        }
        return appendPart(sb, addComma, R.string.compartir_probabilidad, "%",
                dayForecast[0], compareProbabilty);
    }
}
