/*
 * Holds one bulletin: a date, the town and province it describes, and its list of forecasts, all
 * set and read through plain accessors.
 */
package app.forecast.bulletin;

import java.util.Date;
import java.util.List;

public class Bulletin {

	private Date date;
	private String townName;
	private String province;
	/**
	 * The list given to setForecasts is stored as it is, so later changes the caller makes to that
	 * list show here too.
	 */
	private List<Forecast> forecasts;
	
	public void setDate(Date date) {
		this.date = date;
	}
	public Date getDate() {
		return date;
	}
	
	public String getTownName() {
		return townName;
	}
	public String getProvince() {
		return province;
	}
	public void setTownName(String townName) {
		this.townName = townName;
	}
	public void setProvince(String province) {
		this.province = province;
	}
	
	public List<Forecast> getForecasts() {
		return forecasts;
	}
	public void setForecasts(List<Forecast> forecasts) {
		this.forecasts = forecasts;
	}
	
}
