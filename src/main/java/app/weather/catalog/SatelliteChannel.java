/*
 * Gives each of three satellite channels an image name and a no-data image name. INFRARROJA uses
 * .gif files while VISIBLE and MASAS_AIRE use .jpg, so a caller cannot assume one file type.
 */
package app.weather.catalog;

public enum SatelliteChannel {

	INFRARROJA("Infrarroja", "_s93g.gif", "s93g_nodisp.gif"),
	VISIBLE("Visible", "_s92g.jpg", "s92g_nodisp.jpg"),
	MASAS_AIRE("Masas de Aire", "_s91g.jpg", "s91g_nodisp.jpg");
	
	private String imageName;
	
	private String noDataImageName;
	
	
	SatelliteChannel(String name, String imageName, String noDataImageName) {
		this.imageName = imageName;
		this.noDataImageName = noDataImageName;
	}

	public String getImageName() {
		return imageName;
	}

	public String getNoDataImageName() {
		return noDataImageName;
	}
	
}
