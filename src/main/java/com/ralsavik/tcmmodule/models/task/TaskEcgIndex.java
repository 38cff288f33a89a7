/*
 * Index entry linking a task to a recorded ECG session on a device. It is built either from live
 * values stamped with the current Unix time or from a database cursor. toRtFormat makes a copy
 * with the timestamp zeroed and every other field kept. Entries order by timestamp.
 */
package com.ralsavik.tcmmodule.models.task;

import com.ralsavik.tcmmodule.provider.taskecgindex.TaskEcgIndexCursor;
import com.ralsavik.tcmmodule.util.DateUtils;

public class TaskEcgIndex implements Comparable {

    public static final String DATEFORMAT = "yyyy-MM-dd";

    public TaskEcgIndex( final int task_id,
                         final String device_id,
                         final String date,
                         final int sId,
                         final int rr_timestamp) {
        this.timestamp = DateUtils.currentUnixTime();
        this.device_id = device_id;
        this.task_id = task_id;
        this.date = date;
        // Non-positive session ids are stored as 0, so -3 becomes 0 while 12 stays 12.
        if(sId > 0)
            this.record_time = sId;
        else
            this.record_time = 0;
        this.rr_timestamp = rr_timestamp;
    }

    public TaskEcgIndex(TaskEcgIndexCursor cursor) {
        this.timestamp = cursor.getTimestamp();
        this.task_id = cursor.getTaskId();
        this.device_id = cursor.getDeviceId();
        this.date = cursor.getDate();
        this.record_time = cursor.getRecordTime();
        this.rr_timestamp = cursor.getRrTimestamp();
    }

    private TaskEcgIndex( TaskEcgIndex from ) {
        // A zero timestamp sorts this copy before any entry with a positive timestamp in
        // compareTo.
        this.timestamp = 0;
        this.device_id = from.device_id;
        this.task_id = from.task_id;
        this.date = from.date;
        this.record_time = from.record_time;
        this.rr_timestamp = from.rr_timestamp;
    }

    public TaskEcgIndex toRtFormat() {
        return new TaskEcgIndex(this);
    }

    @Override
    public int compareTo( Object another ) {
        // Throws ClassCastException when compared with another type.
        TaskEcgIndex other = ( (TaskEcgIndex) another );
        if ( this.timestamp > other.timestamp )
            return 1;
        else if ( this.timestamp < other.timestamp )
            return -1;
        else
            return 0;
    }

    public final int timestamp;
    public final int task_id;
    public final String device_id;
    public final String date;
    public final int record_time;
    public final int rr_timestamp;
}
