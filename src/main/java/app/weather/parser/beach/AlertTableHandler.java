package app.weather.parser.beach;

import app.weather.model.ProvinceIndex;
import app.weather2.HtmlText;

import java.util.LinkedHashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a province's beach page (playas?p=code): the province map image, the first img whose src
 * holds "/playas/", and the rows of the "tabla_datos" tables, one town a row. The row's th is the
 * town and each link to "/prediccion/playas/code" in it is a beach, its text the name and the last
 * path part the code. The result keeps the page's order.
 */
public class AlertTableHandler extends DefaultHandler {

	private static final String SITE = "http://www.aemet.es/";

	private ProvinceIndex result;

	private transient boolean inTable;
	private transient boolean inTown;
	private transient boolean inLink;
	private transient StringBuilder text;
	private transient String town;
	private transient String code;

	public ProvinceIndex getResult() {
		return result;
	}

	@Override
	public void startDocument() {
		result = new ProvinceIndex();
		result.setIndex(new LinkedHashMap<String, Map<String, String>>());
		inTable = false;
		inTown = false;
		inLink = false;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (inTown || inLink) {
			text.append(ch, start, length);
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		String element = HtmlText.firstNonEmpty(localName, qName);
		if ("img".equals(element) && result.getProvince() == null) {
			String src = attributes.getValue("src");
			if (src != null && src.contains("/playas/")) {
				result.setProvince(src.startsWith("http") ? src : SITE + (src.startsWith("/") ? src.substring(1) : src));
			}
		} else if ("table".equals(element)) {
			String cls = attributes.getValue("class");
			inTable = cls != null && cls.contains("tabla_datos");
		} else if (inTable && "tr".equals(element)) {
			town = null;
		} else if (inTable && "th".equals(element)) {
			inTown = true;
			text = new StringBuilder();
		} else if (inTable && "a".equals(element)) {
			String href = attributes.getValue("href");
			if (town != null && href != null && href.contains("/prediccion/playas/")) {
				code = href.substring(href.lastIndexOf('/') + 1);
				inLink = true;
				text = new StringBuilder();
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String element = HtmlText.firstNonEmpty(localName, qName);
		if ("table".equals(element)) {
			inTable = false;
		} else if (inTown && "th".equals(element)) {
			inTown = false;
			town = HtmlText.clean(text.toString());
		} else if (inLink && "a".equals(element)) {
			inLink = false;
			Map<String, String> beaches = result.getIndex().get(town);
			if (beaches == null) {
				beaches = new LinkedHashMap<String, String>();
				result.getIndex().put(town, beaches);
			}
			beaches.put(HtmlText.clean(text.toString()), code);
		}
	}
}
