package app.forecast.readings;

/**
 * A named subzone of a marine forecast zone and its text.
 */
public class AlertSubzone {

	private String name;
	private String text;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

}
