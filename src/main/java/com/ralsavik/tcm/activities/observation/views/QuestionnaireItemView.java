/*
 * Builds one journal row for a questionnaire. The title comes from the loaded questionnaire, or is
 * the id in braces when loading returns null. A completedTime of zero marks the questionnaire as
 * not done: both the start text and the whole row open it, and a tag shows whether it is required
 * or optional. Any other value hides the tag, relabels the start text to show the result, and
 * makes both targets open FunFactsActivity with the completion time in seconds.
 */
package com.ralsavik.tcm.activities.observation.views;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralsavik.tcm.QuestionnaireActivity;
import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.tasks.FunFactsActivity;
import com.ralsavik.tcm.util.QuestionnaireInfo;
import com.ralsavik.tcm.util.QuestionnaireLoader;

import java.util.Calendar;

public class QuestionnaireItemView extends LinearLayout {

    public QuestionnaireItemView(final Context context, final String questionnaireId, long completedTime, boolean required) {
        super(context);
        inflate(context, R.layout.journal_questionnaire_item, this);
        TextView titleText = (TextView) findViewById(R.id.journal_questionnaire_title);
        TextView typeText = (TextView) findViewById(R.id.journal_questionnaire_type);
        QuestionnaireInfo questionnaire = QuestionnaireLoader.loadQuestionnaire(context, questionnaireId);
        if (questionnaire == null) {
            Log.d("QuestionnaireItemView", "Unknown questionnaire: " + questionnaireId);
            titleText.setText("{" + questionnaireId + "}");
        } else {
            titleText.setText(questionnaire.part);
        }
        TextView startText = (TextView) findViewById(R.id.journal_questionnaire_start_text);
        // Zero is the only not-done value; any other number, a negative one included, takes the
        // completed branch.
        if (completedTime == 0) {
            startText.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) {
                    QuestionnaireActivity.start(context, questionnaireId);
                }
            });
            // The text and the row get matching listeners so that a tap anywhere on the row does
            // the same thing.
            setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) {
                    QuestionnaireActivity.start(context, questionnaireId);
                }
            });

            if(required) {
                typeText.setText(getResources().getString(R.string.required));
                typeText.setBackgroundColor(ContextCompat.getColor(context, R.color.warm_orange_color));
            }
            else{
                typeText.setText(getResources().getString(R.string.optional));
                typeText.setBackgroundColor(0xFF15B7A7);
            }

        } else {
            Calendar completed = Calendar.getInstance();
            completed.setTimeInMillis(completedTime);
            startText.setText(getResources().getString(R.string.questionnaire_see_result));
            typeText.setVisibility(GONE);
            // The conversion happens once, outside the listeners; a completedTime of 1,234,567,000
            // ms becomes 1234567 seconds, and the int cast keeps the value only while it fits.
            final int completedInSeconds = (int) (completedTime / 1000L);
            startText.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) {
                    FunFactsActivity.launch(context, completedInSeconds);
                }
            });
            setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) {
                    FunFactsActivity.launch(context, completedInSeconds);
                }
            });
        }
    }
}
