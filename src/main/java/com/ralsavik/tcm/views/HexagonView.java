/*
 * Draws a hexagonal gauge that fills with color as an animated progress value approaches max.
 * onMeasure sizes the view to its measure specs and builds the outer clip hexagon, the inner
 * border hexagon and a divider line. onDraw clips to the outer hexagon and picks what to draw from
 * the paired flag and the current progress, which it reads from progressAnimation on each pass.
 * setPosition replaces that transition with one running from the current progress to the new
 * target. Values of 60 or more are shown as whole hours and smaller ones with the minute unit.
 * onDraw ends by requesting another frame, so the view keeps redrawing.
 */
package com.ralsavik.tcm.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.ralsavik.chart.animation.ValueTransition;
import com.ralsavik.chart.views.VectorView;
import com.ralsavik.tcm.R;

public class HexagonView extends VectorView {
    private Path outerHexPath;
    private Path innerHexPath;
    private Paint borderPaint;
    private Paint fillPaint;
    private Bitmap icon;
    private TextPaint titlePaint;
    private TextPaint notePaint;
    private TextPaint valuePaint;
    private TextPaint subPaint;
    private TextPaint unitPaint;
    private TextPaint labelPaint;
    private int progress = 0;
    private int position = 0;
    private String hourUnit;
    private String minuteUnit;
    private String noteText;
    private String completedText;
    private Path fillPath;
    private ValueTransition waveAnimation;
    private ValueTransition progressAnimation;
    private int fillColor;
    /**
     * Full-scale value: progress at or above it is drawn as contribution, and max / 60 is shown in
     * the note.
     */
    private int max = 100;
    private Context context;
    private Path dividerPath;
    private Paint dividerPaint;
    /**
     * setIsPaired keeps paired and dashed opposite, but the two-argument constructor can set
     * dashed on its own from attributes.
     */
    private boolean paired;
    private boolean dashed;
    private String title = "";
    private String pairedTitle = "";
    private String contributionTitle = "";

    public HexagonView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Only this constructor reads the styled attributes; the others keep the field defaults, such
     * as a fillColor of 0 and a max of 100.
     */
    public HexagonView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray array = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.HexagonView,
                0, 0);

        // Attribute indices within R.styleable.HexagonView
        try {
            fillColor = array.getColor(0, getResources().getColor(android.R.color.transparent));
            dashed = array.getBoolean(6, false);
            pairedTitle = array.hasValue(2) ? array.getString(2) : pairedTitle;
            title = array.hasValue(3) ? array.getString(3) : title;
            contributionTitle = array.hasValue(1) ? array.getString(1) : contributionTitle;
            position = array.getInteger(5, position);
            max = array.getInteger(4, max);
        } finally {
            array.recycle();
        }

        // init runs after the attributes are read, so fillPaint and noteText pick up fillColor and
        // max.
        init(context);
    }

    public HexagonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        this.context = context;

        waveAnimation = new ValueTransition(1500, 0, 359, 1);

        outerHexPath = new Path();
        innerHexPath = new Path();

        borderPaint = new Paint();
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStrokeCap(Paint.Cap.ROUND);
        borderPaint.setStrokeWidth(5);
        borderPaint.setStyle(Paint.Style.STROKE);

        fillPath = new Path();
        fillPaint = new Paint();
        fillPaint.setColor(fillColor);

        icon = drawableToBitmap(context, R.drawable.ic_main_top_ecg_connected);

        titlePaint = new TextPaint();
        this.configurePaint(titlePaint, dpToPx(20), Color.WHITE);
        titlePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        notePaint = new TextPaint();
        this.configurePaint(notePaint, dpToPx(12), Color.WHITE);

        subPaint = new TextPaint();
        this.configurePaint(subPaint, dpToPx(24),Color.WHITE);

        valuePaint = new TextPaint();
        this.configurePaint(valuePaint, dpToPx(26), Color.WHITE);

        unitPaint = new TextPaint();
        this.configurePaint(unitPaint, dpToPx(13), Color.WHITE);

        labelPaint = new TextPaint();
        this.configurePaint(labelPaint, dpToPx(19), Color.WHITE);

        Resources r = getResources();
        hourUnit = r.getString(R.string.time_hr);
        minuteUnit = r.getString(R.string.time_min);

        // Uses integer division; for example, max 100 gives 1 and max 150 gives 2.
        noteText = r.getString(R.string.water_view_note, max / 60);
        completedText = r.getString(R.string.water_view_completed);

        dividerPath = new Path();
        dividerPaint = new Paint();
        dividerPaint.setColor(Color.WHITE);
        dividerPaint.setStyle(Paint.Style.STROKE);
        dividerPaint.setStrokeWidth(2);

        // Starts at the current progress, which is 0 here, and heads toward position, which the
        // attributes may have set.
        progressAnimation = new ValueTransition(500, progress, position);

        invalidate();
    }

    /**
     * Rasterizes the drawable at its intrinsic size into an ARGB_8888 bitmap. createBitmap needs a
     * positive width and height, so the drawable must report a positive intrinsic size.
     */
    public static Bitmap drawableToBitmap(Context context, int res_id) {
        Drawable drawable = ContextCompat.getDrawable(context, res_id);
        // Before Lollipop, the drawable is wrapped with DrawableCompat and mutated so that changes
        // to it stay off the shared instance.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            drawable = DrawableCompat.wrap(drawable).mutate();
        }
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * Truncates toward zero; for example, at density 2, 20 dp gives 40 px.
     */
    public int dpToPx(int dp) {
        Resources r = getResources();
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp,
                r.getDisplayMetrics());
        return px;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Both sizes are taken from the specs whatever their mode, so the view fills what its
        // parent offers.
        int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int desiredHeight = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(desiredWidth, desiredHeight);
        // The hexagon radius is half the shorter side; for example, 300 x 400 gives 150.
        float radius = Math.min(desiredWidth / 2.0f, desiredHeight / 2.0f);
        buildHexagons(radius);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Rebuilds with the given radius around the current measured center; the next onMeasure
     * rebuilds with its own radius and replaces it.
     */
    public void setRadius(float radius) {
        buildHexagons(radius);
    }

    public void setBorderColor(int color) {
        borderPaint.setColor(color);
        invalidate();
    }

    public void setIcon(int id) {
        icon = drawableToBitmap(context, id);
        invalidate();
    }

    private void buildHexagons(float radius) {
        float radius_2 = radius / 2.0f;
        // x is the horizontal distance from the center to the side vertices, radius times cos 30°;
        // for example, radius 100 gives radius_2 50 and x about 86.6.
        float x = (float) (radius_2 * Math.sqrt(3));

        float sx = getMeasuredWidth() / 2.0f;
        float sy = getMeasuredHeight() / 2.0f;
        outerHexPath.reset();
        // The vertices run from the bottom point through lower-left, upper-left, top, upper-right
        // and lower-right, giving a pointy-top hexagon.
        outerHexPath.moveTo(sx, sy + radius);
        outerHexPath.lineTo(sx - x, sy + radius_2);
        outerHexPath.lineTo(sx - x, sy - radius_2);
        outerHexPath.lineTo(sx, sy - radius);
        outerHexPath.lineTo(sx + x, sy - radius_2);
        outerHexPath.lineTo(sx + x, sy + radius_2);
        outerHexPath.close();

        // The inner hexagon is 5 smaller, matching borderPaint's stroke width of 5, so the border
        // stroke stays inside the outer clip.
        float innerRadius = radius - 5;
        float innerRadius_2 = innerRadius / 2;
        float innerX = (float) (innerRadius_2 * Math.sqrt(3));

        innerHexPath.reset();
        innerHexPath.moveTo(sx, sy + innerRadius);
        innerHexPath.lineTo(sx - innerX, sy + innerRadius_2);
        innerHexPath.lineTo(sx - innerX, sy - innerRadius_2);
        innerHexPath.lineTo(sx, sy - innerRadius);
        innerHexPath.lineTo(sx + innerX, sy - innerRadius_2);
        innerHexPath.lineTo(sx + innerX, sy + innerRadius_2);
        innerHexPath.close();

        // Divider line is sized from the outer hexagon
        dividerPath.reset();
        // The line sits 0.2 radius below the center and spans 0.67 x to each side; for example,
        // radius 100 puts it 20 below the center and about 58 to each side.
        dividerPath.moveTo(sx - 0.67f * x, sy + 0.4f * radius_2);
        dividerPath.lineTo(sx + 0.67f * x, sy + 0.4f * radius_2);
        dividerPath.close();

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        boolean enabled = isEnabled();

        // Everything drawn after this, including the full-rect fill, is limited to the outer
        // hexagon.
        canvas.clipPath(outerHexPath, Region.Op.INTERSECT);
        // The border is drawn before borderPaint's color and dash effect are updated below, so
        // those updates show on the next frame.
        canvas.drawPath(innerHexPath, borderPaint);

        if (null != progressAnimation) {
            // progress follows the transition, and another frame is requested while the transition
            // runs.
            progress = progressAnimation.getValue();

            if (!progressAnimation.isFinished()) {
                invalidate();
            }
        }

        if (dashed) {
            borderPaint.setColor(getResources().getColor(R.color.white));
            borderPaint.setPathEffect(new DashPathEffect(new float[]{25, 25}, 0));
        } else {
            borderPaint.setPathEffect(null);
        }

        float x = getMeasuredWidth() / 2.0f;
        int y = getMeasuredHeight() / 2;

        // An unpaired view draws only the divider here, with no value text or fill.
        if (!paired) {
            canvas.drawPath(dividerPath, dividerPaint);
            invalidate();
        } else {
            if (progress <= 0) {
                if (position <= 0) {//no goal
                    canvas.drawText("" + progress, x, getMeasuredHeight() * 0.75f, valuePaint);
                    canvas.drawText(minuteUnit, x, getMeasuredHeight() * 0.83f, unitPaint);
                    canvas.drawPath(dividerPath, dividerPaint);
                } else {//not completed

                    canvas.drawText("" + progress, x, getMeasuredHeight() * 0.75f, valuePaint);
                    canvas.drawText(minuteUnit, x, getMeasuredHeight() * 0.83f, unitPaint);
                    canvas.drawPath(dividerPath, dividerPaint);
                }
                borderPaint.setColor(getResources().getColor(R.color.white));
            } else {
                // At or above max, the whole clip area is filled and the value is shown in hours;
                // for example, 150 shows 2.
                if (progress >= max) {//contribution
                    canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), fillPaint);

                    // These assignments persist: later frames below max keep the contribution
                    // title, and the note stays changed until setMax resets it.
                    pairedTitle = contributionTitle;
                    noteText = this.getResources().getString(R.string.water_view_contribution);

                    canvas.drawText("" + (progress / 60), x, getMeasuredHeight() * 0.75f, valuePaint);
                    canvas.drawText(hourUnit, x, getMeasuredHeight() * 0.83f, unitPaint);
                    canvas.drawPath(dividerPath, dividerPaint);
                } else {
                    // value is progress in thousandths of max, and the water top sits that share
                    // up from the bottom; for example, progress 30 with max 120 gives 250 and a
                    // top at 0.75 of the height.
                    int value = 1000 * progress / max;
                    drawWater(canvas, (getMeasuredHeight() * (1000 - value) * 0.001f), waveAnimation.getValue(), enabled);

                    if (enabled) {
                        invalidate();
                    }

                    // At 60 or more the value is shown in whole hours, for example 90 shows 1;
                    // below 60 it is shown in minutes.
                    if (progress >= 60) {
                        canvas.drawText("" + (progress / 60), x, getMeasuredHeight() * 0.75f, valuePaint);
                        canvas.drawText(hourUnit, x, getMeasuredHeight() * 0.83f, unitPaint);
                    } else {
                        canvas.drawText("" + progress, x, getMeasuredHeight() * 0.75f, valuePaint);
                        canvas.drawText(minuteUnit, x, getMeasuredHeight() * 0.83f, unitPaint);
                    }
                    borderPaint.setColor(fillColor);
                    invalidate();

                    canvas.drawPath(dividerPath, dividerPaint);
                }
            }
        }

        if (icon != null) {
            // The icon's left edge is at x / 1.11, about 0.9 of the center x, and its top is at
            // 20% of the height.
            canvas.drawBitmap(icon, x / 1.11f, getMeasuredHeight() * 0.20f, null);
        }

        if (!paired) {
            canvas.drawText(title, x, getMeasuredHeight() * 0.44f, titlePaint);
        } else {
            canvas.drawText(pairedTitle, x, getMeasuredHeight() * 0.44f, titlePaint);
        }
        canvas.drawText(noteText, x, getMeasuredHeight() * 0.53f, notePaint);

        // Requesting a frame on every pass keeps the view redrawing continuously, whatever the
        // branches above did.
        invalidate();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        invalidate();
    }

    private void drawWater(Canvas canvas, float height, int wave, boolean enabled) {
        // From 95% of max the top is pinned at 5% of the height; for example, max 100 and progress
        // 96 gives 0.05 of the height instead of 0.04.
        if(progress >= max*0.95)
            height = getMeasuredHeight() * 0.05f;
        // A full-width rectangle from the water top down to the bottom edge; the hexagon clip set
        // in onDraw trims it.
        fillPath.reset();
        fillPath.moveTo(0, height);
        fillPath.lineTo(getMeasuredWidth(), height);
        fillPath.lineTo(getMeasuredWidth(), getMeasuredHeight());
        fillPath.lineTo(0, getMeasuredHeight());
        fillPath.close();

        canvas.drawPath(fillPath, fillPaint);
    }

    private void configurePaint(TextPaint tp, float size, int color) {
        tp.setTextSize(size);
        tp.setColor(color);
        tp.setTextAlign(Paint.Align.CENTER);
        // Center alignment makes each drawText x the center of the text, and the 0.9 scale narrows
        // the glyphs.
        tp.setTextScaleX(0.9f);
    }

    public void setMax(int value) {
        max = value;
        // Recomputes the note from the new max, replacing any contribution note that onDraw set.
        noteText = getContext().getString(R.string.water_view_note, max / 60);
        invalidate();
    }

    public void setPosition(int value) {
        position = value;
        // Starting from the current progress lets a new target continue from the shown value
        // rather than from zero.
        progressAnimation = new ValueTransition(500, progress, position);

        invalidate();
    }

    public void setIsPaired(boolean p)
    {
        paired = p;
        // A paired view draws a solid border and an unpaired one a dashed border.
        dashed = !p;
        invalidate();
    }

}
