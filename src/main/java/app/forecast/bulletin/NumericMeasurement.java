package app.forecast.bulletin;

/**
 * Adds an integer speed to ForecastItem, as used for numeric items.
 */
public class NumericMeasurement extends ForecastItem {

	private int speed;

	public int getSpeed() {
		return speed;
	}

	public void setSpeed(int speed) {
		this.speed = speed;
	}
	
}
