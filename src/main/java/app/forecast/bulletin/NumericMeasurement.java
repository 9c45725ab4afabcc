package app.forecast.bulletin;

public class NumericMeasurement extends ForecastItem {

	/**
	 * Whole-number value only. It defaults to 0, so an unset value reads as zero.
	 */
	private int value;

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}
	
}
