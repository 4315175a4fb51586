/*
 * Converts between date text and epoch milliseconds with SimpleDateFormat, and builds filter
 * ranges from a Calendar in the default zone and locale. determine_From_To_Times starts every
 * range at midnight today and then moves the start and end. The end is exclusive while it is
 * computed and is reported as the range's last millisecond.
 */
package com.adventnet.servicedesk.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

/**
 * Date conversions in the server's zone: text to milliseconds and back, and the time ranges of
 * the list filters (today, yesterday, this week, ...).
 */
public class DateTime
{
	private static final long DAY = 24L * 60 * 60 * 1000;

	/** Milliseconds of a date text in the pattern; -1 when the text does not match. */
	public static long dateInLong(String date, String pattern)
	{
		if (date == null)
		{
			return -1;
		}
		try
		{
			// The English locale lets English month names parse whatever the server's locale is;
			// non-lenient parsing rejects "31 Feb 2020" with -1 instead of rolling it into March.
			SimpleDateFormat format = new SimpleDateFormat(pattern, java.util.Locale.ENGLISH);
			format.setLenient(false);
			return format.parse(date.trim()).getTime();
		}
		catch (ParseException ex)
		{
			return -1;
		}
	}

	public static String longdateToString(long time, String pattern)
	{
		// No locale is given here, so month names follow the default locale, unlike dateInLong.
		return new SimpleDateFormat(pattern).format(new Date(time));
	}

	/** Now, as day month year time text. */
	public static String dateString()
	{
		return longdateToString(System.currentTimeMillis(), "dd MMM yyyy, HH:mm:ss");
	}

	public static long getMillisBeforeDays(Object days)
	{
		// Example: days "3" gives now minus 259,200,000 ms; text that is not a number throws
		// NumberFormatException.
		return System.currentTimeMillis() - Long.parseLong(String.valueOf(days).trim()) * DAY;
	}

	/**
	 * Start (date1) and end (date2) in milliseconds of a named range: today, yesterday, this_week,
	 * last_week, this_month, last_month, this_quarter, this_year; also the start and end as dates
	 * (fromDate, toDate).
	 */
	public static Hashtable<String, Object> determine_From_To_Times(String filter)
	{
		Calendar start = Calendar.getInstance();
		start.set(Calendar.HOUR_OF_DAY, 0);
		start.set(Calendar.MINUTE, 0);
		start.set(Calendar.SECOND, 0);
		start.set(Calendar.MILLISECOND, 0);
		Calendar end = (Calendar) start.clone();
		// A null filter means today; unknown names also fall through to the default, which is
		// today.
		String range = filter == null ? "today" : filter.toLowerCase();
		switch (range)
		{
			case "yesterday":
				// Both the start and the end move back a day, then the end moves forward a day,
				// landing on midnight today, so yesterday runs from midnight to midnight.
				start.add(Calendar.DATE, -1);
				end.add(Calendar.DATE, -1);
				end.add(Calendar.DATE, 1);
				break;
			case "this_week":
				// The week starts on the default locale's first day of the week, which differs
				// between locales, for example Sunday or Monday.
				start.set(Calendar.DAY_OF_WEEK, start.getFirstDayOfWeek());
				end = (Calendar) start.clone();
				end.add(Calendar.DATE, 7);
				break;
			case "last_week":
				start.set(Calendar.DAY_OF_WEEK, start.getFirstDayOfWeek());
				start.add(Calendar.DATE, -7);
				end = (Calendar) start.clone();
				end.add(Calendar.DATE, 7);
				break;
			case "this_month":
				start.set(Calendar.DAY_OF_MONTH, 1);
				end = (Calendar) start.clone();
				end.add(Calendar.MONTH, 1);
				break;
			case "last_month":
				start.set(Calendar.DAY_OF_MONTH, 1);
				start.add(Calendar.MONTH, -1);
				end = (Calendar) start.clone();
				end.add(Calendar.MONTH, 1);
				break;
			case "this_quarter":
				start.set(Calendar.DAY_OF_MONTH, 1);
				// Integer division picks the quarter's first month: May (index 4) / 3 * 3 gives 3,
				// April, so the second quarter starts on 1 April.
				start.set(Calendar.MONTH, start.get(Calendar.MONTH) / 3 * 3);
				end = (Calendar) start.clone();
				end.add(Calendar.MONTH, 3);
				break;
			case "this_year":
				start.set(Calendar.DAY_OF_YEAR, 1);
				end = (Calendar) start.clone();
				end.add(Calendar.YEAR, 1);
				break;
			default:
				end.add(Calendar.DATE, 1);
		}
		Hashtable<String, Object> times = new Hashtable<>();
		times.put("date1", start.getTimeInMillis());
		// Subtracting 1 turns the exclusive end into the range's last millisecond; for today,
		// date2 is 23:59:59.999.
		times.put("date2", end.getTimeInMillis() - 1);
		times.put("fromDate", start.getTime());
		times.put("toDate", new Date(end.getTimeInMillis() - 1));
		return times;
	}
}
