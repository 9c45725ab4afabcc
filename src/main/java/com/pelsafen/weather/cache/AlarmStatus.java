package com.pelsafen.weather.cache;

/**
 * Holds a load's error code and a flag, false at first, for data served from the cache.
 */
public class AlarmStatus {
	
	private int code;
	private boolean fromCache;
	
	public AlarmStatus(int code, String message) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public boolean isFromCache() {
		return fromCache;
	}

	public void setFromCache(boolean fromCache) {
		this.fromCache = fromCache;
	}

}
