/*
 * Runs the startup screen of a prize draw for one mission and switches to a win or lose view after
 * a draw. On create it fills the startup section from intent extras, then asks ChanceChecker for
 * the current chances. onResult decides from the server's last and current missions whether
 * drawing is open. It shows a countdown and the mission's progress items, and enables the draw
 * button only inside the last mission's window. The draw itself happens in Lottery2Activity, and
 * when that returns OK an OverviewLoadTask fetches the gift overview, from which showWinOverview
 * picks the win or lose view.
 */
package com.ralsavik.tcm.activities.lottery;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsavik.at202.util.NetworkDialogs;
import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.BaseActivity;
import com.ralsavik.tcm.activities.lottery.utils.ChanceChecker;
import com.ralsavik.tcm.activities.lottery.utils.PrizeCatalog;
import com.ralsavik.tcm.activities.lottery.views.LotteryStartupItem;
import com.ralsavik.tcm.sharing.SharingDialog;
import com.ralsavik.tcm.util.UiUtils;
import com.ralsavik.tcmmodule.managers.TaskProgress;
import com.ralsavik.tcmmodule.models.localstore.LotteryOverview;
import com.ralsavik.tcmmodule.models.userprofile.ShippingInfo;
import com.ralsavik.tcmmodule.network.GetLotteryOverviewTask;
import com.ralsavik.tcmmodule.network.models.LotteryChance;
import com.ralsavik.tcmmodule.network.models.RespNewLotteryChance;
import com.ralsavik.tcmmodule.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Lottery1Activity extends BaseActivity implements ChanceChecker.ChanceCallback {

    /**
     * Three sections, of which each path through this class leaves exactly one visible, starting
     * with startupView.
     */
    private View startupView = null;
    private View winView = null;
    private View loseView = null;
    /**
     * Passed to Lottery2Activity as INDEX, and used by onBackPressed to look up the prize record.
     */
    private int selectedIndex = 0;
    private long pendingTimeMillis = 0L;

    private View busyView = null;
    private TextView countdownText = null;
    private Button drawButton = null;
    private TextView countText = null;
    private TextView missionNumberText = null;
    /**
     * Five progress indicators, enabled by updateStartupItems as the mission's goals are met.
     */
    private LotteryStartupItem startupItem1= null;
    private LotteryStartupItem startupItem2= null;
    private LotteryStartupItem startupItem3= null;
    private LotteryStartupItem startupItem4= null;
    private LotteryStartupItem startupItem5= null;
    private RecyclerView winItemsList = null;
    private WinLotteryAdapter winAdapter;

    private TextView networkHint;
    /**
     * Read from the MISSION_NUMBER extra. It stays 0 when the intent has no extras at all, and is
     * -1 when extras exist without the key.
     */
    private int missionNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiUtils.slideInTransition(this);
        setContentView(R.layout.activity_lottery1);

        startupView = findViewById(R.id.lottery_startup);
        winView = findViewById(R.id.lottery_win);
        loseView = findViewById(R.id.lottery_lose);
        startupView.setVisibility(View.VISIBLE);
        winView.setVisibility(View.GONE);
        loseView.setVisibility(View.GONE);
        // Must run before busyView and drawButton are used below, since this call assigns them.
        setupStartupSection();
        setupWinSection();

        busyView.setVisibility(View.VISIBLE);
        networkHint = (TextView) findViewById(R.id.lottery_network_hint);
        // With a network, the chance check runs and its answer arrives in onResult. Without one,
        // the draw button is disabled and a hint shown, while the busy view stays up.
        if (NetworkDialogs.isNetworkAvailable(this)) {
            ChanceChecker.checkChance(this, this);
        } else if (startupView.getVisibility() == View.VISIBLE) {
            networkHint.setVisibility(View.VISIBLE);
            drawButton.setEnabled(false);
        }
    }

    private void setupStartupSection() {
        busyView = findViewById(R.id.lottery_busy);
        countdownText = (TextView) findViewById(R.id.lottery_startup_countdown);
        drawButton = (Button) findViewById(R.id.lottery_startup_draw);
        countText = (TextView) findViewById(R.id.lottery_startup_count);
        missionNumberText = (TextView) findViewById(R.id.lottery_startup_mission_number);
        startupItem1= (LotteryStartupItem) findViewById(R.id.lottery_startup_item_1);
        startupItem2= (LotteryStartupItem) findViewById(R.id.lottery_startup_item_2);
        startupItem3= (LotteryStartupItem) findViewById(R.id.lottery_startup_item_3);
        startupItem4= (LotteryStartupItem) findViewById(R.id.lottery_startup_item_4);
        startupItem5= (LotteryStartupItem) findViewById(R.id.lottery_startup_item_5);

        // The chance passed by the caller fills the count text and progress items before the
        // server answers. With no such extra they keep their layout state.
        LotteryChance lotteryChance = (LotteryChance) getIntent().getSerializableExtra("LOTTERY_CHANCE");
        final int chanceCount;
        if (lotteryChance != null) {
            chanceCount = lotteryChance.chances;
            setStartupCountText(getString(R.string.lottery_startup_count, chanceCount));

            long nowMs = System.currentTimeMillis();
            TaskProgress task = TaskProgress.getTask(this, lotteryChance.mission_num);
            updateStartupItems(task, chanceCount,nowMs);
        }
        // Drawing stays disabled until onResult finds an open window.
        drawButton.setEnabled(false);

        boolean bLotteryStardet = false;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            bLotteryStardet = bundle.getBoolean("LOTTERY_STARTED");
            missionNumber = bundle.getInt("MISSION_NUMBER", -1);
            missionNumberText.setText(getResources().getString(R.string.lottery_startup_title, missionNumber));
        }

        // Only the label depends on LOTTERY_STARTED, and the button stays disabled either way.
        if(bLotteryStardet) {
            drawButton.setText(R.string.lottery_startup_draw_now);
        } else {
            drawButton.setText(R.string.lottery_startup_draw_not_started);
        }

        // Hidden until updateCountdown has a target time.
        countdownText.setVisibility(View.INVISIBLE);
        ((ImageView) findViewById(R.id.lottery_startup_exit)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                UiUtils.slideOutTransition(Lottery1Activity.this);
            }
        });
    }

    private void setupWinSection() {
        // Won gifts are laid out in one horizontal row.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        winItemsList = (RecyclerView) findViewById(R.id.lottery_win_items);
        winItemsList.setLayoutManager(layoutManager);

        TextView confirm = (TextView) findViewById(R.id.lottery_win_shipping_confirm);
        // The label depends on whether shipping info is already stored, but both labels open
        // LotteryShippingActivity.
        ShippingInfo shippingInfo = PrizeCatalog.getShippingInfo(this);
        if (shippingInfo == null) {
            confirm.setText(getString(R.string.lottery_win_shipping_add));
        } else {
            confirm.setText(getString(R.string.lottery_win_shipping_confirm));
        }
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Lottery1Activity.this, LotteryShippingActivity.class);
                // A RESULT_OK from there closes this screen too, as handled in onActivityResult.
                startActivityForResult(intent, REQUEST_SHIPPING_SAVED);
            }
        });

        Button sharing = (Button) findViewById(R.id.lottery_win_share);
        sharing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The win layout is captured as an image when share is pressed, so it shows the
                // gifts on screen at that moment.
                View windowView = getWindow().getDecorView();
                View view = windowView.findViewById(R.id.lottery_win_new_layout);
                sharingDialog = new SharingDialog(Lottery1Activity.this, UiUtils.captureView(view));
                sharingDialog.setListener(new SharingDialog.ShareActionListener() {
                    @Override
                    public void onShare() {
                        // Shares the view the dialog provides rather than the captured win layout
                        // itself.
                        shareLotteryImage(Lottery1Activity.this.getApplicationContext(), sharingDialog.getShareView());
                    }

                    @Override
                    public void onBack() {
                        sharingDialog.dismiss();
                    }
                });
                sharingDialog.show();
            }
        });

        // Although set up here, this button sits in the lose view and closes the screen with
        // RESULT_CANCELED.
        Button finish = (Button) findViewById(R.id.lottery_lose_finish);
        finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
                UiUtils.slideOutTransition(Lottery1Activity.this);
            }
        });
    }

    private SharingDialog sharingDialog;
    private void shareLotteryImage(Context context, View screenView) {
        String title = "Share my lottery gifts";
        UiUtils.captureAndShareView(context, title, screenView);
    }

    @Override
    public void onResult(boolean success, String reason, RespNewLotteryChance result) {
        // The busy view is hidden on every answer, including failures.
        busyView.setVisibility(View.GONE);

        // A null result leaves the screen on startup, with drawing still disabled from setup.
        if (result == null) {
            Toast.makeText(this, "Internet connection required for prize drawing", Toast.LENGTH_SHORT).show();
            return;
        }

        long nowTimeMillis = System.currentTimeMillis();
        long[] miRange;
        LotteryChance chance;

        chance = result.last_mission;
        // The last mission is used only when its number is positive, its lottery_tag is 0 and it
        // has chances left.
        if (chance != null && chance.mission_num > 0 && chance.lottery_tag == 0 && chance.chances > 0) {
            // Use the last task to draw
            miRange = TaskProgress.getWindowBounds(chance.mission_num);
            if (nowTimeMillis < miRange[0]) {
                updateCountdown(R.string.lottery_startup_draw_before, miRange[0], nowTimeMillis);
                TaskProgress task = TaskProgress.getTask(this, chance.mission_num);
                updateStartupItems(task, chance.chances,nowTimeMillis);

                drawButton.setEnabled(false);
                drawButton.setText(R.string.lottery_startup_draw_not_started);
                return;
            } else if (nowTimeMillis < miRange[1]) {
                updateCountdown(R.string.lottery_startup_draw_started, miRange[1], nowTimeMillis);
                TaskProgress task = TaskProgress.getTask(this, chance.mission_num);
                updateStartupItems(task, chance.chances,nowTimeMillis);

                drawButton.setEnabled(true);
                drawButton.setText(R.string.lottery_startup_draw_now);
                // Copied into a final local so the click listener can pass it to Lottery2Activity
                // as COUNT.
                final int chanceCount = chance.chances;
                drawButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(Lottery1Activity.this, Lottery2Activity.class);
                        intent.putExtra("INDEX", selectedIndex);
                        intent.putExtra("COUNT", chanceCount);
                        // A RESULT_OK from Lottery2Activity triggers loading the gift overview in
                        // onActivityResult.
                        startActivityForResult(intent, REQUEST_BUY);
                    }
                });
                return;
            }
        }

        chance = result.cur_mission;
        // The current mission can only be shown as not yet open. Its countdown targets the window
        // start, and no draw listener is set.
        if (chance != null && chance.mission_num > 0 && chance.chances > 0) {
            // Use the cur task to draw
            miRange = TaskProgress.getWindowBounds(chance.mission_num);
            if (nowTimeMillis < miRange[1]) {
                updateCountdown(R.string.lottery_startup_draw_before, miRange[0], nowTimeMillis);
                TaskProgress task = TaskProgress.getTask(this, chance.mission_num);
                updateStartupItems(task, chance.chances, nowTimeMillis);

                drawButton.setEnabled(false);
                drawButton.setText(R.string.lottery_startup_draw_not_started);
                return;
            }
        }

        // Neither mission allows a draw or a wait, so the screen closes with RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        finish();
        UiUtils.slideOutTransition(this);
    }

    /**
     * Distinct request codes let onActivityResult tell the draw result apart from the shipping
     * result.
     */
    private static final int REQUEST_BUY = 0xFD61;
    private static final int REQUEST_SHIPPING_SAVED = 0xFD62;

    /**
     * Highlights each run of digits in white, bold and 1.2 times the size. For "3 chances left"
     * only "3" is styled, and every number in the text gets the same styling.
     */
    private void setStartupCountText(String text) {
        Pattern pattern = Pattern.compile("[0-9]+");
        Matcher matcher = pattern.matcher(text);

        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(text);
        while (matcher.find()) {
            int color = ContextCompat.getColor(this, R.color.white);
            stringBuilder.setSpan(new ForegroundColorSpan(color), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            stringBuilder.setSpan(new StyleSpan(Typeface.BOLD), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            stringBuilder.setSpan(new RelativeSizeSpan(1.2f), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        countText.setText(stringBuilder);
    }

    /**
     * Uses the same digit matching as the count text but only colours numbers dark blue, so the
     * day and hour values stand out.
     */
    private void setCountdownText(String text) {
        Pattern pattern = Pattern.compile("[0-9]+");
        Matcher matcher = pattern.matcher(text);

        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(text);
        while (matcher.find()) {
            int color = ContextCompat.getColor(this, R.color.dark_blue);
            stringBuilder.setSpan(new ForegroundColorSpan(color), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        countdownText.setText(stringBuilder);
    }

    /**
     * Enables item 1 when ecgWorn is at least 60, and items 2 to 4 when wear, ECG and
     * questionnaire progress each reach 100. Item 5 is enabled only when items 2 to 4 all qualify,
     * and item 1 does not count toward it. Items are only ever enabled here, never disabled, and
     * the count text is refreshed last.
     */
    private void updateStartupItems(TaskProgress task, int chanceCount, long nowTimeMillis) {
        boolean isAchieveAll = true;

        if (task.ecgWorn >= 60){
            startupItem1.setEnabled(true);
        }

        if (task.wearProgress >= 100) {
            startupItem2.setEnabled(true);
        } else {
            isAchieveAll = false;
        }

        if (task.ecgProgress >= 100) {
            startupItem3.setEnabled(true);
        } else {
            isAchieveAll = false;
        }

        if (task.questionnaireProgress >= 100) {
            startupItem4.setEnabled(true);
        } else {
            isAchieveAll = false;
        }

        if (isAchieveAll) {
            startupItem5.setEnabled(true);
        }

        setStartupCountText(getString(R.string.lottery_startup_count, chanceCount));
    }

    /**
     * Converts the gap to whole hours by truncating, then splits it into days and hours. For
     * example, a target 50.5 hours ahead gives diff 50, day 2 and hour 2. A target of 0 hides the
     * text instead.
     */
    private void updateCountdown(int format, long timeMillis, long nowTimeMillis) {
        if (timeMillis == 0) {
            countdownText.setVisibility(View.INVISIBLE);
        } else {
            long diff = (timeMillis - nowTimeMillis) / 3600000L;
            int day = (int) (diff / 24);
            int hour = (int) (diff % 24);
            setCountdownText(getString(format, day, hour));
            countdownText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Keeps only gifts whose taskId equals the current period index minus one. If none remain the
     * lose view is shown, otherwise the win view lists them.
     */
    private void showWinOverview(LotteryOverview result) {
        int currentTaskIndex = TaskProgress.getCurrentPeriodIndex() - 1;
        List<LotteryOverview.GiftInfo> giftInfoList = new ArrayList<>();
        for (LotteryOverview.GiftInfo info : result.gift_infos) {
            if (info.taskId == currentTaskIndex) {
                giftInfoList.add(info);
            }
        }

        LotteryOverview overview = new LotteryOverview(giftInfoList);
        if (giftInfoList.size() == 0) {
            startupView.setVisibility(View.GONE);
            winView.setVisibility(View.GONE);
            loseView.setVisibility(View.VISIBLE);
        } else {
            startupView.setVisibility(View.GONE);
            winView.setVisibility(View.VISIBLE);
            loseView.setVisibility(View.GONE);

            // Old item views are cleared before the new adapter is set.
            winItemsList.removeAllViews();
            setupWinAdapter(overview, giftInfoList);
        }
    }

    private void setupWinAdapter(LotteryOverview overview, List<LotteryOverview.GiftInfo> giftInfoList) {
        // Icons are fetched for the filtered gifts and given to the adapter together with the
        // overview built from the same list.
        List<Drawable> drawables = LotteryOverview.getGiftIconList(this, giftInfoList);
        for (LotteryOverview.GiftInfo g : giftInfoList){
            Logger.logDebug(g.toString());
        }
        winAdapter = new WinLotteryAdapter(this, overview, drawables);
        winItemsList.setAdapter(winAdapter);
    }

    /**
     * Loads the gift overview in the background after a successful draw. A null result leaves the
     * current view unchanged, and cancellation does nothing.
     */
    class OverviewLoadTask extends GetLotteryOverviewTask {
        public OverviewLoadTask(Context context) {
            super(context);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(LotteryOverview result) {
            if (result != null) {
                showWinOverview(result);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_BUY:
                if (resultCode == RESULT_OK) {
                    // The OK result is set at once, so leaving before the overview loads still
                    // reports the draw to the caller.
                    setResult(RESULT_OK);
                    OverviewLoadTask task = new OverviewLoadTask(this);
                    task.execute();
                }
                break;

            case REQUEST_SHIPPING_SAVED:
                if (resultCode == RESULT_OK) {
                    // A saved shipping address ends the whole flow with RESULT_OK.
                    setResult(RESULT_OK);
                    finish();
                    UiUtils.slideOutTransition(this);
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back is blocked with a toast while the prize record for selectedIndex has a first field
        // other than "0" and no shipping info is stored. With no record, back works normally.
        String[] p = PrizeCatalog.getRecord(this, selectedIndex);

        if (p != null) {
            if (!p[0].equals("0") && PrizeCatalog.getShippingInfo(this) == null) {
                Toast.makeText(this, "請先填寫寄資訊", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        super.onBackPressed();
        UiUtils.slideOutTransition(this);
    }
}
