/*
 * Lets the user add a symptom by typing free text. As the user types, the adapter lists the typed
 * text first, followed by stored custom symptom names that contain it. Tapping an entry looks the
 * text up in CustomSymptomStore: a known name is added as a record for its body part, and unknown
 * text is added with "CUSTOM" as the part and the text itself as the code. Records go into the
 * base class's shared list through addRecord.
 */
package com.ralsavik.tcm.activities.observation;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.WordsLayoutManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralsavik.tcm.R;
import com.ralsavik.tcm.util.CustomSymptomStore;
import com.ralsavik.tcmmodule.models.symptom.Body;
import com.ralsavik.tcmmodule.models.symptom.SymptomRecord;

import java.util.ArrayList;

public class SymptomCustomActivity extends SymptomBaseActivity {
    private EditText inputEdit;
    private CustomSymptomAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_symptom_custom);

        RecyclerView optionsList = (RecyclerView) this.findViewById(R.id.symptom_custom_list);
        WordsLayoutManager layoutManager = new WordsLayoutManager(this);
        // The adapter keeps every stored name but starts with an empty filtered list, so nothing
        // shows until text is typed.
        adapter = new CustomSymptomAdapter(CustomSymptomStore.getSymptomNames(this));
        optionsList.setAdapter(adapter);
        optionsList.setLayoutManager(layoutManager);

        inputEdit = (EditText) this.findViewById(R.id.symptom_custom_edit);
        inputEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Filters again on every change to the text; the text is read from the field
                // itself, not from the callback arguments.
                adapter.filterOptions(inputEdit.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        Button clearButton = (Button) this.findViewById(R.id.symptom_custom_claer);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the field fires the watcher with empty text, which empties the list.
                inputEdit.setText("");
            }
        });
    }

    private class CustomSymptomAdapter extends RecyclerView.Adapter {
        private ArrayList<String> allOptions = new ArrayList<>();
        private ArrayList<String> filteredOptions = new ArrayList<>();

        private CustomSymptomAdapter(ArrayList<String> options) {
            allOptions = options;
            filteredOptions = new ArrayList<>();
        }

        /**
         * An empty filter gives an empty list. Otherwise the typed text comes first, then every
         * stored name that contains it, except an exact match, which is left out so it does not
         * appear twice. For example, "ache" with stored names "headache" and "ache" gives "ache",
         * "headache".
         */
        private void filterOptions(String filter) {
            filteredOptions.clear();
            if (filter.length() == 0) {
                notifyDataSetChanged();
                return;
            }

            filteredOptions.add(filter);
            for (String option : allOptions) {
                if (option.contains(filter) && !option.equals(filter)) {
                    filteredOptions.add(option);
                }
            }
            notifyDataSetChanged();
        }

        class OptionViewHolder extends RecyclerView.ViewHolder {
            private OptionViewHolder(View itemView) {
                super(itemView);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Row 0, the typed text, uses its own layout; every other row uses the layout for
            // stored names.
            return position == 0 ? 0 : 1;
        }

        @Override
        public int getItemCount() {
            return filteredOptions.size();
        }

        public OptionViewHolder createOptionView(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View itemView;
            if (viewType == 0) {
                itemView = inflater.inflate(R.layout.symptom_custom_option, parent, false);
            } else {
                itemView = inflater.inflate(R.layout.symptom_building_option, parent, false);
            }

            return new OptionViewHolder(itemView);
        }

        public void bindOption(OptionViewHolder viewHolder, int position) {
            final String option = filteredOptions.get(position);
            final TextView optionTextView = (TextView)viewHolder.itemView.findViewById(R.id.symptom_custom_option);
            optionTextView.setText(option);
           optionTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String option = ((TextView)view).getText().toString();

                    // A null code means the text is not a stored name, so the text itself becomes
                    // the code under the "CUSTOM" part.
                    String code = CustomSymptomStore.getSymptomCode(SymptomCustomActivity.this, option);
                    if (code == null) {
                        addRecord(new SymptomRecord("CUSTOM", option));
                    } else {
                        // The first two characters of a stored code are read as hex to find the
                        // body part. For example, "0A…" gives part code 10. The record then uses
                        // that part's enum name.
                        Body.Part part = Body.getBodyPartByCode(Integer.valueOf(code.substring(0, 2), 16));
                        addRecord(new SymptomRecord(part.name(), code));
                    }

                    // Hides the soft keyboard after a pick, but only when a view has focus to
                    // supply a window token.
                    View currentFocus = getCurrentFocus();
                    if (currentFocus != null) {
                        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                    }
                }
            });
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindOption((OptionViewHolder)viewHolder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createOptionView(parent, viewType);
        }
    }
}
