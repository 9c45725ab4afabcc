package app.weather.parser.mountain;

import app.weather2.HtmlText;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the snow text of a mountain area (xml/montana/p18tid.xml): the texto elements, joined by a
 * blank line. The result is null when there is none.
 */
public class MountainTextParser extends DefaultHandler {

	private String result;

	private transient boolean inText;
	private transient StringBuilder text;

	public String getResult() {
		return result;
	}

	@Override
	public void startDocument() {
		result = null;
		inText = false;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (inText) {
			text.append(ch, start, length);
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		if ("texto".equals(HtmlText.firstNonEmpty(localName, qName))) {
			inText = true;
			text = new StringBuilder();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (inText && "texto".equals(HtmlText.firstNonEmpty(localName, qName))) {
			inText = false;
			String value = HtmlText.normalize(text.toString(), true);
			if (value.length() > 0) {
				result = result == null ? value : result + "\n\n" + value;
			}
		}
	}
}
