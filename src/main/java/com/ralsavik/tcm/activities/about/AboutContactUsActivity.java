package com.ralsavik.tcm.activities.about;

import com.ralsavik.tcm.activities.more.SupportActivity;

/**
 * "Contact us" (More tab, and the no-access link of VerifyPhoneActivity) shows the support web
 * page, the app's contact channel.
 */
public class AboutContactUsActivity extends SupportActivity {
}
