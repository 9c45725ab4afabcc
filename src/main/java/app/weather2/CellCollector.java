/*
 * Collects the text and colspan of every element with the given name, such as td or th, during a
 * SAX pass. Each start of such an element resets the text buffer and reads its colspan. Each end
 * appends a CellValue with the cleaned text to the list returned by getEntries, in document order.
 */
package app.weather2;

import app.forecast.xml.AbstractElementHandler;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * Captura el contenido y el valor del atributo colspan de diferentes celdas
 * que puede tener un elemento dado(td, th).
 */
public class CellCollector extends AbstractElementHandler {

	private List<CellValue> cells;

	private transient boolean collecting = false;

	private transient StringBuilder text;
	private transient String targetName;
	private transient String alternateName;
	private transient int colspan;

	public CellCollector(String elementName) {
		this.cells = new ArrayList<CellValue>();
		this.text = new StringBuilder();
		this.targetName = elementName;
		this.alternateName = elementName;
	}

	@Override
	public void characters(char[] ch, int start, int limit) {
		if (collecting) {
			text.append(new String(ch, start, limit));
		}
	}

	@Override
	public List<CellValue> getEntries() {
		return cells;
	}

	@Override
	public void startElement(String uri, String localName,
			String qName, Attributes attr) {
		if (targetName.equals(HtmlText.firstNonEmpty(localName, qName)) ||
				alternateName.equals(HtmlText.firstNonEmpty(localName, qName))) {
			collecting = true;
			text = new StringBuilder();
			// A missing, empty or non-numeric colspan counts as one column.
			colspan = HtmlText.parseColspan(attr.getValue("colspan"));
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (targetName.equals(HtmlText.firstNonEmpty(localName, qName)) ||
				alternateName.equals(HtmlText.firstNonEmpty(localName, qName))) {
			// Cleaning turns no-break spaces into spaces, trims the text and collapses whitespace
			// runs to one space.
			cells.add(new CellValue(HtmlText.clean(text.toString()), colspan));
		}
	}
}
