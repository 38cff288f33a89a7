/*
 * Feeds a ListView of key/value rows from a list of KeyValue items, in two row styles.
 * getItemViewType picks the style for each position from sectionPositions: a position in that set
 * is a section header showing only the key, and any other position is a title/value row. Plain
 * rows reuse convertView and keep their two TextViews in a ViewHolder tag. Header rows are
 * inflated fresh on each call.
 */
package com.ralsavik.tcmmodule.engineer.views.stringpair;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralsavik.at202.model.KeyValue;
import com.ralsavik.tcmmodule.R;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class StringPairAdapter extends BaseAdapter {

    private List<KeyValue> items = new ArrayList<>();
    private Context context;
    private LayoutInflater inflater;
    private ArrayList<String> labels = new ArrayList<>();

    /**
     * Positions drawn as section headers; a TreeSet gives contains() lookups and keeps the
     * positions sorted.
     */
    private TreeSet<Integer> sectionPositions = new TreeSet<>();

    public StringPairAdapter(Context context, List<KeyValue> items) {
        this.context = context;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The caller's list is held by reference, not copied, so later changes to it appear after
        // notifyDataSetChanged.
        this.items = items;
    }

    @Override
    public int getViewTypeCount() {
        // Must cover every value getItemViewType returns (0 and 1), because the ListView keeps one
        // recycle pool per view type and indexes it by these values.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        if (sectionPositions.contains(position)) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rtnView = null;
        int type = getItemViewType(position);
        // Both strings are read for either row style, though header rows use only the key.
        String s1 = items.get(position).key;
        String s2 = items.get(position).value;

        if (type == 0) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();

                // Inflated with a null parent, so layout parameters declared on the item layout's
                // root are not applied.
                convertView = inflater.inflate(R.layout.stringpair_item, null);

                holder.titleView = (TextView) convertView
                        .findViewById(R.id.textView_title);
                holder.valueView = (TextView) convertView
                        .findViewById(R.id.textView_value);

                // The holder is stored on the view so a recycled convertView skips both
                // findViewById lookups.
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            rtnView = convertView;
            holder.titleView.setText(s1);
            holder.valueView.setText(s2);
        } else if (type == 1) {

            // convertView is never reused here, so each header row costs a new inflation.
            rtnView = inflater.inflate(R.layout.stringpair_section, parent,
                    false);
            rtnView.setClickable(false);
            rtnView.setOnClickListener(null);

            TextView sectionView = (TextView) rtnView
                    .findViewById(R.id.textview_section);
            sectionView.setText(s1);
        }

        return rtnView;
    }

    static class ViewHolder {
        public TextView titleView;
        public TextView valueView;
    }

}
