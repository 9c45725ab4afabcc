/*
 * Declares read access to a list of forecast days plus loaded and updating flags.
 */
package com.pelsafen.weather.callback;

import com.pelsafen.weather.loader.ForecastLoader;

import java.util.List;

public interface MapCatalog {

	List<ForecastLoader.ForecastDay> getLists();

	boolean isLoaded();

	boolean isUpdating();

}
