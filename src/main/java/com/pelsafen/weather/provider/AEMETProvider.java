/*
 * Read-only content provider that answers query with cursors over cached weather data. query
 * matches the path with the static UriMatcher and pulls codes or coordinates from the path
 * segments. It then calls a builder that loads through the AemetCache created in onCreate and
 * wraps the result in a cursor. A builder returns null when the loaded data is missing or empty,
 * and query returns that null. For "tiempo", coordinates are resolved to a station through
 * GeocoderUtil, and for "datos" through WeatherDatabase. insert, update and delete change nothing.
 * Unknown URIs throw IllegalArgumentException, and query logs them to Crashlytics before throwing.
 */
package com.pelsafen.weather.provider;

import app.weather.catalog.Community;
import app.weather.catalog.DayOffset;
import app.weather.model.Forecast;
import app.weather.model.ForecastReport;
import app.weather.model.HourlyForecast;
import app.forecast.bulletin.Bulletin;
import app.forecast.model.Location2;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.crashlytics.android.Crashlytics;
import com.pelsafen.weather.cache.AemetCache;
import com.pelsafen.weather.cache.CacheResult;
import com.pelsafen.weather.cache.WeatherDatabase;
import com.pelsafen.weather.location.GeocoderUtil;
import com.pelsafen.weather.location.Station;

import java.util.List;
import java.util.Map;

public class AEMETProvider extends ContentProvider {

	/**
	 * Created in onCreate. Every cache-backed builder loads through it.
	 */
	private AemetCache repository;

	private static final UriMatcher uriMatcher;
	/**
	 * Tiempo de la localidad. Codigo = code
	 */
	private static final int AEMET_TIEMPO = 3;
	/**
	 * Tiempo de una playa. Codigo = code
	 */
	private static final int AEMET_PLAYA = 5;
	/**
	 * Datos meteorológicos.
	 */
	private static final int AEMET_DATOS = 6;
	/**
	 * Lista de provincias de los favoritos.
	 */
	private static final int AEMET_FAVORITOS = 7;
	/**
	 * Avisos meteorológicos.
	 */
	private static final int AEMET_AVISOS = 8;
	/**
	 * Indica si esta preparado.
	 */
	private static final int AEMET_PREPARADO = 9;

	/**
	 * Returns {latitude, longitude}, or null if either value fails to parse. For example, "40.4"
	 * and "-3.7" give {40.4, -3.7}, while "40.4" and "x" give null.
	 */
	private double[] parseCoordinates(String latitude, String longitude) {
		double[] result = new double[2];

		try {
			result[0] = Double.parseDouble(latitude);
			result[1] = Double.parseDouble(longitude);
		} catch (NumberFormatException e) {
			result = null;
		}

		return result;
	}

	/**
	 * Returns the Community constant with exactly that name. A null or unknown name gives null,
	 * because every exception is caught.
	 */
	private Community parseForecastType(String code) {
		Community type = null;

		try {
			type = Community.valueOf(code);
		} catch (Exception e) {
			// Nothing
		}

		return type;
	}

	/**
	 * Every known code maps to a "dir" MIME type. Anything else throws.
	 */
	@Override
	public String getType(@NonNull Uri uri) {

		// Vamos a usar el UriMatcher para comprobar la validez de la URI
		// y obtener el tipo idóneo de registro
		switch (uriMatcher.match(uri)) {
			case AEMET_TIEMPO:
				return "vnd.android.cursor.dir/vnd.aemet.tiempo";
			case AEMET_PLAYA:
				return "vnd.android.cursor.dir/vnd.aemet.playa";
			case AEMET_DATOS:
				return "vnd.android.cursor.dir/vnd.aemet.datos";
			case AEMET_FAVORITOS:
				return "vnd.android.cursor.dir/vnd.aemet.favoritos";
			case AEMET_AVISOS:
				return "vnd.android.cursor.dir/vnd.aemet.avisos";
			case AEMET_PREPARADO:
				return "vnd.android.cursor.dir/vnd.aemet.preparado";
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public boolean onCreate() {
		// Runs before any query, so the builders can rely on repository being set.
		repository = new AemetCache(getContext());
		return true;
	}

	@Override
	public Uri insert(@NonNull Uri uri, ContentValues values) {
		// Nothing is stored. The null return reports that no row was created.
		return null;
	}

	@Override
	public Cursor query(@NonNull Uri uri, String[] projection, String selection,
						String[] selectionArgs, String sortOrder) {
		final Cursor cursor;

		switch (uriMatcher.match(uri)) {
			case AEMET_TIEMPO: {
				// tiempo/{code} uses the code directly. tiempo/{lat}/{lon} uses the nearest
				// station: its locality code becomes the code, its province code the province and
				// its province name the fav. Segment 0 is always "tiempo".
				List<String> paths = uri.getPathSegments();
				int size = paths == null ? 0 : paths.size();
				String code = null, fav = null, province = null;

				// If the coordinates do not parse or no station is found, code stays null and the
				// result is a null cursor.
				if (size == 3) {
					double[] coordinates = parseCoordinates(paths.get(1), paths.get(2));
					Station nearestStation = null;
					if (coordinates != null) {
						nearestStation = GeocoderUtil.findNearestStation(getContext(),
								coordinates[0], coordinates[1], null);
					}
					if (nearestStation != null) {
						code = nearestStation.getLocalityCode();
						province = nearestStation.getProvinceCode();
						fav = nearestStation.getProvinceName();
					}
				} else if (size == 2) {
					code = paths.get(1);
				}

				// selection is read as a flag, not as SQL. Any other value, including null, passes
				// false.
				boolean reload = "reload".equals(selection);
				cursor = code == null ? null : buildCityForecast(code, fav, province, reload);

				break;
			}

			case AEMET_PLAYA: {
				// The beach code is the last path segment.
				String code = uri.getLastPathSegment();
				cursor = code == null ? null : buildTownForecast(code);

				break;
			}

			case AEMET_DATOS: {
				List<String> paths = uri.getPathSegments();
				int size = paths == null ? 0 : paths.size();
				String code = null, fav = null, province = null;

				// Two numeric segments are treated as coordinates. Otherwise the segments are
				// taken as province and station code, and no name is set.
				if (size == 3) {
					double[] coordinates = parseCoordinates(paths.get(1), paths.get(2));

					if (coordinates == null) {
						province = paths.get(1);
						fav = paths.get(2);
					} else {
						Map<String, String> result = WeatherDatabase.getInstance(getContext())
								.nearestStation(coordinates[0], coordinates[1]);
						// From the nearest-station map, the station's name lands in code and is
						// passed as the cursor's display name, while fav carries the station code.
						province = result.get("codigoPadreExtra");
						fav = result.get("codigoExtra");
						code = result.get("nombreExtra");
					}
				}

				cursor = province == null || fav == null ? null : buildHourlyForecast(province, fav,
						code);

				break;
			}

			// The favorites returned for the arguments 1, 2 and 3 are wrapped in a RegionCursor.
			// This branch never yields a null cursor.
			case AEMET_FAVORITOS: {
				WeatherDatabase db = WeatherDatabase.getInstance(getContext());
				List<Location2> provincias = db.getFavorites(1, 2, 3);
				cursor = new RegionCursor(provincias);

				break;
			}

			case AEMET_AVISOS: {
				List<String> paths = uri.getPathSegments();
				int size = paths == null ? 0 : paths.size();
				String type = null;

				DayOffset day = null;

				// Only the three-segment form avisos/{day}/{type} yields a cursor. avisos/{day}
				// leaves day null, so query returns null.
				if (size == 3) {
					day = parseDay(paths.get(1));

					if (size == 3) {
						type = paths.get(2);
					}
				}

				cursor = paths == null || day == null ? null : buildAlertCursor(day, type);
				break;
			}

			case AEMET_PREPARADO: {
				// A one-row cursor with column "preparado" and value 1. It is built without
				// touching the cache.
				String[] projectionActual = new String[]{"preparado"};
				cursor = new MatrixCursor(projectionActual);
				((MatrixCursor) cursor).addRow(new Integer[]{1});
				break;
			}

			default:
				IllegalArgumentException iae = new IllegalArgumentException("Unknown URI " + uri);
				// A failure while logging is swallowed, so the IllegalArgumentException still
				// reaches the caller.
				try {
					Crashlytics.logException(iae);
				} catch (Exception ce) {
					// Logging failures are ignored
				}
				throw iae;
		}

		return cursor;
	}

	/**
	 * Unknown or null day names fall back to DayOffset.HOY, so this method never returns null.
	 */
	private DayOffset parseDay(String code) {
		DayOffset day = null;

		try {
			day = DayOffset.valueOf(code);
		} catch (Exception e) {
			day = DayOffset.HOY;
		}

		return day;
	}

	@Override
	public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
		// Reports zero rows affected. update below does the same.
		return 0;
	}

	@Override
	public int update(@NonNull Uri uri, ContentValues values, String selection,
					  String[] selectionArgs) {
		return 0;
	}

	/**
	 * A type that is not a Community name is passed on as null. The cursor also takes the cache
	 * result's date.
	 */
	private AlertCursor buildAlertCursor(DayOffset day, String type) {
		AlertCursor result = null;
		Community entry = parseForecastType(type);
		CacheResult<ForecastReport> results = repository.loadWarnings(day, entry);

		if (results.getData() != null) {
			result = new AlertCursor(results.getData(), results.getDate());
		}

		return result;
	}

	/**
	 * Arguments are ordered province, station code, display name. A cursor is built only when
	 * there is at least one observation.
	 */
	private HourlyForecastCursor buildHourlyForecast(String province, String code, String name) {
		HourlyForecastCursor result = null;
		CacheResult<HourlyForecast> result2 = repository.loadStationObservations(province, code, false);

		if (result2.getData() != null &&
			result2.getData().getObservations() != null &&
			!result2.getData().getObservations().isEmpty()) {
			result = new HourlyForecastCursor(result2.getDate(), name, code, province,
					result2.getData());
		}

		return result;
	}

	/**
	 * Loads the beach forecast for the code. The province and zone shown in the cursor come from
	 * the loaded data.
	 */
	private DailyForecastCursor buildTownForecast(String code) {
		DailyForecastCursor result = null;
		CacheResult<Forecast> result2 = repository.loadBeach(code, false);

		if (result2.getData() != null &&
			result2.getData().getPredictions() != null &&
			!result2.getData().getPredictions().isEmpty()) {
			result = new DailyForecastCursor(code, result2.getData().getProvince(),
					result2.getData().getZone(),result2.getData(), result2.getDate());
		}

		return result;
	}

	/**
	 * The cursor receives the code, the bulletin's town name, then the province and fav values
	 * from query, which are null for the code-only form.
	 */
	private CityForecastCursor buildCityForecast(String municipality, String name, String town,
												 boolean reload) {
		CacheResult<Bulletin> result = repository.loadWeather(municipality, reload);
		CityForecastCursor cursor = null;

		if (result.getData() != null &&
			result.getData().getForecasts() != null &&
			!result.getData().getForecasts().isEmpty()) {
			cursor = new CityForecastCursor(municipality, result.getData().getTownName(), town, name,
					result.getData(), result.getDate());
		}

		return cursor;
	}

	static {
		// Each "*" matches exactly one path segment, so tiempo/a/b/c matches nothing and is
		// rejected as an unknown URI.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("com.pelsafen.weather.provider.aemetprovider",
				"tiempo/*", AEMET_TIEMPO);
		uriMatcher.addURI("com.pelsafen.weather.provider.aemetprovider",
				"tiempo/*/*", AEMET_TIEMPO);
		uriMatcher.addURI("com.pelsafen.weather.provider.aemetprovider",
				"playa/*", AEMET_PLAYA);
		uriMatcher.addURI("com.pelsafen.weather.provider.aemetprovider",
				"datos/*/*", AEMET_DATOS);
		uriMatcher.addURI("com.pelsafen.weather.provider.aemetprovider",
				"favoritos", AEMET_FAVORITOS);
		uriMatcher.addURI("com.pelsafen.weather.provider.aemetprovider",
				"avisos/*", AEMET_AVISOS);
		uriMatcher.addURI("com.pelsafen.weather.provider.aemetprovider",
				"avisos/*/*", AEMET_AVISOS);
		uriMatcher.addURI("com.pelsafen.weather.provider.aemetprovider",
				"preparado", AEMET_PREPARADO);
	}
}
