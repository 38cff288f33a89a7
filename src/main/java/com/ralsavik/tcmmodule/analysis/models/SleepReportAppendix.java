/*
 * Records who changed a report's sleep times and what those times were before the change, and
 * stores both as JSON through Gson. The default and fallback state is no changer and times {0, 0}.
 * The string constructor parses JSON produced by toJsonStr.
 */
package com.ralsavik.tcmmodule.analysis.models;

import com.google.gson.Gson;

/**
 * Describe the appendix data of a {@link SleepReport}
 */
public class SleepReportAppendix
{
	private int[] originalSleepTime;

	public static final String CHANGEBY_COMBINE_REPORTS = "combined";
	public static final String CHANGEBY_HUAWEI_SLEEPTIME = "huawei";
	public static final String CHANGEBY_USER = "user";

	private String timeChangedBy = null;

	public SleepReportAppendix()
	{
		timeChangedBy = null;
		originalSleepTime = new int[] { 0, 0 };
	}

	public SleepReportAppendix(SleepReportAppendix src)
	{
		this.timeChangedBy = src.timeChangedBy;
		// Shares the source's array instead of copying it, so changes made through
		// getOriginalSleepTime show in both objects.
		this.originalSleepTime = src.originalSleepTime;
	}

	public SleepReportAppendix(String jsonStr)
	{
		try
		{
			Gson mGson = new Gson();
			SleepReportAppendix obj = mGson.fromJson(jsonStr, SleepReportAppendix.class);
			this.timeChangedBy = obj.timeChangedBy;
			this.originalSleepTime = obj.originalSleepTime;
		} catch (Exception e)
		{
			// A parse error, or a null result from Gson for empty input that then throws on field
			// access, falls back to the default values.
			timeChangedBy = null;
			originalSleepTime = new int[] { 0, 0 };
		}
	}

	/**
	 * Set the original sleep time and who changed it
	 * 
	 * @param restructedBy:the dispose's name
	 * @param originalSleepStartTime
	 * @param originalSleepEndTime
	 */
	public void setOriginalSleepTime(String restructedBy, int originalSleepStartTime, int originalSleepEndTime)
	{
		timeChangedBy = restructedBy;
		originalSleepTime = new int[] { originalSleepStartTime, originalSleepEndTime };
	}

	public String getTimeChangedBy()
	{
		return timeChangedBy;
	}

	public int[] getOriginalSleepTime()
	{
		return originalSleepTime;
	}

	public String toJsonStr()
	{
		Gson gs = new Gson();
		return gs.toJson(this);
	}
}
