/*
 * Binds a list of profile input items to a pinned-section list, inflating a new row for each item
 * whose editor depends on the item's view type: text fields, dialog-backed text rows, date and
 * time pickers, radio groups, spinners and multi-choice symptom dialogs. Every editor writes its
 * chosen string through setItemValue into the item's profile term and flags the profile as
 * changed, and the dialog paths then call notifyDataSetChanged so getView rebuilds the row from
 * the stored value. The symptom flow uses the shared selectedOptions set in a fixed order: tapping
 * Yes clears it, parseSelections refills it from the stored value, the inner SymptomListAdapter
 * toggles entries as boxes are checked or text is typed, and Confirm joins it back into the stored
 * value.
 */
package com.ralsavik.tcm.activities.profile.adapter;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.CompoundButtonCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.profile.ProfileBaseActivity;
import com.ralsavik.tcmmodule.managers.AccountHelper;
import com.ralsavik.tcmmodule.models.userprofile.ProfileInputItem;
import com.ralsavik.tcmmodule.models.userprofile.ProfileTerm;
import com.ralsavik.tcmmodule.util.ResourceUtils;

import de.halfbit.pinnedsection.PinnedSectionListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;

public class ProfileInputAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * The constructor replaces this empty list with the caller's own list, so values written by
     * setItemValue change the caller's item objects in place.
     */
    private ArrayList<ProfileInputItem> items = new ArrayList<>();

    /**
     * Latest free text typed in the symptom dialog's edit row, kept so the previous text can be
     * removed from selectedOptions before the new text is added.
     */
    private String customSymptom = "";
    private int selectionCount; //counts spinner onItemSelected() calls

    /**
     * Working set of checked symptom options for the one open symptom dialog; it is shared by
     * every symptom row, so it must be cleared before each dialog is filled.
     */
    private HashSet<String> selectedOptions = new HashSet<>();

    /**
     * Titles and hints are localized here, once, so every item already has them when getView first
     * runs.
     */
    public ProfileInputAdapter(Context context, ArrayList<ProfileInputItem> items) {
        this.context = context;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        localizeItems();
        selectionCount = 0;
    }

    //fill in the localized title and input hint of each profile term
    private void localizeItems() {
        // Resource names are built from the term's enum name, so Title.Height is looked up as
        // "profile_term_Height" and "profile_inputmsg_Height"; items without a term, such as
        // section headers, are skipped.
        for (ProfileInputItem item : this.items) {
            if (null != item.getProfileTerm()) {
                ProfileTerm.Title title = item.getProfileTerm().getTitle();
                String titleStr = ResourceUtils.getStringByName(this.context, "profile_term_" + title.name());
                String inputHintStr = ResourceUtils.getStringByName(this.context, "profile_inputmsg_" + title.name());
                item.setTitleStr(titleStr);
                item.setInputHintStr(inputHintStr);
            }
        }
    }

    @Override
    public boolean isItemViewTypePinned(int viewType) {
        // Only Section rows stay pinned at the top while scrolling; None rows use the same section
        // layout but a different type ordinal, so they scroll away.
        return viewType == ProfileInputItem.ViewType.Section.ordinal();
    }

    @Override
    public int getItemViewType(int position) {
        // Ordinals range from 0 to values().length - 1, which stays inside the count returned by
        // getViewTypeCount as the list view requires.
        return items.get(position).viewType.ordinal();
    }

    @Override
    public int getViewTypeCount() {
        return ProfileInputItem.ViewType.values().length;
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
        // The position doubles as the id, so ids are not stable if the list changes.
        return position;
    }

    public ProfileInputItem.ViewType getViewType(int position) {
        return items.get(position).viewType;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every case below inflates a new row, so convertView is never reused and each row's
        // listeners are bound to the position passed in this call.
        View view = convertView;
        ProfileInputItem.ViewType viewType = getViewType(position);
        switch (viewType) {
            // None falls through to the section layout.
            case None:
            case Section:
                view = createSectionView(position, parent);
                break;

            case Text:
                view = createEditView(position, parent);
                break;

            case Text_Dlg:
                view = createTextItemView(position, parent);
                break;

            case Text_Date:
                view = createDateView(position, parent);
                break;

            case Text_Time:
                view = createTimeView(position, parent);
                break;

            case RadioBtn_Symptom:
                view = createSymptomView(position, parent);
                break;

            case RadioBtn_Sex:
                view = createSexView(position, parent);
                break;

            case RadioBtn_Marriage:
                view = createMarriageView(position, parent);
                break;

            case Spinner:
                view = createSpinnerView(position, parent);
                break;

            default:
                break;
        }
        return view;
    }

    private View createEditView(final int position, ViewGroup parent) {
        ProfileTerm.Title title = ((ProfileInputItem) getItem(position)).getProfileTerm().getTitle();
        String value = ((ProfileInputItem) getItem(position)).getProfileTerm().getValue();
        int inputType = inputTypeFor(title);
        View view = inflater.inflate(R.layout.profileitem_edit, parent, false);

        EditText etValue = (EditText) view.findViewById(R.id.editText_value);
        // Phone, Height and Weight get a numeric keyboard, Mail and Address their own text
        // variants; see inputTypeFor.
        etValue.setInputType(inputType);
        etValue.setHintTextColor(ContextCompat.getColor(this.context, R.color.profile_term_text_color));

        TextView tvInputMsg = (TextView) view.findViewById(R.id.edit_required);

        // A non-empty stored value is shown and the required marker is hidden; with null or empty
        // the field stays blank and the marker stays visible.
        if (null != value && !value.equals("")) {
            etValue.setText(value);
            tvInputMsg.setVisibility(View.INVISIBLE);
        }

        etValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each keystroke writes straight into the term; no notifyDataSetChanged follows,
                // so the row being typed in is not rebuilt.
                setItemValue(position, s.toString());
            }
        });
        return view;
    }

    private View createDateView(final int position, ViewGroup parent) {
        String value = ((ProfileInputItem) getItem(position)).getProfileTerm().getValue();
        View view = inflater.inflate(R.layout.profileitem_date, parent, false);

        TextView tvValue = (TextView) view.findViewById(R.id.textView_value);
        int year = 0;
        int month = 0;
        int day = 0;
        // With no stored date the prompt text is shown in the plain color and the picker opens on
        // a fixed default date.
        if (null == value || value.equals("")) {
            tvValue.setText(R.string.profile_inputmsg_DoB);
            tvValue.setTextColor(ContextCompat.getColor(this.context, R.color.profile_term_text_color));
            year = 1987;
            month = 6;
            day = 27;
        } else {
            //text color
            tvValue.setTextColor(ContextCompat.getColor(this.context, R.color.light_sea_green));
            // Stored dates use the "yyyy-MM-dd" form written by showDatePicker; only the
            // separators are changed for display, so the character offsets below stay the same.
            value = value.replace("-", "/");
            tvValue.setText(value);
            TextView tvInputMsg = (TextView) view.findViewById(R.id.date_required);
            tvInputMsg.setVisibility(View.INVISIBLE);

            //use this date of birth to set DatePickerDialog
            year = Integer.valueOf(value.substring(0, 4));
            // Calendar months are zero-based, so the stored month is reduced by one; "2001-03-09"
            // gives year 2001, month 2 and day 9.
            month = Integer.valueOf(value.substring(5, 7)) - 1;
            day = Integer.valueOf(value.substring(8));
        }
        // Copies into final locals so the click listener can capture them.
        final int fYear = year;
        final int fMonth = month;
        final int fDay = day;
        tvValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(position, fYear, fMonth, fDay);
            }
        });
        return view;
    }

    private void showDatePicker(final int position, int defYear, int defMonth, int defDay) {
        // The dialog is built with a fixed initial date that updateDate replaces with the row's
        // date before it is shown.
        Calendar currentTime = new GregorianCalendar();

        DatePickerDialog datePickerDialog = new DatePickerDialog(
                this.context,
                AlertDialog.THEME_HOLO_LIGHT,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        Calendar calendar = Calendar.getInstance(); /* Now */
                        Calendar calendarBirth = Calendar.getInstance(); /* Date of birth*/
                        /* set a specific time of calendarBirth */
                        calendarBirth.set(year, monthOfYear, dayOfMonth, 0, 0);

                        // A future date is rejected with a toast and nothing is stored.
                        if (calendarBirth.after(calendar)) { //future time
                            Toast.makeText(context, R.string.error_future_time, Toast.LENGTH_SHORT).show();
                        } else { //past time
                            // Stored as "yyyy-MM-dd", the form createDateView parses back by fixed
                            // character offsets.
                            final String dateStr = new SimpleDateFormat("yyyy-MM-dd").format(calendarBirth.getTime());
                            setItemValue(position, dateStr);
                            // Rebuilds the list so the date row shows the new value in the
                            // highlight color.
                            notifyDataSetChanged();
                        }
                    }
                }, 1987, 6, 27);

        datePickerDialog.updateDate(defYear, defMonth, defDay);

        datePickerDialog.show();
    }

    private View createTimeView(final int position, ViewGroup parent) {
        ((ProfileInputItem) getItem(position)).getProfileTerm().getValue();

        return inflater.inflate(R.layout.profileitem_time, parent, false);
    }

    private void showTimePicker(final int position, int defHour, int defMin) {
        TimePickerDialog timePickerDialog = new TimePickerDialog(
                context,
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // Zero-padding keeps the "HH:mm" layout fixed, so createTextItemView can
                        // read the hour at characters 0-1 and the minute from character 3; 7:05 is
                        // stored as "07:05".
                        setItemValue(position, String.format("%02d:%02d", hourOfDay, minute));
                        notifyDataSetChanged();
                    }
                }, 0, 0, true);

        // Opens in 24-hour mode at the row's stored time, or at 00:00 when none is stored.
        timePickerDialog.updateTime(defHour, defMin);

        timePickerDialog.show();
    }

    private View createTextItemView(final int position, ViewGroup parent) {
        ProfileTerm.Title term = ((ProfileInputItem) getItem(position)).getProfileTerm().getTitle();
        String value = ((ProfileInputItem) getItem(position)).getProfileTerm().getValue();

        View view = inflater.inflate(R.layout.profileitem_text, parent, false);
        TextView tvTitle = (TextView) view.findViewById(R.id.textView_title);
        tvTitle.setText(((ProfileInputItem) getItem(position)).getTitle());

        TextView tvValue = (TextView) view.findViewById(R.id.textView_value);
        int hr = 0;
        int min = 0;
        // With no value the text turns grey and, for the four terms listed, shows that term's
        // prompt; any other term keeps the layout's default text.
        if (null == value || value.equals("")) {
            tvValue.setTextColor(ContextCompat.getColor(this.context, R.color.light_grey_text_color));
            switch (term) {
                case SportDays:
                    tvValue.setText(R.string.profile_inputmsg_SportDays);
                    break;
                case SportTime:
                    tvValue.setText(R.string.profile_inputmsg_SportTime);
                    break;
                case SleepTime:
                    tvValue.setText(R.string.profile_inputmsg_SleepTime);
                    break;
                case WakeupTime:
                    tvValue.setText(R.string.profile_inputmsg_WakeupTime);
                    break;
            }
        } else {
            //text color
            tvValue.setTextColor(ContextCompat.getColor(this.context, R.color.light_sea_green));
            tvValue.setText(value);
            // Only the two clock terms hold "HH:mm" values, so only they are parsed; "22:30" gives
            // hr 22 and min 30.
            if (term == ProfileTerm.Title.SleepTime || term == ProfileTerm.Title.WakeupTime) {
                hr = Integer.valueOf(value.substring(0, 2));
                min = Integer.valueOf(value.substring(3));
            }
        }

        //Unify onClickListener
        switch (term) {
            // The two clock terms open a time picker at the stored time; every other term opens
            // the option list from optionsFor.
            case SleepTime:
            case WakeupTime:
                final int fHour = hr;
                final int fMin = min;
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showTimePicker(position, fHour, fMin);
                    }
                });
                break;
            default:
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showChoiceDialog(position);
                    }
                });
                break;
        }
        return view;
    }

    /**
     * Sizes the dialog window to its content and centers it on screen.
     */
    protected void centerDialog(Dialog dialog) {
        Window window = dialog.getWindow();
        window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
    }

    /**
     * Builds the symptom dialog's rows from a string-array resource and marks the options already
     * present in the stored value; the array is copied into an ArrayList because Arrays.asList
     * returns a fixed-size list that cannot take the extra row.
     */
    private List<String> parseSelections(String value, int option) {
        List<String> options = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(option)));
        // The "nothing" value selects no options and adds an empty free-text row.
        if (value.equals(context.getString(R.string.profile_text_nothing))) {
            options.add("");
        } else {
            int i;
            String leftOver = value;
            // Each option is matched by substring containment against the full stored value, not
            // against leftOver.
            for(i=0; i<options.size();i++){
                if(value.contains(options.get(i))){
                    selectedOptions.add(options.get(i)); //prepare for later update
                    // Any array option found as a substring of the stored value is marked selected
                    // and stripped from leftOver, along with its ", " separator. Example: options [A, B]
                    // and value "A, X" give leftOver "X".
                    leftOver = leftOver.replace(options.get(i)+", ", "").replace(", "+options.get(i), "").replace(options.get(i), "");
                }
            }
            // The leftover text is always appended as the last option, which SymptomListAdapter
            // shows as the editable row. When it is empty, the "" added to selectedOptions is
            // dropped again on confirm.
            selectedOptions.add(leftOver); //prepare for later update
            // The trailing entry is the free-text row, so the returned list always has one more
            // entry than the resource array.
            options.add(leftOver);
        }
        return new ArrayList<>(options);
    }

    /**
     * Expects selectedOptions to have been cleared by the Yes button first, since parseSelections
     * only adds to it; setCancelable(false) means the dialog closes only through Confirm or
     * Cancel.
     */
    private void showSymptomDialog(final int position) {
        final Dialog dialog = new Dialog(this.context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); //without title
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_symptom);
        centerDialog(dialog); //locate the dialog at screen center
        final String symptom_title = ((ProfileInputItem) getItem(position)).getTitle();
        String value = ((ProfileInputItem) getItem(position)).getProfileTerm().getValue();

        //customize list view
        ListView lv = (ListView) dialog.findViewById(R.id.listview_symptom);
        // A term other than the three allergy and illness terms keeps this empty list, so the
        // dialog shows no rows and keeps the row's title.
        List<String> options = new ArrayList<>();
        String title = symptom_title;
        ProfileTerm.Title term = ((ProfileInputItem) getItem(position)).getProfileTerm().getTitle();

        if (term == ProfileTerm.Title.Food_Allergy) {
            options = parseSelections(value, R.array.food_allergy_array);
            title = this.context.getResources().getString(R.string.profile_term_List_Food_Allergy);
        } else if (term == ProfileTerm.Title.General_Allergy) {
            options = parseSelections(value, R.array.general_allergy_array);
            title = this.context.getResources().getString(R.string.profile_term_List_General_Allergy);
        } else if (term == ProfileTerm.Title.Chronic_Illness) {
            options = parseSelections(value, R.array.chronic_illness_array);
            title = this.context.getResources().getString(R.string.profile_term_List_Chronic_Illness);
        }

        //set symptom adapter to listview
        SymptomListAdapter listAdapter = new SymptomListAdapter(this.context, value, options);
        lv.setAdapter(listAdapter);

        //set symptom title
        TextView symptomTitle = (TextView) dialog.findViewById(R.id.textview_symptom_title);
        symptomTitle.setText(title);

        Button btnConfirm = (Button) dialog.findViewById(R.id.btn_done);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The empty string comes from parseSelections when no free text was left over.
                selectedOptions.remove(""); //remove empty ones, if none is selected
                // HashSet iteration order is unspecified, so the joined text need not follow the
                // order of the resource array.
                String result = TextUtils.join(", ", selectedOptions);
                // With nothing checked, the "nothing" string is stored, which createSymptomView
                // reads back as No.
                if (result.equals("")) //If not selected any option
                    result = context.getString(R.string.profile_text_nothing);
                setItemValue(position, result);
                notifyDataSetChanged();
                dialog.dismiss();
            }
        });
        Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is stored; the rebuild makes the row's radio buttons show the stored
                // value again.
                notifyDataSetChanged();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private View createSymptomView(final int position, ViewGroup parent) {
        String value = ((ProfileInputItem) getItem(position)).getProfileTerm().getValue();

        View view = inflater.inflate(R.layout.profileitem_symptom, parent, false);
        TextView titleView = (TextView) view.findViewById(R.id.text_view_title);
        titleView.setText(((ProfileInputItem) getItem(position)).getTitle());

        RadioButton btn_no = (RadioButton) view.findViewById(R.id.radio_btn_no);
        RadioButton btn_yes = (RadioButton) view.findViewById(R.id.radio_btn_yes);

        // Tapping Yes always reopens the dialog, even when Yes was already checked, and starts a
        // fresh selection set.
        btn_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedOptions.clear();
                showSymptomDialog(position);
            }
        });

        tintRadio(btn_no);
        tintRadio(btn_yes);

        // The stored value is compared directly with the "nothing" string, so it must not be null;
        // an empty value leaves both buttons unchecked.
        if (value.equals(this.context.getString(R.string.profile_text_nothing))) {
            // These buttons are checked before the group listener is attached below, so restoring
            // the saved state does not write a value or mark the profile changed.
            btn_no.setChecked(true);
            //select color
            selectRadio(btn_no, btn_yes);
        } else if (!value.equals("")) {
            btn_yes.setChecked(true);
            //select color
            selectRadio(btn_yes, btn_no);
        }

        RadioGroup rgAllergies = (RadioGroup) view.findViewById(R.id.radio_group_symptom);
        rgAllergies.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton radioBtn_no = (RadioButton) group.findViewById(R.id.radio_btn_no);
                RadioButton radioBtn_yes = (RadioButton) group.findViewById(R.id.radio_btn_yes);
                // No stores the "nothing" string at once; Yes only recolors, because its value is
                // set when the dialog is confirmed.
                if (checkedId == R.id.radio_btn_no) {
                    selectRadio(radioBtn_no, radioBtn_yes);
                    String userInput = context.getString(R.string.profile_text_nothing);
                    setItemValue(position, userInput);
                } else if (checkedId == R.id.radio_btn_yes) {
                    selectRadio(radioBtn_yes, radioBtn_no);
                }
            }
        });

        return view;
    }

    /**
     * Fills the spinner with numbered entries for Height and Weight, with the prompt placed in the
     * middle of the range, or with the residence array for Residence, and restores the stored
     * value. User picks are written back without their unit.
     */
    private void setupSpinner(final int position, final ProfileTerm.Title title, String value, Spinner spinner) {
        //count: number of entries, min: first value, pivot: the prompt is placed before the value (pivot - 1)
        final int count, min, pivot, fNothing_pos;
        final String ii, _unit;
        String[] _vals_str;

        // Height: 51cm to 249cm with the prompt at index 109 (200 entries). Weight: 31kg to 249kg
        // with the prompt at index 29 (220 entries).
        if (title == ProfileTerm.Title.Height) {
            count = 200;
            ii = this.context.getResources().getString(R.string.profile_inputmsg_Height);
            min = 51;
            pivot = 161;
            _unit = "cm";
        } else if (title == ProfileTerm.Title.Weight) {
            count = 220;
            ii = this.context.getResources().getString(R.string.profile_inputmsg_Weight);
            _unit = "kg";
            pivot = 61;
            min = 31;
        } else if (title == ProfileTerm.Title.Residence) {
            ii = this.context.getResources().getString(R.string.profile_inputmsg_Residence);
            _unit = "";
            pivot = 1;
            min = 0;
            count = 0;
        } else {
            _unit = "";
            min = 0;
            pivot = 0;
            ii = "";
            count = 0;
        }

        if (title != ProfileTerm.Title.Residence) {
            _vals_str = new String[count];
            int i, j;
            // Height trace: j runs 51 to 159, filling indexes 0 to 108; index 109 gets the prompt;
            // j then runs 160 to 249, filling indexes 110 to 199, exactly the 200 slots allocated.
            for (i = 0, j = min; j < pivot - 1; i++, j++) {
                String s = String.valueOf(j) + _unit;
                _vals_str[i] = s;
            }
            _vals_str[i] = ii;
            // The second run always ends at 249, so count must equal (pivot - 1 - min) + 1 + (250
            // - (pivot - 1)) for the array to be exactly full.
            for (i++, j = pivot - 1; j < 250; j++, i++) {
                String s0 = String.valueOf(j) + _unit;
                _vals_str[i] = s0;
            }
        } else {
            _vals_str = this.context.getResources().getStringArray(R.array.profile_residence);
        }
        // Index of the prompt entry: 161 - 51 - 1 = 109 for Height, 61 - 31 - 1 = 29 for Weight,
        // and 0 for Residence, the first array entry.
        fNothing_pos = pivot - min - 1;
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.layout_spinner_item, _vals_str) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v;
                // The prompt entry gets a zero-height, hidden view in the drop-down, so it can be
                // shown as the initial selection but not picked from the list.
                if (position == fNothing_pos) {
                    TextView tv = new TextView(getContext());
                    v = tv;
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                } else {
                    v = super.getDropDownView(position, null, parent);
                }
                parent.setVerticalScrollBarEnabled(false);
                return v;
            }
        };

        //place spinner to the specific layout
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        if (null != value && !value.equals("")) {
            if (title == ProfileTerm.Title.Residence) {
                value = ProfileBaseActivity.localizeResidence(this.context, value);
            }
            // Stored numbers carry no unit, so the unit is appended to find the entry; "170" finds
            // "170cm".
            spinner.setSelection(adapter.getPosition(value + _unit));
        } else {
            if (title == ProfileTerm.Title.Residence) {
                // Residence with no value starts on its first entry, the same index hidden in the
                // drop-down.
                spinner.setSelection(0);
            } else {
                spinner.setSelection(fNothing_pos);
            }
        }

        // Seeds lastPos with the restored position so the selection callback for that same
        // position stores nothing.
        final int initialPos = spinner.getSelectedItemPosition();
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            private int lastPos = initialPos;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // This counter belongs to the adapter, not to one spinner. Each spinner stores
                // only a position that differs from its last one, so the call fired by the
                // setSelection above when a row is built is not stored.
                selectionCount++;
                //selected spinner item
                String selItem = (String) parent.getItemAtPosition(pos);
                String unit = "";
                String prompt = "";

                // The prompt and unit are looked up again per title so the prompt entry can be
                // recognized after the unit is removed.
                if (title == ProfileTerm.Title.Height) {
                    prompt = context.getResources().getString(R.string.profile_inputmsg_Height);
                    unit = "cm";
                } else if (title == ProfileTerm.Title.Weight) {
                    prompt = context.getResources().getString(R.string.profile_inputmsg_Weight);
                    unit = "kg";
                } else if (title == ProfileTerm.Title.Residence) {
                    prompt = context.getResources().getString(R.string.profile_inputmsg_Residence);
                }
                // Removes the unit before comparing and storing, so "170cm" becomes "170"; for
                // Residence the unit is empty and the text is unchanged.
                selItem = selItem.replaceAll(unit, "");

                // Picking the prompt stores nothing and keeps the prompt's default color.
                if (!selItem.equals(prompt)) {
                    TextView textView = (TextView) view;
                    textView.setTextColor(ContextCompat.getColor(context, R.color.light_sea_green));
                    // Only a real change of position is written, so reselecting the current entry
                    // does not mark the profile changed.
                    if(pos != lastPos) {
                        lastPos = pos;
                        setItemValue(position, selItem);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    private View createSpinnerView(final int position, ViewGroup parent) {
        ProfileTerm.Title term = ((ProfileInputItem) getItem(position)).getProfileTerm().getTitle();
        String value = ((ProfileInputItem) getItem(position)).getProfileTerm().getValue();
        View view = inflater.inflate(R.layout.profileitem_spinner, parent, false);
        Spinner spinner_ii = (Spinner) view.findViewById(R.id.profile_spinner);
        setupSpinner(position, term, value, spinner_ii);
        return view;
    }

    private void showTextInputDialog(final int position) {
        ProfileTerm.Title title = ((ProfileInputItem) getItem(position)).getProfileTerm().getTitle();
        String title_str = ((ProfileInputItem) getItem(position)).getTitle();
        String msg = ((ProfileInputItem) getItem(position)).getInputHint();
        String value = ((ProfileInputItem) getItem(position)).getProfileTerm().getValue();
        int inputType = inputTypeFor(title);
        // Opens a single-line text entry prefilled with the stored value; empty input is allowed,
        // so confirming with an empty box stores "".
        MaterialDialog.Builder dialog = new MaterialDialog.Builder(context)
                .title(title_str)
                .content(msg)
                .inputType(inputType)
                .positiveText(R.string.text_confirm)
                .negativeText(R.string.text_cancel)
                .input(this.context.getString(R.string.profile_text_nothing), value, true, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(@NonNull MaterialDialog materialDialog, CharSequence userInput) {
                        // Runs on confirm; the list is then rebuilt so the row shows the new text.
                        setItemValue(position, userInput.toString());
                        notifyDataSetChanged();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction which) {
                        notifyDataSetChanged();
                    }
                });
        dialog.show();
    }

    @NonNull
    private int inputTypeFor(ProfileTerm.Title term) {
        // Terms not listed keep plain text input.
        int inputType = InputType.TYPE_CLASS_TEXT;
        switch(term) {
            case Address:
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS;
                break;
            case Phone:
            case Height:
            case Weight:
                inputType = InputType.TYPE_CLASS_NUMBER;
                break;
            case Mail:
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                break;
        }
        return inputType;
    }

    private void showChoiceDialog(final int position) {
        final ProfileTerm.Title title = this.items.get(position).getProfileTerm().getTitle();
        String prompt_str = this.items.get(position).getInputHint();
        final String[] options = optionsFor(title);
        new MaterialDialog.Builder(this.context)
                .title(prompt_str)
                .items(options)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence value) {
                        // The last Occupation option opens a free-text dialog instead of storing
                        // the option's own label.
                        if (title == ProfileTerm.Title.Occupation && which == (options.length - 1)) {
                            //show pop up window so that users can input string
                            showTextInputDialog(position);
                        } else {
                            setItemValue(position, value.toString());
                            notifyDataSetChanged();
                        }
                    }
                })
                .show();
    }

    @NonNull
    private String[] optionsFor(ProfileTerm.Title title) {
        Resources res = this.context.getResources();
        // Terms without an array here get an empty list, so their dialog shows no choices.
        String[] options = {};
        switch (title) {
            case SportDays:
                options = res.getStringArray(R.array.profile_sportdays);
                break;
            case SportTime:
                options = res.getStringArray(R.array.profile_sporttime);
                break;
            case Education:
                options = res.getStringArray(R.array.profile_education);
                break;
            case Occupation:
                options = res.getStringArray(R.array.profile_occupation);
                break;
            case Occ_Property:
                options = res.getStringArray(R.array.profile_occ_property);
                break;
            case Residence:
                options = res.getStringArray(R.array.profile_residence);
                break;
        }
        return options;
    }

    /**
     * Changes only the text colors; the button tint comes from tintRadio.
     */
    private void selectRadio(RadioButton selectedRadio, RadioButton unselectedRadio) {
        selectedRadio.setTextColor(ContextCompat.getColor(this.context, R.color.light_sea_green));
        unselectedRadio.setTextColor(ContextCompat.getColor(this.context, R.color.profile_term_text_color));
    }

    private void tintRadio(RadioButton r) {
        int normalColor = ContextCompat.getColor(this.context, R.color.profile_term_text_color);
        int highColor = ContextCompat.getColor(this.context, R.color.light_sea_green);
        // A negative attribute id matches the unchecked state, so unchecked buttons use the normal
        // color and checked ones the highlight color.
        ColorStateList clrList = new ColorStateList(
                new int[][]{{-android.R.attr.state_checked}, {android.R.attr.state_checked}},
                new int[]{normalColor, highColor});
        CompoundButtonCompat.setButtonTintList(r, clrList);
    }

    private View createSexView(final int position, ViewGroup parent) {
        String value = ((ProfileInputItem) getItem(position)).getProfileTerm().getValue();
        View view = inflater.inflate(R.layout.profileitem_sex, parent, false);

        RadioButton btnMale = (RadioButton) view.findViewById(R.id.radioBtn_male);
        RadioButton btnFemale = (RadioButton) view.findViewById(R.id.radioBtn_female);
        tintRadio(btnMale);
        tintRadio(btnFemale);

        // Only "M" and "F" check a button; any other non-empty value only hides the required
        // marker.
        if (null != value && value.length() != 0) {
            TextView tvInputMsg = (TextView) view.findViewById(R.id.sex_required);
            tvInputMsg.setVisibility(View.INVISIBLE);

            //check the corresponding radio button
            if (value.equals("M")) {
                // Buttons are checked before the group listener is attached, so restoring the
                // stored value writes nothing.
                btnMale.setChecked(true);
                selectRadio(btnMale, btnFemale);
            } else if (value.equals("F")) {
                btnFemale.setChecked(true);
                selectRadio(btnFemale, btnMale);
            }
        }

        RadioGroup rgroupSex = (RadioGroup) view.findViewById(R.id.rgroup_sex);
        // Writes "M" or "F" as soon as the user changes the checked button.
        rgroupSex.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton btnMale = (RadioButton) group.findViewById(R.id.radioBtn_male);
                RadioButton btnFemale = (RadioButton) group.findViewById(R.id.radioBtn_female);
                if (checkedId == R.id.radioBtn_male) {
                    setItemValue(position, "M");
                    selectRadio(btnMale, btnFemale);
                } else if (checkedId == R.id.radioBtn_female) {
                    setItemValue(position, "F");
                    selectRadio(btnFemale, btnMale);
                }
            }
        });

        return view;
    }

    private View createMarriageView(final int position, ViewGroup parent) {
        String value = ((ProfileInputItem) getItem(position)).getProfileTerm().getValue();
        View view = inflater.inflate(R.layout.profileitem_marriage, parent, false);

        TextView titleView = (TextView) view.findViewById(R.id.textView_title);
        titleView.setText(((ProfileInputItem) getItem(position)).getTitle());

        // Stored codes are "S", "M" and "O"; these are checked before the listener below exists,
        // so restoring writes nothing.
        if (null != value && value.length() != 0) {
            //check the corresponding radio button
            if (value.equals("S")) {
                RadioButton btnSingle = (RadioButton) view.findViewById(R.id.radioBtn_unmarried);
                btnSingle.setChecked(true);
            } else if (value.equals("M")) {
                RadioButton btnMarried = (RadioButton) view.findViewById(R.id.radioBtn_married);
                btnMarried.setChecked(true);
            } else if (value.equals("O")) {
                RadioButton btnOther = (RadioButton) view.findViewById(R.id.radioBtn_other);
                btnOther.setChecked(true);
            }
        }

        RadioGroup rgroupMarriage = (RadioGroup) view.findViewById(R.id.rgroup_marriage);
        rgroupMarriage.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.radioBtn_unmarried) {
                    setItemValue(position, "S");
                } else if (checkedId == R.id.radioBtn_married) {
                    setItemValue(position, "M");
                } else if (checkedId == R.id.radioBtn_other) {
                    setItemValue(position, "O");
                }
            }
        });
        return view;
    }

    private View createSectionView(int position, ViewGroup parent) {
        String section_title = ((ProfileInputItem) getItem(position)).getTitle();
        View view = inflater.inflate(R.layout.profile_section, parent, false);
        // Section rows do not respond to clicks.
        view.setClickable(false);
        view.setOnClickListener(null); //allow nothing to do when it is clicked
        TextView section = (TextView) view.findViewById(R.id.textview_section);
        section.setText(section_title);
        // Only the exercise section gets extra padding, matched by its localized title.
        if (section_title.equals(this.context.getResources().getString(R.string.profile_section_exercise))) {
            // getDimension returns pixels, so each value is divided by density to get dp, and
            // applyPadding multiplies back; at density 2, a 32px dimension becomes 16 and then 16
            // * 2 + 0.5, truncated to 32px.
            int paddingBottom = (int) (this.context.getResources().getDimension(R.dimen.profile_section_paddingBottom) / this.context.getResources().getDisplayMetrics().density);
            int paddingEnd = (int) (this.context.getResources().getDimension(R.dimen.profile_section_paddingEnd) / this.context.getResources().getDisplayMetrics().density);
            int paddingStart = (int) (this.context.getResources().getDimension(R.dimen.profile_section_paddingStart) / this.context.getResources().getDisplayMetrics().density);
            int paddingTop = (int) (this.context.getResources().getDimension(R.dimen.profile_the_first_section_paddingTop) / this.context.getResources().getDisplayMetrics().density);
            applyPadding(section, paddingStart, paddingTop, paddingEnd, paddingBottom);
        }
        return view;
    }

    private int dpToPx(int dp) {
        DisplayMetrics displayMetrics = this.context.getResources().getDisplayMetrics();
        // Adding 0.5 before truncating rounds to the nearest pixel: 15dp at density 1.5 gives 22.5
        // + 0.5, so 23px.
        return (int) (dp * displayMetrics.density + 0.5f);
    }

    private void applyPadding(View v, int paddingStart, int paddingTop, int paddingEnd, int paddingBottom) {
        v.setPadding(dpToPx(paddingStart), dpToPx(paddingTop), dpToPx(paddingEnd), dpToPx(paddingBottom));
    }

    /**
     * Single write path for every editor: it replaces the term's value and marks the profile
     * changed; items without a term are ignored.
     */
    private void setItemValue(int position, String value) {
        ProfileInputItem item = (ProfileInputItem) getItem(position);
        if (null != item.getProfileTerm()) {
            item.getProfileTerm().setValue(value);
            AccountHelper.setProfileChanged(this.context, true);
        }
    }

    /**
     * Rows for the symptom dialog. Every entry but the last is a fixed option with a checkbox, and
     * the last is the editable free-text row; both kinds read and write the outer selectedOptions
     * set.
     */
    public class SymptomListAdapter extends ArrayAdapter<String> {
        List<String> options;
        String value;

        public SymptomListAdapter(Context context, String value, List<String> options) {
            super(context, 0, options);

            this.value = value;
            this.options = options;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // With n options, positions 0 to n-2 are fixed options and n-1 is the free-text row;
            // with 4 options, positions 0-2 give 0 and position 3 gives 1.
            return position <= this.options.size() - 2 ? 0 : 1;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final String item = getItem(position);
            final int ViewType = this.getItemViewType(position);
            // Check if an existing view is being reused, otherwise inflate the view
            ViewHolder holder; // view lookup cache stored in tag

            // The holder caches the row's views per view type; a recycled view is only passed back
            // for the same type, so the holder fields used below are set.
            if (convertView == null) {
                holder = new ViewHolder();
                if (ViewType == 0) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.listview_symptom_option, parent, false);
                    holder.optionText = (TextView) convertView.findViewById(R.id.symptom_option);
                    holder.optionCheck = (CheckBox) convertView.findViewById(R.id.checkbox_symptom_option);
                } else {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.listview_symptom_edit, parent, false);
                    holder.editText = (EditText) convertView.findViewById(R.id.symptom_edit_text);
                    holder.editCheck = (CheckBox) convertView.findViewById(R.id.checkbox_symptom_edit);
                }
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (ViewType == 0) {
                holder.optionText.setText(item);
                // The recycled checkbox gets its listener replaced before setChecked, so restoring
                // the box state updates this row's item rather than the item the view showed
                // before.
                holder.optionCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            selectedOptions.add(item);
                        } else {
                            selectedOptions.remove(item);
                        }
                    }
                });

                if (selectedOptions.contains(item)) {
                    holder.optionCheck.setChecked(true);
                } else {
                    holder.optionCheck.setChecked(false);
                }
            } else {
                // Text and the text watcher are set only on the first bind of this holder, so
                // rebinding neither overwrites typed text nor stacks up watchers.
                final boolean firstBind = !holder.bound;
                holder.bound = true;
                if (firstBind) holder.editText.setText(item);
                final ViewHolder holderRef = holder;
                holder.editText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        holderRef.editText.requestFocus();
                    }
                });

                if (firstBind) holder.editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Typing replaces the previous custom text in selectedOptions with the
                        // current text, so only the latest entry is kept; going from "a" to "ab"
                        // removes "a" and adds "ab". Clearing the box unchecks the row.
                        if (!s.toString().equals("")) {
                            holderRef.editCheck.setChecked(true);

                            //remove old symptom string to avoid duplication
                            selectedOptions.remove(customSymptom);
                            customSymptom = s.toString();
                            selectedOptions.add(customSymptom);
                        } else {
                            holderRef.editCheck.setChecked(false);
                            selectedOptions.remove(customSymptom);
                        }
                    }
                });

                holder.editCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        // Unchecking hides the keyboard and clears the text; clearing fires the
                        // watcher, which also removes the custom text.
                        if (!isChecked) {
                            holderRef.editText.clearFocus();
                            imm.hideSoftInputFromWindow(holderRef.editText.getWindowToken(), 0); //hide system keyboard
                            holderRef.editText.setText("");
                            selectedOptions.remove(customSymptom);
                        } else {
                            holderRef.editText.requestFocus();
                            imm.showSoftInput(holderRef.editText, InputMethodManager.SHOW_IMPLICIT);
                            // Checking treats the row's original text, as produced by
                            // parseSelections, as the custom entry.
                            customSymptom = item;
                            selectedOptions.add(customSymptom);
                        }
                    }
                });

                // An empty free-text row is left unchecked, even though "" may be in
                // selectedOptions.
                if (firstBind && !item.equals("")) {
                    if (selectedOptions.contains(item)) {
                        holder.editCheck.setChecked(true);
                    }
                }
            }
            return convertView;
        }

        /**
         * Fixed-option rows use optionText and optionCheck, the free-text row uses editText and
         * editCheck; bound records whether the free-text row has been set up once.
         */
        class ViewHolder {
            TextView optionText;
            CheckBox optionCheck;
            EditText editText;
            CheckBox editCheck;
            boolean bound;
        }
    }
}
