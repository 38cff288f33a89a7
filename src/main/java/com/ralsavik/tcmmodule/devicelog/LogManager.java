/*
 * Counts device events in ten-minute slots and keeps them as CSV under /AT202/log on external
 * storage. In currentlog.txt the first line is the device's CSV, the second a column header, then
 * one line per finished slot. latestrec.txt holds the open slot saved by saveLatest; it is read
 * once and deleted at startup. Every count method passes through advanceRecord, which closes the
 * open slot once the clock has moved into a later one. When a slot from another day is found, the
 * finished log is handed to the LogSaver, renamed to lastlog.txt, and a fresh file is started.
 */
package com.ralsavik.tcmmodule.devicelog;

import android.os.Environment;
import android.util.Log;

import com.ralsavik.at202.flash.DeviceInfo;
import com.ralsavik.at202.util.DebugLog;
import com.ralsavik.tcmmodule.util.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LogManager {

	/**
	 * Set by attachDevice. Until then no log file is created, because the file's first line comes
	 * from this device.
	 */
	private DeviceInfo device;
	/**
	 * Finished slots since the current log file began.
	 */
	private List<LogRecord> records;
	/**
	 * The open slot that counters are added to.
	 */
	private LogRecord current;
	private LogSaver listener;

	public LogManager(LogSaver listener) {
		this.listener = listener;
		this.records = this.loadRecords();
		// Only the first loaded record is checked: if it is stale, the file started on an earlier
		// day.
		if (this.records.size() > 0 && isStale(this.records.get(0))) {
			startNewLog();
		}
		// loadLatestRecord deletes latestrec.txt after reading, so the open slot from the last run
		// is restored only once. When none was saved, a new slot for the present time is opened.
		current = this.loadLatestRecord();
		if (current == null) {
			current = new LogRecord();
			current.setHourAndMinute();
		}
	}

	public void attachDevice(DeviceInfo device) {
		this.device = device;
		this.writeCurrentLogIfAbsent();
	}

	private void addRecord(LogRecord addRec) {
		this.records.add(addRec);
	}

	private boolean isStale(LogRecord top) {
		// Slot index times 600000 ms gives the slot's start in epoch milliseconds; the product is
		// long because slotIndex is. Only month and day of month are compared with today in the
		// local time zone, so the year is not checked.
		long timeMs = top.slotIndex * (10 * 60 * 1000);
		int m = new Date(timeMs).getMonth();
		int d = new Date(timeMs).getDate();
		if (new Date().getMonth() != m) {
			DebugLog.logVerbose("m:" + m);
			return true;
		} else if (new Date().getDate() != d) {
			DebugLog.logVerbose("d:" + d);
			return true;
		} else {
			return false;
		}
	}

	private LogRecord advanceRecord() {
		// The new record takes the present slot. The open slot is closed only when the new one is
		// later, so repeated calls within ten minutes, or after the clock is set back, keep
		// counting into the same record.
		LogRecord nxtRec = new LogRecord();
		if (nxtRec.slotIndex > this.current.slotIndex) {
			this.addRecord(current);
			// The closed slot is written before the staleness check so that startNewLog reads it
			// back and passes it to the listener along with the rest of the day.
			this.saveCurrent();
			if (this.isStale(current)) {
				this.startNewLog();
			}
			nxtRec.setHourAndMinute();
			this.current = nxtRec;
		}
		return this.current;
	}

	private void startNewLog() {
		// Order matters: the file is read and handed to the listener before it is renamed, and a
		// new file is written only after the rename frees the name.
		this.restoreLastLog();
		this.archiveCurrentLog();
		this.records = new ArrayList<LogRecord>();
		this.writeCurrentLogIfAbsent();
	}

	public void countConnection() {
		LogRecord current = this.advanceRecord();
		current.connectCount++;
	}

	public void countDisconnect() {
		LogRecord current = this.advanceRecord();
		current.disconnectCount++;
	}

	public void countEcg() {
		LogRecord current = this.advanceRecord();
		current.ecgCount++;
	}

	public void countRr() {
		this.advanceRecord().rrCount++;
	}

	public void addReadRr(int readCount) {
		this.advanceRecord().readRrCount += readCount;
	}

	public void countUploadEcg() {
		this.advanceRecord().uploadEcgCount++;
	}

	public void countUploadRr() {
		this.advanceRecord().uploadRrCount++;
	}

	private void writeCurrentLogIfAbsent() {
		File sdcard = Environment.getExternalStorageDirectory();
		File logFile = new File(sdcard.getAbsolutePath() + "/AT202/log",
				"currentlog.txt");
		if (!logFile.exists() && device != null) {
			// With an empty list formatRecords returns just the column header, so the new file
			// starts with only the device line and the header.
			List<LogRecord> fake = new ArrayList<LogRecord>();
			String lines = device.toCsv() + "\n" + formatRecords(fake);
			FileUtils.appendToExternalFile("/AT202/log", "currentlog.txt", lines);
		}
	}

	private void saveCurrent() {
		FileUtils.appendTextToExternalFile("/AT202/log", "currentlog.txt",
				this.current.toCsvLine());
	}

	public void saveLatest() {
		// Appends the open slot to latestrec.txt. At the next start only the first line of that
		// file is read.
		FileUtils.appendTextToExternalFile("/AT202/log", "latestrec.txt",
				this.current.toCsvLine());
	}

	public void archiveCurrentLog() {
		File sdcard = Environment.getExternalStorageDirectory();
		File logFile = new File(sdcard.getAbsolutePath() + "/AT202/log",
				"currentlog.txt");
		if (logFile.exists()) {
			logFile.renameTo(new File(sdcard.getAbsolutePath() + "/AT202/log",
					"lastlog.txt"));
		}
	}

	private List<LogRecord> loadRecords() {
		File sdcard = Environment.getExternalStorageDirectory();
		File logFile = new File(sdcard.getAbsolutePath() + "/AT202/log",
				"currentlog.txt");
		List<String> lines = FileUtils.readLines(logFile, false);
		// More than two lines are needed: the device line, the header and at least one record.
		if (lines.size() > 2) {
			DeviceInfo device = null;
			String firstLine = lines.remove(0);
			String[] dvDts = firstLine.split(",");
			// A missing version field leaves the device at version 0.
			device = new DeviceInfo(dvDts[0], 0);
			if (dvDts.length >= 2) {
				int version = Integer.valueOf(dvDts[1]);
				device = new DeviceInfo(dvDts[0], version);
			}
			// Attaching here means a new log started later begins with this device's line even if
			// no device is attached from outside.
			this.attachDevice(device);
			// skip the column header line
			lines.remove(0);
			LogRecord tmp = new LogRecord();
			List<LogRecord> list = new ArrayList<LogRecord>();

			for (String line : lines) {
				String[] rec = line.split(",");
				// A line without exactly ten fields yields a record with slot 0 and zero counts,
				// because LogRecord ignores it.
				tmp = new LogRecord(rec);
				list.add(tmp);
			}
			if (list.size() > 0) {
				return list;
			} else {
				return new ArrayList<LogRecord>();
			}
		} else {
			return new ArrayList<LogRecord>();
		}
	}

	private void restoreLastLog() {
		File sdcard = Environment.getExternalStorageDirectory();
		File logFile = new File(sdcard.getAbsolutePath() + "/AT202/log",
				"currentlog.txt");
		List<String> lines = FileUtils.readLines(logFile, false);
		if (lines.size() > 2) {
			DeviceInfo device = null;
			String firstLine = lines.remove(0);
			String[] dvDts = firstLine.split(",");
			device = new DeviceInfo(dvDts[0], 0);
			if (dvDts.length >= 2) {
				int version = Integer.valueOf(dvDts[1]);
				device = new DeviceInfo(dvDts[0], version);
			}
			// skip the column header line
			lines.remove(0);
			LogRecord tmp = new LogRecord();
			List<LogRecord> list = new ArrayList<LogRecord>();

			for (String line : lines) {
				String[] rec = line.split(",");
				tmp = new LogRecord(rec);
				list.add(tmp);
			}
			if (list.size() > 0) {
				// Unlike loadRecords, this does not attach the parsed device; it gives the device
				// to the listener together with the records.
				this.listener.saveLog(device, list);
			}
		}
	}

	private LogRecord loadLatestRecord() {
		File sd = Environment.getExternalStorageDirectory();
		File file = new File(sd.getAbsolutePath() + "/AT202/log",
				"latestrec.txt");
		String line = "";
		try {
			FileInputStream fis = new FileInputStream(file);
			BufferedReader r = new BufferedReader(new InputStreamReader(fis));
			line = r.readLine();
			if (line != null) {
				line = line.trim();
			}
			r.close();
			fis.close();
			// The file is deleted after a successful read so the same slot is not restored on the
			// following start.
			file.delete();
		} catch (FileNotFoundException e) {
			Log.e("", e.getMessage());
		} catch (IOException e) {
			Log.e("", e.getMessage());
		}

		if (line != null && line.length() > 0) {
			String[] items = line.split(",");
			return new LogRecord(items);
		} else {
			return null;
		}
	}

	/**
	 * Column names follow the field order of LogRecord.toCsvLine, which ends each line with a
	 * newline.
	 */
	public static String formatRecords(List<LogRecord> logs) {
		StringBuilder builder = new StringBuilder();
		builder.append("timeIdx");
		builder.append(",hourIdx");
		builder.append(",minIdx");
		builder.append(",connection");
		builder.append(",disconnect");
		builder.append(",ecgCount");
		builder.append(",rrCount");
		builder.append(",readRr");
		builder.append(",uploadEcg");
		builder.append(",uploadRr");
		builder.append("\n");

		for (LogRecord rec : logs) {
			builder.append(rec.toCsvLine());
		}

		return builder.toString();
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		for (LogRecord rec : this.records) {
			builder.append(rec.toString());
			builder.append("\n");
		}
		builder.append(current.toString());
		builder.append("\n");
		return builder.toString();
	}

	/**
	 * Receives a finished log's device and records just before the file is renamed to lastlog.txt.
	 */
	public interface LogSaver {
		void saveLog(DeviceInfo device, List<LogRecord> records);
	}
}
