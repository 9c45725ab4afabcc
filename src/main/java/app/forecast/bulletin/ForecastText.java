package app.forecast.bulletin;

/**
 * A section of a text forecast: its header and its text.
 */
public class ForecastText {

	private String header;
	private String text;

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

}
