/*
 * Turns a forecast bulletin for one city into cursor rows, with up to two rows per day: one for
 * the morning half and one for the afternoon half. For each day, pickPeriods splits the text
 * labels and the precipitation values into the two halves. A row is added only when both halves of
 * that pair have a value. Rows carry the seven leading columns, and the index overrides point at
 * the five later column names.
 */
package com.pelsafen.weather.provider;

import app.forecast.bulletin.Bulletin;
import app.forecast.bulletin.Forecast;
import app.forecast.bulletin.ForecastItem;
import app.forecast.bulletin.LabelMeasurement;

import com.pelsafen.weather.helper.WeatherFormatter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CityForecastCursor extends AbstractRowCursor {

  private WeatherFormatter translator;

  public CityForecastCursor(final String regionUrl, final String pais, final String cityUrl, final String cityname,
    final Bulletin boletin, final Date fecha) {

    super(regionUrl, pais, cityUrl, cityname, fecha);
    rows = new ArrayList<String[]>();
    // Created before the loop because buildRow uses it to format each day title.
    translator = new WeatherFormatter();
    for (Forecast day : boletin.getForecasts()) {
      final String[] dia = pickPeriods(day.getTextItems(), true);
      final String[] skies = pickPeriods(day.getPrecipitationProbabilities(), false);
      for (int i = 0; i < 2; i++) {
        // Example: a day with one text item and one precipitation item fills only index 1 of both
        // arrays, so it yields just an afternoon row.
        if (dia[i] != null && skies[i] != null) {
          // Both halves of a day share the same maximum and minimum from the temperature grid.
          rows.add(buildRow(i == 0, day.getTitle(), dia[i], skies[i], day.getTemperatureGrid().getMaximum(), day.getTemperatureGrid()
            .getMinimum()));
        }
      }
    }
  }

  private String[] buildRow(final boolean morning, final String fecha, final String sky, final String rain,
    final int temperaturaMax, final int temperaturaMin) {
    // am and pm are complementary strings: "true" and "false" for the morning row, the reverse for
    // the afternoon row.
    final String am = Boolean.toString(morning);
    final String pm = Boolean.toString(!morning);
    final String dia = translator.formatDate(fecha, true);
    final String cielo = sky;
    final String precipitacion = rain;
    final String tempMax = Integer.toString(temperaturaMax);
    final String tempMin = Integer.toString(temperaturaMin);
    final String[] row = {am, pm, dia, cielo, precipitacion, tempMax, tempMin};
    return row;
  }

  @Override protected String[] columnList() {
    return COLUMN_NAMES;
  }

  private static String[] pickPeriods(final List<? extends ForecastItem> items, final boolean label) {
    final String[] dayPeriods = new String[2];
    final ForecastItem[] periods = new ForecastItem[2];
    if (items != null && !items.isEmpty()) {
      // A single item is taken as the afternoon period, so index 0 stays null.
      if (items.size() == 1) {
        periods[1] = items.get(0);
      } else if (items.size() == 2) {
        // With exactly two items the array is large enough, so toArray fills it in list order: the
        // first item is the morning, the second the afternoon.
        items.toArray(periods);
      } else {
        // Three or more items are matched by their period text. Items for other periods are
        // ignored, and a half with no match stays null.
        for (ForecastItem item : items) {
          if ("00-12".equals(item.getPeriod())) { //$NON-NLS-1$
            periods[0] = item;
          } else if ("12-24".equals(item.getPeriod())) { //$NON-NLS-1$
            periods[1] = item;
          }
        }
      }
    }
    for (int i = 0; i < 2; i++) {
      if (periods[i] != null) {
        if (label) {
          // Label mode requires the items to be LabelMeasurement instances, otherwise the cast
          // throws ClassCastException.
          dayPeriods[i] = ((LabelMeasurement) periods[i]).getLabel();
        } else {
          dayPeriods[i] = periods[i].getValue();
        }
      }
    }
    return dayPeriods;
  }

  private static final String[] COLUMN_NAMES = {"am", "pm", "dia", "cielo", "precipitacion", "tempMax", "tempMin", "fecha", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
                                                "localidad", "codigoLocalidad", "codigoProvincia", "nombreProvincia"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

  /**
   * These indexes refer to COLUMN_NAMES: 7 is fecha, 8 localidad, 9 codigoLocalidad, 10
   * codigoProvincia and 11 nombreProvincia.
   */
  @Override protected int titleColumnIndex() {
    return 9;
  }

  @Override protected int summaryColumnIndex() {
    return 10;
  }

  @Override protected int timeColumnIndex() {
    return 7;
  }

  @Override protected int subtitleColumnIndex() {
    return 8;
  }

  @Override protected int iconColumnIndex() {
    return 11;
  }
}
