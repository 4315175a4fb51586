/*
 * Stand-in for the maker's task engine (com.adventnet.taskengine.util.ScheduleUtil): finds the next
 * run of a calendar schedule.
 */
package com.adventnet.taskengine.util;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public final class ScheduleUtil
{
	private ScheduleUtil()
	{
	}

	/**
	 * The first run strictly after {@code after} at {@code timeOfDay} (seconds after midnight) on a
	 * day that the config picks, in {@code timeZone} (null: the config's zone); null when the
	 * schedule runs no more (a one-time schedule whose day has passed).
	 */
	public static Calendar findNextCalendarScheduleInternal(Calendar after, TimeZone timeZone, int timeOfDay, CalendarRowConfig config)
	{
		ZoneId zone = (timeZone != null ? timeZone : config.getTimeZone()).toZoneId();
		LocalDate first = after.toInstant().atZone(zone).toLocalDate();
		LocalDate start = config.getStartDate() == null ? first : Instant.ofEpochMilli(config.getStartDate().longValue()).atZone(zone).toLocalDate();
		LocalDate day = first.isBefore(start) ? start : first;
		LocalTime time = LocalTime.ofSecondOfDay(timeOfDay);
		int period = config.getSkipFrequency() + 1;
		for (int i = 0; i < 1500 * period; i++, day = day.plusDays(1))
		{
			if (config.getScheduleType() == CalendarRowConfig.ScheduleType.NONE && day.isAfter(start))
			{
				return null;
			}
			if (matches(config, start, day, period))
			{
				ZonedDateTime run = ZonedDateTime.of(day, time, zone);
				if (run.toInstant().isAfter(after.toInstant()))
				{
					return GregorianCalendar.from(run);
				}
			}
		}
		return null;
	}

	private static boolean matches(CalendarRowConfig config, LocalDate start, LocalDate day, int period)
	{
		switch (config.getScheduleType())
		{
			case NONE:
				return day.equals(start);
			case DAILY:
				return ChronoUnit.DAYS.between(start, day) % period == 0;
			case WEEKLY:
				int[] days = config.getDaysOfWeek();
				boolean weekday = days.length == 0 ? dayOfWeek(day) == dayOfWeek(start) : contains(days, dayOfWeek(day));
				return weekday && ChronoUnit.WEEKS.between(weekStart(config, start), weekStart(config, day)) % period == 0;
			case MONTHLY:
				long months = (day.getYear() * 12L + day.getMonthValue()) - (start.getYear() * 12L + start.getMonthValue());
				return months % period == 0 && dayOfMonthMatches(config, start, day);
			case YEARLY:
				int[] monthsOfYear = config.getMonths();
				int month = day.getMonthValue() - 1;
				boolean monthMatches = monthsOfYear.length == 0 ? month == start.getMonthValue() - 1 : contains(monthsOfYear, month);
				return (day.getYear() - start.getYear()) % period == 0 && monthMatches && dayOfMonthMatches(config, start, day);
			default:
				return false;
		}
	}

	private static boolean dayOfMonthMatches(CalendarRowConfig config, LocalDate start, LocalDate day)
	{
		int[] dates = config.getDates();
		if (dates.length > 0)
		{
			int date = config.isDatesInReverseOrder() ? day.lengthOfMonth() - day.getDayOfMonth() + 1 : day.getDayOfMonth();
			return contains(dates, date);
		}
		int[] weeks = config.getWeeksOfMonth();
		if (weeks.length > 0)
		{
			int[] days = config.getDaysOfWeek();
			if (days.length > 0 && !contains(days, dayOfWeek(day)))
			{
				return false;
			}
			boolean last = day.getDayOfMonth() + 7 > day.lengthOfMonth();
			int week = (day.getDayOfMonth() - 1) / 7 + 1;
			for (int w : weeks)
			{
				if (w == week || ((w == -1 || w >= 5) && last))
				{
					return true;
				}
			}
			return false;
		}
		return day.getDayOfMonth() == start.getDayOfMonth();
	}

	/** java.util.Calendar's number of the day (SUNDAY = 1 ... SATURDAY = 7). */
	private static int dayOfWeek(LocalDate day)
	{
		return day.getDayOfWeek() == DayOfWeek.SUNDAY ? Calendar.SUNDAY : day.getDayOfWeek().getValue() + 1;
	}

	private static LocalDate weekStart(CalendarRowConfig config, LocalDate day)
	{
		return day.minusDays((dayOfWeek(day) - config.getFirstDayOfWeekValue() + 7) % 7);
	}

	private static boolean contains(int[] values, int value)
	{
		for (int v : values)
		{
			if (v == value)
			{
				return true;
			}
		}
		return false;
	}
}
