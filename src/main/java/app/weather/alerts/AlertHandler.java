/*
 * Collects weather alerts per province from an HTML alerts table through a SAX state machine. It
 * enters the table whose class contains tabla_datos_avisos, then its tbody. Inside the tbody, each
 * community header th sets the current community, and each province th opens a ForecastArea that
 * is filled from its link and from the alert divs that follow. The end of a row returns to the
 * tbody state, so the next header or province can be read. Areas accumulate in the ForecastReport
 * created by startDocument and read through getResult. A header starting with the no-alerts
 * message ends parsing by throwing ParseStopException, which the caller must catch.
 */
package app.weather.alerts;

import app.weather.model.ForecastArea;
import app.weather.model.ForecastReport;
import app.weather.model.WeatherDetail;
import app.weather2.ParseStopException;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Recoge los avisos meteorológicos por provincia de la tabla de avisos.
 */
public class AlertHandler extends DefaultHandler {

	private static final String RIESGO_PREFIX = "Riesgo. ".toUpperCase();
	private static final String RIESGO_IMPORTANTE_PREFIX = "Riesgo Importante. ".toUpperCase();
	private static final String RIESGO_EXTREMO_PREFIX = "Riesgo Extremo. ".toUpperCase();

	/**
	 * Each row pairs an uppercased title prefix with the risk label stored on the alert. The
	 * prefixes differ right after RIESGO, so "RIESGO. " cannot match a title starting with one of
	 * the longer prefixes, and at most one row matches.
	 */
	private static final String[][] LEVEL_TABLE = {
		{RIESGO_EXTREMO_PREFIX, "Riesgo Extremo"},
		{RIESGO_IMPORTANTE_PREFIX, "Riesgo Importante"},
		{RIESGO_PREFIX, "Riesgo"}
	};

	private ForecastReport result;
	/**
	 * Parser position: 1 before the table, 2 inside it, 3 in its tbody, 4 in a community header, 6
	 * in a province header, 7 after the province link, 8 inside the alert container.
	 */
	private transient int state = 1;
	private transient boolean capturing = false;
	private transient StringBuilder textBuffer;
	private transient String currentText;
	private transient ForecastArea currentArea;

	/**
	 * Returns null for a null title or one without a known prefix. The risk level carries the
	 * level label and the phenomenon carries the rest of the title.
	 */
	private WeatherDetail toAlertItem(String title) {
		WeatherDetail alert = null;
		if (title != null) {
			for (String[] level: LEVEL_TABLE) {
				// The prefix match ignores case, but the phenomenon is cut from the original
				// title, so its case is kept; e.g. "Riesgo. Lluvias" gives level "Riesgo" and
				// phenomenon "Lluvias" (substring from index 8).
				if (title.toUpperCase().startsWith(level[0])) {
					alert = new WeatherDetail();
					alert.setRiskLevel(level[1]);
					if (title.length() > level[0].length()) {
						alert.setPhenomenon(title.substring(level[0].length()));
					} else {
						alert.setPhenomenon("");
					}
				}
			}
		}
		return alert;
	}

	public AlertHandler() {
	}

	/**
	 * No-break spaces (char 160) become plain spaces before trimming, because String.trim only
	 * strips characters up to U+0020.
	 */
	private String normalizeSpaces(String text) {
		while (text.indexOf((char) 160) >= 0) {
			text = text.replace((char) 160, ' ');
		}
		return text.trim();
	}

	public ForecastReport getResult() {
		return result;
	}

	@Override
	public void characters(char[] buf, int offset, int len) {
		if (capturing) {
			textBuffer.append(new String(buf, offset, len));
		}
	}

	@Override
	public void endElement(String uri, String local, String qName) throws ParseStopException {
		if (state == 4 && "th".equals(orDefault(local, qName))) {
			state = 3; // volver al estado anterior
			capturing = false;
			// The header text stays in currentText, so every province link read after it inherits
			// it as its community.
			currentText = normalizeSpaces(textBuffer.toString());
			if (currentText.startsWith("No hay avisos meteorológicos.")) {
				throw new ParseStopException(); // no continuar parseando
			}
		} else if (state == 6 && "a".equals(orDefault(local, qName))) {
			capturing = false;
			currentArea.setProvince(normalizeSpaces(textBuffer.toString()));
			state = 7;
		} else if ((state == 7 || state == 8) && "tr".equals(orDefault(local, qName))) {
			state = 3; // volver al estado previo de la tabla
		}
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		result = new ForecastReport();
		result.setAreas(new ArrayList<ForecastArea>());
	}

	@Override
	public void startElement(String uri, String local, String qName,
			Attributes attr) {
		if (state == 1 && "table".equals(orDefault(local, qName)) &&
				attr.getValue("class") != null && attr.getValue("class").contains("tabla_datos_avisos")) {
			state = 2;
		} else if (state == 2 && "tbody".equals(orDefault(local, qName))) {
			state = 3;
		} else if (state == 3 && "th".equals(orDefault(local, qName)) &&
				attr.getValue("class") != null && attr.getValue("class").contains("cabecera_ccaa")) {
			state = 4;
			capturing = true;
			textBuffer = new StringBuilder();
		} else if (state == 3 && "th".equals(orDefault(local, qName)) &&
				"provincia".equals(attr.getValue("id"))) {
			state = 6;
		} else if (state == 6 && "a".equals(orDefault(local, qName))) {
			currentArea = new ForecastArea();
			// The community is the most recent header text; it stays null if a province appears
			// before any header.
			currentArea.setCommunity(currentText);
			currentArea.setDetailUrl("http://www.aemet.es/" + attr.getValue("href"));
			currentArea.setDetails(new ArrayList<WeatherDetail>());
			result.getAreas().add(currentArea);
			capturing = true;
			textBuffer = new StringBuilder();
		} else if (state == 7 && "div".equals(orDefault(local, qName)) &&
				attr.getValue("class") != null && attr.getValue("class").contains("avisos_elementos")) {
			state = 8;
		} else if (state == 8 && "div".equals(orDefault(local, qName))) {
			// Every div inside the container is tested; a div without a title, or with an unknown
			// prefix, adds nothing.
			WeatherDetail alert = toAlertItem(attr.getValue("title"));
			if (alert != null) {
				currentArea.getDetails().add(alert);
			}
		}
	}

	private String orDefault(String s, String x) {
		return (s == null || s.length() == 0) ? x : s;
	}
}
