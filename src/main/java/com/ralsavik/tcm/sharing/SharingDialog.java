/*
 * Full-screen dialog that shows a given bitmap above a mark strip and a face view, with share and
 * back buttons whose taps go to a ShareActionListener. The constructor builds all views at once,
 * so setMarkBackground, getShareView and getScrollView work right after construction. setListener
 * must be called before either button is tapped, since onClick calls the listener without a null
 * check.
 */
package com.ralsavik.tcm.sharing;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.ralsavik.tcm.R;
import com.ralsavik.tcm.views.FaceView;

public class SharingDialog extends Dialog implements View.OnClickListener {

    private RelativeLayout layout;
    private ImageView imageView;
    private LinearLayout markLayout;
    private FaceView faceView;
    private Button shareButton;
    private Button backButton;
    private Bitmap bitmap;
    private ShareActionListener listener;

    public SharingDialog(@NonNull Context context, Bitmap bitmap) {
        super(context, R.style.AppTheme);
        this.bitmap = bitmap;
        initViews();
    }

    private void initViews() {
        // Must come before setContentView, because a window feature cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The back key and outside touches do not dismiss the dialog, so closing goes through the
        // listener's onBack.
        setCancelable(false);
        setContentView(R.layout.dialog_sharing);

        // Clear the fullscreen flag
        clearFullscreenFlag();

        layout = (RelativeLayout) findViewById(R.id.sharing_dialog_layout);
        imageView = (ImageView) findViewById(R.id.share_stats_image_view);
        imageView.setImageBitmap(bitmap);

        markLayout = (LinearLayout) findViewById(R.id.sharing_tcm_mark_layout);
        faceView = (FaceView) findViewById(R.id.sharing_dialog_faceview);
        faceView.reloadImage(this.getContext());

        shareButton = (Button) findViewById(R.id.sharing_dialog_share);
        shareButton.setOnClickListener(this);
        backButton = (Button) findViewById(R.id.sharing_dialog_back);
        backButton.setOnClickListener(this);
    }

    private void clearFullscreenFlag() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Only the fullscreen bit is cleared; masking with its complement keeps every other window
        // flag.
        params.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(params);
    }

    @Override
    public void onClick(View view) {
        // Buttons are matched by identity, so clicks from any other view that uses this listener
        // are ignored.
        if (view == shareButton) listener.onShare();
        if (view == backButton) listener.onBack();
    }

    public void setListener(ShareActionListener listener) {
        this.listener = listener;
    }

    public void setMarkBackground(int color){
        markLayout.setBackgroundColor(color);
    }

    public View getShareView(){
        return findViewById(R.id.sharing_view_layout);
    }

    public ScrollView getScrollView() {
        return (ScrollView) findViewById(R.id.sharing_scrollview);
    }

    public interface ShareActionListener {

        void onShare();

        void onBack();
    }
}
