/*
 * Runs the card-picking step of a lottery. The launching intent says how many cards to pick
 * (COUNT) and which draw this is (INDEX). The user toggles cards on a nine-card grid while a row
 * of preview slots fills in, and a flip button appears once exactly COUNT cards are picked.
 * Pressing it checks the network, the current account and its token, then asks ServerApiLottery
 * for the result. On success, LotteryResultCallback starts Lottery3Activity with a shared-element
 * transition from each picked card, and that screen's result is passed back to this screen's
 * caller.
 */
package com.ralsavik.tcm.activities.lottery;

import android.accounts.Account;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsavik.at202.util.NetworkDialogs;
import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.BaseActivity;
import com.ralsavik.tcmmodule.managers.AccountHelper;
import com.ralsavik.tcmmodule.models.SharePreference;
import com.ralsavik.tcmmodule.models.localstore.LotteryOverview;
import com.ralsavik.tcmmodule.network.LotteryApiCallback;
import com.ralsavik.tcmmodule.network.ServerApiLottery;
import com.ralsavik.tcmmodule.network.models.RespLotteryResult;
import com.ralsavik.tcmmodule.network.models.ResponseBasic;

import java.util.ArrayList;
import java.util.List;

public class Lottery2Activity extends BaseActivity implements View.OnClickListener {

    /**
     * Number of grid cards currently activated; onClick keeps it between 0 and cardCount.
     */
    private int selectedCount = 0;

    /**
     * How many cards must be picked, read from the COUNT extra; it is also the number of preview
     * slots left visible.
     */
    private int cardCount = 0;

    private int lotteryIndex = 0;

    /**
     * Eight preview slots; onCreate hides those at position cardCount and above.
     */
    private ImageView[] previewViews = new ImageView[8];

    /**
     * Nine tappable cards; a picked card is marked with View.setActivated, which openResultScreen
     * later reads back.
     */
    private ImageView[] cardViews = new ImageView[9];

    private Button flipButton = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lottery2);

        Intent intent = getIntent();

        cardCount = intent.getIntExtra("COUNT", 0);
        lotteryIndex = intent.getIntExtra("INDEX", 0);

        TextView title = (TextView) findViewById(R.id.lottery2_title);
        TextView text = (TextView) findViewById(R.id.lottery2_text);

        title.setText(getString(R.string.lottery2_title, cardCount));
        text.setText(getString(R.string.lottery2_text, SharePreference.getUserName(this), cardCount));

        previewViews[0] = (ImageView) findViewById(R.id.lottery2_preview_1);
        previewViews[1] = (ImageView) findViewById(R.id.lottery2_preview_2);
        previewViews[2] = (ImageView) findViewById(R.id.lottery2_preview_3);
        previewViews[3] = (ImageView) findViewById(R.id.lottery2_preview_4);
        previewViews[4] = (ImageView) findViewById(R.id.lottery2_preview_5);
        previewViews[5] = (ImageView) findViewById(R.id.lottery2_preview_6);
        previewViews[6] = (ImageView) findViewById(R.id.lottery2_preview_7);
        previewViews[7] = (ImageView) findViewById(R.id.lottery2_preview_8);

        // Slots below cardCount get the preview image and the rest are hidden, so COUNT 3 shows
        // slots 0 to 2 and hides slots 3 to 7.
        for (int i = 0; i < cardCount; i++ ) {
            previewViews[i].setImageResource(R.drawable.ic_lottery_card_preview);
        }

        for (int i = cardCount; i < 8; i++ ) {
            previewViews[i].setVisibility(View.GONE);
        }

        cardViews[0] = (ImageView) findViewById(R.id.lottery2_card_1);
        cardViews[1] = (ImageView) findViewById(R.id.lottery2_card_2);
        cardViews[2] = (ImageView) findViewById(R.id.lottery2_card_3);
        cardViews[3] = (ImageView) findViewById(R.id.lottery2_card_4);
        cardViews[4] = (ImageView) findViewById(R.id.lottery2_card_5);
        cardViews[5] = (ImageView) findViewById(R.id.lottery2_card_6);
        cardViews[6] = (ImageView) findViewById(R.id.lottery2_card_7);
        cardViews[7] = (ImageView) findViewById(R.id.lottery2_card_8);
        cardViews[8] = (ImageView) findViewById(R.id.lottery2_card_9);

        for (ImageView view : cardViews) {
            view.setOnClickListener(this);
        }

        flipButton = (Button) findViewById(R.id.lottery2_flip);
        flipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchResultIfOnline();
            }
        });
        // Hidden at start; onClick shows it only while selectedCount equals cardCount.
        flipButton.setVisibility(View.GONE);

        ImageView back = (ImageView) findViewById(R.id.lottery2_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow reports RESULT_CANCELED, so the caller learns that no draw was
                // made.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    /**
     * Toggles a grid card and keeps the preview row and the flip button in step with the count. A
     * new pick is ignored once cardCount cards are picked. Previews fill from the left whichever
     * card was tapped: with cardCount 3 and two picks, slots 0 and 1 are activated, slot 2 is not,
     * and the button stays hidden until the third pick.
     */
    @Override
    public void onClick(View v) {
        if (v.isActivated()) {
            v.setActivated(false);
            selectedCount--;
        } else {
            if (selectedCount == cardCount) {
                return;
            }
            selectedCount++;
            v.setActivated(true);
        }

        for (int i = 0; i < selectedCount; i++) {
            previewViews[i].setActivated(true);
        }

        for (int i = selectedCount; i < cardCount; i++) {
            previewViews[i].setActivated(false);
        }

        if (selectedCount == cardCount) {
            flipButton.setVisibility(View.VISIBLE);
        } else {
            flipButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 64866 is the request code used to start Lottery3Activity. That screen's outcome becomes
        // this screen's result before finishing, so the caller sees one outcome for the whole
        // flow.
        if (requestCode == 64866) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK, data);
            } else {
                setResult(RESULT_CANCELED);
            }

            finish();
        }
    }

    private void fetchResultIfOnline() {
        if (NetworkDialogs.isNetworkAvailable(Lottery2Activity.this)) {
            fetchResult();
        } else {
            Toast.makeText(Lottery2Activity.this, "Please connect to network", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Needs both a current account and a non-empty token, and stops with a toast if either is
     * missing. The token builds the API client, and the account name identifies the user. The call
     * is enqueued, so LotteryResultCallback handles the reply asynchronously.
     */
    private void fetchResult() {
        Account account = AccountHelper.getCurrentAccount(Lottery2Activity.this);
        if (account == null) {
            Toast.makeText(Lottery2Activity.this, "No account", Toast.LENGTH_SHORT).show();
            return;
        }

        String token = AccountHelper.getAuthToken(Lottery2Activity.this);
        if (token.isEmpty()) {
            Toast.makeText(Lottery2Activity.this, "Miss token", Toast.LENGTH_SHORT).show();
            return;
        }

        ServerApiLottery api = new ServerApiLottery(token);
        api.getLotteryResult(account.name).enqueue(new LotteryResultCallback());
    }

    /**
     * requestSuccess casts the generic response to RespLotteryResult, so this request must produce
     * that type.
     */
    private class LotteryResultCallback extends LotteryApiCallback {
        @Override
        public void requestSuccess(ResponseBasic response) {
            RespLotteryResult result = (RespLotteryResult) response;
            openResultScreen(result);
        }

        public void openResultScreen(RespLotteryResult result) {
            // Marked OK before launching; onActivityResult replaces this result when
            // Lottery3Activity returns.
            setResult(RESULT_OK);

            Intent lottery3 = new Intent(Lottery2Activity.this, Lottery3Activity.class);
            lottery3.putExtra("INDEX", lotteryIndex);
            lottery3.putExtra("COUNT", cardCount);
            // Number of gifts won: the length of gift_info, or 0 when the server sends none.
            lottery3.putExtra("GIFT_COUNT", result.gift_info != null ? result.gift_info.length : 0);

            List<View> views = new ArrayList<View>();
            List<String> names = new ArrayList<String>();

            int card = 0;

            // Picked cards are named card_0, card_1 and so on in grid order, matching the
            // transition names Lottery3Activity gives its first COUNT cards. Picks at grid
            // positions 2, 5 and 7 become card_0, card_1 and card_2.
            for (View v : cardViews) {
                if (v.isActivated()) {
                    views.add(v);
                    names.add("card_" + card);

                    card++;
                }
            }

            Pair[] pairs = new Pair[views.size()];

            for (int i = 0; i < views.size(); i++) {
                pairs[i] = Pair.create(views.get(i), names.get(i));
            }

            ActivityOptionsCompat compat = ActivityOptionsCompat.makeSceneTransitionAnimation(Lottery2Activity.this,
                    pairs);

            startActivityForResult(lottery3, 64866, compat.toBundle());
        }

        @Override
        public void showErrorMsg(int errorCode) {
            // Code -1 shows the generic server-exception message; any other code is shown as a
            // number.
            if (errorCode == -1) {
                Toast.makeText(Lottery2Activity.this, R.string.msg_server_exception, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(Lottery2Activity.this, "Error: " + errorCode, Toast.LENGTH_SHORT).show();
            }
        }
    }

}
