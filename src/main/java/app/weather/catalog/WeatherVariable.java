/*
 * Gives each of seven weather variables a two-letter short code and a four-character image code;
 * for example VIENTO maps to vi and avx0.
 */
package app.weather.catalog;

public enum WeatherVariable {

	TEMPERATURA("tm", "atx0"),
	PRECIPITACION("pr", "asx0"),
	PRESION("ps", "a1x0"),
	VIENTO("vi", "avx0"),
	NUBOSIDAD("nb", "anx0"),
	RACHA("ra", "arx0"),
	DESCARGAS_ELECTRICAS("de", "adx0");
	
	private String shortCode;
	
	private String imageCode;
	
	WeatherVariable(String shortCode, String imageCode) {
		this.shortCode = shortCode;
		this.imageCode = imageCode;
	}

	public String getShortCode() {
		return shortCode;
	}

	public String getImageCode() {
		return imageCode;
	}
	
}
