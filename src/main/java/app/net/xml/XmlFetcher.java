/*
 * The contract for opening a URL as a stream and feeding that stream through a SAX handler.
 */
package app.net.xml;

import app.weather2.AemetParseException;

import java.io.InputStream;

import org.xml.sax.ContentHandler;

public interface XmlFetcher {
    public InputStream open(String url) throws AemetParseException;
    public void parse(InputStream is, ContentHandler handler) throws AemetParseException;
}
