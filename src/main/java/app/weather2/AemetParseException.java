/*
 * Checked exception carrying either a text message or a wrapped cause exception.
 */
package app.weather2;

public class AemetParseException extends Exception {

	private static final long serialVersionUID = -6741657467127834584L;

	public AemetParseException(String message) {
		super(message);
	}

	public AemetParseException(Exception ex) {
		super(ex);
	}

}
