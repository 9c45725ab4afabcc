package app.parse.html;

import app.weather2.HtmlText;
import app.weather2.ParseStopException;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * ContentHandler that looks for the first image whose src attribute starts with the given prefix and stops
 * parsing as soon as it is found.
 * 
 */
public class ImageUrlFinder extends DefaultHandler {
	private String suffix;
	private final String prefix;

	/**
	 * Creates a handler that searches for URLs that start with prefix.
	 * 
	 * @param prefix prefix to search for
	 */
	public ImageUrlFinder(final String prefix) {
		this.prefix = prefix;
	}

	/**
	 * Returns the part of the found image URL that follows prefix.
	 * 
	 * @return suffix to prefix, or null if no image matched
	 */
	public String getSuffix() {
		return suffix;
	}

	/**
	 * Reacts to opening tag events.
	 */
	public void startElement(String uri, String localName, String qName, Attributes attrs) throws ParseStopException {
		// localName can be empty when the parser is not namespace-aware, so the tag name falls
		// back to qName.
		String element = HtmlText.firstNonEmpty(localName, qName);
		if ("img".equals(element)) {
			String src = attrs.getValue("src");
			if (src != null) {
				if (src.startsWith(this.prefix)) {
					// Example: prefix "/img/" and src "/img/a.png" give suffix "a.png".
					this.suffix = src.substring(this.prefix.length());
					// Aborts the whole parse at the first match, so later images never replace
					// suffix.
					throw new ParseStopException();
				}
			}
		}
	}

}
