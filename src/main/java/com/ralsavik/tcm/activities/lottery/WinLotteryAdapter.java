/*
 * Binds won gifts to horizontal cards, each showing an icon and a name, and for some gifts a row
 * of point dots. The gift list and a parallel icon list are both read by position, so the icon
 * list must hold at least as many entries as there are gifts. A two-digit status encodes a point
 * count in the tens digit and a balance in the ones digit. bindGift resets each recycled card,
 * then applyPointState dims the dots and icon and rewrites the title.
 */
package com.ralsavik.tcm.activities.lottery;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralsavik.tcm.R;
import com.ralsavik.tcmmodule.models.localstore.LotteryOverview;

import java.util.List;

public class WinLotteryAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<LotteryOverview.GiftInfo> gifts;
    private List<Drawable> icons;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        // The cast holds because createGiftHolder is the only source of holders and always builds
        // this ViewHolder.
        bindGift((ViewHolder)holder, pos);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        // The view type is ignored; every row uses one layout.
        return createGiftHolder(parent, type);
    }

    WinLotteryAdapter(Context context, LotteryOverview overview, List<Drawable> icons) {
        this.context = context;
        gifts = overview.gift_infos;
        this.icons = icons;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView titleText;
        private ImageView iconView;
        private LinearLayout pointLayout;
        private ImageView pointTwo;
        private ImageView pointThree;

        public ViewHolder(View view) {
            super(view);

            titleText = (TextView) view.findViewById(R.id.gift_title);
            iconView = (ImageView) view.findViewById(R.id.gift_icon);
            pointLayout = (LinearLayout) view.findViewById(R.id.gift_point_layout);
            pointTwo = (ImageView) view.findViewById(R.id.gift_point_two);
            pointThree = (ImageView) view.findViewById(R.id.gift_point_three);
        }
    }

    public ViewHolder createGiftHolder(ViewGroup parent, int type) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.win_lottery_gift, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Dims the dots above the balance to half opacity. Point 2 hides the third dot, and a balance
     * equal to the point count returns early, leaving the card as bindGift reset it. Other
     * combinations, such as point 4 or balance 0, skip the dot changes but still dim the icon and
     * show the dots.
     */
    private void applyPointState(ViewHolder holder, LotteryOverview.GiftInfo info, int point, int balance) {
        String hint = null;

        if(point == 2) {
            holder.pointThree.setVisibility(View.GONE);
            if(balance == 1) {
                holder.pointTwo.setAlpha(.5f);
            } else if(balance == 2) {
                return;
            }
        } else if(point == 3) {
            if(balance == 1) {
                holder.pointTwo.setAlpha(.5f);
                holder.pointThree.setAlpha(.5f);
            } else if(balance == 2) {
                holder.pointThree.setAlpha(.5f);
            } else if(balance == 3) {
                return;
            }
        }

        holder.iconView.setAlpha(.44f);
        holder.pointLayout.setVisibility(View.VISIBLE);

        // Example: status 31 gives point 3 and balance 1. Both dots go to half opacity, the icon
        // alpha becomes 0.44, and the title is the name, a literal label and the balance 1,
        // followed on a new line by the formatted point hint in parentheses.
        hint = info.name + "兑换点数" + balance + "点\n(" + context.getString(R.string.tcm_prizes_point_hint, point) + ")";
        holder.titleText.setText(hint);
    }

    public void bindGift(ViewHolder holder, int position) {
        LotteryOverview.GiftInfo gift = gifts.get(position);
        Drawable icon = icons.get(position);

        // Every view property that applyPointState changes is reset here first, because a recycled
        // holder may still carry a previous gift's dimmed state.
        holder.titleText.setText(gift.name);
        holder.iconView.setImageDrawable(icon);
        holder.iconView.setAlpha(1f);
        holder.pointLayout.setVisibility(View.GONE);
        holder.pointTwo.setAlpha(1f);
        holder.pointThree.setAlpha(1f);
        holder.pointThree.setVisibility(View.VISIBLE);

        // Only statuses 11 through 99 carry points; a status of 10 or lower, including 0, shows
        // the plain card.
        if(gift.status <= 99 && gift.status > 10) {
            int point = gift.status / 10;
            int balance = gift.status % 10;
            applyPointState(holder, gift, point, balance);
        }
    }

    @Override
    public int getItemCount() {
        return gifts.size();
    }
}
