/*
 * Index entry recording a wear period for a task: start and end times plus the wear duration. It
 * is stamped with the current Unix time when created live, or restored from a database cursor.
 * Entries order by that stamp, and toString prints every field except it.
 */
package com.ralsavik.tcmmodule.models.task;

import com.ralsavik.tcmmodule.provider.taskhwwearindex.TaskHwwearIndexCursor;
import com.ralsavik.tcmmodule.util.DateUtils;

public class TaskHwwearIndex implements Comparable {
    
    public static final String DATEFORMAT = "yyyy-MM-dd";

    public TaskHwwearIndex( final int task_id, final int start_time, final int end_time, final int wearTime ) {
        // The stamp is the creation time, not start_time, so ordering follows when entries were
        // made.
        this.timestamp = DateUtils.currentUnixTime();
        this.task_id = task_id;
        this.start_time = start_time;
        this.end_time = end_time;
        this.wear_time = wearTime;
    }

    public TaskHwwearIndex( TaskHwwearIndexCursor cursor ) {
        this.timestamp = cursor.getTimestamp();
        this.task_id = cursor.getTaskId();
        this.start_time = cursor.getStartTime();
        this.end_time = cursor.getEndTime();
        this.wear_time = cursor.getWearTime();
    }

    @Override
    public int compareTo( Object another ) {
        // Throws ClassCastException when compared with another type.
        TaskHwwearIndex other = ( (TaskHwwearIndex) another );
        if ( this.timestamp > other.timestamp )
            return 1;
        else if ( this.timestamp < other.timestamp )
            return -1;
        else
            return 0;
    }

    @Override
    public String toString() {
        return "task:" + task_id +
                ",start:" + start_time +
                ",end:" + end_time +
                ",wearTime:" + wear_time;
    }

    public final int timestamp;
    public final int task_id;
    public final int start_time;
    public final int end_time;
    public final int wear_time;
}
