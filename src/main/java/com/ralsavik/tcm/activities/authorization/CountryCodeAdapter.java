/*
 * Backs a country-code spinner with a fixed KeyValue array: the closed spinner shows only an
 * entry's key, while the drop-down list shows key and value side by side. Positions index straight
 * into the array, so item ids equal positions.
 */
package com.ralsavik.tcm.activities.authorization;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ralsavik.at202.model.KeyValue;
import com.ralsavik.tcm.R;

public class CountryCodeAdapter extends ArrayAdapter {

    /**
     * Same array handed to the superclass; getCount, getItem and both view methods read this one,
     * so its length bounds every valid position.
     */
    private KeyValue[] countries;

    private Context context;


    public CountryCodeAdapter(Context context, int textViewResourceId, KeyValue[] countries){
        super(context, textViewResourceId, countries);

        this.context = context;
        this.countries = countries;

    }
    public int getCount(){
        return countries.length;
    }

    public KeyValue getCountry(int position){
        return countries[position];
    }

    public long getItemId(int position){
        return position;
    }

    public Object getItem(int position){
        return getCountry(position);
    }

    /**
     * Builds a new row from spinner_country_code on every call, without reusing convertView, and
     * fills it with the key only.
     */
    public View getView(int position, View convertView, ViewGroup parent){
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.spinner_country_code, parent, false);

        TextView codeNumber = (TextView) view.findViewById(R.id.textview_country_code);
        codeNumber.setText(countries[position].key);
        return view;
    }

    /**
     * Drop-down rows use a separate layout that holds both the key and the value text.
     */
    public View getDropDownView(int position, View convertView, ViewGroup parent){
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.spinner_country_code_item, parent, false);

        TextView codeNumber = (TextView) view.findViewById(R.id.country_code);
        codeNumber.setText(countries[position].key);

        TextView countryName = (TextView) view.findViewById(R.id.country_name);
        countryName.setText(countries[position].value);

        return view;
    }
}
