/*
 * Shows a list of KeyValue pairs in a ListView, with the key as the title and the value beside it.
 * Positions in sectionPositions render as non-clickable section headers that show only the key.
 * Ordinary rows reuse recycled views through a holder stored in the view tag, and the two view
 * types keep holder rows and headers apart.
 */
package com.ralsavik.tcm.activities.profile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralsavik.at202.model.KeyValue;
import com.ralsavik.tcm.R;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class StringPairAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<KeyValue> pairs = new ArrayList<>();
    private ArrayList<String> sectionTitles = new ArrayList<>();
    private TreeSet<Integer> sectionPositions = new TreeSet<>();

    public StringPairAdapter(Context context, List<KeyValue> pairs) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Keeps the caller's list itself rather than a copy, so the caller's later changes show up
        // on the next redraw.
        this.pairs = pairs;
    }

    public int getItemViewType(int position) {
        return sectionPositions.contains(position) ? 1 : 0;
    }

    public int getCount() {
        return pairs.size();
    }

    @Override
    public Object getItem(int position) {
        return pairs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        int type = getItemViewType(position);
        String title = pairs.get(position).key;
        String value = pairs.get(position).value;

        if (type == 0) {
            final StringPairHolder holder;
            if (convertView == null) {
                holder = new StringPairHolder();
                vi = inflater.inflate(R.layout.stringpair_item, null);
                holder.titleView = (TextView) vi.findViewById(R.id.textView_title);
                holder.valueView = (TextView) vi.findViewById(R.id.textView_value);

                vi.setTag(holder);
            } else {
                holder = (StringPairHolder) vi.getTag();
            }
            holder.titleView.setText(title);
            holder.valueView.setText(value);
        } else {
            // Headers are inflated fresh on every call and ignore the pair's value.
            vi = inflater.inflate(R.layout.stringpair_section, parent, false);
            vi.setClickable(false);
            vi.setOnClickListener(null);
            TextView txtvTitle = (TextView) vi.findViewById(R.id.textview_section);
            txtvTitle.setText(title);
        }

        return vi;
    }

    static class StringPairHolder {
        public TextView titleView;
        public TextView valueView;
    }
}
