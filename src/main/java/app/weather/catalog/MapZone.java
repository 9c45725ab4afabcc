/*
 * Gives each of two map zones a region code, read through the public regionCode field.
 */
package app.weather.catalog;

public enum MapZone {

	PENINSULA("Península y Baleares", "gp", "penyb"),
	CANARIAS("Canarias", "gc", "can");
	
	public final String regionCode;
	
	MapZone(String name, String mapCode, String regionCode) {
		this.regionCode = regionCode;
	}
	
}
