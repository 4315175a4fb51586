/*
 * Stand-in for the maker's task engine (com.adventnet.taskengine.util.CalendarRowConfig): the
 * settings of a calendar schedule (daily, weekly, monthly, yearly or once, at a time of day), read
 * from and written to a row of the Calendar table.
 */
package com.adventnet.taskengine.util;

import com.adventnet.persistence.Row;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.stream.Collectors;

public class CalendarRowConfig
{
	public enum ScheduleType
	{
		DAILY, WEEKLY, MONTHLY, YEARLY, NONE
	}

	private ScheduleType scheduleType = ScheduleType.DAILY;
	private int skipFrequency;
	private int firstDayOfWeek = Calendar.SUNDAY;
	private int timeOfDay;
	private Long startDate;
	private int[] daysOfWeek = new int[0];
	private int[] weeksOfMonth = new int[0];
	private int[] dates = new int[0];
	private int[] months = new int[0];
	private boolean datesInReverseOrder;
	private TimeZone timeZone = TimeZone.getDefault();

	public CalendarRowConfig()
	{
	}

	public CalendarRowConfig(Row row)
	{
		scheduleType = ScheduleType.valueOf((String) row.get("REPEAT_FREQUENCY"));
		skipFrequency = toInt(row.get("SKIP_FREQUENCY"));
		firstDayOfWeek = toInt(row.get("FIRST_DAY_OF_WEEK"));
		timeOfDay = toInt(row.get("TIME_OF_DAY"));
		Object start = row.get("START_DATE");
		startDate = start == null ? null : Long.valueOf(((Number) start).longValue());
		daysOfWeek = toArray(row.get("DAYS_OF_WEEK"));
		weeksOfMonth = toArray(row.get("WEEKS_OF_MONTH"));
		dates = toArray(row.get("DATES_OF_MONTH"));
		months = toArray(row.get("MONTHS_OF_YEAR"));
		datesInReverseOrder = Boolean.TRUE.equals(row.get("USE_DATE_IN_REVERSE"));
		Object zone = row.get("TIME_ZONE");
		if (zone != null)
		{
			timeZone = TimeZone.getTimeZone((String) zone);
		}
	}

	/** A Calendar row of these settings; the caller sets SCHEDULE_ID. */
	public Row toCalendarRow()
	{
		Row row = new Row("Calendar");
		row.set("REPEAT_FREQUENCY", scheduleType.name());
		row.set("SKIP_FREQUENCY", Integer.valueOf(skipFrequency));
		row.set("FIRST_DAY_OF_WEEK", Integer.valueOf(firstDayOfWeek));
		row.set("TIME_OF_DAY", Integer.valueOf(timeOfDay));
		row.set("START_DATE", startDate);
		row.set("DAYS_OF_WEEK", toText(daysOfWeek));
		row.set("WEEKS_OF_MONTH", toText(weeksOfMonth));
		row.set("DATES_OF_MONTH", toText(dates));
		row.set("MONTHS_OF_YEAR", toText(months));
		row.set("USE_DATE_IN_REVERSE", Boolean.valueOf(datesInReverseOrder));
		row.set("TIME_ZONE", timeZone.getID());
		return row;
	}

	public void setScheduleType(String type)
	{
		scheduleType = ScheduleType.valueOf(type);
	}

	public ScheduleType getScheduleType()
	{
		return scheduleType;
	}

	/** Runs on every (skipFrequency + 1)th day, week, month or year. */
	public void setSkipFrequency(int skipFrequency)
	{
		this.skipFrequency = skipFrequency;
	}

	public int getSkipFrequency()
	{
		return skipFrequency;
	}

	/** java.util.Calendar day constant (SUNDAY = 1) that starts a week. */
	public void setFirstDayOfWeek(int firstDayOfWeek)
	{
		this.firstDayOfWeek = firstDayOfWeek;
	}

	public int getFirstDayOfWeekValue()
	{
		return firstDayOfWeek;
	}

	/** month is java.util.Calendar's (January = 0). */
	public void setStartDate(int dayOfMonth, int month, int year)
	{
		Calendar cal = Calendar.getInstance(timeZone);
		cal.clear();
		cal.set(year, month, dayOfMonth);
		startDate = Long.valueOf(cal.getTimeInMillis());
	}

	public void setStartDateForMonthlySchedule(int month, int year)
	{
		setStartDate(1, month, year);
	}

	public void setStartDateForYearlySchedule(int year)
	{
		setStartDate(1, Calendar.JANUARY, year);
	}

	/** Midnight of the first day that may run, epoch milliseconds; null for no limit. */
	public Long getStartDate()
	{
		return startDate;
	}

	public void setExecutionTime(int hours, int minutes, int seconds)
	{
		timeOfDay = hours * 3600 + minutes * 60 + seconds;
	}

	/** Seconds after midnight. */
	public int getExecutionTime()
	{
		return timeOfDay;
	}

	/** java.util.Calendar day constants (SUNDAY = 1 ... SATURDAY = 7). */
	public void setDaysOfWeek(int[] daysOfWeek)
	{
		this.daysOfWeek = daysOfWeek.clone();
	}

	public int[] getDaysOfWeek()
	{
		return daysOfWeek.clone();
	}

	/** 1 to 4, or 5 (or -1) for the last such day of the month. */
	public void setWeeksOfMonth(int[] weeksOfMonth)
	{
		this.weeksOfMonth = weeksOfMonth.clone();
	}

	public int[] getWeeksOfMonth()
	{
		return weeksOfMonth.clone();
	}

	public void setDates(int[] dates)
	{
		this.dates = dates.clone();
	}

	public int[] getDates()
	{
		return dates.clone();
	}

	/** The dates count back from the end of the month: 1 is the last day. */
	public void useDatesInReverseOrder()
	{
		datesInReverseOrder = true;
	}

	public boolean isDatesInReverseOrder()
	{
		return datesInReverseOrder;
	}

	/** java.util.Calendar months (January = 0). */
	public void setMonths(int[] months)
	{
		this.months = months.clone();
	}

	public int[] getMonths()
	{
		return months.clone();
	}

	public TimeZone getTimeZone()
	{
		return timeZone;
	}

	private static int toInt(Object value)
	{
		return value == null ? 0 : ((Number) value).intValue();
	}

	private static int[] toArray(Object value)
	{
		if (value == null || ((String) value).isEmpty())
		{
			return new int[0];
		}
		return Arrays.stream(((String) value).split(",")).mapToInt(Integer::parseInt).toArray();
	}

	private static String toText(int[] values)
	{
		return Arrays.stream(values).mapToObj(String::valueOf).collect(Collectors.joining(","));
	}
}
