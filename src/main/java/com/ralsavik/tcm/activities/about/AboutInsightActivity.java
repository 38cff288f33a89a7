/*
 * Shows a menu of three entries that each open another about screen, plus a toolbar back button
 * that closes this one. The activity is its own click listener for all four views and routes each
 * click by the clicked view's id. The sleep and relax entries open AboutStatsSleepActivity and
 * AboutBodyStateActivity, the same screens the stats menu opens.
 */
package com.ralsavik.tcm.activities.about;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.BaseActivity;

public class AboutInsightActivity extends BaseActivity implements View.OnClickListener{

   @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       // The layout must be set before any findViewById call, or the lookups below return null and
       // setOnClickListener throws.
       setContentView(R.layout.activity_about_insight);

       TextView titleTextView = ((TextView)findViewById(R.id.toolbar_title));
       titleTextView.setText(getText(R.string.about_insight_title));

       View backButton = findViewById(R.id.toolbar_back);
       backButton.setOnClickListener(this);

       View restingButton  = findViewById(R.id.about_insight_resting);
       restingButton.setOnClickListener(this);
       View sleepButton  = findViewById(R.id.about_insight_sleep);
       sleepButton.setOnClickListener(this);
       View relaxButton  = findViewById(R.id.about_insight_relax);
       relaxButton.setOnClickListener(this);
   }

    @Override
    public void onClick(View v) {
        // Ids that are not listed fall to the empty default, so a click on any other view does
        // nothing.
        switch(v.getId()){
            case R.id.toolbar_back:
                finish();
                break;
            case R.id.about_insight_resting:
                startActivity(new Intent(this, AboutInsightRestingActivity.class));
                break;
            case R.id.about_insight_sleep:
                startActivity(new Intent(this, AboutStatsSleepActivity.class));
                break;
            case R.id.about_insight_relax:
                startActivity(new Intent(this, AboutBodyStateActivity.class));
                break;
            default:
                break;
        }
    }
}
