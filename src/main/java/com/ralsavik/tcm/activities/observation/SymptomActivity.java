/*
 * Shows the list of symptoms for one body part and keeps the shared selection of symptom records
 * in step with the user's checks. The body part comes in through the launching Intent;
 * populateSymptoms builds a SymptomCode list for it, marks entries already present in the base
 * class's shared records, and hands the list to a SymptomItemAdapter. The adapter calls back into
 * onSymptomChecked, which adds or removes records through the base class. The date and time-slot
 * buttons read and write the same static date and time index that the base class later saves with.
 */
package com.ralsavik.tcm.activities.observation;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.observation.views.SymptomItemAdapter;
import com.ralsavik.tcmmodule.models.symptom.Body;
import com.ralsavik.tcmmodule.models.symptom.SymptomCode;
import com.ralsavik.tcmmodule.models.symptom.SymptomEnums;
import com.ralsavik.tcmmodule.models.symptom.SymptomRecord;
import com.ralsavik.tcmmodule.util.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

public class SymptomActivity extends SymptomBaseActivity implements SymptomItemAdapter.SymptomCheckListener {

    /**
     * Body part whose symptoms are listed; it stays null when the Intent carries no "BODYPART"
     * extra.
     */
    private Body.Part selectedPart;
    private Button dateButton;
    private Button timesButton;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fade_in,R.anim.fade_out); //淡入淡出動畫
        setContentView(R.layout.activity_symptom2);

        // The click handler shows the dialog that showDatePicker builds in onResume, so the button
        // depends on onResume having run first.
        this.dateButton = (Button) findViewById(R.id.body_select_date);
        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datePicker.show();
            }
        });
        this.timesButton = (Button) findViewById(R.id.body_select_times);
        timesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing the button lets the dialog callback write the chosen slot's label
                // straight onto it.
                showTimeIndexDialog(timesButton);
            }
        });

        // The extra is read as a Serializable and cast to Body.Part, so the sender must put an
        // enum value under exactly this key.
        Bundle b = this.getIntent().getExtras();
        if (b != null && b.containsKey("BODYPART"))
            selectedPart = (Body.Part) b.getSerializable("BODYPART");

        findViewById(R.id.symptom_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Runs after selectedPart is read, because both the title and the symptom list are derived
        // from it.
        populateSymptoms();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Splits the shared yyyy-MM-dd string by fixed positions: characters 0–4 are the year, 5–7
        // the month and 8–10 the day. One is taken off the month because Calendar months start at
        // 0.
        int year =Integer.valueOf(getDate().substring(0, 4));
        int month = Integer.valueOf(getDate().substring(5, 7)) - 1;
        int day =Integer.valueOf(getDate().substring(8, 10));

        // Rebuilds the date dialog on every resume, so it opens on the stored date even after
        // another screen in the flow has changed it.
        showDatePicker(dateButton, year, month, day);

        // Refreshes both labels from the static state, which other symptom screens may have
        // changed while this one was paused.
        dateButton.setText(getDate());
        timesButton.setText(getTimeIndexText());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
    }

    @Override
    public void finish() {
        super.finish();

        overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
    }

    /**
     * Builds the screen in order: the title, then the symptom codes for the part, then the
     * selected flags from the shared records, and finally the adapter.
     */
    protected void populateSymptoms() {
        // 表題
        ((TextView) findViewById(R.id.textview_bodypart)).setText(bodyPartName(selectedPart));

        List<SymptomCode> data = symptomsFor(selectedPart);

        // 取得先前已記錄過的症狀
        ArrayList<SymptomRecord> list = getRecords();
        // Records saved earlier for this date and slot show up as already ticked when the list
        // opens.
        data = markSelected(data, list);

        // This activity is passed as the check listener, so each toggle in a row ends in
        // onSymptomChecked.
        SymptomItemAdapter adapter = new SymptomItemAdapter(this, data, this);
        ((ListView) this.findViewById(R.id.listview_symptom)).setAdapter(adapter);
    }

    /**
     * Looks up a string resource named from the part's ordinal as two uppercase hex digits. For
     * example, ordinal 10 gives "bodypart_0A". A null part yields an empty title.
     */
    private String bodyPartName(Body.Part part) {
        String name = "";
        if (part != null)
            name = ResourceUtils.getStringByName(this, "bodypart_" + String.format("%02X", part.ordinal()));

        return name;
    }

    /**
     * Maps the part to its own enum in SymptomEnums and wraps every constant of that enum in a
     * SymptomCode tied to one shared Body. A part with no case below returns an empty list.
     */
    public List<SymptomCode> symptomsFor(Body.Part part)
    {
        List<SymptomCode> symptoms = new ArrayList<>();

        // One Body instance is shared by every SymptomCode built below.
        Body selectedPart = new Body(part);

        switch(part) {
            case SPIRIT:
                for (SymptomEnums.SPIRIT s : SymptomEnums.SPIRIT.values())
                    symptoms.add(new SymptomCode(selectedPart, s));
                break;
            case WHOLEBODY:
                for (SymptomEnums.WHOLEBODY s : SymptomEnums.WHOLEBODY.values())
                    symptoms.add(new SymptomCode(selectedPart, s));
                break;
            case HEAD:
                for (SymptomEnums.HEAD s : SymptomEnums.HEAD.values())
                    symptoms.add(new SymptomCode(selectedPart, s));
                break;
            case EYES:
                for (SymptomEnums.EYES s : SymptomEnums.EYES.values())
                    symptoms.add(new SymptomCode(selectedPart, s));
                break;
            case EARS:
                for (SymptomEnums.EARS s : SymptomEnums.EARS.values())
                    symptoms.add(new SymptomCode(selectedPart, s));
                break;
            case NOSE:
                for (SymptomEnums.NOSE s : SymptomEnums.NOSE.values())
                    symptoms.add(new SymptomCode(selectedPart, s));
                break;
            case MOUTH:
                for (SymptomEnums.MOUTH s : SymptomEnums.MOUTH.values())
                    symptoms.add(new SymptomCode(selectedPart, s));
                break;
            case THROAT:
                for (SymptomEnums.THROAT s : SymptomEnums.THROAT.values())
                    symptoms.add(new SymptomCode(selectedPart, s));
                break;
            case FRONTNECK:
                for (SymptomEnums.FRONTNECK s : SymptomEnums.FRONTNECK.values())
                    symptoms.add(new SymptomCode(selectedPart, s));
                break;
            case BACKNECK:
                for (SymptomEnums.BACKNECK s : SymptomEnums.BACKNECK.values())
                    symptoms.add(new SymptomCode(selectedPart, s));
                break;
            case CHEST:
                for (SymptomEnums.CHEST s : SymptomEnums.CHEST.values())
                    symptoms.add(new SymptomCode(selectedPart, s));
                break;
            case HEART:
                for (SymptomEnums.HEART s : SymptomEnums.HEART.values())
                    symptoms.add(new SymptomCode(selectedPart, s));
                break;
            case BELLY:
                for (SymptomEnums.BELLY s : SymptomEnums.BELLY.values())
                    symptoms.add(new SymptomCode(selectedPart, s));
                break;
            case BACK:
                for (SymptomEnums.BACK s : SymptomEnums.BACK.values())
                    symptoms.add(new SymptomCode(selectedPart, s));
                break;
            case WAIST:
                for (SymptomEnums.WAIST s : SymptomEnums.WAIST.values())
                    symptoms.add(new SymptomCode(selectedPart, s));
                break;
            case SHOULDER:
                for (SymptomEnums.SHOULDER s : SymptomEnums.SHOULDER.values())
                    symptoms.add(new SymptomCode(selectedPart, s));
                break;
            case UPARM:
                for (SymptomEnums.UPARM s : SymptomEnums.UPARM.values())
                    symptoms.add(new SymptomCode(selectedPart, s));
                break;
            case ELBOW:
                for (SymptomEnums.ELBOW s : SymptomEnums.ELBOW.values())
                    symptoms.add(new SymptomCode(selectedPart, s));
                break;
            case FRONTARM:
                for (SymptomEnums.FRONTARM s : SymptomEnums.FRONTARM.values())
                    symptoms.add(new SymptomCode(selectedPart, s));
                break;
            case HANDS:
                for (SymptomEnums.HANDS s : SymptomEnums.HANDS.values())
                    symptoms.add(new SymptomCode(selectedPart, s));
                break;
            case HIP:
                for (SymptomEnums.HIP s : SymptomEnums.HIP.values())
                    symptoms.add(new SymptomCode(selectedPart, s));
                break;
            case THIGH:
                for (SymptomEnums.THIGH s : SymptomEnums.THIGH.values())
                    symptoms.add(new SymptomCode(selectedPart, s));
                break;
            case KNEES:
                for (SymptomEnums.KNEES s : SymptomEnums.KNEES.values())
                    symptoms.add(new SymptomCode(selectedPart, s));
                break;
            case CALF:
                for (SymptomEnums.CALF s : SymptomEnums.CALF.values())
                    symptoms.add(new SymptomCode(selectedPart, s));
                break;
            case FEET:
                for (SymptomEnums.FEET s : SymptomEnums.FEET.values())
                    symptoms.add(new SymptomCode(selectedPart, s));
                break;
            case DEFECATION:
                for (SymptomEnums.DEFECATION s : SymptomEnums.DEFECATION.values())
                    symptoms.add(new SymptomCode(selectedPart, s));
                break;
        }

        // NOTE: 第一個項目不顯示
        if (symptoms.size() > 1) {
            // The leading constant is dropped only when the list has more than one entry, so an
            // enum with a single constant still shows that one.
            symptoms.remove(0);
        }
        return symptoms;
    }

    /**
     * Changes the given SymptomCode objects in place and returns the same list. An entry is
     * flagged when any record has an equal code string. A null record list leaves every flag as it
     * was, and no flag is ever cleared here.
     */
    protected List<SymptomCode> markSelected(List<SymptomCode> data, ArrayList<SymptomRecord> list) {
        if (list != null) {
            for (int i = 0; i < data.size(); i++) {
                for (int ii = 0; ii < list.size(); ii++) {
                    if (data.get(i).getSymptomCode().equals(list.get(ii).getSymptomCode())) {
                        data.get(i).setIsSelected(true);
                        break;
                    }
                }
            }
        }

        return data;
    }

    @Override
    public void onSymptomChecked(SymptomCode code) {
        // The adapter has already set the new state on the code. A checked item becomes a record
        // tagged with the part's enum name; duplicate codes are ignored by addRecord. An unchecked
        // item removes the first record with the same code.
        if (code.isSelected())
            addRecord(new SymptomRecord(selectedPart.name(), code.getSymptomCode()));
        else
            removeByCode(code.getSymptomCode());
    }

}
