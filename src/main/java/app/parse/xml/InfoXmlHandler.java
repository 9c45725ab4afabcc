/*
 * Builds one Reading from an XML document through SAX callbacks, tracking nesting with a state
 * value: 0 before info, 1 inside info, 2 inside a zona. Dates from inicio and fin become the
 * reading's start and end. Each zona adds its nombre and its texto contents to a description,
 * which becomes the reading's text when info closes. getInfo is read after parsing and stays null
 * if no info element appeared.
 */
package app.parse.xml;

import app.core.format.LocaleDateFormats;
import app.forecast.readings.Reading;
import app.weather2.HtmlText;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses an info XML document into a reading.
 * 
 */
public class InfoXmlHandler extends DefaultHandler {

	private transient int state;
	// inText is set at start, and clear at end so that it has a valid value
	// when calling characters
	private transient boolean inText;
	/**
	 * description gathers every zone in the document, while text holds only the element currently
	 * being read.
	 */
	private transient StringBuilder text, description;
	private Reading info;
	private final SimpleDateFormat dateFormat = LocaleDateFormats.createFormat("yyyy-MM-dd'T'HH:mm:ss");

	/**
	 * Parses the yyyy-MM-dd'T'HH:mm:ss form into epoch milliseconds; text that does not parse
	 * gives 0.
	 */
	private long parseDate(final String text) {
		long value = 0;
		try {
			value = this.dateFormat.parse(text).getTime();
		} catch (final ParseException e) {
			// unparseable dates are returned as 0
		}
		return value;
	}

	public void characters(final char ch[], final int start, final int length) {
		if (this.inText) {
			this.text.append(new String(ch, start, length));
		}
	}

	public void endElement(final String uri, final String localName, final String qName) {
		// This flag is cleared on every closing tag, so text outside inicio, fin and texto is
		// never buffered.
		this.inText = false;
		final String element = HtmlText.firstNonEmpty(localName, qName);
		if (this.state == 1) {
			if ("inicio".equals(element)) {
				this.info.setStart(parseDate(this.text.toString().trim()));
			} else if ("fin".equals(element)) {
				this.info.setEnd(parseDate(this.text.toString().trim()));
			} else if ("info".equals(element)) {
				this.info.setText(this.description.toString());
			}
		} else if (this.state == 2) {
			if ("texto".equals(element)) {
				// Several texto elements in one zona are appended with no separator between them.
				this.description.append(this.text.toString().trim());
			} else if ("zona".equals(element)) {
				this.state = 1;
			}
		}
	}

	public void startDocument() {
		this.state = 0;
		this.inText = false;
		this.description = new StringBuilder();
	}

	public void startElement(final String uri, final String localName, final String qName, final Attributes attrs) {
		final String element = HtmlText.firstNonEmpty(localName, qName);
		if ((this.state == 0) && ("info".equals(element))) {
			this.state = 1;
			this.info = new Reading();
		} else if (this.state == 1) {
			if ("inicio".equals(element) || "fin".equals(element)) {
				this.inText = true;
				this.text = new StringBuilder();
			} else if ("zona".equals(element)) {
				this.state = 2;
				// Zones are separated by a blank line, so zones A and B with texts x and y give
				// the description "A: x\n\nB: y".
				if (this.description.length() > 0) {
					this.description.append("\n\n");
				}
				final String name = attrs.getValue("nombre");
				this.description.append(name).append(": ");
			}
		} else if (this.state == 2) {
			if ("texto".equals(element)) {
				this.inText = true;
				this.text = new StringBuilder();
			}
		}
	}

	public Reading getInfo() {
		return this.info;
	}

}
