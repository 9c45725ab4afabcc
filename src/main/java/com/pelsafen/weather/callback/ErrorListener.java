package com.pelsafen.weather.callback;

/**
 * Receives the sea zone picked in a list, by its code and name.
 */
public interface ErrorListener {
	void onZoneSelected(String code, String name);
}
