package app.forecast.bulletin;

import java.util.Date;
import java.util.List;

/**
 * Holds the caller's Date object and forecast list as given. Both are null until set.
 */
public class Bulletin {

	private Date date;
	private String source;
	private String note;
	private List<Forecast> forecasts;
	
	public void setDate(Date date) {
		this.date = date;
	}
	public Date getDate() {
		return date;
	}
	
	public String getSource() {
		return source;
	}
	public String getNote() {
		return note;
	}
	public void setSource(String source) {
		this.source = source;
	}
	public void setNote(String note) {
		this.note = note;
	}
	
	public List<Forecast> getForecasts() {
		return forecasts;
	}
	public void setForecasts(List<Forecast> forecasts) {
		this.forecasts = forecasts;
	}
	
}
