/*
 * Exposes a weather-alert report as a read-only Android cursor. The constructor flattens the
 * report into one string row per area detail. Each row holds the community, province, detail URL,
 * phenomenon and risk level. The report time and the cache time are kept as two values shared by
 * every row. The string and null getters serve columns 0 to 4 from the current row and columns 5
 * and 6 from those shared times, so every row read depends on the position that onMove keeps.
 */
package com.pelsafen.weather.provider;

import android.database.AbstractCursor;
import android.database.SQLException;

import app.weather.model.ForecastArea;
import app.weather.model.ForecastReport;
import app.weather.model.WeatherDetail;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AlertCursor extends AbstractCursor {

  protected List<String[]> rows;
  protected int position;
  /**
   * Report time in milliseconds. It stays 0 when the report, its date or its areas are missing or
   * empty, and isNull then reports column 5 as null.
   */
  protected long fecha;
  protected long cache;

  public AlertCursor(final ForecastReport avisos, final Date cacheDate) {
    super();
    rows = new ArrayList<String[]>();
    position = 0;
    // Rows are built only when the report has a date and at least one area. Areas without details
    // add no rows, so the count can be 0 even when areas exist.
    if (avisos != null && avisos.getDate() != null && avisos.getAreas() != null &&
      !avisos.getAreas().isEmpty()) {
      fecha = avisos.getDate().getTime();
      for (ForecastArea area : avisos.getAreas()) {
        final String comunidad = area.getCommunity();
        final String provincia = area.getProvince();
        final String urlDetalle = area.getDetailUrl();
        final List<WeatherDetail> detalles = area.getDetails();
        if (detalles != null && !detalles.isEmpty()) {
          for (WeatherDetail detalle : detalles) {
            rows.add(buildRow(provincia, comunidad, urlDetalle, detalle));
          }
        }
      }
    }
    // A null cache date is stored as 0, which isNull treats as a null column 6.
    cache = (cacheDate == null? 0: cacheDate.getTime());
  }

  private String[] buildRow(
      final String provincia, final String comunidad, final String urlDetalle,
      final WeatherDetail detalle) {
    // The element order must match the first five entries of COLUMN_NAMES, because the getters
    // index this array directly by column number.
    final String[] row = {comunidad, provincia, urlDetalle, detalle.getPhenomenon(),
                          detalle.getRiskLevel()};
    return row;
  }

  @Override public String[] getColumnNames() {
    return COLUMN_NAMES;
  }

  public int getCount() {
    return rows.size();
  }

  @Override public double getDouble(final int columnIndex) {
    throw new SQLException("error code 20: datatype mismatch"); //$NON-NLS-1$
  }

  @Override public float getFloat(final int columnIndex) {
    throw new SQLException("error code 20: datatype mismatch"); //$NON-NLS-1$
  }

  @Override public int getInt(final int columnIndex) {
    throw new SQLException("error code 20: datatype mismatch"); //$NON-NLS-1$
  }

  @Override public long getLong(final int columnIndex) {
    // Only the two shared time columns can be read as long, and they are returned without checking
    // the cursor position.
    if (columnIndex == 5) {
      return fecha;
    } else if (columnIndex == 6) {
      return cache;
    }
    throw new SQLException("error code 20: datatype mismatch"); //$NON-NLS-1$
  }

  @Override public short getShort(final int columnIndex) {
    throw new SQLException("error code 20: datatype mismatch"); //$NON-NLS-1$
  }

  @Override public String getString(final int columnIndex) {
    if (position < getCount()) {
      if (columnIndex == 5) {
        return Long.toString(fecha);
      } else if (columnIndex == 6) {
        return Long.toString(cache);
      }
      // Columns 0 to 4 come from the row array. An index of 7 or more goes past the array and
      // throws ArrayIndexOutOfBoundsException rather than SQLException.
      return rows.get(position)[columnIndex];
    }
    throw new SQLException("Cursor out of range"); //$NON-NLS-1$
  }

  @Override public boolean isNull(final int columnIndex) {
    if (position < getCount()) {
      if (columnIndex == 5) {
        return fecha == 0L;
      } else if (columnIndex == 6) {
        return cache == 0L;
      }
      return rows.get(position)[columnIndex] == null;
    }
    throw new SQLException("Cursor out of range"); //$NON-NLS-1$
  }

  @Override public boolean onMove(final int oldPosition, final int newPosition) {
    // Any position below the count is accepted. A refused move leaves position unchanged.
    if (newPosition < getCount()) {
      position = newPosition;
      return true;
    }
    return false;
  }

  private static final String[] COLUMN_NAMES = new String[] {
                                               "comunidad", "provincia", "urlDetalle", "fenomeno", "riesgo", "fecha", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
                                               "fechaCache" //$NON-NLS-1$
                                               };
}
