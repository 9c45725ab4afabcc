/*
 * Collects timestamps and image URLs from an HTML page during SAX parsing, then pairs them into
 * entries. startElement opens text capture for anchors whose id starts with enlace1_boton (an
 * HH:MM time) or enlace2_boton (a day and month abbreviation), characters buffers their text, and
 * endElement parses it. A day-month link becomes a date only if a valid time link closed before
 * it. Images come from img data-src attributes that match pathPrefix, and parsing ends early at
 * the div with id animacion.
 */
package app.parse.html;

import app.weather2.HtmlText;
import app.weather2.ParseStopException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses pages that list dated entries with their images.
 * 
 */
public class DatePageHandler extends DefaultHandler {
	/**
	 * The position in this array is the Calendar.MONTH value, so "ene" maps to 0 and "dic" to 11;
	 * matching ignores case.
	 */
	private static final String[] MONTHS = new String[] { "ene", "feb", "mar", "abr", "may", "jun", "jul", "ago",
			"sep", "oct", "nov", "dic" };
	/**
	 * 0 outside a tracked link, 1 inside a time link, 2 inside a day-month link.
	 */
	private int state;
	private boolean inLink;
	private StringBuilder text;
	/**
	 * Hour and minute from the most recent time link, or null if it did not parse; each following
	 * day-month link reuses it.
	 */
	private int[] time;
	/**
	 * Month of the previous accepted date, or -1 before the first one; endElement uses it to
	 * detect a year rollover.
	 */
	private int lastMonth = -1;

	private final String urlPrefix;
	private final String pathPrefix;

	private List<Date> dates;
	private List<String> images;
	/**
	 * Starts at the current moment, so the first date takes the current year.
	 */
	private Calendar calendar;

	private Pattern dayMonthPattern;
	private Pattern timePattern;

	/**
	 * Represents an entry in the page.
	 * 
	 */
	public static class Entry {
		public final Date date;
		public String image;

		public Entry(final Date date, final String image) {
			this.date = date;
			this.image = image;
		}
	}

	/**
	 * Creates a date page handler.
	 * 
	 * @param urlPrefix http prefix of the site
	 * @param pathPrefix path prefix for the images path
	 */
	public DatePageHandler(final String urlPrefix, final String pathPrefix) {
		this.urlPrefix = urlPrefix;
		this.pathPrefix = pathPrefix;
		this.dates = new ArrayList<Date>();
		this.images = new ArrayList<String>();

		this.calendar = GregorianCalendar.getInstance();
		// Seconds are set to zero once here, and endElement never changes them.
		this.calendar.set(Calendar.SECOND, 0);

		// Matches text such as "5 dic.", giving day 5 and month text "dic"; the trailing dot is
		// optional.
		this.dayMonthPattern = Pattern.compile("(\\d\\d?)\\s+([\\w]{3})\\.?");
		// Requires exactly two digits on each side: "09:30" matches but "9:30" does not.
		this.timePattern = Pattern.compile("(\\d\\d):(\\d\\d)");
	}

	/**
	 * Returns {hour, minute}, or null when the whole text is not in HH:MM form; the values are not
	 * range-checked.
	 */
	private int[] parseTime(String text) {
		int[] result = null;
		if (text != null) {
			Matcher match = this.timePattern.matcher(text);
			if (match.matches()) {
				result = new int[2];
				result[0] = Integer.parseInt(match.group(1));
				result[1] = Integer.parseInt(match.group(2));
			}
		}
		return result;
	}

	/**
	 * Returns {day, month index}; a three-letter word that matches the pattern but not a known
	 * month becomes month 0 through monthIndex.
	 */
	private int[] parseDayMonth(String text) {
		int[] result = null;
		if (text != null) {
			Matcher match = this.dayMonthPattern.matcher(text);
			if (match.matches()) {
				result = new int[2];
				result[0] = Integer.parseInt(match.group(1));
				result[1] = monthIndex(match.group(2));
			}
		}
		return result;
	}

	private int monthIndex(String month) {
		for (int i = 0; i < MONTHS.length; i++) {
			if (MONTHS[i].equalsIgnoreCase(month)) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Removes one leading slash from data-src so the pathPrefix comparison ignores it; a missing
	 * attribute becomes the empty string.
	 */
	private String stripSlash(String path) {
		if (path == null) {
			return "";
		} else if (path.startsWith("/")) {
			return path.substring(1);
		} else {
			return path;
		}
	}

	/**
	 * Images are paired with dates by position only when both lists have the same size; otherwise
	 * every entry gets a null image, so 3 dates and 2 images give 3 entries without images.
	 */
	public List<Entry> getEntries() {
		List<Entry> entries = new ArrayList<Entry>(this.dates.size());
		Iterator<String> images = null;
		if (this.images.size() == this.dates.size()) {
			images = this.images.iterator();
		}
		for (Date date : this.dates) {
			entries.add(new Entry(date, images != null ? images.next() : null));
		}
		return entries;
	}

	/**
	 * Collects text content.
	 */
	public void characters(char ch[], int start, int length) {
		// SAX may deliver one text node in several chunks, so the text is appended rather than
		// replaced.
		if (this.inLink) {
			this.text.append(new String(ch, start, length));
		}
	}

	public void endElement(String uri, String localName, String qName) {
		String element = HtmlText.firstNonEmpty(localName, qName);
		if ("a".equals(element)) {
			if (this.state == 1) {
				this.inLink = false;
				this.state = 0;
				// The result is stored even when it is null, so later day-month links are skipped
				// until another valid time arrives.
				this.time = parseTime(text.toString().trim());
			} else if (this.state == 2) {
				this.inLink = false;
				this.state = 0;
				int[] dayMonth = parseDayMonth(text.toString().trim());
				if (dayMonth != null && this.time != null) {
					if (this.lastMonth == -1) {
						this.lastMonth = dayMonth[1];
					} else if (this.lastMonth > dayMonth[1]) {
						this.calendar.add(Calendar.YEAR, 1);
					}
					this.lastMonth = dayMonth[1];
					this.calendar.set(Calendar.DAY_OF_MONTH, dayMonth[0]);
					this.calendar.set(Calendar.MONTH, dayMonth[1]);
					this.calendar.set(Calendar.HOUR_OF_DAY, this.time[0]);
					this.calendar.set(Calendar.MINUTE, this.time[1]);
					// getTime returns a new Date, so later calendar changes do not alter the dates
					// already stored.
					this.dates.add(this.calendar.getTime());
				}
			}
		}
	}

	public void startDocument() {
		// Only the state is reset here; dates, images, time and lastMonth keep whatever earlier
		// documents left in them.
		this.state = 0;
	}

	public void startElement(String uri, String localName, String qName, Attributes attrs) throws ParseStopException {
		String element = HtmlText.firstNonEmpty(localName, qName);
		if ("a".equals(element)) {
			String id = attrs.getValue("id");
			if (id != null) {
				// Each tracked link starts a fresh buffer, so text from an earlier link never
				// carries over.
				if (id.startsWith("enlace1_boton")) {
					this.state = 1;
					this.inLink = true;
					this.text = new StringBuilder();
				} else if (id.startsWith("enlace2_boton")) {
					this.state = 2;
					this.inLink = true;
					this.text = new StringBuilder();
				}
			}
		} else if ("div".equals(element)) {
			String id = attrs.getValue("id");
			if ("animacion".equals(id)) {
				// Stops the whole parse; everything collected before this div is still available
				// to getEntries.
				throw new ParseStopException();
			}
		} else if ("img".equals(element)) {
			String src = stripSlash(attrs.getValue("data-src"));
			if (src != null) {
				if (src.startsWith(this.pathPrefix)) {
					// For example, data-src "/p/a.png" with pathPrefix "p/" stores urlPrefix
					// followed by "p/a.png".
					this.images.add(this.urlPrefix + src);
				}
			}
		}
	}

}
