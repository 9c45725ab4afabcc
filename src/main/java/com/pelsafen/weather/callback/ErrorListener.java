package com.pelsafen.weather.callback;

/**
 * Receives an error identified by a code, with context text.
 */
public interface ErrorListener {
	void onError(String code, String context);
}
