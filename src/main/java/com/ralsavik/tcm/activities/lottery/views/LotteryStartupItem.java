/*
 * Row view for the lottery start screen, showing a label taken from XML and a check mark. It
 * inflates its own layout into itself, reads the label text from the LotteryStartupItem styleable
 * and starts with the check mark hidden. The enabled state switches it between a checked look and
 * a plain one.
 */
package com.ralsavik.tcm.activities.lottery.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralsavik.tcm.R;

public class LotteryStartupItem extends LinearLayout {

    private Context context;
    private TextView label;
    private ImageView checkIcon;

    public LotteryStartupItem(Context context){
        this(context, null, 0);
        this.context = context;
    }

    public LotteryStartupItem(Context context, @Nullable AttributeSet attrs){
        this(context, attrs, 0);
        this.context = context;
    }

    public LotteryStartupItem(Context context, @Nullable AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        this.context = context;
        // Inflating with this as root attaches the layout's children directly to this
        // LinearLayout.
        View layout = inflate(context, R.layout.lottery_startup_item, this);

        checkIcon = (ImageView) layout.findViewById(R.id.lottery_startup_item_check);
        label = (TextView) layout.findViewById(R.id.lottery_startup_item_text);

        TypedArray ta = getContext().obtainStyledAttributes(
                attrs, R.styleable.LotteryStartupItem, defStyleAttr, 0);
        // Index 0 is the first attribute declared in the LotteryStartupItem styleable; if that
        // attribute is absent, getString returns null and the label gets null text.
        label.setText(ta.getString(0));

        checkIcon.setVisibility(INVISIBLE);
        // A TypedArray must be recycled once its values have been read.
        ta.recycle();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Enabled shows the check mark and hides the separate checkbox view; disabled hides the
        // check mark and turns the label white.
        if(enabled){
            checkIcon.setVisibility(VISIBLE);
            findViewById(R.id.lottery_startup_item_checkbox).setVisibility(INVISIBLE);
        } else { // set disable
            checkIcon.setVisibility(INVISIBLE);
            label.setTextColor(ContextCompat.getColor(context, R.color.white));
        }
    }

}
