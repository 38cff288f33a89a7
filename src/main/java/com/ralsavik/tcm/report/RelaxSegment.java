/*
 * Splits one relax index into segments of consecutive samples whose heart rate lies between 30 and
 * 200. The heart-rate and relax strings are Base64-decoded into bytes. After the device time
 * offset is added, each sample gets a time spread evenly across the index's span. Each run of
 * valid samples becomes a segment holding its start and end times and its values.
 */
package com.ralsavik.tcm.report;

import android.util.Base64;

import com.ralsavik.tcmmodule.models.relaxindex.RelaxIndex;
import com.ralsavik.tcmmodule.util.DeviceConfig;

import java.util.Calendar;
import java.util.LinkedList;

/**
 * Class holding one continuous segment of relax index
 */

public class RelaxSegment {
    public Calendar startTime;
    public Calendar endTime;
    /**
     * Parallel arrays of one run's samples, both the same length.
     */
    public int[] heartRates;
    public int[] relaxValues;

    public static LinkedList<RelaxSegment> fromRelaxIndex(RelaxIndex ri) {
        LinkedList<RelaxSegment> segments = new LinkedList<>();

        int deviceTimeOffset = DeviceConfig.resolveTimeOffset(ri.timeoffset);

        long utcStartTime = (long) (ri.starttime + deviceTimeOffset) * 1000L;
        long utcEndTime = (long) (ri.endtime + deviceTimeOffset) * 1000L;
        long duration = utcEndTime - utcStartTime;
        // A zero-length span yields an empty list before any decoding.
        if (duration == 0) {
            return segments;
        }

        byte[] hrBytes = Base64.decode(ri.hr, Base64.DEFAULT);
        byte[] relaxBytes = Base64.decode(ri.relax, Base64.DEFAULT);
        // The point count comes from the heart-rate bytes, and relax bytes are read at the same
        // positions.
        int xPoints = hrBytes.length;

        LinkedList<Integer> points = new LinkedList<>();
        LinkedList<Integer> relaxValues = new LinkedList<>();

        long utcSegSt = 0;
        for (int x = 0; x < xPoints; x++) {
            // Masking reads the signed byte as a value from 0 to 255.
            int hrPoint = ((int) hrBytes[x]) & 0xFF;

            // hr point must be 30~200
            if (hrPoint >= 30 && hrPoint <= 200) {
                if (utcSegSt == 0) {
                    // Sample time for point x; for example, a 600,000 ms span with 10 points puts
                    // point 4 at 240,000 ms after the start. A utcSegSt of 0 means no run is open.
                    utcSegSt = utcStartTime + x * duration / xPoints;
                }
                points.add(hrPoint);
                relaxValues.add(((int) relaxBytes[x]) & 0xFF);
            } else {
                // store a segment
                if (utcSegSt != 0) {
                    // A run ends at the time of the first out-of-range sample, and a run still
                    // open after the last point ends at the index end time.
                    long endTime = utcStartTime + x * duration / xPoints;
                    segments.add(createSegment(utcSegSt, endTime, points, relaxValues));
                    points.clear();
                    relaxValues.clear();
                    utcSegSt = 0;
                }
            }
        }

        if (utcSegSt != 0) {
            segments.add(createSegment(utcSegSt, utcEndTime, points, relaxValues));
        }

        return segments;
    }

    /**
     * Copies the lists into new arrays, which is why the caller can clear and reuse its lists
     * afterwards.
     */
    private static RelaxSegment createSegment(long startTime, long endTime, LinkedList<Integer> hrList, LinkedList<Integer> relaxList) {
        RelaxSegment segment = new RelaxSegment();
        segment.startTime = Calendar.getInstance();
        segment.startTime.setTimeInMillis(startTime);

        segment.endTime = Calendar.getInstance();
        segment.endTime.setTimeInMillis(endTime);

        int count = hrList.size();
        int[] hrPoints = new int[count];
        int[] relaxPoints = new int[count];

        for (int index = 0; index < count; index++) {
            hrPoints[index] = hrList.get(index);
            relaxPoints[index] = relaxList.get(index);
        }

        segment.heartRates = hrPoints;
        segment.relaxValues = relaxPoints;
        return segment;
    }
}
