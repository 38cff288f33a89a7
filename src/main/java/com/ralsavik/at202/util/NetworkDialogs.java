/*
 * Checks connectivity and shows two alert dialogs about a missing network. isNetworkAvailable asks
 * the ConnectivityManager for the active network; the dialog methods use the support AlertDialog
 * builder, so the context must be able to host a dialog, one dialog only dismissing and the other
 * offering to open the system Wi-Fi picker.
 */
package com.ralsavik.at202.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;

import com.ralsavik.at202.R;

/**
 * 关于网络的工具类
 * 
 */
public class NetworkDialogs {

	/**
	 * summary:判断网络是否连接
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// No active network gives a null NetworkInfo, read as unavailable, as is a network that
		// exists but is not connected.
		if (netInfo != null) {
			if (netInfo.isConnected()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 显示无网络警告dialog.
	 * 
	 * @param context
	 *            the context
	 */
	public static void showNoNetworkDialog(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.text_no_network);
		builder.setMessage(R.string.msg_no_network);
		builder.setPositiveButton(R.string.text_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * 显示wifi设置界面的dialog.
	 * 
	 * @param context
	 *            the context
	 * @param tip
	 *            the tip shown before the wifi settings hint
	 */
	public static void showWifiSettingsDialog(final Context context, final String tip) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(true);
		builder.setTitle(R.string.text_no_network);
		// The caller's tip comes first, then on a new line the standard hint to open Wi-Fi
		// settings.
		builder.setMessage(tip + "\n" + context.getString(R.string.msg_go_wifisetting));
		builder.setPositiveButton(R.string.text_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Opens the Wi-Fi picker by its action string through the captured context, which
				// is why the parameter is final.
				context.startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
			}
		});
		// The negative button and the cancel listener add nothing beyond the dialog closing.
		builder.setNegativeButton(R.string.text_no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
		builder.show();
	}
}
