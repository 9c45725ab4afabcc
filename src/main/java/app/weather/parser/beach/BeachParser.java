package app.weather.parser.beach;

import app.forecast.xml.ElementHandler;
import app.forecast.xml.IconListHandler;
import app.weather2.CellCollector;
import app.weather2.CellValue;
import app.weather2.HtmlText;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a beach forecast page (playas/code) into a Result for BeachBuilder: the heading
 * "h2.titulo" as "Beach (Town)", the "notas_tabla" text, and the rows of the "tabla_datos" tables.
 * The first th of a row is its label; the other cells are its values, the img alt texts when the
 * row has images, else the td texts, each with its colspan. A row without td is the days' header
 * and is kept under DAYS.
 */
public class BeachParser extends DefaultHandler {

	public static final String DAYS = "DIAS";

	/**
	 * What the page holds, as read. rows maps each upper-cased label (HtmlText.toUpperAlnum) to its
	 * cells, in page order.
	 */
	public static class Result {
		public String name;
		public String zone;
		public String updated;
		public final Map<String, List<CellValue>> rows = new LinkedHashMap<String, List<CellValue>>();
	}

	private Result result;

	private transient int textTarget;
	private transient StringBuilder text;
	private transient boolean inTable;
	private transient CellCollector headers;
	private transient CellCollector values;
	private transient IconListHandler icons;

	private static final int NONE = 0;
	private static final int TITLE = 1;
	private static final int NOTES = 2;

	public Result getResult() {
		return result;
	}

	@Override
	public void startDocument() {
		result = new Result();
		textTarget = NONE;
		inTable = false;
		headers = null;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (textTarget != NONE) {
			text.append(ch, start, length);
		}
		for (ElementHandler handler : rowHandlers()) {
			handler.characters(ch, start, length);
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		String element = HtmlText.firstNonEmpty(localName, qName);
		String cls = attributes.getValue("class");
		if ("h2".equals(element) && cls != null && cls.contains("titulo") && result.name == null) {
			textTarget = TITLE;
			text = new StringBuilder();
		} else if ("div".equals(element) && cls != null && cls.contains("notas_tabla") && result.updated == null) {
			textTarget = NOTES;
			text = new StringBuilder();
		} else if ("table".equals(element)) {
			inTable = cls != null && cls.contains("tabla_datos");
		} else if (inTable && "tr".equals(element)) {
			headers = new CellCollector("th");
			values = new CellCollector("td");
			icons = new IconListHandler();
		}
		for (ElementHandler handler : rowHandlers()) {
			handler.startElement(uri, localName, qName, attributes);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String element = HtmlText.firstNonEmpty(localName, qName);
		for (ElementHandler handler : rowHandlers()) {
			handler.endElement(uri, localName, qName);
		}
		if (textTarget == TITLE && "h2".equals(element)) {
			textTarget = NONE;
			String title = HtmlText.clean(text.toString());
			int open = title.lastIndexOf(" (");
			if (open > 0 && title.endsWith(")")) {
				result.name = title.substring(0, open);
				result.zone = title.substring(open + 2, title.length() - 1);
			} else {
				result.name = title;
			}
		} else if (textTarget == NOTES && "div".equals(element)) {
			textTarget = NONE;
			String notes = HtmlText.clean(text.toString());
			if (notes.startsWith("Actualizado:")) {
				notes = notes.substring("Actualizado:".length()).trim();
			}
			result.updated = notes;
		} else if ("table".equals(element)) {
			inTable = false;
		} else if (headers != null && "tr".equals(element)) {
			List<CellValue> cells;
			String key;
			List<CellValue> ths = headers.getEntries();
			if (values.getEntries().isEmpty()) {
				// the first th is the label column
				cells = ths.subList(Math.min(1, ths.size()), ths.size());
				key = DAYS;
			} else {
				cells = icons.getEntries().isEmpty() ? values.getEntries() : icons.getEntries();
				key = ths.isEmpty() ? "" : HtmlText.toUpperAlnum(ths.get(0).getValue()).trim();
			}
			result.rows.put(key, cells);
			headers = null;
		}
	}

	private ElementHandler[] rowHandlers() {
		return headers == null ? new ElementHandler[0] : new ElementHandler[] {headers, values, icons};
	}
}
