/*
 * Gives ElementHandler implementations no-op characters and endElement callbacks, so a subclass
 * need only supply startElement and getEntries.
 */
package app.forecast.xml;

public abstract class AbstractElementHandler implements ElementHandler {

    @Override
    public void characters(char[] ch, int start, int length) {
        // default implementation
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        // default implementation
    }
}
