/*
 * Gives each radar region an image name and the name of the image used when no data is available;
 * for example PENINSULA uses _r79g.gif and r79g_nodisp.gif.
 */
package app.weather.catalog;

public enum RadarImage {

	PENINSULA("Península", "_r79g.gif", "r79g_nodisp.gif"),
	CANARIAS("Canarias", "_r78g.gif", "r78g_nodisp.gif");
	
	private String imageName;
	
	private String noDataImageName;
	
	RadarImage(String name, String imageName, String noDataImageName) {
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
