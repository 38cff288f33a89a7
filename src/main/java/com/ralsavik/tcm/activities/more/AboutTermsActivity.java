/*
 * Web screen whose page address is the about_terms_website string, returned from getPageUrl.
 */
package com.ralsavik.tcm.activities.more;

import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.BaseWebActivity;

public class AboutTermsActivity extends BaseWebActivity {

    @Override
    protected String getPageUrl() {
        return getString(R.string.about_terms_website);
    }

}
