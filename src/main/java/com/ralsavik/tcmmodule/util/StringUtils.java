/*
 * Validates strings as numbers, digit runs and phone numbers by country code, and converts between
 * separated strings and int arrays or joined lists. isDigitsOnly and isNumeric underlie the other
 * checks.
 */
package com.ralsavik.tcmmodule.util;

import java.util.ArrayList;

public class StringUtils
{
	public static boolean isNumeric(String str)
	{
		if (str == null)
			return false;

		try
		{
			// This accepts anything Double.parseDouble accepts, such as "1.5", "-3" or "1e3", so
			// passing here does not mean the string holds only digits.
			Double.parseDouble(str);
		} catch (NumberFormatException nfe)
		{
			return false;
		}
		return true;
	}

	/**
	 * 驗證電話是否至少共十碼數字
	 * 
	 * @param tel
	 * @return
	 */
	public static boolean isPhoneNumber(String tel)
	{
		return (tel.length() >= 10 && isDigitsOnly(tel));
	}

	/**
	 * 驗證不同國家電話號碼
	 * 
	 * <pre>
	 * 國家代碼(86)需共11碼數字
	 * 國家代碼(886)需移除首碼0後共9碼數字
	 * 其他國碼號碼需共10碼數字
	 * </pre>
	 * 
	 * @param countryCode
	 * @param tel
	 * @return
	 */
	public static boolean isValidPhone(String countryCode, String tel)
	{

		// 如果電話第一個字元為".", validPhone回傳true
		if (tel.startsWith("."))
			return true;
		
		boolean isValidPhone = true;
		// For "886", "0912345678" drops its leading 0 to leave nine digits and passes. For "86",
		// exactly 11 digits are needed, and any other code needs exactly 10.
		if (countryCode.equals("86"))
		{
			if (tel.length() != 11 || !isDigitsOnly(tel))
			{
				isValidPhone = false;
			}
		} else if (countryCode.equals("886"))
		{
			if (tel.startsWith("0"))
				tel = tel.substring(1);
			if (tel.length() != 9 || !isDigitsOnly(tel))
			{
				isValidPhone = false;
			}
		} else
		{
			if (tel.length() != 10 || !isDigitsOnly(tel))
			{
				isValidPhone = false;
			}
		}
		return isValidPhone;

	}

	public static boolean isDigitsOnly(String str)
	{
		if (str == null)
			return false;
		// The + requires at least one digit, so an empty string fails.
		return str.matches("[0-9]+");
	}

	public static boolean isLongerThanThree(String str)
	{
		return str.length() > 3;
	}

	public static boolean isFourDigitCode(String str)
	{
		// Because isNumeric lets signs and decimals through, "-123" and "1.23" both pass as
		// four-character codes.
		return str.length() == 4 && isNumeric(str);
	}

	/**
	 * 將字串依分隔符號轉成int陣列，含非數字資料則回傳空陣列
	 * 
	 * @param data
	 * @return
	 */
	public static int[] splitToInts(String data, String separator)
	{
		// The separator is a regular expression, so "." or "|" must be escaped; split also drops
		// trailing empty strings, so "1,2," gives [1, 2].
		String[] values = data.split(separator);

		int[] res = new int[values.length];
		for (int i = 0; i < values.length; i++)
		{
			// isNumeric admits "1.5", but Integer.valueOf then throws; either check failing gives
			// an empty array, so "1,x,3" returns {}.
			if (!isNumeric(values[i]))
				return new int[] {};

			try
			{
				res[i] = Integer.valueOf(values[i]);
			} catch (NumberFormatException nfe)
			{
				return new int[] {};
			}
		}
		return res;
	}

	public static String joinInts(int[] data, String separator)
	{
		StringBuilder sb = new StringBuilder();

		// An empty array yields an empty string; {1,2,3} with "," gives "1,2,3".
		if (data.length > 0)
		{
			sb.append(String.valueOf(data[0]));
			for (int i = 1; i < data.length; i++)
			{
				sb.append(separator);
				sb.append(String.valueOf(data[i]));
			}
		}

		return sb.toString();
	}

	public static String joinStrings(ArrayList<String> data, String separator)
	{
		StringBuilder sb = new StringBuilder();
		if (data.size() > 0)
		{
			sb.append(data.get(0));
			for (int i = 1; i < data.size(); i++)
			{
				sb.append(separator);
				sb.append(data.get(i));
			}
		}

		return sb.toString();
	}

}
