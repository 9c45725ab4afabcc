/*
 * Pairs each of two vertical levels with a level code and a file code; for example
 * SUPERFICIE_PRESION has sup and c1x0.
 */
package app.weather.catalog;

public enum VerticalLevel {

	SUPERFICIE_PRESION("sup", "c1x0"),
	HPA500_TEMPERATURA_GEOPOTENCIAL("500", "czx5");
	
	private String levelCode;
	private String fileCode;
	
	private VerticalLevel(String level, String fileCode) {
		this.levelCode = level;
		this.fileCode = fileCode;
	}
	
	public String getLevelCode() {
		return levelCode;
	}
	
	public String getFileCode() {
		return fileCode;
	}
	
}
