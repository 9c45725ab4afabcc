/*
 * Pairs a label with a list of AlertSubzone values, stored as passed and null until setValues
 * runs.
 */
package app.forecast.readings;

import java.util.List;

public class Series {

	private String label;
	
	private List<AlertSubzone> values;
	
	public String getLabel() {
		return label;
	}
	
	public List<AlertSubzone> getValues() {
		return values;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setValues(List<AlertSubzone> values) {
		this.values = values;
	}
	
}
