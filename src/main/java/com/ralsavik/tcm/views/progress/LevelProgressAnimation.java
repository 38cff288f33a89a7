/*
 * Animates a ProgressBar's progress linearly from one value to another over a given duration,
 * keeping the end state once the animation finishes.
 */
package com.ralsavik.tcm.views.progress;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ProgressBar;

/**
 * 进度条动画。
 */
public class LevelProgressAnimation extends Animation {

    private ProgressBar progressBar;
    private float from;
    private float to;

    public LevelProgressAnimation(ProgressBar progressBar, float from, float to, long duration) {
        this.progressBar = progressBar;
        this.from = from;
        this.to = to;
        setDuration(duration);
        setFillAfter(true);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        // For example, going from 20 to 80 at interpolatedTime 0.5 gives 20 + 60 * 0.5 = 50. The
        // int cast truncates, so 49.9 sets 49.
        float value = this.from + (this.to - this.from) * interpolatedTime;
        this.progressBar.setProgress((int) value);
    }
}
