/*
 * Factory methods that each return a new SAX handler: option parsers bound to a fixed select id,
 * and the forecast, station, beach and alert-table handlers built with their plain constructors.
 */
package app.weather2;

import app.weather.page.ForecastTabParser;
import app.weather.station.StationInfoHandler;
import app.weather.parser.beach.AlertTableHandler;
import app.weather.parser.beach.BeachParser;

public class SelectorFactory {

	/**
	 * dia is passed unchanged to the ForecastTabParser constructor.
	 */
	public static ForecastTabParser createForecastDay(final int dia) {
		return new ForecastTabParser(dia);
	}

	public static SelectOptionsParser createCcaaSelector() {
		// The id must equal the select element's id attribute exactly for its options to be
		// captured.
		return new SelectOptionsParser("ccaa_selector");
	}

	public static StationInfoHandler createStationInfoHandler() {
		return new StationInfoHandler();
	}

	public static SelectOptionsParser createRadarSelector() {
		return new SelectOptionsParser("radar_selector");
	}

	public static SelectOptionsParser createMontanaSelector() {
		return new SelectOptionsParser("montana_selector");
	}

	public static BeachParser createBeachParser() {
		return new BeachParser();
	}

	public static AlertTableHandler createBeachIndexHandler() {
		return new AlertTableHandler();
	}

	public static SelectOptionsParser createProvinciaSelector() {
		return new SelectOptionsParser("provincia_selector");
	}

	public static SelectOptionsParser createCostaSelector() {
		return new SelectOptionsParser("costa_selector");
	}

	public static SelectOptionsParser createMaritimaSelector() {
		return new SelectOptionsParser("maritima_selector");
	}
}
