/*
 * Runs a step-by-step overlay tour over existing screen views. startTour stores parallel per-step
 * arrays and, 200 ms later, calls showStep. Each showStep call undoes the previous step's
 * visibility changes, rebuilds the overlay from that step's layout with setupLayout, cuts a hole
 * in MaskView around the step's target, fills in the texts and advances currentStep. Taps on the
 * mask or the done control call showStep again with the same extra views, so the shared
 * currentStep drives the whole sequence.
 */
package com.ralsavik.tcm.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralsavik.tcm.R;

/**
 * Full-screen guided tour. Each tap on the mask or the step's done control advances one step.
 * After the last step the layout hides itself and stores seenKey as true in the "com.ralsavik.tcm"
 * preferences.
 */
public class ShowcaseLayout extends FrameLayout {

    private Context context;
    /**
     * targetViews, layoutIds, titles and messages are indexed together by currentStep, and
     * targetViews.length sets the step count, so the other arrays must be at least that long.
     */
    private View[] targetViews;
    private int[] layoutIds;
    private String[] titles;
    private String[] messages;

    /**
     * Index of the next step to show; it equals targetViews.length once the last step has been
     * shown.
     */
    private int currentStep;
    private String seenKey;

    private TextView titleView;
    private TextView messageView;
    private MaskView maskView;

    // Set when the tour temporarily revealed a hidden view, so it can be hidden again on the next step.
    private boolean lotteryShown = false;
    private boolean progressShown = false;


    public ShowcaseLayout(Context context) {
        super(context);
        this.context = context;
    }

    public ShowcaseLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public ShowcaseLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    /**
     * Clears every child and inflates the step layout, then inserts a new full-size mask at index
     * 0 so the inflated content draws above it. titleView and messageView are looked up again on
     * each call, and the view stays GONE until showStep makes it visible.
     */
    public void setupLayout(final int layoutId, final View... views) {
        this.removeAllViews();
        inflate(context, layoutId, this);
        maskView = new MaskView(context);
        addView(maskView, 0, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        maskView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showStep(views);
            }
        });
        titleView = (TextView) findViewById(R.id.main_showcase_title);
        messageView = (TextView) findViewById(R.id.main_showcase_message);

        // Only main_showcase has a Button done control; any other layout must contain a TextView
        // with the id main_showcase_got_it.
        if (layoutId == R.layout.main_showcase) {
            Button doneButton = (Button) findViewById(R.id.main_showcase_done);
            doneButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showStep(views);
                }
            });
        } else {
            TextView doneButton = (TextView) findViewById(R.id.main_showcase_got_it);
            doneButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showStep(views);
                }
            });
        }
        this.setVisibility(View.GONE);
    }

    public void startTour(final int[] layoutIds, final View[] targetViews,
                          final String[] titles, final String[] messages,
                          final String seenKey, final View... views) {
        // The step state is set and the first step shown 200 ms later, and resetting currentStep
        // to 0 lets the same tour be started again.
        this.postDelayed(new Runnable() {
            @Override
            public void run() {
                ShowcaseLayout.this.seenKey = seenKey;
                ShowcaseLayout.this.currentStep = 0;
                ShowcaseLayout.this.layoutIds = layoutIds;
                ShowcaseLayout.this.targetViews = targetViews;
                ShowcaseLayout.this.titles = titles;
                ShowcaseLayout.this.messages = messages;
                showStep(views);
            }
        }, 200);
    }

    private void showStep(View... views) {
        if (views.length != 0) {
            // Here currentStep is the index of the step about to be shown, so the finger is
            // visible only during step 0 and views[1] is raised only during step 2 (the third
            // step).
            if (views[0].getId() == R.id.body_select_pointing_finger) {
                if (currentStep == 0) {
                    views[0].setVisibility(View.VISIBLE);
                } else {
                    views[0].setVisibility(View.GONE);
                }
                if (currentStep == 2) {
                    ViewCompat.setElevation(views[1], 3f);
                } else {
                    ViewCompat.setElevation(views[1], 0f);
                }
            } else if (views[0].getId() == R.id.task_lottery) {
                // Reverts views that the previous step revealed, using the flags set further down.
                if (lotteryShown) {
                    lotteryShown = false;
                    views[0].setVisibility(View.GONE);
                }
                if (progressShown && views.length > 2 && views[1].getId() == R.id.task_progress_layout) {
                    progressShown = false;
                    views[1].setVisibility(View.GONE);
                    views[2].setVisibility(View.VISIBLE);
                }
            }
        }

        // Reached on the tap after the last step; apply() writes the preference asynchronously.
        if (currentStep >= targetViews.length) {
            this.setVisibility(View.GONE);
            SharedPreferences.Editor editor = context
                    .getSharedPreferences("com.ralsavik.tcm", Context.MODE_PRIVATE)
                    .edit();
            editor.putBoolean(seenKey, true);
            editor.apply();
            return;
        }

        // Must run before the lines below, because it replaces maskView, titleView and
        // messageView.
        setupLayout(layoutIds[currentStep], views);

        // Temporarily shows a hidden lottery view and swaps a hidden progress layout in for
        // views[2], recording each change so the next call can revert it.
        if (views.length != 0 && views[0].getId() == R.id.task_lottery) {
            if (views[0].getVisibility() == View.GONE) {
                lotteryShown = true;
                views[0].setVisibility(View.VISIBLE);
            }
            if (views.length > 2 && views[1].getId() == R.id.task_progress_layout && views[1].getVisibility() == View.GONE) {
                progressShown = true;
                views[1].setVisibility(View.VISIBLE);
                views[2].setVisibility(View.GONE);
            }
        }

        maskView.highlight(targetViews[currentStep]);
        titleView.setText(titles[currentStep]);
        messageView.setText(messages[currentStep]);
        this.setVisibility(View.VISIBLE);
        currentStep++;
    }

    /**
     * Paints translucent black over its whole area, leaving a rounded hole around the highlighted
     * view.
     */
    public class MaskView extends View {

        private Paint paint;
        private RectF bounds;
        private RectF highlightRect;
        private Path maskPath;

        public MaskView(Context context) {
            super(context);
            initPaint();
        }

        private void initPaint() {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // ARGB: alpha 0xb0 (176 of 255) over black.
            paint.setColor(0xb0000000);
            paint.setStyle(Paint.Style.FILL);
            highlightRect = null;
            // At construction the width and height are still 0, so bounds stays empty until
            // onSizeChanged supplies the real size.
            bounds = new RectF(0, 0, getWidth(), getHeight());
            updatePath();
        }

        /**
         * Converts the target's screen position into this view's coordinates. Example: a 200x50
         * target at screen (100, 300) with the mask at (0, 80) gives (100, 220, 300, 270), which
         * the inset widens to (84, 204, 316, 286).
         */
        private void highlight(View v) {
            int[] thisPos = new int[2];
            v.getLocationOnScreen(thisPos);
            int[] mainPos = new int[2];
            getLocationOnScreen(mainPos);
            int left = thisPos[0] - mainPos[0];
            int top = thisPos[1] - mainPos[1];

            highlightRect = new RectF(left, top, left + v.getWidth(), top + v.getHeight());
            highlightRect.inset(-16, -16);
            updatePath();
        }

        /**
         * Rebuilds the path whenever the bounds or the hole change and requests a redraw.
         */
        private void updatePath() {
            maskPath = new Path();
            if (bounds != null) {
                maskPath.addRect(bounds, Path.Direction.CW);
                if (highlightRect != null) {
                    // Opposite winding cuts a hole in the mask around the highlighted view.
                    maskPath.addRoundRect(highlightRect, 16, 16, Path.Direction.CCW);
                }
            }
            invalidate();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // A new size replaces the bounds but keeps the current hole.
            bounds = new RectF(0, 0, w, h);
            updatePath();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawPath(maskPath, paint);
        }
    }

}
