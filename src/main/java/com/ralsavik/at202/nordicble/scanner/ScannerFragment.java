/*
 * Shows a dialog that scans for Bluetooth LE devices for five seconds and lets the user pick one,
 * reporting the choice or a cancellation to the host activity through OnDeviceSelectedListener.
 * newInstance stores an optional service UUID in the arguments, and onCreate reads it along with
 * the Bluetooth adapter. onCreateDialog builds the list and its adapter and starts the first scan.
 * startScan checks coarse location permission first, showing a rationale or requesting it;
 * onRequestPermissionsResult starts the scan once the permission is granted. Batched results flow
 * from the scan callback into DeviceListAdapter, and the scanning flag governs stopScan, the
 * timeout and the shared cancel/scan button.
 */
package com.ralsavik.at202.nordicble.scanner;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.orhanobut.logger.Logger;
import com.ralsavik.at202.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

/**
 * A fragment with a list of found Bluetooth LE devices. Scanned devices are filtered by service UUID.
 */
public class ScannerFragment extends DialogFragment
{
    /**
     * Request code matched in onRequestPermissionsResult to recognise the answer to the location
     * permission request.
     */
    private final static int REQUEST_PERMISSION_REQ_CODE_LOCATION = 23;

    /**
     * Created on the thread that constructs the fragment and used to post the five-second scan
     * timeout.
     */
    private final Handler handler = new Handler();
    private DeviceListAdapter deviceAdapter;
    private BluetoothAdapter bluetoothAdapter;

    private OnDeviceSelectedListener listener;
    private View rationaleView;
    private Button cancelButton;
    /**
     * True between startScan and stopScan. It decides whether the button cancels the dialog or
     * starts a new scan.
     */
    private boolean scanning = false;
    private ParcelUuid uuidFilter;
    /**
     * Filters handed to the scanner. They can be supplied by setScanFilters before a scan;
     * otherwise startScan builds them from uuidFilter.
     */
    private List<ScanFilter> scanFilters;

    private ScanCallback scanCallback = new ScanCallback()
    {
        // Single results are ignored here; because the settings use a report delay, results arrive
        // through onBatchScanResults instead.
        @Override
        public void onScanResult(int callbackType, ScanResult result)
        {
            // do nothing
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results)
        {
            // Every batch goes to the adapter, which merges it into its lists and refreshes the
            // dialog.
            deviceAdapter.updateDevices(results);
        }

        @Override
        public void onScanFailed(int errorCode)
        {
        }
    };

    public static ScannerFragment newInstance(final UUID filterUuid)
    {
        final ScannerFragment fragment = new ScannerFragment();

        final Bundle args = new Bundle();
        // Without a UUID the key is left out, and onCreate then leaves uuidFilter null.
        if (filterUuid != null)
            args.putParcelable("param_uuid", new ParcelUuid(filterUuid));
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(final Context context)
    {
        super.onAttach(context);

        try {
            // The host activity must implement the listener; a failed cast is rethrown with a
            // message that names the context.
            listener = (OnDeviceSelectedListener) context;
        } catch (final ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnDeviceSelectedListener");
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        // Relies on the arguments Bundle that newInstance always sets.
        if (args.containsKey("param_uuid")) {
            uuidFilter = args.getParcelable("param_uuid");
        }

        final BluetoothManager manager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = manager.getAdapter();
    }

    @Override
    public void onDestroyView()
    {
        stopScan();
        super.onDestroyView();
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(final Bundle savedInstanceState)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Inflated with a null parent because the AlertDialog provides the container for the view.
        @SuppressLint("InflateParams") final View dialogView = inflater.inflate(R.layout.fragment_device_selection, null);
        final ListView listview = (ListView) dialogView.findViewById(android.R.id.list);
        listview.setEmptyView(dialogView.findViewById(android.R.id.empty));
        // The adapter exists only from this point on, and the scan callback writes into it, so
        // scans start after this line.
        listview.setAdapter(deviceAdapter = new DeviceListAdapter(getActivity()));

        builder.setTitle(R.string.scanner_title);
        final AlertDialog dialog = builder.setView(dialogView).create();
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(final AdapterView<?> adapterView, final View view, final int index, final long id)
            {
                // Stopping the scan before dismissing keeps further batches from updating the list
                // after the choice is made.
                stopScan();
                dialog.dismiss();

                // The cast holds because isEnabled lets only device rows be clicked.
                final DeviceItem item = (DeviceItem) deviceAdapter.getItem(index);
                listener.onDeviceSelected(item.device, item.name);
            }
        });

        rationaleView = dialogView.findViewById(R.id.permission_rationale);
        cancelButton = (Button) dialogView.findViewById(R.id.action_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                // One button has two roles: while scanning it cancels the dialog, otherwise it
                // starts a new scan. startScan and stopScan swap its label to match.
                if (view.getId() == R.id.action_cancel) {
                    if (!scanning)
                        startScan();
                    else
                        dialog.cancel();
                }
            }
        });

        // A dialog restored from saved state does not scan on its own; the button can start a scan
        // again.
        if (savedInstanceState == null)
            startScan();

        return dialog;
    }

    @Override
    public void onCancel(final DialogInterface dialog)
    {
        super.onCancel(dialog);
        // A cancel from the button or a back press tells the host that no device was chosen.
        listener.onSelectionCancelled();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String permissions[], @NonNull final int[] grantResults)
    {
        switch (requestCode) {
            case REQUEST_PERMISSION_REQ_CODE_LOCATION:
                // Only the first grant result is checked, since the request asked for a single
                // permission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startScan();
                else {
                    rationaleView.setVisibility(View.VISIBLE);
                    Toast.makeText(getActivity(), R.string.no_required_permission, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    public void setScanFilters(List<ScanFilter> filters) {
        this.scanFilters = filters;
    }

    private void startScan()
    {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            // The rationale is shown the first time the system suggests it. A further attempt
            // while the rationale is visible goes on to request the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) &&
                    rationaleView.getVisibility() == View.GONE) {
                rationaleView.setVisibility(View.VISIBLE);
            } else {
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        REQUEST_PERMISSION_REQ_CODE_LOCATION);
            }
        } else {
            if (rationaleView != null)
                rationaleView.setVisibility(View.GONE);
            // Previously found unbonded entries are cleared so that each scan starts from an empty
            // list.
            deviceAdapter.clearUnbondedDevices();
            cancelButton.setText(R.string.scanner_action_cancel);

            final BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
            // Low-latency mode with a 1000 ms report delay delivers results in batches about once
            // a second, with hardware batching turned off.
            final ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(1000L).setUseHardwareBatchingIfSupported(false).build();

            // With no filters given, one filter on uuidFilter is built. With caller-supplied
            // filters, the UUID filter is appended only when a UUID was given.
            if(scanFilters == null) {
                scanFilters = new ArrayList<>();
                scanFilters.add(new ScanFilter.Builder().setServiceUuid(uuidFilter).build());
            } else if(uuidFilter != null) {
                scanFilters.add(new ScanFilter.Builder().setServiceUuid(uuidFilter).build());
            }
            for(ScanFilter org : scanFilters) {
                Logger.v(org.toString());
            }

            scanner.startScan(scanFilters, settings, scanCallback);
            scanning = true;

            // Stop scanning after 5 seconds.
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run() {
                    if (scanning)
                        stopScan();
                }
            }, 5000);
        }
    }

    private void stopScan()
    {
        // The scanning check lets onDestroyView, item clicks and the timeout each call this
        // without touching the scanner a second time.
        if (scanning) {
            cancelButton.setText(R.string.scanner_action_scan);
            final BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
            scanner.stopScan(scanCallback);
            scanning = false;
        }
    }

    public interface OnDeviceSelectedListener {
        void onDeviceSelected(BluetoothDevice device, String name);
        void onSelectionCancelled();
    }
}
