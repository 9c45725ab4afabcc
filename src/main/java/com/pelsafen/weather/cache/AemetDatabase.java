/*
 * Opens the SQLite helper for the file aemet.db at schema version 15 and runs initialize on
 * construction.
 */
package com.pelsafen.weather.cache;

import android.content.Context;

import app.data.sqlite.DatabaseHelper;

class AemetDatabase extends DatabaseHelper {
	
	private static final String DATABASE_NAME = "aemet.db";
	private static final int DATABASE_VERSION = 15;

	AemetDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		initialize();
	}

	
}
