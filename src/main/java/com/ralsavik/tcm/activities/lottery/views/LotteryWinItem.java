/*
 * An empty LinearLayout subclass whose only constructor is protected and passes a null context.
 */
package com.ralsavik.tcm.activities.lottery.views;

import android.widget.LinearLayout;

public class LotteryWinItem extends LinearLayout {

    protected LotteryWinItem() {
        super(null);
    }

}
