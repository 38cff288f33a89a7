/*
 * Turns a list of SymptomCode items into checkable rows labelled through CustomSymptomStore.
 * Ticking a row writes the new selection into that SymptomCode and then calls the listener given
 * at construction, so the list itself holds the selection state.
 */
package com.ralsavik.tcm.activities.observation.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.ralsavik.tcm.R;
import com.ralsavik.tcm.util.CustomSymptomStore;
import com.ralsavik.tcmmodule.models.symptom.SymptomCode;

import java.util.List;

public class SymptomItemAdapter extends BaseAdapter {

    private Context context;
    private SymptomCheckListener listener;
    public interface SymptomCheckListener{
        void onSymptomChecked(SymptomCode symptom);
    }
    private LayoutInflater inflater;
    private List<SymptomCode> symptoms;

    public SymptomItemAdapter(Context context, List<SymptomCode> symptoms, SymptomCheckListener l){
        this.context=context;
        this.listener=l;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.symptoms = symptoms;
    }

    public int getCount() {
        return symptoms.size();
    }

    @Override
    public Object getItem(int position) {
        return symptoms.get(position);
    }

    public long getItemId(int position) {
        // The id is the symptom's type code, not its position, so two items with the same type
        // code report the same id.
        return symptoms.get(position).getTypeCode();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        final SymptomCode symptom = symptoms.get(position);
        // A new row is inflated on every call rather than reusing convertView, so no listener
        // bound to an earlier item can fire for this one.
        View root_view = inflater.inflate(R.layout.symptom_item, parent, false);
        TextView textview = (TextView) root_view.findViewById(R.id.symptom_item_text);
        textview.setText(CustomSymptomStore.getLabel(context, symptom.getSymptomCode()));

        CheckBox cbView = (CheckBox)root_view.findViewById(R.id.symptom_item_check);
        // The box is checked before its listener is attached, so restoring the saved state does
        // not call the listener.
        cbView.setChecked(symptoms.get(position).isSelected());
        cbView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                symptom.setIsSelected(isChecked);
                // The listener is called with no null check, so the adapter needs a non-null one.
                listener.onSymptomChecked(symptom);
            }
        });
        return root_view;
    }
}
