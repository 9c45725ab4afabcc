package com.pelsafen.weather;

import android.app.Application;
import android.util.Log;

import app.core.format.AppLogger;

import com.pelsafen.weather.cache.AemetCache;

/**
 * The application object: sets up the logger and holds the one AemetCache every screen uses.
 */
public class TiempoAemetApplication extends Application {

	private AemetCache aemetCache;

	@Override
	public void onCreate() {
		super.onCreate();
		AppLogger.init("PelsaFen", Log.INFO);
	}

	public synchronized AemetCache getAemetCache() {
		if (aemetCache == null) {
			aemetCache = new AemetCache(this);
		}
		return aemetCache;
	}
}
