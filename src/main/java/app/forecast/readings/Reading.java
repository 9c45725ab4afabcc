package app.forecast.readings;

/**
 * Plain holder for one named reading. Fields stay null or 0 until set, and nothing here checks
 * units or ranges.
 */
public class Reading {

	private String name;
	
	private long timestamp;
	
	private long duration;
	
	private String unit;
	
	
	public String getName() {
		return name;
	}
	
	public String getUnit() {
		return unit;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public long getDuration() {
		return duration;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}
	
}
