/*
 * Mutable holder of six text fields, filled one setter at a time as a parser meets each child
 * element. Nothing is checked or converted, so each field stays null until set.
 */
package app.forecast.bulletin;

/**
 * One row of thermal sensation: a place, its altitude and the minimum and maximum, each as
 * temperature and thermal sensation.
 */
public class Marker2 {

	private String name;
	/**
	 * Kept as the feed's text, with whatever units or formatting it carries.
	 */
	private String altitude;
	/**
	 * Each temperature field is followed by its thermal-sensation counterpart, first for the
	 * minimum, then for the maximum.
	 */
	private String minimum;
	private String minimumThermalSensation;
	private String maximum;
	private String maximumThermalSensation;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAltitude() {
		return altitude;
	}

	public void setAltitude(String altitude) {
		this.altitude = altitude;
	}

	public String getMinimum() {
		return minimum;
	}

	public void setMinimum(String minimum) {
		this.minimum = minimum;
	}

	public String getMinimumThermalSensation() {
		return minimumThermalSensation;
	}

	public void setMinimumThermalSensation(String minimumThermalSensation) {
		this.minimumThermalSensation = minimumThermalSensation;
	}

	public String getMaximum() {
		return maximum;
	}

	public void setMaximum(String maximum) {
		this.maximum = maximum;
	}

	public String getMaximumThermalSensation() {
		return maximumThermalSensation;
	}

	public void setMaximumThermalSensation(String maximumThermalSensation) {
		this.maximumThermalSensation = maximumThermalSensation;
	}

}
