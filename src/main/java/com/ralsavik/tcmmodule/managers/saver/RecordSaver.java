package com.ralsavik.tcmmodule.managers.saver;

import android.content.Context;

import com.ralsavik.analytics.AnalyticsTracker;
import com.ralsavik.at202.flash.DeviceInfo;
import com.ralsavik.at202.flash.RecordHeader;
import com.ralsavik.at202.flash.RecordSession;
import com.ralsavik.at202.flash.RrSample;
import com.ralsavik.at202.util.ByteUtils;
import com.ralsavik.at202.util.DebugLog;
import com.ralsavik.tcmmodule.managers.AccountHelper;
import com.ralsavik.tcmmodule.managers.ContentDbHelper;
import com.ralsavik.tcmmodule.managers.ProviderQueries;
import com.ralsavik.tcmmodule.managers.TaskProgress;
import com.ralsavik.tcmmodule.models.SharePreference;
import com.ralsavik.tcmmodule.models.localstore.RawData;
import com.ralsavik.tcmmodule.models.relaxindex.RelaxIndex;
import com.ralsavik.tcmmodule.models.task.TaskEcgIndex;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 儲存RecordSession內容到本機資料庫，含RawData及TaskIndex。
 *
 * (1) public 的 saveRawData(RecordSession) 及 saveTaskIndexes(RecordSession)
 *     為儲存點，根據儲存結果更新內部變數；saveAll() 依序儲存所有records
 *     並取回內部變數結果。
 *
 * (2) 內部變數savedCount, indexCount, currentTaskId和rrTimestamps，
 *     供save*()method內部運作使用。
 *
 * Usage:
 *
 *      int result[] = saver.saveAll();
 *      // result[0] = savedCount;
 *      // result[1] = indexCount;
 */

public class RecordSaver {

    protected Context context;

    /**
     * Purposed for retrieving device_id and device_version.
     * deviceId may contain ""(empty string); the stored device ID is used then.
     */
    protected DeviceInfo deviceInfo;

    /**
     * saver will save these records.
     */
    private List<RecordSession> records;

    /**
     * 成功儲存rawdata的筆數。
     * 每儲存成功一筆即增1.
     */
    protected int savedCount = 0;

    /**
     * 成功儲存ECG task index筆數。
     * 每儲存或更新成功一筆即增1.
     */
    protected int indexCount = 0;

    /**
     * 目前正在處理的index所屬task ID；與rrTimestamps配合，
     * 使同一個task中的index在儲存時無需重複取出rr timestamps。
     */
    protected int currentTaskId = -1;

    /**
     * 目前task已儲存的rr_timestamp，用來判定index是否重複，
     * 見saveTaskIndexes() 及 handleRepeatIndex()。
     */
    protected List<Integer> rrTimestamps;


    /**
     * Does not set the records to be saved.
     */
    public RecordSaver(Context context) {
        this.context = context;

        // Only the device info is filled in here; records stays unset, so sessions are passed to
        // the save methods one at a time.
        String deviceId = SharePreference.getDeviceID(this.context);
        int version = SharePreference.getDeviceVer(this.context);
        this.deviceInfo = new DeviceInfo(deviceId, version);

    }

    /**
     * In case the saver is for processing multiple records.
     *
     * @param context - Current context
     * @param deviceInfo - Device info; if null, the stored device ID and version are used
     * @param records - List of input RecordSessions for saving
     */
    public RecordSaver(Context context, DeviceInfo deviceInfo, List<RecordSession> records) {
        this.context = context;

        if (deviceInfo != null) {
            this.deviceInfo = deviceInfo;
        } else {
            String deviceId = SharePreference.getDeviceID(this.context);
            int version = SharePreference.getDeviceVer(this.context);
            this.deviceInfo = new DeviceInfo(deviceId, version);
        }

        this.records = records;
    }

    /**
     * 儲存所有records的RawData及task indexes，並取回儲存結果。
     *
     * @return 儲存的時候更新的內部class變數: int [] {savedCount, indexCount}
     */
    public int[] saveAll() {
        // Each session's raw data is saved before its indexes. The counters are fields that are
        // never reset, so repeated calls keep adding to earlier totals.
        for (RecordSession recordSession: records) {
            saveRawData(recordSession);
            saveTaskIndexes(recordSession);
        }
        return new int[] { this.savedCount, this.indexCount };
    }

    /************************************************************************************
     * public 相關*
     ************************************************************************************/

    /**
     * Save RawData (and add 1 to savedCount),
     * if the passed in session contains RR data and the insert succeeds.
     *
     * @param session
     * @return true if the RawData was saved;
     *         false otherwise.
     */
    public boolean saveRawData(RecordSession session) {
        RawData rawData = buildRawData(session);
        if (rawData != null) {
            // A session counts as saved only when the row id is positive. A failed insert returns
            // false without the analytics event, which is sent only for a null RawData.
            long rowId = ContentDbHelper.insertRawData(context, rawData);
            if (rowId > 0) {
                savedCount++;
                return true;
            }
        } else {
            AnalyticsTracker.trackTcmMessage("SAVE_RAWDATA_ERROR", "RawData = null");
        }
        return false;
    }

    /************************************************************************************
     * Private 相關*
     ************************************************************************************/

    /**
     * Build a RawData instance for later use before being stored into database.
     *
     * @param session whose data will be put into the retrieved RawData
     * @return RawData for RecordSession derived from the device;
     *         if this session does not contain RR data, null is returned.
     */
    private RawData buildRawData (RecordSession session) {
        // A session without RR raw data yields no row. The header list is expected to have at
        // least one entry.
        if (session.getRrRawDataList().size() > 0) {
            RecordHeader header = session.getHeaderList().get(0);
            String deviceId = deviceInfo.getDeviceId();
            // An empty device ID in deviceInfo is replaced by the stored ID each time a row is
            // built.
            if (deviceId.length() == 0)
                deviceId = SharePreference.getDeviceID(context);
            byte [] allRRdata = ByteUtils.concat(session.getRrRawDataList());
            // Both start-time fields get the first header's start time, unlike
            // EcgRecordSaver.buildRecord, where the first one can be an earlier chained start.
            RawData rawData = new RawData(deviceId, deviceInfo.getVersion(),
                    header.version, header.mode,
                    header.startTime, header.startTime,
                    (int) header.startTimeMilliSec,
                    allRRdata.length, allRRdata);
            return rawData;
        }
        return null;
    }


    /**
     * Store indexes of this record session into database.
     *
     * Indexes whose rr_timestamp is not yet stored for their task are inserted;
     * repeated ones are passed to handleRepeatIndex().
     * currentTaskId together with rrTimestamps avoid querying the rr_timestamps
     * again while consecutive indexes belong to the same task.
     *
     * @param session the record session to be processed to extract indexes
     */
    protected void saveTaskIndexes(RecordSession session) {
        // extract valid indexes from the session
        List<TaskEcgIndex> indexes = buildIndexes(session);
        if (indexes != null) {
            // insert each index unless its rr_timestamp is already stored
            for (TaskEcgIndex index: indexes) {

                // The rr_timestamp list is reloaded only when the task id changes, so it holds
                // what the database had when that task was last switched to.
                if (currentTaskId != index.task_id) {
                    rrTimestamps = ProviderQueries.getRrTimestamps(context, index.task_id);
                    currentTaskId = index.task_id;
                }

                if (!rrTimestamps.contains(index.rr_timestamp))
                {
                    long rowId = ContentDbHelper.insertTaskEcgIndex(context, index);
                    if (rowId > 0) {
                        // The account's index timestamp advances only after a successful insert.
                        AccountHelper.updateTaskEcgIndexTimestamp(context, index.timestamp);
                        indexCount++;
                    }
                } else
                {
                    handleRepeatIndex(index);
                }
            }
        }
    }

    /**
     * 當table task_index中有相同的「rr_timestamp」出現時呼叫。
     * 預設只記錄log，子類別可覆寫以判定是否需update row。
     *
     * @param index 重複的index
     */
    protected void handleRepeatIndex(TaskEcgIndex index) {
        DebugLog.logVerbose("Task Index Repeat");
    }

    /**
     * 由傳入的RecordSession中算出有效的index長度，
     * 供buildIndexes(RecordSession)使用。
     *
     * @param session
     * @return 傳回該RecordSession得到的分鐘數，zero if invalid for whatsoever reason
     */
    protected int countValidMinutes(RecordSession session) {
        /* 連續Record的第一個header為起始時間 */
        RecordHeader headStart = session.getHeaderList().get(0);
        // Duration is the seconds between the first and last header, plus the RR samples from
        // getLastIdx() onward, summed and then divided by 1000. For example, headers 600 s apart
        // with a remaining RR sum of 45800 gives 600 + 45 = 645 s, which is 10 minutes.
        int duration = session.getLastHeader().startTime - headStart.startTime;

        int lastIndex = session.getLastIdx();
        int rrTotal = 0;
        for (int i = lastIndex; i < session.getRrList().size(); i++) {
            RrSample rrSample = session.getRrList().get(i);
            rrTotal += rrSample.rr;
        }
        rrTotal /= 1000;
        duration += rrTotal;

        // Minutes are truncated. Zero minutes is rejected before the ratio is computed, which also
        // avoids a division by zero. 10 minutes needs at least 200 RR samples, or the result is 0.
        int minutes = duration / 60;
            /* at least 20 RR samples per minute are required */
        if (minutes <= 0 || session.getRrList().size() / minutes < 20)
            minutes = 0;
        return minutes;
    }

    /**
     * 由RecordSession算出有效分鐘數，不足5分鐘則不產生index。
     *
     * @param session 以RecordSession格式提供的原始資料
     * @return 封裝indexes的List；資料不足時傳回null。
     */
    protected List<TaskEcgIndex> buildIndexes (RecordSession session)
    {
        int minutes = countValidMinutes(session);

        // Under 5 valid minutes gives null, and saveTaskIndexes then stores nothing for the
        // session.
        if (minutes >= 5)
        {
            int start_unixtime = session.getHeaderList().get(0).startTime;
            // The end is start plus whole minutes, so leftover seconds are dropped. For example, 7
            // minutes from 1000 gives an end of 1420.
            return buildIndexesForRange(start_unixtime, (minutes * 60) + start_unixtime, minutes);
        } else
            return null;
    }

    /**
     * 當時間並非連續，依RelaxIndex的開始及結束時間產生indexes。
     *
     * @param rIndex 含開始及結束時間
     * @return 封裝indexes的List；不足5分鐘時傳回null。
     */
    protected List<TaskEcgIndex> buildRelaxIndexes(RelaxIndex rIndex)
    {
        int duration = rIndex.endtime - rIndex.starttime;
        // Minutes are truncated, but the real endtime is still passed on as the end of the range.
        int minutes = duration / 60;

        if (minutes >= 5)
            return buildIndexesForRange(rIndex.starttime, rIndex.endtime, minutes);
        else
            return null;
    }

    /**
     * 內部method，供buildIndexes()及buildRelaxIndexes()使用。
     * 若task已開始且record跨過目前task的結束時間，index歸入下一個task或分成兩筆。
     *
     * @param start_unixtime RecordSession開始的Unix Time
     * @param end_unixtime RecordSession結束的Unix Time
     * @param minutes 該Session的長度
     * @return 封裝indexes的List
     */
    private List<TaskEcgIndex> buildIndexesForRange (int start_unixtime, int end_unixtime, int minutes)
    {
        String deviceId = deviceInfo.getDeviceId();
        if (deviceId.length() == 0)
            deviceId = SharePreference.getDeviceID(context);

        // The seconds are widened to long before multiplying by 1000; an int product would
        // overflow.
        Date d1day = new Date((long) start_unixtime * 1000);

        int task_id;
        // When the task has not started, the whole record stays in the period of its start time,
        // whatever its end.
        boolean dataTask = TaskProgress.isStarted(context);
        task_id = TaskProgress.getPeriodIndex(d1day);

        // Element 1 of the bounds is the end of this period, used as the boundary to the next
        // task.
        Calendar nextTaskCalendar = TaskProgress.getPeriodBounds(task_id)[1];
        int nextTaskUnixTime = (int) (nextTaskCalendar.getTimeInMillis() / 1000);

        // The date string uses the default time zone, so recordDate follows the device's zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        List<TaskEcgIndex> indexList = new ArrayList<>();

        // Only periods before the last one can roll into task_id + 1. Later periods keep the whole
        // record in task_id.
        if (task_id < TaskProgress.getPeriodCount()) {

            /* record ending before the task end stays in the current task */
            if (!dataTask || end_unixtime <= nextTaskUnixTime) {
                String recordDate = sdf.format(new Date((long) start_unixtime * 1000));
                indexList.add(new TaskEcgIndex(task_id, deviceId, recordDate, minutes, start_unixtime));
            } else {
                // m1 is the number of whole minutes before the boundary. For example, start 1000,
                // boundary 1300 and 10 minutes give m1 = 5, so 5 minutes go to task_id and 5 to
                // task_id + 1. An m1 of 0 or less, or of at least minutes, sends the whole record
                // to task_id + 1.
                int m1 = (nextTaskUnixTime - start_unixtime) / 60;
                /* If the record is not split between the two tasks, it belongs to the next task */
                if (!(m1 > 0 && m1 < minutes)) {
                    String recordDate = sdf.format(new Date((long) start_unixtime * 1000));
                    indexList.add(new TaskEcgIndex(task_id + 1, deviceId, recordDate, minutes, start_unixtime));
                } else {
                    String time1 = sdf.format(new Date((long) start_unixtime * 1000));
                    indexList.add(new TaskEcgIndex(task_id, deviceId, time1, m1, start_unixtime));

                    // The second part is dated from the boundary, but it keeps the record's
                    // start_unixtime as its last argument.
                    String time2 = sdf.format(new Date(nextTaskCalendar.getTimeInMillis()));
                    indexList.add(new TaskEcgIndex(task_id + 1, deviceId, time2, minutes - m1, start_unixtime));
                }
            }
        } else {
            String recordDate = sdf.format(new Date((long) start_unixtime * 1000));
            indexList.add(new TaskEcgIndex(task_id, deviceId, recordDate, minutes, start_unixtime));
        }
        return indexList;
    }
}
