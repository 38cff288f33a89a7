/*
 * Holds one sleep session's RR samples as a RecordSession and adds an end time and duration in
 * seconds, a completeness flag and summary statistics. For each header, rrRecDataIdxList gives the
 * index where that header's samples start in rrRecDataList. This is why appendRec, insertRrRecData
 * and removeDataBefore shift or rebuild those indexes whenever the sample list changes.
 */
package com.ralsavik.at202.control;

import com.ralsavik.at202.flash.RecordHeader;
import com.ralsavik.at202.flash.RecordSession;
import com.ralsavik.at202.flash.RrSample;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;
import com.ralsavik.at202.util.DebugLog;

public class SleepRecord extends RecordSession {

	private int recDuration;
	private int recEndTime;
	private boolean isComplete = false;

	public static int RI_LAST_RR_LENGTH = 900000;
                                // 15mins * 60s * 1000ms;



	public SleepRecord(RecordSession sRecData, boolean isComplete) {
		// End time is the last header's startTime plus the RR sum in ms, integer-divided by 1000,
		// from getLastIdx onward. Example: start 3600 with a sum of 125500 ms gives 3725, and a
		// first header at 0 gives a duration of 3725. The flag argument goes only to the
		// superclass; this class's flag starts false.
		super(sRecData, isComplete);
		if (headerList.size()>0 && rrRecDataList.size()>0) {
			int firstIdx = getLastIdx(); 
			int rrSum = 0;
			for (int i = firstIdx; i < rrRecDataList.size(); i++) {
				rrSum += rrRecDataList.get(i).rr;
			}

			recEndTime = getLastHeader().startTime + rrSum/1000;
			recDuration = recEndTime - getFirstHeader().startTime;
		} else {
			recDuration = 0;
			recEndTime = 0;
		}
		this.isComplete = false;
	}


	public SleepRecord(List<RecordHeader> headerList,
						        List<RrSample> rrRecDataList,
						        List<Integer> rrRecDataIdxList,
						        List<byte[]> rrRawDataList,
						        int dura,
						        int endTime,
						        boolean isComplete) {
		super(headerList, rrRecDataList, rrRecDataIdxList, rrRawDataList);
		recDuration = dura;
		recEndTime = endTime;
		this.isComplete = isComplete;
	}

	public SleepRecord(SleepRecord otherobj, boolean dropRaw) {
		super(otherobj, dropRaw);
		recDuration = otherobj.getDuration();
		recEndTime = otherobj.getEndTime();
		this.isComplete = otherobj.isComplete;
	}

	public int getDuration() {
		return recDuration;
	}



	public int getEndTime() { 
		return recEndTime;
	}

	/**
	 * mark as complete session
	 */
	public void setIsComplete() {
		this.isComplete = true;
	}
	
	/**
	 * @return the isComplete
	 */
	public boolean isComplete() {
		return isComplete;
	}
	
	/**
	 * Sample count divided by whole minutes: 3725 s is 62 minutes, so 4340 samples give 70.
	 * Durations under 60 s return 0.
	 */
	public int getAvgHr() {
		int duration = getDuration();
		int minutes = duration/60;
		if (minutes > 0) {
			return getRrList().size()/minutes;
		} else {
			return 0;
		}
	}
	
	/**
	 * Both values are truncated to one decimal, so 1234.56 becomes 1234.5; an exception from
	 * either statistic yields 0.
	 */
	public float[] getRrVarianceAndSd() {
		DescriptiveStatistics stats =
		           new DescriptiveStatistics();
		for (RrSample rr : getRrList()) {
			stats.addValue(rr.rr);
		}

		float variance=0.0f, sd=0.0f;
		try {
			variance = (int)(stats.getVariance()*10)/10.0f; // 計算變異數
		} catch (Exception e) {
			variance = 0.0f;
		}
		try {
			sd = (int)(stats.getStandardDeviation()*10)/10.0f; // 計算標準差
		} catch (Exception e) {
			sd = 0.0f;
		}
		
		return new float[]{variance, sd};
	}
	
	/**
	 * New indexes are offset by the current sample count: with 500 samples, incoming indexes 0 and
	 * 120 become 500 and 620. End time comes from newRec, while duration is measured from this
	 * record's first header.
	 */
	public void appendRec(SleepRecord newRec) {
		int rrdataOffset = rrRecDataList.size();

		List<Integer> tmpIdxList = new ArrayList<Integer>();
		for (Integer idx : newRec.getRecDataIdxList()) {
			tmpIdxList.add(idx+rrdataOffset);
		}
		rrRecDataIdxList.addAll(tmpIdxList); 
		headerList.addAll(newRec.getHeaderList());
		rrRecDataList.addAll(newRec.getRrList());
		rrRawDataList.addAll(newRec.getRrRawDataList());
		recEndTime = newRec.recEndTime;
		recDuration = recEndTime - getFirstHeader().startTime;
	}
	
	/**
	 * The caller's list is modified, because the existing samples are appended to it before it is
	 * copied.
	 */
	public void insertRrRecData(List<RrSample> rrdata) {
		DebugLog.logVerbose("insertRrRecData");
		int shift = rrdata.size();
		rrdata.addAll(rrRecDataList);
		rrRecDataList = new ArrayList<RrSample>(rrdata);
		// The inserted samples belong to the first header; later headers move by their count.
		for (int i = 1; i < rrRecDataIdxList.size(); i++) {
			rrRecDataIdxList.set(i, rrRecDataIdxList.get(i) + shift);
		}
	}
	
	/**
	 * Walks back from the last sample, summing RR, until 900000 ms is reached and returns the
	 * samples from that point to the end. If the sum never reaches it, a copy of all samples is
	 * returned.
	 */
	public List<RrSample> getLastPartRiRrList() {
		
		if (rrRecDataList.size() > 0) {
			int rrLenSum=0;
			
			for (int s=rrRecDataList.size()-1; s > 0; s--) { 
				rrLenSum += rrRecDataList.get(s).rr;
				if (rrLenSum >= RI_LAST_RR_LENGTH) {
					List<RrSample> rrPart = new CopyOnWriteArrayList<RrSample>();
					for (int e = s; e < rrRecDataList.size(); e++) {
						rrPart.add(rrRecDataList.get(e));
					}
					return rrPart;
				}
			}
		}

		return new CopyOnWriteArrayList<RrSample>(rrRecDataList);
	}
		
	/**
	 * When the real-time record starts after this record's end, a filler sample is added first.
	 * Its RR is the gap in seconds times 1000 (a gap of 30 s gives 30000), and its other fields
	 * come from the first incoming sample.
	 */
	public void appendRtRrRecAsContSleepRec(SleepRecord rtRrRec) {
		if (rtRrRec.getRrList().size() > 0) {
			int timemoves = rtRrRec.getFirstHeader().startTime - getEndTime();
			DebugLog.logVerbose("appendRtRrRecAsContSleepRec timemoves="+timemoves);
			if (timemoves > 0) {
				RrSample blankRr = rtRrRec.getRrList().get(0);
				RrSample rrGap = new RrSample(1000 * timemoves, blankRr.x, blankRr.y, blankRr.z, blankRr.amp); // 用第一筆丟空隙
				rrRecDataList.add(rrGap);
			}
			appendRec(rtRrRec);
		}
	}
	
	/**
	 * Finds the first header starting after timePoint and keeps headers from the one before it.
	 * Example: with starts 0, 600, 1200, 1800 and timePoint 1300, the headers from 1200 are kept.
	 * Samples are cut at that header's index and the indexes are rebased to 0. Nothing changes
	 * when moves stays at 0 or below.
	 */
	public void removeDataBefore(int timePoint) {
		int moves=0;
		for (int i=0; i<headerList.size(); i++) {
			RecordHeader h = headerList.get(i);
			if (h.startTime > timePoint) { 
				moves = i-1;
				break;
			}
		}
		DebugLog.logVerbose("removeDataBefore:"+moves);
		if (moves > 0) {
			headerList = new ArrayList<RecordHeader>(headerList.subList(moves, headerList.size()));
			int newrrIdxStart = rrRecDataIdxList.get(moves);
			rrRecDataList = new ArrayList<RrSample>(rrRecDataList.subList(newrrIdxStart, rrRecDataList.size()));
			recDuration = recEndTime - getFirstHeader().startTime;
			int newIdxStart = rrRecDataIdxList.get(moves);
			List<Integer> newIdxList = new ArrayList<Integer>();
			for (int i=moves; i<rrRecDataIdxList.size(); i++){
				newIdxList.add(rrRecDataIdxList.get(i)-newIdxStart);
			}
			rrRecDataIdxList = newIdxList;
		}
	}

	public void logIdxList() {
		for (Integer idx : getRecDataIdxList()) {
			DebugLog.logWithTag("rrRecIdx", ""+idx);
		}
	}

	@Override
	public String toString() {
		if (getFirstHeader() != null) {
			return getFirstHeader().toString()
					+ "\n,Duration:" + recDuration + ", EndTime:"+ recEndTime +
					"\n,HeaderList size:" + headerList.size() +
					",RrDataList size:" + rrRecDataList.size() +
					",IdxList size:" + rrRecDataIdxList.size() +
					",RawList size:" + rrRawDataList.size();
		}
		return "Record = NULL !";
	}
	
	public String toShortString() {
		if (getFirstHeader() != null) {
			return getFirstHeader().toShortString()
					+ ", EndTime:"+ recEndTime + ",Dur:"+recDuration
					+"\n,RrSize:"+rrRecDataList.size();
		} 
		return "Record = NULL";
	}

}
