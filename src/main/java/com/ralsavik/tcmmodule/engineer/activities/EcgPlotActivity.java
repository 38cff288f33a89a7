/*
 * Shows a live ECG chart fed by UART data that arrives as local broadcasts. While the activity is
 * resumed, a receiver passes each RX byte array to a packet decoder, which is chosen from the
 * device version in the launching intent. The decoder calls back into this activity as both a
 * waveform sink and a range sink. Those callbacks push samples, loss markers, titles and
 * rectangles into the chart view. A freeze flag, toggled by a button, stops new samples reaching
 * the chart without stopping decoding or loss reporting.
 */
package com.ralsavik.tcmmodule.engineer.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralsavik.at202.flash.EcgPacketDecoder;
import com.ralsavik.at202.flash.PacketDecoder;
import com.ralsavik.at202.flash.RangeSink;
import com.ralsavik.at202.flash.SequenceCounter;
import com.ralsavik.at202.flash.WaveformSink;
import com.ralsavik.at202.flash.WavePacketDecoder;
import com.ralsavik.at202.sample.OrientationDetector;
import com.ralsavik.tcmmodule.R;
import com.ralsavik.tcmmodule.engineer.views.EcgRrChartView;
import com.ralsavik.tcmmodule.util.Logger;

import java.util.List;

/**
 * Acts as the decoder's callback target; the triple and range callbacks are empty, so that data is
 * dropped here.
 */
public class EcgPlotActivity extends Activity implements WaveformSink, RangeSink{

    private EcgRrChartView chartView;
    private IntentFilter uartFilter;
    private UartReceiver uartReceiver;
    private TextView debugText, debugText2;
    private Button freezeButton;
    private int deviceVersion;
    private PacketDecoder dataParser;
    private boolean frozen;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ecgplot);
        initViews();

        // A missing extra yields 0, which selects the wave decoder in onResume.
        deviceVersion = getIntent().getIntExtra("DEVICEVER", 0);
        frozen = false;
    }

    private void initViews(){
        chartView = (EcgRrChartView) findViewById(R.id.chart_ecg);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        // The chart takes the full screen width and 70% of the screen height; for a 1080x1920
        // display that is 1080 by 1344 after the int cast truncates.
        int height = (int)(size.y *0.7);

        chartView.setViewSize(width, height );
        chartView.setMargins(40, 160 , 10, 50 ,10, 10);


        chartView.setResolution(1024F);

        chartView.setY_ValueDenominator(128F);

        chartView.setDataRate(500);
        chartView.setValueUnit(0.000048F, "mV");
        chartView.drawValueLabels();

        debugText = (TextView)findViewById(R.id.tv_debug);
        debugText2 = (TextView)findViewById(R.id.tv_debug2);
        freezeButton = (Button)findViewById(R.id.btn_freeze);
        freezeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleFreeze();
            }
        });

        Button zoomIn = (Button)findViewById(R.id.btn_zoomin);
        zoomIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chartView.setZoomScale(2);
            }
        });

        Button zoomOut = (Button)findViewById(R.id.btn_zoomout);
        zoomOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chartView.setZoomScale(0.5F);
            }
        });
    }

    /**
     * Only the flag and the button label change, and the chart keeps what it has already drawn.
     * Samples that arrive while frozen are discarded rather than buffered, so restarting resumes
     * from the live stream.
     */
    private void toggleFreeze(){
        if(!frozen){
            freezeButton.setText("Restart");
        } else {
            freezeButton.setText("Freeze");
        }
        frozen = !frozen;
    }

    @Override
    protected void onResume(){
        super.onResume();
        // The decoder is rebuilt on every resume, so any partial packet state from before the
        // pause is discarded.
        registerUartReceiver();
        // Versions up to 10 get the wave decoder with only the waveform sink; any higher version
        // gets the ECG decoder, which also reports ranges to this activity.
        if(deviceVersion <=10){
            dataParser = new WavePacketDecoder(deviceVersion, (byte)0x05, this);
        } else if(deviceVersion <= 16){
            dataParser = new EcgPacketDecoder(deviceVersion,(byte)0x05, this, this);
        }else{
            dataParser = new EcgPacketDecoder(deviceVersion,(byte)0x05, this, this);
        }
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Paired with the register call in onResume so no broadcasts reach the decoder while
        // paused; the receiver instance is kept and reused.
        unregisterUartReceiver();
    }

    private void initUartFilter(){
        // Built once and reused across resumes.
        if(uartFilter ==null){
            uartFilter = new IntentFilter();
            uartFilter.addAction("no.nordicsemi.android.nrftoolbox.uart.BROADCAST_UART_RX");
            uartFilter.addAction("no.nordicsemi.android.nrftoolbox.uart.BROADCAST_UART_TX");
        }
    }

    private void registerUartReceiver(){
        initUartFilter();
        if(uartReceiver == null) uartReceiver = new UartReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(uartReceiver, uartFilter);
    }

    private void unregisterUartReceiver(){
        LocalBroadcastManager.getInstance(this).unregisterReceiver(uartReceiver);
    }

    @Override
    public void onWaveform(int event, int lost, SequenceCounter counter) {
        // Event 0 reports ECG packet loss and event 1 reports RR loss and marks it on the chart;
        // any other event is ignored.
        switch (event){
            case 0:
                debugText.setText("ECG lost:" + String.valueOf(lost) + ",total:" + String.valueOf(counter.getReceived()) + ",Lost Rate:" + String.format("%.2f", counter.getLossRate()) + "%");
                break;
            case 1:
                debugText2.setText("RR lost:" + String.valueOf(lost) + ",total:" + String.valueOf(counter.getReceived()) + ",Lost Rate:" + String.format("%.2f", counter.getLossRate()) + "%");
                chartView.drawLost(counter.getCurrent());
                break;
            default:
                break;
        }
    }

    @Override
    public void onTriples(int[] first, int[] second, int[] third) {

    }

    @Override
    public void onRange(int start, int value, int level) {

    }

    @Override
    public void onValues(int[] values) {
        // Checked per callback, so decoding and loss reporting continue while frozen.
        if(!frozen){
            chartView.appendSamples(values);
        }
    }

    @Override
    public void onValueList(int[] values, List<Integer> markers) {
        if(!frozen){
            // Markers are added before the values of the same batch are appended.
            chartView.addSamples(markers);
            chartView.appendSamples(values);
        }
    }

    /**
     * Orientation titles and rectangle markers are drawn even while frozen, since neither callback
     * checks the flag.
     */
    @Override
    public void onEvent(OrientationDetector.Orientation event) {
        chartView.drawTitle(event.name());
    }

    @Override
    public void onRect(int x, int y, int width, int height) {
        chartView.drawMarker(x, y, width, height);
    }

    class UartReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent){
            // Only RX payloads are decoded; TX broadcasts carry a string that is just logged.
            if("no.nordicsemi.android.nrftoolbox.uart.BROADCAST_UART_RX".equals(intent.getAction())){
                byte[] data = intent.getByteArrayExtra("no.nordicsemi.android.nrftoolbox.uart.EXTRA_DATA");
                    dataParser.decode(data);


            }
            else if ("no.nordicsemi.android.nrftoolbox.uart.BROADCAST_UART_TX".equals(intent.getAction())) {
                Logger.logDebug(intent.getStringExtra("no.nordicsemi.android.nrftoolbox.uart.EXTRA_DATA"));
            }
        }
    }
}
