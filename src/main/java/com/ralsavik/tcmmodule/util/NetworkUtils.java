/*
 * Gives the module one entry point for connectivity checks and no-network prompts, delegating to
 * NetworkDialogs and a Settings intent.
 */
package com.ralsavik.tcmmodule.util;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.ralsavik.at202.util.NetworkDialogs;

public class NetworkUtils
{
	/**
	 * True when ConnectivityManager reports an active network that is connected.
	 */
	public static boolean isNetworkAvailable(Context context)
	{
		return NetworkDialogs.isNetworkAvailable(context);
	}

	/**
	 * Opens the system wireless and network settings.
	 */
	public static void openNetworkSettings(Context context)
	{
		// No new-task flag is added, so starting this from a context that is not an Activity can
		// fail.
		context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
	}

	/**
	 * Shows the no-network dialog; needs a context that can host a window, such as an Activity.
	 */
	public static void showNetworkError(Context context)
	{
		NetworkDialogs.showNoNetworkDialog(context);
	}
}
