/*
 * Plays the reveal for the cards picked in Lottery2Activity. It shows COUNT flip cards, marks
 * GIFT_COUNT of them as winners in shuffled positions, and flips them one by one. A single Handler
 * schedules each reveal and the final finish, and back presses are ignored so the sequence runs to
 * its end.
 */
package com.ralsavik.tcm.activities.lottery;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.BaseActivity;
import com.ralsavik.tcm.activities.lottery.views.FlipCard;

import java.util.Random;

public class Lottery3Activity extends BaseActivity {

    private FlipCard[] cards = new FlipCard[9];

    /**
     * One flag per shown card, 1 for a gift and 0 otherwise, handed to FlipCard.reveal.
     */
    private int[] giftFlags = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lottery3);

        Intent intent = getIntent();

        int count = intent.getIntExtra("COUNT", 0);
        intent.getIntExtra("INDEX", 0);
        int giftCount = intent.getIntExtra("GIFT_COUNT", 0);

        final Handler handler = new Handler();

        cards[0] = (FlipCard) findViewById(R.id.lottery3_card_1);
        cards[1] = (FlipCard) findViewById(R.id.lottery3_card_2);
        cards[2] = (FlipCard) findViewById(R.id.lottery3_card_3);
        cards[3] = (FlipCard) findViewById(R.id.lottery3_card_4);
        cards[4] = (FlipCard) findViewById(R.id.lottery3_card_5);
        cards[5] = (FlipCard) findViewById(R.id.lottery3_card_6);
        cards[6] = (FlipCard) findViewById(R.id.lottery3_card_7);
        cards[7] = (FlipCard) findViewById(R.id.lottery3_card_8);
        cards[8] = (FlipCard) findViewById(R.id.lottery3_card_9);

        giftFlags = new int[count];

        if (giftCount == 0) {
            for (int i = 0; i < count; i++) {
                giftFlags[i] = 0;
            }
        } else {
            // The first giftCount slots, capped at count, get 1 and the rest get 0; then count*10
            // random swap attempts scatter them. For count 3 and giftCount 1, the array starts as
            // [1,0,0], and after 30 attempts the 1 may be at any position. Draws with equal
            // positions are skipped.
            for (int i = 0; i < giftCount && i < count; i++) {
                giftFlags[i] = 1;
            }

            for (int i = giftCount; i < count; i++) {
                giftFlags[i] = 0;
            }

            Random random = new Random();

            for (int i = 0; i < count * 10; i++) {
                int position1 = random.nextInt(count);
                int position2 = random.nextInt(count);

                if (position1 == position2) {
                    continue;
                }

                int tmp = giftFlags[position1];
                giftFlags[position1] = giftFlags[position2];
                giftFlags[position2] = tmp;
            }
        }

        for (int i = 0; i < count; i++) {
            // The names card_0 to card_{count-1} match the names Lottery2Activity gives the picked
            // cards; setTransitionName exists only from API 21.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cards[i].setTransitionName("card_" + i);
            }

            final int position = i;

            // Card i flips at 500 + 500*i ms, so with count 3 the reveals happen at 500, 1000 and
            // 1500 ms.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    cards[position].reveal(giftFlags[position]);
                }
            }, 500 + 500 * i);
        }

        for (int i = count; i < 9; i++) {
            cards[i].setVisibility(View.GONE);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setSharedElementExitTransition(null);
        }

        // Set in advance; Lottery2Activity forwards this result to its own caller.
        setResult(RESULT_OK);

        // Finishes one step after the last reveal: with count 3, at 500 + 500*4 = 2500 ms.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 500 + 500 * (count + 1));
    }

    /**
     * Back is swallowed, so only the timed finish closes this screen.
     */
    @Override
    public void onBackPressed() {
        return;
    }

}
