/*
 * Collects heart-rate interval records from a recording device and keeps three views of them: a
 * list of whole records waiting for background analysis, one growing record used for the real-time
 * relax-index analysis, and a list of records grouped into sleep spans for building sleep reports.
 * Live records enter through addUncompleteRrRec, and stored ones through addRrRecList or
 * addReloadRrRec. Each record is checked against a time-continuity rule and is either appended to
 * the previous record or started fresh. After analysis, callers mark each view done through the
 * set...Analysed methods. The object is written with Java serialization by saveToFile and read
 * back once by loadFromFile, which deletes the file after a successful read.
 */
package com.ralsavik.tcmmodule.analysis.models;

import android.content.Context;

import com.ralsavik.analytics.AnalyticsTracker;
import com.ralsavik.at202.control.SleepRecord;
import com.ralsavik.at202.flash.RecordSession;
import com.ralsavik.at202.util.DebugLog;
import com.ralsavik.tcmmodule.managers.ContentDbHelper;
import com.ralsavik.tcmmodule.models.relaxindex.RtRelaxIndex;
import com.ralsavik.tcmmodule.util.DateUtils;
import com.ralsavik.tcmmodule.util.FileUtils;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RtAnalysisBuffer implements Serializable{
    /**
     * A fixed version id lets buffers saved earlier still be read; if this value changes,
     * loadFromFile cannot read old files and falls back to a new empty buffer.
     */
    private static final long	serialVersionUID	= 1982030919811208523L;

    /**
     * Largest forward gap, in seconds, between one record's end and the next record's start that
     * still counts as the same record; backward overlaps down to -3 are also accepted.
     */
    private static final int        CONT_RECORD_TIMELIMIT           = 5;

    public static final String  RTBUFFER_FILENAME					= "RTBUFFER.bin";

    private int mStartPage = 0;
    /**
     * Page index of the newest record start; handleRtRecordContinuity copies it into mStartPage
     * when a live record breaks continuity. Neither clearAll nor resetRtRrRecPageIndex clears it.
     */
    private int mNewestStartPage;
    /**
     * Duration limit in seconds: setSlpRecListAnalysed drops a kept record longer than this, and
     * treats a sleep longer than twice this plus one hour (18000) as over-long.
     */
    public static final int         SLEEPTIMEANALYSABLE_TIMELMIIT   = 7200;
    private int mEndPage = 0;
    /**
     * End time of the last live record passed to addUncompleteRrRec; 0 means no live record has
     * been seen since the last reset.
     */
    private int mRtRecEndTime = 0;
    /**
     * Whole records waiting for background analysis; because this is a CopyOnWriteArrayList,
     * iterating it does not throw when another thread adds to it.
     */
    private List<SleepRecord> mRrRecList = new CopyOnWriteArrayList<SleepRecord>();
    /**
     * Record that live records are appended to for the relax-index analysis; it is null until the
     * first valid live record arrives and again after setRtRelaxIndexAnalysed.
     */
    private SleepRecord rtRiAnalysisData = null;
    private RtRelaxIndex mRtRelaxIndex = null;
    private List<SleepRecord> mSlpRrRecList;// the list contain many normal sleeps and one (all-nighters analysable time length)
    /**
     * Records with an average heart rate below this value are treated as abnormal: they are logged
     * and tracked but never buffered, and addRrRecList also deletes them from the database.
     */
    public static final int NORMAL_DATA_AVGHR_MIN=20;

    /**
     * Largest gap, in seconds (3 hours), that still joins two records into one sleep when the
     * later record starts outside 8:00 to 20:59.
     */
    public static final int 		CONT_SLEEPRECORD_TIMELIMIT						= 60*60*3;//10800;
    /**
     * Shorter gap limit (1 hour) that areContinuesSleep uses when the later record starts between
     * 8:00 and 20:59.
     */
    public static final int 		CONT_SLEEPRECORD_TIMELIMIT_1HOURS				= 60*60;

    public RtAnalysisBuffer()
    {
        mRtRelaxIndex = null;
        mSlpRrRecList = new CopyOnWriteArrayList<SleepRecord>();
    }

    /**
     * Reset all data
     */
    public void clearAll()
    {
        // Leaves mNewestStartPage untouched, so the next break in continuity still uses the last
        // page seen.
        mStartPage = 0;
        mEndPage = 0;
        mRtRecEndTime = 0;
        mRrRecList.clear();
        rtRiAnalysisData = null;
        mRtRelaxIndex = null;
        mSlpRrRecList.clear();
    }

    public void saveToFile(Context context)
    {
        // An empty buffer writes nothing, so any earlier file is left as it was.
        if(!isEmpty())
        {
            DebugLog.logVerbose(toString());
            FileUtils.writeSerializable(context,RTBUFFER_FILENAME,this);
        }
    }

    public static RtAnalysisBuffer loadFromFile(Context context)
    {
        RtAnalysisBuffer buffer = null;
        try {
            FileInputStream intput 			= context.openFileInput(RTBUFFER_FILENAME);
            ObjectInputStream objectInput 	= new ObjectInputStream(intput);

            buffer = (RtAnalysisBuffer) objectInput.readObject();
            objectInput.close();
            intput.close();

            // The file is removed only after a full read, so each saved buffer is loaded once; if
            // reading fails, the file stays on disk.
            FileUtils.deleteFileIfExists(context,RTBUFFER_FILENAME);
        } catch (Exception e) {
            buffer = null;
        }

        // Any failure, including a missing file or a class mismatch, yields a new empty buffer, so
        // callers never receive null.
        if (buffer == null) {
            buffer = new RtAnalysisBuffer();
        }

        return buffer;
    }

    public static void deleteBufferFile(Context context) {
        FileUtils.deleteFileIfExists(context,RTBUFFER_FILENAME);
    }

    public boolean isEmpty()
    {
        // Counts only the three record holders, so a buffer holding just a relax index or page
        // indices still counts as empty and saveToFile skips it.
        if(mRrRecList.size()>0)
        {
            return false;
        }

        if(rtRiAnalysisData !=null)
        {
            return false;
        }

        if(mSlpRrRecList.size()>0)
        {
            return false;
        }

        return true;
    }

    /**
     * @return  true if mRrRecList.size()>0
     */
    public boolean needBackgroundAnalysisNow()
    {
        if(mRrRecList.size()>0)
        {
            return true;
        }

        return false;
    }

    /**
     * Set rtRelaxIndex as null,for reanalysis
     */
    public void resetRtRelaxIndex()
    {
        mRtRelaxIndex = null;
    }

    /**
     * Reset rtRiAnalysisData and mRtRelaxIndex
     */
    public void resetRtRelaxData()
    {
        rtRiAnalysisData = null;
        mRtRelaxIndex = null;
    }

    /**
     * Set the start page index of {@link RecordSession}
     *
     * @param startPage
     */
    public void setRtRrRecStartPageIndex(int startPage)
    {
        mStartPage = startPage;
    }

    /**
     * Get the start page of RtRrRecord
     *
     * @return
     */
    public int getRtRrRecStartPageIndex()
    {
        return mStartPage;
    }

    public void setNewestRtRrRecStartPageIndex(int startPage)
    {
        mNewestStartPage = startPage;
    }

    public int getNewestRtRrRecStartPageIndex()
    {
        return mNewestStartPage;
    }

    /**
     * Set the end page index of {@link RecordSession}
     *
     * @param endPage
     */
    public void setRtRrRecEndPageIndex(int endPage)
    {
        mEndPage = endPage;
    }

    /**
     * Get the end page of RtRrRecord
     *
     * @return
     */
    public int getRtRrRecEndPageIndex()
    {
        return mEndPage;
    }

    /**
     * Reset RtRrRecord page index, call this when device stopped record normally
     */
    public void resetRtRrRecPageIndex()
    {
        mStartPage = 0;
        mEndPage = 0;
        mRtRecEndTime = 0;
    }

    /**
     * Add new RrRec which is not complete record.
     *
     * @param recordFromDevice
     * @return true if the rec starts a new record, which means the last rec is done.
     */
    public boolean addUncompleteRrRec(RecordSession recordFromDevice)
    {
        SleepRecord rtRecord = new SleepRecord(recordFromDevice, false);
        // Continuity is checked before the heart-rate filter, so an abnormal record still moves
        // mRtRecEndTime and can report a new record.
        boolean result = handleRtRecordContinuity(rtRecord);

        int avgHr = rtRecord.getAvgHr();
        if (avgHr < NORMAL_DATA_AVGHR_MIN) {

            AnalyticsTracker.trackTcmMessage("ABNORMAL-RRRECORD", "AvgHr:" + avgHr);
            DebugLog.logVerbose("ABNORMAL-RRRECORD,AvgHr:" + avgHr);

        } else {

            addUncompleteRrRecToRtRiBuffer(rtRecord);
            // The sleep buffer gets its own SleepRecord built from rtRecord, separate from the
            // object handed to the relax-index buffer.
            addUncompleteRrRecToSleepBuffer(new SleepRecord(rtRecord, true));
        }

        return result;
    }

    private boolean handleRtRecordContinuity(SleepRecord currRecord)
    {
        boolean isNewRecord = false;
        // The first live record after a reset only sets the stored end time and never counts as
        // new. For later records, the gap from the stored end decides: with an end of 1000, a
        // start of 1004 (gap 4) or 997 (gap -3) continues, and a start of 1005 or 996 is new. On a
        // break, the start page moves to mNewestStartPage and the relax index is dropped. The end
        // time is updated either way.
        if(mRtRecEndTime == 0)
        {

            mRtRecEndTime = currRecord.getEndTime();
        }else {

            int timeMovs = currRecord.getFirstHeader().startTime - mRtRecEndTime;

            DebugLog.logVerbose("timeMoves:" + timeMovs);

            boolean isContinues = (timeMovs >= 0) ? timeMovs < CONT_RECORD_TIMELIMIT : timeMovs >= -3;
            isNewRecord = !isContinues;

            if (isNewRecord) {

                setRtRrRecStartPageIndex(mNewestStartPage);
                mRtRelaxIndex = null;
            }

            mRtRecEndTime = currRecord.getEndTime();
        }
        return isNewRecord;
    }

    /**
     * Add new uncomplete RR rec to buffer.
     *
     * @param uncompleteRec
     */
    private void addUncompleteRrRecToRtRiBuffer(SleepRecord uncompleteRec)
    {
        if(rtRiAnalysisData ==null)
        {
            //if new created,use it directly
            rtRiAnalysisData = uncompleteRec;
        }else
        {
            // Appends only when the stored record is not complete and the gap passes
            // areContinuesRecord. Otherwise the new record replaces it, and the relax index built
            // from the old record is dropped.
            if(areContinuesRecord(rtRiAnalysisData,uncompleteRec))
            {
                rtRiAnalysisData.appendRec(uncompleteRec);
            }else
            {//decide use new or continue at here
                rtRiAnalysisData = null;
                rtRiAnalysisData = uncompleteRec;
                mRtRelaxIndex = null;
            }
        }
    }

    /**
     * Add this uncomplete rec to buffer that use for analysis sleep data, which the rec is complete(which means the heartbeat list is analyzed)
     *
     * @param completeRec
     */
    private void addUncompleteRrRecToSleepBuffer(SleepRecord completeRec)
    {
        addSleepRrRec(completeRec);
    }

    /**
     * Add {@code com.ralsavik.at202.flash.RecordSession}to mRrRecList,which can be merged to the last rec, considered if it's a sleep time span
     *
     * @param recList
     */
    public void addRrRecList(Context context, List<RecordSession> recList)
    {
        //reset all lists,reset indexes
        resetRtRelaxData();
        // Clears the relax data and page indices but not mRrRecList or mSlpRrRecList, so these
        // stored records are added to what is already buffered.
        resetRtRrRecPageIndex();

        //loop to effect each rec
        for(RecordSession rec : recList)
        {
            SleepRecord rr = new SleepRecord(rec, false);
            // Because stored records are marked complete, areContinuesRecord never appends later
            // records onto them; a later record can only join them through areContinuesSleep.
            rr.setIsComplete();
            int avgHr = rr.getAvgHr();
            if (avgHr < NORMAL_DATA_AVGHR_MIN) {
                //delete this record from db
                AnalyticsTracker.trackTcmMessage("ABNORMAL-RRRECORD", "AvgHr:" + avgHr);
                DebugLog.logVerbose("ABNORMAL-RRRECORD,AvgHr:" + avgHr);

                // Deletes the stored pages spanning this record's first to last header start
                // times; the deleted count is only logged.
                DebugLog.logVerbose(
                        "Delete Abnormal_rr_page count:" + ContentDbHelper.deleteLinkedRecords(context, rec.getFirstHeader().startTime,rec.getLastHeader().startTime));
                continue;
            }

            mRrRecList.add(rr);

            //Add rec to sleep buffer
            SleepRecord completeRec = new SleepRecord(rr, true);
            completeRec.setIsComplete();
            addSleepRrRec(completeRec);
        }
    }

    /**
     * Add new {@code com.ralsavik.at202.flash.RecordSession}to mRrRecList,which can be merged to the last rec
     *
     * @param rec
     */
    public void addReloadRrRec(RecordSession rec)
    {
        // Skips the session if rec.equals returns true for a buffered record. Unlike addRrRecList,
        // this marks nothing complete, makes no sleep-buffer copy and deletes nothing from the
        // database.
        if(!mRrRecList.contains(rec))
        {
            SleepRecord rr = new SleepRecord(rec, false);
            int avgHr = rr.getAvgHr();
            if (avgHr < NORMAL_DATA_AVGHR_MIN) {

                DebugLog.logVerbose("ABNORMAL-RRRECORD,AvgHr:" + avgHr);

                AnalyticsTracker.trackTcmMessage("ABNORMAL-RRRECORD", "addReloadRrRec:" + rec.getFirstHeader().startTime + ",AvgHr:" + avgHr);
            } else {
                mRrRecList.add(rr);
            }
        }
    }

    public void addReloadRrRecList(List<RecordSession> recList)
    {
        for(RecordSession rec : recList)
        {
            addReloadRrRec(rec);
        }
    }

    /**
     * Add a finished sleep RR RecordSession,use to create sleep reports.</br>
     * If list have only none complete group record , the analysised result will be a group in a same day, which can't be used to create a day report.
     *
     * @param completeRec
     */
    private void addSleepRrRec(SleepRecord completeRec)
    {
        // Only the last sleep record is considered. It is first extended as the same record if
        // areContinuesRecord allows, otherwise joined as a continued sleep if areContinuesSleep
        // allows; failing both, the record starts a new entry. An empty list always takes the
        // record as its first entry.
        if(mSlpRrRecList.size()>0)
        {
            SleepRecord lastRec = mSlpRrRecList.get(mSlpRrRecList.size()-1);
            if(areContinuesRecord(lastRec,completeRec))
            {
                mSlpRrRecList.get(mSlpRrRecList.size()-1).appendRec(completeRec);
                return;
            }

            if(areContinuesSleep(lastRec,completeRec))
            {
                mSlpRrRecList.get(mSlpRrRecList.size()-1).appendRtRrRecAsContSleepRec(completeRec);
                return;
            }
        }
        mSlpRrRecList.add(completeRec);
    }

    /**
     * This function used to find the continuing sleep,not just one record----appendTo
     *
     * @param recA
     * @param recB
     * @return
     */
    private boolean areContinuesRecord(SleepRecord recA,SleepRecord recB)
    {
        // A complete recA never accepts appends, and a null record or a missing first header
        // yields false.
        if(recA==null||recB==null||recB.getFirstHeader()==null ||recA.isComplete())
        {
            return false;
        }

        int timeMoves = recB.getFirstHeader().startTime - recA.getEndTime();

        DebugLog.logVerbose("timeMoves:"+timeMoves+",B.Start"+recB.getFirstHeader().startTime+",A.End:"+recA.getEndTime());

        // Gaps from -3 to 4 inclusive count as continuous; for example, -3 and 4 pass, while -4
        // and 5 fail.
        return (timeMoves>=0)?timeMoves<CONT_RECORD_TIMELIMIT:timeMoves>=-3;
    }

    private boolean areContinuesSleep(SleepRecord recA, SleepRecord recB) {

        int timeMoves = recB.getFirstHeader().startTime - recA.getEndTime();
        int hod = DateUtils.getHourOfDay(recB.getFirstHeader().startTime);

        // Any overlap (negative gap) returns false. The start hour picks the limit: after a 2-hour
        // gap (7200), a start at 14:00 fails the 3600 limit, while a start at 23:00 passes the
        // 10800 limit.
        boolean withinTimeWindow = (timeMoves>=0);

        if(withinTimeWindow)
        {
            if(hod>=8&&hod<=20)
            {
                return timeMoves < CONT_SLEEPRECORD_TIMELIMIT_1HOURS;
            }else
            {
                return timeMoves < CONT_SLEEPRECORD_TIMELIMIT;
            }
        }
        return false;
    }

    /**
     * Get RtRelaxIndex
     *
     * @return
     */
    public RtRelaxIndex getRtRelaxIndex()
    {
        return mRtRelaxIndex;
    }

    /**
     * Update mRtRelaxIndex
     *
     * @param index
     */
    public void updateRtRelaxIndex(RtRelaxIndex index)
    {
        // Null clears the index. The first non-null index is stored as is, and later ones are
        // merged through getAppendRtRelaxIndex, whose result replaces the stored index.
        if(index==null)
        {
            mRtRelaxIndex = null;
        }else
        {
            if(mRtRelaxIndex==null)
            {
                mRtRelaxIndex = index;
            }else
            {
                mRtRelaxIndex = mRtRelaxIndex.getAppendRtRelaxIndex(index);
            }
        }
    }

    public void sortAndCombineRrRecList()
    {
        DebugLog.logVerbose("sortAndCombineRrRecList,mRrRecList.size()" + mRrRecList.size());
        // Lists of size 0 or 1 skip combining and stay unchanged.
        if(mRrRecList.size()>1)
        {
            for(SleepRecord rec : mRrRecList)
            {
                DebugLog.logVerbose(rec.toString());
            }

            List<SleepRecord> recList = new ArrayList();
            recList.addAll(mRrRecList);

            // Sorting uses SleepRecord's natural order on a separate ArrayList, so the buffered
            // list is replaced only after combining finishes.
            Collections.sort(recList);
            List<SleepRecord> combinedList = new ArrayList();

            // Neighbours are paired: after recA absorbs recB, recA becomes null, so the next
            // record starts a new group instead of joining the merged one. For example, sorted A,
            // B and C, all continuous and incomplete, give AB and C.
            SleepRecord recA = recList.remove(0);
            while (recList.size()>0)
            {
                SleepRecord recB = recList.remove(0);
                if(recA!=null && areContinuesRecord(recA,recB))
                {
                    recA.appendRec(recB);

                    // Each result entry is a new SleepRecord built with false from the kept
                    // record.
                    combinedList.add(new SleepRecord(recA, false));
                    recA = null;
                }else
                {
                    if(recA!=null)
                    {
                        combinedList.add(new SleepRecord(recA, false));
                    }

                    recA = recB;
                }
            }

            if(recA!=null)
            {
                combinedList.add(new SleepRecord(recA, false));
            }

            mRrRecList.clear();
            mRrRecList.addAll(combinedList);

            DebugLog.logVerbose("After sorted");
            for(SleepRecord rec : mRrRecList)
            {
                DebugLog.logVerbose(rec.toString());
            }
        }
    }

    public List<SleepRecord>getRtRrRecList()
    {
        // Returns the buffered list itself, not a copy.
        return mRrRecList;
    }

    public List<RecordSession>getRrRecList()
    {
        // Builds a new list holding the same record objects typed as RecordSession, so adding to
        // or removing from it does not touch mRrRecList.
        List<RecordSession> recList = new ArrayList<RecordSession>();

        for(SleepRecord rec : mRrRecList)
        {
            recList.add(rec);
        }

        return recList;
    }

    /**
     * Get the rec use for rt_RelaxIndex analysis
     *
     * @return
     */
    public SleepRecord getRtRiAnalysisData()
    {
        // When a relax index exists, this returns a new SleepRecord built from the stored record,
        // with the index's last RR list inserted into the new record; the field is not reassigned.
        // Without an index, it returns the stored record itself, which may be null.
        if(mRtRelaxIndex!=null && rtRiAnalysisData !=null)
        {
            SleepRecord  rec = new SleepRecord(rtRiAnalysisData,true);
            DebugLog.logVerbose("getRtRiAnalysisData(original):"+rec.toString());
            rec.insertRrRecData(mRtRelaxIndex.getLastPartRrList());

            DebugLog.logVerbose("getRtRiAnalysisData(inserted):"+rec.toString());

            return rec;
        }else
        {
            return rtRiAnalysisData;
        }
    }

    /**
     * Get {@link #mSlpRrRecList}
     *
     * @return
     */
    public List<SleepRecord> getSlpRrRecList()
    {
        return mSlpRrRecList;
    }

    /**
     * set {@link #rtRiAnalysisData} to null
     *
     */
    public void setRtRelaxIndexAnalysed()
    {
        // Keeps mRtRelaxIndex, so the next live record starts a fresh rtRiAnalysisData while later
        // indexes are still appended to the existing one.
        rtRiAnalysisData = null;
    }

    /**
     *  Set {@link #mRrRecList} as a new list, this won't affect the understand-buffer
     */
    public void setRrRecListAnalysed() {

        // Replaces the list instead of clearing it, so a list returned earlier by getRtRrRecList
        // keeps its records.
        mRrRecList = new CopyOnWriteArrayList<SleepRecord>();
    }

    /**
     * Set {@link #mSlpRrRecList} as a new list, clear analysed timespan from the last sleep rec
     *
     */
    public void setSlpRecListAnalysed(int lastSlpStartTime,int lastSlpEndTime)
    {
        DebugLog.logVerbose("lastSlpStartTime:"+lastSlpStartTime+",lastSlpEndTime:"+lastSlpEndTime);
        // Works only on the last sleep record and ends with a list holding at most that record;
        // all earlier entries are dropped. An empty list is left alone.
        if(mSlpRrRecList.size()>0)
        {
            SleepRecord firstRec = mSlpRrRecList.get(mSlpRrRecList.size()-1);
            // First case: the last record ends more than 10800 seconds after lastSlpEndTime. For
            // example, a record ending at 20000 with lastSlpEndTime 5000 is cut at 5000.
            if(lastSlpEndTime>0 && (firstRec.getEndTime()-lastSlpEndTime>CONT_SLEEPRECORD_TIMELIMIT))
            {
                //if next rec is CONT_SLEEPRECORD_TIMELIMIT hrs from lastSleepEndTime,delete from here to all the data before lastSleepEndTime.
                firstRec.removeDataBefore(lastSlpEndTime);
            }else if(lastSlpStartTime>0)
            {
                // With a known start time, a sleep longer than 18000 seconds (7200*2+3600) is cut
                // at its end. A shorter sleep is cut at its start only if that start lies after
                // the record's first header start.
                if(lastSlpEndTime-lastSlpStartTime>SLEEPTIMEANALYSABLE_TIMELMIIT*2+3600)
                {//sleep duration is too long,and this rec cant be used anymore,so delete it.
                    firstRec.removeDataBefore(lastSlpEndTime);
                }else if(lastSlpStartTime>firstRec.getFirstHeader().startTime)
                {
                    firstRec.removeDataBefore(lastSlpStartTime);
                }
            }else if(lastSlpStartTime == -1 && lastSlpEndTime==-1)
            {
                // When both times are -1, the record is dropped if it lasts longer than 7200
                // seconds and is otherwise kept whole.
                if(firstRec.getDuration()>SLEEPTIMEANALYSABLE_TIMELMIIT)
                {//if duration too long,delete it or the rec will stop us from getting results from new ones!
                    firstRec = null;
                }
            }

            mSlpRrRecList = new CopyOnWriteArrayList<SleepRecord>();
            if(firstRec!=null)
            {
                mSlpRrRecList.add(firstRec);
            }
        }
    }

    public void clearSleepBufferByTime(int lastSleepEndTime)
    {
        DebugLog.logVerbose("sleepEndTime:"+lastSleepEndTime);
        if(mSlpRrRecList.size()>0)
        {
            SleepRecord firstRec = mSlpRrRecList.get(mSlpRrRecList.size()-1);
            // Trims the last sleep record to data from lastSleepEndTime on and keeps only that
            // record; the same list object is cleared and reused instead of replaced.
            firstRec.removeDataBefore(lastSleepEndTime);
            mSlpRrRecList.clear();
            if(firstRec !=null)
            {
                mSlpRrRecList.add(firstRec);
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();

        // Full dump that saveToFile logs, including every record in both lists.
        stringBuilder.append("RtRrRec startPage:" + mStartPage + " endPage" + mEndPage +"\n");
        stringBuilder.append("mRtRecEndTime:"+mRtRecEndTime);

        if(mRrRecList.size()>0) {

            stringBuilder.append ("\nRrRecList\n");
            for (SleepRecord rec : mRrRecList) {
                stringBuilder.append(rec.toString() + "\n");
            }
        }

        if(rtRiAnalysisData !=null)
        {
            stringBuilder.append("\nRtRiAnalysisData\n");
            stringBuilder.append(rtRiAnalysisData.toString()+"\n");
        }
        if(mRtRelaxIndex !=null)
        {
            stringBuilder.append("\nRtRelaxIndex\n");
            stringBuilder.append(mRtRelaxIndex.toString()+"\n");
        }
        if(mSlpRrRecList.size()>0) {
            stringBuilder.append("\nRtSlpRecList\n");
            for (SleepRecord rec : mSlpRrRecList) {
                stringBuilder.append(rec.toString() + "\n");
            }
        }

        return stringBuilder.toString();
    }

    public String toShortString()
    {
        StringBuilder stringBuilder = new StringBuilder();

        // Uses the same sections as toString but in a different order, with each record's short
        // form and only the size of mRrRecList.
        stringBuilder.append("RtRrRec start:" + mStartPage + " end:" + mEndPage +"\n");
        stringBuilder.append("mRtRecEndTime:"+mRtRecEndTime);

        if(rtRiAnalysisData !=null)
        {
            stringBuilder.append("\nRtRiAnalysisData\n");
            stringBuilder.append(rtRiAnalysisData.toShortString());
        }
        if(mRtRelaxIndex !=null)
        {
            stringBuilder.append("\nRtRelaxIndex\n");
            stringBuilder.append(mRtRelaxIndex.toString());
        }
        if(mSlpRrRecList.size()>0) {
            stringBuilder.append("\nRtSlpRecList\n");
            for (SleepRecord rec : mSlpRrRecList) {
                stringBuilder.append(rec.toShortString());
            }
        }

        if(mRrRecList.size()>0) {
            stringBuilder.append("\nRrRecList\n");

            stringBuilder.append("RecListSize:"+mRrRecList.size()+"\n");
        }
        return stringBuilder.toString();
    }

    public void test()
    {
        // Only logs the full dump twice and changes no state.
        DebugLog.logVerbose(toString());

        DebugLog.logVerbose(toString());
    }
}
