/*
 * Looks up a string resource by its name at runtime and returns an empty string when getIdentifier
 * finds no match, which it reports as id 0.
 */
package com.ralsavik.tcmmodule.util;

import android.content.Context;

public class ResourceUtils
{
	public static String getStringByName(Context context, String name)
	{
		String packageName = context.getPackageName();
		int resId = context.getResources().getIdentifier(name, "string",
				packageName);
		if (resId > 0)
		{
			return context.getString(resId);
		} else
		{
			return "";
		}
	}
}
