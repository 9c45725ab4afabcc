/*
 * Names three forecast days, each with a short code in code.
 */
package app.weather.catalog;

public enum ForecastDay {

	HOY("hoy"), MANYANA("mna"), PASADO("pmna");
	
	public final String code;
	
	private ForecastDay(String code) {
		this.code = code;
	}
	
}
