/*
 * A BodySelectView for the belly: each constructor sets the view tag to "BELLY" once the
 * superclass constructor returns, and getResourceId supplies the belly drawable.
 */
package com.ralsavik.tcm.activities.observation.views.body;

import android.content.Context;
import android.util.AttributeSet;

import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.observation.views.BodySelectView;

/**
 *
 * 功能: belly
 *
 */
public class BodySelect2Belly extends BodySelectView {
	
	public BodySelect2Belly(Context context) {
		super(context);
		applyTag(); 
	}
	
	public BodySelect2Belly(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyTag(); 
	}
	
	public BodySelect2Belly(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyTag(); 
	}
	
	protected void applyTag() {
		// The same string is used as the tag in all three constructors.
		this.setTag("BELLY");
	}


	@Override
	protected int getResourceId() {
		return R.drawable.ic_symptom_body_belly;	
	}

}
