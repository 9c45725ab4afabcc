/*
 * Declares the SAX-style callbacks an element handler receives, plus getEntries, which returns the
 * CellValue list the handler has collected.
 */
package app.forecast.xml;

import app.weather2.CellValue;

import java.util.List;

import org.xml.sax.Attributes;

public interface ElementHandler {

    List<CellValue> getEntries();

    void characters(char[] ch, int start, int length);

    void endElement(String uri, String localName, String qName);

    void startElement(String uri, String localName, String qName, Attributes attributes);
}
