/*
 * Lets the user pick a body area from front and back figures and opens the matching symptom list,
 * sharing the symptom records, chosen date and time slot held by SymptomBaseActivity across those
 * screens. Callers launch it through start, whose extras onCreate unpacks into setupRecords before
 * wiring the buttons and tabs. Each onResume re-reads the shared records to highlight the areas
 * that already have symptoms, so changes made in child screens show on return. Back navigation
 * from any of three routes either leaves with a slide-down animation or, when records changed or
 * addMore is set, asks whether to submit first.
 */
package com.ralsavik.tcm.activities.observation;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.ralsavik.tcm.MainActivity;
import com.ralsavik.tcm.R;
import com.ralsavik.tcm.views.ShowcaseLayout;
import com.ralsavik.tcmmodule.models.symptom.Body;
import com.ralsavik.tcmmodule.models.symptom.SymptomRecord;

import java.util.ArrayList;
import java.util.Calendar;

public class BodySelectActivity extends SymptomBaseActivity implements View.OnClickListener {
    private Button dateButton;
    private Button timesButton;
    private View headView;
    private View bodyView;
    private View handsView;
    private View legsView;
    private View backView;
    private ImageButton backImageButton;
    private Button frontButton;
    private Button backButton;
    private FrameLayout frontLayout;
    private FrameLayout backLayout;

    /**
     * When true, leaving always goes through the submit prompt, even if hasChanges reports nothing
     * new.
     */
    private boolean addMore = false;

    /**
     * The caller's requestCode travels as the "timestamp" extra and is read back under that key in
     * onCreate, while the result request code is always the fixed 16171, so the caller must match
     * 16171 in onActivityResult. time must not be null because its millis are read here.
     */
    public static void start(Activity activity, int requestCode, Calendar time, boolean isReport, ArrayList<SymptomRecord> records, boolean addMore) {
        Intent intent = new Intent(activity, BodySelectActivity.class);
        intent.putExtra("timestamp", requestCode);
        intent.putExtra("time", time.getTimeInMillis());
        intent.putExtra("whole_day", isReport);
        intent.putExtra("symptoms", records);
        intent.putExtra("add_more", addMore);
        activity.startActivityForResult(intent, 16171);
    }

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.move_from_bottom, R.anim.stay_300);
        setContentView(R.layout.activity_body_select);

        // Defaults used when the intent has no extras or lacks a key: request code 0, no time, not
        // a whole-day report and no records; addMore keeps its field default of false.
        int requestCode = 0;
        Calendar time = null;
        boolean isReport = false;
        ArrayList<SymptomRecord> records = null;

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("timestamp")) requestCode = bundle.getInt("timestamp");
            if (bundle.containsKey("time")) {
                long millis = bundle.getLong("time");
                time = Calendar.getInstance();
                time.setTimeInMillis(millis);
            }
            if (bundle.containsKey("whole_day")) isReport = bundle.getBoolean("whole_day");
            if (bundle.containsKey("symptoms")) records = bundle.getParcelableArrayList("symptoms");
            if (bundle.containsKey("add_more")) addMore = bundle.getBoolean("add_more");
        }
        // Runs before any view is wired, so the date, time-slot and record accessors used by the
        // listeners and onResume see the state from the intent.
        setupRecords(requestCode, time, isReport, records);

        dateButton = (Button) findViewById(R.id.body_select_date);
        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datePicker.show();
            }
        });

        timesButton = (Button) findViewById(R.id.body_select_times);
        timesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimeIndexDialog(timesButton);
            }
        });

        headView = findViewById(R.id.body_select_head);
        bodyView = findViewById(R.id.body_select_body);
        handsView = findViewById(R.id.body_select_hands);
        legsView = findViewById(R.id.body_select_legs);
        backView = findViewById(R.id.body_select_back);

        backLayout = (FrameLayout) findViewById(R.id.body_select_back_layout);
        frontLayout = (FrameLayout) findViewById(R.id.body_select_front_layout);
        backButton = (Button) findViewById(R.id.body_select_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLayout(backLayout, frontLayout);
                selectTab(backButton, frontButton);
            }
        });

        frontButton = (Button) findViewById(R.id.body_select_front_button);
        frontButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLayout(frontLayout, backLayout);
                selectTab(frontButton, backButton);
            }
        });
        // Only the tab styling is set here; which figure shows first comes from the layout's own
        // visibility settings.
        selectTab(frontButton, backButton);

        Button moodButton = (Button) findViewById(R.id.body_select_mood);
        moodButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSymptoms(1);
            }
        });

        Button noSpecButton = (Button) findViewById(R.id.body_select_no_spec);
        noSpecButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSymptoms(2);
            }
        });

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.body_select_custom);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BodySelectActivity.this, SymptomCustomActivity.class);
                startActivity(intent);
            }
        });

        // All five figure areas share onClick, which tells them apart by view tag, so each must
        // carry a tag.
        headView.setOnClickListener(this);
        bodyView.setOnClickListener(this);
        handsView.setOnClickListener(this);
        legsView.setOnClickListener(this);
        backView.setOnClickListener(this);

        backImageButton = (ImageButton) findViewById(R.id.body_select_back_imageview);
        backImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same choice as onBackPressed; in the else branch hasChanges is false and addMore
                // is false, so the onBackPressed call here goes straight to the normal exit.
                if (hasChanges() || addMore) { showSubmitPrompt(); }
                else {
                    onBackPressed();
                    overridePendingTransition(R.anim.stay_300, R.anim.move_to_bottom);
                }
            }
        });

        showShowcaseOnce();
    }

    /**
     * A pending global reset first clears the stored flag, so the tour shows again. This method
     * only ever writes false; showShowcase receives the key "BODY_SELECT_SHOWCASE" and is the part
     * that can record the tour as seen.
     */
    private void showShowcaseOnce() {
        if (MainActivity.resetShowcase) {
            SharedPreferences.Editor editor = getSharedPreferences("com.ralsavik.tcm", MODE_PRIVATE).edit();
            editor.putBoolean("BODY_SELECT_SHOWCASE", false);
            editor.apply();
        }

        SharedPreferences preferences = getSharedPreferences("com.ralsavik.tcm", MODE_PRIVATE);
        // If resetShowcase was true the flag was just cleared, so this return is skipped and the
        // reset is always consumed further down.
        if(preferences.getBoolean("BODY_SELECT_SHOWCASE", false)) return;

        showcaseLayout = (ShowcaseLayout) findViewById(R.id.showcase_layout);
        // The four arrays are parallel: entry i gives the bubble layout, target view id, title and
        // message of step i of the tour, so all must keep the same length.
        int[] taskDown = {R.layout.main_showcase_task_down, R.layout.main_showcase_task_down, R.layout.main_showcase_task_down};
        int[] howToDoIds = {R.id.body_select_tutorial, R.id.body_select_buttons, R.id.body_select_custom};
        String[] titles = {getString(R.string.tutorial_body_select_area_title), getString(R.string.tutorial_body_select_buttons_title), getString(R.string.tutorial_body_select_custom_title)};
        String[] messages = {getString(R.string.tutorial_body_select_area_message), getString(R.string.tutorial_body_select_buttons_message), getString(R.string.tutorial_body_select_custom_message)};

        View pointingView = findViewById(R.id.body_select_pointing_finger);
        View customButton = findViewById(R.id.body_select_custom);
        showShowcase(taskDown, howToDoIds, titles, messages, "BODY_SELECT_SHOWCASE", pointingView, customButton);

        // Clears the shared reset so screens opened later keep their own seen flags.
        MainActivity.resetShowcase = false;
    }

    private void showLayout(FrameLayout toVisibleLayout, FrameLayout toGoneLayout) {
        toVisibleLayout.setVisibility(View.VISIBLE);
        toGoneLayout.setVisibility(View.GONE);
    }

    /**
     * The activated state drives the selector background, and the text colour is switched by hand
     * to match it: white on the active tab, dark grey on the other.
     */
    private void selectTab(Button activeButton, Button inactiveButton) {
        activeButton.setActivated(true);
        activeButton.setTextColor(getResources().getColor(R.color.white));
        inactiveButton.setActivated(false);
        inactiveButton.setTextColor(getResources().getColor(R.color.md_grey_800));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the back key and returning true keeps the default key handling from reaching
        // onBackPressed, so the prompt or exit runs only once per press.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (hasChanges() || addMore) { showSubmitPrompt(); }
            else {
                super.onBackPressed();
                overridePendingTransition(R.anim.stay_300, R.anim.move_to_bottom);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        if (hasChanges() || addMore) { showSubmitPrompt(); }
        else {
            super.onBackPressed();
            overridePendingTransition(R.anim.stay_300, R.anim.move_to_bottom);
        }
    }

    /**
     * Asks in a dialog whether to submit before leaving. Submit opens the submit screen without
     * finishing this one; the other button finishes and leaves the records unsubmitted.
     */
    private void showSubmitPrompt() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.symptom_require_exit, getRecords().size()));
        builder.setPositiveButton(R.string.symptom_submit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(BodySelectActivity.this, SymptomSubmitActivity.class));
            }
        });
        builder.setNegativeButton(R.string.main_exit_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.show();
    }

    /**
     * Every exit path, including the dialog's cancel button, ends here and gets the slide-down
     * animation.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.stay_300, R.anim.move_to_bottom);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // getDate must return text with the year in characters 0 to 3, the month in 5 and 6 and
        // the day in 8 and 9. The month is lowered by one because Calendar months start at zero,
        // so "03" becomes 2.
        int year = Integer.valueOf(getDate().substring(0, 4));
        int month = Integer.valueOf(getDate().substring(5, 7)) - 1;
        int day = Integer.valueOf(getDate().substring(8, 10));
        showDatePicker(dateButton, year, month, day);

        dateButton.setText(getDate());
        timesButton.setText(getTimeIndexText());

        // Highlights are rebuilt from scratch each resume, because records may have been added or
        // removed in the symptom screens opened from here.
        headView.setActivated(false);
        bodyView.setActivated(false);
        handsView.setActivated(false);
        legsView.setActivated(false);
        backView.setActivated(false);

        // Any matching record lights its figure area; several records for one area just set it
        // again. getBodyPart must not return null, since a switch on a null String throws, and
        // codes not listed below light nothing.
        for (SymptomRecord record : getRecords()) {
            String bodyPart = record.getBodyPart();

            switch (bodyPart) {
                case "HEAD":
                case "EYES":
                case "EARS":
                case "NOSE":
                case "MOUTH":
                case "THROAT":
                case "FRONTNECK":
                case "BACKNECK":
                    headView.setActivated(true);
                    break;

                case "CHEST":
                case "HEART":
                case "BELLY":
                case "WAIST":
                case "DEFECATION":
                    bodyView.setActivated(true);
                    break;

                case "BACK":
                    backView.setActivated(true);
                    break;

                case "SHOULDER":
                case "UPARM":
                case "ELBOW":
                case "FRONTARM":
                case "HANDS":
                    handsView.setActivated(true);
                    break;

                case "HIP":
                case "THIGH":
                case "KNEES":
                case "CALF":
                case "FEET":
                    legsView.setActivated(true);
                    break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        // "BACK" has no sub-area screen and opens its symptom list directly with code 14; every
        // other tag opens BodySelect2Activity with the tapped view so it can refine the area.
        String tag = view.getTag().toString();
        if (tag.equals("BACK")) {
            openSymptoms(14);
        } else {
            BodySelect2Activity.start(this, view, tag);
        }
    }

    /**
     * The argument is a body part code for Body.getBodyPartByCode, such as 1 for mood, 2 for no
     * specific area and 14 for back. It opens SymptomActivity for that part.
     */
    private void openSymptoms(int bodyPartCode) {
        Intent intent = new Intent(BodySelectActivity.this, SymptomActivity.class);
        intent.putExtra("BODYPART", Body.getBodyPartByCode(bodyPartCode));
        startActivity(intent);
    }
}
