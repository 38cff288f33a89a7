/*
 * Fourth how-to step, with the same shape as the previous two. It loops its own animation, starts
 * How5Activity for a result on next, and returns 100 on back so the user moves one step back. The
 * later link, and a RESULT_OK or RESULT_CANCELED arriving from How5Activity, finish this step with
 * that code so the earlier steps close in turn.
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

public class How4Activity extends BaseActivity {

	private LottieAnimationView animationView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_how_4);

		ImageView backButton = (ImageView)findViewById(R.id.how4_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				How4Activity.this.setResult(100);
				How4Activity.this.finish();
			}
		});

		animationView = (LottieAnimationView) findViewById(R.id.animation_view);
		animationView.setAnimation("step3.json");
		animationView.loop(true);
		animationView.playAnimation();

		Button nextButton = (Button)findViewById(R.id.how4_next);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openHow5();
			}
		} );

		TextView calibrateButton = (TextView)findViewById(R.id.how4_later);
		calibrateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ends the whole sequence, because each earlier step sees RESULT_CANCELED and
				// finishes as well.
				How4Activity.this.setResult(RESULT_CANCELED);
				How4Activity.this.finish();
			}
		});

	}

	private void openHow5() {
		Intent intent = new Intent(this, How5Activity.class);
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 1 matches the one used in openHow5.
		if(requestCode == 1) {
			if(resultCode == RESULT_CANCELED || resultCode == RESULT_OK) {
				setResult(resultCode);
				finish();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Restarts the looping animation that onPause cancelled.
		animationView.playAnimation();
	}

	@Override
	protected void onPause() {
		super.onPause();
		animationView.cancelAnimation();
	}

	@Override
	public void onBackPressed() {
		// System back behaves like the back button, so only this step closes.
		setResult(100);
		finish();
	}

}
