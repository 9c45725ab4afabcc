package app.weather2;

import org.xml.sax.SAXException;

/**
 * Se lanza para detener el parseo del documento aemet una vez obtenidos los datos.
 */
public class ParseStopException extends SAXException {
	/**
	 * A SAXException, so handler callbacks can throw it to end parsing early.
	 */
	private static final long serialVersionUID = 8929546939206327359L;
}
