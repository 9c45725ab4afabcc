package com.pelsafen.weather.callback;

public interface UpdateListener {
	void onUpdate(String code, String provinceName, String legend, String severity);
	/**
	 * Called separately from onUpdate, after the per-code updates.
	 */
	void onFinished();
}
