/*
 * Builds and shows the task history. onStart resets the list data and at once renders the overview
 * cached by AccountHelper. When the network is available it also starts a load whose result is
 * rendered again. showOverview turns each task into a group row and a detail entry, then adds
 * date-only rows up to the last period and, when tasks are finished, an extra task 19 row. It ends
 * with a summary row and installs a new adapter that keeps at most one group expanded.
 */
package com.ralsavik.tcm.activities.tasks;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.ralsavik.at202.util.NetworkDialogs;
import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.BaseActivity;
import com.ralsavik.tcm.util.MissionUtils;
import com.ralsavik.tcm.util.UiUtils;
import com.ralsavik.tcmmodule.managers.AccountHelper;
import com.ralsavik.tcmmodule.managers.ExtraTaskProgress;
import com.ralsavik.tcmmodule.managers.TaskProgress;
import com.ralsavik.tcmmodule.models.SharePreference;
import com.ralsavik.tcmmodule.models.localstore.TaskOverview;
import com.ralsavik.tcmmodule.models.task.ExtraTaskInfo;
import com.ralsavik.tcmmodule.network.GetTaskOverviewTask;
import com.ralsavik.tcmmodule.util.DateUtils;
import com.ralsavik.tcmmodule.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity for displaying task history.
 */
public class TaskHistoryActivity extends BaseActivity {

    private TextView networkHintView;
    private ExpandableListView expandableListView;
    private TaskHistoryAdapter adapter;
    private List<TaskGroupInfo> groups;
    /**
     * The adapter looks up detail by group position, so a group has an expandable child only when
     * its index is below this list's size; padding rows add to groups only.
     */
    private List<TaskChildInfo> childInfos;

    /**
     * The one group currently expanded, or -1 when none is.
     */
    private int expandedGroupIndex = -1;
    /**
     * The group to expand automatically after rendering, or -1 for none.
     */
    private int currentGroupIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiUtils.slideInTransition(this);
        setContentView(R.layout.activity_task_history);
        findViewById(R.id.task_history_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        networkHintView = (TextView) findViewById(R.id.task_history_network_hint);
        expandableListView = (ExpandableListView) findViewById(R.id.task_history_expandable_listview);
    }

    @Override
    protected void onStart() {
        super.onStart();
        expandableListView.setGroupIndicator(null);
        expandableListView.setChildIndicator(null);
        // Fresh lists on every start; showOverview also clears them before refilling, so a second
        // render replaces the rows rather than adding to them.
        groups = new ArrayList<>();
        childInfos = new ArrayList<>();
        // Renders the cached overview first so the list appears without waiting for the network; a
        // null cache leaves it empty.
        showOverview(AccountHelper.getTaskOverview(this));
        if (NetworkDialogs.isNetworkAvailable(this)) {
            // When this load finishes, onPostExecute renders its result through showOverview,
            // replacing the cached rows.
            new OverviewLoadTask(getApplicationContext()).execute();
            networkHintView.setVisibility(View.GONE);
        } else {
            networkHintView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        UiUtils.slideOutTransition(this);
    }

    @Override
    public void finish() {
        super.finish();
        UiUtils.slideOutTransition(this);
    }

    private class OverviewLoadTask extends GetTaskOverviewTask {
        public OverviewLoadTask(Context context) {
            super(context);
        }

        @Override
        protected void onPostExecute(TaskOverview overview) {
            showOverview(overview);
        }

        @Override
        protected void onCancelled() {}
    }

    private void showOverview(TaskOverview overview) {
        // A null overview changes nothing, so the earlier rows stay on screen.
        if (overview != null) {
            Logger.logDebug(overview.toString());

            groups.clear();
            childInfos.clear();
            Resources resources = getResources();
            String beginDate;
            int iconId;
            boolean completed;
            // groupIndex counts from 1, so the last task is reached when it equals tasks.length.
            int groupIndex = 0;
            int completedCount = 0;
            for (TaskOverview.TaskProgress taskProgress : overview.tasks) {
                // task_id counts from 1, so task_id - 1 selects its period; element [1] of the
                // bounds, in milliseconds, is divided by 1000 for formatUnixTime. For example,
                // task_id 3 reads period 2.
                beginDate = DateUtils.formatUnixTime(
                        (int) (TaskProgress.getPeriodBoundsMillis(taskProgress.task_id - 1)[1] / 1000), "MMM dd");
                groupIndex++;
                // Only the last task can be the current one. When the finish state is 0 its date
                // text becomes the current-item string, which the adapter compares against to pick
                // colours.
                if (groupIndex == overview.tasks.length) {
                    if (SharePreference.getTaskFinishState(this) == 0) {
                        currentGroupIndex = groupIndex - 1;
                        beginDate = resources.getString(R.string.task_history_item_current);
                        iconId = MissionUtils.getCurrentIcon(taskProgress.task_id);
                    } else {
                        iconId = MissionUtils.getIdleIcon(taskProgress.task_id);
                    }
                    if (taskProgress.complete > 0) {
                        completed = true;
                        // completedCount counts every completed task, the final one included.
                        completedCount++;
                        // A completed task shows the complete icon in place of the current or idle
                        // one, though its date text stays as set above.
                        iconId = MissionUtils.getCompleteIcon(taskProgress.task_id);
                    } else {
                        completed = false;
                    }
                } else {
                    iconId = MissionUtils.getIdleIcon(taskProgress.task_id);
                    if (taskProgress.complete > 0) {
                        completed = true;
                        completedCount++;
                        iconId = MissionUtils.getCompleteIcon(taskProgress.task_id);
                    } else {
                        completed = false;
                    }
                }
                groups.add(new TaskGroupInfo(
                        resources.getString(R.string.task_history_item_title, taskProgress.task_id),
                        iconId,
                        beginDate,
                        completed));

                // Needs at least three progress values: band minutes, ECG minutes, and a
                // questionnaire value where anything above 0 counts as written; otherwise the
                // entry shows zeros.
                if (taskProgress.progress != null && taskProgress.progress.length >= 3) {
                    childInfos.add(new TaskChildInfo(
                            taskProgress.progress[0],
                            taskProgress.progress[1],
                            taskProgress.progress[2] > 0));
                } else {
                    childInfos.add(new TaskChildInfo(0, 0, false));
                }
            }

            // Pads with date-only rows up to period count - 1. With a period count of 20 and 5
            // tasks, i runs from 5 to 18 and adds tasks 6 to 19, which is 14 rows with no detail
            // entry.
            if (overview.tasks.length < TaskProgress.getPeriodCount() - 1) {
                int taskId;
                for (int i = overview.tasks.length; i < TaskProgress.getPeriodCount() - 1; i++) {
                    iconId = MissionUtils.getIdleIcon(0);
                    beginDate = DateUtils.formatUnixTime(
                            (int) (TaskProgress.getPeriodBoundsMillis(i)[1] / 1000), "MMM dd");
                    taskId = i + 1;
                    groups.add(new TaskGroupInfo(
                            resources.getString(R.string.task_history_item_title, taskId),
                            iconId,
                            beginDate,
                            false));
                }
            }

            // When the finish state is 1 the current group is fixed at index 18, the same position
            // the adapter gives the count-style child layout.
            if (SharePreference.getTaskFinishState(this) == 1) {
                currentGroupIndex = 18;
                ExtraTaskInfo extraTaskInfo = AccountHelper.getExtraTask(this);
                if (extraTaskInfo != null) {
                    TaskProgress extraTaskProgress = new ExtraTaskProgress(extraTaskInfo).loadWearIndex(this);
                    // The extra task row appears only while its total progress is below 100.
                    if (extraTaskProgress.totalProgress < 100) {
                        groups.add(new TaskGroupInfo(
                                resources.getString(R.string.task_history_item_title, 19),
                                MissionUtils.getCurrentIcon(19),
                                DateUtils.formatUnixTime((int) (extraTaskProgress.beginCalendar.getTimeInMillis() / 1000), "MMM dd"),
                                false));
                        // Integer division by 60 truncates, so 150 becomes 2.
                        childInfos.add(new TaskChildInfo(
                                extraTaskProgress.wearTime / 60,
                                extraTaskProgress.ecgWorn / 60,
                                extraTaskProgress.questionnaireAnswered));
                    }
                }
            }
            // The summary row always goes last; the adapter gives the last position the summary
            // layout and reads completedCount from it.
            groups.add(new TaskGroupInfo(completedCount));

            // Each render builds a new adapter over the same list objects and registers the expand
            // listener again.
            adapter = new TaskHistoryAdapter(getApplicationContext(), groups, childInfos);
            expandableListView.setAdapter(adapter);

            expandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
                @Override
                public void onGroupExpand(int groupPosition) {
                    // Expanding a different group first collapses the previous one, so at most one
                    // stays open.
                    if (expandedGroupIndex != -1 && groupPosition != expandedGroupIndex) {
                        expandableListView.collapseGroup(expandedGroupIndex);
                    }
                    expandedGroupIndex = groupPosition;
                    // Rebinds the group views, whose colours depend on whether they are expanded.
                    adapter.notifyDataSetChanged();
                }
            });

            // Expands the current group and scrolls so that up to three groups sit above it: a
            // current index of 10 selects group 7, and indices below 3 do not scroll.
            if (currentGroupIndex != -1) {
                expandableListView.expandGroup(currentGroupIndex);
                if (currentGroupIndex - 3 >= 0) {
                    expandableListView.setSelectedGroup(currentGroupIndex - 3);
                }
            }
        }
    }
}
