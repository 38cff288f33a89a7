/*
 * Shows a full-screen dialog with an animated light hint, opened from How2Activity's light link.
 * The hint animation is attached to the image while the dialog is built. It starts when the dialog
 * is shown and is cancelled when the dialog is dismissed, so it runs only while the dialog is
 * visible. The close button dismisses the dialog.
 */
package com.ralsavik.tcm.activities.how;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.ralsavik.analytics.AnalyticsTracker;
import com.ralsavik.tcm.R;

public class LightCodeDialogFragment extends DialogFragment {
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Activity activity = getActivity();

		AnalyticsTracker.trackTcm("VIEW_LIGHTCODE");

		final Dialog dialog = new Dialog(activity, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen);

		// Inflated with a null parent, so the root's XML layout params are not resolved against
		// any container.
		View view = activity.getLayoutInflater().inflate(R.layout.fragment_light, null);

		dialog.setContentView(view);
        // Sets the window's enter and exit animation style before the dialog is shown.
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

		final Animation anim = AnimationUtils.loadAnimation(activity,  R.anim.hint_pairing_led);

		view.findViewById(R.id.fragment_light_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});

		ImageView image = view.findViewById(R.id.light_hint);
		// setAnimation only attaches the animation to the image; the show listener starts it.
		image.setAnimation(anim);

		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				anim.start();
			}
		});

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				anim.cancel();
			}
		});

		return dialog;
	}

}
