/*
 * Response carrying task progress entries, a task count and a multiplier, all public and mutable.
 */
package com.ralsavik.tcmmodule.network.models;

import com.ralsavik.tcmmodule.models.localstore.TaskOverview;

public class RespTaskOverview extends ResponseBasic {

    public TaskOverview.TaskProgress[] mission_status;
    public int tasks;
    public int multiplier;

    /**
     * Sets only the status fields; the three data fields keep their defaults of null and zero
     * until assigned directly.
     */
    public RespTaskOverview(int errcode, String respmsg) {
        super(errcode, respmsg);
    }

    public RespTaskOverview(int errcode, String respmsg, TaskOverview.TaskProgress[] taskStatus, int curTasks, int curMultiplier) {
        super(errcode, respmsg);
        this.mission_status = taskStatus;
        this.tasks = curTasks;
        this.multiplier = curMultiplier;
    }

}
