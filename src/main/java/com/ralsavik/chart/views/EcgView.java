/*
 * Plots a trace on a millimetre-style grid. addSamples keeps every second incoming sample,
 * filtered, in a 750-slot ring buffer and requests a redraw. onDraw, under the same lock, draws
 * the grid, its value labels, the trace and a shaded band at the write position. Buffer slots map
 * straight to x, so once the buffer is full the trace overwrites itself from left to right instead
 * of scrolling. onSizeChanged sets how many grid rows are drawn, setGain rescales the trace and
 * the labels, and setRecording pauses intake and tells the listener.
 */
package com.ralsavik.chart.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.ralsavik.at202.R;
import com.ralsavik.chart.animation.SmoothingFilter;
import com.ralsavik.chart.animation.TimeFormatter;
import com.ralsavik.chart.views.InteractiveChart.InteractiveVectorView;

public class EcgView extends InteractiveVectorView {

    /**
     * Told of every setRecording call, with paused set to the opposite of the flag passed in; it
     * fires even when the flag does not change.
     */
    public interface RecordingListener {

        void onPauseChanged(EcgView view, boolean paused);

    }

    /**
     * Guards samples, ptr, count, noData and the accelerometer values between onDraw and
     * addSamples, which may run off the UI thread since it redraws through postInvalidate.
     */
    private final Object lock = new Object();
    /**
     * Ring buffer of filtered samples; a slot's index is also its x position in data units.
     */
    private int[] samples = new int[RESOLUTION_CX];
    /**
     * Last accelerometer readings, each cut to a signed 16-bit value and shown as text in the
     * bottom-left corner.
     */
    private int accX = 0, accY = 0, accZ = 0;
    /**
     * Next slot to write; it wraps to 0 after the last slot, so once the buffer is full it also
     * marks the oldest sample.
     */
    private int ptr = 0;
    /**
     * Filled slots, rising to RESOLUTION_CX and staying there; onDraw draws only this many.
     */
    private int count = 0;
    private SmoothingFilter sampler = new SmoothingFilter(250);
    private float px_per_mm = DEFAULT_PX_PER_MM;
    /**
     * Kept in step with px_per_mm; onSizeChanged recomputes both.
     */
    private float px_per_mV = 10399.1f * px_per_mm * 2.0f;
    /**
     * Highest and lowest grid row indices, reset by onSizeChanged from px_per_mm.
     */
    private int gridLimit = 2;
    private int gridMin = -3;
    private TextPaint centerTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private TextPaint tickPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private TextPaint notePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private TextPaint infoPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private Paint wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint fadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint minorGridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint majorGridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path fadePath = new Path();
    private float[] gridX;
    private boolean noData = true;
    private boolean recording = true;
    private boolean screenshot = false;
    private String noSignalText;
    private String pausedText;
    private RecordingListener listener;
    private float gain = 1.0f;
    /**
     * Phase accumulator for decimation: each input sample adds SAMPLE_RATE, and a sample is stored
     * each time the total reaches twice that.
     */
    private int psg = 0;

    private static final int RESOLUTION_CX = 750;
    private static final int RESOLUTION_CY = 320;
    private static final int SAMPLE_RATE = 250;
    private static final float DEFAULT_PX_PER_MM = 3.0f;
    /**
     * Width in data units of the shaded band drawn at the write position.
     */
    private static final float GAP_WIDTH = 7.5f;

    public EcgView(Context context) {
        super(context);
        init();
    }

    public EcgView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EcgView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setListener(RecordingListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int width, int height, int ow, int oh) {
        super.onSizeChanged(width, height, ow, oh);
        // Only the height-to-width ratio matters. Example: a 1000×500 view gives px_per_mm 3.81,
        // gridLimit 3 and gridMin -4, so the row loop in onDraw runs eight times.
        px_per_mm = 7.62f * height / width;
        px_per_mV = 10399.1f * px_per_mm * 2.0f;
        gridLimit = (int) px_per_mm;
        gridMin = -(gridLimit + 1);
    }

    private void init() {
        // Data space is 750 by 320 units, one horizontal unit per buffer slot.
        setDataRange(RESOLUTION_CX, RESOLUTION_CY);
        setBackgroundColor(Color.WHITE);
        // The band spans the full data height at x 0..7.5; onDraw moves it to the write position
        // by translating the canvas.
        fadePath.addRect(new RectF(0, 0, GAP_WIDTH, RESOLUTION_CY), Path.Direction.CW);
        fadePaint.setStyle(Paint.Style.FILL);
        // Opacity drops from nearly opaque black at the band's left edge to clear at its right
        // edge.
        fadePaint.setShader(new LinearGradient(0, 0, GAP_WIDTH, 0,
                new int[]{0xEE000000, 0x44000000, 0x11000000, 0}, null, Shader.TileMode.CLAMP));
        Resources res = getResources();
        noSignalText = res.getString(R.string.lht_chart_ecg_no_signal);
        pausedText = res.getString(R.string.lht_chart_ecg_paused);
        centerTextPaint.setColor(0xFF404040);
        centerTextPaint.setTextAlign(Paint.Align.CENTER);
        centerTextPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.lht_chart_ecg_text_size));
        tickPaint.setColor(0xFFFF8888);
        tickPaint.setTextAlign(Paint.Align.RIGHT);
        tickPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.lht_chart_ecg_tick_size));
        tickPaint.setShadowLayer(1, 0, 1, 0xFFFFFFFF);
        notePaint.setColor(0xFF404040);
        notePaint.setTextAlign(Paint.Align.CENTER);
        notePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.lht_chart_ecg_note_size));
        infoPaint.setColor(0xFF404040);
        infoPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.lht_chart_ecg_note_size));
        wavePaint.setColor(0xFF000000);
        wavePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        wavePaint.setStrokeWidth(1.0f);
        minorGridPaint.setColor(0xFFFFCCCC);
        minorGridPaint.setStyle(Paint.Style.STROKE);
        minorGridPaint.setStrokeWidth(0.5f);
        majorGridPaint.setColor(0xFFFF8888);
        majorGridPaint.setStyle(Paint.Style.STROKE);
        majorGridPaint.setStrokeWidth(1.0f);
        gridX = new float[RESOLUTION_CX / 10];
        // Vertical lines fall every 10 data units (i*250/25), 75 of them; onDraw makes every fifth
        // one, at each 50 units, a major line.
        for (int i = 0; i < gridX.length; ++i)
            gridX[i] = i * SAMPLE_RATE / 25f;
    }

    public void setGain(float gain) {
        this.gain = gain;
        postInvalidate();
    }

    /**
     * Drops the batch when paused or empty, so noData stays true until real samples arrive. x, y
     * and z are copied only when a sample is stored, so a one-sample batch that lands on the
     * skipped phase leaves them unchanged.
     */
    public void addSamples(int[] batch, int x, int y, int z) {
        if (!recording) return;
        if (batch.length == 0) return;
        synchronized (lock) {
            noData = false;
            for (int sample : batch) {
                // Trace: psg goes 0 → 250 (skipped) → 500 (stored, back to 0), so every second
                // sample is kept, and the phase carries over between batches.
                psg += SAMPLE_RATE;
                if (psg >= SAMPLE_RATE * 2) {
                    psg -= SAMPLE_RATE * 2;
                    samples[ptr] = sampler.filter(sample);
                    accX = (short)x;
                    accY = (short)y;
                    accZ = (short)z;
                    // Wraps, so that once 750 samples are held the newest overwrites the oldest.
                    ptr = (ptr + 1) % RESOLUTION_CX;
                    if (count < RESOLUTION_CX)
                        ++count;
                }
            }
        }
        // Unlike invalidate, postInvalidate may be called from a non-UI thread.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The grid, labels and trace are drawn between beginScaled and endScaled; the text after
        // endScaled is placed with view pixel sizes from getWidth and getHeight.
        beginScaled(canvas);
        synchronized (lock) {
            // draw grid
            float scale = dataWidth / viewport.width();
            // pxPerY has no gain and is used for the grid, while cy2 includes gain and is used for
            // the trace. Gain therefore moves the trace against a fixed grid, and formatValue
            // relabels the rows to match.
            float pxPerY = RESOLUTION_CY / px_per_mV;
            float cy2 = pxPerY * gain;
            // With o = -160, valueToY gives 160 - v*g, so value 0 sits mid-height and positive
            // values go up. Starting gridMin rows below zero, each loop pass adds five ys_ steps
            // (four minor lines, then one major) and ends at row gridLimit+1.
            float y_ = valueToY(gridMin * 10399.1f, -160, pxPerY);
            float ys_ = -pxPerY * 10399.1f / 5f;
            // x0 and x1 span the whole buffer width, shifted by the viewport.
            float x1 = (RESOLUTION_CX - viewport.left) * scale;
            float x0 = -viewport.left * scale;
            canvas.drawLine(x0, y_, x1, y_, majorGridPaint);
            for (int i = gridMin; i <= gridLimit; ++i) {
                y_ += ys_;
                canvas.drawLine(x0, y_, x1, y_, minorGridPaint);
                y_ += ys_;
                canvas.drawLine(x0, y_, x1, y_, minorGridPaint);
                y_ += ys_;
                canvas.drawLine(x0, y_, x1, y_, minorGridPaint);
                y_ += ys_;
                canvas.drawLine(x0, y_, x1, y_, minorGridPaint);
                y_ += ys_;
                canvas.drawLine(x0, y_, x1, y_, majorGridPaint);
            }
            for (int i = 0, length = gridX.length; i < length; ++i) {
                float x_ = (gridX[i] - viewport.left) * scale;
                if (i % 5 == 0) {
                    canvas.drawLine(x_, 0, x_, RESOLUTION_CY, majorGridPaint);
                } else {
                    canvas.drawLine(x_, 0, x_, RESOLUTION_CY, minorGridPaint);
                }
            }
            // draw scale
            y_ = valueToY(gridMin * 10399.1f, -160, pxPerY);
            canvas.drawText(formatValue(gridMin), 397.49997f, y_, tickPaint);
            for (int i = gridMin; i <= gridLimit; ++i) {
                y_ += ys_ * 5f;
                canvas.drawText(formatValue(i + 1), 397.49997f, y_, tickPaint);
            }
            if (!noData) {
                // draw waveform
                float y = valueToY(samples[0], -160, cy2);
                // Segments join slot i-1 to slot i in buffer order, not time order, so once the
                // buffer is full the line runs from the newest sample (ptr-1) straight into the
                // oldest (ptr).
                for (int i = 1; i < count; ++i) {
                    int s = samples[i];
                    float y1 = valueToY(s, -160, cy2);
                    x0 = (i - 1 - viewport.left) * scale;
                    x1 = (i - viewport.left) * scale;
                    canvas.drawLine(x0, y, x1, y1, wavePaint);
                    y = y1;
                }
                // Moves the band to the slot just written, shading the join between the newest and
                // the oldest samples.
                canvas.save(Canvas.ALL_SAVE_FLAG);
                canvas.translate((ptr - 1 - viewport.left) * scale, 0);
                canvas.drawPath(fadePath, fadePaint);
                // When ptr is nonzero, a second copy is drawn after a further shift of one buffer
                // width to the left, added to the first translation.
                if (ptr != 0) {
                    canvas.translate((-RESOLUTION_CX - viewport.left) * scale, 0);
                    canvas.drawPath(fadePath, fadePaint);
                }
                canvas.restore();
            }
        }
        endScaled(canvas);
        // setDrawingCacheEnabled sets screenshot; a capture shows a local timestamp in place of
        // the no-signal or paused notice.
        if (!screenshot) {
            if (noData)
                canvas.drawText(noSignalText, getWidth() / 2, getHeight() - 8, centerTextPaint);
            else if (!recording)
                canvas.drawText(pausedText, getWidth() / 2, getHeight() - 8, centerTextPaint);
        } else {
            canvas.drawText("Screenshot @" + TimeFormatter.format(System.currentTimeMillis(), "yyyy/MM/dd HH:mm:ss Z"), getWidth() / 2, getHeight() - 8, centerTextPaint);
        }
        // The info lines stack upward from the bottom-left corner.
        canvas.drawText("200ms - " + scaleLabel(), 8, getHeight() - 8, infoPaint);
        canvas.drawText("accZ=" + accZ, 8, getHeight() - 48, infoPaint);
        canvas.drawText("accY=" + accY, 8, getHeight() - 80, infoPaint);
        canvas.drawText("accX=" + accX, 8, getHeight() - 112, infoPaint);
    }

    /**
     * o offsets from the bottom of the data range and g scales the value; y grows downward, so
     * larger values sit higher.
     */
    private float valueToY(float v, float o, float g) {
        return (float) RESOLUTION_CY + o - v * g;
    }

    /**
     * Example: gain 1 gives 500.0, shown as "500 uV"; gain 0.25 gives 2000.0, which is at least
     * 1000 and becomes "2 mV". The ".0" is removed by text replacement.
     */
    private String scaleLabel() {
        float vpp = 500.0f / gain;
        if (vpp >= 1000)
            return String.format("%s", vpp / 1000).replace(".0", "") + " mV";
        else
            return String.format("%s", vpp).replace(".0", "") + " uV";
    }

    /**
     * Each row is worth 500 divided by gain. Gain 1 with row 2 gives 1000.0, shown as "1 mV"; row
     * -1 gives "-500 uV". Row 0 is always "0".
     */
    private String formatValue(int number) {
        if (number == 0)
            return "0";
        float vpp = 500.0f * number / gain;
        if (Math.abs(vpp) >= 1000)
            return String.format("%s", vpp / 1000).replace(".0", "") + " mV";
        else
            return String.format("%s", vpp).replace(".0", "") + " uV";
    }

    /**
     * Only addSamples reads this flag, so pausing freezes the buffer while onDraw keeps drawing
     * it, with the paused notice.
     */
    public void setRecording(boolean x) {
        recording = x;
        postInvalidate();
        if (listener != null)
            listener.onPauseChanged(this, !x);
    }

    @Override
    public void setDrawingCacheEnabled(boolean x) {
        // Enabling the cache turns on screenshot mode, which changes the bottom-centre text on the
        // next draw.
        screenshot = x;
        super.setDrawingCacheEnabled(x);
    }

}
