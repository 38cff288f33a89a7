/*
 * Modal error dialog without a title bar that shows a given title and description and routes its
 * OK button to a ConfirmListener. By default the dialog is its own listener, so OK just dismisses
 * it. setOnClickListener replaces that listener, and a replacement must dismiss the dialog itself
 * if it should close. Icon, button text and a reset view can be adjusted after construction.
 */
package com.ralsavik.tcm.util;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralsavik.tcm.R;

public class ErrorDialog extends Dialog implements View.OnClickListener, ConfirmListener {
    private TextView titleTextView;
    private TextView descriptionTextView;
    private ImageView icon;
    private LinearLayout resetView;
    private Button okButton;
    private ConfirmListener confirmListener;

    private String title;
    private String description;

    public ErrorDialog(@NonNull Context context, String title, String description) {
        super(context);
        this.title = title;
        this.description = description;
        initViews();
    }

    private void initViews() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so Back and taps outside do not close it; only the OK path can.
        setCancelable(false);
        setContentView(R.layout.dialog_error_one);

        titleTextView = (TextView) findViewById(R.id.textview_error_title);
        titleTextView.setText(title);

        descriptionTextView = (TextView) findViewById(R.id.textview_error_description);
        descriptionTextView.setText(description);

        icon = (ImageView) findViewById(R.id.error_icon_image_view);
        resetView = (LinearLayout) findViewById(R.id.ecg_manual_reset_image_view);

        okButton = (Button) findViewById(R.id.btn_ok);
        okButton.setOnClickListener(this);
        // Default listener is this dialog, whose onConfirm dismisses it.
        confirmListener = this;
    }

    /**
     * After this call the dialog's own onConfirm no longer runs on OK, so the given listener
     * decides whether to call dismiss().
     */
    public void setOnClickListener(ConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    @Override
    public void onClick(View v) {
        if (v == okButton) {
            confirmListener.onConfirm();
        }
    }

    @Override
    public void onConfirm() {
        dismiss();
    }

    public void setIconResource(int resourceId) {
        icon.setImageResource(resourceId);
    }

    public void setButtonText(String text) {
        this.okButton.setText(text);
    }

    /**
     * Hides the icon and shows the reset layout in its place. No method in this class switches
     * them back.
     */
    public void showResetView() {
        icon.setVisibility(View.GONE);
        resetView.setVisibility(View.VISIBLE);
    }
}
