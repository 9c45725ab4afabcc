/*
 * Holds one load's outcome: the data if any, an AlarmStatus error and the data's date, each set
 * separately by the loaders.
 */
package com.pelsafen.weather.cache;

import java.util.Date;

public class CacheResult<T> {

	private AlarmStatus error;
	private T data;
	private Date date;
	
	public void setError(AlarmStatus error) {
		this.error = error;
	}
	
	public Date getDate() {
		return date;
	}
	
	public AlarmStatus getError() {
		return error;
	}
	
	public T getData() {
		return data;
	}
	
	public void setData(T data) {
		this.data = data;
	}

	public void setDate(Date date2) {
		this.date = date2;
		
	}
	
}
