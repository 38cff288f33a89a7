/*
 * A dismissible intro card that inflates stats_intro into itself and starts hidden, with the
 * magnifier hidden too. setIntroVisibility shows the card with a vertical scale-in. To hide it,
 * the card shrinks and is then set to GONE after 200 ms. Tapping the got-it text goes through the
 * same hide path, and show is just another name for it.
 */
package com.ralsavik.tcm.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralsavik.tcm.R;

public class IntroView extends LinearLayout {

    private TextView titleView, contentView, gotItView;
    private LinearLayout magnifierLayout, contentLayout;
    private Context context;
    /*--------------------------------------------------------------------------------------------*/
    public IntroView(Context context) {
        super(context);
        initViews(context);
    }
    public IntroView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }
    public IntroView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }
    /*--------------------------------------------------------------------------------------------*/
    private void initViews(Context context) {
        this.context = context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.stats_intro, this);

        // The view starts hidden until setIntroVisibility(VISIBLE) is called. The super call
        // sets the state directly.
        super.setVisibility(View.GONE);

        contentLayout = (LinearLayout) findViewById(R.id.stats_intro_layout);
        titleView = (TextView) findViewById(R.id.stats_intro_title);
        contentView = (TextView) findViewById(R.id.stats_intro_content);
        magnifierLayout = (LinearLayout) findViewById(R.id.stats_intro_magnifier);
        gotItView = (TextView) findViewById(R.id.stats_intro_got_it);

        gotItView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setIntroVisibility(GONE);
            }
        });

        // The magnifier is hidden until setMagnifierVisible(true) is called.
        setMagnifierVisible(false);
    }
    public void setTitle(String title) {
        titleView.setText(title);
    }
    public void setContent(String content) {
        contentView.setText(content);
    }
    public void setMagnifierVisible(boolean visible) {
        // show the magnifier or not.
        if (visible) {
            magnifierLayout.setVisibility(View.VISIBLE);
        } else {
            magnifierLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows or hides the intro view with a simple scale animation.
     * @param visibility {@link View#VISIBLE VISIBLE} or {@link View#GONE GONE}
     */
    public void setIntroVisibility(int visibility) {
        // A call that asks for the current state does nothing, so repeated calls don't restart the
        // animation. Any value other than VISIBLE takes the hide path, and that path always ends
        // in GONE.
        if (visibility != getVisibility()) {
            if (visibility == VISIBLE) {
                // The view is made visible before the animation starts, so the scale-in can be
                // seen.
                super.setVisibility(VISIBLE);
                animateIn();
            } else {
                animateOut();
                // The 200 ms delay matches animateOut's duration. Until it runs, the view still
                // reports VISIBLE, so a show request made in that window is skipped and the
                // pending step hides the view anyway.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setVisibility(GONE);
                    }
                }, 200);
            }
        }
    }

    public void show(int visibility) {
        setIntroVisibility(visibility);
    }

    public void animateIn() {
        // Width stays at full scale while height grows from 0.3 to 1 over 250 ms. This constructor
        // pivots at the top-left corner, so the content grows downward from its top edge.
        Animation scale = new ScaleAnimation(1, 1, 0.3f, 1);
        scale.setDuration(250);
        contentLayout.startAnimation(scale);
    }

    public void animateOut() {
        // Height shrinks from 1 to 0 toward the top edge over 200 ms.
        Animation scale = new ScaleAnimation(1, 1, 1, 0);
        scale.setDuration(200);
        contentLayout.startAnimation(scale);
    }
}
