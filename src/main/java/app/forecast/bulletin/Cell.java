/*
 * Mutable holder; the hour stays 0 and the value null until set.
 */
package app.forecast.bulletin;

/**
 * One hourly value of a Grid.
 */
public class Cell {

	private int hour;
	private String value;

	public int getHour() {
		return hour;
	}

	public void setHour(int hour) {
		this.hour = hour;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

}
