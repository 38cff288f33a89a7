/*
 * Web page activity that loads the news URL resource and marks news as read through UpdateTimeTask
 * on every start.
 */
package com.ralsavik.tcm;

import com.ralsavik.tcm.activities.BaseWebActivity;
import com.ralsavik.tcm.util.UpdateTimeTask;

public class WebNewsActivity extends BaseWebActivity {
    @Override
    protected void onStart() {
        super.onStart();
        UpdateTimeTask.markNewsRead(this);
    }

    @Override
    protected String getPageUrl() {
        return getString(R.string.news_url);
    }
}
