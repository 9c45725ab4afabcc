/*
 * Fetches a URL over HTTP and runs the body through a lenient SAX parser, wrapping failures in
 * AemetParseException. Callers open a stream first and pass it to parse, which closes it when
 * done. One lazily created OkHttpClient is reused across requests.
 */
package app.net.xml;

import app.weather2.AemetParseException;
import app.weather2.ParseStopException;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class HttpXmlFetcher implements XmlFetcher {
    
    private OkHttpClient client;
    
    private OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }
    
    @Override
    public InputStream open(final String url) throws AemetParseException {
        try {
            Request request = new Request.Builder().url(url).build();
            Response response = getClient().newCall(request).execute();
            if (!response.isSuccessful()) {
                // The body is closed here because the caller never receives it on this path; the
                // status code then becomes the IOException text.
                response.body().close();
                throw new IOException("HTTP " + response.code());
            }
            return response.body().byteStream();
        } catch (Exception e) {
            // Every failure, including the HTTP status one above, surfaces with a message naming
            // only the URL.
            throw new AemetParseException("Error connecting "+url);
        }
    }
    
    @Override
    public void parse(InputStream is, ContentHandler handler) throws AemetParseException {
        if (is == null) {
            return;
        }
        
        try {
            InputSource source = new InputSource(is);
            // The bytes are decoded as ISO-8859-1.
            source.setEncoding("ISO-8859-1");
            
            // TagSoup parses malformed markup that a strict XML parser would reject. Each parse
            // gets its own reader, because loaders call this from several threads at once.
            XMLReader reader = XMLReaderFactory.createXMLReader("org.ccil.cowan.tagsoup.Parser");
            reader.setContentHandler(handler);
            // A handler can throw ParseStopException to end parsing early; it is treated as normal
            // completion.
            reader.parse(source);
        } catch (ParseStopException ignored) {
        } catch (Exception e) {
            throw new AemetParseException(e);
        } catch (Error e) {
            throw new AemetParseException(e.getMessage());
        } finally {
            try {
                is.close();
            } catch (IOException ignored) { }
        }
    }
}
