/*
 * Runs sleep analysis over a chosen time window of stored raw device data and saves the resulting
 * sleep report. loadRecords gathers cached raw blobs, cut into pages, plus stored pages for the
 * window; startAnalysis or analyzeUserRange hands them to a DataProcessor whose callback merges
 * every delivered session into the report field. When the processor reports code 7 and a report is
 * present, analyzeAndSaveReport runs the report builder on a background thread, replaces
 * overlapping reports in the database and posts status codes to a Handler. The Handler forwards
 * them to the listener or turns them into local broadcasts. The date and time pickers let the user
 * choose a start and an end, confirm them, and then run analyzeUserRange.
 */
package com.ralsavik.tcmmodule.analysis;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.ralsavik.analytics.AnalyticsTracker;
import com.ralsavik.at202.flash.AccRecord;
import com.ralsavik.at202.flash.EcgRecord;
import com.ralsavik.at202.flash.PageList;
import com.ralsavik.at202.flash.PageBuffer;
import com.ralsavik.at202.flash.RecordHeader;
import com.ralsavik.at202.flash.RecordHeaderInfo;
import com.ralsavik.at202.flash.RecordSession;
import com.ralsavik.at202.control.DataProcessor;
import com.ralsavik.at202.control.SleepRecord;
import com.ralsavik.at202.util.DebugLog;
import com.ralsavik.tcmmodule.analysis.models.SleepReportAppendix;
import com.ralsavik.tcmmodule.analysis.models.SleepReportContent;
import com.ralsavik.tcmmodule.managers.AccountHelper;
import com.ralsavik.tcmmodule.managers.ContentDbHelper;
import com.ralsavik.tcmmodule.managers.ProviderQueries;
import com.ralsavik.tcmmodule.managers.TcmSyncAdapter;
import com.ralsavik.tcmmodule.managers.ViewLevelManager;
import com.ralsavik.tcmmodule.models.SharePreference;
import com.ralsavik.tcmmodule.models.localstore.RawData;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * A class to analyze sleep record within user defined time range.
 */
public class ManualSleepAnalyzer {
    /**
     * Callback to receive status from CPC analysis callbacks.
     */
    public interface StatusListener {
        /**
         * Receives each status code posted by the background save: 0 processing started, 1 new
         * report stored, -1 no report produced, 2 manual sleep end updated, 200 processing
         * finished, 400 no merged report available.
         */
        void onStatus(int status);
    }

    /**
     * Merged session built by the processor callback; it is reset to null before each parse and
     * read by the background save thread.
     */
    private SleepRecord report;

    /**
     * Window of raw data last handed to the processor; the save uses it as the analysis range.
     */
    private int[] rawRange;
    /**
     * Passed to the save as the range whose old reports are deleted; it also seeds the pickers,
     * where a 0 entry means no previous value.
     */
    private int[] sleepRange; //Original user sleep range
    /**
     * Start and end picked in the dialogs, as epoch seconds; they are truncated to int when the
     * confirm dialog builds the new range.
     */
    private double sleepStartTime;
    private double sleepEndTime;

    private Context context;
    private StatusListener listener;
    private Calendar calendar = Calendar.getInstance();
    private TimePickerDialog timePickerDialog;
    /**
     * 1 while picking the start, 2 while picking the end; being static, it is shared by all
     * instances.
     */
    private static int pickingPhase = 0;

    /**
     * These values are saved by startAnalysis or analyzeUserRange and read only when the processor
     * reports code 7, because the save starts from the callback rather than from the caller.
     */
    private String source;
    private boolean clearAfterSave;
    private boolean updateSleepEnd;

    /**
     * With no listener, the handler sends every status as a local broadcast.
     */
    public ManualSleepAnalyzer(Context context){
        this.context = context;
        sleepRange = new int[2];
        listener = null;
    }

    public ManualSleepAnalyzer(Context context, StatusListener listener){
        this.context = context;
        sleepRange = new int[2];
        this.listener = listener;
    }

    /**
     * Start analysis with pages of raw data within the specific time range.
     * @param source source of the request, stored in the report appendix
     * @param sleepRange the original user sleep time, if any.
     * @param rawRange time range of input CPC raw data
     * @param clearAfterSave request a sync after the report is saved
     * @param updateSleepEnd update the manual sleep end time after the report is saved
     */
    public void startAnalysis(String source, int[] sleepRange, int[] rawRange, boolean clearAfterSave, boolean updateSleepEnd){

        // Nothing is stored or parsed when the window holds no pages, so the caller gets no status
        // at all in that case.
        PageList pageList = loadRecords(rawRange);

        if(pageList.getPageCount() > 0 ) {
            this.source  = source;
            this.sleepRange = sleepRange;
            this.rawRange   = rawRange;
            this.clearAfterSave = clearAfterSave;
            this.updateSleepEnd = updateSleepEnd;
            // Clearing the report makes the callback start a fresh merge instead of appending to
            // an earlier analysis.
            this.report = null;
            DataProcessor dp = new DataProcessor(analysisCallback);
            dp.parseFile(pageList);
            pageList.clear();
        }
    }

    /**
     * Re-analyzes a user-picked window, taking the old range for the save from existing sleep
     * intervals in it. clearAfterSave and updateSleepEnd are not set here, so they keep the values
     * left by the last startAnalysis, or false.
     */
    public void analyzeUserRange(int[] range){
        PageList pageList = loadRecords(range);

        if(pageList.getPageCount() > 0 ) {
            this.source = "user";
            this.rawRange = range;
            List<int[]> oldReportTime = ProviderQueries.getSleepIntervalsInRange(context, range);
            if (oldReportTime.size() > 0) {
                DebugLog.logVerbose("oldReportTime.size:"+oldReportTime.size());
                // The old range runs from the first returned interval's start to the last one's
                // end; for example, intervals [100,200] and [300,400] give [100,400].
                sleepRange = new int[]{ oldReportTime.get(0)[0], oldReportTime.get(oldReportTime.size()-1)[1]};
            }else{
                // Zeros mean no earlier interval; the appendix then records 0,0 as the original
                // sleep time.
                sleepRange = new int[]{0,0};
            }

            this.report = null;
            DataProcessor dp = new DataProcessor(analysisCallback);
            dp.parseFile(pageList);
            pageList.clear();
        }
    }

    /**
     * Reload cached records and stored pages within the specific time range
     * @param range index 0 = start time, index 1 = end time
     *              Please be noticed that if record start time earlier than 15 mins of the input range, it won't be included.
     * @return all records
     */
    public PageList loadRecords(int[] range) {
        PageList pageList = new PageList();

        List<RawData> rawDataList = ProviderQueries.getRawDataRange(context, range);
        if (rawDataList != null) {
            DebugLog.logVerbose("reload rawDataList count:" + rawDataList.size());
            // Pages that start up to 900 seconds before the window are kept. For range [10000,
            // 20000] the limit is 9100, so a page starting at 9200 is kept and one at 9000 is
            // dropped.
            int expiredLimit =  range[0] - 900;
            for (RawData rawData : rawDataList) {
                int totalSize = rawData.raw.length;
                byte[] pageRaw;
                int start = 0;
                // Each blob is cut into 4224-byte pages and the final piece may be shorter; for
                // example, a 10000-byte blob gives pieces of 4224, 4224 and 1552 bytes.
                while(start < totalSize) {
                    //Less than a PAGE
                    if ((totalSize - start) < 4224) {
                        pageRaw = new byte[(totalSize - start)];
                    } else {
                        pageRaw = new byte[4224];
                    }

                    System.arraycopy(rawData.raw, start, pageRaw, 0, pageRaw.length);
                    // Each piece gets its own buffer so its header can be read before deciding
                    // whether to keep it.
                    PageBuffer page = new PageBuffer(0);
                    page.addPage(0, pageRaw);
                    RecordHeader header = page.getHeader();
                    // Only version-7 headers that start inside the widened window are added.
                    if (header.startTime > expiredLimit
                            && header.startTime <= range[1]
                            && header.version == 7) {
                        pageList.addPage(page);
                    }
                    start += 4224;
                }
            }
        }

        // The stored-page query starts at the later of the window start and the header from
        // getLastHeader. For example, a window start of 10000 and a header at 12000 give a query
        // from 12000 to the window end.
        int[] newTimeRange = new int[]{range[0], range[1]};
        DebugLog.logVerbose("rrFlashBuffer headerList.size():" + pageList.getHeaders().size() + ",getPageList.size():" + pageList.getPages().size());
        if (pageList.getHeaders().size() > 0) {
            RecordHeader recordHeader = pageList.getLastHeader();
            if(recordHeader != null) {
                DebugLog.logVerbose("lastHeader startTime:" + recordHeader.startTime);
                if (recordHeader.startTime > range[0]) {
                    newTimeRange[0] = recordHeader.startTime;
                }
            }
        }
        DebugLog.logVerbose("newTimeRange:"+newTimeRange[0]+","+newTimeRange[1]);
        // Stored pages are added after the cached ones.
        List<PageBuffer> rrPages = ProviderQueries.getPagesBetween(context, newTimeRange);
        if (rrPages != null) {
            DebugLog.logVerbose("reload pageList count:" + rrPages.size());
            for (PageBuffer page : rrPages) {
                pageList.addPage(page);
            }
        }
        return pageList;
    }

    /**
     * Analyze and store the session in SleepRecord. Runs in a background thread.
     * @param source source of the request, stored in the report appendix
     * @param oldRange the original user sleep time, if any.
     * @param newRange input CPC raw data time range
     * @param updateEnd update the manual sleep end time after the report is saved
     * @param syncAfter request a sync after the report is saved
     */
    public void analyzeAndSaveReport(final String source, final int[] oldRange, final int[] newRange, final boolean updateEnd, final boolean syncAfter) {
        // The work runs on a new thread, and statuses are posted through handler, so listener
        // calls and broadcasts happen on the thread that owns handler's looper.
        DebugLog.logVerbose("oldSleepTime:" + oldRange[0] + "," + oldRange[1]);
        DebugLog.logVerbose("newSleepTime:" + newRange[0] + "," + newRange[1]);
        DebugLog.logVerbose(report.toString());

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Reads report once into a local so that every later step uses the same session.
                SleepRecord session = report;
                if(session != null) {
                    handler.obtainMessage(0, 0, 0, null).sendToTarget();
                    int analysisStart = newRange[0];
                    int analysisEnd   = newRange[1];
                    // The analysis window is clamped to the session; newRange [1000, 9000] with a
                    // first header at 1500 and an end at 8000 gives 1500 to 8000.
                    if(analysisStart < session.getFirstHeader().startTime){
                        analysisStart = session.getFirstHeader().startTime;
                    }

                    if(analysisEnd > session.getEndTime()){
                        analysisEnd = session.getEndTime();
                    }

                    // A null result is posted as -1, and in that case no reports are deleted or
                    // inserted.
                    SleepReportContent sleepReport = processCpc(session, analysisStart, analysisEnd);
                    if (sleepReport != null) {
                        //Remove any old record in the range
                        int bResult =ContentDbHelper.deleteSlpReportRange(context, oldRange);
                        DebugLog.logVerbose("Delete oldSleepStartTime report:" + bResult);
                        bResult =ContentDbHelper.deleteSlpReportsAround(context, sleepReport.sleepingTime, sleepReport.sleepOffTime);
                        DebugLog.logVerbose("Delete reports between time range:" + bResult);

                        // The appendix stores the request source and the old range inside the
                        // report as a JSON string.
                        SleepReportAppendix appendix = new SleepReportAppendix();
                        appendix.setOriginalSleepTime(source, oldRange[0], oldRange[1]);
                        sleepReport.setAppendix(appendix.toJsonStr());

                        // The timestamp update, the sync and the manual end update happen only
                        // when the insert returns a positive value.
                        if (ContentDbHelper.insertSleepReport(context, sleepReport) > 0) {
                            AccountHelper.updateSleepReportTimestamp(context, sleepReport.timeStamp);
                            if (syncAfter){
                                TcmSyncAdapter.requestSync(context);
                            }
                            if (updateEnd) {
                                // The manual sleep end moves only when getFirstSleepTimestamp
                                // returns 0 for the old start; status 2 is posted after it.
                                int existingSession = ProviderQueries.getFirstSleepTimestamp(context, oldRange[0]);
                                if(existingSession == 0) {
                                    SharePreference.setManualSleepEnd(context, sleepReport.sleepOffTime);
                                    handler.obtainMessage(2, 0, 0, null).sendToTarget();
                                }
                            }
                        }

                        // The view level is refreshed whenever the report has sleep stage data,
                        // whether or not the insert succeeded.
                        if (sleepReport.sleepStage.length() > 0) {
                            ViewLevelManager.updateSleepViewLevel(context);
                        }

                        AnalyticsTracker.trackTcmMessage("NEW-SLEEP-REPORT", sleepReport.toSimpleString());
                        // Status 1 carries the new report's sleepingTime and sleepOffTime as arg1
                        // and arg2.
                        handler.obtainMessage(1, sleepReport.sleepingTime, sleepReport.sleepOffTime, null).sendToTarget();
                    } else {
                        handler.obtainMessage(-1, 0, 0, null).sendToTarget();
                    }
                    // 200 follows both the success path and the null-result path; 400 is the only
                    // status when no session was merged.
                    handler.obtainMessage(200, 0, 0, null).sendToTarget();
                }else{
                    handler.obtainMessage(400, 0, 0, null).sendToTarget();
                }
            }
        }).start();
    }

    /**
     * Built with the no-argument constructor, so it binds to the looper of the thread that creates
     * this object, and that thread must have one.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // A listener receives every code, including -1. Without one, codes map to local
            // broadcasts, and -1 falls to the default branch, which sends nothing.
            if(listener!=null){
                listener.onStatus(msg.what);
            }else {
                Intent broadcastIntent = null;
                switch (msg.what) {
                    case 0:     //Processing CPC
                        broadcastIntent = new Intent("com.kiipo.ManualCpcAnalysis.ACTION_CPCPROCESSING");
                        break;
                    case 1:     //Got new CPC
                        broadcastIntent = new Intent("com.kiipo.BandService.GOT_NEW_SLEEPREPORT");
                        broadcastIntent.putExtra("OldSleepStart", msg.arg1);
                        broadcastIntent.putExtra("OldSleepEnd", msg.arg2);
                        break;
                    case 200:   //CPC Processing Finished
                        broadcastIntent = new Intent("com.kiipo.ManualCpcAnalysis.ACTION_CPCPROCESS_DONE");
                        break;
                    case 2:     //Clear live raw date
                        broadcastIntent = new Intent("com.kiipo.ManualCpcAnalysis.ACTION_CLEAR_RTBUFFER");
                        break;
                    case 400:   //SleepReport's rr source is expired
                        DebugLog.logVerbose("SleepReport source is expired, No Sleep RR File");
                        broadcastIntent = new Intent("com.kiipo.ManualCpcAnalysis.ERROR_FILENOTEXIST");
                        break;
                    default:
                        super.handleMessage(msg);
                        break;
                }
                if(broadcastIntent != null)
                    LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
            }
        }
    };

    /**
     * Runs the builder over the session and accepts result codes 0 and 1, returning the first
     * built report; any other code, or a false analyzeRecordOptional, gives null.
     */
    private SleepReportContent processCpc(RecordSession session, int startTime, int endTime) {

        SleepReportBuilder reportBuilder = new SleepReportBuilder(0.001f, 1, 1);
        if(reportBuilder.analyzeRecordOptional(session, true)){
            int resultCode = reportBuilder.addSleepData(false, startTime, endTime);
            int processTime = (int) reportBuilder.getElapsedMillis();
            // Elapsed time is logged in whole seconds (2500 ms logs 2), while analytics get the
            // milliseconds.
            DebugLog.logVerbose("CPC processTime:" + processTime / 1000);
            AnalyticsTracker.trackTcmMessage("MANUAL_CPC_DONE", "ResultCode:"+resultCode+",ProcessTime"+processTime);
            if (resultCode == 0 || resultCode == 1){
                List<SleepReportContent> reports = reportBuilder.getReports();
                return reports.get(0);
            }
        }
        return null;
    }

    private void broadcast(Intent intent){
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Date step of the two-step picker: it writes the chosen date into the shared calendar, then
     * opens a time picker whose result completes the start in phase 1 or the end in phase 2.
     */
    final DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

            // Ignores the callback when the picker view is no longer shown.
            if (!view.isShown()) {
                return;
            }
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, monthOfYear);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            String[] dateText = {new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime())};

            TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    if (!view.isShown()) {
                        return;
                    }
                    calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    calendar.set(Calendar.MINUTE, minute);
                    dateText[0] = dateText[0] + " " + String.valueOf(hourOfDay) + ":" + String.valueOf(minute) + ":00.000 UTC";
                    // Phase 1 stores the start in epoch seconds and reopens the date picker for
                    // the end; phase 2 stores the end and shows the confirm dialog.
                    if (pickingPhase == 1) {
                        sleepStartTime = calendar.getTimeInMillis() / 1000;
                        Log.d("CPC mNewSleepStartTime:", String.valueOf((int) sleepStartTime));
                        //Go back to setTime again
                        showDatePicker(2);
                    } else if (pickingPhase == 2) {
                        sleepEndTime = calendar.getTimeInMillis() / 1000;
                        Log.d("CPC mNewSleepEndTime:", String.valueOf((int) sleepEndTime));
                        showConfirmDialog("確認出入睡時間", sleepRange);
                    }
                }
            };

            if (pickingPhase == 1) {
                //First time
                if (sleepRange[0] == 0) {
                    timePickerDialog = new TimePickerDialog(context, timeListener,
                            calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
                } else {
                    int hour = getHour(sleepRange[0], false);
                    int minute = getMinute(sleepRange[0], false);
                    timePickerDialog = new TimePickerDialog(context, timeListener, hour, minute, true);
                }
            } else {
                //First time
                if (sleepRange[1] == 0) {
                    timePickerDialog = new TimePickerDialog(context, timeListener,
                            calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
                } else {
                    int hour = getHour(sleepRange[1], false);
                    int minute = getMinute(sleepRange[1], false);
                    timePickerDialog = new TimePickerDialog(context, timeListener, hour, minute, true);
                }
            }
            timePickerDialog.show();
        }
    };

    /**
     * Writes into the existing sleepRange array, which the pickers use as starting values; 0 means
     * none.
     */
    public void setRange(int startSec, int endSec){
        sleepRange[0] = startSec;
        sleepRange[1] = endSec;
    }

    /**
     * Phase 1 picks the start and any other value picks the end. The date dialog opens at the
     * stored range value if it is non-zero, else at the shared calendar's date.
     */
    public void showDatePicker(int phase) {
        pickingPhase = phase;
        DatePickerDialog datePickerDialog;
        if (pickingPhase == 1) {
            Toast.makeText(context, "請選擇入睡時間", Toast.LENGTH_SHORT).show();
            if (sleepRange[0] == 0) {
                //First time
                datePickerDialog = new DatePickerDialog(context, dateListener,
                        calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
            } else {
                int year = getYear(sleepRange[0], false);
                int month = getMonth(sleepRange[0], false);
                int day = getDay(sleepRange[0], false);
                datePickerDialog = new DatePickerDialog(context, dateListener,
                        year, month, day);
            }
        } else {
            Toast.makeText(context, "請選擇出睡時間", Toast.LENGTH_SHORT).show();
            if (sleepRange[1] == 0) {
                //First time
                datePickerDialog = new DatePickerDialog(context, dateListener,
                        calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
            } else {
                int year = getYear(sleepRange[1], false);
                int month = getMonth(sleepRange[1], false);
                int day = getDay(sleepRange[1], false);
                datePickerDialog = new DatePickerDialog(context, dateListener,
                        year, month, day);
            }
        }
        datePickerDialog.show();
    }

    /**
     * These helpers convert epoch seconds to one calendar field in the device's zone, or in UTC
     * when isUTC is true; every call here passes false. The month is zero-based, as
     * DatePickerDialog expects.
     */
    private int getYear(long timeInSecond, boolean isUTC) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInSecond * 1000);
        if (isUTC)
            calendar.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
        return calendar.get(Calendar.YEAR);
    }

    private int getMonth(long timeInSecond, boolean isUTC) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInSecond * 1000);
        if (isUTC)
            calendar.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
        return calendar.get(Calendar.MONTH);
    }

    private int getDay(long timeInSecond, boolean isUTC) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInSecond * 1000);
        if (isUTC)
            calendar.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    private int getHour(long timeInSecond, boolean isUTC) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInSecond * 1000);
        if (isUTC)
            calendar.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    private int getMinute(long timeInSecond, boolean isUTC) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInSecond * 1000);
        if (isUTC)
            calendar.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
        return calendar.get(Calendar.MINUTE);
    }

    /**
     * Shows the picked start and end in local time; confirming runs analyzeUserRange on the picked
     * range.
     */
    private void showConfirmDialog(String title, final int[] oldSleepRange) {
        String content = "";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        content += "入睡時間:";
        content += sdf.format(new Date((long) sleepStartTime * 1000));
        content += "\n";
        content += "出睡時間:";
        content += sdf.format(new Date((long) sleepEndTime * 1000));
        new MaterialDialog.Builder(context)
                .title(title)
                .content(content)
                .positiveText("確認")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Seconds are truncated to int for the range passed to analyzeUserRange.
                        int[] newRange = new int[]{(int) sleepStartTime, (int) sleepEndTime};
                        analyzeUserRange(newRange);
                        dialog.dismiss();
                    }
                })                .negativeText("取消")
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                }).show();

    }

    /**
     * Every session delivered by onRead or onBlocks is merged into one SleepRecord. The first
     * becomes the report and later ones are appended to it.
     */
    DataProcessor.Listener analysisCallback = new DataProcessor.Listener()
    {
        @Override
        public void onRecords(List<RecordHeaderInfo> headerInfoList) {
        }

        @Override
        public void onEcgRecords(List<EcgRecord> ecgRecords) {

        }

        @Override
        public void onAccRecords(List<AccRecord> accRecords) {

        }

        @Override
        public void onCode(int code) {
            // Only code 7 with a merged report triggers the save; other codes, and code 7 with no
            // sessions delivered, are ignored.
            if(code == 7 && report != null) {
                analyzeAndSaveReport(source, sleepRange, rawRange, updateSleepEnd, clearAfterSave);
            }
        }

        @Override
        public void onRead(int fileIndex, int fileStage, RecordSession session) {
            if(report == null){
                report = new SleepRecord(session, true);
            }else{
                report.appendRtRrRecAsContSleepRec(new SleepRecord(session, true));
            }
        }

        @Override
        public void onBlocks(List<RecordSession> sessionList) {
            for(RecordSession session : sessionList) {
                if (report == null) {
                    report = new SleepRecord(session, true);
                } else {
                    report.appendRtRrRecAsContSleepRec(new SleepRecord(session, true));
                }
            }
        }

        @Override
        public void onIdle() {

        }
    };
}
