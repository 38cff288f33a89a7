package com.ralsavik.tcm.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import com.ralsavik.tcm.R;

public class HighlightTextView extends AppCompatTextView {
    private int highlightColor;
    private Context context;

    public HighlightTextView(Context context) {
        super(context);
        init(context, null, 0);
        this.context = context;
    }

    public HighlightTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
        this.context = context;
    }

    public HighlightTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        highlightColor = ContextCompat.getColor(context, R.color.bright_green);
        // A failure while reading attributes is printed, and the default color is kept.
        try {
            TypedArray array = getContext().obtainStyledAttributes(
                    attrs,
                    R.styleable.HighlightTextView,
                    defStyleAttr, 0);

            // First attribute of R.styleable.HighlightTextView: highlight color
            highlightColor = array.getColor(0, highlightColor);

            array.recycle();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        highlight();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        highlight();
    }

    /**
     * Colors the text between the "/*" and "*&#47;" markers and removes the markers.
     */
    private void highlight() {
        // Calls made before init has set the color see 0 and return here.
        if (highlightColor == 0) {
            return;
        }
        String str = getText().toString();
        int sPos = str.indexOf("/*");

        if (sPos < 0) {
            return;
        }

        int ePos = str.indexOf("*/");
        if (ePos < 0) {
            return;
        }

        if (ePos < sPos) {
            return;
        }
        // Every marker is removed, but only the first pair gets a span.
        str = str.replace("/*", "");
        str = str.replace("*/", "");
        SpannableStringBuilder spannable = new SpannableStringBuilder(str);
        ForegroundColorSpan span = new ForegroundColorSpan(highlightColor);
        spannable.setSpan(span, sPos, ePos - 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        setText(spannable);
    }
}
