/*
 * Turns one RR-interval recording into a RelaxIndex. The raw RR values are smoothed into
 * heart-rate bytes by a WindowedAverager, while a TcmSession scores the cumulative RR timeline
 * against stress and relax reference models and a queue of learned feature rows. The models and
 * features are read from modeldata.txt in the constructor, may be replaced by the session's
 * results during analyze, and are written back only by an explicit saveModels call. Each analyze
 * call resets the per-record times, dates and RR values, so one instance can handle records one
 * after another while models and features carry over between calls.
 */
package com.ralsavik.tcmmodule.analysis;

import android.content.Context;
import android.util.Base64;

import com.ralsavik.at202.control.SleepRecord;
import com.ralsavik.at202.flash.RecordHeader;
import com.ralsavik.at202.flash.RecordSession;
import com.ralsavik.at202.util.ByteUtils;
import com.ralsavik.tcmmodule.analysis.models.RelaxFeature;
import com.ralsavik.tcmmodule.analysis.models.RelaxModelData;
import com.ralsavik.tcmmodule.analysis.models.RelaxModels;
import com.ralsavik.tcmmodule.managers.AccountHelper;
import com.ralsavik.tcmmodule.models.relaxindex.RelaxIndex;
import com.ralsavik.tcmmodule.util.DateUtils;
import com.ralsavik.tcmmodule.util.FileUtils;
import com.ralsavik.tcmmodule.util.Logger;

import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

/**
 * Heart Rate Relax Index Analyzer
 */

public class HrRelaxAnalyzer {
    private Context context;
    /**
     * Created anew in each buildIndex call and released at its end; the field holds it only
     * between those two points.
     */
    private TcmSession processor;

    private RelaxModels relaxModels;
    /**
     * Rows of four doubles, loaded from storage and extended by computeRelaxBytes; its current
     * size marks how many leading lines of the session's feature output count as already known.
     */
    private Deque<double[]> relaxFeatures;

    private int[] rrValues;  // RR Value in Milli-seconds unit.
    /**
     * Running sum of rrValues in milliseconds, e.g. RR values 800, 820, 790 give 800, 1620, 2410;
     * this is the timeline fed to the session.
     */
    private double[] cumulativeRr;
    private int startTime, endTime;
    private String startDate, endDate;

    private WindowedAverager smoother;

    /**
     * Holds the start stamp from System.currentTimeMillis during an analysis, then buildIndex
     * replaces it with the elapsed milliseconds.
     */
    private long processTimeMs;
    private int featureDropCount = 0;
    /**
     * Set once at least one new feature row is accepted; saveModels writes nothing while it is
     * false.
     */
    private boolean featuresChanged = false;

    /**
     * Creates the analyzer and loads the saved relax models.
     *
     * @param context example: Activity.this
     */
    public HrRelaxAnalyzer(Context context) {
        this.context = context;
        smoother = new WindowedAverager(5);

        // Loading here means relaxModels and relaxFeatures are set before any analyze call uses
        // them.
        loadModels();
    }

    public void reset() {
        processTimeMs = 0;  // invalid;
        startTime = 0;
        endTime = 0;
        startDate = "";
        endDate = "";

        // cumulativeRr is left as it is; loadRrRecord overwrites it whenever the record has RR
        // data, and analyze stops before using it otherwise.
        rrValues = new int[0];
    }

    private void loadModels() {
        String sModels = HrRelaxAnalyzer.loadSavedModels(context);

        // Empty file content falls through to the default models and an empty feature queue.
        if (sModels.length() > 0) {
            RelaxModelData modelData = new RelaxModelData(sModels);
            // Stored data without usable models still keeps its stored features; only the models
            // fall back to defaults.
            if (modelData.getModels() != null)
                relaxModels = modelData.getModels();
            else {
                double[] stressModel = new double[]{3.0, 500.0, 0, 25.0};
                double[] relaxModel = new double[]{40.0, 1200.0, 0, 2.0};
                relaxModels = new RelaxModels(stressModel, relaxModel);
            }

            if (modelData.getFeatures().length > 0) {
                Logger.logDebug("modelData.getFeatures().length:" + modelData.getFeatures().length);
                relaxFeatures = RelaxFeature.toDoubleList(modelData.getFeatures());
            } else
                relaxFeatures = new LinkedList<>();
        } else {
            // No relax models storage in device. Use default Models.
            double[] stressModel = new double[]{3.0, 500.0, 0, 25.0};
            double[] relaxModel = new double[]{40.0, 1200.0, 0, 2.0};

            relaxModels = new RelaxModels(stressModel, relaxModel);
            relaxFeatures = new LinkedList<>();
        }

        Logger.logDebug("mRelaxFeatureList size:" + relaxFeatures.size());
    }


    /**
     * Getter method
     * @return int: Relax Index processing Time in milli-seconds unit;
     */
    public int getProcessTime() {
        // Narrows the long to int; the value is an elapsed time only after buildIndex has run for
        // the latest record, since it holds a start stamp in between.
        return (int) processTimeMs;
    }

    /**
     * Load an Heart Rate Daily Record that retrieved from AT-series devices.
     *
     */
    private boolean loadRrRecord(RecordSession record) {
        // Only the first header's start time is used; all RR samples of the session are taken in
        // list order.
        if (record.getRrList().size() > 0) {
            RecordHeader header = record.getHeaderList().get(0);

            rrValues = new int[record.getRrList().size()];
            cumulativeRr = new double[record.getRrList().size()];
            double mseconds = 0;
            for (int i = 0; i < record.getRrList().size(); i++) {
                mseconds = mseconds + record.getRrList().get(i).rr;
                rrValues[i] = record.getRrList().get(i).rr;
                cumulativeRr[i] = mseconds;
            }

            startTime = header.startTime;
            if (record instanceof SleepRecord) {
                endTime = ((SleepRecord) record).getEndTime();
                Logger.logDebug("Got RtRrRecord's endTime:" + endTime);
            } else  // RTRecord
                endTime = (int) (startTime + mseconds/1000); // Calculate from total length.

            // Both times are Unix seconds, so a record running past midnight gets different start
            // and end dates.
            startDate = DateUtils.formatUnixTime(startTime, "yyyy-MM-dd");
            endDate = DateUtils.formatUnixTime(endTime, "yyyy-MM-dd");

            return true;
        }

        return false;
    }

    /**
     * Analyzes an RR record and builds a RelaxIndex, or returns null when there is too
     * little data.
     *
     */
    public RelaxIndex analyze(RecordSession record, boolean hasTcmdData) {
        List<Byte> resultBytes;

        // Clears the previous record's times, dates and RR values so they cannot leak into this
        // result.
        reset();

        if (!loadRrRecord(record))
            return null;

        processTimeMs = System.currentTimeMillis();

        // Average RR values
        resultBytes = smoother.averageWindows(rrValues);

        // With three or fewer smoothed items no index is built, and the caller gets null just as
        // for an empty record.
        if (resultBytes.size() <= 3) {
            // Too less result items to build and reply index file
            return null;
        }

        return buildIndex(record, resultBytes, hasTcmdData);
    }

    private RelaxIndex buildIndex(RecordSession record, List<Byte> avgHrByteList, boolean parseTcmd) {
        List<Byte> relaxBytes = new ArrayList<>();
        List<Byte> outputRelaxBytes = new ArrayList<>();
        int cnt;

        // All three feeds must come before computeResult; the feature queue given here is the same
        // deque that computeRelaxBytes later extends.
        processor = new TcmSession();
        processor.feedMotion(cumulativeRr, record.getRrList());         // 1st Step
        processor.feedStressRelax(relaxModels.getStress(), relaxModels.getRelax());           // 2nd Step
        processor.feedQueue(relaxFeatures);

        int ret = processor.computeResult();       // 3rd Step
        // A negative result skips both branches, so the index is built from the smoothed HR bytes
        // and an empty relax list.
        if (ret >= 0) {
            // Compute success
            int[] byteArray = computeRelaxBytes(processor, parseTcmd);
            if (byteArray != null) {
                // Each score keeps only its low 8 bits as a byte; createIndex stores these bytes
                // unchanged.
                for (int b : byteArray)
                    relaxBytes.add((byte) b);

                Logger.logDebug("avgHrByteList.size = " + avgHrByteList.size());

                // Pads the front with copies of the first relax value for items the session did
                // not score, at most three: 20 HR items and 15 relax values give 5, capped to 3,
                // so the output has 18 items and the HR list is cut to 18. A negative difference
                // adds nothing.
                cnt = avgHrByteList.size() - relaxBytes.size();
                if (cnt > 3)
                    cnt = 3;

                for (int i = 0; i < cnt; i++)
                    outputRelaxBytes.add(relaxBytes.get(0));
                outputRelaxBytes.addAll(relaxBytes);

                if (avgHrByteList.size() > outputRelaxBytes.size())
                    avgHrByteList = avgHrByteList.subList(0, outputRelaxBytes.size());
            } else {
                // Cannot compute valid Relax values, use HR items to generate index
                // Fake values
                List<Byte> fakeRelaxBytes = new ArrayList<>();
                // Each smoothed HR byte is read unsigned (0 to 255) and mapped by toRelaxByte, so
                // this list matches the HR list in length.
                for (Byte value : avgHrByteList) {
                    fakeRelaxBytes.add(toRelaxByte((int)value & 0xFF));
                }
                outputRelaxBytes = fakeRelaxBytes;
            }
        }

        // Recycle resources
        processor.release();

        // Elapsed time runs from the stamp set in analyze and covers the session work and byte
        // building.
        processTimeMs = System.currentTimeMillis() - processTimeMs;
        Logger.logDebug("HrRelaxAnalysis Process Time:" + processTimeMs);

        return createIndex(avgHrByteList, outputRelaxBytes);
    }

    // Returns the relax index values, or null when the results cannot be parsed.
    private int[] computeRelaxBytes(TcmSession tcmSess, boolean parseTcmd) {
        int[] byteArray;
        String result, debugMsg;
        String[] tokens;

        // With parseTcmd false, models and features stay untouched and only the scores are read.
        if (parseTcmd) {
            // Taking Stress Reference Model;
            result = tcmSess.getStressModelResult();
            result = result.trim();

            double[] stressModel = new double[]{3.0, 500.0, 0, 25.0};

            tokens = result.split(",");
            // A result without exactly four comma-separated parts aborts the whole computation,
            // and buildIndex then falls back to HR-derived values.
            if (tokens.length != 4)
                return null;

            debugMsg = "Stress:" + tokens[0] + "," + tokens[1] + "," + tokens[2] + "," + tokens[3];
            Logger.logDebug(debugMsg);

            try {
                // Got X
                double dataX = Double.parseDouble(tokens[0]);
                // Each value is taken only inside its bound, otherwise the default stays; accepted
                // values are cut to three decimals toward zero, e.g. 3.14159 becomes 3141.59, then
                // 3141, then 3.141, and -2.5678 becomes -2.567.
                if (Math.abs(dataX) < 500.0)
                    stressModel[0] = (double) ((int) (dataX * 1000)) / 1000;
                // Got Y
                dataX = Double.parseDouble(tokens[1]);
                if (Math.abs(dataX) < 2000.0)
                    stressModel[1] = (double) ((int) (dataX * 1000)) / 1000;

                stressModel[2] = 0; // D always = 0:

                // Got M
                dataX = Double.parseDouble(tokens[3]);
                if (Math.abs(dataX) < 500.0)
                    stressModel[3] = (double) ((int) (dataX * 1000)) / 1000;
            } catch (NumberFormatException e) {
                e.printStackTrace();

                return null;
            }

            // Relax parsing follows the same rules with its own defaults; a failure here returns
            // null before either parsed model is stored.
            double[] relaxModel = new double[]{40.0, 1200.0, 0, 2.0};
            // Got Relax Reference Model;
            result = tcmSess.getRelaxModelResult();
            result = result.trim();

            tokens = result.split(",");
            if (tokens.length != 4)
                return null;

            debugMsg = "relax:" + tokens[0] + "," + tokens[1] + "," + tokens[2] + "," + tokens[3];
            Logger.logDebug(debugMsg);

            try {
                // Got X
                double dataX = Double.parseDouble(tokens[0]);
                if (Math.abs(dataX) < 500.0)
                    relaxModel[0] = (double) ((int) (dataX * 1000)) / 1000;
                // Got Y
                dataX = Double.parseDouble(tokens[1]);
                if (Math.abs(dataX) < 2000.0)
                    relaxModel[1] = (double) ((int) (dataX * 1000)) / 1000;

                relaxModel[2] = 0; // D always = 0:

                // Got M
                dataX = Double.parseDouble(tokens[3]);
                if (Math.abs(dataX) < 500.0)
                    relaxModel[3] = (double) ((int) (dataX * 1000)) / 1000;
            } catch (NumberFormatException e) {
                e.printStackTrace();

                return null;
            }

            // Both models are replaced only after both parsed, so the next analysis and saveModels
            // use them.
            relaxModels = new RelaxModels(stressModel, relaxModel);
            result = tcmSess.getFeatureResult();

            tokens = result.split("\n");
            // Fewer than two lines also returns null, though relaxModels has already been replaced
            // above.
            if (tokens.length < 2)
                return null;

            Deque<double[]> incomeFeatures = new LinkedList<double[]>();
            String[] values;

            // Now for extracting NEW Feature Items;
            for (int i = relaxFeatures.size(); i < tokens.length; i++) {
                values = tokens[i].split(",");
                // Got Feature Items
                double[] feature = new double[4];

                try {
                    feature[0] = Double.parseDouble(values[0]);
                    feature[1] = Double.parseDouble(values[1]);
                    feature[2] = Double.parseDouble(values[2]);
                    feature[3] = Double.parseDouble(values[3]);
                } catch (NumberFormatException e) {
                    // Force to break for loop
                    e.printStackTrace();
                    return null;
                }

                // Rows whose first or second value is -100 are skipped and do not mark the
                // features as changed.
                if (feature[0] == -100 || feature[1] == -100)
                    continue;

                incomeFeatures.add(feature);
                featuresChanged = true;

                // Do relaxFeatures list Update
                if (featureDropCount > 0) {
                    relaxFeatures.removeFirst();
                    featureDropCount--;
                }
            }

            // New rows go after all existing ones, so the next call's starting line moves forward
            // by the number accepted.
            if (incomeFeatures.size() > 0)
                relaxFeatures.addAll(incomeFeatures);

            Logger.logDebug("NEW Features size:" + relaxFeatures.size());
        }

        result = tcmSess.getScoreResult();
        tokens = result.split("\n");
        if (tokens.length == 0)
            return null;

        // One score per line, taken from its first comma field and truncated toward zero, e.g.
        // 72.9 gives 72; any unparsable line discards all scores.
        byteArray = new int[tokens.length];
        for (int i = 0; i < tokens.length; i++) {
            String[] fields = tokens[i].split(",");
            try {
                double relaxIndex = Double.parseDouble(fields[0]);
                byteArray[i] = (int) relaxIndex;
            } catch (NumberFormatException e) {
                // Force to break for loop
                e.printStackTrace();
                return null;
            }
        }

        return fillGaps(byteArray);
    }

    // Replaces each invalid value (-100) with its previous or next valid neighbour,
    // or with 50 when neither is valid.
    private int[] fillGaps(int[] relaxIndices) {
        int newValue;

        // Works left to right in place, so a filled entry counts as valid for the next one:
        // [60,-100,-100,80] becomes [60,60,60,80], [-100,70] becomes [70,70], and [-100,-100]
        // becomes [50,50].
        for (int i = 0; i < relaxIndices.length; i++) {
            if (relaxIndices[i] == -100) {
                // Got a bad value
                if ((i - 1) >= 0 && relaxIndices[i-1] != -100) {
                    // Use previous value
                    newValue = relaxIndices[i-1];
                    relaxIndices[i] = newValue;
                } else if ((i + 1) < relaxIndices.length && relaxIndices[i+1] != -100) {
                    // Use next value
                    newValue = relaxIndices[i+1];
                    relaxIndices[i] = newValue;
                } else
                    relaxIndices[i] = 50;  // use a 'regular' value to fill this gap.
            }
        }

        return relaxIndices;
    }

    private RelaxIndex createIndex(List<Byte> avgHrByteList, List<Byte> relaxByteList) {
        // The smoothed HR bytes go into the index only as Base64 text without line wraps; the
        // relax bytes go in as a raw array.
        byte[] avgByteArray = ByteUtils.toPrimitiveBytes(avgHrByteList.toArray(new Byte[0]));
        byte[] relaxArray = ByteUtils.toPrimitiveBytes(relaxByteList.toArray(new Byte[0]));
        String targetID = Base64.encodeToString(avgByteArray, Base64.NO_WRAP);

        // Stamped with the current Unix time and the start and end values set by loadRrRecord; 5
        // is the same literal as the averager's window argument.
        return new RelaxIndex(DateUtils.currentUnixTime(), startDate, endDate, startTime,
                endTime, 5, targetID, relaxArray);
    }


    /**
     * Maps an unsigned HR value to a relax value: up to 60 gives 100, 61 to 160 gives 160 minus
     * the value (90 gives 70, 160 gives 0), and above 160 gives 0.
     */
    private Byte toRelaxByte(int data) {
        if (data <= 60)
            return new Byte((byte) 100);
        else if (data > 60 && data <= 160)
            return new Byte((byte) (160-data));
        else // data > 160;
            return new Byte((byte) 0);
    }


    /**
     * Use this method to persist new updated Relax Models to device.
     */
    public void saveModels() {
        // Nothing is written while no new feature rows were accepted, even if parsing replaced
        // relaxModels.
        if (featuresChanged) {
            List<int[]> featuresInt = new ArrayList<>();
            for (double[] d : relaxFeatures) {
                // Fields 0 and 2 are scaled by 1000 before truncation, fields 1 and 3 only
                // truncated: {0.1234, 800.7, 0.5, 3.9} becomes {123, 800, 500, 3}.
                featuresInt.add(new int[]{(int) (d[0] * 1000), (int) d[1], (int) (d[2] * 1000), (int) d[3]});
            }
            RelaxFeature features = new RelaxFeature(featuresInt);
            RelaxModelData modelData = new RelaxModelData(relaxModels, features);

            String jsonData = modelData.toJson();

            // Overwrites modeldata.txt, the file loadModels reads in the next constructor, then
            // flags the change on the account.
            storeModels(context, jsonData);

            AccountHelper.setRelaxModelChanged(context, true);
        }
    }

    /**
     * All four static helpers work on the same modeldata.txt, so after clearSavedModels a new
     * analyzer starts from the default models.
     */
    public static boolean hasSavedModels(Context context) {
        return FileUtils.hasFileContent(context, "modeldata.txt");
    }

    public static String loadSavedModels(Context context) {
        return FileUtils.readTextFile(context, "modeldata.txt");
    }

    public static void storeModels(Context context, String modelData) {
        FileUtils.writeTextFile(context, "modeldata.txt", modelData);
    }

    public static void clearSavedModels(Context context) {
        FileUtils.deleteFileIfExists(context, "modeldata.txt");
    }
}
