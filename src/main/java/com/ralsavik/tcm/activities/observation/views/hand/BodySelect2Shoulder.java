/*
 * A BodySelectView for the shoulder: each constructor sets the view tag to "SHOULDER" once the
 * superclass constructor returns, and getResourceId supplies the shoulder drawable.
 */
package com.ralsavik.tcm.activities.observation.views.hand;

import android.content.Context;
import android.util.AttributeSet;

import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.observation.views.BodySelectView;

/**
 *
 * 功能: shoulder
 *
 */
public class BodySelect2Shoulder extends BodySelectView {
	
	public BodySelect2Shoulder(Context context) {
		super(context);
		applyTag(); 
	}
	
	public BodySelect2Shoulder(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyTag(); 
	}
	
	public BodySelect2Shoulder(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyTag(); 
	}

	protected void applyTag() {
		// The same string is used as the tag in all three constructors.
		this.setTag("SHOULDER");
		
	}

	@Override
	protected int getResourceId() {
		return R.drawable.ic_symptom_hand_shoulder;
	}

}
