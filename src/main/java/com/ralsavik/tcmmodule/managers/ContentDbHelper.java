/*
 * Static helpers that write the app's content-provider tables: device flash pages, task ECG and
 * wear indexes, questionnaires, sleep reports, relax indexes, symptom records, news, pending ECG
 * reads and raw data. Each method builds a typed values object or selection, then inserts, updates
 * or deletes through the context's ContentResolver. Most inserts go through insertWithRetry, which
 * repeats a failed insert a few times before giving up. Several tables use a timestamp of 0 to
 * mark rows not yet stamped; the clear and cleanup methods either give those rows a real time or
 * delete them. Batch savers record the newest stored time through AccountHelper.
 */
package com.ralsavik.tcmmodule.managers;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;

import com.ralsavik.at202.flash.PageBuffer;
import com.ralsavik.at202.flash.RecordHeader;
import com.ralsavik.at202.util.ByteUtils;
import com.ralsavik.at202.util.DebugLog;
import com.ralsavik.tcmmodule.analysis.models.SleepReportContent;
import com.ralsavik.tcmmodule.models.localstore.News;
import com.ralsavik.tcmmodule.models.localstore.RawData;
import com.ralsavik.tcmmodule.models.localstore.SymptomDataSet;
import com.ralsavik.tcmmodule.models.relaxindex.RelaxIndex;
import com.ralsavik.tcmmodule.models.relaxindex.RtRelaxIndex;
import com.ralsavik.tcmmodule.models.task.QuestionnaireData;
import com.ralsavik.tcmmodule.models.task.TaskEcgIndex;
import com.ralsavik.tcmmodule.models.task.TaskHwwearIndex;
import com.ralsavik.tcmmodule.network.models.SlpReportData;
import com.ralsavik.tcmmodule.provider.base.BaseValues;
import com.ralsavik.tcmmodule.provider.datapages.DataPagesSelection;
import com.ralsavik.tcmmodule.provider.datapages.DataPagesValues;
import com.ralsavik.tcmmodule.provider.news.NewsContentValues;
import com.ralsavik.tcmmodule.provider.news.NewsSelection;
import com.ralsavik.tcmmodule.provider.rawdata.RawDataContentValues;
import com.ralsavik.tcmmodule.provider.rawdata.RawDataSelection;
import com.ralsavik.tcmmodule.provider.readecgindex.ReadEcgIndexContentValues;
import com.ralsavik.tcmmodule.provider.readecgindex.ReadEcgIndexCursor;
import com.ralsavik.tcmmodule.provider.readecgindex.ReadEcgIndexSelection;
import com.ralsavik.tcmmodule.provider.relax.RelaxIndexQuery;
import com.ralsavik.tcmmodule.provider.relax.RelaxIndexUpdater;
import com.ralsavik.tcmmodule.provider.sleep.SleepReportQuery;
import com.ralsavik.tcmmodule.provider.sleep.SleepReportUpdater;
import com.ralsavik.tcmmodule.provider.symptomrecord.SymptomRecordContentValues;
import com.ralsavik.tcmmodule.provider.symptomrecord.SymptomRecordSelection;
import com.ralsavik.tcmmodule.provider.taskecgindex.TaskEcgIndexContentValues;
import com.ralsavik.tcmmodule.provider.taskecgindex.TaskEcgIndexSelection;
import com.ralsavik.tcmmodule.provider.taskhwwearindex.TaskHwwearIndexContentValues;
import com.ralsavik.tcmmodule.provider.taskhwwearindex.TaskHwwearIndexSelection;
import com.ralsavik.tcmmodule.provider.taskquestionnaire.TaskQuestionnaireContentValues;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 資料庫寫入輔助函式
 */
public class ContentDbHelper {

    /**
     * 儲存AT202資料至DB
     */
    public static long savePage(Context context, PageBuffer recBuffer) {

        // A null buffer yields 0 instead of a row id, so callers can read 0 as nothing saved.
        if(recBuffer == null){
            return 0;
        }
        DataPagesValues values = new DataPagesValues();
        // Header fields fill the row's descriptive columns, while the page index comes from the
        // buffer itself rather than from the header.
        RecordHeader header = recBuffer.getHeader();

        values.setPageIndex(recBuffer.pageIdx);
        values.setVer(header.version);
        values.setMode(header.mode);
        values.setStartTime(header.startTime);
        // The header's millisecond part is narrowed to int to fit the column.
        values.setMillisec((int)header.startTimeMilliSec);
        values.setDataLen(header.dataLen);

        List<byte[]> buffers = new ArrayList<>();
        // Chunk payloads are joined in the order getPages returns them, so the raw blob is the
        // page bytes laid end to end; for example, chunks of 256 and 128 bytes give one 384-byte
        // blob.
        for(PageBuffer.PageChunk pageChunk : recBuffer.getPages()){
            buffers.add(pageChunk.data);
        }
        values.setRaw(ByteUtils.concat(buffers));

        //-- Insert to db
        Uri thisUri = insertWithRetry(context.getContentResolver(), values);

        // The new row id is parsed from the URI the provider returned for the insert.
        return ContentUris.parseId(thisUri);
    }

    public static long deleteRecordsByKey(Context context, int timestamp){
        DataPagesSelection selection = new DataPagesSelection();
        // With a positive page index, only ver 7 or 8 rows starting strictly before the start time
        // looked up for it are deleted: the rows ProviderQueries.getRawPagesFrom returns for the
        // same index. Any other value deletes every ver 7 or 8 row.
        if(timestamp > 0) {
            int startTime = ProviderQueries.getLastStartTime(context, timestamp);
            selection
                    .whereVerIn(new int[]{7, 8})
                    .and()
                    .whereStartTimeLessThan(startTime);

            return selection.delete(context);

        }else{

            selection.whereVerIn(new int[]{7, 8});
            return selection.delete(context);
        }
    }

    public static int deleteRecordsByIdAndTime(Context context, int id, int startTime){
        DataPagesSelection selection = new DataPagesSelection();
        // The id argument is matched against the ver column, not a row id. With a positive start
        // time the bound is inclusive, so a page starting exactly at startTime is removed, unlike
        // deleteRecordsByKey, which uses strictly less. Zero or a negative value removes every row
        // of that ver.
        if(startTime > 0){

            selection.whereVerIn(new int[] { id })
                    .and()
                    .whereStartTimeLessOrEqual(startTime);
            return selection.delete(context);
        }else{
            selection.whereVerIn(new int[] { id });
            return selection.delete(context);
        }
    }

    public static int deleteLinkedRecords(Context c, int startTime, int timestamp){
        DataPagesSelection selection = new DataPagesSelection();
        // Both ends are inclusive: with startTime 100 and timestamp 200, ver 7 or 8 pages starting
        // at 100, 150 or 200 are deleted, but one starting at 201 is kept.
        selection
            .whereVerIn(new int[] { 7, 8 })
            .and()
            .whereStartTimeGreaterOrEqual(startTime)
            .and()
            .whereStartTimeLessOrEqual(timestamp);
        return selection.delete(c);
    }

    public static long insertTaskEcgIndex(Context c, TaskEcgIndex taskIndex){
        // A null index inserts nothing and returns 0 instead of a row id.
        if(taskIndex == null){
            return 0;
        }
        TaskEcgIndexContentValues values = new TaskEcgIndexContentValues();
        values.setTimestamp(taskIndex.timestamp);               // taskEcgIndex.timestamp
        values.setDeviceId(taskIndex.device_id);                // taskEcgIndex.deviceId
        values.setDate(taskIndex.date);                         // taskEcgIndex.date
        values.setTaskId(taskIndex.task_id);                    // taskEcgIndex.task_id
        values.setRecordTime(taskIndex.record_time);            // taskEcgIndex.record_time
        values.setRrTimestamp(taskIndex.rr_timestamp);          // taskEcgIndex.rr_timestamp

        // The row id comes from the URI returned by the retried insert.
        Uri thisUri = insertWithRetry(c.getContentResolver(), values);
        return ContentUris.parseId(thisUri);
    }

    public static boolean saveHwwearIndex(Context c, TaskHwwearIndex hwwearIndex){

        if(hwwearIndex == null){
            return false;
        }

        TaskHwwearIndexContentValues hwwearContentValue = new TaskHwwearIndexContentValues();
        hwwearContentValue.setTimestamp(hwwearIndex.timestamp);                         //timestamp
        hwwearContentValue.setTaskId(hwwearIndex.task_id);                              //taskId
        hwwearContentValue.setStartTime(hwwearIndex.start_time);                        //start_time
        hwwearContentValue.setEndTime(hwwearIndex.end_time);                            //end_time
        hwwearContentValue.setWearTime(hwwearIndex.wear_time);                          //wear_time

        // This works as an upsert keyed on task_id. Every row with this task id is updated first,
        // and a new row is inserted only when no row changed. As long as writes go through here, a
        // task keeps a single row.
        TaskHwwearIndexSelection hwwearSelection = new TaskHwwearIndexSelection();
        hwwearSelection.whereTaskId(new int[]{hwwearIndex.task_id});

        int updated = hwwearContentValue.update(c.getContentResolver(), hwwearSelection);
        if(updated > 0){
            return true;
        }else{
            Uri thisUri = insertWithRetry(c.getContentResolver(), hwwearContentValue);
            long rowId = ContentUris.parseId(thisUri);
            // Insert success is judged by a positive row id.
            if(rowId > 0)
                return true;
            else
                return false;
        }
    }

    public static boolean mergeHwwearIndex(Context c, TaskHwwearIndex hwwearIndex){
        if(hwwearIndex == null){
            return false;
        }

        //-- query
        TaskHwwearIndexContentValues hwContentValue = new TaskHwwearIndexContentValues();
        // The stored row for this task decides the path. If there is none, all five columns are
        // inserted. Otherwise one of three merge rules updates it.
        TaskHwwearIndex existItem = ProviderQueries.getHwwearIndex(c, hwwearIndex.task_id);

        if(existItem == null){
            DebugLog.logVerbose("Insert hwwearIndex");
            hwContentValue.setTimestamp(hwwearIndex.timestamp);                             //timestamp
            hwContentValue.setTaskId(hwwearIndex.task_id);                                  //taskId
            hwContentValue.setStartTime(hwwearIndex.start_time);                            //start_time
            hwContentValue.setEndTime(hwwearIndex.end_time);                                //end_time
            hwContentValue.setWearTime(hwwearIndex.wear_time);                              //wear_time
            Uri thisUri = insertWithRetry(c.getContentResolver(), hwContentValue);
            if(ContentUris.parseId(thisUri) > 0){
                return true;
            }
        }else{

            //–- database action state
            boolean shouldCommit = false;

            // A matching start time with a longer wear time means the new report covers the same
            // session more fully, so every column is replaced.
            if (hwwearIndex.start_time == existItem.start_time && hwwearIndex.wear_time > existItem.wear_time) {//--- overlap older
                hwContentValue.setTimestamp(hwwearIndex.timestamp);                         //timestamp
                hwContentValue.setTaskId(hwwearIndex.task_id);                              //taskId
                hwContentValue.setStartTime(hwwearIndex.start_time);                        //start_time
                hwContentValue.setEndTime(hwwearIndex.end_time);                            //end_time
                hwContentValue.setWearTime(hwwearIndex.wear_time);                          //wear_time
                shouldCommit = true;
            }
            else if(hwwearIndex.start_time >= existItem.end_time){//-- merge tasks

                // The new session starts at or after the stored end. The end moves forward and the
                // wear times add, so a stored 30 plus a new 20 gives 50. start_time and task_id
                // are not set, so the row keeps its stored start.
                hwContentValue.setTimestamp(hwwearIndex.timestamp);                         //timestamp
                hwContentValue.setEndTime(hwwearIndex.end_time);                            //end_time
                hwContentValue.setWearTime(existItem.wear_time + hwwearIndex.wear_time);    //wear_time
                shouldCommit = true;
            }
            else if(hwwearIndex.start_time < existItem.end_time && hwwearIndex.end_time > existItem.end_time){ //--- op time intersects
                // Partial overlap: the new span starts before the stored end and ends after it, so
                // only the part past the stored end is added. With a stored end of 1000 and a new
                // end of 1300, (1300 - 1000) / 60 = 5 is added to the stored wear time. Integer
                // division drops the remainder, so an excess of 59 adds 0.
                hwContentValue.setTimestamp(hwwearIndex.timestamp);                         //timestamp
                hwContentValue.setEndTime(hwwearIndex.end_time);                            //end_time
                int intersect_duration = (hwwearIndex.end_time - existItem.end_time)/60;
                hwContentValue.setWearTime(intersect_duration + existItem.wear_time);       //wear_time
                shouldCommit = true;
            }

            // Any other case, such as a new span lying wholly inside the stored one, or the same
            // start with no longer wear, writes nothing and the method returns false.
            if(shouldCommit) {
                DebugLog.logVerbose("Update hwwearIndex");
                TaskHwwearIndexSelection hwSelection = new TaskHwwearIndexSelection();
                hwSelection.whereTaskId(new int[]{hwwearIndex.task_id});
                int updated = hwContentValue.update(c.getContentResolver(), hwSelection);
                if(updated > 0){
                    return true;
                }
            }
        }

        return false;
    }

    public static long insertQuestionnaire(Context c, QuestionnaireData qData){

        if(qData == null){
            return 0;
        }

        TaskQuestionnaireContentValues values = new TaskQuestionnaireContentValues();
        values.setTimestamp(qData.timestamp);                                   //-- taskQuestionnaire.timestamp
        values.setTaskId(qData.task_id);                                        //-- taskQuestionnaire.task_id
        values.setDate(qData.date);                                             //-- taskQuestionnaire.date
        values.setQuestId(qData.quest_id);                                      //-- taskQuestionnaire.quest_id
        values.setAnswers(qData.getAnswerJsonStr());                             //-- taskQuestionnaire.answer

        // Without an attribute the column is cleared so no value is written for it. With one, it
        // is stored as its JSON text.
        if(qData.getAttribute() == null){
            values.clearAttribute();
        }else {
            values.setAttribute(qData.getAttribute().toJsonStr());              //-- taskQuestionnaire.attribute
        }

        //-- Insert
        Uri insertedUri = insertWithRetry(c.getContentResolver(), values);
        // The row id of the inserted questionnaire is returned, or 0 for a null argument.
        long rowId = ContentUris.parseId(insertedUri);

        return rowId;
    }

    public static int deleteTaskEcgIndexes(Context c, int updatedTime){
        // No rows are removed. Every row whose timestamp is still 0 is given updatedTime, and the
        // number of rows changed is returned; cleanupAfterDelete relies on that count.
        TaskEcgIndexSelection selection = new TaskEcgIndexSelection();
        selection.whereTimestamp(new int[]{ 0 });

        TaskEcgIndexContentValues values = new TaskEcgIndexContentValues();
        values.setTimestamp(updatedTime);
        return values.update(c.getContentResolver(), selection);
    }

    public static int updateTaskEcgIndex(Context c, TaskEcgIndex taskIndex){

        // Unlike the insert methods there is no null check: taskIndex is read at once, so it must
        // not be null.
        DebugLog.logVerbose("updateTaskEcgIndex taskId:" + taskIndex.task_id + " recordTime:" + taskIndex.record_time);

        TaskEcgIndexSelection selection = new TaskEcgIndexSelection();
        // Rows must match both rr_timestamp and task_id. Only timestamp and record_time are
        // rewritten, and every other column keeps its stored value.
        selection.whereRrTimestamp(taskIndex.rr_timestamp)
                .and().whereTaskId(taskIndex.task_id);
        TaskEcgIndexContentValues values = new TaskEcgIndexContentValues();
        values.setTimestamp(taskIndex.timestamp);
        values.setRecordTime(taskIndex.record_time);
        int ret = values.update(c.getContentResolver(), selection);

        return ret;
    }

    public static long insertSlpReportData(Context c, SlpReportData slpData){
        if(slpData == null){
            return 0;
        }
        // The network model's fields are copied as they are into the sleep_report columns, with no
        // defaults filled in, unlike insertSleepReport.
        SleepReportUpdater values = new SleepReportUpdater();

        //-- mapping
        values.setTimestamp(slpData.timestamp);                         //sleep_report.timestamp
        values.setTimeOffset(slpData.timeoffset);                       //sleep_report.timeoffset
        values.setDate(slpData.date);                                   //sleep_report.date
        values.setSleepTime(slpData.slp_start);                          //sleep_report.slp_start
        values.setSleepOffTime(slpData.slp_end);                              //sleep_report.slp_end
        values.setReport(slpData.report);                               //sleep_report.report

        values.setStage(slpData.stage);                                 //sleep_report.stage
        values.setPosture(slpData.posture);                            //sleep_report.postures
        values.setRestHr(slpData.rest_hr);                              //sleep_report.rest_hr
        values.setAppendix(slpData.appendix);                           //sleep_report.appendix

        Uri insertedUri = insertWithRetry(c.getContentResolver(), values);
        long rowId = ContentUris.parseId(insertedUri);

        return rowId;
    }

    public static long insertSleepReport(Context c, SleepReportContent sleepReport){

        if(sleepReport == null){
            return 0;
        }

        SleepReportUpdater values = new SleepReportUpdater();

        //-- mapping
        values.setTimestamp(sleepReport.timeStamp);                    //sleep_report.timestamp
        values.setTimeOffset(sleepReport.timeOffset);                  //sleep_report.timeoffset
        values.setDate(sleepReport.dateStr);                           //sleep_report.date
        values.setSleepTime(sleepReport.sleepingTime);                  //sleep_report.slp_start
        values.setSleepOffTime(sleepReport.sleepOffTime);                    //sleep_report.slp_end
        // The report object is stored as its toString text.
        values.setReport(sleepReport.sleepReport.toString());          //sleep_report.report

        values.setStage(sleepReport.sleepStage);                       //-- sleep_report.stage

        // When there are no postures an empty string is stored instead of leaving the column
        // unset.
        if(sleepReport.hasPostures())
            values.setPosture(sleepReport.getPostures());             //-- sleep_report.postures
        else
            values.setPosture("");

        values.setRestHr(sleepReport.restHr);                          //-- sleep_report.rest_hr
        // The appendix column is written only when a value exists.
        if(sleepReport.getAppendix() != null){
            values.setAppendix(sleepReport.getAppendix());             //-- sleep_report.appendix
        }

        Uri insertedUri = insertWithRetry(c.getContentResolver(), values);
        long rowId = ContentUris.parseId(insertedUri);

        return rowId;
    }

    public static int clearSlpReportsByKey(Context context, int timestamp){
        SleepReportQuery selection = new SleepReportQuery();
        // Sleep reports whose timestamp is still 0 are stamped with the given time. The returned
        // count tells cleanupAfterDelete whether to record that time.
        selection.whereTimestampIn(new int[]{ 0 });

        SleepReportUpdater values = new SleepReportUpdater();
        values.setTimestamp(timestamp);
        return values.update(context.getContentResolver(), selection);
    }

    public static int updateSlpReport(Context context, long rowId, int timestamp){
        SleepReportQuery selection = new SleepReportQuery();
        // Only the row with this id is targeted, and only its timestamp is rewritten.
        selection.whereId(new long[] { rowId });

        SleepReportUpdater values = new SleepReportUpdater();
        values.setTimestamp(timestamp);
        return values.update(context.getContentResolver(), selection);
    }

    public static long insertRelaxIndex(Context context, RelaxIndex rindex){
        if(rindex == null){
            return 0;
        }

        RelaxIndexUpdater updater = new RelaxIndexUpdater();
        // The timestamp comes from a getter, while the other columns come from public fields.
        updater.setTimestamp(rindex.getTimestamp());     // relax_index.timestamp
        updater.setTimeOffset(rindex.timeoffset);        // relax_index.timeoffset
        updater.setDate(rindex.date);                    // relax_index.date
        updater.setEndDate(rindex.enddate);              // relax_index.enddate
        updater.setStartTime(rindex.starttime);          // relax_index.starttime
        updater.setEndTime(rindex.endtime);              // relax_index.endtime
        updater.setRate(rindex.rate);                    // relax_index.rate
        updater.setHr(rindex.hr);                        // relax_index.hr
        updater.setRelax(rindex.relax);                  // relax_index.relax

        Uri insertedUri = insertWithRetry(context.getContentResolver(), updater);
        long rowId = ContentUris.parseId(insertedUri);

        return rowId;
    }

    public static int updateRelaxIndex(Context context, long rowId, RtRelaxIndex rindex){
        if(rindex == null){
            return 0;
        }

        RelaxIndexQuery selection = new RelaxIndexQuery();
        selection.whereId(rowId);

        // timeoffset is not set here, so an update keeps the row's stored offset and changes the
        // other eight columns.
        RelaxIndexUpdater updater = new RelaxIndexUpdater();
        updater.setTimestamp(rindex.getTimestamp());       // relax_index.timestamp
        updater.setDate(rindex.date);                      // relax_index.date
        updater.setEndDate(rindex.enddate);                // relax_index.enddate
        updater.setStartTime(rindex.starttime);            // relax_index.starttime
        updater.setEndTime(rindex.endtime);                // relax_index.endtime
        updater.setRate(rindex.rate);                      // relax_index.rate
        updater.setHr(rindex.hr);                          // relax_index.hr
        updater.setRelax(rindex.relax);                    // relax_index.relax

        return updater.update(context.getContentResolver(), selection);
    }

    public static int clearRelaxIndexesByKey(Context context, int timestamp){
        RelaxIndexQuery selection = new RelaxIndexQuery();
        // Relax rows whose timestamp is still 0 take the given time; the count returned decides
        // whether cleanupAfterDelete records it.
        selection.whereTimestampIn(new int[]{ 0 });

        RelaxIndexUpdater updater = new RelaxIndexUpdater();
        updater.setTimestamp(timestamp);
        return updater.update(context.getContentResolver(), selection);
    }

    public static int updateRelaxIndexById(Context context, long recordId, int timestamp){
        RelaxIndexQuery selection = new RelaxIndexQuery();
        selection.whereId(recordId);

        RelaxIndexUpdater updater = new RelaxIndexUpdater();
        updater.setTimestamp(timestamp);
        return updater.update(context.getContentResolver(), selection);
    }

    public static int deleteRelaxIndexByTask(Context context, int timestamp){
        RelaxIndexQuery selection = new RelaxIndexQuery();
        // The argument is matched against the starttime column, not the timestamp column, so this
        // removes every relax row that began at that moment.
        selection.whereStartTimeIn(new int[]{ timestamp });

        return selection.delete(context);
    }

    public static int clearAllRelaxIndexes(Context context){
        RelaxIndexQuery selection = new RelaxIndexQuery();
        // Only rows with timestamp 0 are deleted; rows already stamped with a real time survive.
        selection.whereTimestampIn(new int[]{ 0 });
        return selection.delete(context);
    }

    public static int deleteRelaxIndexById(Context context, long recordId){
        RelaxIndexQuery selection = new RelaxIndexQuery();
        // Deletes the single relax row with this id, and returns 0 if it no longer exists.
        selection.whereId(recordId);
        return selection.delete(context);
    }

    public static int clearAllSlpReports(Context context){
        SleepReportQuery selection = new SleepReportQuery();
        // As with the relax table, only sleep reports with timestamp 0 are deleted.
        selection.whereTimestampIn(new int[]{ 0 });
        return selection.delete(context);
    }

    public static int deleteSlpReportById(Context context, long recordId){
        SleepReportQuery selection = new SleepReportQuery();
        selection.whereId(new long[]{ recordId });
        return selection.delete(context);
    }

    public static int deleteSlpReportRange(Context context, int[] timestamps){
        SleepReportQuery selection = new SleepReportQuery();
        // timestamps must hold at least two entries: index 0 is matched to the sleep start and
        // index 1 to the sleep end. A row matching either one is deleted, so {1000, 2000} removes
        // a report starting at 1000 even if it ends elsewhere.
        selection.whereSleepTimeIn(new int[]{ timestamps[0] }).or().whereSleepOffTimeIn(new int[] { timestamps[1] });
        return selection.delete(context);
    }

    public static int deleteSlpReportsInRange(Context context, int timestamp, int offset){
        SleepReportQuery selection = new SleepReportQuery();
        // This removes reports whose sleep start falls in a window centred on timestamp; timestamp
        // 1000 with offset 60 gives 940 to 1060.
        selection.whereSleepTimeAtLeast(timestamp - offset).and().whereSleepTimeAtMost(timestamp + offset);
        return selection.delete(context);
    }

    public static int deleteSlpReportsAround(Context context, int timestamp, int offset){
        int count = 0;
        SleepReportQuery slpBefore = new SleepReportQuery();
        // Here offset is a second point in time compared with the sleep-off time, not a distance
        // added to timestamp. The first pass removes reports that start before timestamp and end
        // after offset.
        slpBefore.whereSleepTimeBefore(timestamp).and().whereSleepOffTimeAfter(offset);
        count += slpBefore.delete(context);

        SleepReportQuery slpAfter = new SleepReportQuery();
        // The second pass removes reports that start after timestamp and end before offset. The
        // return value is the sum of both deletions.
        slpAfter.whereSleepTimeAfter(timestamp).and().whereSleepOffTimeBefore(offset);
        count += slpAfter.delete(context);

        return count;
    }

    public static void cleanupAfterDelete(Context context, int timestamp){
        int count = 0;
        // Three tables are handled in turn: task ECG index, relax index, then sleep report. Each
        // step stamps that table's timestamp-0 rows with the given time. The time is saved through
        // AccountHelper only when at least one row changed, so a table with nothing pending keeps
        // its previously saved time.
        count = deleteTaskEcgIndexes(context, timestamp);
        if(count > 0) AccountHelper.updateTaskEcgIndexTimestamp(context, timestamp); //Save timestamp

        count = clearRelaxIndexesByKey(context, timestamp);
        if(count > 0) AccountHelper.updateRelaxIndexTimestamp(context, timestamp); //Save timestamp

        count = clearSlpReportsByKey(context, timestamp);
        if(count > 0) AccountHelper.updateSleepReportTimestamp(context, timestamp); //Save timestamp;
    }

    public static int saveSymptomSets(Context context, SymptomDataSet[] records){

        int count = 0;
        int synced_ts = 0;

        // One values object is reused for every record, so each field must be set or cleared on
        // every pass.
        SymptomRecordContentValues updater = new SymptomRecordContentValues();

        //-- important: sort by record time
        Arrays.sort(records);

        // Arrays.sort uses the element type's natural ordering, so records are inserted in that
        // order.
        for(SymptomDataSet record : records){

            updater.setTimestamp(record.getRecordTimeStamp());
            updater.setDate(record.getSymptomDate());
            updater.setTimeIndex(record.getTimeIndex());
            updater.setSymptoms(record.getSymptomsJsonStr());

            if(record.getManualSymptoms() != null){
                updater.setManualSymptoms(record.getManualSymptomsJsonStr());
            }else{
                // Clearing here stops the previous record's manual symptoms from carrying over to
                // a record that has none.
                updater.clearManualSymptoms();
            }

            Uri uri = insertWithRetry(context.getContentResolver(), updater);

            // The loop stops at the first insert that fails after retries. count then covers only
            // the records before that one, and synced_ts is the largest timestamp among them.
            if(uri != null){
                count += 1;
                if(record.getRecordTimeStamp() > synced_ts){
                    synced_ts = record.getRecordTimeStamp();
                }
            }else{
                break;
            }
        }

        // synced_ts starts at 0 and only grows, so a time is saved only if an inserted record had
        // a positive timestamp.
        if(synced_ts != 0){
            AccountHelper.updateSymptomsTimestamp(context, synced_ts);
        }

        return count;
    }

    public static long insertSymptomSet(Context context, SymptomDataSet record){

        if(record == null)
            return 0;

        SymptomRecordContentValues updater = new SymptomRecordContentValues();

        updater.setTimestamp(record.getRecordTimeStamp());
        updater.setDate(record.getSymptomDate());
        updater.setTimeIndex(record.getTimeIndex());
        updater.setSymptoms(record.getSymptomsJsonStr());
        if(record.getManualSymptoms() != null) {
            updater.setManualSymptoms(record.getManualSymptomsJsonStr());
        }else{
            updater.clearManualSymptoms();
        }

        Uri uri = insertWithRetry(context.getContentResolver(), updater);

        // The symptom sync time is updated only after a successful insert, and only for a positive
        // record timestamp.
        if(uri != null){
            int timestamp = 0;
            if(record.getRecordTimeStamp() > 0){
                timestamp = record.getRecordTimeStamp();
            }
            if(timestamp != 0)
                AccountHelper.updateSymptomsTimestamp(context, timestamp);
        }

        // A failed insert returns 0 instead of parsing a null URI.
        return uri != null ? ContentUris.parseId(uri) : 0;
    }

    public static int updateSymptomSet(Context context, SymptomDataSet record){

        if(record == null)
            return 0;

        SymptomRecordSelection selection = new SymptomRecordSelection();
        // Rows are matched by record timestamp, so every row sharing that timestamp is rewritten.
        // The modified flag is set to true on them, and resetSymptomSets clears it later.
        selection.whereTimestamp(new int[] { record.getRecordTimeStamp() });

        SymptomRecordContentValues updater = new SymptomRecordContentValues();

        updater.setTimestamp(record.getRecordTimeStamp());
        updater.setDate(record.getSymptomDate());
        updater.setTimeIndex(record.getTimeIndex());
        updater.setSymptoms(record.getSymptomsJsonStr());
        if(record.getManualSymptoms() != null) {
            updater.setManualSymptoms(record.getManualSymptomsJsonStr());
        }else{
            updater.clearManualSymptoms();
        }
        updater.setModified(new Boolean(true));

        return updater.update(context.getContentResolver(), selection);
    }

    public static int deleteSymptomSets(Context context, int timestamp){

        SymptomRecordSelection selection = new SymptomRecordSelection();
        selection.whereTimestamp(new int[] { timestamp });

        // Only rows whose timestamp equals the argument exactly are deleted.
        return selection.delete(context.getContentResolver());

    }

    public static int resetSymptomSets(Context context){
        SymptomRecordSelection selection = new SymptomRecordSelection();
        // The modified flag is cleared on every row that has it set, undoing what updateSymptomSet
        // marks.
        selection.whereModified(new Boolean(true));

        SymptomRecordContentValues updater = new SymptomRecordContentValues();
        updater.setModified(new Boolean(false));

        return updater.update(context.getContentResolver(), selection);
    }

    /**
     * 儲存問卷資料至database
     * @param context  Context
     * @param qArray  QuestionnaireData[]
     */
    public static void saveQuestionnaires(Context context, QuestionnaireData[] qArray){

        // An empty array returns at once, so no sync time is written.
        if(qArray.length == 0){
            return;
        }

        //-- important , sort records
        Arrays.sort(qArray);

        int synced_ts = 0;

        for(QuestionnaireData data : qArray) {

            // A fresh values object is built per record, so a record without an attribute leaves
            // that column unset without needing a clear call.
            TaskQuestionnaireContentValues updater = new TaskQuestionnaireContentValues();

            updater.setTimestamp(data.timestamp);               //-- timestamp
            updater.setTaskId(data.task_id);                    //-- task_id
            updater.setDate(data.date);                         //-- date
            updater.setQuestId(data.quest_id);                  //-- quest_id
            updater.setAnswers(data.getAnswerJsonStr());         //-- answer

            if(data.getAttribute() != null) {
                updater.setAttribute(data.getAttribute().toJsonStr()); //-- attribute
            }

            // The first insert that fails after retries ends the loop. synced_ts then reflects
            // only the questionnaires already stored, so later records are not counted as synced.
            if(insertWithRetry(context.getContentResolver(), updater) == null){
                break;
            }
            if(data.timestamp > synced_ts){
                synced_ts = data.timestamp;
            }
        }

        if(synced_ts != 0){
            AccountHelper.updateQuestionnaireTimestamp(context, synced_ts);
        }
    }

    public static long saveNews(Context context, News news){

        NewsContentValues newsContentValues = new NewsContentValues();

        // news_id and date are written only when present, so an update never overwrites them with
        // null.
        if(news.news_id != null){ newsContentValues.setNewsId(news.news_id); }
        if(news.date != null) { newsContentValues.setDate(news.date); }

        newsContentValues.setArticle(news.getArticleJson());
        newsContentValues.setAuthor(news.getAuthorJson());
        newsContentValues.setUnread(news.getUnread());

        // A 0 from getNewsIdOf means no stored row has this news id, so the row is inserted.
        // Otherwise it is updated. The return value is therefore a row id after an insert but a
        // count of updated rows after an update.
        if(Long.valueOf(ProviderQueries.getNewsIdOf(context, news.news_id)) == 0){

            // New rows get an empty string when no link is given.
            if(news.news_link != null) { newsContentValues.setNewsLink(news.news_link); }
            else{ newsContentValues.setNewsLink(""); }

            Uri uri = insertWithRetry(context.getContentResolver(), newsContentValues);
            return ContentUris.parseId(uri);

        }else{

            // On update the stored link is kept unless a new one is supplied.
            if(news.news_link != null) { newsContentValues.setNewsLink(news.news_link); } //-- override news_link if given

            NewsSelection newsContentSelection = new NewsSelection();
            newsContentSelection.whereNewsIdIn(new String[] { news.news_id });

            return newsContentValues.update(context.getContentResolver(), newsContentSelection);
        }
    }

    public static int updateNewsById(Context context, String newsId, int read){

        NewsSelection selection = new NewsSelection();
        selection.whereNewsIdIn(new String[] { newsId });

        NewsContentValues values = new NewsContentValues();
        // The read argument is written as given into the unread column for every row with this
        // news id.
        values.setUnread(read);

        return values.update(context.getContentResolver(), selection);
    }

    public static int updateNewsState(Context context){

        NewsSelection selection = new NewsSelection();
        // Every row with unread 1 is set to 0, and the number of rows changed is returned.
        selection.whereUnreadIn(new int[] { 1 });

        NewsContentValues values = new NewsContentValues();
        values.setUnread(0);                                    //-- unread = 0

        return values.update(context.getContentResolver(), selection);
    }

    public static int deleteOldestPendingEcgRead(Context context){

        ReadEcgIndexSelection selection = new ReadEcgIndexSelection();
        // The query asks for the lowest-id row among those with timestamp 0, reading only its _id.
        selection.timestamp(0).limit(1).orderByIdAscending();

        final String[] FIELDS = { "_id" };
        ReadEcgIndexCursor cursor = selection.query(context.getContentResolver(), FIELDS);
        if(cursor != null && cursor.getCount() > 0){
            // The id is read and the cursor closed before a second selection deletes exactly that
            // one row. When no timestamp-0 row exists, 0 is returned.
            cursor.moveToFirst();
            long id = cursor.getId();
            cursor.close();

            selection = new ReadEcgIndexSelection();
            selection.id(id);

            return selection.delete(context.getContentResolver());

        } else
            return 0;
    }

    public static long insertReadEcgIndex(Context context, int timestamp, int page){

        ReadEcgIndexContentValues values = new ReadEcgIndexContentValues();
        values.setTimestamp(timestamp);
        values.setPage(page);
        Uri recUri = insertWithRetry(context.getContentResolver(), values);

        // Returns the new row id for this timestamp and page pair.
        return ContentUris.parseId(recUri);
    }

    public static int clearPendingEcgReads(Context context){

        ReadEcgIndexSelection selection = new ReadEcgIndexSelection();
        // All timestamp-0 rows are deleted in one call, the same set that
        // deleteOldestPendingEcgRead drains one row at a time.
        selection.timestamp(0);

        return selection.delete(context.getContentResolver());
    }

    public static long insertRawData(Context context, RawData rawData){

        RawDataContentValues values = new RawDataContentValues();
        values.setSync(rawData.isSync());
        values.setDeviceId(rawData.device_id);
        values.setFwVer(rawData.fw_ver);
        values.setType(rawData.type);
        values.setMode(rawData.mode);
        values.setStarttime(rawData.starttime);
        values.setTimestamp(rawData.timestamp);
        values.setMillisec(rawData.millisec);
        values.setLength(rawData.length);
        values.setRaw(rawData.raw);

        String metadata = rawData.getMetadata();
        // Metadata is written only when non-empty, so an empty string leaves the column unset.
        if(metadata.length() > 0){
            values.setMetadata(metadata);
        }

        Uri savedUri = insertWithRetry(context.getContentResolver(), values);

        return ContentUris.parseId(savedUri);
    }

    public static int deleteSyncedRawData(Context context){

        RawDataSelection selection = new RawDataSelection();
        // Only raw rows with mode 7 that are already marked synced are deleted.
        selection.mode(new int[] { 7 }).and().whereSyncIs(true);

        return selection.delete(context.getContentResolver());
    }

    public static int deleteRawDataByType(Context context, int timestamp){

        RawDataSelection selection = new RawDataSelection();
        // This filter uses the type column, not mode: synced rows of type 7 whose timestamp is
        // strictly below the argument.
        selection.whereTypeIn(new int[] { 7 }).and().whereSyncIs(true).and().whereTimestampLt(timestamp);

        return selection.delete(context.getContentResolver());
    }

    public static int markRawDataSynced(Context context, long recordId){

        RawDataSelection selection = new RawDataSelection();
        selection.whereIdIn(recordId);

        RawDataContentValues values = new RawDataContentValues();
        // Only the sync flag of the row with this id is set; the other columns stay as they are.
        values.setSync(true);

        return values.update(context.getContentResolver(), selection);
    }

    /**
     * 插入資料至資料庫，失敗時重試
     */
    private static Uri insertWithRetry(ContentResolver contentResolver, BaseValues data){
        Uri uri = null;
        int times = 0;

        // The post-increment compares 0 through 5 before counting up, so there are at most six
        // insert attempts, and the loop ends at the first non-null URI.
        while(uri == null && (times++) <= 5) {
            uri = data.insert(contentResolver);
        }
        if (uri != null)
            DebugLog.logVerbose(uri.toString());

        // Returns null when all attempts failed. saveSymptomSets, insertSymptomSet and
        // saveQuestionnaires check for that; the other callers parse the id straight away.
        return uri;
    }
}
