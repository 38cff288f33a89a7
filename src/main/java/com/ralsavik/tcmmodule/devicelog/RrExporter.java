/*
 * Writes each recording session's RR samples to its own text file under /AT202/RR, named from the
 * start time in the session's first header plus the suffix given at construction. writeHeader sets
 * fileName and writeRrRecords appends to it, so the header must be written first. Files are
 * appended to, so sessions starting in the same minute share a file.
 */
package com.ralsavik.tcmmodule.devicelog;

import com.ralsavik.at202.flash.RecordHeader;
import com.ralsavik.at202.flash.RecordSession;
import com.ralsavik.at202.flash.RrSample;
import com.ralsavik.tcmmodule.util.FileUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class RrExporter {

	private String fileName;
	private String suffix;

	public RrExporter(String suffix) {
		this.suffix = suffix;
	}

	/**
	 * Counts sessions whose header and samples were both written. The && skips the samples when
	 * the header write fails.
	 */
	public int exportSessions(List<RecordSession> sessions) {
		int written = 0;

		for (RecordSession session : sessions) {
			if (writeHeader(session.getHeaderList().get(0))
					&& writeRrRecords(session.getRrList())) {
				written++;
			}
		}

		return written;
	}

	private boolean writeHeader(RecordHeader header) {
		long startTime = header.startTime;
		// The start time is taken as seconds and scaled to milliseconds. The brackets in the
		// file-name pattern are copied literally.
		Date date = new Date(startTime * 1000);
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd[HH-mm]");
		this.fileName = dateFormat.format(date) + "_" + this.suffix + ".txt";

		String version = "Version:" + header.version + "\n";
		String mode = "Mode:" + header.mode + "\n";

		SimpleDateFormat dateFormat2 = new SimpleDateFormat(
				"yyyy/MM/dd HH:mm:ss");
		String start = "Start Datetime:" + dateFormat2.format(date) + "\n";

		return FileUtils.appendTextToExternalFile("/AT202/RR", this.fileName,
				version + mode + start);
	}

	private boolean writeRrRecords(List<RrSample> recordList) {
		// An empty list returns false, so that session is not counted even though its header is
		// already in the file.
		if (recordList.size() > 0) {
			StringBuilder builder = new StringBuilder();

			for (RrSample record : recordList) {
				builder.append(record + "\n");
			}

			return FileUtils.appendTextToExternalFile("/AT202/RR",
					this.fileName, builder.toString());
		} else {
			return false;
		}
	}

}
