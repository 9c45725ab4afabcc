/*
 * Adds a text label to ForecastItem, as used for text items.
 */
package app.forecast.bulletin;

public class LabelMeasurement extends ForecastItem {

	private String label;

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

}
