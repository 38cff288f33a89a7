/*
 * Turns the activity's row lists into an expandable list with two group layouts and two child
 * layouts. Every group except the last uses the task row layout, and the last one is the summary
 * that shows how many missions remain. A group has exactly one child when its position is below
 * the detail list's size, and none otherwise. Row and child colours depend on whether the group is
 * expanded and whether its begin-date text equals the current-item string set by the activity.
 */
package com.ralsavik.tcm.activities.tasks;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralsavik.tcm.R;
import com.ralsavik.tcmmodule.managers.TaskProgress;

import java.util.List;

public class TaskHistoryAdapter extends BaseExpandableListAdapter {

    private Context context;

    /**
     * Both lists are kept by reference, so the adapter shows whatever the activity's lists hold.
     */
    private List<TaskGroupInfo> groups;
    private List<TaskChildInfo> childInfos;

    TaskHistoryAdapter(Context context, List<TaskGroupInfo> groups, List<TaskChildInfo> childInfos) {
        this.context = context;
        this.groups = groups;
        this.childInfos = childInfos;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // One child per group that has a detail entry at the same index; later groups cannot
        // expand into anything.
        return groupPosition < childInfos.size() ? 1 : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Ignores childPosition because each group has at most one child; returns null past the
        // end of the detail list.
        return (groupPosition < childInfos.size()) ? childInfos.get(groupPosition) : null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Only the holder matching this row's type gets set; the other stays null and is never
        // touched below.
        GroupViewHolder groupHolder = null;
        ResearchHeroViewHolder heroViewHolder = null;

        TaskGroupInfo groupInfo = (TaskGroupInfo) getGroup(groupPosition);
        // Because getGroupTypeCount returns 2, the list hands back only a convertView of the same
        // type, so the tag cast below matches the layout.
        int type = getGroupType(groupPosition);

        if (convertView == null) {
            switch (type) {
                case 0:
                    convertView = LayoutInflater.from(context).inflate(R.layout.task_history_expandlist_group, null);
                    groupHolder = new GroupViewHolder();
                    groupHolder.groupLayout = (RelativeLayout) convertView.findViewById(R.id.task_history_group_layout);
                    groupHolder.verticalLine = convertView.findViewById(R.id.task_history_vertical_line);
                    groupHolder.groupTitle = (TextView) convertView.findViewById(R.id.task_history_group_title);
                    groupHolder.groupIcon = (ImageView) convertView.findViewById(R.id.task_history_group_icon);
                    groupHolder.groupBeginText = (TextView) convertView.findViewById(R.id.task_history_group_begin);
                    groupHolder.groupCompleteIcon = (ImageView) convertView.findViewById(R.id.task_history_group_complete);
                    convertView.setTag(groupHolder);
                    break;

                case 1:
                    convertView = LayoutInflater.from(context).inflate(R.layout.task_history_expandlist_research_hero, null);
                    heroViewHolder = new ResearchHeroViewHolder();
                    heroViewHolder.heroText = (TextView) convertView.findViewById(R.id.research_hero_text);
                    convertView.setTag(heroViewHolder);
                    break;
            }
        } else {
            switch (type) {
                case 0:
                    groupHolder = (GroupViewHolder) convertView.getTag();
                    break;
                case 1:
                    heroViewHolder = (ResearchHeroViewHolder) convertView.getTag();
                    break;
            }
        }

        switch (type) {
            case 0:
                groupHolder.groupTitle.setText(groupInfo.getTitle());
                groupHolder.groupIcon.setImageResource(groupInfo.getIconResId());
                groupHolder.groupBeginText.setText(groupInfo.getBeginDate());
                if (groupInfo.isComplete()) {
                    groupHolder.groupCompleteIcon.setVisibility(View.VISIBLE);
                } else {
                    groupHolder.groupCompleteIcon.setVisibility(View.INVISIBLE);
                }
                // When collapsed the divider line shows: the current task gets a light grey
                // background with dark text, and every other task gets a dark background with
                // white text.
                if (!isExpanded) {
                    if (groupInfo.getBeginDate().equals(context.getString(R.string.task_history_item_current))) {
                        groupHolder.verticalLine.setVisibility(View.VISIBLE);
                        groupHolder.groupLayout.setBackgroundColor(context.getResources().getColor(R.color.bainsboro_grey));

                        groupHolder.groupTitle.setTextColor(context.getResources().getColor(R.color.dark_grey_text_color));
                        groupHolder.groupBeginText.setTextColor(context.getResources().getColor(R.color.dark_grey_text_color));
                    } else {
                        groupHolder.verticalLine.setVisibility(View.VISIBLE);
                        groupHolder.groupLayout.setBackgroundColor(context.getResources().getColor(R.color.md_grey_800));

                        groupHolder.groupTitle.setTextColor(context.getResources().getColor(R.color.white));
                        groupHolder.groupBeginText.setTextColor(context.getResources().getColor(R.color.white));
                    }
                } else {
                    // When expanded the divider line hides so the header joins its child; the
                    // current task keeps the light grey colours.
                    if (groupInfo.getBeginDate().equals(context.getString(R.string.task_history_item_current))) {
                        groupHolder.verticalLine.setVisibility(View.GONE);
                        groupHolder.groupLayout.setBackgroundColor(context.getResources().getColor(R.color.bainsboro_grey));

                        groupHolder.groupTitle.setTextColor(context.getResources().getColor(R.color.dark_grey_text_color));
                        groupHolder.groupBeginText.setTextColor(context.getResources().getColor(R.color.dark_grey_text_color));
                    } else {
                        // An expanded task with a child takes the child's background colour; an
                        // expanded row without a child is not recoloured here.
                        if (getChildrenCount(groupPosition) > 0) {
                            groupHolder.verticalLine.setVisibility(View.GONE);
                            groupHolder.groupLayout.setBackgroundColor(
                                    context.getResources().getColor(R.color.task_history_child_background_color));

                            groupHolder.groupTitle.setTextColor(context.getResources().getColor(R.color.white));
                            groupHolder.groupBeginText.setTextColor(context.getResources().getColor(R.color.white));
                        }
                    }
                }
                break;

            case 1:
                // The completed count comes from the summary's TaskGroupInfo(int). E.g. a period
                // count of 20 and a completed count of 0 give 19; a result of 0 shows the finished
                // title instead.
                int missionsLeft = TaskProgress.getPeriodCount() - groupInfo.getCompletedCount() - 1;
                if (missionsLeft == 0) {
                    heroViewHolder.heroText.setText(context.getResources().getString(R.string.task_over_title));
                } else {
                    heroViewHolder.heroText.setText(context.getResources().getString(
                            R.string.task_history_research_hero_text, missionsLeft));
                }
                break;
        }
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // A new holder is made on every call; it is replaced by the cached one when a view is
        // recycled.
        ChildViewHolder childHolder = new ChildViewHolder();
        final TaskChildInfo childInfo = (TaskChildInfo) getChild(groupPosition, childPosition);
        TaskGroupInfo groupInfo = (TaskGroupInfo) getGroup(groupPosition);
        // The child type decides the layout, and getChildTypeCount returning 2 keeps recycled
        // views of one type apart.
        int type = getChildType(groupPosition, childPosition);
        if (convertView == null) {
            switch (type) {
                case 0:
                    convertView = LayoutInflater.from(context).inflate(R.layout.task_history_expandlist_child, null);
                    // Only this layout has the written/not-written text; questionnaireCountText
                    // stays null in this holder.
                    childHolder.questionnaireWrittenText = (TextView) convertView.findViewById(R.id.task_history_child_questionnaire_written);
                    break;

                case 1:
                    convertView = LayoutInflater.from(context).inflate(R.layout.task_history_expandlist_child_x, null);
                    childHolder = new ChildViewHolder();
                    // Only this layout has the completed-count text; questionnaireWrittenText
                    // stays null in this holder.
                    childHolder.questionnaireCountText = (TextView) convertView.findViewById(R.id.task_history_questionnaire_completed_number);
                    break;
            }

            // These ids are looked up the same way for both child layouts.
            childHolder.childLayout = (LinearLayout) convertView.findViewById(R.id.task_history_child_layout);
            childHolder.bandTimeText = (TextView) convertView.findViewById(R.id.task_history_child_band_time);
            childHolder.ecgTimeText = (TextView) convertView.findViewById(R.id.task_history_child_ecg_time);
            childHolder.bandImage = (ImageView) convertView.findViewById(R.id.task_history_child_band_image);
            childHolder.ecgImage = (ImageView) convertView.findViewById(R.id.task_history_child_ecg_image);
            childHolder.questionnaireImage = (ImageView) convertView.findViewById(R.id.task_history_child_questionnaire_image);
            childHolder.lineOne = (View) convertView.findViewById(R.id.task_history_child_line_one);
            childHolder.lineTwo = (View) convertView.findViewById(R.id.task_history_child_line_two);
            childHolder.bandRuleTimeText = (TextView) convertView.findViewById(R.id.task_history_child_band_rule_time);
            childHolder.ecgRuleTimeText = (TextView) convertView.findViewById(R.id.task_history_child_ecg_rule_time);
            convertView.setTag(childHolder);
        } else {
            childHolder = (ChildViewHolder) convertView.getTag();
        }

        // A current-task child uses the light grey background with dark grey icons and lines;
        // every other child uses the child background colour with white ones.
        if (groupInfo.getBeginDate().equals(context.getString(R.string.task_history_item_current))) {

            childHolder.childLayout.setBackgroundColor(context.getResources().getColor(R.color.bainsboro_grey));
            // SRC_IN paints the whole visible shape of the icon in the given colour while keeping
            // its transparency.
            childHolder.bandImage.setColorFilter(ContextCompat.getColor(context, R.color.md_grey_800),
                    android.graphics.PorterDuff.Mode.SRC_IN);
            childHolder.ecgImage.setColorFilter(ContextCompat.getColor(context, R.color.md_grey_800),
                    android.graphics.PorterDuff.Mode.SRC_IN);
            childHolder.questionnaireImage.setColorFilter(ContextCompat.getColor(context, R.color.md_grey_800),
                    android.graphics.PorterDuff.Mode.SRC_IN);
            childHolder.lineOne.setBackgroundColor(ContextCompat.getColor(context, R.color.md_grey_800));
            childHolder.lineTwo.setBackgroundColor(ContextCompat.getColor(context, R.color.md_grey_800));
            childHolder.bandRuleTimeText.setTextColor(ContextCompat.getColor(context, R.color.md_grey_800));
            childHolder.ecgRuleTimeText.setTextColor(ContextCompat.getColor(context, R.color.md_grey_800));
        } else {

            childHolder.childLayout.setBackgroundColor(
                    context.getResources().getColor(R.color.task_history_child_background_color));
            childHolder.bandImage.setColorFilter(ContextCompat.getColor(context, R.color.white),
                    android.graphics.PorterDuff.Mode.SRC_IN);
            childHolder.ecgImage.setColorFilter(ContextCompat.getColor(context, R.color.white),
                    android.graphics.PorterDuff.Mode.SRC_IN);
            childHolder.questionnaireImage.setColorFilter(ContextCompat.getColor(context, R.color.white),
                    android.graphics.PorterDuff.Mode.SRC_IN);
            childHolder.lineOne.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
            childHolder.lineTwo.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
            childHolder.bandRuleTimeText.setTextColor(ContextCompat.getColor(context, R.color.white));
            childHolder.ecgRuleTimeText.setTextColor(ContextCompat.getColor(context, R.color.white));
        }

        switch (type) {
            case 0:
                // Without a detail entry the texts keep whatever they showed before.
                if (childInfo != null) {
                    childHolder.bandTimeText.setText(String.valueOf(childInfo.getBandTimeMinutes()));
                    childHolder.ecgTimeText.setText(String.valueOf(childInfo.getEcgTimeMinutes()));
                    if (childInfo.isQuestionnaireWritten()) {
                        childHolder.questionnaireWrittenText.setText(R.string.task_history_questionnaire_written);
                    } else {
                        childHolder.questionnaireWrittenText.setText(R.string.task_history_questionnaire_not_written);
                    }
                }
                break;

            case 1:
                if (childInfo != null) {
                    childHolder.bandTimeText.setText(String.valueOf(childInfo.getBandTimeMinutes()));
                    childHolder.ecgTimeText.setText(String.valueOf(childInfo.getEcgTimeMinutes()));
                    childHolder.questionnaireCountText.setText(String.valueOf(childInfo.getCompletedCount()));
                }
                break;
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    @Override
    public int getChildTypeCount() {
        return 2;
    }

    @Override
    public int getGroupTypeCount() {
        return 2;
    }

    @Override
    public int getGroupType(int groupPosition) {
        // The last position is the summary row: with 20 groups, positions 0 to 18 are tasks and 19
        // is the summary.
        if (groupPosition < groups.size() - 1) {
            return 0;
        }
        return 1;
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        // Position 18 is fixed to the count-style child layout, matching the current index the
        // activity sets once tasks are finished.
        if (groupPosition == 18) {
            return 1;
        }
        return 0;
    }

    /**
     * Caches the task-row views for recycled type-0 group rows.
     */
    static class GroupViewHolder {
        RelativeLayout groupLayout;
        View verticalLine;
        TextView groupTitle;
        ImageView groupIcon;
        TextView groupBeginText;
        ImageView groupCompleteIcon;
    }

    /**
     * Caches the child views; the two questionnaire text fields are filled only for the layout
     * that has them.
     */
    static class ChildViewHolder {
        LinearLayout childLayout;
        TextView bandTimeText;
        TextView ecgTimeText;
        TextView questionnaireWrittenText;
        TextView questionnaireCountText;
        ImageView bandImage;
        ImageView ecgImage;
        ImageView questionnaireImage;
        View lineOne;
        View lineTwo;
        TextView bandRuleTimeText;
        TextView ecgRuleTimeText;
    }

    /**
     * Caches the summary row's single text view.
     */
    static class ResearchHeroViewHolder {
        TextView heroText;
    }
}
