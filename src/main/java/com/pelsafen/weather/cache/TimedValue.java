/*
 * Pairs any value with a long timestamp; the no-argument constructor leaves the value null and the
 * timestamp zero.
 */
package com.pelsafen.weather.cache;

public class TimedValue {
	
	private long timestamp;
	private Object value;

    public TimedValue(Object value, long timestamp){
    	this.value = value;
    	this.timestamp = timestamp;
    }

    public TimedValue() {
	}

	public long getTimestamp() {
		return timestamp;
	}

	public Object getValue() {
		return value;
	}
	
}
