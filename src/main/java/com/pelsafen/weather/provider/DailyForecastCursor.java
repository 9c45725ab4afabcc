/*
 * Builds cursor rows from a multi-day forecast, one row per day prediction, each holding eight
 * values in COLUMN_NAMES order. A null forecast or a null or empty prediction list gives a cursor
 * with no rows. The index overrides point at the trailing fecha and nombre columns. Title,
 * summary, subtitle and icon all use nombre.
 */
package com.pelsafen.weather.provider;

import app.weather.model.DayPrediction;
import app.weather.model.Forecast;

import java.util.ArrayList;
import java.util.Date;

public class DailyForecastCursor extends AbstractRowCursor {

  public DailyForecastCursor(final String regionUrl, final String pais, final String cityUrl, final Forecast past5days,
    final Date fecha) {

    // The city URL is passed twice, as both the city identifier and the name argument of the base
    // constructor.
    super(regionUrl, pais, cityUrl, cityUrl, fecha);
    rows = new ArrayList<String[]>();
    if (past5days != null && past5days.getPredictions() != null && !past5days.getPredictions().isEmpty()) {
      past5days.getProvince();
      for (DayPrediction dp : past5days.getPredictions()) {
        rows.add(buildRow(dp));
      }
    }
  }

  private String[] buildRow(final DayPrediction dp) {
    final String am = Boolean.toString(dp.isStormy());
    final String pm = Boolean.toString(dp.isRaining());
    // The first three characters of the day name are followed by a space and the date text. A day
    // name shorter than three characters throws StringIndexOutOfBoundsException.
    final String dia = dp.getDay().getFirst().substring(0, 3) + " " + dp.getDay().getSecond(); //$NON-NLS-1$
    final String cielo = dp.getSky();
    final String viento = dp.getWind();
    final String oleaje = dp.getVisibility();
    final String tempMax = dp.getWaves();
    final String radiacion = dp.getUvIndex().getName();
    // Positions follow COLUMN_NAMES, so reordering this array changes what each named column
    // returns.
    final String[] row = {am, pm, dia, cielo, viento, oleaje, tempMax, radiacion};
    return row;
  }

  @Override protected String[] columnList() {
    return COLUMN_NAMES;
  }

  private static final String[] COLUMN_NAMES = new String[] {
    "am", "pm", "dia", "cielo", "viento", "oleaje", "tempMax", "radiacion", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
    "fecha", "nombre"}; //$NON-NLS-1$ //$NON-NLS-2$

  @Override protected int titleColumnIndex() {
    return 9;
  }

  @Override protected int summaryColumnIndex() {
    return 9;
  }

  @Override protected int timeColumnIndex() {
    return 8;
  }

  @Override protected int subtitleColumnIndex() {
    return 9;
  }

  @Override protected int iconColumnIndex() {
    return 9;
  }
}
