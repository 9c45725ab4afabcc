package app.forecast.bulletin;

/**
 * One forecast value for a period of the day ("00-24", "06-12"...). The value is kept as the text
 * the feed gives.
 */
public class ForecastItem {

	private String period;
	private String value;

	public String getPeriod() {
		return period;
	}

	public void setPeriod(String period) {
		this.period = period;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

}
