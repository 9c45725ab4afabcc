/*
 * Read-only provider over the province and locality queries in WeatherDatabase, selected by URI
 * path. query maps each of four path shapes to one database call. It registers the returned cursor
 * for change notifications on the requested URI. Unmatched paths return null instead of throwing.
 * insert and getType return null, while update and delete return 0.
 */
package com.pelsafen.weather.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.pelsafen.weather.cache.WeatherDatabase;

/**
 * Localidades Content Provider
 */
public class LocalidadesProvider extends ContentProvider {

	/**
	 * Public base URIs for callers. Their authority matches the one registered in URI_MATCHER.
	 */
	public static final Uri PROVINCIAS_URI =
			Uri.parse("content://com.pelsafen.weather.provider.search/provincias");
	public static final Uri LOCALIDADES_URI =
			Uri.parse("content://com.pelsafen.weather.provider.search/localidades");

	private static final int TYPE_PROVINCIAS = 10;
	private static final int TYPE_LOCALIDADES = 20;
	private static final int TYPE_LOCALIDADES_FILTRADAS = 30;
	private static final int TYPE_LOCALIDADES_PROVINCIAS = 40;
	private static final UriMatcher URI_MATCHER;

	@Override
	public boolean onCreate() {
		// No setup happens here. The database is obtained through getInstance on each query.
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		WeatherDatabase db = WeatherDatabase.getInstance(getContext());
		int mode = URI_MATCHER.match(uri);
		Cursor cursor = null;

		if (mode == TYPE_PROVINCIAS) {
			cursor = db.getProvincesCursor();
		} else if (mode == TYPE_LOCALIDADES) {
			cursor = db.searchLocalitiesByName(null);
		} else if (mode == TYPE_LOCALIDADES_FILTRADAS) {
			// For localidades/{x}, the single segment is passed as the province.
			cursor = db.getLocalitiesByProvince(uri.getLastPathSegment());
		} else if (mode == TYPE_LOCALIDADES_PROVINCIAS) {
			// For localidades/{province}/{text}, a "-" in the province slot means no province
			// filter. For example, localidades/-/mad calls queryLocalities(null, "mad").
			String provId = uri.getPathSegments().get(1);
			String txtFiltro = uri.getPathSegments().get(2);
			provId = "-".equals(provId) ? null : provId;
			cursor = db.queryLocalities(provId, txtFiltro);
		}

		// A null cursor, including the one from an unmatched path, is returned without
		// registration.
		if (cursor != null) {
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
		}

		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

	static {
		// Parsed but not kept
		Uri.parse("content://com.pelsafen.weather.provider.search/localidades/filtro");
		// "*" matches one segment only, so localidades/a/b/c is unmatched and query returns null.
		URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		URI_MATCHER.addURI("com.pelsafen.weather.provider.search", "provincias",
				TYPE_PROVINCIAS);
		URI_MATCHER.addURI("com.pelsafen.weather.provider.search", "localidades",
				TYPE_LOCALIDADES);
		URI_MATCHER.addURI("com.pelsafen.weather.provider.search",
				"localidades/*", TYPE_LOCALIDADES_FILTRADAS);
		URI_MATCHER.addURI("com.pelsafen.weather.provider.search",
				"localidades/*/*", TYPE_LOCALIDADES_PROVINCIAS);
	}
}
