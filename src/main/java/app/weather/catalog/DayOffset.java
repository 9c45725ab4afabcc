/*
 * Names three day offsets, each carrying the query code returned by getCode.
 */
package app.weather.catalog;

public enum DayOffset {
	HOY("0", "hoy"), MANANA("1", "mna"), PASADO(null, "pmna");

	private String code;

	private DayOffset(String fileCode, String queryCode) {
		this.code = queryCode;
	}

	public String getCode() {
		return code;
	}
}
