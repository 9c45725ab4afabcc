/*
 * Holds a named text with a start and an end stored as long values. Each field is set separately
 * through plain accessors; start and end default to 0 and are not checked against each other.
 */
package app.forecast.readings;

public class Reading {

	private String name;
	
	private long start;
	
	private long end;
	
	private String text;
	
	
	public String getName() {
		return name;
	}
	
	public String getText() {
		return text;
	}

	public long getStart() {
		return start;
	}

	public long getEnd() {
		return end;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setStart(long start) {
		this.start = start;
	}

	public void setEnd(long end) {
		this.end = end;
	}

	public void setText(String text) {
		this.text = text;
	}
	
}
