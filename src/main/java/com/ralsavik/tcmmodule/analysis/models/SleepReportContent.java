/*
 * Holds one night's sleep record: start and end times, a date string, a sleep report, stage and
 * posture data, resting heart rate and an optional appendix string. A record is built in one of
 * four ways: from live values, from stored fields, as an RT copy with timeStamp 0, or by merging
 * an older and a newer record. Stage and posture data may be comma-separated integers or a
 * codec-compressed string. isCompressed tells the two forms apart by the stage string's first
 * character, and the merge decodes either form before re-encoding. compareTo orders records by end
 * time.
 */
package com.ralsavik.tcmmodule.analysis.models;

import com.ralsavik.tcmmodule.analysis.PostureCodec;
import com.ralsavik.tcmmodule.analysis.SleepStageCodec;
import com.ralsavik.tcmmodule.util.DeviceConfig;
import com.ralsavik.tcmmodule.util.StringUtils;

public class SleepReportContent implements Comparable {

	public static final String DATESPLITER = "-";
	public static final String DATEFORMAT = "yyyy-MM-dd";
	public final int timeStamp;
	public final int timeOffset;
	public final String dateStr;
	public final int sleepingTime;
	public final int sleepOffTime;
	public final SleepReport sleepReport;
	public final String sleepStage;
	public final int restHr;
	/**
	 * Optional extra data. The merge constructor stores a JSON string here; the other public
	 * constructors leave it null.
	 */
	private String appendix;
	/**
	 * Posture data in the same plain or compressed form as sleepStage. Null means there is none,
	 * which hasPostures reports.
	 */
	private String postures;

	/**
	 * Builds a record from live values. The time offset is read from DeviceConfig at construction
	 * rather than passed in, and postures stay absent until setPostures is called.
	 */
	public SleepReportContent(int timeStamp, String dateStr, int sleepingTime,
			int sleepOffTime, SleepReport sleepReport, String sleepStage,
			int restHr) {
		super();
		this.timeStamp = timeStamp;
		this.timeOffset = DeviceConfig.getTimeOffset();
		this.dateStr = dateStr;
		this.sleepingTime = sleepingTime;
		this.sleepOffTime = sleepOffTime;
		this.sleepReport = sleepReport;
		this.sleepStage = sleepStage;
		this.postures=null;// default have no postures data.
		this.restHr = restHr;
	}

	/**
	 * Rebuilds a record from stored fields, turning the report strings back into a SleepReport and
	 * keeping the saved time offset.
	 */
	public SleepReportContent(int timeStamp, int timeOffset, String dateStr,
			int sleepingTime, int sleepOffTime, String[] reports,
			String sleepStage, String postures, int restHr) {
		super();
		this.timeStamp = timeStamp;
		this.timeOffset = timeOffset;
		this.dateStr = dateStr;
		this.sleepingTime = sleepingTime;
		this.sleepOffTime = sleepOffTime;
		this.sleepReport = new SleepReport(reports);
		this.sleepStage = sleepStage;
		this.postures = postures;
		this.restHr = restHr;
	}

	/**
	 * Copy used for the RT report format; timeStamp is reset to 0.
	 * 
	 * @param rtReport
	 */
	private SleepReportContent(SleepReportContent rtReport) {
		super();
		this.timeStamp = 0;
		this.timeOffset = rtReport.timeOffset;
		this.dateStr = rtReport.dateStr;
		this.sleepingTime = rtReport.sleepingTime;
		this.sleepOffTime = rtReport.sleepOffTime;
		this.sleepReport = rtReport.sleepReport;
		this.sleepStage = rtReport.sleepStage;
		this.postures=rtReport.postures;
		this.restHr = rtReport.restHr;
		// The sleep report object is shared with the source, not copied. The appendix goes through
		// its setter because the field is not final.
		this.setAppendix(rtReport.getAppendix());
	}

	public SleepReportContent toRtFormat() {
		return new SleepReportContent(this);
	}

	public SleepReportContent(SleepReportContent oldRec,
			SleepReportContent newRec) {

		/*
		 * Merge logic: the overlap is counted in minutes from the end of the
		 * old record to the start of the new one. If overlap < 0 the new
		 * record is taken as is. Otherwise start fields come from the old
		 * record, timeStamp, end time and rest HR from the new one, the sleep
		 * report of the longer record is kept (old one on a tie), stages and
		 * postures are joined with the overlapping part of the new record
		 * dropped, and the old sleep time is put into the appendix.
		 */
		int overlap = (oldRec.sleepOffTime - newRec.sleepingTime) / 60;
		// Integer division truncates toward zero, so a gap of under a minute still gives overlap
		// 0. For example, an old end 30 seconds before the new start falls here into the merge
		// branch, and the two records are joined end to end.
		if (overlap < 0) {
			this.timeStamp = newRec.timeStamp;
			this.timeOffset = newRec.timeOffset;
			this.dateStr = newRec.dateStr;
			this.sleepingTime = newRec.sleepingTime;
			this.sleepOffTime = newRec.sleepOffTime;
			this.sleepReport = newRec.sleepReport;
			this.sleepStage = newRec.sleepStage;
			this.postures = newRec.postures;
			this.restHr = newRec.restHr;
		} else {
			this.timeStamp = newRec.timeStamp;
			this.timeOffset = oldRec.timeOffset;
			this.dateStr = oldRec.dateStr;
			this.sleepingTime = oldRec.sleepingTime;
			this.sleepOffTime = newRec.sleepOffTime;

			if ((oldRec.sleepOffTime - oldRec.sleepingTime) >= (newRec.sleepOffTime - newRec.sleepingTime)) {
				this.sleepReport = oldRec.sleepReport;
			} else {
				this.sleepReport = newRec.sleepReport;
			}

			int[] oldStagesData;
			if (oldRec.isCompressed()) {
				oldStagesData = SleepStageCodec.decode(oldRec.sleepStage);
			} else {
				oldStagesData = StringUtils
						.splitToInts(oldRec.sleepStage, ",");
			}
			int[] newStagesData;
			if (newRec.isCompressed()) {
				newStagesData = SleepStageCodec.decode(newRec.sleepStage);
			} else {
				newStagesData = StringUtils
						.splitToInts(newRec.sleepStage, ",");
			}

			// The first overlap entries of the new data are skipped. Example: old end 3600 and new
			// start 3480 give overlap 2; with 5 old and 4 new stages the result holds 7 entries,
			// old[0..4] followed by new[2] and new[3].
			int[] combinedData = new int[oldStagesData.length
					+ newStagesData.length - overlap];
			int i = 0;
			int j = overlap;
			try {
				for (i = 0; i < combinedData.length; i++) {
					if (i < oldStagesData.length) {
						combinedData[i] = oldStagesData[i];
					} else {
						combinedData[i] = newStagesData[j];
						j++;
					}
				}
			} catch (Exception e) {
			}
			// The joined stages always pass through the encoder, whatever form the inputs had.
			this.sleepStage = SleepStageCodec.encode(combinedData);

			// Postures are merged only when both records have them; otherwise the field stays
			// null. Each side's format is chosen by isCompressed, which looks at that record's
			// stage string, so postures are taken to share the stage string's form.
			if (oldRec.hasPostures() && newRec.hasPostures()) {
				int[] oldPos;
				if (oldRec.isCompressed()) {
					oldPos = PostureCodec.decodePostures(oldRec.getPostures());
				} else {
					oldPos = StringUtils.splitToInts(oldRec.getPostures(), ",");
				}
				int[] newPos;
				if (newRec.isCompressed()) {
					newPos = PostureCodec.decodePostures(newRec.getPostures());
				} else {
					newPos = StringUtils.splitToInts(newRec.getPostures(), ",");
				}
				int[] comboPos = new int[oldPos.length + newPos.length
						- overlap];
				i = 0;
				j = overlap;
				try {
					for (i = 0; i < comboPos.length; i++) {
						if (i < oldPos.length) {
							comboPos[i] = oldPos[i];
						} else {
							comboPos[i] = newPos[j];
							j++;
						}
					}
				} catch (Exception e) {
				}
				this.postures = PostureCodec.encodePostureArray(comboPos);
			}

			this.restHr = newRec.restHr;
			// The appendix keeps the old record's original start and end under the label combined,
			// because the merged span no longer shows where the old record ended.
			SleepReportAppendix apd = new SleepReportAppendix();
			apd.setOriginalSleepTime("combined", oldRec.sleepingTime,
					oldRec.sleepOffTime);
			this.setAppendix(apd.toJsonStr());
		}
	}

	public int getTimeStamp() {
		return this.timeStamp;
	}

	public boolean hasPostures() {
		return this.postures != null;
	}

	public void setPostures(String compressPostures) {
		this.postures = compressPostures;
	}

	public String getPostures() {
		return this.postures;
	}

	/**
	 * Plain data starts with a digit, so a first character above '9' marks the codec form. A
	 * non-null stage string must hold at least one character.
	 */
	public boolean isCompressed() {
		return (this.sleepStage!=null && this.sleepStage.charAt(0) > '9');
	}

	public void setAppendix(String appendix) {
		this.appendix = appendix;
	}

	public String getAppendix() {
		return this.appendix;
	}

	@Override
	public int compareTo(Object another) {
		SleepReportContent ano = (SleepReportContent) another;
		if (this.sleepOffTime > ano.sleepOffTime) {
			return 1;
		} else if (this.sleepOffTime < ano.sleepOffTime) {
			return -1;
		} else {
			return 0;
		}
	}

	@Override
	public String toString() {
		// Nine newline-separated fields with postures last and no trailing newline. Absent
		// postures print as null.
		String ret = this.timeStamp + "\n";
		ret += this.timeOffset + "\n";
		ret += this.dateStr + "\n";
		ret += this.sleepingTime + "\n";
		ret += this.sleepOffTime + "\n";
		ret += this.sleepReport.toString() + "\n";
		ret += this.restHr + "\n";
		ret += this.sleepStage + "\n";
		ret += this.postures;
		return ret;
	}

	public String toSimpleString(){
		// Comma-joined summary that leaves out the date, stages and postures and gives the report
		// in its sync format.
		String ret=this.timeStamp+",";
		ret+=this.timeOffset+",";
		ret+=this.sleepingTime+",";
		ret+=this.sleepOffTime+",";
		ret+="Report:"+this.sleepReport.toSyncFormat();
		ret+=",RestHR:"+this.restHr;
		return ret;
	}
}
