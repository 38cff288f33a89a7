/*
 * Renders one questionnaire summary in one of three layouts chosen by its type. init inflates the
 * layout once and caches its views. setData writes the shared title and answer, then shows the
 * views for type 1, type 2 or type 3. Type 1 shows a description plus one row per answer. Type 2
 * shows a sentence with the first answer's term inlined in color, plus its percentage. Type 3 is
 * like type 1 but hides the answer section and shows a type label. A summary with another type, or
 * without the answers its branch needs, changes only the title and answer text and leaves the
 * previous layout showing.
 */
package com.ralsavik.tcm.views;

import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralsavik.tcm.R;
import com.ralsavik.tcmmodule.models.task.QuestionnaireSummary;

public class FunFactView extends LinearLayout {
    /**
     * Kept for building the per-answer row views in setData.
     */
    private Context context;
    private TextView titleView = null;
    private TextView describeType1View = null;
    private TextView myAnswerView = null;
    private LinearLayout termsLayout = null;
    private LinearLayout answerLayout = null;
    private LinearLayout termsLayoutType2 = null;
    private TextView describeType2View = null;
    private TextView termType2View = null;
    private LinearLayout layoutType3 = null;
    private TextView myTypeView = null;

    public FunFactView(Context context) {
        super(context);
        init(context);
    }

    public FunFactView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FunFactView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public FunFactView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        inflate(context, R.layout.fun_fact, this);
        titleView = (TextView) findViewById(R.id.fun_fact_title);
        describeType1View = (TextView) findViewById(R.id.fun_fact_describe_type1);
        myAnswerView = (TextView) findViewById(R.id.fun_fact_my_answer);
        termsLayout = (LinearLayout) findViewById(R.id.terms_layout);
        answerLayout = (LinearLayout)findViewById(R.id.fun_fact_answer_layout);
        termsLayoutType2 = (LinearLayout) findViewById(R.id.terms_layout_type2);
        describeType2View = (TextView) findViewById(R.id.fun_fact_describe_type2);
        termType2View = (TextView) findViewById(R.id.fun_fact_term_type2);
        layoutType3 = (LinearLayout) findViewById(R.id.fun_fact_layout_type3);
        myTypeView = (TextView) findViewById(R.id.fun_fact_my_type);
    }

    public void setData(QuestionnaireSummary data) {
        // A null summary leaves every view as it was.
        if (data == null) {
            return;
        }
        titleView.setText(data.part1);
        myAnswerView.setText(data.myAnswer);
        // Each branch shows the views it uses, so one hidden by an earlier call with another type
        // comes back.
        if (data.type == 1 && data.answers != null) {
            termsLayoutType2.setVisibility(GONE);
            layoutType3.setVisibility(GONE);
            describeType1View.setVisibility(VISIBLE);
            answerLayout.setVisibility(VISIBLE);
            describeType1View.setText(data.part2);
            // Old rows are cleared and describeType1View is added back first, so it heads the list
            // above the new rows on every call.
            termsLayout.removeAllViews();
            termsLayout.addView(describeType1View);
            for (QuestionnaireSummary.AnswerStatistics term : data.answers) {
                FunFactType1View termView = new FunFactType1View(context);
                termView.setData(term);
                termsLayout.addView(termView);
            }
        } else if (data.type == 2 && data.answers != null && data.answers.length > 0) {
            describeType1View.setVisibility(GONE);
            layoutType3.setVisibility(GONE);
            termsLayoutType2.setVisibility(VISIBLE);
            answerLayout.setVisibility(VISIBLE);
            String part2 = data.part2;
            String characters = data.answers[0].term;
            String str = "<font color='#3FC8A5'>" + characters + "</font>";

            // Every "<answer>" placeholder gets the colored term. For example, "Most chose
            // <answer>" with term "A" becomes "Most chose <font color='#3FC8A5'>A</font>" before
            // Html.fromHtml styles it.
            part2 = part2.replace("<answer>", str);


            describeType2View.setText(Html.fromHtml(part2));
            String percent = String.valueOf(data.answers[0].percent);
            // Only the number is set here, without a percent sign.
            termType2View.setText(percent);
        } else if (data.type == 3 && data.answers != null) {
            termsLayoutType2.setVisibility(GONE);
            // Unlike type 1, the answer section is hidden, and the same answer text is shown in
            // myTypeView instead.
            answerLayout.setVisibility(GONE);
            layoutType3.setVisibility(VISIBLE);
            describeType1View.setVisibility(VISIBLE);
            describeType1View.setText(data.part2);
            myTypeView.setText(data.myAnswer);
            termsLayout.removeAllViews();
            termsLayout.addView(describeType1View);
            for (QuestionnaireSummary.AnswerStatistics term : data.answers) {
                FunFactType1View termView = new FunFactType1View(context);
                termView.setData(term);
                termsLayout.addView(termView);
            }
        }
    }
}
