package app.weather.parser.beach;

import app.forecast.radiation.StringPair;
import app.weather.model.DayDetail;
import app.weather.model.DayPrediction;
import app.weather.model.DayUtils;
import app.weather.model.Forecast;
import app.weather2.CellValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a beach Forecast from the rows BeachParser read. Each day header ("Lunes 15") spans one
 * column per half day; every column gives one DayPrediction, the first half of a day flagged
 * stormy (morning), the second raining (afternoon). Sky, wind and waves are read per column; the
 * temperatures and the UV index per day. The Pleamar/Bajamar rows give the tides of the first day
 * that has them.
 */
public final class BeachBuilder {

	private BeachBuilder() {
	}

	public static Forecast build(BeachParser.Result result) {
		// a page that names no beach holds no forecast
		if (result == null || result.name == null) {
			return null;
		}
		Forecast forecast = new Forecast();
		forecast.setProvince(result.name);
		forecast.setZone(result.zone);
		forecast.setTitle(result.updated);

		// day of each column and the half of the day it holds
		List<StringPair> columnDays = new ArrayList<StringPair>();
		List<Integer> columnHalves = new ArrayList<Integer>();
		List<CellValue> days = result.rows.get(BeachParser.DAYS);
		if (days != null) {
			for (CellValue cell : days) {
				StringPair day = parseDay(cell.getValue());
				for (int i = 0; i < Math.max(1, cell.getColspan()); i++) {
					columnDays.add(day);
					columnHalves.add(i);
				}
			}
		}

		List<DayPrediction> predictions = new ArrayList<DayPrediction>();
		for (int column = 0; column < columnDays.size(); column++) {
			DayPrediction prediction = new DayPrediction();
			prediction.setDay(columnDays.get(column));
			prediction.setStormy(columnHalves.get(column) == 0);
			prediction.setRaining(columnHalves.get(column) == 1);
			prediction.setSky(valueAt(result, "ESTADO DEL CIELO", column));
			prediction.setWind(valueAt(result, "VIENTO", column));
			prediction.setVisibility(valueAt(result, "OLEAJE", column));
			prediction.setWaves(valueAt(result, "TEMPERATURA M\u00c1XIMA", column));
			prediction.setTemperature(valueAt(result, "SENSACI\u00d3N T\u00c9RMICA", column));
			prediction.setSeaState(valueAt(result, "TEMPERATURA DEL AGUA", column));
			String uv = valueAt(result, "\u00cdNDICE UV", column);
			if (uv != null) {
				prediction.setUvIndex(DayUtils.describeUvIndex(uv));
			}
			predictions.add(prediction);
		}
		forecast.setPredictions(predictions);

		for (int column = 0; column < columnDays.size() && forecast.getDay() == null; column++) {
			if (valueAt(result, "PLEAMAR", column) != null || valueAt(result, "BAJAMAR", column) != null) {
				int first = column - columnHalves.get(column);
				DayDetail tide = new DayDetail();
				tide.setWeekday(columnDays.get(column));
				tide.setMorning(valueAt(result, "PLEAMAR", first));
				tide.setAfternoon(valueAt(result, "PLEAMAR", first + 1));
				tide.setNight(valueAt(result, "BAJAMAR", first));
				tide.setEvening(valueAt(result, "BAJAMAR", first + 1));
				forecast.setDay(tide);
			}
		}
		return forecast;
	}

	/**
	 * "Lunes 15" gives (Lunes, 15); text that names no weekday is kept whole with an empty date.
	 */
	private static StringPair parseDay(String text) {
		int space = text.indexOf(' ');
		StringPair day = null;
		if (space > 0) {
			day = DayUtils.findWeekdayByName(text.substring(0, space), text.substring(space + 1).trim());
		}
		return day != null ? day : new StringPair(text, "");
	}

	/**
	 * The non-empty value of the row whose label starts with the given text, in the cell that
	 * covers the column, or null.
	 */
	private static String valueAt(BeachParser.Result result, String label, int column) {
		for (String key : result.rows.keySet()) {
			if (key.startsWith(label)) {
				int start = 0;
				for (CellValue cell : result.rows.get(key)) {
					int end = start + Math.max(1, cell.getColspan());
					if (column >= start && column < end) {
						String value = cell.getValue();
						return value == null || value.length() == 0 ? null : value;
					}
					start = end;
				}
				return null;
			}
		}
		return null;
	}
}
