/*
 * Shows the terms screen and keeps its accept button disabled until the user has scrolled to the
 * end of the text. Reaching the bottom also recolours the agreement line. Pressing accept asks the
 * AccountManager to add an account of this app's account type, and the AccountManager then takes
 * over the sign-in flow.
 */
package com.ralsavik.tcm.activities.authorization;

import android.accounts.AccountManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralsavik.tcm.R;
import com.ralsavik.tcm.util.UiUtils;

public class TermsAndConditionsActivity extends AuthBaseActivity {
    private Button acceptButton;
    private TextView agreeText;
    private ScrollView scrollView2;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupViews();
    }

    private void setupViews() {
        UiUtils.slideInTransition(this);
        setContentView(R.layout.activity_terms_conditions);
        setLoginActionBar(R.string.title_terms_conditions, R.drawable.bg_close_button_light, true);
        agreeText = (TextView) findViewById(R.id.terms_agree_text);
        acceptButton = (Button) findViewById(R.id.terms_accept_button);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addAccount();
            }
        });
        scrollView2 = (ScrollView) findViewById(R.id.terms_scrollview);
        ViewTreeObserver vto = scrollView2.getViewTreeObserver();
        // Fires on every scroll change but only ever enables the button and never disables it
        // again. Once the end has been reached, scrolling back up keeps accept available.
        vto.addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override public void onScrollChanged() {
                // The end counts as reached when the content's bottom edge fits within the visible
                // window. For example, with a child bottom of 2000, a height of 800 and a scrollY
                // of 1200, the check is 2000 <= 2000, so the button is enabled.
                if (scrollView2 != null && (scrollView2.getChildAt(0).getBottom() <= scrollView2.getHeight() + scrollView2.getScrollY())) {
                    agreeText.setTextColor(getResources().getColor(R.color.light_sea_green));
                    acceptButton.setEnabled(true);
                }
            }
        });
    }

    private void addAccount() {
        AccountManager am = (AccountManager) getSystemService(ACCOUNT_SERVICE);
        // Passing this activity lets the AccountManager launch the authenticator's own intent
        // itself, so no callback or handler is needed here.
        am.addAccount("com.ralsavik.tcm.authaccount", "com.ralsavik.tcm.authtoken", null, null, this, null, null);
    }
}
