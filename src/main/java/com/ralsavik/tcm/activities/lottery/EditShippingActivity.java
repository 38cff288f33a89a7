/*
 * Lets the user edit the receiver name and address for prize shipping, prefilled from
 * PrizeCatalog.getShippingInfo. Tapping save checks for a signed-in account and an auth token,
 * then uploads the values through ServerApiLottery. Only after the server accepts them are they
 * stored locally, flagged as changed, and the screen finished with RESULT_OK. The back image
 * finishes with RESULT_CANCELED, and any failure is shown in the inline error text while the
 * screen stays open.
 */
package com.ralsavik.tcm.activities.lottery;

import android.accounts.Account;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.lottery.utils.PrizeCatalog;
import com.ralsavik.tcm.util.UiUtils;
import com.ralsavik.tcmmodule.managers.AccountHelper;
import com.ralsavik.tcmmodule.models.userprofile.ShippingInfo;
import com.ralsavik.tcmmodule.network.LotteryApiCallback;
import com.ralsavik.tcmmodule.network.ServerApiLottery;
import com.ralsavik.tcmmodule.network.models.ResponseBasic;

public class EditShippingActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Taken from the INDEX extra, 0 when absent.
     */
    private int itemIndex = 0;
    private EditText receiverInput = null;
    private EditText addressInput = null;
    private TextView errorText = null;

    /**
     * Starts the slide-in transition, and locks to sensor portrait only when the portrait_only
     * boolean resource is true, so configurations that set it false keep free rotation.
     */
    private void applyPortraitLock() {
        UiUtils.slideInTransition(this);
        Resources res = this.getResources();
        if (res.getBoolean(R.bool.portrait_only)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyPortraitLock();

        setContentView(R.layout.activity_edit_shipping);

        receiverInput = (EditText) findViewById(R.id.lottery_shipping_receiver);
        addressInput = (EditText) findViewById(R.id.lottery_shipping_address);
        errorText = (TextView) findViewById(R.id.lottery_shipping_error);

        Intent intent = getIntent();
        itemIndex = intent.getIntExtra("INDEX", 0);

        ShippingInfo shippingInfo = PrizeCatalog.getShippingInfo(this);
        if (shippingInfo != null) {
            // An empty stored name is not copied, which leaves the field as the layout gives it.
            // The address is copied as stored.
            if(!shippingInfo.name.equals("")) {
                receiverInput.setText(shippingInfo.name);
            }
            addressInput.setText(shippingInfo.address);
        }
        // The error line starts hidden and appears only after a failed save.
        errorText.setVisibility(View.GONE);

        TextView save = (TextView) findViewById(R.id.lottery_shipping_save);
        save.setOnClickListener(this);

        ImageView back = (ImageView) findViewById(R.id.lottery_shipping_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditShippingActivity.this.setResult(RESULT_CANCELED);
                EditShippingActivity.this.finish();
            }
        });
        back.setImageResource(R.drawable.bg_close_button_dark);
    }

    @Override
    public void onClick(View v) {
        String receiver = receiverInput.getText().toString();
        String address = addressInput.getText().toString();
        // tel and sid are always sent as empty strings, and only receiver and address come from
        // the form.
        String tel = "", sid = "";

        // Both checks stop before any network call, showing the reason inline and keeping the
        // screen open.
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

        // The submitted values are captured here so the callback stores exactly what was uploaded,
        // even if the fields change while the request is pending.
        final String[] extra = new String[] {receiver, address, tel, sid};
        ServerApiLottery server = new ServerApiLottery(token);
        server.uploadShippingInfo(account.name,
                new ShippingInfo(receiver, address, tel, sid)).enqueue(new ShippingSaveCallback(extra));
    }

    /**
     * Overridden so every way out, including the back image and a successful save, plays the
     * slide-out transition after finishing.
     */
    @Override
    public void finish() {
        super.finish();
        UiUtils.slideOutTransition(this);
    }

    private class ShippingSaveCallback extends LotteryApiCallback<ResponseBasic> {
        private String[] values;

        private ShippingSaveCallback(String[] values) {
            this.values = values;
        }

        @Override
        public void requestSuccess(ResponseBasic response) {
            errorText.setVisibility(View.GONE);

            // The local copy is rebuilt from the captured values in upload order: receiver,
            // address, tel, sid.
            ShippingInfo shippingInfo = new ShippingInfo(values[0], values[1], values[2], values[3]);
            AccountHelper.setShippingInfo(EditShippingActivity.this, shippingInfo.toJsonStr());
            // The changed flag is set together with the saved JSON, so both reflect the same
            // upload.
            AccountHelper.setShippingInfoChanged(EditShippingActivity.this, true);

            setResult(RESULT_OK);
            finish();
        }

        @Override
        public void showErrorMsg(int errorCode) {
            // An error code of -1 gets the generic server-exception message, and any other code is
            // shown as a number, e.g. "Error: 500".
            if (errorCode == -1) {
                errorText.setVisibility(View.VISIBLE);
                errorText.setText(R.string.msg_server_exception);
            } else {
                errorText.setVisibility(View.VISIBLE);
                errorText.setText("Error: " + errorCode);
            }
        }
    }
}
