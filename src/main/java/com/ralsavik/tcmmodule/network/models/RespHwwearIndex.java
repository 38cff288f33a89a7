/*
 * Reply carrying an array of TaskHwwearIndex records; toString shows only the base fields.
 */
package com.ralsavik.tcmmodule.network.models;

import android.support.annotation.Keep;

import com.ralsavik.tcmmodule.models.task.TaskHwwearIndex;

@Keep
public class RespHwwearIndex extends ResponseBasic {



    public final TaskHwwearIndex[] task_hwwearindex;

    public RespHwwearIndex(int respCode1, String msg, TaskHwwearIndex[] hwwearindex) {
        super(respCode1, msg);
        task_hwwearindex = hwwearindex;
    }
    @Override
    public String toString(){
        return super.toString();
    }
}
