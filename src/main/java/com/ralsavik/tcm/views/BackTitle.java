/*
 * Text view that finishes its hosting activity when tapped; every constructor installs that click
 * listener.
 */
package com.ralsavik.tcm.views;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.View;

public class BackTitle extends AppCompatTextView {

    public BackTitle(Context context) {
        super(context);
        setupBackClick(context);
    }

    public BackTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupBackClick(context);
    }

    public BackTitle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupBackClick(context);
    }

    /**
     * The context is cast to Activity only when the view is clicked, so a context that is not an
     * activity fails then rather than at construction.
     */
    private void setupBackClick(final Context context) {
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((Activity) context).finish();
            }
        });
    }
}
