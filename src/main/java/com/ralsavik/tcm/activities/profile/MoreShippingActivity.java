/*
 * Shows the receiver name and address from the stored shipping info, and opens
 * EditShippingActivity when either the edit text or the form area is tapped. onResume re-reads the
 * shipping info every time, so changes saved in the editor appear when the user comes back.
 * Opening plays a slide-in transition from setupWindow and closing plays the reverse slide in
 * finish. The screen is locked to portrait when the portrait_only resource is true.
 */
package com.ralsavik.tcm.activities.profile;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.lottery.EditShippingActivity;
import com.ralsavik.tcm.activities.lottery.utils.PrizeCatalog;
import com.ralsavik.tcmmodule.models.userprofile.ShippingInfo;

public class MoreShippingActivity extends AppCompatActivity {

    /**
     * Runs before setContentView in onCreate, so the enter transition and orientation lock apply
     * as the screen opens.
     */
    private void setupWindow() {
        overridePendingTransition(R.anim.move_from_right2, R.anim.move_to_left2);
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    /**
     * Kept as fields so onResume can refill these two texts after each return from the editor.
     */
    private TextView receiverView, addressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupWindow();

        setContentView(R.layout.activity_more_shipping);

        receiverView = (TextView) findViewById(R.id.more_shipping_receiver);
        addressView = (TextView) findViewById(R.id.more_shipping_address);

        TextView edit = (TextView) findViewById(R.id.more_shipping_edit);
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEditShipping();

            }
        });

        LinearLayout form = (LinearLayout) findViewById(R.id.more_shipping_form);
        form.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEditShipping();
            }
        });

        ImageView back = (ImageView) findViewById(R.id.more_shipping_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // RESULT_CANCELED only matters to a caller that started this screen for a result;
                // a plain startActivity caller ignores it.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    private void openEditShipping() {
        Intent intent = new Intent(this, EditShippingActivity.class);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();

        ShippingInfo shippingInfo = PrizeCatalog.getShippingInfo(this);
        // When no shipping info is stored, both texts keep whatever the layout or the last resume
        // put there.
        if (shippingInfo != null) {
            receiverView.setText(shippingInfo.name);
            addressView.setText(shippingInfo.address);
        }
    }

    @Override
    public void finish() {
        // The exit slide is set in finish so that every path through finish gets it, including the
        // back image.
        super.finish();
        overridePendingTransition(R.anim.move_from_left2, R.anim.move_to_right2);
    }

}
