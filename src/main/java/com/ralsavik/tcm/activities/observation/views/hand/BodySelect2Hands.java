/*
 * A BodySelectView for the hands: each constructor sets the view tag to "HANDS" once the
 * superclass constructor returns, and getResourceId supplies the hands drawable.
 */
package com.ralsavik.tcm.activities.observation.views.hand;

import android.content.Context;
import android.util.AttributeSet;

import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.observation.views.BodySelectView;

/**
 *
 * 功能: hands
 *
 */
public class BodySelect2Hands extends BodySelectView {
	public BodySelect2Hands(Context context) {
		super(context);
		applyTag(); 
	}
	
	public BodySelect2Hands(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyTag(); 
	}
	
	public BodySelect2Hands(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyTag(); 
	}	

	protected void applyTag() {
		// The same string is used as the tag in all three constructors.
		this.setTag("HANDS");		
	}

	@Override
	protected int getResourceId() {
		return R.drawable.ic_symptom_hand_hands;
	}
	

}
