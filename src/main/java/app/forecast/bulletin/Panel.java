/*
 * Groups a snow text, a visibility flag and three lists: primary and secondary layers of
 * ForecastText and a list of Marker2 values. Every field is set and read through plain accessors
 * with no checks, and the lists are stored as passed.
 */
package app.forecast.bulletin;

import java.util.List;

public class Panel {

	private String snowText;
	/**
	 * Defaults to false, so a new panel reads as not visible until setVisible(true) is called.
	 */
	private boolean visible;
	
	private List<ForecastText> primaryLayers;
	private List<ForecastText> secondaryLayers;
	private List<Marker2> markers;
	
	public List<ForecastText> getSecondaryLayers() {
		return secondaryLayers;
	}
	public void setPrimaryLayers(List<ForecastText> primaryLayers) {
		this.primaryLayers = primaryLayers;
	}
	public List<ForecastText> getPrimaryLayers() {
		return primaryLayers;
	}
	public List<Marker2> getMarkers() {
		return markers;
	}
	public boolean isVisible() {
		return visible;
	}
	
	public void setSecondaryLayers(List<ForecastText> secondaryLayers) {
		this.secondaryLayers = secondaryLayers;
	}
	public String getSnowText() {
		return snowText;
	}
	
	public void setMarkers(List<Marker2> markers) {
		this.markers = markers;
	}
	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	
	public void setSnowText(String snowText) {
		this.snowText = snowText;
	}
	
}
