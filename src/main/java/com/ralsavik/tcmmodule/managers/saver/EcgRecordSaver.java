/*
 * Persists device recordings into the local content database through ContentDbHelper, building on
 * the RecordSaver base class. saveAll walks the SleepRecord list. For each record it stores the
 * concatenated RR bytes with JSON metadata, then the task indexes. Their minute count comes from
 * the overridden countValidMinutes, and repeated indexes go to the overridden handleRepeatIndex.
 * Separately, saveEcgList and saveAccList store ECG and ACC Records, keeping the previous record's
 * end and start times in SharePreference so that a closely following record can inherit an earlier
 * start time. processRelaxIndexes turns a start/end span into task indexes and writes them,
 * sharing the currentTaskId and rrTimestamps cache with the base class.
 */
package com.ralsavik.tcmmodule.managers.saver;

import android.content.Context;

import com.ralsavik.analytics.AnalyticsTracker;
import com.ralsavik.at202.flash.AccRecord;
import com.ralsavik.at202.flash.DeviceInfo;
import com.ralsavik.at202.flash.EcgRecord;
import com.ralsavik.at202.flash.Record;
import com.ralsavik.at202.flash.RecordHeader;
import com.ralsavik.at202.flash.RecordSession;
import com.ralsavik.at202.control.SleepRecord;
import com.ralsavik.at202.util.ByteUtils;
import com.ralsavik.tcmmodule.managers.AccountHelper;
import com.ralsavik.tcmmodule.managers.ContentDbHelper;
import com.ralsavik.tcmmodule.managers.ProviderQueries;
import com.ralsavik.tcmmodule.models.SharePreference;
import com.ralsavik.tcmmodule.models.localstore.RawData;
import com.ralsavik.tcmmodule.models.localstore.RrRawDataMetadata;
import com.ralsavik.tcmmodule.models.relaxindex.RelaxIndex;
import com.ralsavik.tcmmodule.models.task.TaskEcgIndex;
import com.ralsavik.tcmmodule.util.DateUtils;

import java.util.List;

/**
 * 接著RecordSaver做ECG rawdata內容儲存、存ECG task index及relax index。
 *
 * (1) 儲存ECG rawdata時同時寫入metadata (duration, RR數量, 平均心率, RR變異數及標準差)。
 *
 * (2) savedCount, indexCount計算 - rawdata儲存成功即savedCount+1；
 *     task index新增或更新成功即indexCount+1。
 */
public class EcgRecordSaver extends RecordSaver {

    /**
     * Records consumed by saveAll; null when built with the context-only constructor, in which
     * case saveAll stores nothing.
     */
    private List<SleepRecord> ecgRecords;

    /**
     * Leaves ecgRecords null; the base constructor fills deviceInfo from the stored device ID and
     * version, which is enough for saveEcgList, saveAccList or processRelaxIndexes.
     */
    public EcgRecordSaver(Context context) {
        super(context);
    }

    /**
     * 準備儲存ECG rawData及task indexes (RR indexes)
     *
     * @param context
     * @param ecgRecords 內容物為ECG格式的原始資料
     */
    public EcgRecordSaver(Context context, DeviceInfo deviceInfo, List<SleepRecord> ecgRecords) {
        // Passes null records because saveAll is overridden to iterate ecgRecords instead; a null
        // deviceInfo makes the base fall back to the stored device ID and version.
        super(context, deviceInfo, null);
        this.ecgRecords = ecgRecords;
    }

    /**
     * 儲存所有的Ecg rawdata及Task Index。
     */
    @Override
    public int[] saveAll() {
        // Returns {0, 0} early and skips the markRawDataSynced call below.
        if (ecgRecords == null)
            return new int[] {0, 0};

        // Raw data is saved before the indexes for each record; a failed raw insert does not stop
        // that record's indexes from being saved.
        for (SleepRecord ecgRecord: ecgRecords) {
            saveEcgRawData(ecgRecord);
            saveTaskIndexes(ecgRecord);
        }

        // Runs once after the whole list, even when no record was stored, passing the current Unix
        // time.
        ContentDbHelper.markRawDataSynced(context, DateUtils.currentUnixTime());

        // The counts are cumulative fields, so a second saveAll on the same instance adds to the
        // earlier totals.
        return new int[] { this.savedCount, this.indexCount };
    }


    /************************************************************************************
     * public 相關*
     ************************************************************************************/

    /**
     * Execute the task of storing RawData (and add 1 to savedCount).
     *
     * @param session
     *
     * @return true if the RawData was saved;
     *         false otherwise.
     */
    public boolean saveEcgRawData(SleepRecord session) {
        RawData rawData = buildEcgRawData(session);
        if (rawData != null) {
            long rowId = ContentDbHelper.insertRawData(context, rawData);
            // Only a positive row id counts as stored; a failed insert returns false without an
            // analytics event, unlike the null case.
            if (rowId > 0) {
                savedCount++;
                return true;
            }
        } else {
            AnalyticsTracker.trackTcmMessage("SAVE_RAWDATA_ERROR", "RawData = null");
        }
        return false;
    }

    /**
     * Build a RawData instance for later use before being stored into database.
     *
     * @param session whose data will be put into the retrieved RawData
     * @return RawData for RecordSession derived from the device;
     *         if this session does not contain RR data, null is returned.
     */
    private RawData buildEcgRawData (SleepRecord session) {
        // Header index 0 is read unconditionally, so a session with RR raw data must also have at
        // least one header.
        if (session.getRrRawDataList().size() > 0) {
            RecordHeader header = session.getHeaderList().get(0);
            String deviceId = deviceInfo.getDeviceId();
            if (deviceId.length() == 0) // deviceInfo may contain empty string as deviceId.
                deviceId = SharePreference.getDeviceID(context);
            byte [] allRRdata = ByteUtils.concat(session.getRrRawDataList());
            // The header start time fills both time arguments, so sleep records get none of the
            // start-time chaining done in buildRecord.
            RawData rawData = new RawData(deviceId, deviceInfo.getVersion(),
                    header.version, header.mode,
                    header.startTime, header.startTime,
                    (int) header.startTimeMilliSec,
                    allRRdata.length, allRRdata);

            // Index 0 is the variance and index 1 the standard deviation, matching the
            // RrRawDataMetadata argument order.
            float[] varianceAndSd = session.getRrVarianceAndSd();
            rawData.setMetadata(new RrRawDataMetadata(session.getDuration(), session.getRrList().size(),
                    session.getAvgHr(), varianceAndSd[0], varianceAndSd[1]).toJsonStr());

            return rawData;
        }
        return null;
    }


    /**
     * Returns how many records were inserted; this path leaves savedCount unchanged.
     */
    public int saveEcgList(List<EcgRecord> ecgList) {
        int received = 0;
        if (ecgList != null)
            for (Record record : ecgList) {
                if (this.saveRecord(record)) {
                    // Stored only after a successful insert, so buildRecord for the next record
                    // compares its start against this record's end-header time; a failed insert
                    // keeps the previous value.
                    RecordHeader endHeader = record.getEndHeader();
                    if (endHeader != null) {
                        SharePreference.setLastEcgRecTime(context, endHeader.startTime);
                    }
                    received++;
                }
            }
        return received;
    }

    /**
     * Same flow as saveEcgList, but the end time is kept as the last ACC record time, which
     * buildRecord reads for version 10 headers.
     */
    public int saveAccList(List<AccRecord> accList) {
        int received = 0;
        if (accList != null)
            for (Record record : accList) {
                if (this.saveRecord(record)) {
                    RecordHeader endHeader = record.getEndHeader();
                    if (endHeader != null) {
                        SharePreference.setLastAccRecTime(context, endHeader.startTime);
                    }
                    received++;
                }
            }
        return received;
    }

    /************************************************************************************
     * Private 相關*
     ************************************************************************************/

    private boolean saveRecord(Record record) {
        RawData rawData = buildRecord(record);
        if (rawData != null) {
            long rowId = ContentDbHelper.insertRawData(context, rawData);
            if (rowId > 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Build a RawData instance from a Record for later use to store into database.
     *
     * ACC (version 10)、ECG (version 9, 11) record若緊接在上一筆之後，
     * 沿用上一筆的開始時間。
     *
     * @param record whose data will be put into the retrieved RawData
     * @return RawData for Record derived from the device;
     *         if this record does not contain raw data, null is returned.
     */
    private RawData buildRecord(Record record) {
        if (record.getRawData().size() > 0) {
            RecordHeader headStart = record.getStartHeader();
            // Defaults to the record's own start; versions other than 9, 10 and 11 keep it and
            // touch no preferences.
            int startTime = headStart.startTime;
            if (headStart.version == 10) {
                // Example: start 1000 with last ACC end 929 gives 71, inside 70 to 71, so the
                // stored ACC start is reused; 928 gives 72 and starts a new chain by storing 1000.
                int timeInterval = headStart.startTime - SharePreference.getLastAccRecTime(context);
                if (timeInterval < 70 || timeInterval >= 72) {
                    SharePreference.setLastAccStartTime(context, headStart.startTime);
                } else {
                    startTime = SharePreference.getLastAccStartTime(context);
                }
            }
            else if (headStart.version == 9) {
                // Reuses the stored ECG start only for a gap of 1 or 2 seconds; a gap of 0,
                // negative or over 2 stores this start as the new chain start.
                int timeInterval = headStart.startTime - SharePreference.getLastEcgRecTime(context);
                if (timeInterval > 2 || timeInterval <= 0) {
                    SharePreference.setLastEcgStartTime(context, headStart.startTime);
                } else {
                    startTime = SharePreference.getLastEcgStartTime(context);
                }
            }
            else if (headStart.version == 11) {
                // Same chaining as version 9 with a window of 1 to 9 seconds; both versions share
                // the ECG start and end preferences.
                int timeInterval = headStart.startTime - SharePreference.getLastEcgRecTime(context);
                if (timeInterval > 9 || timeInterval <= 0) {
                    SharePreference.setLastEcgStartTime(context, headStart.startTime);
                } else {
                    startTime = SharePreference.getLastEcgStartTime(context);
                }
            }
            byte[] allRRdata = ByteUtils.concat(record.getRawData());
            String deviceId = deviceInfo.getDeviceId();
            if (deviceId.length() == 0) // deviceInfo may contain empty string as deviceId.
                deviceId = SharePreference.getDeviceID(context);
            // The possibly inherited startTime is passed first and the header's own start time
            // second, so chained records share the first value.
            RawData rawData = new RawData(deviceId,
                    deviceInfo.getVersion(),
                    headStart.version,
                    headStart.mode,
                    startTime,
                    headStart.startTime,
                    (int) headStart.startTimeMilliSec,
                    allRRdata.length,
                    allRRdata);
            return rawData;
        }
        return null;
    }



    /************************************************************************************
     * Override
     ************************************************************************************/

    /**
     * SleepRecord的長度直接取自SleepRecord.getDuration()。
     */
    @Override
    protected int countValidMinutes (RecordSession session) {
        if (session instanceof SleepRecord) {
            // Uses the stored duration in seconds; e.g. 600 s gives 10 minutes, and 150 RR values
            // give 15 per minute, below 20, so 0 is returned and the base buildIndexes makes no
            // index.
            int minutes = ((SleepRecord) session).getDuration() / 60;
            if (minutes <= 0 || session.getRrList().size() / minutes < 20)
                minutes = 0;
            return minutes;
        } else {
            // Other sessions keep the base calculation from header times plus summed RR intervals.
            return super.countValidMinutes(session);
        }
    }

    /**
     * 當有相同的「rr_timestamp」出現時，
     * 判定是否有必要update row。<br>
     * 若需要，執行ContentDbHelper.updateTaskEcgIndex()，
     * 並將indexCount遞增1。<br>
     * @param index 重複的index
     */
    @Override
    protected void handleRepeatIndex(TaskEcgIndex index) {
        // 取出資料庫內該index的資料，比較record_time判斷是否需要update。
        int[] dtime_s2nd = ProviderQueries.getEcgTimestampAndRecordTime(context, index);

        // (dtime_s2nd[0] == 0) 或後到的index record_time較新時，更新資料庫內的index
        if (dtime_s2nd[0] == 0 || index.record_time > dtime_s2nd[1])
        {
            // An equal record_time leaves the row alone; e.g. stored 100 against incoming 120
            // updates, incoming 100 does not.
            ContentDbHelper.updateTaskEcgIndex(context, index);
            AccountHelper.updateTaskEcgIndexTimestamp(context, index.timestamp);
            // Counted without checking the update result, whereas inserts count only with a
            // positive row id.
            indexCount++;
        }
    }


    /************************************************************************************
     * Relax Index -- public 相關*
     ************************************************************************************/

    /**
     * 由RelaxIndex產生indexes，依task id及rr_timestamp
     * 判定是否為新的，如為新的儲存入DB中，否則判定是否更新與否。<br>
     * @param relaxIndex 包含starttime, endtime。
     * @return 產生的index array；無有效index時傳回null。
     */
    public TaskEcgIndex[] processRelaxIndexes(RelaxIndex relaxIndex) {
        // Returns null when the span is under 5 minutes, since buildRelaxIndexes yields no list
        // then.
        List<TaskEcgIndex> indexList = buildRelaxIndexList(relaxIndex);
        return filterIndexes(indexList);
    }

    private TaskEcgIndex[] filterIndexes(List<TaskEcgIndex> indexList) {
        if (indexList != null) {
            for (TaskEcgIndex index : indexList) {

                // Refetches stored rr_timestamps only when the task id changes between consecutive
                // indexes, using the cache shared with saveTaskIndexes.
                if (currentTaskId != index.task_id) {
                    rrTimestamps = ProviderQueries.getRrTimestamps(context, index.task_id);

                    currentTaskId = index.task_id;
                }

                if (!rrTimestamps.contains(index.rr_timestamp)) {
                    // Relax indexes are written in their toRtFormat form; neither indexCount nor
                    // the account timestamp is updated on this path.
                    long rowId_relax = ContentDbHelper.insertTaskEcgIndex(context, index.toRtFormat());
                } else {
                    int[] dtime_s2nd = ProviderQueries.getEcgTimestampAndRecordTime(context, index);

                    // (dtime_s2nd[0] == 0) 或後到的index record_time較新時，更新資料庫內的index
                    if (dtime_s2nd[0] == 0 || index.record_time > dtime_s2nd[1]) {
                        // Applies the same record_time rule as handleRepeatIndex, but writes the
                        // toRtFormat form and leaves indexCount unchanged.
                        ContentDbHelper.updateTaskEcgIndex(context, index.toRtFormat());
                    }
                }
            }
            // Returns every built index, whether it was inserted, updated or left as it was.
            return indexList.toArray(new TaskEcgIndex[]{});
        }
        return null;
    }

    private List<TaskEcgIndex> buildRelaxIndexList(RelaxIndex relaxIndex) {
        // Delegates to the base class, which splits the span into two indexes when it crosses a
        // task boundary.
        return super.buildRelaxIndexes(relaxIndex);
    }
}
