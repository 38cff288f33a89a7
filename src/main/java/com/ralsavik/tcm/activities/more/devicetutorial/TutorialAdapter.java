/*
 * Renders a list of TutorialItem rows in a ListView. The row layout is chosen from an int mode
 * fixed at construction. getView inflates a row only when there is no view to recycle, caches its
 * four child views in a ViewHolder kept as the view's tag, and then fills the row from the item at
 * that position. The three tutorial activities differ only in the mode they pass and whether their
 * items carry an image id.
 */
package com.ralsavik.tcm.activities.more.devicetutorial;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsavik.tcm.R;

import java.util.ArrayList;

public class TutorialAdapter extends BaseAdapter {
    private Context context;
    /**
     * This holds one of the LayoutEnum constants and never changes, so every row shares one layout
     * and a recycled view always holds a matching ViewHolder.
     */
    private int layoutType;
    private ArrayList<TutorialItem> items;

    /**
     * Plain int constants stand in for a Java enum, and the private constructor keeps the class
     * from being instantiated.
     */
    public class LayoutEnum {
        public static final int LIGHT_CODE = 0;
        public static final int SOUND = 1;
        public static final int OTHER_SCENARIO = 2;

        private LayoutEnum() {

        }
    }

    public TutorialAdapter(Context context, int layoutType, ArrayList<TutorialItem> items) {
        this.context = context;
        this.layoutType = layoutType;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position is used as the id, so an id follows the slot and not the item.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            switch (layoutType) {
                case LayoutEnum.LIGHT_CODE:
                    view = LayoutInflater.from(context).inflate(R.layout.listview_item_tutorial_light_code, viewGroup, false);
                    break;
                case LayoutEnum.SOUND:
                    view = LayoutInflater.from(context).inflate(R.layout.listview_item_tutorial_sound, viewGroup, false);
                    break;
                case LayoutEnum.OTHER_SCENARIO:
                    view = LayoutInflater.from(context).inflate(R.layout.listview_item_tutorial_other_scenario, viewGroup, false);
                    break;
                // An unknown mode falls back to the light-code row layout.
                default:
                    view = LayoutInflater.from(context).inflate(R.layout.listview_item_tutorial_light_code, viewGroup, false);
                    break;
            }
            // Child lookups happen once per inflated view; storing the holder as the tag lets
            // later calls skip findViewById.
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        TutorialItem item = (TutorialItem) getItem(i);
        holder.colorText.setText(item.getTitle());
        // -1 means the item has no image; it comes from the three-argument TutorialItem
        // constructor or from a light-code entry with no resource reference.
        if (item.getImageResId() == -1) {
            holder.image.setVisibility(View.GONE);
        } else {
            holder.image.setImageResource(item.getImageResId());
        }
        holder.wayText.setText(item.getWay());
        holder.hintText.setText(item.getHint());

        return view;
    }

    private class ViewHolder {
        TextView colorText;
        ImageView image;
        TextView wayText;
        TextView hintText;

        public ViewHolder(View view) {
            // getView uses all four fields without null checks, so every row layout it can inflate
            // is expected to contain these ids.
            this.colorText = view.findViewById(R.id.item_color);
            this.image = view.findViewById(R.id.item_image);
            this.wayText = view.findViewById(R.id.item_way);
            this.hintText = view.findViewById(R.id.item_hint);
        }
    }
}
