/*
 * Reads a station data table from an HTML page into a RegionIndex: a title, the column names and,
 * for each row header, a list of cell values. SAX callbacks step through nested markers in turn: a
 * contenedor_central div, a notas_tabla div, a tabla_datos_sinpadd table, its thead and its tbody.
 * The closing table throws ParseStopException to end the parse. state and table are set only by
 * field initialisers, so each instance handles a single document.
 */
package app.weather.table;

import app.weather.model.RegionIndex;
import app.weather2.HtmlText;
import app.weather2.ParseStopException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class StationTableParser extends DefaultHandler {

    /**
     * States 1 to 3 locate the notes and the table, 4 waits for thead, 5 reads column names and 6
     * reads body rows.
     */
    private transient int state = 1;

    private transient StringBuilder textBuffer;

    private transient boolean capturing = false;
    private transient String currentHeader;

    private RegionIndex table = new RegionIndex();

    public RegionIndex getTable() {
        return table;
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (capturing) {
            textBuffer.append(new String(ch, start, length));
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws ParseStopException {
        switch (state) {
            case 3:
                // Each closing span restarts capture, so the title is the text after the last span
                // up to the point where the notes div closes.
                if ("span".equals(HtmlText.firstNonEmpty(localName, qName))) {
                    capturing = true;
                    textBuffer = new StringBuilder();
                } else if ("div".equals(HtmlText.firstNonEmpty(localName, qName))) {
                    capturing = false;
                    table.setTitle(cleanText(textBuffer.toString()));
                }
                break;
            case 5:
                // capturing is false for the th titled Estaciones, so that header adds no name.
                if ("th".equals(HtmlText.firstNonEmpty(localName, qName)) && capturing) {
                    capturing = false;
                    String name = cleanText(textBuffer.toString());
                    table.getNames().add(name);
                }
                break;
            case 6:
                if ("th".equals(HtmlText.firstNonEmpty(localName, qName))) {
                    capturing = false;
                    currentHeader = cleanText(textBuffer.toString());
                    // An empty row header becomes null, and td values are then dropped until the
                    // next non-empty th.
                    if (currentHeader.length() == 0) {
                        currentHeader = null;
                    }
                } else if ("td".equals(HtmlText.firstNonEmpty(localName, qName))) {
                    capturing = false;
                    if (currentHeader != null) {
                        // Rows that share a header append to one list, and the LinkedHashMap keeps
                        // headers in the order they were first seen.
                        if (!table.getGroups().containsKey(currentHeader)) {
                            table.getGroups().put(currentHeader, new ArrayList<String>());
                        }
                        String value = cleanText(textBuffer.toString());
                        table.getGroups().get(currentHeader).add(value);
                    }
                } else if ("table".equals(HtmlText.firstNonEmpty(localName, qName))) {
                    throw new ParseStopException();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        switch (state) {
            case 1:
                // Each marker is looked for only after the previous one has been found, so the
                // nesting order on the page must match.
                if (hasClass(localName, qName, attributes, "div", "contenedor_central")) {
                    state = 2;
                }
                break;
            case 2:
                if (hasClass(localName, qName, attributes, "div", "notas_tabla")) {
                    state = 3;
                }
                break;
            case 3:
                if (hasClass(localName, qName, attributes, "table", "tabla_datos_sinpadd")) {
                    state = 4;
                }
                break;
            case 4:
                if ("thead".equals(HtmlText.firstNonEmpty(localName, qName))) {
                    state = 5;
                    table.setNames(new ArrayList<String>());
                }
                break;
            case 5:
                if ("th".equals(HtmlText.firstNonEmpty(localName, qName))
                        && !"Estaciones".equals(attributes.getValue("title"))) {
                    capturing = true;
                    textBuffer = new StringBuilder();
                } else if ("tbody".equals(HtmlText.firstNonEmpty(localName, qName))) {
                    state = 6;
                    table.setGroups(new LinkedHashMap<String, List<String>>());
                }
                break;
            case 6:
                String qn = HtmlText.firstNonEmpty(localName, qName);
                if ("th".equals(qn) || "td".equals(qn)) {
                    capturing = true;
                    textBuffer = new StringBuilder();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Matches the class attribute by substring, so an element with several classes still matches,
     * as would a longer class name that contains clase.
     */
    private boolean hasClass(String localName, String qName, Attributes att, String element, String clase) {
        if (element.equals(HtmlText.firstNonEmpty(localName, qName))) {
            String cls = att.getValue("class");
            return (cls != null && cls.contains(clase));
        }
        return false;
    }

    private String cleanText(String s) {
        // String.trim removes only characters up to the space character, so char 160 is turned
        // into spaces first so that it gets trimmed as well.
        while (s.indexOf(160) >= 0) { // nbsp
            s = s.replace((char) 160, ' ');
        }
        return s.trim();
    }
}
