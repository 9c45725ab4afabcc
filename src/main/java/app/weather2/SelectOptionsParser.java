/*
 * Reads the options of one select element, found by exact id, into a map from visible option text
 * to value attribute, kept in document order. State 0 seeks the select, 1 is inside it, and 2 is
 * inside an option being captured. The select's end stops parsing with ParseStopException, which
 * callers must catch.
 */
package app.weather2;

import java.util.LinkedHashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Recibe un elemento <code>select</code> para recuperar los datos
 * para establecer como valor y como opción visible en el <code>option</code>
 * asociado.
 */
public class SelectOptionsParser extends DefaultHandler {

	private final String selectId;
	private transient int state;
	private transient final StringBuilder text;
	private transient String currentValue;

	private Map<String, String> options;

	public SelectOptionsParser(String selectId) {
		this.selectId = selectId;
		this.text = new StringBuilder();
	}

	public Map<String, String> getOptions() {
		return options;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (state == 2) {
			text.append(new String(ch, start, length));
		}
	}

	@Override
	public void endElement(String uri, String localName,
			String qName) throws ParseStopException {
		switch (state) {
		case 1:
			if ("select".equals(HtmlText.firstNonEmpty(localName, qName))) {
				state = 3;
				throw new ParseStopException();
			}
			break;
		case 2:
			if ("option".equals(HtmlText.firstNonEmpty(localName, qName))) {
				state = 1;
				// The raw, untrimmed text is the key; a repeated text replaces the earlier value
				// but keeps its first position.
				options.put(text.toString(), currentValue);
			}
			break;
		}
	}

	@Override
	public void startDocument() {
		options = new LinkedHashMap<String, String>();
		state = 0;
	}

	@Override
	public void startElement(String uri, String localName,
			String qName, Attributes attributes) {
		switch (state) {
		default:
			if ("select".equals(HtmlText.firstNonEmpty(localName, qName))) {
				if (selectId.equals(attributes.getValue("id"))) {
					state = 1;
				}
			}
			break;
		case 1:
			String value = attributes.getValue("value");
			if ("option".equals(HtmlText.firstNonEmpty(localName, qName))) {
				// Options with a missing, empty or "0" value are not captured, so their text is
				// never stored.
				if (value != null && value.length() > 0 && !value.equals("0")) {
					currentValue = value;
					text.delete(0, text.length());
					state = 2;
				}
			}
			break;
		}
	}
}
