/*
 * Names four kinds of extreme value, each exposing its code through the public code field.
 */
package app.weather.catalog;

public enum ExtremeType {

	MAXIMAS("maxima"),
	MAXIMAS_VARIACION("variacionmax"),
	MINIMAS("minima"), 
	MINIMAS_VARIACION("variacionmin");
	
	public final String code;

	private ExtremeType(String code) {
		this.code = code;
	}
	
}
