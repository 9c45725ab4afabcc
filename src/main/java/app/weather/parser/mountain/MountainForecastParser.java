/*
 * SAX handler that builds at most one Panel per parse. The first seccion creates the Panel with
 * three empty lists, and each seccion's nombre sets the flag that routes the apartado elements
 * after it. Text is buffered only while inText is set: from an apartado's start to its end, and
 * inside a lugar for each child element. Call getResult only after the parse has ended, because
 * the Panel is filled as elements close.
 */
package app.weather.parser.mountain;

import app.forecast.bulletin.ForecastText;
import app.forecast.bulletin.Marker2;
import app.forecast.bulletin.Panel;
import app.weather2.HtmlText;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a mountain forecast XML (xml/montana/yyyyMMdd_predmmon_id.xml) into a Panel. Each
 * seccion holds apartado elements (attribute cabecera, text body): those of a seccion whose nombre
 * holds "atmosfera" are the free-atmosphere layers, the others the forecast layers. Each lugar
 * (children nombre, altitud, minima, stminima, maxima, stmaxima) is a thermal-sensation row. The
 * result is null when the document has no seccion.
 */
public class MountainForecastParser extends DefaultHandler {

	private Panel result;

	/**
	 * Set by the latest seccion and read each time an apartado ends.
	 */
	private transient boolean atmosphere;
	private transient boolean inText;
	private transient StringBuilder text;
	private transient ForecastText layer;
	private transient Marker2 marker;

	public Panel getResult() {
		return result;
	}

	@Override
	public void startDocument() {
		// Resets the result and the current layer and row, so one handler can parse several
		// documents.
		result = null;
		inText = false;
		marker = null;
		layer = null;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (inText) {
			text.append(ch, start, length);
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		String element = HtmlText.firstNonEmpty(localName, qName);
		if ("seccion".equals(element)) {
			// Later sections reuse the same Panel, so apartado and lugar elements before the first
			// seccion are ignored.
			if (result == null) {
				result = new Panel();
				result.setPrimaryLayers(new ArrayList<ForecastText>());
				result.setSecondaryLayers(new ArrayList<ForecastText>());
				result.setMarkers(new ArrayList<Marker2>());
			}
			String name = attributes.getValue("nombre");
			atmosphere = name != null && name.toLowerCase().contains("atmosfera");
		} else if (result != null && "apartado".equals(element)) {
			layer = new ForecastText();
			layer.setHeader(HtmlText.getAttrOrNull(attributes, "cabecera"));
			startText();
		} else if (result != null && "lugar".equals(element)) {
			marker = new Marker2();
		} else if (marker != null) {
			startText();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String element = HtmlText.firstNonEmpty(localName, qName);
		if (layer != null && "apartado".equals(element)) {
			inText = false;
			layer.setText(HtmlText.normalize(text.toString(), true));
			if (atmosphere) {
				result.getSecondaryLayers().add(layer);
			} else {
				result.getPrimaryLayers().add(layer);
			}
			layer = null;
		} else if (marker != null) {
			inText = false;
			String value = text == null ? null : HtmlText.clean(text.toString());
			if ("lugar".equals(element)) {
				// The row is added when lugar closes, so a row with missing children is still
				// listed, those fields left null.
				result.getMarkers().add(marker);
				marker = null;
			} else if ("nombre".equals(element)) {
				marker.setName(value);
			} else if ("altitud".equals(element)) {
				marker.setAltitude(value);
			} else if ("minima".equals(element)) {
				marker.setMinimum(value);
			} else if ("stminima".equals(element)) {
				marker.setMinimumThermalSensation(value);
			} else if ("maxima".equals(element)) {
				marker.setMaximum(value);
			} else if ("stmaxima".equals(element)) {
				marker.setMaximumThermalSensation(value);
			}
		}
	}

	/**
	 * Replaces the buffer, dropping text gathered for the previous element.
	 */
	private void startText() {
		inText = true;
		text = new StringBuilder();
	}
}
