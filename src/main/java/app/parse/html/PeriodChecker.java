package app.parse.html;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Utility class to check if the current moment falls within a yearly period.
 * 
 */
public final class PeriodChecker {
	// Per year from 2014: { start day in March, end day in October }
	private static final int[][] summerTimeBounds = new int[][] { { 30, 26 }, { 29, 25 }, { 27, 30 }, { 26, 29 },
			{ 25, 28 }, { 31, 27 }, { 29, 25 }, { 28, 31 }, { 27, 30 }, { 26, 29 }, { 31, 27 }, { 30, 26 },
			{ 29, 25 }, { 28, 31 }, { 26, 29 } };

	/**
	 * Returns the hours to add to local time to reach UTC at this moment.<br>
	 * <br>
	 * The summer time period runs from the given day of March, after 3 AM, to the given day of October, before 2 AM, with
	 * the days taken from the table for the current year.
	 * 
	 * @return -2 within the period, -1 otherwise
	 */
	public static int hoursToUtc() {
		// Uses the default time zone, so the result follows the device clock settings.
		Calendar calendar = GregorianCalendar.getInstance();
		// Row 0 is 2014. A year before 2014 or past the last row throws
		// ArrayIndexOutOfBoundsException.
		int year = calendar.get(Calendar.YEAR) - 2014;
		// Calendar.MONTH is zero-based: 2 is March and 9 is October.
		if (calendar.get(Calendar.MONTH) > 2 && calendar.get(Calendar.MONTH) < 9) { // April to September
			return -2;
		} else if (calendar.get(Calendar.MONTH) == 2 && calendar.get(Calendar.DAY_OF_MONTH) > summerTimeBounds[year][0]) {
			// In March, after the start day
			return -2;
		} else if (calendar.get(Calendar.MONTH) == 2 && calendar.get(Calendar.DAY_OF_MONTH) == summerTimeBounds[year][0]
				&& calendar.get(Calendar.HOUR_OF_DAY) > 3) {
			// On the start day, after 3:59:59 AM
			return -2;
		} else if (calendar.get(Calendar.MONTH) == 9 && calendar.get(Calendar.DAY_OF_MONTH) < summerTimeBounds[year][1]) {
			// In October, before the end day
			return -2;
		} else if (calendar.get(Calendar.MONTH) == 9 && calendar.get(Calendar.DAY_OF_MONTH) == summerTimeBounds[year][1]
				&& calendar.get(Calendar.HOUR_OF_DAY) < 2) {
			// On the end day, before 2 AM
			return -2;
		} else {
			// Only -2 and -1 are ever returned.
			return -1;
		}
	}
}
