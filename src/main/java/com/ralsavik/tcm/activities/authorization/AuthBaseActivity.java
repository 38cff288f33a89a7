package com.ralsavik.tcm.activities.authorization;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;

import com.ralsavik.at202.model.KeyValue;
import com.ralsavik.tcm.MainActivity;
import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.profile.AgreementActivity;
import com.ralsavik.tcm.activities.profile.BasicProfileActivity;
import com.ralsavik.tcm.util.UiUtils;
import com.ralsavik.tcmmodule.managers.AccountHelper;
import com.ralsavik.tcmmodule.models.SharePreference;

/**
 * Base of the sign-up and password screens: the form/progress switch, the field error styling,
 * the action bar, the country codes and the routing once an account step is done.
 */
public abstract class AuthBaseActivity extends AppCompatActivity {

    /** The scrolling root of the form; subclasses assign it after setContentView. */
    protected ScrollView scrollView;
    /** The progress indicator (subclasses assign R.id.task_progress here). */
    protected View busyView;
    /** The form hidden while a request runs. */
    protected View formView;
    /**
     * Set when the user has acted (submit, back); a pending scroll of the form is then skipped.
     * Touching a field clears it again.
     */
    protected boolean paused = false;
    /** The country codes of the spinner, key = code, value = name. */
    protected KeyValue[] devices;

    /**
     * For the form fields: after a touch the form is scrolled to its bottom, once the soft keyboard
     * has had time to open, so the field and the submit button stay visible.
     */
    protected View.OnTouchListener focusScrollListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                paused = false;
                if (scrollView != null) {
                    scrollView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!paused) {
                                scrollView.scrollTo(0, scrollView.getBottom());
                            }
                        }
                    }, 300);
                }
            }
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        devices = UiUtils.getCountryCodes(this);
    }

    /**
     * show true shows busyView (the progress) and hides formView (the form); false the reverse.
     * animate fades the two views instead of switching them at once.
     */
    protected void showLoading(boolean show, boolean animate) {
        switchViews(busyView, formView, show, animate);
    }

    void switchViews(View progress, View form, boolean show, boolean animate) {
        setShown(progress, show, animate);
        setShown(form, !show, animate);
    }

    private void setShown(final View view, final boolean shown, boolean animate) {
        // A screen that never assigned the view has nothing to switch.
        if (view == null) {
            return;
        }
        view.animate().cancel();
        if (animate) {
            view.setVisibility(View.VISIBLE);
            view.animate().setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
                    .alpha(shown ? 1f : 0f)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            view.setVisibility(shown ? View.VISIBLE : View.GONE);
                        }
                    });
        } else {
            view.setAlpha(1f);
            view.setVisibility(shown ? View.VISIBLE : View.GONE);
        }
    }

    /** Shows the message as the field's error (the error icon and popup). */
    protected void showEditTextError(EditText field, int messageId) {
        field.setError(getString(messageId));
    }

    /** Clears the error styling of the field: plain background, no error icon. */
    protected void resetEditTextStyle(EditText field) {
        field.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.edittext_background_color));
        field.setCompoundDrawables(null, null, null, null);
    }

    /** Removes the field's error message and its styling. */
    protected void clearEditTextError(EditText field) {
        field.setError(null);
        resetEditTextStyle(field);
    }

    /**
     * Title, home-as-up icon (0 keeps the theme's) and whether the home button is shown; the
     * screens handle android.R.id.home themselves.
     */
    protected void setLoginActionBar(int titleId, int homeIconId, boolean showHome) {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(titleId);
        actionBar.setDisplayHomeAsUpEnabled(showHome);
        if (homeIconId != 0) {
            actionBar.setHomeAsUpIndicator(homeIconId);
        }
    }

    /** The same action bar set-up, used by the change-password and change-phone screens. */
    protected void setActionBarTitle(int titleId, int homeIconId, boolean showHome) {
        setLoginActionBar(titleId, homeIconId, showHome);
    }

    /**
     * Opens the next screen the account still needs, in the order StartActivity checks: password,
     * basic profile, agreement, then the main screen (with the log-in sync). The authorization
     * screens are cleared from the task. phoneNo goes to PasswordActivity.
     */
    protected void routeByAccountState(String phoneNo) {
        Context context = getApplicationContext();
        Intent intent = new Intent();
        if (!SharePreference.getPasswordSet(context)) {
            intent.setClass(this, PasswordActivity.class);
            intent.putExtra("PhoneNo", phoneNo);
        } else if (!AccountHelper.hasProfile(context)) {
            intent.setClass(this, BasicProfileActivity.class);
        } else if (SharePreference.getAgreementStatus(context) == -1) {
            intent.setClass(this, AgreementActivity.class);
            intent.putExtra("START_TO_AGREE", true);
        } else {
            MainActivity.launchWithLoginSync(this);
            finish();
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
