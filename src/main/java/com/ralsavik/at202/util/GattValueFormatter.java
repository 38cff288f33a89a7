/*
 * Renders a characteristic's value, or a raw byte array, as uppercase hex pairs joined by dashes
 * after a "(0x) " prefix.
 */
package com.ralsavik.at202.util;

import android.bluetooth.BluetoothGattCharacteristic;

public class GattValueFormatter {
	private final static char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	public static String formatValue(BluetoothGattCharacteristic characteristic) {
		return GattValueFormatter.formatValue(characteristic.getValue());
	}

	public static String formatValue(byte[] value) {
		if (value == null || value.length == 0) {
			return "";
		}
		// Two characters per byte plus one dash between neighbours; {0x0A, 0xFF} gives "(0x)
		// 0A-FF".
		char[] chars = new char[3 * value.length - 1];
		for (int i = 0; i < value.length; i++) {
			int b = value[i] & 0xFF;
			chars[i * 3] = HEX_DIGITS[b >>> 4];
			chars[i * 3 + 1] = HEX_DIGITS[b & 0x0F];
			if (i != value.length - 1) {
				chars[i * 3 + 2] = '-';
			}
		}
		return "(0x) " + new String(chars);
	}
}
