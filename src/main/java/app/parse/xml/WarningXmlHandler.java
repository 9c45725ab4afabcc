/*
 * Turns a marine warning XML document into a MarineForecast through SAX callbacks, using a state
 * value that records which top-level element is open. Each aviso, situacion and tendencia fills a
 * fresh Reading with a name, start, end and text, which is stored on the forecast when its element
 * closes. A prediccion fills a Period whose entries are zones, and each zone holds subzones with
 * their own text. startElement opens text capture and creates objects, endElement stores the
 * captured text, and getForecast returns the result after parsing.
 */
package app.parse.xml;

import app.core.format.LocaleDateFormats;
import app.forecast.readings.AlertSubzone;
import app.forecast.readings.Period;
import app.forecast.readings.Reading;
import app.forecast.readings.Series;
import app.weather.model.MarineForecast;
import app.weather2.HtmlText;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses a warning XML document.
 * 
 */
public class WarningXmlHandler extends DefaultHandler {

	/**
	 * 0 at top level, 1 inside aviso, 2 inside situacion or tendencia, 3 inside prediccion, 4
	 * inside a subzona.
	 */
	private transient int state;
	// inText is set at start, and clear at end so that it has a valid value
	// when calling characters
	private transient boolean inText;
	private transient StringBuilder text;
	/**
	 * The Reading being filled for the current aviso, situacion or tendencia; it is replaced each
	 * time one of them opens.
	 */
	private transient Reading warning;
	/**
	 * The Series for the zona currently open in the prediction; its values list receives the
	 * subzones.
	 */
	private transient Series zone;
	private transient AlertSubzone subZone;
	private MarineForecast forecast;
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
		// In state 2 the name of the closing element, not the state, decides whether the reading
		// becomes the situation or the trend.
		if ((this.state == 1) || (this.state == 2) || (this.state == 5)) {
			this.inText = false;
			final String element = HtmlText.firstNonEmpty(localName, qName);
			if ("inicio".equals(element)) {
				this.warning.setStart(parseDate(this.text.toString().trim()));
			} else if ("fin".equals(element)) {
				this.warning.setEnd(parseDate(this.text.toString().trim()));
			} else if ("texto".equals(element)) {
				this.warning.setText(this.text.toString().trim());
			} else if ("aviso".equals(element)) {
				this.state = 0;
				this.forecast.setWarning(this.warning);
			} else if ("situacion".equals(element)) {
				this.state = 0;
				this.forecast.setSituation(this.warning);
			} else if ("tendencia".equals(element)) {
				this.state = 0;
				this.forecast.setTrend(this.warning);
			}
		} else if (this.state == 3) {
			this.inText = false;
			final String element = HtmlText.firstNonEmpty(localName, qName);
			if ("inicio".equals(element)) {
				this.forecast.getPrediction().setFrom(parseDate(this.text.toString().trim()));
			} else if ("fin".equals(element)) {
				this.forecast.getPrediction().setTo(parseDate(this.text.toString().trim()));
			} else if ("texto".equals(element)) {
				// A texto directly inside a zona, outside any subzona, becomes a subzone named
				// after the zone itself.
				final AlertSubzone subZone = new AlertSubzone();
				subZone.setName(this.zone.getLabel());
				subZone.setText(this.text.toString().trim());
				this.zone.getValues().add(subZone);
			} else if ("zona".equals(element)) {
				// The zone is added to the prediction only when it closes, after its subzones and
				// texts.
				this.forecast.getPrediction().getEntries().add(this.zone);
			} else if ("prediccion".equals(element)) {
				this.state = 0;
			}
		} else if (this.state == 4) {
			this.inText = false;
			final String element = HtmlText.firstNonEmpty(localName, qName);
			if ("texto".equals(element)) {
				this.subZone.setText(this.text.toString().trim());
			} else if ("subzona".equals(element)) {
				this.state = 3;
				// The subzone is added only when it closes, so a zone's values keep document
				// order: for zona Z holding subzona S with texto t followed by a texto u, the
				// values become S with text t and then Z with text u.
				this.zone.getValues().add(this.subZone);
			}
		}
	}

	public void startDocument() {
		this.state = 0;
		this.inText = false;
		// A new forecast for each document; its prediction stays unset unless a prediccion element
		// appears.
		this.forecast = new MarineForecast();
	}

	public void startElement(final String uri, final String localName, final String qName, final Attributes attrs) {
		final String element = HtmlText.firstNonEmpty(localName, qName);
		// These openers are recognised only at top level, so nested elements with the same names
		// do not start a new reading.
		if ((this.state == 0) && ("aviso".equals(element))) {
			this.state = 1;
			this.warning = new Reading();
			this.warning.setName(attrs.getValue("nombre"));
		} else if ((this.state == 0) && ("situacion".equals(element))) {
			this.state = 2;
			this.warning = new Reading();
			this.warning.setName(attrs.getValue("nombre"));
		} else if ((this.state == 0) && ("tendencia".equals(element))) {
			// tendencia shares state 2 with situacion, and endElement tells them apart by name.
			this.state = 2;
			this.warning = new Reading();
			this.warning.setName(attrs.getValue("nombre"));
		} else if ((this.state == 0) && ("prediccion".equals(element))) {
			this.state = 3;
			// The prediction and its entry list exist before any zona can add to them.
			this.forecast.setPrediction(new Period());
			this.forecast.getPrediction().setEntries(new ArrayList<Series>());
		} else if ((this.state == 1) || (this.state == 2) || (this.state == 5)) {
			// Each capture starts with an empty buffer, so text from an earlier element is never
			// mixed in.
			if ("inicio".equals(element) || "fin".equals(element) || "texto".equals(element)) {
				this.inText = true;
				this.text = new StringBuilder();
			}
		} else if (this.state == 3) {
			if ("inicio".equals(element) || "fin".equals(element) || "texto".equals(element)) {
				this.inText = true;
				this.text = new StringBuilder();
			} else if ("zona".equals(element)) {
				this.zone = new Series();
				this.zone.setLabel(attrs.getValue("nombre"));
				this.zone.setValues(new ArrayList<AlertSubzone>());
			} else if ("subzona".equals(element)) {
				// Entering a subzona switches to state 4, so its texto goes to the subzone instead
				// of becoming a zone-level entry.
				this.state = 4;
				this.subZone = new AlertSubzone();
				this.subZone.setName(attrs.getValue("nombre"));
			}
		} else if (this.state == 4) {
			if ("texto".equals(element)) {
				this.inText = true;
				this.text = new StringBuilder();
			}
		}
	}

	/**
	 * Returns the forecast built from the last parsed document, or null before any document has
	 * started.
	 */
	public MarineForecast getForecast() {
		return this.forecast;
	}

}
