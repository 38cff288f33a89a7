/*
 * Web page screen that gives BaseWebActivity its address from the about_tcm_website string
 * resource.
 */
package com.ralsavik.tcm.activities.more;

import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.BaseWebActivity;

public class TcmSiteActivity extends BaseWebActivity {
    @Override
    protected String getPageUrl() {
        return getString(R.string.about_tcm_website);
    }
}
