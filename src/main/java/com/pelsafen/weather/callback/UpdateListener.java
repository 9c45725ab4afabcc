package com.pelsafen.weather.callback;

public interface UpdateListener {
	void onLocalitySelected(String code, String name, String parentCode, String parentName);
	/**
	 * Asks for the device's location, separately from onLocalitySelected.
	 */
	void onLocationRequested();
}
