/*
 * Serves weather data by pairing a local WeatherDatabase cache with network clients that all share
 * one XmlFetcher. Most load methods read the stored TimedValue and judge its freshness: by age
 * (thirty minutes, or four for warnings) or by a same-day test for marine data. They fetch only
 * when the copy is stale or a refresh is forced, then validate and save a good response, and
 * otherwise fall back to the stored value. Each returns a CacheResult whose AlarmStatus code is 1
 * for a ConnectionException and 2 for an AemetParseException. Code 3 marks a missing or empty
 * response, or no new fetch, and code 4 a response lacking required fields. Lookup maps go through
 * loadMapByCode, which keys the store read, the client call and the store save on one small
 * integer.
 */
package com.pelsafen.weather.cache;

import app.weather.AemetImageUrls;
import app.weather.ForecastClient;
import app.weather.MountainForecastClient;
import app.weather.ObservationService;
import app.weather.TownForecastClient;
import app.weather.WarningService;
import app.weather2.AemetParseException;
import app.net.xml.HttpXmlFetcher;
import app.net.xml.XmlFetcher;
import app.weather.model.DailyForecast;
import app.weather.model.ForecastReport;
import app.weather.model.HourlyForecast;
import app.weather.model.MarineForecast;
import app.weather.model.ProvinceIndex;
import app.weather.model.RegionIndex;
import app.weather.model.TextPrediction;
import app.forecast.bulletin.Bulletin;
import app.forecast.bulletin.Forecast;
import app.forecast.bulletin.Panel;
import app.forecast.bulletin.StringTable;
import app.weather.catalog.Community;
import app.weather.catalog.DayOffset;
import app.core.format.AppLogger;
import app.core.format.LocaleDateFormats;

import android.content.Context;

import com.pelsafen.weather.helper.AppNavigation;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AemetCache {

	/**
	 * These clients are created on first use by the matching get...Api methods, so code in this
	 * class reads them through those getters; the fields stay null until then.
	 */
	private TownForecastClient forecastApi;
	private ForecastClient coastApi;
	private ObservationService townApi;
	private MountainForecastClient mountainApi;
	private WarningService summaryApi;
	private AemetImageUrls radarApi;

	private Context context;
	private WeatherDatabase store;
	/**
	 * One fetcher instance is handed to every client, so all requests made through this cache go
	 * through it.
	 */
	private XmlFetcher httpClient;

	/**
	 * The context is kept for the network check made before each fetch; the store comes from
	 * WeatherDatabase.getInstance.
	 */
	public AemetCache(Context context) {
		this.context = context;
		
		store = WeatherDatabase.getInstance(context);
		httpClient = new HttpXmlFetcher();
	}

	/**
	 * Returns the station's hourly observations, fetching when forced or when the stored copy is
	 * missing or at least thirty minutes old. Example: the copy was stored 10 minutes ago and the
	 * call is not forced. No request is made, and the stored data comes back with error code 3 and
	 * fromCache left false.
	 */
	public CacheResult<HourlyForecast> loadStationObservations(String communityCode, String stationCode, boolean forceRefresh) {
		CacheResult<HourlyForecast> result = new CacheResult<HourlyForecast>();

		TimedValue value = store.getDataCache(stationCode); 
		boolean recent = false;
		// A timestamp of zero or less counts as no stored copy: recent stays false and no date is
		// reported.
		if (value.getTimestamp() > 0) {
			Date date = new Date(value.getTimestamp());
			recent = isWithinThirtyMinutes(date);
			result.setDate(date);
		}
		HourlyForecast townForecast = null;

		if (forceRefresh || !recent) {
			try {

				AppNavigation.ensureNetwork(context);

				townForecast = getTownApi().getObservation(communityCode, stationCode);

				if (townForecast == null) {
					result.setError(new AlarmStatus(3, null));
				} else {
					// Both an update time and at least one observation are required. A response
					// missing either is flagged code 4 and not saved, yet it is still returned as
					// the data below, because townForecast stays non-null.
					if (townForecast.getLastUpdate() == null || (townForecast.getObservations() == null || townForecast.getObservations().size() == 0)) {
						result.setError(new AlarmStatus(4, null));
					} else {
						// The date becomes now only after a valid response, replacing the stored
						// timestamp set above.
						result.setDate(new Date());
						store.saveDataCache(townForecast, stationCode);
					}
				}
			} catch (ConnectionException e) {
				result.setError(new AlarmStatus(1, e.getMessage()));
			} catch (AemetParseException e) {
				result.setError(new AlarmStatus(2, e.getMessage()));
			}
		}

		// Without a fresh response the result always carries an error. A stored value is returned
		// when present and marked fromCache only when stale, so a fresh cache hit reads as code 3
		// with fromCache false.
		if (townForecast != null) {
			result.setData(townForecast);
		} else {
			AlarmStatus error = result.getError();
			if (error == null) {
				error = new AlarmStatus(3, "");
				result.setError(error);
			}
			if (value.getValue() != null) {
				result.setData((HourlyForecast) value.getValue());
				if (!recent) {
					error.setFromCache(true);
				}
			}
		}

		return result;
	}

	/**
	 * Each lazy getter builds its client on the first call with the shared fetcher and returns
	 * that same instance on later calls.
	 */
	public WarningService getSummaryApi() {
		if (summaryApi == null) {
			summaryApi = new WarningService(httpClient);
		}
		return summaryApi;
	}

	public ObservationService getTownApi() {
		if (townApi == null) {
			townApi = new ObservationService(httpClient);
		}
		return townApi;
	}

	public AemetImageUrls getRadarApi() {
		if (radarApi == null) {
			radarApi = new AemetImageUrls(httpClient);
		}
		return radarApi;
	}

	public ForecastClient getCoastApi() {
		if (coastApi == null) {
			coastApi = new ForecastClient(httpClient);
		}
		return coastApi;
	}

	public MountainForecastClient getMountainApi() {
		if (mountainApi == null) {
			mountainApi = new MountainForecastClient(httpClient);
		}
		return mountainApi;
	}

	public TownForecastClient getForecastApi() {
		if (forecastApi == null) {
			forecastApi = new TownForecastClient(httpClient);
		}
		return forecastApi;
	}

	/**
	 * Same flow as loadStationObservations. A valid response needs a name and a non-empty days list.
	 */
	public CacheResult<DailyForecast> loadStationSummary(String communityCode, String stationCode, boolean forceRefresh) {
		CacheResult<DailyForecast> result = new CacheResult<DailyForecast>();

		TimedValue value = store.getSummaryCache(stationCode); 
		boolean recent = false;
		if (value.getTimestamp() > 0) {
			Date date = new Date(value.getTimestamp());
			recent = isWithinThirtyMinutes(date);
			result.setDate(date);
		}
		DailyForecast forecast = null;

		if (forceRefresh || !recent) {
			try {

				AppNavigation.ensureNetwork(context);

				forecast = getTownApi().getExtendedObservation(communityCode, stationCode);

				if (forecast == null) {
					result.setError(new AlarmStatus(3, null));
				} else {
					// As with observations, an incomplete response is flagged code 4 but still
					// returned as data, since forecast stays non-null.
					if (forecast.getLastUpdate() == null || forecast.getDays() == null || forecast.getDays().isEmpty()) {
						result.setError(new AlarmStatus(4, null));
					} else {
						result.setDate(new Date());
						store.saveSummaryCache(forecast, stationCode);
					}
				}
			} catch (ConnectionException e) {
				result.setError(new AlarmStatus(1, e.getMessage()));
			} catch (AemetParseException e) {
				result.setError(new AlarmStatus(2, e.getMessage()));
			}
		}

		if (forecast != null) {
			result.setData(forecast);
		} else {
			AlarmStatus error = result.getError();
			if (error == null) {
				error = new AlarmStatus(3, "");
				result.setError(error);
			}
			if (value.getValue() != null) {
				result.setData((DailyForecast) value.getValue());
				if (!recent) {
					error.setFromCache(true);
				}
			}
		}

		return result;
	}

	/**
	 * The public map loaders differ only in the integer passed to loadMapByCode: 2 radar stations,
	 * 5 mountains, 4 beach provinces, 7 coastal zones, 6 significant communities, 8 offshore
	 * zones.
	 */
	public CacheResult<Map<String, String>> loadRadarStations(boolean forceRefresh) {
		return loadMapByCode(forceRefresh, 2);
	}

	public CacheResult<Map<String, String>> loadMountains(boolean forceRefresh) {
		return loadMapByCode(forceRefresh, 5);
	}

	/**
	 * Reads and fetches the text predictions of the province id that the store maps this locality
	 * code to. Localities sharing that id share one cached entry, with a thirty-minute freshness
	 * limit.
	 */
	public CacheResult<List<TextPrediction>> loadTownPrediction(String code,
			boolean forceRefresh) {
		AppLogger.getInstance().debug("AemetCacheContentProvider", "cargarPrediccionTexto");
		CacheResult<List<TextPrediction>> result = new CacheResult<List<TextPrediction>>();

		String idPrediction = store.getLocalityProvinceCode(code);
		TimedValue value = store.getPredictions(idPrediction); 
		boolean recent = false;
		if (value.getTimestamp() > 0) {
			Date date = new Date(value.getTimestamp());
			AppLogger.getInstance().debug("AemetCacheContentProvider", "Fecha de la última consulta: " + date);
			recent = isRecentPrediction(date);
			result.setDate(date);
		}
		List<TextPrediction> prediction = null;

		if (forceRefresh || !recent) {
			// The hour comes from the device's default time zone, so a call at 08:59 local time
			// passes false and one at 09:00 passes true.
			Calendar c = Calendar.getInstance();
			c.setTime(new Date());
			// from 9 o'clock on, all predictions are requested
			boolean todos = c.get(Calendar.HOUR_OF_DAY) >= 9;
			AppLogger.getInstance().debug("AemetCacheContentProvider", "Es necesario consultar de nuevo. Todos = " + todos);
			try {

				AppNavigation.ensureNetwork(context);

				prediction = getForecastApi().fetchProvinceForecasts(idPrediction, todos);

				// An empty list is treated like no response: it gets code 3, and prediction is
				// reset to null so the fallback to the stored list runs.
				if (prediction == null || prediction.size() == 0) {
					result.setError(new AlarmStatus(3, null));
					prediction = null;
				} else {
					// The list is saved under the province id, not under the locality code the
					// caller passed.
					store.savePredictions(prediction, idPrediction);
					result.setDate(new Date());
				}
			} catch (ConnectionException e) {
				result.setError(new AlarmStatus(1, e.getMessage() ));
			} catch (AemetParseException e) {
				result.setError(new AlarmStatus(2, e.getMessage() ));
			}
		}

		if (prediction != null) {
			result.setData(prediction);
		} else {
			AlarmStatus error = result.getError();
			if (error == null) {
				error = new AlarmStatus(3, "");
				result.setError(error);
			}
			if (value.getValue() != null) {
				result.setData((List<TextPrediction>) value.getValue());
				if (!recent) {
					error.setFromCache(true);
				}
			}
		}

		return result;
	}

	/**
	 * Loads the town bulletin, refetched when forced or after thirty minutes. A bulletin needs a
	 * town name and at least one forecast; otherwise it is discarded with code 3 and the stored
	 * bulletin is used instead.
	 */
	public CacheResult<Bulletin> loadWeather(String code, boolean forceRefresh) {
		AppLogger.getInstance().debug("AemetCacheContentProvider", "cargarTiempo");
		CacheResult<Bulletin> result = new CacheResult<Bulletin>();

		TimedValue value = store.getWeatherCache(code);
		boolean recent = false;
		if (value.getTimestamp() > 0) {
			Date date = new Date(value.getTimestamp());
			AppLogger.getInstance().debug("AemetCacheContentProvider", "Fecha de la última consulta: " + date);
			recent = isRecentWeather(date);
			result.setDate(date);
		}
		Bulletin bulletin = null;

		if (forceRefresh || !recent) {
			AppLogger.getInstance().debug("AemetCacheContentProvider", "Es necesario consultar de nuevo");
			try {

				AppNavigation.ensureNetwork(context);

				bulletin = getForecastApi().fetchTownForecast(code);

				if (bulletin == null || bulletin.getTownName() == null || bulletin.getForecasts() == null || bulletin.getForecasts().isEmpty()) {
					result.setError(new AlarmStatus(3, null));
					bulletin = null;
				} else {
					// drop the forecasts of days before today
					String format = LocaleDateFormats.createFormat("yyyy-MM-dd").format(new Date());
					// Titles are compared as strings against today's yyyy-MM-dd text, so removal
					// relies on titles using that zero-padded form. A title equal to today or
					// later sorts at or above it and is kept.
					for (Iterator<Forecast> iterator = bulletin.getForecasts().iterator(); iterator
							.hasNext();) {
						Forecast forecast = iterator.next();
						if (format.compareTo(forecast.getTitle()) > 0) {
							iterator.remove();
						}
					}

					// Pruning happens before saving, so the stored copy and the returned data hold
					// the same reduced list, which may be empty.
					store.saveWeatherCache(bulletin, code);
					result.setDate(new Date());
				}
			} catch (ConnectionException e) {
				result.setError(new AlarmStatus(1, e.getMessage() ));
			} catch (AemetParseException e) {
				result.setError(new AlarmStatus(2, e.getMessage() ));
			}
		}

		if (bulletin != null) {
			result.setData(bulletin);
		} else {
			AlarmStatus error = result.getError();
			if (error == null) {
				error = new AlarmStatus(3, "");
				result.setError(error);
			}
			if (value.getValue() != null) {
				result.setData((Bulletin) value.getValue());
				if (!recent) {
					error.setFromCache(true);
				}
			}
		}

		return result;
	}

	/**
	 * Coastal marine forecast, read and saved with 0 as the first store argument, where
	 * loadOffshore uses 1. Freshness uses isSameDay rather than an age limit, so a copy from
	 * earlier today is not refetched unless forced.
	 */
	public CacheResult<MarineForecast> loadCoastZone(String code, boolean forceRefresh) {
		AppLogger.getInstance().debug("AemetCacheContentProvider", "cargarZonaCostera");
		CacheResult<MarineForecast> result = new CacheResult<MarineForecast>();

		TimedValue value = store.getMarineCache(0, code);
		boolean recent = false;
		if (value.getTimestamp() > 0) {
			Date date = new Date(value.getTimestamp());
			AppLogger.getInstance().debug("AemetCacheContentProvider", "Fecha de la última consulta: " + date);
			recent = isSameDay(date);
			result.setDate(date);
		}
		MarineForecast forecast = null;

		if (forceRefresh || !recent) {
			AppLogger.getInstance().debug("AemetCacheContentProvider", "Es necesario consultar de nuevo");
			try {

				AppNavigation.ensureNetwork(context);

				forecast = getCoastApi().fetchMarineForecast(code);

				// Only a non-null prediction is required here, with no check on its contents.
				if (forecast == null || forecast.getPrediction() == null) {
					result.setError(new AlarmStatus(3, null));
					forecast = null;
				} else {
					store.saveMarineCache(0, forecast, code);
					result.setDate(new Date());
				}
			} catch (ConnectionException e) {
				result.setError(new AlarmStatus(1, e.getMessage() ));
			} catch (AemetParseException e) {
				result.setError(new AlarmStatus(2, e.getMessage() ));
			}
		}

		if (forecast != null) {
			result.setData(forecast);
		} else {
			AlarmStatus error = result.getError();
			if (error == null) {
				error = new AlarmStatus(3, "");
				result.setError(error);
			}
			if (value.getValue() != null) {
				result.setData((MarineForecast) value.getValue());
				if (!recent) {
					error.setFromCache(true);
				}
			}
		}

		return result;
	}

	/**
	 * Keeps no age: the stored index is used whenever it is non-empty, and the network is tried
	 * only when forced or when nothing usable is stored. No date is ever set. If the fetch throws,
	 * the data is whatever the store returned, or null when forced. If the fetch returns null or
	 * an empty index, that response is the data.
	 */
	public CacheResult<ProvinceIndex> loadBeachIndex(String code,
			boolean forceRefresh) {
		CacheResult<ProvinceIndex> result = new CacheResult<ProvinceIndex>();

		ProvinceIndex bulletin = null;
		if (!forceRefresh) {
			bulletin = store.getBeachGroups(code);
		}

		// getIndex() is called without a null check, so any bulletin the store returns must carry
		// an index list, possibly empty.
		if (forceRefresh || bulletin == null || bulletin.getIndex().size() == 0) {
			try {

				AppNavigation.ensureNetwork(context);

				bulletin = getCoastApi().fetchBeachIndex(code);

				if (bulletin == null || bulletin.getIndex().size() == 0) {
					result.setError(new AlarmStatus(3, null));
				}
				else {
					store.saveBeaches(code, bulletin);
				}
			} catch (ConnectionException e) {
				result.setError(new AlarmStatus(1, e.getMessage()));
			} catch (AemetParseException e) {
				result.setError(new AlarmStatus(2, e.getMessage() ));
			}
		}

		result.setData(bulletin);

		return result;
	}

	/**
	 * Same flow as loadCoastZone, but it calls the full marine forecast and uses 1 as the first
	 * store argument.
	 */
	public CacheResult<MarineForecast> loadOffshore(String code, boolean forceRefresh) {
		AppLogger.getInstance().debug("AemetCacheContentProvider", "cargarAltaMar");
		CacheResult<MarineForecast> result = new CacheResult<MarineForecast>();

		TimedValue value = store.getMarineCache(1, code);
		boolean recent = false;
		if (value.getTimestamp() > 0) {
			Date date = new Date(value.getTimestamp());
			AppLogger.getInstance().debug("AemetCacheContentProvider", "Fecha de la última consulta: " + date);
			recent = isSameDay(date);
			result.setDate(date);
		}
		MarineForecast forecast = null;

		if (forceRefresh || !recent) {
			AppLogger.getInstance().debug("AemetCacheContentProvider", "Es necesario consultar de nuevo");
			try {

				AppNavigation.ensureNetwork(context);

				forecast = getCoastApi().fetchFullMarineForecast(code);

				if (forecast == null || forecast.getPrediction() == null) {
					result.setError(new AlarmStatus(3, null));
					forecast = null;
				} else {
					store.saveMarineCache(1, forecast, code);
					result.setDate(new Date());
				}
			} catch (ConnectionException e) {
				result.setError(new AlarmStatus(1, e.getMessage() ));
			} catch (AemetParseException e) {
				result.setError(new AlarmStatus(2, e.getMessage() ));
			}
		}

		if (forecast != null) {
			result.setData(forecast);
		} else {
			AlarmStatus error = result.getError();
			if (error == null) {
				error = new AlarmStatus(3, "");
				result.setError(error);
			}
			if (value.getValue() != null) {
				result.setData((MarineForecast) value.getValue());
				if (!recent) {
					error.setFromCache(true);
				}
			}
		}

		return result;
	}

	/**
	 * True when less than 1,800,000 ms (60 × 30 × 1000) separate the date from now. A date exactly
	 * thirty minutes old counts as stale, and a future date gives a negative gap and counts as
	 * recent.
	 */
	private static boolean isWithinThirtyMinutes(Date date) {
		Date now = new Date();
		long step = now.getTime() - date.getTime();
		return step < 60 * 30 * 1000;
	}

	/**
	 * No cache: every call goes to the network, and only a valid index sets data and a date of
	 * now. An index needs a title and a non-empty group list, else it gets code 4 and data stays
	 * null.
	 */
	public CacheResult<RegionIndex> loadUvIndex() {
		CacheResult<RegionIndex> result = new CacheResult<RegionIndex>();

		try {
			AppNavigation.ensureNetwork(context);

			RegionIndex index = getTownApi().getUvIndex();

			if (index == null) {
				result.setError(new AlarmStatus(3, null));
			} else {
				if (index.getTitle() == null || index.getGroups() == null || (index.getGroups() != null && index.getGroups().isEmpty())) {
					result.setError(new AlarmStatus(4, null));
				} else {
					result.setData(index);
					result.setDate(new Date());
				}
			}
		} catch (ConnectionException e) {
			result.setError(new AlarmStatus(1, e.getMessage()));
		} catch (AemetParseException e) {
			result.setError(new AlarmStatus(2, e.getMessage() ));
		}

		return result;

	}

	/**
	 * Beach forecast with a thirty-minute limit. A report is valid only if its province text is
	 * non-blank after trimming; otherwise it is discarded with code 3.
	 */
	public CacheResult<app.weather.model.Forecast> loadBeach(String code, boolean forceRefresh) {
		AppLogger.getInstance().debug("AemetCacheContentProvider", "cargarPlaya");
		CacheResult<app.weather.model.Forecast> result = new CacheResult<app.weather.model.Forecast>();

		TimedValue value = store.getBeachCache(code);
		boolean recent = false;
		if (value.getTimestamp() > 0) {
			Date date = new Date(value.getTimestamp());
			AppLogger.getInstance().debug("AemetCacheContentProvider", "Fecha de la última consulta: " + date);
			recent = isRecentBeach(date);
			result.setDate(date);
		}
		app.weather.model.Forecast report = null;

		if (forceRefresh || !recent) {
			AppLogger.getInstance().debug("AemetCacheContentProvider", "Es necesario consultar de nuevo");
			try {

				AppNavigation.ensureNetwork(context);

				report = getCoastApi().fetchBeach(code);

				if (report == null || report.getProvince() == null || report.getProvince().trim().length() == 0) {
					result.setError(new AlarmStatus(3, null));
					report = null;
				}
				else {
					store.saveBeachCache(report, code);
					result.setDate(new Date());
				}
			} catch (ConnectionException e) {
				result.setError(new AlarmStatus(1, e.getMessage() ));
			} catch (AemetParseException e) {
				result.setError(new AlarmStatus(2, e.getMessage() ));
			}
		}

		if (report != null) {
			result.setData(report);
		} else {
			AlarmStatus error = result.getError();
			if (error == null) {
				error = new AlarmStatus(3, "");
				result.setError(error);
			}
			if (value.getValue() != null) {
				result.setData((app.weather.model.Forecast) value.getValue());
				if (!recent) {
					error.setFromCache(true);
				}
			}
		}

		return result;
	}

	/**
	 * isRecentWeather, isRecentMountain, isRecentPrediction and isRecentBeach each delegate to
	 * isWithinThirtyMinutes, so any one limit can be changed alone.
	 */
	private static boolean isRecentWeather(Date date) {
		return isWithinThirtyMinutes(date);
	}

	/**
	 * True when the date falls on today's calendar day in the default time zone, or on the
	 * previous day at hour 0. Example: a copy stored at 00:40 on the 14th and checked on the 15th
	 * gives true; one stored at 01:00 on the 14th gives false. Year and month must match, so a
	 * midnight copy from the last day of the previous month gives false.
	 */
	private static boolean isSameDay(Date date) {
		Calendar cornerCase = GregorianCalendar.getInstance();
		cornerCase.setTime(date);
		Calendar now = GregorianCalendar.getInstance();
		if (cornerCase.get(Calendar.YEAR) == now.get(Calendar.YEAR)
				&& cornerCase.get(Calendar.MONTH) == now.get(Calendar.MONTH)) {
			int cornerDay = cornerCase.get(Calendar.DAY_OF_MONTH);
			int currentDay = now.get(Calendar.DAY_OF_MONTH);
			if (cornerDay == currentDay) return true;
			else if (cornerDay == currentDay - 1 && cornerCase.get(Calendar.HOUR_OF_DAY) == 0) return true;
		}
		return false;
	}

	public CacheResult<Map<String, String>> loadBeachProvinces(boolean forceRefresh) {
		return loadMapByCode(forceRefresh, 4);
	}

	private static boolean isRecentMountain(Date date) {
		return isWithinThirtyMinutes(date);
	}

	public CacheResult<Map<String, String>> loadCoastalMap(boolean forceRefresh) {
		return loadMapByCode(forceRefresh, 7);
	}

	private static boolean isRecentPrediction(Date date) {
		return isWithinThirtyMinutes(date);
	}

	/**
	 * Mountain panel with a thirty-minute limit, valid only when it has at least one primary
	 * layer.
	 */
	public CacheResult<Panel> loadMountain(String code, boolean forceRefresh) {
		AppLogger.getInstance().debug("AemetCacheContentProvider", "loadMontana");
		CacheResult<Panel> result = new CacheResult<Panel>();

		TimedValue value = store.getMountainCache(code);
		boolean recent = false;
		if (value.getTimestamp() > 0) {
			Date date = new Date(value.getTimestamp());
			AppLogger.getInstance().debug("AemetCacheContentProvider", "Fecha de la última consulta: " + date);
			recent = isRecentMountain(date);
			result.setDate(date);
		}
		Panel panel = null;

		if (forceRefresh || !recent) {
			AppLogger.getInstance().debug("AemetCacheContentProvider", "Es necesario consultar de nuevo");
			try {

				AppNavigation.ensureNetwork(context);

				panel = getMountainApi().fetchMountainForecast(code);

				if (panel == null || panel.getPrimaryLayers() == null || panel.getPrimaryLayers().isEmpty()) {
					result.setError(new AlarmStatus(3, null));
					panel = null;
				} else {
					store.saveMountainCache(panel, code);
					result.setDate(new Date());
				}
			} catch (ConnectionException e) {
				result.setError(new AlarmStatus(1, e.getMessage() ));
			} catch (AemetParseException e) {
				result.setError(new AlarmStatus(2, e.getMessage() ));
			}
		}

		if (panel != null) {
			result.setData(panel);
		} else {
			AlarmStatus error = result.getError();
			if (error == null) {
				error = new AlarmStatus(3, ""); 
				result.setError(error);
			}
			// This uses an instanceof test rather than a null check. A stored value that is not a
			// Panel is ignored and data stays null, with the error still set.
			if (value.getValue() instanceof Panel) {
				result.setData((Panel) value.getValue());
				if (!recent) {
					error.setFromCache(true);
				}
			}
		}

		return result;
	}

	public CacheResult<Map<String, String>> loadSignificantCommunities(boolean forceRefresh) {
		return loadMapByCode(forceRefresh, 6);
	}

	private static boolean isRecentBeach(Date date) {
		return isWithinThirtyMinutes(date);
	}

	public CacheResult<Map<String, String>> loadOffshoreZones(boolean forceRefresh) {
		return loadMapByCode(forceRefresh, 8);
	}

	/**
	 * Warnings for one day and community, with a four-minute limit and no forced refresh. A null
	 * community skips the store: nothing is read, and a fetched report is returned but not saved.
	 * The day goes to getForecastCache, but saveForecastCache receives only the report and the
	 * community code.
	 */
	public CacheResult<ForecastReport> loadWarnings(DayOffset day, Community community) {
		CacheResult<ForecastReport> result = new CacheResult<ForecastReport>();
		TimedValue value;
		if (community == null) {
			value = new TimedValue();
		} else {
			value = store.getForecastCache(day, community.getCode()); 
		}
		boolean recent = false;
		if (value.getTimestamp() > 0) {
			Date date = new Date(value.getTimestamp());
			recent = isWithinFourMinutes(date);
			result.setDate(date);
		}
		ForecastReport forecast = null;

		if (!recent) {
			try {

				AppNavigation.ensureNetwork(context);

				forecast = getSummaryApi().getWarnings(day, community);

				if (forecast == null) {
					result.setError(new AlarmStatus(3, null));
				} else {
					// A report needs a date and an area list. Without them it is flagged code 4
					// but still returned as data, since forecast stays non-null.
					if (forecast.getDate() == null || forecast.getAreas() == null) {
						result.setError(new AlarmStatus(4, null));
					} else {
						result.setDate(new Date());
						if (community != null) store.saveForecastCache(forecast, community.getCode());
					}
				}
			} catch (ConnectionException e) {
				result.setError(new AlarmStatus(1, e.getMessage()));
			} catch (AemetParseException e) {
				result.setError(new AlarmStatus(2, e.getMessage()));
			}
		}

		if (forecast != null) {
			result.setData(forecast);
		} else {
			AlarmStatus error = result.getError();
			if (error == null) {
				error = new AlarmStatus(3, "");
				result.setError(error);
			}
			if (value.getValue() != null) {
				result.setData((ForecastReport) value.getValue());
				if (!recent) {
					error.setFromCache(true);
				}
			}
		}

		return result;
	}

	/**
	 * No cache and no date: fetches on every call and returns the list as fetched, which may be
	 * null or empty alongside code 3.
	 */
	public CacheResult<List<StringTable>> loadHourlyForecast(String code) {
		CacheResult<List<StringTable>> result = new CacheResult<List<StringTable>>();

		List<StringTable> forecast = null;

		try {
			AppNavigation.ensureNetwork(context);

			forecast = getForecastApi().fetchHourlyForecast(code);

			if (forecast == null || forecast.isEmpty()) {
				result.setError(new AlarmStatus(3, null));
			}
		} catch (AemetParseException e) {
			result.setError(new AlarmStatus(2, e.getMessage()));
		} catch (ConnectionException e) {
			result.setError(new AlarmStatus(1, e.getMessage()));
		}

		result.setData(forecast);

		return result;
	}

	/**
	 * Dispatches on code three times: to read the stored map, to fetch it and to save it. An
	 * unlisted code reads and fetches nothing and ends with code 3 and null data, so the final
	 * else of the save chain is reached only for 6. A stored non-empty map is used with no age
	 * check. On a fetch exception the data is the map read before the fetch, or null when forced.
	 */
	private CacheResult<Map<String, String>> loadMapByCode(boolean forceRefresh, int code) {
		CacheResult<Map<String, String>> result = new CacheResult<Map<String, String>>();

		Map<String, String> map = null;
		if (!forceRefresh) {
			if (code == 2) {
				map = store.getRadarStationMap();
			} else if (code == 4) {
				map = store.getProvincesBeachMap();
			} else if (code == 5) {
				map = store.getMountainMap();
			} else if (code == 7) {
				map = store.getCoastalZoneMap();
			} else if (code == 8) {
				map = store.getCoastalZoneMapType1();
			} else if (code == 6) {
				map = store.getSignificantCommunities();
			}
		}

		if (forceRefresh || map == null || map.size() == 0) {
			try {
				AppNavigation.ensureNetwork(context);

				if (code == 2) {
					map = getRadarApi().getRadarMap();
				} else if (code == 4) {
					map = getCoastApi().fetchBeaches();
				} else if (code == 5) {
					map = getMountainApi().fetchMountainSummary();
				} else if (code == 7) {
					map = getCoastApi().fetchMarineZones();
				} else if (code == 8) {
					map = getCoastApi().fetchMarineSummary();
				} else if (code == 6) {
					map = getRadarApi().getCommunityMap();
				}

				if (map == null || map.size() == 0) {
					result.setError(new AlarmStatus(3, null));
				} else {
					if (code == 2) {
						store.saveRadarStations(map);
					} else if (code == 4) {
						store.saveProvincesBeach(map);
					} else if (code == 5) {
						store.saveMountains(map);
					} else if (code == 7) {
						store.saveCoastalZones(map);
					} else if (code == 8) {
						store.saveCoastalZonesType1(map);
					} else {
						store.saveSignificantCommunities(map);
					}
				}
			} catch (ConnectionException e) {
				result.setError(new AlarmStatus(1, e.getMessage() ));
			} catch (AemetParseException e) {
				result.setError(new AlarmStatus(2, e.getMessage() ));
			}
		}

		result.setData(map);

		return result;
	}

	/**
	 * Same test as isWithinThirtyMinutes with a 240,000 ms (60 × 4 × 1000) limit, so a report
	 * exactly four minutes old is refetched.
	 */
	private static boolean isWithinFourMinutes(Date date) {
		Date now = new Date();
		long step = now.getTime() - date.getTime();
		return step < 60 * 4 * 1000;
	}

}
