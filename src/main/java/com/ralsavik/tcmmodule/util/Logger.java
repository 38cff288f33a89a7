/*
 * Gates all output behind the static debugEnabled flag, which starts false. Verbose and warning
 * messages go to the orhanobut logger, and info messages go to android.util.Log.
 */
package com.ralsavik.tcmmodule.util;

import android.util.Log;

public class Logger
{
	public static boolean debugEnabled;

	/**
	 * This runs once when the class loads and sets the library to show three method lines per
	 * entry.
	 */
	static
	{
		// 設定log函式庫
        com.orhanobut.logger.Logger.init().methodCount( 3 );
	}

	/**
	 * 輸出debug，若為非debug的版本，則不作輸出動作
	 * 
	 * @param data
	 */
	public static void logDebug(String data)
	{
		if (debugEnabled)
		{
			com.orhanobut.logger.Logger.v(data);
		}

	}

	/**
	 * 輸出log，若為非debug的版本，則不作輸出動作
	 * 
	 * @param data
	 */
	public static void logFormatted(String data)
	{
		if (debugEnabled)
		{
			com.orhanobut.logger.Logger.w(data, new Object[0]);
		}

	}

	/***
	 * 輸出info，若為非debug的版本，則不作輸出動作
	 * 
	 * @param data
	 */
	public static void logInfo(String data)
	{
		if (debugEnabled)
		{
			Log.i("def", data);
		}
	}

}
