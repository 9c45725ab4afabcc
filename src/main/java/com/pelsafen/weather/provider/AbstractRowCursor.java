package com.pelsafen.weather.provider;

import android.database.AbstractCursor;
import android.database.SQLException;

import java.util.Date;
import java.util.List;

/**
 * Cursor de solo lectura sobre una lista de filas con columnas fijas comunes.
 */
public abstract class AbstractRowCursor extends AbstractCursor {

	/** Titular */
	protected String title;
	/** Subtitular */
	protected String subtitle;
	/** Resumen del tiempo */
	protected String summary;
	/** Código del icono */
	protected String iconCode;

	/** Marca de tiempo de la última actualización */
	protected long updatedAt;

	/** Filas por implementación */
	protected List<String[]> rows;

	/** Fila actual */
	protected int position;

	/**
	 * Constructor.
	 * @param title Titular.
	 * @param subtitle Subtitular.
	 * @param summary Resumen del tiempo.
	 * @param iconCode Icono de la predicción.
	 * @param updatedAt Marca de tiempo de la última actualización
	 */
	public AbstractRowCursor(String title, String subtitle, String summary,
							 String iconCode, Date updatedAt) {
		// The fixed columns (title, subtitle, summary, icon, time) hold the same value for every
		// row; only the other columns are read from rows. Subclasses must assign rows before the
		// cursor is read, because getCount uses it.
		this.title = title;
		this.subtitle = subtitle;
		this.summary = summary;
		this.iconCode = iconCode;

		// updatedAt must not be null.
		this.updatedAt = updatedAt.getTime();
		// Kept in step with the cursor position through onMove.
		position = 0;
	}

	/**
	 * Columnas y su nombre.
	 * @return Array de Strings con el nombre de las columnas.
	 */
	protected abstract String[] columnList();

	/**
	 * Columna del titular.
	 * @return indice de la columna.
	 */
	protected abstract int titleColumnIndex();
	/**
	 * Columna del subtitular.
	 * @return indice de la columna.
	 */
	protected abstract int subtitleColumnIndex();
	/**
	 * Columna del resumen.
	 * @return indice de la columna.
	 */
	protected abstract int summaryColumnIndex();
	/**
	 * Columna del icono.
	 * @return indice de la columna.
	 */
	protected abstract int iconColumnIndex();
	/**
	 * Columna del timestamp de actualizacion.
	 * @return indice de la columna.
	 */
	protected abstract int timeColumnIndex();

	@Override
	public int getColumnIndex(String columnName) {
		// Returns -1 for an unknown name. Matching is exact and case-sensitive.
		int response = -1;

		for (int i = 0; i < columnList().length; i++) {
			if (columnList()[i].equals(columnName)) {
				response = i;
				break;
			}
		}

		return response;
	}

	@Override
	public String[] getColumnNames() {
		return columnList();
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public double getDouble(int column) {
		// Only the time column is numeric, through getLong. Every other value must be read with
		// getString.
		throw new SQLException("error code 20: datatype mismatch");
	}

	@Override
	public float getFloat(int column) {
		throw new SQLException("error code 20: datatype mismatch");
	}

	@Override
	public int getInt(int column) {
		throw new SQLException("error code 20: datatype mismatch");
	}

	@Override
	public long getLong(int column) {
		// getLong accepts only the time column.
		if (column != timeColumnIndex()) {
			throw new SQLException("error code 20: datatype mismatch");
		}

		return updatedAt;
	}

	@Override
	public short getShort(int column) {
		throw new SQLException("error code 20: datatype mismatch");
	}

	@Override
	public String getString(final int column) {
		// Only the upper bound is checked here.
		if (position >= getCount()) {
			throw new SQLException("Cursor out of range");
		}
		String value;

		// Fixed columns are answered before rows is consulted, so a row's entries at those indices
		// are never read. Each row array must reach the highest other column index.
		if (column == subtitleColumnIndex()) {
			return subtitle;
		} if (column == titleColumnIndex()) {
			return title;
		} else if (column == summaryColumnIndex()) {
			return summary;
		} else if (column == iconColumnIndex()) {
			return iconCode;
		} else if (column == timeColumnIndex()) {
			// The timestamp is returned as decimal text; for example, 1500 becomes "1500".
			value = Long.toString(updatedAt);
		} else {
			value = rows.get(position)[column];
		}

		return value;
	}

	@Override
	public boolean isNull(final int column) {
		if (position >= getCount()) {
			throw new SQLException("Cursor out of range");
		}

		boolean hasValue = true;

		if (column == subtitleColumnIndex()) {
			hasValue = subtitle != null;
		} else if (column == titleColumnIndex()) {
			hasValue = title != null;
		} else if (column == summaryColumnIndex()) {
			hasValue = summary != null;
		} else if (column == iconColumnIndex()) {
			hasValue = iconCode != null;
		} else if (column == timeColumnIndex()) {
			// A timestamp of 0 is reported as null.
			hasValue = updatedAt != 0L;
		} else {
			hasValue = rows.get(position)[column] != null;
		}

		return !hasValue;
	}

	@Override
	public boolean onMove(int oldPosition, int newPosition) {
		// A move past the last row is refused, which keeps getString and isNull from indexing
		// beyond rows.
		if (newPosition >= getCount()) {
			return false;
		}

		position = newPosition;
		return true;
	}

}
