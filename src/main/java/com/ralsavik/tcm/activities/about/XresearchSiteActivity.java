/*
 * Supplies the page URL that BaseWebActivity asks for through getPageUrl, read from the
 * about_xresearch_website string resource.
 */
package com.ralsavik.tcm.activities.about;

import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.BaseWebActivity;

public class XresearchSiteActivity extends BaseWebActivity {

	@Override
	protected String getPageUrl() {
		return getString(R.string.about_xresearch_website);
	}

	
}
