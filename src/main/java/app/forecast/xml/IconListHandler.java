/*
 * Collects one CellValue per img element, pairing its alt text with the colspan parsed from the
 * most recently opened td.
 */
package app.forecast.xml;

import app.weather2.CellValue;
import app.weather2.HtmlText;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class IconListHandler extends AbstractElementHandler {

    private List<CellValue> icons;
    private transient int colspan;

    {
        icons = new ArrayList<CellValue>();
    }

    @Override
    public List<CellValue> getEntries() {
        return icons;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if ("td".equals(HtmlText.firstNonEmpty(localName, qName))) {
            // The colspan is kept until the next td opens, so every img in the same cell shares
            // it.
            colspan = HtmlText.parseColspan(attributes.getValue("colspan"));
        } else if ("img".equals(HtmlText.firstNonEmpty(localName, qName))) {
            icons.add(new CellValue(attributes.getValue("alt"), colspan));
        }
    }
}
