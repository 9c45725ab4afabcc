/*
 * Builds the share options and the share text for a Forecast's predictions. buildOptions must run
 * before buildMessage, because it fills forecastGroups by grouping consecutive predictions that
 * have the same day, and returns a leading entry plus one title per group. buildMessage maps
 * selection index i to group i - 1 and turns each selected group into one line through the append
 * helpers. Each helper takes a flag saying whether text already precedes it, returns the updated
 * flag, and reads the group's first prediction, comparing it with the second when one exists.
 */
package com.pelsafen.weather.helper;

import android.app.Activity;

import com.pelsafen.weather.R;
import com.pelsafen.weather.icon.WeatherIcons;

import app.forecast.radiation.StringPair;
import app.weather.model.DayPrediction;
import app.weather.model.Forecast;

import java.util.ArrayList;
import java.util.List;

public class ForecastShareText extends ShareDialogBase {

    private Forecast beach;
    private DayPrediction[][] forecastGroups;

    public ForecastShareText(Activity activity, String url, Forecast beach) {
        super(activity, url);
        this.beach = beach;
    }

    private boolean appendUv(StringBuilder sb, boolean addComma, DayPrediction[] dayForecast) {
        DayPrediction prediction = dayForecast[0];
        // UV is skipped when it is missing or equals the first entry of WeatherIcons.UV_CODES.
        // Otherwise its name is added, after a separator if text precedes it.
        if (prediction.getUvIndex() != null && !WeatherIcons.UV_CODES[0].equals(prediction.getUvIndex().getValue())) {
            if (addComma) {
                sb.append(", ");
            }
            sb.append(activity.getString(R.string.compartir_uv, prediction.getUvIndex().getName()));
            // The second prediction's UV name follows a slash only if it exists, is not the first
            // UV code, and has a different value from the first.
            if (dayForecast.length > 1 && dayForecast[1] != null && dayForecast[1].getUvIndex() != null
                    && !WeatherIcons.UV_CODES[0].equals(dayForecast[1].getUvIndex().getValue())
                    && !prediction.getUvIndex().getValue().equals(dayForecast[1].getUvIndex().getValue())) {
                sb.append("/").append(dayForecast[1].getUvIndex().getName());
            }
            return true;
        }
        return false;
    }

    private boolean appendWaterTemp(StringBuilder sb, boolean addComma, DayPrediction[] dayForecast) {
        String compareTemp = null;
        if (dayForecast.length > 1 && dayForecast[1] != null) {
            compareTemp = dayForecast[1].getSeaState();
        }
        // The water temperature part reads getSeaState from the first prediction, and from the
        // second when present, with a degree suffix.
        return appendPart(sb, addComma, R.string.compartir_temp_agua, "\u00B0",
                dayForecast[0].getSeaState(), compareTemp);
    }

    private boolean appendMaxTemp(StringBuilder sb, boolean addComma, DayPrediction[] dayForecast) {
        String compareTemp = null;
        if (dayForecast.length > 1 && dayForecast[1] != null) {
            compareTemp = dayForecast[1].getWaves();
        }
        // The max temperature part is taken from the getWaves values.
        return appendPart(sb, addComma, R.string.compartir_temp_max, "\u00B0",
                dayForecast[0].getWaves(), compareTemp);
    }

    private boolean appendFeelsLike(StringBuilder sb, boolean addComma, DayPrediction[] dayForecast) {
        String compareTemp = null;
        if (dayForecast.length > 1 && dayForecast[1] != null) {
            compareTemp = dayForecast[1].getTemperature();
        }
        // The feels-like part is taken from the getTemperature values.
        return appendPart(sb, addComma, R.string.compartir_sensacion, "\u00B0",
                dayForecast[0].getTemperature(), compareTemp);
    }

    private boolean appendWind(StringBuilder sb, boolean addComma, DayPrediction[] dayForecast) {
        String compareWind = null;
        if (dayForecast.length > 1 && dayForecast[1] != null) {
            compareWind = dayForecast[1].getWind();
        }
        return appendPart(sb, addComma, R.string.compartir_viento, null,
                dayForecast[0].getWind(), compareWind);
    }

    private boolean appendRainfall(StringBuilder sb, DayPrediction[] dayForecast) {
        String compareState = null;
        if (dayForecast.length > 1 && dayForecast[1] != null) {
            compareState = dayForecast[1].getSky();
        }
        // The sky part opens the line, so it is passed false and never gets a leading comma.
        return appendPart(sb, false, 0, null, dayForecast[0].getSky(), compareState);
    }

    private boolean appendSwell(StringBuilder sb, boolean addComma, DayPrediction[] dayForecast) {
        String compareState = null;
        if (dayForecast.length > 1 && dayForecast[1] != null) {
            compareState = dayForecast[1].getVisibility();
        }
        // The swell part is taken from the getVisibility values.
        return appendPart(sb, addComma, R.string.compartir_oleaje, null,
                dayForecast[0].getVisibility(), compareState);
    }

    @Override
    protected String[] buildOptions() {
        List<List<DayPrediction>> daysForecast = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        titles.add(activity.getString(R.string.compartir_marcar));
        StringPair currentDay = null;
        List<DayPrediction> currentForecast = null;
        // Only consecutive predictions are grouped: a new group starts whenever the day differs
        // from the previous one, so days A, A, B, A give three groups. On the first prediction
        // currentDay is null, so equals returns false and a group is opened.
        for (DayPrediction dayPrediction : beach.getPredictions()) {
            if (!dayPrediction.getDay().equals(currentDay)) {
                currentForecast = new ArrayList<>();
                daysForecast.add(currentForecast);
                currentDay = dayPrediction.getDay();
                // The title is the day's two parts joined by a space. Index 0 of titles stays the
                // leading entry, so title k + 1 matches group k.
                titles.add(currentDay.getFirst() + " " + currentDay.getSecond());
            }
            currentForecast.add(dayPrediction);
        }

        // Converted to a jagged array, so buildDayLine can index the groups and their predictions
        // directly.
        forecastGroups = new DayPrediction[daysForecast.size()][];
        int idx = 0;
        for (List<DayPrediction> group : daysForecast) {
            forecastGroups[idx] = new DayPrediction[group.size()];
            forecastGroups[idx] = group.toArray(forecastGroups[idx]);
            idx++;
        }

        String[] options = new String[titles.size()];
        options = titles.toArray(options);
        return options;
    }

    @Override
    protected String buildMessage(boolean[] selectedItems) {
        StringBuilder sb = new StringBuilder();

        // The header holds the share URL, the label, and the playa_de string filled with the
        // forecast's province.
        sb.append(shareUrl).append(" ").append(activity.getString(R.string.compartir_etiqueta)).append(" ").append(activity.getString(R.string.playa_de, beach.getProvince())).append("\n");

        boolean addMessage = false;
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

        // Returns null when nothing beyond index 0 was selected.
        return addMessage ? sb.toString() : null;
    }

    private String buildDayLine(int idx) {
        StringBuilder sb = new StringBuilder();

        DayPrediction[] dayPredictions = forecastGroups[idx];
        // The first day part is cut to three characters and followed by a comma. A part shorter
        // than three characters is left out entirely, so "Lu" adds no name.
        String name = dayPredictions[0].getDay().getFirst();
        if (name.length() >= 3) {
            name = name.substring(0, 3);
            sb.append(name).append(", ");
        }
        sb.append(dayPredictions[0].getDay().getSecond()).append(": ");

        // The parts appear in this order, each receiving the flag returned by the one before. The
        // UV result is discarded because nothing follows it.
        boolean addComma = appendRainfall(sb, dayPredictions);
        addComma = appendWind(sb, addComma, dayPredictions);
        addComma = appendSwell(sb, addComma, dayPredictions);
        addComma = appendMaxTemp(sb, addComma, dayPredictions);
        addComma = appendWaterTemp(sb, addComma, dayPredictions);
        addComma = appendFeelsLike(sb, addComma, dayPredictions);
        appendUv(sb, addComma, dayPredictions);

        return sb.toString();
    }
}
