/*
 * Static helpers that format and parse dates through SimpleDateFormat instances cached per pattern
 * string, and that render minute counts as hours and minutes. The shared lock guards both the
 * cache and each format or parse call, because a cached SimpleDateFormat can be reached from
 * several threads.
 */
package com.ralsavik.chart.animation;

import android.content.Context;

import com.ralsavik.at202.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class TimeFormatter {
	private static Object lock = new Object();
	private static HashMap<String, SimpleDateFormat> formats = new HashMap<>();
	private static String hrs, mins;
	
	public static String format(Calendar c, String fmt) {
		SimpleDateFormat format;
		synchronized (lock) {
			if (formats.containsKey(fmt)) {
				format = formats.get(fmt);
			} else {
				format = new SimpleDateFormat(fmt);
				formats.put(fmt, format);
			}
			return format.format(c.getTime());
		}
	}
	
	public static String format(long time, String fmt) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		return format(c, fmt);
	}
	
	public static Calendar parse(String time, String fmt) {
		SimpleDateFormat format;
		synchronized (lock) {
			if (formats.containsKey(fmt)) 
				format = formats.get(fmt);
			else {
				format = new SimpleDateFormat(fmt);
				formats.put(fmt, format);
			}
		}
		// Parse failures are logged and reported as null rather than thrown.
		Calendar c = Calendar.getInstance();
		try {
			Date d;
			synchronized (lock) {
				d = format.parse(time);
			}
			c.setTime(d);
			return c;
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/** Formats a duration (in minutes) in hours and minutes. */
	public static String formatDuration(Context context, long mins, boolean newLine) {
		// The unit strings are loaded from resources on the first call and reused on every call
		// after that.
		if(hrs == null) {
			hrs = context.getResources().getString(R.string.lht_chart_time_hr);
			TimeFormatter.mins = context.getResources().getString(R.string.lht_chart_time_min);
		}
		if (mins < 60) 
			return mins + TimeFormatter.mins;
		
		// For example, 135 minutes gives 2 hours and 15 minutes, split across two lines when
		// newLine is set.
		long m = mins % 60;
		long h = mins / 60;
		return (newLine ? (h + hrs + "\n" + m + TimeFormatter.mins) : (h + hrs + m + TimeFormatter.mins));
	}
}
