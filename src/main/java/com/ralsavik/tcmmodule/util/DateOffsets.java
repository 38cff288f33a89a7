/*
 * Date arithmetic done through Calendar in the default time zone, so day shifts follow the local
 * calendar rather than fixed 24-hour steps.
 */
package com.ralsavik.tcmmodule.util;

import java.util.Calendar;
import java.util.Date;

public class DateOffsets
{
	/**
	 * Returns a new date moved by the given number of calendar days (negative goes back), keeping
	 * the local time of day.
	 */
	public static Date shiftDays(Date date, int days)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// Months and years roll over as needed, e.g. January 31 plus 1 day gives February 1.
		calendar.add(Calendar.DAY_OF_MONTH, days);
		return calendar.getTime();
	}
}
