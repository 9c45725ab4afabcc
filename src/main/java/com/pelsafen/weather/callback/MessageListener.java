package com.pelsafen.weather.callback;

/**
 * Receives a message identified by a code, with context text.
 */
public interface MessageListener {
	void onMessage(String code, String context);
}
