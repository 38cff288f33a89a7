/*
 * Second how-to step: it plays a looping animation, offers a light-code help dialog and starts
 * How3Activity for a result. The steps from here on share one contract. Back returns code 100, so
 * only the current step closes. A RESULT_OK or RESULT_CANCELED coming back from the next step is
 * copied and this step finishes too, which unwinds the chain to How1Activity.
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

public class How2Activity extends BaseActivity {
	private LottieAnimationView animationView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_how_2);

		ImageView backButton = (ImageView)findViewById(R.id.how2_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 100 is neither RESULT_OK nor RESULT_CANCELED, so How1Activity ignores it and
				// stays visible.
				How2Activity.this.setResult(100);
				How2Activity.this.finish();
			}
		});

		animationView = (LottieAnimationView) findViewById(R.id.animation_view);
		animationView.setAnimation("step1.json");
		animationView.loop(true);
		animationView.playAnimation();

		Button nextButton = (Button)findViewById(R.id.how2_next);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openHow3();
			}
		} );

		TextView lightButton = (TextView)findViewById(R.id.how2_light);
		lightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new fragment is created for each tap and shown under the tag "lightCode".
				LightCodeDialogFragment fragment = new LightCodeDialogFragment();
				fragment.show(How2Activity.this.getSupportFragmentManager(), "lightCode");
			}
		});
	}

	private void openHow3() {
		Intent intent = new Intent(this, How3Activity.class);
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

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
		// Restarts the animation that onPause cancelled.
		animationView.playAnimation();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops the looping animation while the screen is not in the foreground.
		animationView.cancelAnimation();
	}

	@Override
	public void onBackPressed() {
		setResult(100);
		finish();
	}
}
