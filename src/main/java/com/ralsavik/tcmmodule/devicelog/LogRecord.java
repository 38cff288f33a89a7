/*
 * Holds one ten-minute slot of device event counters, identified by slotIndex: epoch milliseconds
 * divided by 600000, so consecutive slots differ by one. It is written as a ten-field CSV line and
 * read back from the same fields in the same order.
 */
package com.ralsavik.tcmmodule.devicelog;

import java.util.Date;

public class LogRecord {

	public long slotIndex;
	public int hour;
	public int minute;
	public int connectCount;
	public int disconnectCount;
	public short ecgCount;
	public int rrCount;
	public int readRrCount;
	public int uploadEcgCount;
	public int uploadRrCount;

	public LogRecord() {
		// Integer division rounds down to the slot's start: 1,799,999 ms gives slot 2 and
		// 1,800,000 gives slot 3.
		slotIndex = System.currentTimeMillis() / (10 * 60 * 1000);
	}

	public LogRecord(String[] items) {
		// Any other field count leaves every value at zero, including slotIndex, rather than
		// reading the clock.
		if (items.length == 10) {
			this.slotIndex = Long.valueOf(items[0]);
			this.hour = Integer.valueOf(items[1]);
			this.minute = Integer.valueOf(items[2]);
			this.connectCount = Integer.valueOf(items[3]);
			this.disconnectCount = Integer.valueOf(items[4]);
			this.ecgCount = Short.valueOf(items[5]);
			this.rrCount = Integer.valueOf(items[6]);
			this.readRrCount = Integer.valueOf(items[7]);
			this.uploadEcgCount = Integer.valueOf(items[8]);
			this.uploadRrCount = Integer.valueOf(items[9]);
		}
	}

	/**
	 * Hour is in local time. Minute becomes the tenth of the hour, 0 to 5, so minute 47 gives 4.
	 */
	public void setHourAndMinute() {
		this.hour = new Date(this.slotIndex * 10 * 60 * 1000).getHours();
		this.minute = new Date(this.slotIndex * 10 * 60 * 1000).getMinutes()
				/ 10;
	}

	/**
	 * Field order matches the header written by LogManager.formatRecords and the parsing
	 * constructor.
	 */
	public String toCsvLine() {
		long timeIdx = this.slotIndex;
		String hourIdx = "," + this.hour;
		String minIdx = "," + this.minute;
		String connection = "," + this.connectCount;
		String disconnect = "," + this.disconnectCount;
		String ecgCount = "," + this.ecgCount;
		String rrCount = "," + this.rrCount;
		String readRrCount = "," + this.readRrCount;
		String uploadEcgCount = "," + this.uploadEcgCount;
		String uploadRrCount = "," + this.uploadRrCount;
		return timeIdx + hourIdx + minIdx + connection + disconnect + ecgCount
				+ rrCount + readRrCount + uploadEcgCount + uploadRrCount + "\n";
	}

	@Override
	public String toString() {
		String timeIdx = "timeIdx:" + this.slotIndex;
		String hourIdx = ",hourIdx:" + this.hour;
		String minIdx = ",minIdx:" + this.minute;
		String connectionCount = "connectionCount:" + this.connectCount;
		String disconnectCount = ",disconnectCount:" + this.disconnectCount;
		String ecgCount = ",ecgCount:" + this.ecgCount;
		String rrCount = ",rrCount:" + this.rrCount;
		String readRrCount = ",readRrCount:" + this.readRrCount;
		String uploadEcgCount = ",uploadEcgCount:" + this.uploadEcgCount;
		String uploadRrCount = ",uploadRrCount:" + this.uploadRrCount;
		return timeIdx + hourIdx + minIdx + "\n" + connectionCount
				+ disconnectCount + ecgCount + rrCount + readRrCount
				+ uploadEcgCount + uploadRrCount;
	}
}
