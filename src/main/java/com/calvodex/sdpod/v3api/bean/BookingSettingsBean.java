/*
 * Reads booking settings and turns the day and minute values into milliseconds for time
 * arithmetic. Missing numbers read 0, so the durations become 0 ms.
 */
package com.calvodex.sdpod.v3api.bean;

import java.util.concurrent.TimeUnit;

/**
 * The asset booking settings: whether booking is on, the longest booking, how early and how late
 * before its start a booking may be made (in days) and the gap kept between bookings of an asset
 * (in minutes).
 */
public class BookingSettingsBean extends EntityBeanObject
{
	public boolean isBookingEnabled()
	{
		// A missing flag means booking is off.
		return optBoolean("is_booking_enabled", false);
	}

	public int getBookingAllowedDays()
	{
		return optInt("booking_allowed_days");
	}

	/** The longest booking, in milliseconds. */
	public long getBookingAllowedHours()
	{
		// Days are converted to milliseconds, for example 7 days gives 604800000.
		return TimeUnit.DAYS.toMillis(getBookingAllowedDays());
	}

	public int getPreBookingMinDays()
	{
		return optInt("pre_booking_min_days");
	}

	/** The least time between making a booking and its start, in milliseconds. */
	public long getPreBookingMinHours()
	{
		return TimeUnit.DAYS.toMillis(getPreBookingMinDays());
	}

	public int getPreBookingMaxDays()
	{
		return optInt("pre_booking_max_days");
	}

	/** The most time between making a booking and its start, in milliseconds. */
	public long getPreBookingMaxHours()
	{
		return TimeUnit.DAYS.toMillis(getPreBookingMaxDays());
	}

	/** The gap kept between two bookings of an asset, in milliseconds. */
	public long getBookingIntervalTime()
	{
		// Read as a long and converted from minutes, for example 30 gives 1800000.
		return TimeUnit.MINUTES.toMillis(optLong("booking_interval_time"));
	}
}
