/*
 * Shows a prize tile that inflates its own layout and displays a prize name and image looked up
 * from PrizeCatalog. setData writes into the title and icon views that the constructors cache, so
 * it only works after construction.
 */
package com.ralsavik.tcm.views;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.lottery.utils.PrizeCatalog;

public class TcmPrizeItem extends LinearLayout {

    private TextView titleView;
    private ImageView iconView;

    public TcmPrizeItem(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public TcmPrizeItem(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public TcmPrizeItem(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {
        View view = inflate(context, R.layout.tcm_prize_item, this);
        titleView = (TextView)(view.findViewById(R.id.tcm_prize_title));
        iconView = (ImageView)(view.findViewById(R.id.tcm_prize_icon));
    }

    /**
     * Maps a prize amount to a catalog number: 1 gives 1, 5 gives 2, 10 gives 3, 20 gives 4, 40
     * gives 5, and any other amount gives 6. For example, 20 shows catalog 4's name and image. The
     * switch always overwrites the initial 5.
     */
    public void setData(int prize) {
        int catalog = 5;
        switch (prize) {
            case 10:
                catalog = 3;
                break;
            case 20:
                catalog = 4;
                break;
            case 5:
                catalog = 2;
                break;
            case 1:
                catalog = 1;
                break;
            case 40:
                catalog = 5;
                break;
            default:
                catalog = 6;
                break;
        }
        titleView.setText(PrizeCatalog.getPrizeName(catalog));
        iconView.setImageResource(PrizeCatalog.getPrizeImage(catalog));
    }
}
