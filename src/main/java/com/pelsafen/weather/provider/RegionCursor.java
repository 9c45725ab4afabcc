/*
 * Presents a list of locations as a cursor with six string columns. The first column, the location
 * type, is also stored as an int in a parallel codes array. codes and rows always have the same
 * length, and getCount reads codes. Numeric getters read only column 0, from codes. getString and
 * isNull read the other columns from the row array. All reads use the position set by onMove.
 */
package com.pelsafen.weather.provider;

import android.database.AbstractCursor;
import android.database.SQLException;

import app.forecast.model.Location2;

import java.util.List;

public class RegionCursor extends AbstractCursor {

  /**
   * Parallel to rows by index, holding each location's type for the numeric getters.
   */
  private int[] codes;
  private String[][] rows;
  private int position;

  public RegionCursor(final List<Location2> regions) {
    super();
    // A null or empty list gives zero-length arrays, so getCount is 0 and every value getter
    // except getShort throws "Cursor out of range".
    if (regions != null && !regions.isEmpty()) {
      codes = new int[regions.size()];
      rows = new String[regions.size()][];
      Location2 region;
      for (int i = 0; i < regions.size(); i++) {
        region = regions.get(i);
        codes[i] = region.getType();
        rows[i] = buildRow(region);
      }
    } else {
      codes = new int[0];
      rows = new String[0][];
    }
    position = 0;
  }

  private String[] buildRow(final Location2 region) {
    final String type = Integer.toString(region.getType());
    final String regionUrl = region.getParentCode();
    final String pais = region.getParentName();
    final String cityUrl = region.getGroup();
    final String cityname = region.getKey();
    final String zipCode = region.getName();
    // Element 0 repeats the type as text. getString bypasses it and formats codes instead, which
    // gives the same value.
    final String[] row = {type, regionUrl, pais, cityUrl, cityname, zipCode};
    return row;
  }

  @Override public int getColumnIndex(final String columnName) {
    // Matching is exact and case-sensitive. An unknown name returns -1 rather than throwing.
    for (int i = 0; i < COLUMN_NAMES.length; i++) {
      if (COLUMN_NAMES[i].equals(columnName)) {
        return i;
      }
    }
    return -1;
  }

  @Override public String[] getColumnNames() {
    return COLUMN_NAMES;
  }

  public int getCount() {
    return codes.length;
  }

  @Override public double getDouble(final int columnIndex) {
    if (position < getCount()) {
      if (columnIndex == 0) {
        // Example: a region of type 3 at the current position returns 3.0 here, while any other
        // column throws a datatype mismatch.
        return codes[position];
      }
      throw new SQLException("error code 20: datatype mismatch"); //$NON-NLS-1$
    }
    throw new SQLException("Cursor out of range"); //$NON-NLS-1$
  }

  @Override public float getFloat(final int columnIndex) {
    if (position < getCount()) {
      if (columnIndex == 0) {
        return codes[position];
      }
      throw new SQLException("error code 20: datatype mismatch"); //$NON-NLS-1$
    }
    throw new SQLException("Cursor out of range"); //$NON-NLS-1$
  }

  @Override public int getInt(final int columnIndex) {
    if (position < getCount()) {
      if (columnIndex == 0) {
        return codes[position];
      }
      throw new SQLException("error code 20: datatype mismatch"); //$NON-NLS-1$
    }
    throw new SQLException("Cursor out of range"); //$NON-NLS-1$
  }

  @Override public long getLong(final int columnIndex) {
    if (position < getCount()) {
      if (columnIndex == 0) {
        return codes[position];
      }
      throw new SQLException("error code 20: datatype mismatch"); //$NON-NLS-1$
    }
    throw new SQLException("Cursor out of range"); //$NON-NLS-1$
  }

  @Override public short getShort(final int columnIndex) {
    // Short reads are refused for every column, including the type column.
    throw new SQLException("error code 20: datatype mismatch"); //$NON-NLS-1$
  }

  @Override public String getString(final int columnIndex) {
    if (position < getCount()) {
      if (columnIndex == 0) {
        return Integer.toString(codes[position]);
      }
      // Columns 1 to 5 come from the row. An index past 5 throws ArrayIndexOutOfBoundsException.
      return rows[position][columnIndex];
    }
    throw new SQLException("Cursor out of range"); //$NON-NLS-1$
  }

  @Override public boolean isNull(final int columnIndex) {
    // Delegates to getString, so it shares the range check and throws when the position is past
    // the last row.
    return getString(columnIndex) == null;
  }

  @Override public boolean onMove(final int oldPosition, final int newPosition) {
    if (newPosition < getCount()) {
      position = newPosition;
      return true;
    }
    return false;
  }

  private static final String[] COLUMN_NAMES = {"tipo", "codigoPadre", "nombrePadre", "grupo", "codigo", "nombre"};
}
