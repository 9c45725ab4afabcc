/*
 * Static helpers for cleaning text, reading attributes and parsing numbers in the SAX handlers.
 */
package app.weather2;

import org.xml.sax.Attributes;

/**
 * Funciones estáticas de utilidad para el análisis de textos.
 */
public class HtmlText {

	public static String clean(String text) {
		return normalize(text, false);
	}

	public static int parseIntOrZero(String text) {
		return parseIntOr(text, 0);
	}

	public static int parseIntOr(String str, int value) {
		try { return Integer.parseInt(str); } catch (Exception e) { return value; }
	}

	/**
	 * No-break spaces become plain spaces before trim, which would not strip them, and carriage
	 * returns are dropped. With keepNewlines, "a \n  b" becomes "a \nb"; without it, any run of
	 * two or more whitespace characters becomes one space, giving "a b".
	 */
	public static String normalize(String text, boolean keepNewlines) {
		while (text.indexOf((char) 160) > -1) {
			text = text.replace((char) 160, ' ');
		}
		// eliminar espacios al principio y final
		text = text.trim().replaceAll("\r", "");

		return keepNewlines ?
				text.replaceAll("\\n\\s+", "\n").replaceAll("[ ][ ]+", " ") :
					text.replaceAll("\\s\\s+", " ");
	}

	public static String getAttrOrNull(Attributes attr, String name) {
		return attr != null ? attr.getValue(name) : null;
	}

	public static String getAttrOrEmpty(Attributes attr, String name) {
		String value = attr.getValue(name);
		return value == null ? "" : value;
	}

	public static String toUpperAlnum(String str) {
		// Keeps only ASCII letters, the listed accented vowels, ñ and spaces, so digits and
		// punctuation are removed before uppercasing.
		return str.replaceAll("[^A-Za-zÁÉÍÓÚÑáéíóúñ ]", "").toUpperCase();
	}

	public static String firstNonEmpty(String name, String nameNS) {
		if (name != null && name.length() != 0) return name;
		else return nameNS;
	}

	public static int parseColspan(String colspan) {
		int colnum = 1;
		if (colspan != null && colspan.length() != 0) {
			try { colnum = Integer.parseInt(colspan); }
			catch (NumberFormatException e) { }
		}
		return colnum;
	}
}
