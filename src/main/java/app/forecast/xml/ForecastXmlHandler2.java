/*
 * Builds a Bulletin from a SAX stream of forecast XML, using boolean flags to track which element
 * is open and a shared StringBuilder to collect its text. Before the prediccion element, the
 * handler reads only elaborado, nombre and provincia into the bulletin header. After it, each dia
 * element becomes a Forecast. Most child elements attach an empty item or grid cell in
 * startElement, and the matching endElement fills it from the collected text or removes it.
 * Nesting flags for viento, temperatura, sens_termica and humedad_relativa decide which object a
 * maxima, minima, dato, velocidad or direccion element applies to.
 */
package app.forecast.xml;

import app.forecast.bulletin.Bulletin;
import app.forecast.bulletin.Cell;
import app.forecast.bulletin.Forecast;
import app.forecast.bulletin.ForecastItem;
import app.forecast.bulletin.Grid;
import app.forecast.bulletin.LabelMeasurement;
import app.forecast.bulletin.NumericMeasurement;
import app.core.format.LocaleDateFormats;
import app.weather2.HtmlText;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The handler holds per-parse state in its fields, so one instance should parse one document at a
 * time. startDocument must run before any element events, since endElement and startElement
 * dereference forecast without a null check.
 */
public class ForecastXmlHandler2 extends DefaultHandler {
	// ============================== Campos ================================
	private Bulletin forecast;
 
	/**
	 * inText gates characters(). The other flags record which enclosing element is open, and each
	 * is cleared when that element closes.
	 */
	private transient boolean inText;
	private transient boolean inForecast;
	private transient boolean inDay;
	private transient boolean inWind;
	private transient boolean inTemperature;
	private transient boolean inThermalSensation;
	private transient boolean inHumidity;
	/**
	 * Recreated at each element whose text is wanted, so text from an earlier element never leaks
	 * into the next one.
	 */
	private transient StringBuilder text;
	
	/**
	 * The day being built; it is created at the opening dia and added to the bulletin only at the
	 * closing dia.
	 */
	private transient Forecast day;

	/**
	 * Returns the bulletin from the most recent parse, or null if no document has started yet.
	 */
	public Bulletin getForecast() {
		return forecast;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// A SAX parser may split one text node over several calls, so chunks are appended rather
		// than assigned.
		if (inText) {
			text.append(new String(ch, start, length));
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (!inForecast) {
			if ("elaborado".equals(HtmlText.firstNonEmpty(localName, qName))) {
				inText = false;
				// The date text is trimmed and parsed against this pattern. On a ParseException,
				// the message goes to standard error and the bulletin date stays unset.
				final SimpleDateFormat format =
					LocaleDateFormats.createFormat("yyyy-MM-dd'T'HH:mm:ss");
				try {
					forecast.setDate(format.parse(text.toString().trim()));
				} catch (final ParseException ex) {
					System.err.println(ex.getMessage());
				}
			} else if ("nombre".equals(HtmlText.firstNonEmpty(localName, qName))) {
				inText = false;
				// The length test runs before trim, so whitespace-only text still sets an empty
				// town name.
				if (text.length() > 0) {
					forecast.setTownName(text.toString().trim());
				}
			} else if ("provincia".equals(HtmlText.firstNonEmpty(localName, qName))) {
				inText = false;
				if (text.length() > 0) {
					forecast.setProvince(text.toString().trim());
				}
			}
		} else {
			// Inside prediccion, the element name chooses the branch first. The open-group flags
			// are tested in between, so viento, temperature, sensation and humidity children are
			// caught before racha_max and uv_max are checked.
			if ("prob_precipitacion".equals(HtmlText.firstNonEmpty(localName, qName))) {
				inText = false;
				if (text.length() > 0) {
					// The item was added at the opening tag, so the last item is the one for this
					// element. Empty text removes it again, and an empty prob_precipitacion leaves
					// no entry.
					final ForecastItem item = day.getLastPrecipitationProbability();
					if (item != null) {
						item.setValue(text.toString().trim());
					}
				} else {
					day.removeLastPrecipitationProbability();
				}
			} else if ("cota_nieve_prov".equals(HtmlText.firstNonEmpty(localName, qName))) {
				inText = false;
				if (text.length() > 0) {
					final ForecastItem item = day.getLastSnowLevel();
					if (item != null) {
						item.setValue(text.toString().trim());
					}
				} else {
					day.removeLastSnowLevel();
				}
			} else if ("estado_cielo".equals(HtmlText.firstNonEmpty(localName, qName))) {
				inText = false;
				if (text.length() > 0) {
					final ForecastItem item = day.getLastTextItem();
					if (item != null) {
						item.setValue(text.toString().trim());
					}
				} else {
					day.removeLastTextItem();
				}
			} else if (inWind) {
				// Any element that closes while inWind clears inText, whether or not it is
				// velocidad or direccion.
				inText = false;
				if ("velocidad".equals(HtmlText.firstNonEmpty(localName, qName))) {
					if (text.length() > 0) {
						final int speed =
							HtmlText.parseIntOrZero(text.toString());
						// The last numeric item is the NumericMeasurement added at the opening
						// viento. The wind direction below is stored as the item's value without
						// trimming.
						final NumericMeasurement item =
							(NumericMeasurement) day.getLastNumericItem();
						if (item != null) {
							item.setSpeed(speed);
						}
					}
				} else if ("direccion".equals(HtmlText.firstNonEmpty(localName, qName))) {
					if (text.length() > 0) {
						final ForecastItem item = day.getLastNumericItem();
						if (item != null) {
							item.setValue(text.toString());
						}
					}
				} else if ("viento".equals(HtmlText.firstNonEmpty(localName, qName))) {
					// Only the closing viento leaves wind mode. Until then, a racha_max end would
					// be swallowed by this branch.
					inWind = false;
				}
			} else if ("racha_max".equals(HtmlText.firstNonEmpty(localName, qName))) {
				inText = false;
				if (text.length() > 0) {
					final ForecastItem item = day.getLastMaxGust();
					if (item != null) {
						item.setValue(text.toString().trim());
					}
				} else {
					day.removeLastMaxGust();
				}
			} else if (inTemperature) {
				inText = false;
				// Here maxima and minima parse their text through HtmlText.parseIntOrZero, while
				// dato keeps its text as a string on the last cell.
				if ("maxima".equals(HtmlText.firstNonEmpty(localName, qName))) {
					// Inside <temperatura>, maxima and minima set the temperature grid. If the day
					// has no temperature grid, nothing is recorded.
					if (text.length() > 0 && day.getTemperatureGrid() != null) {
						final int value =
							HtmlText.parseIntOrZero(text.toString());
						day.getTemperatureGrid().setMaximum(value);
					}
				} else if ("minima".equals(HtmlText.firstNonEmpty(localName, qName))) {
					if (text.length() > 0 && day.getTemperatureGrid() != null) {
						final int value =
							HtmlText.parseIntOrZero(text.toString());
						day.getTemperatureGrid().setMinimum(value);
					}
				} else if ("dato".equals(HtmlText.firstNonEmpty(localName, qName))) {
					if (text.length() > 0 && day.getTemperatureGrid() != null) {
						// The cell was appended by the opening dato, so getLastCell is the cell
						// whose hour came from that tag's hora attribute.
						final Cell cell = day.getTemperatureGrid().getLastCell();
						if (cell != null) {
							cell.setValue(text.toString());
						}
					}
				} else if ("temperatura".equals(HtmlText.firstNonEmpty(localName, qName))) {
					inTemperature = false;
				}
			} else if (inThermalSensation) {
				// Same steps as the temperature block, but applied to the thermal sensation grid.
				inText = false;
				if ("maxima".equals(HtmlText.firstNonEmpty(localName, qName))) {
					if (text.length() > 0 && day.getThermalSensationGrid() != null) {
						final int value =
							HtmlText.parseIntOrZero(text.toString());
						day.getThermalSensationGrid().setMaximum(value);
					}
				} else if ("minima".equals(HtmlText.firstNonEmpty(localName, qName))) {
					if (text.length() > 0 && day.getThermalSensationGrid() != null) {
						final int value =
							HtmlText.parseIntOrZero(text.toString());
						day.getThermalSensationGrid().setMinimum(value);
					}
				} else if ("dato".equals(HtmlText.firstNonEmpty(localName, qName))) {
					if (text.length() > 0 && day.getThermalSensationGrid() != null) {
						final Cell cell = day.getThermalSensationGrid().getLastCell();
						if (cell != null) {
							cell.setValue(text.toString());
						}
					}
				} else if ("sens_termica".equals(HtmlText.firstNonEmpty(localName, qName))) {
					inThermalSensation = false;
				}
			} else if (inHumidity) {
				// Same steps as the temperature block, but applied to the humidity grid.
				inText = false;
				if ("maxima".equals(HtmlText.firstNonEmpty(localName, qName))) {
					if (text.length() > 0 && day.getHumidityGrid() != null) {
						final int value =
							HtmlText.parseIntOrZero(text.toString());
						day.getHumidityGrid().setMaximum(value);
					}
				} else if ("minima".equals(HtmlText.firstNonEmpty(localName, qName))) {
					if (text.length() > 0 && day.getHumidityGrid() != null) {
						final int value =
							HtmlText.parseIntOrZero(text.toString());
						day.getHumidityGrid().setMinimum(value);
					}
				} else if ("dato".equals(HtmlText.firstNonEmpty(localName, qName))) {
					if (text.length() > 0 && day.getHumidityGrid() != null) {
						final Cell cell = day.getHumidityGrid().getLastCell();
						if (cell != null) {
							cell.setValue(text.toString());
						}
					}
				} else if ("humedad_relativa".equals(HtmlText.firstNonEmpty(localName, qName))) {
					inHumidity = false;
				}
			} else if ("uv_max".equals(HtmlText.firstNonEmpty(localName, qName))) {
				inText = false;
				// Unlike the other items, the UV maximum is set even when empty, and it is not
				// trimmed.
				day.setMaxUvIndex(text.toString());
			} else if ("dia".equals(HtmlText.firstNonEmpty(localName, qName))) {
				// The list normally exists already, because the opening prediccion creates it. The
				// check covers a dia closing before any list was made.
				if (forecast.getForecasts() == null) {
					forecast.setForecasts(new ArrayList<Forecast>());
				}
				forecast.getForecasts().add(day);
				// Clearing inDay lets the next dia start a fresh Forecast, since startElement
				// ignores a dia while inDay is set.
				inDay = false;
			}
		}
	}

	@Override
	public void startDocument() {
		// The bulletin and the state flags are reset here.
		forecast = new Bulletin();
		// text and day are not reset, but each is recreated before use by the next matching
		// element.
		inText = false;
		inForecast = false;
		inDay = false;
		inWind = false;
		inTemperature = false;
		inThermalSensation = false;
		inHumidity = false;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		if (!inForecast) {
			if ("elaborado".equals(HtmlText.firstNonEmpty(localName, qName))) {
				inText = true;
				text = new StringBuilder();
			} else if ("nombre".equals(HtmlText.firstNonEmpty(localName, qName))) {
				inText = true;
				text = new StringBuilder();
			} else if ("provincia".equals(HtmlText.firstNonEmpty(localName, qName))) {
				inText = true;
				text = new StringBuilder();
			} else if ("prediccion".equals(HtmlText.firstNonEmpty(localName, qName))) {
				// Any forecasts already set on the bulletin are replaced by an empty list here.
				inForecast = true;
				forecast.setForecasts(new ArrayList<Forecast>());
			}
		} else {
			// A dia is recognised only when no day is open, so a nested dia is not treated as a
			// new day.
			if (!inDay && "dia".equals(HtmlText.firstNonEmpty(localName, qName))) {
				day = new Forecast();
				// The fecha attribute becomes the day's title.
				day.setTitle(HtmlText.getAttrOrEmpty(attributes, "fecha"));
				inDay = true;
			} else if (inDay) {
				if ("prob_precipitacion".equals(HtmlText.firstNonEmpty(localName, qName))) {
					final String period = HtmlText.getAttrOrEmpty(attributes, "periodo");
					final ForecastItem item = new ForecastItem();
					item.setPeriod(period);
					// The item is attached before its text is read, so endElement can fill it or
					// remove it through getLastPrecipitationProbability.
					day.addPrecipitationProbability(item);
					inText = true;
					text = new StringBuilder();
				} else if ("cota_nieve_prov".equals(HtmlText.firstNonEmpty(localName, qName))) {
					final String period = HtmlText.getAttrOrEmpty(attributes, "periodo");
					final ForecastItem item = new ForecastItem();
					item.setPeriod(period);
					// Snow level, max gust and sky state follow the same attach-now,
					// fill-or-remove-at-close pattern as precipitation probability.
					day.addSnowLevel(item);
					inText = true;
					text = new StringBuilder();
				} else if ("estado_cielo".equals(HtmlText.firstNonEmpty(localName, qName))) {
					final String period = HtmlText.getAttrOrEmpty(attributes, "periodo");
					// Sky state also keeps its descripcion attribute as the label, so the label
					// survives even when the element text is empty.
					final String label = HtmlText.getAttrOrEmpty(attributes, "descripcion");
					final LabelMeasurement item = new LabelMeasurement();
					item.setPeriod(period);
					item.setLabel(label);
					day.addTextItem(item);
					inText = true;
					text = new StringBuilder();
				} else if ("viento".equals(HtmlText.firstNonEmpty(localName, qName))) {
					final String period = HtmlText.getAttrOrEmpty(attributes, "periodo");
					final NumericMeasurement item = new NumericMeasurement();
					item.setPeriod(period);
					// The wind item has no text of its own. Its velocidad and direccion children
					// fill the speed and value at their closing tags.
					day.addNumericItem(item);
					inWind = true;
				} else if (inWind && ("direccion".equals(HtmlText.firstNonEmpty(localName, qName)) ||
									  "velocidad".equals(HtmlText.firstNonEmpty(localName, qName)))) {
					inText = true;
					text = new StringBuilder();
				} else if ("racha_max".equals(HtmlText.firstNonEmpty(localName, qName))) {
					final String period = HtmlText.getAttrOrEmpty(attributes, "periodo");
					final ForecastItem item = new ForecastItem();
					item.setPeriod(period);
					day.addMaxGust(item);
					inText = true;
					text = new StringBuilder();
				} else if ("temperatura".equals(HtmlText.firstNonEmpty(localName, qName))) {
					// Temperature values go into the day's temperature grid. Each later dato cell
					// attaches to this grid.
					day.setTemperatureGrid(new Grid());
					inTemperature = true;
				} else if (inTemperature){
					if ("maxima".equals(HtmlText.firstNonEmpty(localName, qName)) ||
							"minima".equals(HtmlText.firstNonEmpty(localName, qName))) {
						inText = true;
						text = new StringBuilder();
					} else if ("dato".equals(HtmlText.firstNonEmpty(localName, qName))) {
						// If the hora attribute cannot be parsed as an int, the hour stays 0. For
						// example, hora="x" gives a cell at hour 0.
						int hour = 0;
						try {
							hour = Integer.parseInt(HtmlText.getAttrOrNull(attributes, "hora"));
						} catch (final Exception ex) {
							// Just ignore.
						}
						final Cell cell = new Cell();
						cell.setHour(hour);
						// The null check only matters if the grid was cleared. Otherwise the grid
						// set at the opening temperatura always exists here.
						if (day.getTemperatureGrid() != null) {
							day.getTemperatureGrid().addCell(cell);
						}
						inText = true;
						text = new StringBuilder();
					} 
				} else if ("sens_termica".equals(HtmlText.firstNonEmpty(localName, qName))) {
					// Thermal-sensation values go into the day's thermal sensation grid.
					day.setThermalSensationGrid(new Grid());
					inThermalSensation = true;
				} else if (inThermalSensation){
					if ("maxima".equals(HtmlText.firstNonEmpty(localName, qName)) ||
							"minima".equals(HtmlText.firstNonEmpty(localName, qName))) {
						inText = true;
						text = new StringBuilder();
					} else if ("dato".equals(HtmlText.firstNonEmpty(localName, qName))) {
						// Parsed the same way as temperature cells; a hora that is not an int
						// gives hour 0.
						int hour = 0;
						try {
							hour = Integer.parseInt(HtmlText.getAttrOrNull(attributes, "hora"));
						} catch (final Exception ex) {
							// Just ignore.
						}
						final Cell cell = new Cell();
						cell.setHour(hour);
						if (day.getThermalSensationGrid() != null) {
							day.getThermalSensationGrid().addCell(cell);
						}
						inText = true;
						text = new StringBuilder();
					} 
				} else if ("humedad_relativa".equals(HtmlText.firstNonEmpty(localName, qName))) {
					// Relative-humidity values go into the day's humidity grid.
					day.setHumidityGrid(new Grid());
					inHumidity = true;
				} else if (inHumidity){
					if ("maxima".equals(HtmlText.firstNonEmpty(localName, qName)) ||
							"minima".equals(HtmlText.firstNonEmpty(localName, qName))) {
						inText = true;
						text = new StringBuilder();
					} else if ("dato".equals(HtmlText.firstNonEmpty(localName, qName))) {
						// Parsed the same way as temperature cells; a hora that is not an int
						// gives hour 0.
						int hour = 0;
						try {
							hour = Integer.parseInt(HtmlText.getAttrOrNull(attributes, "hora"));
						} catch (final Exception ex) {
							// Just ignore.
						}
						final Cell cell = new Cell();
						cell.setHour(hour);
						if (day.getHumidityGrid() != null) {
							day.getHumidityGrid().addCell(cell);
						}
						inText = true;
						text = new StringBuilder();
					} 
				} else if ("uv_max".equals(HtmlText.firstNonEmpty(localName, qName))) {
					// No item is created for uv_max; its raw text is stored on the day at the
					// closing tag.
					inText = true;
					text = new StringBuilder();
				}
			}
		}
	}
}
