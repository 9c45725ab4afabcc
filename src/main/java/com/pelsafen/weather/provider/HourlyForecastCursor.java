/*
 * Converts a set of timed weather observations into cursor rows, one per observation. Each row
 * holds the observation time formatted as HH:mm, followed by five measurements as text. A missing
 * measurement becomes a dash, and a time whose formatting throws becomes an empty string. The
 * index overrides point at the trailing fecha, estacion, codigoEstacion and provincia columns.
 */
package com.pelsafen.weather.provider;

import app.weather.model.HourlyForecast;
import app.weather.model.WeatherObservation;
import app.core.format.LocaleDateFormats;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class HourlyForecastCursor extends AbstractRowCursor {

  private SimpleDateFormat timeFormat;

  public HourlyForecastCursor(final Date fecha, final String pais, final String regionUrl, final String cityUrl,
    final HourlyForecast observaciones) {

    super(regionUrl, pais, cityUrl, cityUrl, fecha);
    // The formatter is created before any row is built, because buildRow depends on it.
    timeFormat = LocaleDateFormats.createFormat("HH:mm"); //$NON-NLS-1$
    rows = new ArrayList<String[]>();
    // observaciones itself must be non-null, since only its list is checked. A null or empty list
    // yields no rows.
    if (observaciones.getObservations() != null && !observaciones.getObservations().isEmpty()) {
      for (WeatherObservation wd : observaciones.getObservations()) {
        rows.add(buildRow(wd));
      }
    }
  }

  private String[] buildRow(final WeatherObservation wd) {
    String hora = ""; //$NON-NLS-1$
    try {
      // Any exception from formatting leaves the time empty instead of aborting construction of
      // the cursor.
      hora = timeFormat.format(wd.getDate());
    } catch (Exception e) {
      // Do nothing
    }
    final String precip = valueToString(wd.getPrecipitation());
    final String viento = valueToString(wd.getWindSpeed());
    final String presion = valueToString(wd.getPressure());
    final String temperatura = valueToString(wd.getTemperature());
    final String humedad = valueToString(wd.getHumidity());
    final String[] row = {hora, precip, viento, presion, temperatura, humedad};
    return row;
  }

  @Override protected String[] columnList() {
    return COLUMN_NAMES;
  }

  private static final String[] COLUMN_NAMES = new String[] {
    "fechaDato", "precipitacion", "velocidadViento", "presion", "temperatura", "humedad", "fecha", "estacion", "codigoEstacion", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
    "provincia"}; //$NON-NLS-1$

  private static String valueToString(final Object obj) {
    if (obj != null) {
      return obj.toString();
    }
    // A dash replaces an absent measurement, so these columns are never null.
    return "-"; //$NON-NLS-1$
  }

  /**
   * Title uses codigoEstacion (8), while summary and icon share provincia (9).
   */
  @Override protected int titleColumnIndex() {
    return 8;
  }

  @Override protected int summaryColumnIndex() {
    return 9;
  }

  @Override protected int timeColumnIndex() {
    return 6;
  }

  @Override protected int subtitleColumnIndex() {
    return 7;
  }

  @Override protected int iconColumnIndex() {
    return 9;
  }
}
