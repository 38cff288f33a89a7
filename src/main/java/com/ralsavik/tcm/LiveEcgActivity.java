/*
 * Shows a live ECG trace and heart rate from a bound RtMonitorService while the screen is visible.
 * Raw UART bytes arrive as local broadcasts and pass through UartReceiver into an
 * EcgPacketDecoder. The decoder hands samples back through the WaveformSink callbacks, which
 * append them to the EcgView. A second receiver handles service broadcasts for real-time RR
 * intervals and device-info changes. The started flag, set in onStart and cleared in onStop, lets
 * onServiceBound turn streaming on only when the binding completes while the activity is visible;
 * onStop switches the wave stream off again.
 */
package com.ralsavik.tcm;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ralsavik.at202.flash.DeviceInfo;
import com.ralsavik.at202.flash.EcgPacketDecoder;
import com.ralsavik.at202.flash.PacketDecoder;
import com.ralsavik.at202.flash.RangeSink;
import com.ralsavik.at202.flash.SequenceCounter;
import com.ralsavik.at202.flash.WaveformSink;
import com.ralsavik.at202.nordicble.BleProfileService;
import com.ralsavik.at202.nordicble.BleProfileServiceReadyActivity;
import com.ralsavik.at202.sample.OrientationDetector;
import com.ralsavik.chart.animation.TimeFormatter;
import com.ralsavik.chart.views.EcgView;
import com.ralsavik.chart.views.HeartView;
import com.ralsavik.chart.views.ProgressTextView;
import com.ralsavik.tcm.services.RtMonitorService;
import com.ralsavik.tcm.util.UiUtils;

import java.util.List;
import java.util.UUID;

/**
 * Acts as its own waveform and range sink for the decoder and as the EcgView's recording listener,
 * so decoded data and pause changes land directly on this activity's fields.
 */
public class LiveEcgActivity extends BleProfileServiceReadyActivity<RtMonitorService.ServiceBinder> implements WaveformSink, RangeSink, EcgView.RecordingListener {
    /**
     * Handles the three service actions added to intentFilter in onCreateView; it is registered in
     * onStart and unregistered in onStop.
     */
    private RtRrReceiver rrReceiver;
    private IntentFilter intentFilter;

    /**
     * Null until onServiceBound runs; the toggle listener, onStop and updateDeviceInfo check for
     * null because they can run before the binding arrives.
     */
    private RtMonitorService.ServiceBinder monitorService;

    private UartReceiver uartReceiver;
    /**
     * Built in onCreateView with this activity as both sinks, and fed only from UartReceiver.
     */
    private PacketDecoder dataParser;

    /**
     * True between onStart and onStop; onServiceBound reads it to decide whether to start the RR
     * and wave streams.
     */
    private boolean started = false;

    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_live_ecg);

        this.deviceText = (TextView) findViewById(R.id.live_device);
        this.batteryText = (TextView) findViewById(R.id.live_battery);
        this.heartIcon = (HeartView) findViewById(R.id.live_heart_icon);
        this.heartText = (ProgressTextView) findViewById(R.id.live_heart_text);
        this.ecgView = (EcgView) findViewById(R.id.live_ecg);
        this.ecgView.setListener(this);

        this.shareButton = (Button) findViewById(R.id.live_share);
        // The button stays hidden until the ECG view reports recording, and onPauseChanged
        // shows or hides it after that.
        this.shareButton.setVisibility(View.GONE);
        this.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Names the screenshot by capture time to the second, so shares made in different
                // seconds get different file names.
                String filename = "EcgScreenshot_" + TimeFormatter.format(System.currentTimeMillis(), "yyyyMMdd-HHmmss");
                UiUtils.captureAndShareView(LiveEcgActivity.this, filename, LiveEcgActivity.this.ecgView);
            }
        });

        // The service actions are received on the local broadcast bus only while the activity is
        // started; see registerReceivers.
        this.intentFilter = new IntentFilter();
        intentFilter.addAction("com.kiipo.RtMonitorService.ACTION_CONNECTIONVERIFIED");
        intentFilter.addAction("com.kiipo.RtMonitorService.ACTION_DEVICEINFOREADY");
        intentFilter.addAction("com.kiipo.RtMonitorService.ACTION_REALTIME_RR");

        this.rrReceiver = new RtRrReceiver();
        this.uartReceiver = new UartReceiver();
        // This activity is passed twice, once as the waveform sink and once as the range sink.
        this.dataParser = new EcgPacketDecoder(48, (byte) 0x15, this, this);

        this.modeToggle = (ToggleButton) findViewById(R.id.live_mode);
        // Switching the toggle restarts the wave stream with mode 2 when checked and 1 when not.
        // Before the service is bound the choice is only held by the toggle, and onServiceBound
        // applies it later.
        this.modeToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            if(LiveEcgActivity.this.monitorService!=null){
                LiveEcgActivity.this.monitorService.setWaveStream(true, b?2:1);
            }
            }
        });
    }

    @Override
    protected UUID getServiceUuid() {
        return null;
    }

    @Override
    protected void resetUi() {

    }

    @Override
    protected Class<? extends BleProfileService> getServiceClass() {
        return RtMonitorService.class;
    }

    @Override
    protected void onServiceBound(RtMonitorService.ServiceBinder monitorService) {
        // Device info is shown at once in case the service already has it; streams are switched on
        // here only when the activity is started, using the toggle's current mode.
        this.monitorService = monitorService;
        updateDeviceInfo();
        if(started) {
            monitorService.setRrEnabled(true);
            monitorService.setWaveStream(true, modeToggle.isChecked()?2:1);
        }
    }

    @Override
    protected void onServiceUnbound() {

    }

    @Override
    protected void onStart() {
        super.onStart();
        started = true;
        UiUtils.requestPermissions(this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                },
                new int[]{0,1});
        // Registration follows setting the started flag, and onStop undoes it, so broadcasts only
        // update the views while the screen is visible.
        registerReceivers();
    }

    @Override
    protected void onStop() {
        super.onStop();
        started = false;
        unregisterReceivers();
        if(monitorService!=null){
            // Passing false with mode 0 stops the wave stream while the screen is hidden.
            monitorService.setWaveStream(false, 0);
        }
    }

    private void registerReceivers() {
        // The UART receiver gets its own filter for the single receive action; both registrations
        // are undone together in unregisterReceivers.
        LocalBroadcastManager.getInstance(this).registerReceiver(uartReceiver, new IntentFilter("no.nordicsemi.android.nrftoolbox.uart.BROADCAST_UART_RX"));
        LocalBroadcastManager.getInstance(this).registerReceiver(this.rrReceiver, this.intentFilter);
    }

    private void unregisterReceivers() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.rrReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.uartReceiver);
    }

    @Override
    public void onEvent(OrientationDetector.Orientation orientation) {

    }

    @Override
    public void onPauseChanged(EcgView view, boolean paused) {
        if(!paused) {
            shareButton.setVisibility(View.VISIBLE);
        } else {
            shareButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onValues(int[] values) {
        // Each decoded batch is appended to the trace; the three trailing arguments are always
        // zero here.
        this.ecgView.addSamples(values, 0, 0, 0);
    }

    @Override
    public void onValueList(int[] values, List<Integer> rrIntervals) {
        // The RR list from the decoder is not used; the heart rate comes from the service's RR
        // broadcast instead.
        this.ecgView.addSamples(values, 0, 0, 0);
    }

    @Override
    public void onWaveform(int waveform, int ranges, SequenceCounter counter) {

    }

    @Override
    public void onRect(int ampl, int var, int entropy, int energy) {

    }

    @Override
    public void onRange(int count, int flags, int type) {

    }

    @Override
    public void onTriples(int[] xValues, int[] yValues, int[] zValues) {

    }

    class UartReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The action check repeats the filter, so only receive broadcasts reach the decoder,
            // each carrying one byte array extra.
            if ("no.nordicsemi.android.nrftoolbox.uart.BROADCAST_UART_RX".equals(action)) {
                byte[] deviceResponse = intent.getByteArrayExtra("no.nordicsemi.android.nrftoolbox.uart.EXTRA_DATA");
                dataParser.decode(deviceResponse);
            }
        }
    }

    private class RtRrReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.kiipo.RtMonitorService.ACTION_REALTIME_RR".equals(intent.getAction()))
            {
                // A missing extra reads as 0, which skips the text update but still passes 0 to
                // the heart icon.
                int rrValue = intent.getIntExtra("RTRR", 0);
                if(rrValue!=0) {
                    // RR interval in ms to beats per minute
                    int heartrate = 60000/rrValue;
                    // Worked example: an interval of 800 gives 75 and is shown; 250 gives 240,
                    // outside 30 to 180, so the text shows a dash. A negative interval also fails
                    // the range.
                    if(heartrate<=180 && heartrate>=30) {
                        heartText.attach(null, heartrate);
                    } else {
                        heartText.setText("-");
                    }
                }
                heartIcon.animateTo(rrValue);
            }
            else if("com.kiipo.RtMonitorService.ACTION_DEVICEINFOREADY".equals(intent.getAction())) {
                updateDeviceInfo();
            }
            else if("com.kiipo.RtMonitorService.ACTION_CONNECTIONVERIFIED".equals(intent.getAction())) {
                // A newly verified connection clears the device and battery text until
                // ACTION_DEVICEINFOREADY refills it through updateDeviceInfo.
                deviceText.setText("-");
                batteryText.setText("-");
            }
        }
    }

    /**
     * These view references are looked up in onCreateView and used afterwards by the receivers and
     * the callbacks.
     */
    private HeartView heartIcon = null;
    private ProgressTextView heartText = null;
    private TextView batteryText = null;
    private TextView deviceText = null;
    private EcgView ecgView = null;
    private ToggleButton modeToggle = null;
    private Button shareButton = null;

    private void updateDeviceInfo() {
        // Called from onServiceBound and on the device-info broadcast; it does nothing before
        // binding.
        if(monitorService == null) {
            return;
        }
        DeviceInfo deviceInfo = monitorService.getDeviceInfo();
        if(deviceInfo != null) {
            deviceText.setText(deviceInfo.getDeviceId() + " ver:" +deviceInfo.getVersion());
            int battery = monitorService.getBatteryPercent();
            // A negative battery percent is shown as a dash, and 0 or more gets a percent sign, so
            // 87 becomes 87%.
            batteryText.setText(battery>=0? battery + "%" : "-");
        }
        else {
            deviceText.setText("-");
            batteryText.setText("-");
        }
    }
}
