/*
 * Shows the activity_about_xresearch layout with a view that opens XresearchSiteActivity and a
 * close image that finishes this screen.
 */
package com.ralsavik.tcm.activities.about;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.BaseActivity;

public class AboutXresearchActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_xresearch);
		
		// Starts the site screen above this one, which stays in the back stack, so leaving the
		// site returns here.
		findViewById(R.id.about_xresearch_web).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(AboutXresearchActivity.this, XresearchSiteActivity.class));
			}
		});

		// Closing finishes this activity with no transition override.
		ImageView close = (ImageView) findViewById(R.id.about_xresearch_back);
		close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

	}
}
