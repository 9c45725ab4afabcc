/*
 * Reads one station page in a single SAX pass. Text inside the div whose class is exactly
 * notas_tabla is buffered until a span with class geo, then parsed for the update time and
 * altitude. The abbr elements after that give the latitude and then the longitude. The first link
 * matching the CSV pattern is stored, and a ParseStopException then ends parsing. Callers read
 * getStationInfo and getCsvUrl after catching it.
 */
package app.weather.station;

import app.weather.model.Station;
import app.weather2.ParseStopException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Recupera la información actualizada de una estación concreta y la url del csv
 * exportable desde los últimos datos.
 */
public class StationInfoHandler extends DefaultHandler {

	private transient StringBuilder textBuffer;
	private transient int state;
	private Station station;
	private String csvUrl;

	public StationInfoHandler() { }

	private void parseStationInfo() {
		String info = normalizeSpaces(textBuffer.toString());

		// Text after "Actualizado: " up to "hora oficial" goes to the update time; the altitude
		// digits go to the altitude.
		Pattern updatedPattern = Pattern.compile("Actualizado: (.+) \\(?hora oficial\\)?");
		Matcher updatedMatcher = updatedPattern.matcher(info);
		// For "Actualizado: 10:00 (hora oficial)" group 1 is "10:00"; for "Altitud (m): 667" the
		// altitude is "667".
		if (updatedMatcher.find()) {
			station.setLastUpdate(updatedMatcher.group(1));
		}
		Pattern altitudePattern = Pattern.compile("Altitud \\(m\\.?\\): (\\d+)");
		Matcher altitudeMatcher = altitudePattern.matcher(info);
		if (altitudeMatcher.find()) {
			station.setAltitude(altitudeMatcher.group(1));
		}
	}

	public Station getStationInfo() {
		return station;
	}

	public String getCsvUrl() {
		return csvUrl;
	}

	@Override
	public void characters(char[] buf, int offset, int len) {
		// Text is buffered only between the notas_tabla div and the geo span, whatever elements
		// lie in between.
		if (state == 2) {
			textBuffer.append(new String(buf, offset, len));
		}
	}

	@Override
	public void startDocument() {
		state = 1;
		station = new Station();
	}

	@Override
	public void startElement(String uri, String local, String qName,
			Attributes attr) throws ParseStopException {

		if (state == 1) {
			if ("div".equals(orDefault(local, qName)) && "notas_tabla".equals(attr.getValue("class"))) {
				state = 2;
				textBuffer = new StringBuilder();
			}
		} else if (state == 2) {
			if ("span".equals(orDefault(local, qName)) && "geo".equals(attr.getValue("class"))) {
				state = 3;
				parseStationInfo();
			}
		} else if (state == 3) {
			if ("abbr".equals(orDefault(local, qName))) {
				if ("latitude".equals(attr.getValue("class"))) {
					if (attr.getValue("title") != null && attr.getValue("title").trim().length() > 0) {
						station.setLatitude(Double.parseDouble(attr.getValue("title")));
					}
				} else if ("longitude".equals(attr.getValue("class"))) {
					if (attr.getValue("title") != null && attr.getValue("title").trim().length() > 0) {
						station.setLongitude(Double.parseDouble(attr.getValue("title")));
					}
					// Only the longitude advances the state, so the latitude must come first; a
					// latitude abbr after the longitude is ignored.
					state = 4;
				}
			}
		} else if (state == 4) {
			if ("a".equals(orDefault(local, qName)) && isCsvUrl(attr.getValue("href"))) {
				throw new ParseStopException();
			}
		}
	}

	private boolean isCsvUrl(String url) {
		if (url == null) {
			return false;
		}
		// Needs text before /ultimosdatos, a .csv extension and a non-empty query string. A match
		// also stores the href in csvUrl as a side effect.
		Pattern csvPattern = Pattern.compile(".+/ultimosdatos.+\\.csv\\?.+");
		Matcher m = csvPattern.matcher(url);
		if (m.matches()) {
			csvUrl = url;
			return true;
		}
		return false;
	}

	private static String normalizeSpaces(String text) {
		while (text.indexOf((char) 160) > -1)
			text = text.replace((char) 160, ' ');
		text = text.trim();
		// Collapsing whitespace runs lets the single spaces in the info patterns match text that
		// was broken across lines.
		return text.replaceAll("\\s\\s+", " ");
	}

	private String orDefault(String s, String x) {
		return (s == null || s.length() == 0) ? x : s;
	}
}
