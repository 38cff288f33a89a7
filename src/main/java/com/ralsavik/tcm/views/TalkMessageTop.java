/*
 * A text bubble with the talk-message background that replays a loaded animation each time it
 * enters a window and clears it when it leaves.
 */
package com.ralsavik.tcm.views;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.ralsavik.tcm.R;

public class TalkMessageTop extends AppCompatTextView {

    private Animation messageAnimation;

    public TalkMessageTop(Context context) {
        super(context);
        init(context);
    }

    public TalkMessageTop(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TalkMessageTop(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setBackgroundResource(R.drawable.bg_talk_message);

        // Loaded once per view and reused on every attach.
        this.messageAnimation = AnimationUtils.loadAnimation(context, R.anim.talk_message_top);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Runs on every attach, so re-adding the view replays the animation.
        this.startAnimation(messageAnimation);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Removes the running animation from the view once it is detached.
        this.clearAnimation();
    }
}
