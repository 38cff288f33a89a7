/*
 * Holds a task id and its outstanding requirement counts, which toString reads by position as ECG,
 * band and questionnaire.
 */
package com.ralsavik.tcmmodule.models.task;

public class ExtraTaskInfo {

    public final int taskId;
    /**
     * 心跳需求
     * 睡眠需求
     * 問券需求
     */
    public final int[] requirements;

    public ExtraTaskInfo(int taskId, int[] requirements){
        this.taskId = taskId;
        this.requirements = requirements;
    }

    public boolean isAllComplete(){
        // Complete when no count is positive, so zero and negative counts both count as done and
        // an empty array is complete.
        boolean ans = true;
        for(int require : requirements)
            if(require  > 0){ans = false;break;}
        return ans;
    }

    @Override
    public String toString() {
        return "Id:"+ taskId
                + ",ecgRequire:"+ requirements[0]
                + ",bandRequire:"+ requirements[1]
                + ",questRequire:"+ requirements[2];
    }
}
