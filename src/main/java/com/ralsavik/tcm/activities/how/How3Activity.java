/*
 * Third how-to step, built like How2Activity. It has a looping animation, a next button that
 * starts How4Activity for a result, and a back action that returns code 100 to close only this
 * step. Its later link, and any OK or CANCELED result from the following steps, end the sequence
 * by finishing with that code, which each earlier step copies and passes on.
 */
package com.ralsavik.tcm.activities.how;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.BaseActivity;

public class How3Activity extends BaseActivity {

	private LottieAnimationView animationView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_how_3);

		ImageView backButton = (ImageView)findViewById(R.id.how3_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				How3Activity.this.setResult(100);
				How3Activity.this.finish();
			}
		});

		animationView = (LottieAnimationView) findViewById(R.id.animation_view);
		animationView.setAnimation("step2.json");
		animationView.loop(true);
		animationView.playAnimation();

		Button nextButton = (Button)findViewById(R.id.how3_next);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openHow4();
			}
		} );

		TextView calibrateButton = (TextView)findViewById(R.id.how3_later);
		calibrateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// RESULT_CANCELED, unlike the 100 sent on back, makes How2Activity and
				// How1Activity close as well.
				How3Activity.this.setResult(RESULT_CANCELED);
				How3Activity.this.finish();
			}
		});

	}

	private void openHow4() {
		Intent intent = new Intent(this, How4Activity.class);
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if(requestCode == 1) {
			// Any other code, such as 100 from How4Activity's back, leaves this step open.
			if(resultCode == RESULT_CANCELED || resultCode == RESULT_OK) {
				setResult(resultCode);
				finish();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with cancelAnimation in onPause, so the loop only runs while the screen is in the
		// foreground.
		animationView.playAnimation();
	}

	@Override
	protected void onPause() {
		super.onPause();
		animationView.cancelAnimation();
	}

	@Override
	public void onBackPressed() {
		setResult(100);
		finish();
	}


}
