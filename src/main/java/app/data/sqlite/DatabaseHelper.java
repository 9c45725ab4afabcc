package app.data.sqlite;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Opens a database whose schema and rows ship as a SQL text asset named after it ("aemet.db" runs
 * "aemet.sql"). The script runs when the database is created and again when its version changes;
 * it drops its own tables first.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private final Context context;
	private final String assetName;

	public DatabaseHelper(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
		this.context = context;
		this.assetName = name.replaceFirst("\\.db$", "") + ".sql";
	}

	/**
	 * Creates or upgrades the database now, so the first query finds it ready.
	 */
	public void initialize() {
		getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// One statement may span lines; a line ending in ';' closes it. Lines starting with "--"
		// are comments.
		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(context.getAssets().open(assetName), "UTF-8"))) {
			StringBuilder statement = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				String trimmed = line.trim();
				if (trimmed.isEmpty() || trimmed.startsWith("--")) {
					continue;
				}
				statement.append(line).append('\n');
				if (trimmed.endsWith(";")) {
					db.execSQL(statement.toString());
					statement.setLength(0);
				}
			}
		} catch (IOException e) {
			throw new SQLException("No se pudo leer " + assetName, e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onCreate(db);
	}
}
