/*
 * Collects an account value and a receiver name for a lottery prize, validates them, and uploads
 * them to the lottery server. onCreate wires both inputs, pre-fills them from
 * PrizeCatalog.getShippingInfo, and opens the review dialog at once when both stored values are
 * non-empty. The confirm button either marks empty fields in orange or opens the same review
 * dialog. That dialog's confirm button reads the current account and token and enqueues the
 * upload. UploadCallback finishes the work asynchronously: on success it stores the values through
 * AccountHelper and closes with RESULT_OK, and on failure it shows a message in the error text.
 */
package com.ralsavik.tcm.activities.lottery;

import android.accounts.Account;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.lottery.utils.PrizeCatalog;
import com.ralsavik.tcm.util.ConfirmListener;
import com.ralsavik.tcm.util.ErrorDialog;
import com.ralsavik.tcm.util.UiUtils;
import com.ralsavik.tcmmodule.managers.AccountHelper;
import com.ralsavik.tcmmodule.models.userprofile.ShippingInfo;
import com.ralsavik.tcmmodule.network.LotteryApiCallback;
import com.ralsavik.tcmmodule.network.ServerApiLottery;
import com.ralsavik.tcmmodule.network.models.ResponseBasic;

public class LotteryShippingActivity extends AppCompatActivity {
    /**
     * Shared error line. It starts hidden and is shown by validation, by the account and token
     * checks and by server failures. Typing in either field or a successful upload hides it again.
     */
    private TextView errorText;

    private TextView accountLabel;
    private EditText accountInput;

    private TextView nameLabel;
    private EditText nameInput;

    private Button confirmButton;
    private TextView fillLaterText;

    /**
     * Kept in a field so that its own confirm listener can dismiss it.
     */
    private ErrorDialog reminderDialog;

    /**
     * Applies the entry animation and, when the portrait_only boolean resource is true, locks the
     * screen to sensor portrait. onCreate runs it before setContentView.
     */
    private void applyTransitionAndOrientation() {
        overridePendingTransition(R.anim.move_from_right2, R.anim.move_to_left2);

        final boolean isMultiScreen = getResources().getBoolean(R.bool.portrait_only);
        if (isMultiScreen)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceStats) {
        super.onCreate(savedInstanceStats);

        applyTransitionAndOrientation();

        setContentView(R.layout.activity_lottery_shipping);

        // The back arrow cancels: the caller gets RESULT_CANCELED, and the overridden finish plays
        // the reverse slide.
        ImageView backButton = (ImageView) findViewById(R.id.lottery_shipping_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        errorText = (TextView) findViewById(R.id.lottery_shipping_error);
        errorText.setVisibility(View.GONE);

        accountLabel = (TextView) findViewById(R.id.lottery_alipay_account_text);
        accountInput = (EditText) findViewById(R.id.lottery_alipay_account);
        // Both fields start with the green highlight. The text watchers below return a field to
        // green once it holds text.
        setFieldHighlight(accountLabel, accountInput, getResources().getColor(R.color.light_sea_green));
        accountInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Moves focus to the name field on the keyboard's Next action or on a hardware
                // Enter key-down. Returning true consumes the event so the default handling does
                // not run; any other action returns false.
                if(actionId == EditorInfo.IME_ACTION_NEXT || keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    nameInput.requestFocus();
                    return true;
                }
                return false;
            }
        });
        accountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Do nothing
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Clearing a field to empty does not turn it orange; only the confirm button does
                // that. Typing any character hides the shared error line, even if the other field
                // is still empty.
                if(charSequence.length() != 0) {
                    setFieldHighlight(accountLabel, accountInput, getResources().getColor(R.color.light_sea_green));
                    errorText.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Do nothing
            }
        });

        nameLabel = (TextView) findViewById(R.id.lottery_alipay_name_text);
        nameInput = (EditText) findViewById(R.id.lottery_alipay_name);
        setFieldHighlight(nameLabel, nameInput, getResources().getColor(R.color.light_sea_green));
        nameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Done or Enter on the last field drops focus and hides the soft keyboard instead
                // of moving on.
                if(actionId == EditorInfo.IME_ACTION_DONE || keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    nameInput.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Do nothing
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if(charSequence.length() != 0) {
                    setFieldHighlight(nameLabel, nameInput, getResources().getColor(R.color.light_sea_green));
                    errorText.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Do nothing
            }
        });

        // Pre-fill: the stored name goes to the name field and the stored address goes to the
        // account field, and either may be filled alone. When both are present, the review dialog
        // opens straight away so the user can resubmit or edit.
        ShippingInfo info = PrizeCatalog.getShippingInfo(this);
        if (info != null) {
            if (!info.name.equals(""))
                nameInput.setText(info.name);

            if (!info.address.equals(""))
                accountInput.setText(info.address);

            if (!info.name.equals("") && !info.address.equals(""))
                showAlreadyFilledDialog();
        }

        confirmButton = (Button) findViewById(R.id.lottery_shipping_confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Validation example: an empty account with a filled name shows the error and
                // tints only the account pair orange. Both empty tints both pairs. The final else
                // branch is reached only when the name alone is empty.
                if(accountInput.getText().toString().equals("") || nameInput.getText().toString().equals("")) {

                    errorText.setVisibility(View.VISIBLE);

                    if(accountInput.getText().toString().equals("") && nameInput.getText().toString().equals("")) {
                        setFieldHighlight(accountLabel, accountInput, getResources().getColor(R.color.warm_orange_color));
                        setFieldHighlight(nameLabel, nameInput, getResources().getColor(R.color.warm_orange_color));
                    } else if(accountInput.getText().toString().equals("")) {
                        setFieldHighlight(accountLabel, accountInput, getResources().getColor(R.color.warm_orange_color));
                    } else {
                        setFieldHighlight(nameLabel, nameInput, getResources().getColor(R.color.warm_orange_color));
                    }

                } else {
                    // With both fields filled, nothing is sent yet; the review dialog asks the
                    // user to confirm first.
                    showAlreadyFilledDialog();
                }
            }
        });

        // Skipping entry goes through a reminder dialog that ends the screen with RESULT_OK
        // without uploading anything.
        fillLaterText = (TextView) findViewById(R.id.lottery_shipping_fill_out_later);
        fillLaterText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showReminderDialog();
            }
        });
    }

    /**
     * Overridden so that closing through finish plays the reverse of the entry animation after the
     * activity is finished.
     */
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.move_from_left2, R.anim.move_to_right2);
    }

    /**
     * Tints a label's text and its input's background with one color. SRC_ATOP keeps the
     * drawable's shape and paints its visible pixels in the color. The background is set back on
     * the view, using setBackgroundDrawable on API 16 and below.
     */
    private void setFieldHighlight(TextView label, EditText input, int color) {
        label.setTextColor(color);
        Drawable background = input.getBackground();
        background.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            input.setBackground(background);
        } else {
            input.setBackgroundDrawable(background);
        }
    }

    /**
     * Builds a non-cancelable review dialog that shows the current field contents. The user leaves
     * it only through Confirm, which submits, or Edit, which just closes it.
     */
    private void showAlreadyFilledDialog() {
        final Dialog dialog = new Dialog(LotteryShippingActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_lottery_already_filled);

        Window window = dialog.getWindow();
        window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);

        TextView userName = (TextView) dialog.findViewById(R.id.lottery_shipping_info_receiver);
        userName.setText(nameInput.getText().toString());

        TextView address = (TextView) dialog.findViewById(R.id.lottery_shipping_info_address);
        address.setText(accountInput.getText().toString());

        Button btnConfirm = (Button) dialog.findViewById(R.id.btn_confirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String name = nameInput.getText().toString();
                String address = accountInput.getText().toString();

                // Both the account and the auth token are required. If either is missing, a fixed
                // message is written to the error line and the method returns with the dialog
                // still open.
                Account account = AccountHelper.getCurrentAccount(getApplication());
                if (account == null) {
                    errorText.setText("No account");
                    errorText.setVisibility(View.VISIBLE);
                    return;
                }

                String token = AccountHelper.getAuthToken(getApplication());
                if (token == null) {
                    errorText.setText("Miss token");
                    errorText.setVisibility(View.VISIBLE);
                    return;
                }

                // The same four values, the last two empty, are sent to the server and handed to
                // UploadCallback. The callback rebuilds the ShippingInfo from them for local
                // storage only after the server reports success.
                final String[] values = { name, address, "", "" };
                new ServerApiLottery(token).uploadShippingInfo(account.name, new ShippingInfo(name, address, "", ""))
                .enqueue(new UploadCallback(values));

                // The dialog closes as soon as the request is queued. The outcome shows up later
                // on this activity's views through UploadCallback.
                dialog.dismiss();
            }
        });

        Button btnBack = (Button) dialog.findViewById(R.id.btn_edit);
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Confirming the reminder sets RESULT_OK, finishes the activity and dismisses the dialog;
     * nothing is uploaded or stored on this path.
     */
    private void showReminderDialog() {
        reminderDialog = new ErrorDialog(this,
                getString(R.string.lottery_info_reminder_title), getString(R.string.lottery_info_reminder_text));

        reminderDialog.setButtonText(getString(R.string.permission_got_it));
        reminderDialog.setOnClickListener(new ConfirmListener() {
            @Override
            public void onConfirm() {
                setResult(RESULT_OK);
                finish();
                UiUtils.slideOutTransition(LotteryShippingActivity.this);
                reminderDialog.dismiss();
            }
        });
        reminderDialog.setIconResource(R.drawable.ic_error_edit);
        reminderDialog.show();
    }

    /**
     * Receives the upload result for one submission. It holds the four values as sent: name,
     * address, then two empty strings.
     */
    private class UploadCallback extends LotteryApiCallback<ResponseBasic> {
        private String[] values;

        private UploadCallback(String[] values) {
            this.values = values;
        }

        @Override
        public void requestSuccess(ResponseBasic o) {
            errorText.setVisibility(View.GONE);

            ShippingInfo info_new = new ShippingInfo(values[0], values[1], values[2], values[3]);
            // Saves the values as JSON and sets the changed flag before closing with RESULT_OK.
            AccountHelper.setShippingInfo(LotteryShippingActivity.this, info_new.toJsonStr());
            AccountHelper.setShippingInfoChanged(LotteryShippingActivity.this, true);

            setResult(RESULT_OK);
            finish();
            UiUtils.slideOutTransition(LotteryShippingActivity.this);
        }

        @Override
        public void showErrorMsg(int code) {
            // A code of -1 shows the localized server-exception message. Any other code is shown
            // raw; for example, 500 becomes "Error: 500".
            if (code == -1) {
                errorText.setVisibility(View.VISIBLE);
                errorText.setText(R.string.msg_server_exception);
            } else {
                errorText.setVisibility(View.VISIBLE);
                errorText.setText("Error: " + code);
            }
        }
    }
}
