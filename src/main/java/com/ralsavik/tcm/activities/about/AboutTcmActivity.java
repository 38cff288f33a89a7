/*
 * Shows the activity_about_tcm layout with two tappable views. One opens TcmSiteActivity on top of
 * this screen, and the close image finishes this screen.
 */
package com.ralsavik.tcm.activities.about;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.BaseActivity;
import com.ralsavik.tcm.activities.more.TcmSiteActivity;

public class AboutTcmActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_tcm);
		
		// Opening the site adds TcmSiteActivity on top without finishing this activity, so back
		// returns here.
		View aboutTcm = findViewById(R.id.about_tcm_web);
		aboutTcm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(AboutTcmActivity.this, TcmSiteActivity.class));
			}
		});

		// The cast to ImageView adds nothing here, since only setOnClickListener from View is
		// used.
		ImageView close = (ImageView) findViewById(R.id.about_tcm_back);
		close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

	}
}
