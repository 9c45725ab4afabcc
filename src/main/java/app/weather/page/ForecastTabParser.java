/*
 * Extracts the text forecast for one tab of a forecast page as a TextPrediction. SAX callbacks
 * walk a state machine: find the tab container div, capture the day label of the link whose w=
 * digit equals tabIndex, wait for an h3 reading PREDICCIÓN, then gather the paragraphs of the
 * following div. Parsing is cut short with ParseStopException when that div closes or when the
 * page says no information is available; in the second case the result is left null. startDocument
 * resets the state, so an instance can be reused, with setTabIndex choosing another tab.
 */
package app.weather.page;

import app.forecast.radiation.StringPair;
import app.weather.model.DayUtils;
import app.weather.model.TextPrediction;
import app.weather2.HtmlText;
import app.weather2.ParseStopException;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class ForecastTabParser extends DefaultHandler {

    private transient StringBuilder textBuffer;
    /**
     * 0 while looking for the tab container, 1 inside it, 2 after the chosen tab link, 3 after the
     * prediction header, 4 once stopped.
     */
    private transient int state;
    private transient boolean capturing;

    private transient int tabIndex;

    private TextPrediction result;

    public ForecastTabParser(int tabIndex) {
        this.tabIndex = tabIndex;
    }

    private static boolean isWordChar(String s) {
        // Java's \w covers only ASCII letters, digits and underscore, so the accented lowercase
        // vowels and ñ are listed so that they count as word characters.
        return s.matches("[\\w\u00E1\u00E9\u00ED\u00F3\u00FA\u00F1]");
    }

    private static boolean isPrediccionHeader(String s) {
        // All whitespace is removed before a case-insensitive match, so spacing or line breaks
        // inside the heading do not matter.
        return "PREDICCI\u00D3N".equalsIgnoreCase(s.replaceAll("\\s", ""));
    }

    private static boolean isNoDataMessage(String s) {
        return "Informaci\u00f3n no disponible.".equalsIgnoreCase(s.trim());
    }

    private static String normalizeText(String s) {
        // Collapses whitespace to single spaces and lowercases the text, then capitalises the
        // first word character at the start and after each period, e.g. HOY  NUBES. viento flojo
        // becomes Hoy nubes. Viento flojo.
        String clean = s.replaceAll("\\s\\s+", " ").replaceAll("\\s", " ").trim().toLowerCase();
        StringBuilder result = new StringBuilder();
        boolean capitalize = true;
        for (int i = 0, len = clean.length(); i < len; i++) {
            if (isWordChar(clean.substring(i, i + 1))) {
                if (capitalize) {
                    result.append(clean.substring(i, i + 1).toUpperCase());
                    capitalize = false;
                } else {
                    result.append(clean.substring(i, i + 1));
                }
            } else if (".".equals(clean.substring(i, i + 1))) {
                result.append(clean.substring(i, i + 1));
                capitalize = true;
            } else {
                result.append(clean.substring(i, i + 1));
            }
        }
        return result.toString();
    }

    private static int parseWValue(String href) {
        // Returns the single digit after the first w=, e.g. ?w=3 gives 3 and w=12 gives 1; a href
        // without w=, or with it at index 0, gives 0, so a tabIndex of 0 also matches such links.
        int wIndex = href.indexOf("w=");
        if (wIndex > 0 && href.length() > wIndex + 2) {
            return Integer.parseInt(href.substring(wIndex + 2, wIndex + 3));
        }
        return 0;
    }

    public void setTabIndex(int index) {
        this.tabIndex = index;
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // Text is buffered only in states 1 to 3 while capturing; state 0 and the stopped state
        // discard it.
        if (state == 1 && capturing) {
            textBuffer.append(new String(ch, start, length));
        } else if (state == 2 && capturing) {
            textBuffer.append(new String(ch, start, length));
        } else if (state == 3 && capturing) {
            textBuffer.append(new String(ch, start, length));
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws ParseStopException {
        switch (state) {
            case 1:
                // Only the link chosen in startElement sets capturing, so other links in the
                // container do not end state 1.
                if ("a".equals(HtmlText.firstNonEmpty(localName, qName)) && capturing) {
                    state = 2;
                    result.setDay(parseEntry(textBuffer.toString()));
                    textBuffer = new StringBuilder();
                    capturing = false;
                }
                break;
            case 2:
                if ("h3".equals(HtmlText.firstNonEmpty(localName, qName))) {
                    // Other h3 headings are ignored and their text is discarded, which leaves the
                    // parser in state 2.
                    if (isPrediccionHeader(textBuffer.toString())) {
                        state = 3;
                    } else if (isNoDataMessage(textBuffer.toString())) {
                        state = 4;
                        // With result cleared, getResult returns null for a tab that has no
                        // forecast text.
                        result = null;
                        throw new ParseStopException();
                    }
                    capturing = false;
                    textBuffer = new StringBuilder();
                }
                break;
            case 3:
                // The first closing div ends both the forecast block and the whole parse.
                if ("div".equals(HtmlText.firstNonEmpty(localName, qName))) {
                    state = 4;
                    throw new ParseStopException();
                }
                if ("p".equals(HtmlText.firstNonEmpty(localName, qName))) {
                    // Blank paragraphs are skipped, and the buffer is reset after each p so that
                    // every paragraph becomes a separate prediction.
                    if (textBuffer.toString().replaceAll("\\s\\s+", " ").trim().length() > 0) {
                        result.addPrediction(normalizeText(textBuffer.toString()));
                    }
                    textBuffer = new StringBuilder();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void startDocument() {
        state = 0;
        textBuffer = new StringBuilder();
        capturing = false;
        result = new TextPrediction();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        switch (state) {
            case 0:
                if ("div".equals(HtmlText.firstNonEmpty(localName, qName))
                        && "contenedor_pestanhas".equals(attributes.getValue("class"))) {
                    state = 1;
                }
                break;
            case 1:
                if ("a".equals(HtmlText.firstNonEmpty(localName, qName))
                        && parseWValue(attributes.getValue("href")) == tabIndex) {
                    capturing = true;
                }
                break;
            case 2:
                if ("h3".equals(HtmlText.firstNonEmpty(localName, qName))) {
                    capturing = true;
                }
                break;
            case 3:
                // In state 3, text is buffered only after a div has opened following the header.
                if ("div".equals(HtmlText.firstNonEmpty(localName, qName))) {
                    capturing = true;
                }
                break;
            default:
                break;
        }
    }

    public TextPrediction getResult() {
        return result;
    }

    private StringPair parseEntry(String raw) {
        // Example: Lunes   12 becomes Lunes 12 and is looked up with weekday prefix lun and month
        // day 12; text without an inner space is returned as itself with an empty second part.
        String clean = raw.replaceAll("\\s\\s+", " ").trim();
        int spaceIndex = clean.indexOf(' ');
        if (spaceIndex > 0) {
            String weekDay = clean.substring(0, 3);
            String monthDay = clean.substring(spaceIndex + 1);
            return DayUtils.findWeekdayByPrefix(weekDay.toLowerCase(), monthDay);
        }
        return new StringPair(clean, "");
    }
}
