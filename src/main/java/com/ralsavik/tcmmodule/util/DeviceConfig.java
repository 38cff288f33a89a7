/*
 * Converts the phone's current zone offset into the units records carry, and back into a seconds
 * correction for showing a record's times.
 */
package com.ralsavik.tcmmodule.util;

import java.util.TimeZone;

/**
 * The phone's time zone as records and sync requests carry it. Record times are UTC seconds (the
 * band clock is set to UTC); each record keeps the zone it was made in as timeoffset, in quarter
 * hours east of UTC, with 255 for unknown.
 */
public class DeviceConfig
{
	public static final int UNKNOWN_TIME_OFFSET = 255;

	private static final int SECONDS_PER_QUARTER_HOUR = 15 * 60;

	private static int currentOffsetSeconds()
	{
		// The offset at the current instant includes daylight saving in effect now, in seconds,
		// e.g. 28800 for UTC+8.
		return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
	}

	/**
	 * The current zone's offset from UTC in quarter hours, e.g. 32 for UTC+8.
	 */
	public static int getTimeOffset()
	{
		return currentOffsetSeconds() / SECONDS_PER_QUARTER_HOUR;
	}

	/**
	 * The current zone's offset from UTC in whole hours, e.g. 8 for UTC+8.
	 */
	public static int getTimezone()
	{
		// Integer division truncates toward zero, so UTC+5:30 gives 5 and UTC-3:30 gives -3.
		return currentOffsetSeconds() / 3600;
	}

	/**
	 * Seconds to add to a record's UTC times so that, shown in the current zone, they read as the
	 * clock time of the zone the record was made in. An unknown offset gives 0.
	 */
	public static int resolveTimeOffset(int timeOffset)
	{
		if (timeOffset == UNKNOWN_TIME_OFFSET)
			return 0;
		// Example: a record made at UTC+8 (32) and viewed at UTC+1 gives 32 * 900 - 3600 = 25200
		// seconds, seven hours.
		return timeOffset * SECONDS_PER_QUARTER_HOUR - currentOffsetSeconds();
	}
}
