/*
 * Pairs each forecast variable with a level code and a variable code. The three pressure-level
 * constants share an empty variable code, so only their level codes tell them apart.
 */
package app.weather.catalog;

public enum ForecastVariable {
	
	SUPERFICIE_PRECIPITACION("sup", "pr"),
	SUPERFICIE_PRESION("sup", "ps"),
	SUPERFICIE_VIENTO("sup", "vi"),
	SUPERIFICE_NUBOSIDAD("sup", "nb"),
	SUPERFICIE_TEMPERATURA("sup", "tm"),
	HPA850_TEMP_GEO("850", ""),
	HPA500_TEMP_GEO("500", ""),
	HPA300_VIEN_GEO("300", "");
	
	private String level;
	private String code;
	
	private ForecastVariable(String level, String code) {
		this.level = level;
		this.code = code;
	}

	public String getLevel() {
		return level;
	}

	public String getCode() {
		return code;
	}
	
}
