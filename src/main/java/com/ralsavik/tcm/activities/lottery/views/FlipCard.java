/*
 * Custom view that draws a lottery card scaled to fit and centred in its content area, and on
 * reveal plays a horizontal flip from the normal card face to the prize image. onSizeChanged
 * computes the card bounds and the flip pivot, and reveal prepares the back face and a transition.
 * onDraw squeezes the front to zero width and then widens the back, redrawing until the transition
 * ends.
 */
package com.ralsavik.tcm.activities.lottery.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

import com.ralsavik.chart.animation.ValueTransition;
import com.ralsavik.chart.views.VectorView;
import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.lottery.utils.PrizeCatalog;

public class FlipCard extends VectorView {

    private Context context;
    private ValueTransition flipAnimation = null;
    private Drawable frontDrawable = null, backDrawable = null;

    /**
     * Horizontal centre of the fitted card, used as the scale pivot so the card flips about its
     * own middle.
     */
    private float centerX = 0f; // For dynamical scale
    /**
     * Intrinsic size of the front image, the basis of the aspect-fit scale.
     */
    private int cardWidth = 1, cardHeight = 1;

    public FlipCard(Context context) { this(context, null, 0); }

    public FlipCard(Context context, AttributeSet attrs){ this(context, attrs, 0); }

    public FlipCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        frontDrawable = ContextCompat.getDrawable(context, R.drawable.ic_lottery_card_normal);
        cardWidth = frontDrawable.getIntrinsicWidth();
        cardHeight = frontDrawable.getIntrinsicHeight();
    }

    public void reveal(int prize) {
        backDrawable = ContextCompat.getDrawable(context, PrizeCatalog.getPrizeImage(prize));
        // The back face copies the front's current bounds, so reveal must come after layout has
        // sized the view or the back keeps the empty default bounds.
        backDrawable.setBounds(frontDrawable.getBounds());
        // onDraw reads this value as 0 to 200, with 100 as the edge-on midpoint.
        flipAnimation = new ValueTransition(500L, 0, 200);
        invalidate();
    }
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Aspect Fit & Center
        float scaleRatio = Math.min((float) (contentWidth / cardWidth), (float) (contentHeight / cardHeight)); // Calculated scaleRatio
        // Example: content 300 by 200 and card 100 by 100 give scale 2, so a 200 by 200 card with
        // left at 50 + contentLeft and top at contentTop.
        float virtualImgWidth = cardWidth * scaleRatio, virtualImgHeight = cardHeight * scaleRatio;
        int left = (int) ((float) (contentWidth - virtualImgWidth)/2 + contentLeft);
        int top = (int) ((float) (contentHeight - virtualImgHeight)/2 + contentTop);
        int right = (int) (left + virtualImgWidth);
        int bottom = (int) (top + virtualImgHeight);

        centerX = (left + right)/2f;
        frontDrawable.setBounds(left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas){
        super.onDraw(canvas);
        if(flipAnimation != null) {

            int animationValue = flipAnimation.getValue();
            // Saving and restoring the canvas keeps the flip scale from affecting anything drawn
            // later.
            int cnt = canvas.save();

            // A value of 50 draws the front at half width and 150 draws the back at half width; at
            // 100 the card is edge-on.
            if(animationValue < 100) { // front
                canvas.scale((100f-animationValue)/100f, 1, centerX, 0);
                frontDrawable.draw(canvas);
            }
            else { // back
                canvas.scale((animationValue-100f)/100f, 1, centerX, 0);
                backDrawable.draw(canvas);
            }

            canvas.restoreToCount(cnt);
            // Schedules another frame until the transition reports it has finished.
            if(!flipAnimation.isFinished())  invalidate();

        } else frontDrawable.draw(canvas);
    }
}
