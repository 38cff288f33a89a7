/*
 * Shows one task as locked, finished or in progress, depending on where the current time falls
 * between its begin and end times. updateTask picks the state, sets the title, and sets the icon
 * through MissionUtils. For an in-progress task it also shows a percentage and a looping Lottie
 * progress animation chosen from the elapsed share. Both started states then pass through
 * applyFinishedState, which can override the visuals based on a stored preference. The Context is
 * kept from construction because updateTask and applyFinishedState read strings and preferences
 * through it.
 */
package com.ralsavik.tcm.views;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.ralsavik.tcm.R;
import com.ralsavik.tcm.util.MissionUtils;
import com.ralsavik.tcm.util.UiUtils;
import com.ralsavik.tcmmodule.models.SharePreference;

import java.util.Locale;

public class TcmTaskItem extends FrameLayout {

    private Context context = null;
    private TextView titleView;
    private TextView percentView;
    private ImageView iconView;
    private LottieAnimationView animationView;
    private ImageView smallIconView;
    private TextView statusView;
    /**
     * Holds the last index passed to updateTask and is returned by getIndex; it stays 0 until
     * then.
     */
    private int index = 0;

    public TcmTaskItem(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public TcmTaskItem(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public TcmTaskItem(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {
        this.context = context;
        View view = inflate(context, R.layout.tcm_task_item, this);
        titleView = (TextView)(view.findViewById(R.id.tcm_task_title));
        percentView = (TextView)(view.findViewById(R.id.tcm_task_mission_percent));
        iconView = (ImageView)(view.findViewById(R.id.tcm_task_icon));
        animationView = (LottieAnimationView)(view.findViewById(R.id.tcm_task_animation_view));
        smallIconView = (ImageView)(view.findViewById(R.id.tcm_task_small_icon));
        statusView = (TextView)(view.findViewById(R.id.tcm_task_status));
        setBackgroundResource(R.drawable.bg_tcm_task_item);
    }

    public void updateTask(int index, long beginTime, long endTime) {
        titleView.setText(context.getString(R.string.task_history_item_title, index));
        this.index = index;
        long curTime = System.currentTimeMillis();
        // A task that starts in the future is shown locked and disabled, so it cannot be clicked.
        if (beginTime > curTime) {
            //未开始
            iconView.setImageResource(R.drawable.ic_task_locked);
            statusView.setVisibility(View.VISIBLE);
            setEnabled(false);
        } else if (endTime < curTime) {
            //已完成
            iconView.setImageResource(MissionUtils.getTaskIcon(index));
            iconView.setAlpha(0.6f);
            statusView.setVisibility(View.GONE);
            applyFinishedState(index);
        } else {
            //进行中
            percentView.setVisibility(View.VISIBLE);
            // Computes the elapsed share of the task window. For example, begin 0, end 200 and now
            // 50 give 25.0, shown as '25%'. Locale.CHINA fixes the number format whatever the
            // device locale is.
            double percent = (double)(curTime - beginTime) / (endTime - beginTime) * 100.0;
            percentView.setText(String.format(Locale.CHINA, "%.0f", percent) + "%");
            iconView.setImageResource(MissionUtils.getTaskIcon(index));
            animationView.setVisibility(View.VISIBLE);
            setAnimationResource(percent);
            smallIconView.setVisibility(View.VISIBLE);
            smallIconView.setImageResource(MissionUtils.getTaskSmallIcon(index));
            statusView.setVisibility(View.GONE);
            applyFinishedState(index);
        }
    }

    private void applyFinishedState(int index) {
        int taskFinished = SharePreference.getTaskFinishState(context);
        // Only the task at index 19 with a stored finish state of 2 is changed. Its progress
        // visuals are hidden and its icon is shown at full opacity, placed lower by a new 20 dp
        // top margin.
        if (taskFinished == 2 && index == 19) {
            animationView.setVisibility(View.GONE);
            smallIconView.setVisibility(View.GONE);
            percentView.setVisibility(View.GONE);
            iconView.setImageResource(MissionUtils.getTaskIcon(index));
            iconView.setAlpha(1.0f);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, UiUtils.dpToPx(context, 20f), 0, 0);
            iconView.setLayoutParams(lp);
            statusView.setVisibility(View.GONE);
        }
    }

    public int getIndex() {
        return index;
    }

    /**
     * Picks the animation by band: below 10, 10 to 25, 25 to 50, 50 to 75, and 75 to 100. For
     * example, 25.0 falls in the third band and loads Progress_50.json. The chosen asset then
     * loops.
     */
    private void setAnimationResource(double percent) {

        if (percent < 10) {
            animationView.setAnimation("Progress_10.json");
        } else if (percent >= 10 && percent < 25) {
            animationView.setAnimation("Progress_25.json");
        } else if (percent >= 25 && percent < 50) {
            animationView.setAnimation("Progress_50.json");
        } else if (percent >= 50 && percent < 75) {
            animationView.setAnimation("Progress_75.json");
        } else if (percent >= 75 && percent < 100) {
            animationView.setAnimation("Progress_90.json");
        }
        animationView.loop(true);
        animationView.playAnimation();
    }
}
