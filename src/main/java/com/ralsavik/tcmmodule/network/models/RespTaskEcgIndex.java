/*
 * Response carrying an array of task ECG index records; toString returns only the inherited status
 * code and message text.
 */
package com.ralsavik.tcmmodule.network.models;

import com.ralsavik.tcmmodule.models.task.TaskEcgIndex;

public class RespTaskEcgIndex extends ResponseBasic {
    public final TaskEcgIndex[] task_ecgindex;

    public RespTaskEcgIndex(int errcode, String respmsg, TaskEcgIndex[] task_ecgindex) {
        super(errcode, respmsg);
        this.task_ecgindex = task_ecgindex;
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
