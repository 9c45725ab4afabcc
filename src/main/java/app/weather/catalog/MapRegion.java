/*
 * Gives each of the two map regions a map code and a layer code, read through getters; for example
 * CANARIAS has coo and q.
 */
package app.weather.catalog;

public enum MapRegion {

	PENINSULA("Península", "pybal", "w"),
	CANARIAS("Canarias", "coo", "q");
	
	private String mapCode;
	
	private String layerCode;
	
	MapRegion(String name, String mapCode, String layerCode) {
		this.mapCode = mapCode;
		this.layerCode = layerCode;
	}

	public String getMapCode() {
		return mapCode;
	}

	public String getLayerCode() {
		return layerCode;
	}
	
}
