/*
 * Describes a span from one long value to another, along with a list of Series entries; from and
 * to default to 0, and nothing checks their order.
 */
package app.forecast.readings;

import java.util.List;

public class Period {

	private long from;
	private long to;
	private List<Series> entries;
	
	public List<Series> getEntries() {
		return entries;
	}

	public long getFrom() {
		return from;
	}
	
	public long getTo() {
		return to;
	}

	public void setTo(long to) {
		this.to = to;
	}

	public void setFrom(long from) {
		this.from = from;
	}

	public void setEntries(List<Series> entries) {
		this.entries = entries;
	}
	
}
