/*
 * Converts between whole-second Unix times held in an int and date strings or hour values. It uses
 * the device's default time zone and a SimpleDateFormat pattern passed on each call.
 */
package com.ralsavik.tcmmodule.util;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils
{
	/**
	 * 將目前時間格式化字串
	 * 
	 * @param format
	 * @return
	 */
	public static String formatCurrentTime(String format)
	{
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		return sdf.format(calendar.getTime());
	}

	/***
	 * 取得目前的UnixTime
	 * 
	 * @return
	 */
	public static int currentUnixTime()
	{
		// Dividing the milliseconds by 1000 truncates to whole seconds before the cast to int.
		return (int) (System.currentTimeMillis() / 1000L);
	}

	/**
	 * 將timestamp格式化字串
	 * 
	 * @param unixTime
	 * @param format
	 * @return
	 */
	public static String formatUnixTime(int unixTime, String format)
	{
		String timeStamp = "";
		// The 1000L literal makes the product a long, so 1700000000 becomes 1700000000000 ms
		// without int overflow.
		Date datetime = new Date(unixTime * 1000L);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(datetime);

		SimpleDateFormat sdf = new SimpleDateFormat(format);
		timeStamp = sdf.format(calendar.getTime());
		return timeStamp;
	}

	/**
	 * 將時間字串轉成UnixTime，轉換失敗或為空則回傳0
	 * 
	 * @param dateStr
	 * @param format
	 * @return
	 */
	public static int parseToUnixTime(String dateStr, String format)
	{
		int unixTime = 0;
		try
		{
			SimpleDateFormat dateFormat = new SimpleDateFormat(format);
			Date date = dateFormat.parse(dateStr);
			Timestamp timeStamp = new Timestamp(
					date.getTime());
			// A string that does not match the pattern lands in the catch and yields 0, so callers
			// cannot tell a failure from the epoch itself.
			unixTime = (int) (timeStamp.getTime() / 1000L);

		} catch (Exception e)
		{
			unixTime = 0;
		}
		return unixTime;
	}

	/**
	 * 回傳UnixTime的時間值為0~23
	 * 
	 * @param unixTime
	 * @return getHourOfDay
	 */
	public static int getHourOfDay(int unixTime)
	{
		Date dateTime = new Date(unixTime * 1000L);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(dateTime);
		// HOUR_OF_DAY is read in the default zone, so the same Unix time can give different hours
		// on devices in different zones.
		return calendar.get(Calendar.HOUR_OF_DAY);
	}

}
