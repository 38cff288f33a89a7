/*
 * Web page screen that gives BaseWebActivity its address from the about_support_website string
 * resource.
 */
package com.ralsavik.tcm.activities.more;

import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.BaseWebActivity;

public class SupportActivity extends BaseWebActivity {

  @Override
  protected String getPageUrl() {
    return getString(R.string.about_support_website);
  }
}
