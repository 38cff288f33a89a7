/*
 * Shows a confirm/cancel dialog built in code, with no layout file. The constructor stores the
 * content and default colours, then initView builds a white root holding a vertical panel (icon,
 * picture, title, message) above a row of two equal-width buttons. applyContent then copies the
 * stored fields into those views. Each setter changes a field and refreshes its view, so it works
 * before or after show. Button clicks reach onClick, which either dismisses the dialog or hands
 * the click to a ConfirmDialogListener.
 */
package com.ralsavik.tcm.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralsavik.tcm.R;

/**
 * Dialog with a title, a message and two buttons, confirm and cancel. It can also show an icon or
 * a picture above the title; the panel holding picture, title and message can be recoloured and
 * captured as an image for sharing. It closes only through its buttons, and a button closes it
 * only when no listener is set: a listener dismisses it itself.
 */
public class ConfirmDialog extends Dialog implements View.OnClickListener {
    /**
     * The content and colours are kept in fields as well as in the views, so initView and
     * applyContent can rebuild the views from them at any time.
     */
    private String title;
    private String message;
    private String confirmText;
    private String cancelText;
    /**
     * 0 stands for no icon, and applyContent then hides the icon view.
     */
    private int iconResId = 0;
    private Bitmap image;
    private int panelColor;
    private int titleColor;
    private int textColor;

    private LinearLayout panelView;
    private ImageView iconView;
    private ImageView imageView;
    private TextView titleView;
    private TextView messageView;
    private Button confirmButton;
    private Button cancelButton;
    /**
     * While this is null, either button just dismisses the dialog.
     */
    private ConfirmDialogListener listener;

    public ConfirmDialog(@NonNull Context context, String title, String message) {
        super(context);
        this.title = title;
        this.message = message;
        // The default button texts are the platform's own OK and Cancel strings.
        this.confirmText = context.getString(android.R.string.ok);
        this.cancelText = context.getString(android.R.string.cancel);
        this.panelColor = ContextCompat.getColor(context, R.color.white);
        this.titleColor = ContextCompat.getColor(context, R.color.dark_grey_text_color);
        // The message starts in the same colour as the title until setTextColor changes it.
        this.textColor = titleColor;
        // Must come before setContentView, which the platform requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // With cancelable off, neither the back key nor a touch outside closes the dialog, so only
        // the buttons can.
        setCancelable(false);
        // Must run after the fields above are set, because applyContent reads them to fill the new
        // views.
        initView(context);
    }

    /**
     * Builds the dialog's views from the current title, message, button texts, icon, picture and
     * colours. Calling it again rebuilds them the same way.
     */
    public void initView(Context context) {
        // Sizes are given in dp and turned into pixels with the display density, truncated by the
        // int cast, e.g. density 2.0 gives padding 48 px and gap 16 px.
        float density = context.getResources().getDisplayMetrics().density;
        int padding = (int) (24 * density);
        int gap = (int) (8 * density);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // The root stays white whatever panelColor is, so only the panel takes the chosen colour
        // and the button row never does.
        root.setBackgroundColor(ContextCompat.getColor(context, R.color.white));

        panelView = new LinearLayout(context);
        panelView.setOrientation(LinearLayout.VERTICAL);
        panelView.setGravity(Gravity.CENTER_HORIZONTAL);
        // The bottom padding is only the small gap, which keeps the message close to the buttons.
        panelView.setPadding(padding, padding, padding, gap);
        root.addView(panelView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        iconView = new ImageView(context);
        // The icon is a fixed 64 dp square whatever size the drawable is.
        panelView.addView(iconView, new LinearLayout.LayoutParams(
                (int) (64 * density), (int) (64 * density)));

        imageView = new ImageView(context);
        // Keeps the bitmap's aspect ratio when the wrap-content view is limited by the panel's
        // width.
        imageView.setAdjustViewBounds(true);
        panelView.addView(imageView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        titleView = new TextView(context);
        titleView.setTextSize(18);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = gap;
        panelView.addView(titleView, titleParams);

        messageView = new TextView(context);
        messageView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        messageParams.topMargin = gap;
        panelView.addView(messageView, messageParams);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setPadding(gap, gap, gap, gap);
        root.addView(buttons, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Cancel is added first, so it sits on the left; width 0 with weight 1 on both buttons
        // splits the row evenly.
        cancelButton = new Button(context);
        cancelButton.setOnClickListener(this);
        buttons.addView(cancelButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        confirmButton = new Button(context);
        confirmButton.setOnClickListener(this);
        buttons.addView(confirmButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        // Replaces any earlier content, so a second initView drops the old views and points the
        // view fields at the new ones.
        setContentView(root);
        applyContent();
    }

    /**
     * Same as initView.
     */
    public void init(Context context) {
        initView(context);
    }

    /**
     * Pushes every stored field into the views. Icon and picture show only when set, and a title
     * or message that is null or empty is set to GONE, which also removes its top margin from the
     * layout.
     */
    private void applyContent() {
        panelView.setBackgroundColor(panelColor);
        if (iconResId != 0) {
            iconView.setImageResource(iconResId);
            iconView.setVisibility(View.VISIBLE);
        } else {
            iconView.setVisibility(View.GONE);
        }
        if (image != null) {
            imageView.setImageBitmap(image);
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.GONE);
        }
        titleView.setText(title);
        titleView.setTextColor(titleColor);
        titleView.setVisibility(title == null || title.length() == 0 ? View.GONE : View.VISIBLE);
        messageView.setText(message);
        messageView.setTextColor(textColor);
        messageView.setVisibility(message == null || message.length() == 0 ? View.GONE : View.VISIBLE);
        confirmButton.setText(confirmText);
        cancelButton.setText(cancelText);
    }

    /**
     * Passing null brings back the default behaviour, where a click only dismisses.
     */
    public void setListener(ConfirmDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        // With a listener set, the dialog stays open after a click, and the listener must dismiss
        // it itself.
        if (listener == null) {
            dismiss();
            return;
        }
        // Each caller overrides one pair of names, so only one of each triple does anything.
        if (view == confirmButton) {
            listener.onConfirm();
            listener.onPositive();
            listener.onFirstButtonClick();
        } else if (view == cancelButton) {
            listener.onCancel();
            listener.onNegative();
            listener.onSecondButtonClick();
        }
    }

    /**
     * Updates the button directly rather than through applyContent; the four methods below are
     * aliases of this one.
     */
    public void setConfirmText(String text) {
        confirmText = text;
        confirmButton.setText(text);
    }

    public void setConfirmButtonText(String text) {
        setConfirmText(text);
    }

    public void setPositiveText(String text) {
        setConfirmText(text);
    }

    public void setPositiveButtonText(String text) {
        setConfirmText(text);
    }

    public void setFirstButtonText(String text) {
        setConfirmText(text);
    }

    /**
     * The four methods below are aliases of this one.
     */
    public void setCancelText(String text) {
        cancelText = text;
        cancelButton.setText(text);
    }

    public void setCancelButtonText(String text) {
        setCancelText(text);
    }

    public void setNegativeText(String text) {
        setCancelText(text);
    }

    public void setNegativeButtonText(String text) {
        setCancelText(text);
    }

    public void setSecondButtonText(String text) {
        setCancelText(text);
    }

    /**
     * A resId of 0 hides the icon again.
     */
    public void setIconRes(int resId) {
        iconResId = resId;
        applyContent();
    }

    public void setIconResId(int resId) {
        setIconRes(resId);
    }

    /**
     * Passing null hides the picture.
     */
    public void setImage(Bitmap bitmap) {
        image = bitmap;
        applyContent();
    }

    /**
     * Background of the panel that holds the picture, title and message.
     */
    public void setPanelColor(int color) {
        panelColor = color;
        panelView.setBackgroundColor(color);
    }

    /**
     * Only the panel's colour changes, not the root or the button row.
     */
    public void setBackgroundColor(int color) {
        setPanelColor(color);
    }

    /**
     * A null or empty text hides the title view.
     */
    public void setHeader(String text, int color) {
        title = text;
        titleColor = color;
        applyContent();
    }

    public void setTitleText(String text, int color) {
        setHeader(text, color);
    }

    /**
     * Colour of the message text.
     */
    public void setTextColor(int color) {
        textColor = color;
        messageView.setTextColor(color);
    }

    /**
     * The panel with picture, title and message, without the buttons, e.g. to capture it as an
     * image.
     */
    public View getPanelView() {
        return panelView;
    }

    /**
     * Returns the same panel as getPanelView, so the buttons are never included.
     */
    public View getContentView() {
        return panelView;
    }

    /**
     * Callbacks for the two buttons. The callers name them in three ways, so each button calls all
     * three of its names: confirm calls onConfirm, onPositive and onFirstButtonClick; cancel calls
     * onCancel, onNegative and onSecondButtonClick. Override the pair you use.
     */
    public static abstract class ConfirmDialogListener {
        public void onConfirm() {
        }

        public void onCancel() {
        }

        public void onPositive() {
        }

        public void onNegative() {
        }

        public void onFirstButtonClick() {
        }

        public void onSecondButtonClick() {
        }
    }
}
