package com.pelsafen.weather.cache;

/**
 * Holds an alarm id and an active flag that starts out false.
 */
public class AlarmStatus {
	
	private int alarmId;
	private boolean active;
	
	public AlarmStatus(int alarmId, String code) {
		this.alarmId = alarmId;
	}

	public int getAlarmId() {
		return alarmId;
	}

	public boolean isFromCache() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

}
