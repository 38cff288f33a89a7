/*
 * Calendar cell built as a vertical, centred LinearLayout holding two text views created in code.
 * setDate and setDateForSymptom fill the upper text with the calendar formatted by pattern "d" and
 * the lower text with the short weekday name in the default locale. Each then picks the normal
 * colour and background for the plain or the symptom style. The overridden setActivated colours
 * both texts, using the fixed activated colour when active and the current normal colour
 * otherwise.
 */
package com.ralsavik.tcm.views;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralsavik.chart.animation.TimeFormatter;
import com.ralsavik.tcm.R;

import java.util.Calendar;
import java.util.Locale;

public class DateButton extends LinearLayout {

    /**
     * Kept so setDate and setDateForSymptom can resolve colours after construction.
     */
    private Context context;

    private TextView monthView;
    private TextView dayView;

    /**
     * Replaced by setDate and setDateForSymptom; setActivated reads it each time, so it must be
     * set before the state is reapplied.
     */
    private int normalColor;
    private int activatedColor;

    public DateButton(Context context) {
        super(context);
        initView(context);
    }

    public DateButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public DateButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        Resources res = context.getResources();
        normalColor = ContextCompat.getColor(this.context, R.color.colorCalendar);
        activatedColor = ContextCompat.getColor(this.context, R.color.colorCalendarActivated);

        setBackgroundResource(R.drawable.bg_calendar_button);
        setPadding(0, 0, 0, 0);
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);

        monthView = new TextView(context);
        dayView = new TextView(context);

        monthView.setTextColor(normalColor);
        dayView.setTextColor(normalColor);

        // Initial sizes come from dimensions in pixels; both setters later switch the lower text
        // to 12sp.
        monthView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.stats_calendar_month_size));
        dayView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.stats_calendar_day_size));

        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        addView(monthView, params);
        addView(dayView, params);
    }

    public void setDate(Calendar calendar) {
        monthView.setText(TimeFormatter.format(calendar, "d"));
        dayView.setText(calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()));
        dayView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

        normalColor = ContextCompat.getColor(this.context, R.color.colorCalendar);
        setBackgroundResource(R.drawable.bg_calendar_button);
        setPadding(0, 0, 0, 0);
        // Reapplying the current activated state pushes the newly chosen normal colour onto the
        // texts, which would otherwise keep the old one until the next state change.
        setActivated(isActivated());
    }


    public void setDateForSymptom(Calendar calendar) {
        monthView.setText(TimeFormatter.format(calendar, "d"));
        dayView.setText(calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()));
        dayView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

        normalColor = ContextCompat.getColor(this.context, R.color.md_grey_800);
        // The symptom style swaps in a different background and a grey normal colour; padding is
        // reset again because a background drawable can apply its own padding.
        setBackgroundResource(R.drawable.bg_calendar_button_symptom);
        setPadding(0, 0, 0, 0);
        setActivated(isActivated());
    }

    @Override
    public void setActivated(boolean activated) {
        super.setActivated(activated);
        if (activated) {
            monthView.setTextColor(activatedColor);
            dayView.setTextColor(activatedColor);
        } else {
            monthView.setTextColor(normalColor);
            dayView.setTextColor(normalColor);
        }
    }
}
