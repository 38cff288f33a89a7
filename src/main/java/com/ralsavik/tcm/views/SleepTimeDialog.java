/*
 * Shows a modal dialog that cannot be cancelled, listing up to three sleep periods as radio
 * buttons plus an option to add one, and reports the choice through SleepTimeListener. The
 * constructor stores the listener, inflates the layout with all four buttons hidden, then
 * bindSleepTimes reveals the buttons it needs and checks the first. Next reports the checked
 * button's index through onSelect and No calls onSkip. Either click then dismisses the dialog.
 */
package com.ralsavik.tcm.views;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;

import com.ralsavik.chart.animation.TimeFormatter;
import com.ralsavik.tcm.R;

import java.util.Calendar;
import java.util.List;

/**
 * Choose the modifying one of sleep time before saving
 */

public class SleepTimeDialog extends Dialog implements View.OnClickListener {

    private Button nextButton;

    private Button noButton;

    /**
     * Four slots in layout order; an index into this array is the value passed to onSelect.
     */
    private RadioButton[] radioButtons = null;

    private SleepTimeDialog.SleepTimeListener listener;

    public SleepTimeDialog(@NonNull Context context,
                           List<Calendar[]> modifiableSleepTime,
                           SleepTimeListener listener) {
        super(context);
        setListener(listener);
        initViews();
        bindSleepTimes(modifiableSleepTime);
    }

    public void setListener(SleepTimeListener listener) {
        this.listener = listener;
    }

    /**
     * Every button starts hidden because getCheckedIndex stops at the first hidden one, so it only
     * sees the buttons that bindSleepTimes makes visible.
     */
    private void initViews() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);
        setContentView(R.layout.dialog_modify_sleep);
        nextButton = (Button) findViewById(R.id.btn_next);
        nextButton.setOnClickListener(this);
        noButton = (Button) findViewById(R.id.btn_no);
        noButton.setOnClickListener(this);

        radioButtons = new RadioButton[4];
        radioButtons[0] = (RadioButton) findViewById(R.id.radioButton_1);
        radioButtons[1] = (RadioButton) findViewById(R.id.radioButton_2);
        radioButtons[2] = (RadioButton) findViewById(R.id.radioButton_3);
        radioButtons[3] = (RadioButton) findViewById(R.id.radioButton_4);
        for (RadioButton radioButton:radioButtons) {
            radioButton.setVisibility(View.GONE);
        }
    }

    private void bindSleepTimes(List<Calendar[]> modifiableSleepTime) {
        int countButton = 0;
        if (modifiableSleepTime != null) {
            // Only the first three periods get a slot, which keeps the fourth free for the add
            // option. Each entry must hold its start at [0] and its end at [1].
            for (int i = 0; i < modifiableSleepTime.size() && i < 3; i++) {
                String beginDate = TimeFormatter.format(modifiableSleepTime.get(i)[0], "MM/dd");
                String beginTime = TimeFormatter.format(modifiableSleepTime.get(i)[0], "H:mm");
                String endDate = TimeFormatter.format(modifiableSleepTime.get(i)[1], "MM/dd");
                // A period within one day shows a single date, as in 'H:mm - H:mm(MM/dd)'; a
                // period that crosses days shows both dates, as '(MM/dd - MM/dd)'.
                String radioButtonText = beginTime + " - " +
                        TimeFormatter.format(modifiableSleepTime.get(i)[1], "H:mm") + (beginDate.equals(endDate)?
                        "(" + beginDate + ")":
                        "(" + beginDate + " - " + endDate + ")");
                radioButtons[i].setText(radioButtonText);
                radioButtons[i].setVisibility(View.VISIBLE);
            }
            countButton = modifiableSleepTime.size();
        }
        // The add option sits right after the listed periods. For example, two periods put it at
        // index 2 and a null list puts it at index 0. Four or more periods still cap it at index
        // 3.
        if (countButton < radioButtons.length) {
            radioButtons[countButton].setText(R.string.stats_add_sleep_time);
            radioButtons[countButton].setVisibility(View.VISIBLE);
        } else {
            radioButtons[radioButtons.length - 1].setText(R.string.stats_add_sleep_time);
            radioButtons[radioButtons.length - 1].setVisibility(View.VISIBLE);
        }
        // The first slot is always pre-checked, so Next reports a visible index unless the user
        // leaves nothing checked.
        radioButtons[0].setChecked(true);
    }

    @Override
    public void onClick(View view) {
        // Clicks from either button lead to the dismiss below, after the listener has been told.
        if (view == nextButton) {
            listener.onSelect(getCheckedIndex());
        } else if (view == noButton) {
            listener.onSkip();
        }
        dismiss();
    }

    /**
     * Scans the visible buttons from the front and stops at the first hidden one. Returns -1 if
     * none of them is checked.
     */
    private int getCheckedIndex() {
        for (int i = 0; i < radioButtons.length; i++) {
            if (radioButtons[i].getVisibility() == View.VISIBLE) {
                if (radioButtons[i].isChecked()) {
                    return i;
                }
            } else break;
        }
        return -1;
    }

    public interface SleepTimeListener {
        void onSkip();
        void onSelect(int index);
    }
}
