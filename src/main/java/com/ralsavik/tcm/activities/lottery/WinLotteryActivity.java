/*
 * Shows a row of won gifts and offers two actions: sharing a captured image of the screen, and
 * opening LotteryShippingActivity to enter delivery details. onCreate builds a LotteryOverview
 * from two sample GiftInfo entries and hands it to WinLotteryAdapter through a horizontal
 * RecyclerView. The enter and exit slides come from UiUtils and are applied on create, on back and
 * on finish.
 */
package com.ralsavik.tcm.activities.lottery;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.BaseActivity;
import com.ralsavik.tcm.sharing.SharingDialog;
import com.ralsavik.tcm.util.UiUtils;
import com.ralsavik.tcmmodule.models.localstore.LotteryOverview;

import java.util.List;

public class WinLotteryActivity extends BaseActivity {
    private RecyclerView giftList;
    private WinLotteryAdapter adapter;

    private TextView shippingConfirmText;

    private SharingDialog shareDialog;

    @Override
    protected void onCreate(Bundle savedInstanceStats) {
        super.onCreate(savedInstanceStats);

        UiUtils.slideInTransition(this);

        setContentView(R.layout.lottery_win);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this,
                LinearLayoutManager.HORIZONTAL, false);

        giftList = (RecyclerView) findViewById(R.id.lottery_win_items);
        giftList.setLayoutManager(layoutManager);

        // Hard-coded sample gifts
        LotteryOverview.GiftInfo[] infos = {
            new LotteryOverview.GiftInfo("1", "notebook", 200, "0_notebook", 0),
            new LotteryOverview.GiftInfo("2", "AK64", 31, "a2", 0)
        };
        // Both sample gifts have status 0. That is outside the 11 to 99 range the adapter turns
        // into point dots, so each shows at full opacity with its plain name.
        LotteryOverview overview = new LotteryOverview(infos);

        showOverview(overview);

        Button shareButton = (Button) findViewById(R.id.lottery_win_share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The image is captured from the lottery_win_new_layout view when the button is
                // pressed, so it reflects the screen at that moment. A new SharingDialog is built
                // on each press.
                View rootView = getWindow().getDecorView().findViewById(R.id.lottery_win_new_layout);
                shareDialog = new SharingDialog(WinLotteryActivity.this, UiUtils.captureView(rootView));
                shareDialog.setListener(new SharingDialog.ShareActionListener() {
                    @Override
                    public void onShare() {
                        // onShare passes the dialog's share view, not the activity layout, to the
                        // capture-and-share helper.
                        shareImage(getApplicationContext(), shareDialog.getShareView());
                    }

                    @Override
                    public void onBack() {
                        shareDialog.dismiss();
                    }
                });
                shareDialog.show();
            }
        });

        shippingConfirmText = (TextView) findViewById(R.id.lottery_win_shipping_confirm);
        shippingConfirmText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Press feedback: the label darkens, and a Handler on the main thread restores
                // white 100 ms later.
                shippingConfirmText.setTextColor(getResources().getColor(R.color.dark_grey_background_color));

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        shippingConfirmText.setTextColor(getResources().getColor(R.color.white));
                    }
                }, 100);

                Intent intent = new Intent(WinLotteryActivity.this, LotteryShippingActivity.class);
                // Opens the shipping form for a result with request code 64866. The form returns
                // RESULT_OK after a successful upload or when the user chooses to fill it out
                // later, and RESULT_CANCELED from its back arrow.
                startActivityForResult(intent, 64866);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void shareImage(Context context, View view) {
        UiUtils.captureAndShareView(context, getString(R.string.lottery_startup_title_before), view);
    }

    /**
     * A null overview leaves the list without an adapter. The icons come from the overview and the
     * adapter reads both lists by the same position.
     */
    private void showOverview(LotteryOverview overview) {
        if (overview != null) {
            List<Drawable> icons = overview.getAllGiftIconList(getApplicationContext());
            adapter = new WinLotteryAdapter(getApplicationContext(), overview, icons);
            giftList.setAdapter(adapter);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        UiUtils.slideOutTransition(this);
    }

    /**
     * Applies the slide-out after the activity is finished.
     */
    @Override
    public void finish() {
        super.finish();
        UiUtils.slideOutTransition(this);
    }
}
