/*
 * Snapshot of task progress: the last sync time, per-task progress entries, a completed-task count
 * and a multiplier, all final, plus one optional extra progress entry that can be set afterwards.
 * toString prints the counts, then each task, then the extra entry if present.
 */
package com.ralsavik.tcmmodule.models.localstore;

public class TaskOverview {
    public final int lastSyncTime;
    public final TaskProgress[] tasks;
    public final int completeTaskCount;
    public final int multiplier;

    public TaskOverview(int lastSyncTime, TaskProgress[] tasks,int completeTaskCount, int multiplier) {
        this.lastSyncTime = lastSyncTime;
        this.tasks = tasks;
        this.completeTaskCount = completeTaskCount;
        this.multiplier = multiplier;
    }
    private TaskProgress extraProgress;

    public void setExtraProgress(TaskProgress taskProgress){
        extraProgress = taskProgress;
    }
    public TaskProgress getExtraProgress(){
        return extraProgress;
    }

    @Override
    public String toString(){
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("completeTaskCount:"+completeTaskCount);
        stringBuilder.append("\nmultiplier:"+multiplier);

        // tasks is iterated without a null check, so toString needs a non-null array.
        for (TaskProgress task: tasks){
            stringBuilder.append("\n"+task.toString());
        }
        if (extraProgress != null){
            stringBuilder.append("\n"+extraProgress.toString());
        }
        return stringBuilder.toString();
    }

    public static class TaskProgress{
        public final int task_id;
        public final int[] progress;
        public final int complete;

        public TaskProgress(int task_id, int[] progress, int complete) {
            this.task_id = task_id;
            // A null progress array becomes an empty one, so toString prints "[]" instead of
            // failing.
            if (progress != null) {
                this.progress = progress;
            }else{
                this.progress = new int[0];
            }
            this.complete = complete;
        }
        @Override
        public String toString(){
            // Each entry is followed by a comma, e.g. {3,5} prints "[3,5,]".
            String progressStr = "[";
            for (int entry:progress){
                progressStr+= entry+",";
            }
            progressStr+="]";
            return "task:"+task_id+",complete:"+complete+","+progressStr;
        }
    }
}
