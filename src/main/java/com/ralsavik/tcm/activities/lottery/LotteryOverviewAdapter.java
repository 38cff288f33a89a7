/*
 * Binds the gifts of a LotteryOverview into RecyclerView rows inflated from R.layout.gift, each
 * with a name, an icon and a status area. Icons come from a separate list read at the same
 * position as the gifts, so it needs at least as many entries. For each row, bindStatus resets the
 * recycled holder's styling, then applies a label or a point-progress style chosen from the gift's
 * status code.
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

public class LotteryOverviewAdapter extends RecyclerView.Adapter<LotteryOverviewAdapter.ViewHolder> {

    private Context context;

    private List<LotteryOverview.GiftInfo> gifts;
    private List<Drawable> icons;

    public LotteryOverviewAdapter(Context context, LotteryOverview overview, List<Drawable> icons) {
        this.context = context;

        this.gifts = overview.gift_infos;
        this.icons = icons;
    }


    @Override
    public LotteryOverviewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View item = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.gift, parent, false);

        return new ViewHolder(item);
    }

    @Override
    public void onBindViewHolder(LotteryOverviewAdapter.ViewHolder holder, int position) {
        final LotteryOverview.GiftInfo gift = gifts.get(position);
        final Drawable icon = icons.get(position);

        holder.titleView.setText(gift.name);
        holder.iconView.setImageDrawable(icon);

        bindStatus(holder, gift);
    }

    /**
     * Shows progress toward a gift that needs max points when current points are held; points
     * beyond current are dimmed to half alpha. When current equals max (2 of 2, 3 of 3), the
     * method returns early and the row keeps its normal look with the numeric status shown.
     * Otherwise, the icon is dimmed, the status is hidden, and the point row plus a hint naming
     * max are shown. For example, max 3 with current 1 dims points two and three. A max other than
     * 2 or 3 goes straight to the dimmed style.
     */
    private void applyPointStyle(ViewHolder holder, int max, int current) {
        if (max == 2) {
            holder.pointThreeView.setVisibility(View.GONE);
            if (current == 1) {
                holder.pointTwoView.setAlpha(0.5f);
            } else if (current == 2) {
                return;
            }
        } else if (max == 3) {
            if (current == 1) {
                holder.pointTwoView.setAlpha(0.5f);
                holder.pointThreeView.setAlpha(0.5f);
            } else if (current == 2) {
                holder.pointThreeView.setAlpha(0.5f);
            } else if (current == 3) {
                return;
            }
        }

        holder.iconView.setAlpha(0.44f);
        holder.statusView.setVisibility(View.GONE);

        holder.pointLayout.setVisibility(View.VISIBLE);

        holder.pointHintView.setVisibility(View.VISIBLE);
        holder.pointHintView.setText(context.getString(R.string.tcm_prizes_point_hint, max));
    }

    /**
     * Resets every property a branch may change, because a recycled holder would otherwise keep
     * the previous row's dimming, hidden views or green fill.
     */
    private void bindStatus(ViewHolder holder, LotteryOverview.GiftInfo gift) {
        holder.statusView.setVisibility(View.VISIBLE);
        // Restores the background saved in the ViewHolder, undoing a green fill set for an earlier
        // row.
        holder.statusView.setBackgroundDrawable(holder.statusBackground);
        holder.iconView.setAlpha(1f);
        holder.pointTwoView.setAlpha(1f);
        holder.pointThreeView.setAlpha(1f);
        holder.pointThreeView.setVisibility(View.VISIBLE);
        holder.pointLayout.setVisibility(View.GONE);
        holder.pointHintView.setVisibility(View.GONE);

        // Codes 100 and 200 get a green background with their label; codes 101 and 201 keep the
        // default background.
        if (gift.status == 100) {
            holder.statusView.setBackgroundColor(context.getResources().getColor(R.color.bright_green));
            holder.statusView.setText("未兑换");
        } else if (gift.status == 101) {
            holder.statusView.setText("已兑换");
        } else if (gift.status == 200) {
            holder.statusView.setBackgroundColor(context.getResources().getColor(R.color.bright_green));
            holder.statusView.setText("未寄出");
        } else if (gift.status == 201) {
            holder.statusView.setText("已寄出");
        } else if (gift.status < 100 && gift.status > 10) {
            holder.statusView.setText(String.valueOf(gift.status));

            applyPointStyle(holder, gift.status / 10, gift.status % 10);
        } else {
            holder.statusView.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return gifts.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private TextView titleView;

        private ImageView iconView;

        private TextView statusView;

        /**
         * The status view's initial background, saved so bindStatus can restore it after a row
         * recolours it.
         */
        private Drawable statusBackground;

        private LinearLayout pointLayout;

        private ImageView pointOneView;
        private ImageView pointTwoView;
        private ImageView pointThreeView;

        private TextView pointHintView;

        public ViewHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.gift_title);

            iconView = (ImageView) itemView.findViewById(R.id.gift_icon);

            statusView = (TextView) itemView.findViewById(R.id.gift_status);
            statusBackground = statusView.getBackground();

            pointLayout = (LinearLayout) itemView.findViewById(R.id.gift_point_layout);

            pointOneView = (ImageView) itemView.findViewById(R.id.gift_point_one);
            pointTwoView = (ImageView) itemView.findViewById(R.id.gift_point_two);
            pointThreeView = (ImageView) itemView.findViewById(R.id.gift_point_three);

            pointHintView = (TextView) itemView.findViewById(R.id.gift_point_hint);
        }
    }

}
