package com.pelsafen.weather.loader;

import android.app.Activity;
import android.os.Bundle;
import android.text.format.Time;

import app.core.format.ResultLoader;
import app.weather.model.TextPrediction;
import app.forecast.bulletin.Bulletin;
import app.forecast.bulletin.Cell;
import app.forecast.bulletin.Forecast;
import app.forecast.bulletin.ForecastItem;
import app.forecast.bulletin.Grid;
import app.forecast.bulletin.LabelMeasurement;
import app.forecast.bulletin.NumericMeasurement;

import com.pelsafen.weather.TiempoAemetApplication;
import com.pelsafen.weather.cache.AemetCache;
import com.pelsafen.weather.cache.CacheResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Cargador de las predicciones del tiempo.
 */
public class ForecastLoader extends ResultLoader<CacheResult<List<ForecastLoader.ForecastDay>>> {

	/**
	 * Periodos para el tiempo cuartal.
	 */
	public static final String[] QUARTER_DAY_RANGES = {"00-06", "06-12",
		"12-18", "18-24"};
	/**
	 * Periodos para el tiempo en medio dia.
	 */
	public static final String[] HALF_DAY_RANGES = {"00-12", "12-24"};

	/**
	 * Clave de la localidad/provincia.
	 */
	private String cod;

	/**
	 * Indicador para recarga de datos.
	 */
	private boolean reload;

	/**
	 * Recuperar tambien la prediccion en texto.
	 */
	private boolean predictionText;

	/**
	 * Instancia del proveedor de cache.
	 */
	private AemetCache cacheProvider;

	/**
	 * Construye un cargador de informacion del tiempo pasando como parametros
	 * la clave de la localidad, si se quiere la prediccion en texto y un
	 * indicador para forzar la recarga de informacion.
	 *
	 * @param activity Contexto de la activity
	 * @param args     Parametros a pasar al cargador de datos
	 */
	public ForecastLoader(Activity activity, Bundle args) {
		super(activity);
		cod = args.getString("codigo");
		predictionText = args.getBoolean("prediccion_texto", false);
		reload = args.getBoolean("recargar");
		cacheProvider = ((TiempoAemetApplication) activity.getApplication()).getAemetCache();
	}

	@Override
	public CacheResult<List<ForecastDay>> loadInBackground() {
		CacheResult<List<ForecastDay>> result = new CacheResult<>();
		CacheResult<Bulletin> base = cacheProvider.loadWeather(cod, reload);
		// When the bulletin fails, only its error is copied and the data and date stay unset.
		if (base.getData() == null) {
			result.setError(base.getError());
		} else {
			List<TextPrediction> predictionText = null;
			// A failed text prediction does not fail the result. Its data may be null, and then
			// the days simply have no prediction.
			if (this.predictionText) {
				CacheResult<List<TextPrediction>> textPrediction = cacheProvider.loadTownPrediction(cod, reload);
				predictionText = textPrediction.getData();
			}
			List<Forecast> forecast = base.getData().getForecasts();
			List<ForecastDay> data = new ArrayList<>();

			if (forecast != null) {
				// day is the position in the forecast list and also the index into the text
				// predictions.
				int day = 0;
				for (Forecast comarca : forecast) {
					ForecastDay forecastDay = new ForecastDay();
					forecastDay.date = comarca.getTitle();
					forecastDay.precipitationProbabilities = collectValues(comarca.getPrecipitationProbabilities(), day);
					forecastDay.snowLevels = collectValues(comarca.getSnowLevels(), day);
					forecastDay.skyStates = selectPeriods(comarca.getTextItems(), day, ValueKind.ESTADO);
					forecastDay.winds = selectPeriods(comarca.getNumericItems(), day, ValueKind.VIENTO);
					forecastDay.temperatures = formatStats(comarca.getTemperatureGrid());
					forecastDay.humidities = formatStats(comarca.getHumidityGrid());
					forecastDay.thermalSensations = formatStats(comarca.getThermalSensationGrid());
					forecastDay.maxUvIndex = comarca.getMaxUvIndex();
					if (predictionText != null && day < predictionText.size()) {
						forecastDay.prediction = predictionText.get(day);
					}
					data.add(forecastDay);
					++day;
				}
			}
			result.setData(data);
			result.setDate(base.getData().getDate());
		}
		return result;
	}

	private static String[] collectValues(List<? extends ForecastItem> items, int day) {
		ForecastItem[] selectPeriods = selectPeriods(items, day, ValueKind.NORMAL);
		if (selectPeriods == null) {
			return null;
		} else {
			String[] result = new String[selectPeriods.length];
			for (int i = 0; i < selectPeriods.length; i++) {
				result[i] = readValue(selectPeriods[i]);
			}
			return result;
		}
	}

	/**
	 * Builds the periods for one day. The first slot is the whole day: 00-24, else a half or
	 * quarter period, else an empty placeholder. After it come the four quarters if any quarter
	 * exists, otherwise the two halves if any half exists, and gaps are filled with placeholders.
	 * Example: with only 00-12 and 12-24 after 10:00, the result is [12-24, 00-12, 12-24].
	 */
	private static ForecastItem[] selectPeriods(List<? extends ForecastItem> original, int day, ValueKind kind) {
		List<ForecastItem> copy = new ArrayList<>();

		// Antes de las 10 del dia de hoy (day = 0) se toma el primer periodo disponible
		boolean today = false;
		// Only the first day before 10:00 prefers the earliest period for the whole-day slot.
		// Otherwise the latest available period is used.
		if (day == 0) {
			Time now = new Time();
			now.setToNow();
			if (now.hour < 10) {
				today = true;
			}
		}

		if (original == null || original.isEmpty()) {
			return copy.toArray(new ForecastItem[copy.size()]);
		} else if (original.size() == 1) {
			copy.add(original.get(0));
			return copy.toArray(new ForecastItem[copy.size()]);
		} else {
			ForecastItem allDay = findPeriod(original, "00-24");
			ForecastItem[] seasons = new ForecastItem[HALF_DAY_RANGES.length];
			for (int i = 0; i < HALF_DAY_RANGES.length; ++i) {
				seasons[i] = findPeriod(original, HALF_DAY_RANGES[i]);
			}
			ForecastItem[] quarterDays = new ForecastItem[QUARTER_DAY_RANGES.length];
			for (int i = 0; i < QUARTER_DAY_RANGES.length; ++i) {
				quarterDays[i] = findPeriod(original, QUARTER_DAY_RANGES[i]);
			}

			// Periodo completo
			if (allDay == null) {
				ForecastItem seasonDay = pickPeriod(seasons, today);
				if (seasonDay != null) {
					copy.add(seasonDay);
				} else {
					ForecastItem quarterDay = pickPeriod(quarterDays, today);
					if (quarterDay != null) {
						copy.add(quarterDay);
					} else {
						copy.add(createPeriod(kind, "00-24"));
					}
				}
			} else {
				copy.add(allDay);
			}

			boolean quarterPart = false;
			for (ForecastItem aQuarterDay : quarterDays) {
				if (aQuarterDay != null) {
					quarterPart = true;
					break;
				}
			}

			if (quarterPart) {
				for (int i = 0; i < QUARTER_DAY_RANGES.length; ++i) {
					if (quarterDays[i] == null) {
						copy.add(createPeriod(kind, QUARTER_DAY_RANGES[i]));
					} else {
						copy.add(quarterDays[i]);
					}
				}
			} else {
				boolean halfPart = false;
				for (ForecastItem seasonDay : seasons) {
					if (seasonDay != null) {
						halfPart = true;
						break;
					}
				}

				if (halfPart) {
					for (int i = 0; i < HALF_DAY_RANGES.length; ++i) {
						if (seasons[i] == null) {
							copy.add(createPeriod(kind, HALF_DAY_RANGES[i]));
						} else {
							copy.add(seasons[i]);
						}
					}
				}
			}

			return copy.toArray(new ForecastItem[copy.size()]);
		}
	}

	/**
	 * Placeholder for a missing period, with empty text (and an empty label for ESTADO) so it can
	 * be read without null checks. The subtype follows the kind.
	 */
	private static ForecastItem createPeriod(ValueKind kind, String period) {
		ForecastItem placeholder;
		if (kind == ValueKind.VIENTO) {
			placeholder = new NumericMeasurement();
		} else if (kind == ValueKind.ESTADO) {
			placeholder = new LabelMeasurement();
			((LabelMeasurement) placeholder).setLabel("");
		} else {
			placeholder = new ForecastItem();
		}
		placeholder.setValue("");
		placeholder.setPeriod(period);
		return placeholder;
	}

	private static ForecastItem pickPeriod(ForecastItem[] array,
										   boolean fromStart) {
		// fromStart picks the first non-null entry, otherwise the last one. The result is null
		// when all entries are null.
		if (fromStart) {
			for (ForecastItem forecastItem : array) {
				if (forecastItem != null) {
					return forecastItem;
				}
			}
		} else {
			for (int i = array.length - 1; i >= 0; --i) {
				if (array[i] != null) {
					return array[i];
				}
			}
		}
		return null;
	}

	/**
	 * When several items share a period, the last match wins.
	 */
	private static ForecastItem findPeriod(List<? extends ForecastItem> copy, String period) {
		ForecastItem found = null;
		for (ForecastItem item : copy) {
			if (period.equals(item.getPeriod())) {
				found = item;
			}
		}
		return found;
	}

	/**
	 * Garantiza que al insertar un elemento en la lista destino, y si el indice
	 * no se puede aplicar se ubica en el final de este.
	 * 
	 * @param index
	 *            Indice
	 * @param list
	 *            Lista destino
	 * @param object
	 *            Objeto a insertar.
	 */
	private static void insertAt(int index, List list, Object object) {
		// An index past the end is clamped, so the object is appended instead of throwing.
		index = index > list.size() ? list.size() : index;
		list.add(index, object);
	}

	private static String readValue(ForecastItem placeholder) {
		return placeholder.getValue();
	}

	/**
	 * The array holds maximum, minimum, then the values of cells at hours 6, 12, 18 and 24 aimed at
	 * slots 2 to 5; other hours are ignored. Because of clamping, the final positions depend on
	 * which cells came first. With only a 12h cell the result is [max, min, value12], and cells
	 * 12 then 6 give [max, min, v6, v12]. A null grid gives an empty array.
	 */
	private static String[] formatStats(Grid grid) {
		List<String> list = new ArrayList<>();
		if (grid != null) {
			list.add(Integer.toString(grid.getMaximum()));
			list.add(Integer.toString(grid.getMinimum()));
			if (grid.getCells() != null && !grid.getCells().isEmpty()) {
				for (Cell cell : grid.getCells()) {
					if (6 == cell.getHour()) {
						insertAt(2, list, cell.getValue());
					} else if (12 == cell.getHour()) {
						insertAt(3, list, cell.getValue());
					} else if (18 == cell.getHour()) {
						insertAt(4, list, cell.getValue());
					} else if (24 == cell.getHour()) {
						insertAt(5, list, cell.getValue());
					}
				}
			}
		}
		return list.toArray(new String[list.size()]);
	}

	enum ValueKind {
		NORMAL ,VIENTO ,ESTADO
	}

	public static class ForecastDay {

		public String date;

		public String[] precipitationProbabilities;

		public String[] snowLevels;

		public ForecastItem[] skyStates;

		public ForecastItem[] winds;

		public String[] temperatures;

		public String[] humidities;

		public String[] thermalSensations;

		public String maxUvIndex;

		public TextPrediction prediction;

	}

}
