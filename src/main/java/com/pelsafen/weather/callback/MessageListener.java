package com.pelsafen.weather.callback;

/**
 * Receives a warnings detail page to open, by its title and address.
 */
public interface MessageListener {
	void onDetailPageSelected(String title, String url);
}
