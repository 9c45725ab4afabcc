package app.weather2;

import java.util.HashSet;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Captura los links cuyo href empieza por un prefijo y termina por un sufijo dados,
 * deteniendo el parseo al alcanzar el número indicado de links.
 */
public class LinkCollector extends DefaultHandler {

	private final String suffix;
	private final String prefix;
	private final int limit;
	/**
	 * A set, so a repeated href is stored once and does not count toward the limit.
	 */
	private Set<String> links;

	public LinkCollector(String prefix, String suffix) {
		this(prefix, suffix, 1);
	}

	public LinkCollector(String prefix, String suffix, int limit) {
		this.prefix = prefix;
		this.suffix = suffix;
		this.limit = limit;
		this.links = new HashSet<String>(limit);
	}

	public String getFirstLink() {
		// With a limit above one, HashSet order makes this an arbitrary element of the set.
		return links.isEmpty() ? null : links.iterator().next();
	}

	public Set<String> getLinks() {
		return links;
	}

	@Override
	public void startElement(String uri, String local,
			String qName, Attributes attributes) throws ParseStopException {
		if ("a".equals(HtmlText.firstNonEmpty(local, qName))) {
			String url = attributes.getValue("href");
			if (url != null && url.startsWith(prefix) && url.endsWith(suffix)) {
				links.add(url);
				// Stops the parse when the limit-th distinct link is found.
				if (links.size() == limit)
					throw new ParseStopException();
			}
		}
	}
}
