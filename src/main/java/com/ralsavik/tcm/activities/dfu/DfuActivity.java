/*
 * Runs a Bluetooth LE firmware update with the Nordic DFU library and shows its progress. onCreate
 * checks BLE support, asks for Bluetooth to be turned on, starts DfuService with the fw.zip in the
 * app's private files folder, aimed at the stored device MAC address plus one, and registers
 * dfuListener. Library callbacks then drive the circular progress bar and the two status texts and
 * keep the dfuInProgress flag, which onPause reads to decide whether to stop the service. Errors
 * end in a retry dialog, and completion returns to a fresh MainActivity task. A separate
 * file-picking path checks that a chosen file is a ZIP and can ask for an init file.
 */
package com.ralsavik.tcm.activities.dfu;

import android.app.ActivityManager;
import android.app.LoaderManager;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.ralsavik.at202.util.ByteUtils;
import com.ralsavik.chart.views.CircleProgressBar;
import com.ralsavik.tcm.MainActivity;
import com.ralsavik.tcm.R;
import com.ralsavik.tcmmodule.engineer.services.DfuService;
import com.ralsavik.tcmmodule.models.SharePreference;
import com.ralsavik.tcmmodule.util.Logger;

import java.io.File;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class DfuActivity extends AppCompatActivity implements
        LoaderManager.LoaderCallbacks, PermissionRationaleFragment.PermissionRationaleListener,
        UploadCancelFragment.UploadCancelListener {

    private TextView fileStatusText;
    private CircleProgressBar progressBar;
    private TextView progressText;
    private TextView actionText;
    /**
     * Used only to remove stopServiceRunnable; set to null in onPause, after which
     * clearHandlerCallbacks does nothing.
     */
    private Handler handler = new Handler();

    /**
     * True from the first connecting or starting callback until an error, abort, completion or
     * user abort clears it; onPause keeps the service alive only while it is true.
     */
    private boolean dfuInProgress = false;

    /**
     * Receives the DFU service's progress events; registered in onCreate and unregistered in
     * onDestroy. Each callback first clears any pending stopServiceRunnable before updating the
     * views.
     */
    private final DfuProgressListener dfuListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnecting(String deviceAddress) {
            clearHandlerCallbacks();

            progressBar.animateTo(null, 0);
            progressText.setText(R.string.dfu_connecting);
            dfuInProgress = true;
        }

        @Override
        public void onDfuProcessStarting(String deviceAddress) {
            clearHandlerCallbacks();

            progressBar.animateTo(null, 0);
            showUploadingState();
            dfuInProgress = true;
        }

        @Override
        public void onEnablingDfuMode(String deviceAddress) {
            clearHandlerCallbacks();

            progressBar.animateTo(null, 0);
            progressText.setText(R.string.dfu_switching_to_dfu);
        }

        @Override
        public void onFirmwareValidating(String deviceAddress) {
            clearHandlerCallbacks();

            progressBar.animateTo(null, 0);
            progressText.setText(R.string.dfu_verifying);
        }

        @Override
        public void onDeviceDisconnecting(String deviceAddress) {
            clearHandlerCallbacks();

            progressBar.animateTo(null, 0);
            actionText.setText(R.string.dfu_disconnecting);
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            clearHandlerCallbacks();

            showCompletion(false);
            Log.d("DfuActivity", "onDfuCompleted(" + deviceAddress + ")");
        }

        @Override
        public void onDfuAborted(String deviceAddress) {
            clearHandlerCallbacks();

            progressText.setText(R.string.dfu_aborted);
            // After 200 ms the views are reset and the notification with id 283 is cancelled;
            // dfuInProgress is cleared at once.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    resetState();

                    ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(283);
                }
            }, 200);
            dfuInProgress = false;
        }

        @Override
        public void onProgressChanged(String deviceAddress, int progress, float speed,
                          float avgSpeed, int currentPart, int partsTotal) {
            clearHandlerCallbacks();

            progressBar.animateTo(null, progress);
            progressText.setText(getString(R.string.dfu_uploading_percentage, progress));
            // A multi-part upload shows which part is running, for example part 1 of 2; a
            // single-part upload shows the plain uploading text.
            if (partsTotal > 1)
                actionText.setText(getString(R.string.dfu_uploading_part, currentPart, partsTotal));
            else
                actionText.setText(R.string.dfu_uploading);
        }

        @Override
        public void onError(String deviceAddress, int errorCode, int errorType, String message) {
            clearHandlerCallbacks();

            showError(message);

            Logger.logDebug("errorType:" + errorType);

            // The service is stopped and the flag cleared right away, while the notification
            // cancel and the retry dialog wait 500 ms.
            stopDfuService();
            dfuInProgress = false;

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(283);
                    showRetryDialog();
                }
            }, 500);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dfu);

        // finish() inside checkBleSupport does not return from onCreate, so the rest of this
        // method still runs on a device without BLE.
        checkBleSupport();

        if(!isBluetoothEnabled())
            requestEnableBluetooth();

        // Views must be bound before resetProgressViews and before any listener callback touches
        // them.
        initViews();

        resetProgressViews();

        // An already running service is left alone and only logged; otherwise a new update starts
        // with a null URI, and startDfuService supplies the private fw.zip path.
        if (!isDfuServiceRunning())
            startDfuService(null);
        else
            Logger.logDebug("DFU service is running");

        DfuServiceListenerHelper.registerProgressListener(this, dfuListener);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void initViews() {
        fileStatusText = (TextView) findViewById(R.id.file_status);
        progressText = (TextView) findViewById(R.id.dfu_progress_text);
        actionText = (TextView) findViewById(R.id.dfu_action_text);
        progressBar = (CircleProgressBar) findViewById(R.id.dfu_progress);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Returning to the screen while the service runs shows the uploading state; otherwise the
        // progress views are cleared.
        if (isDfuServiceRunning())
            showUploadingState();
        else
            resetProgressViews();
    }

    private void clearHandlerCallbacks() {
        if (handler != null) handler.removeCallbacks(stopServiceRunnable);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Nulling the handler makes clearHandlerCallbacks a no-op from here on.
        handler = null;

        // stop service if in background
        if( isDfuServiceRunning() && !dfuInProgress )
            stopDfuService();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        DfuServiceListenerHelper.unregisterProgressListener(this, dfuListener);
    }

    @Override
    public void onBackPressed() {
        // Back is refused while the service runs, so the user cannot leave mid-upload with the
        // back key.
        if(this.isDfuServiceRunning()) {
            Toast.makeText(this, R.string.dfu_uploading_wait, Toast.LENGTH_SHORT).show();
        } else{
            finish();
        }
    }

    /**
     * Stops the DfuService.
     */
    private void stopDfuService() {
        Logger.logDebug("Stop DfuService");
        stopService(new Intent(this, DfuService.class));
    }

    private void showRetryDialog() {
        // Retry calls startDfuService again with no URI; cancel opens MainActivity as a new task
        // and closes this screen.
        new MaterialDialog.Builder(this)
                .title(R.string.dfu_failed)
                .content(R.string.dfu_failed_retry_text)
                .cancelable(true)
                .positiveText("確定")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        startDfuService(null);
                    }
                })
                .negativeText("取消")
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        openMainActivity();
                        finish();
                   }
        })
        .build().show();
    }

    /** Requests the given runtime permission. */
    @Override
    public void requestPermission(final String permission) {
        ActivityCompat.requestPermissions(this, new String[]{ permission }, 25);
    }

    /**************************************************************************************************/
    /*****************************         Check & Validate Device        *****************************/
    /**************************************************************************************************/

    /** Checks if the device supports Bluetooth Low Energy. */
    private void checkBleSupport() {
        // Check if BLE is supported on the device.
        if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            showMessage(R.string.no_ble);
            finish();
        }
    }

    /** Check if bluetooth is enabled. */
    private boolean isBluetoothEnabled() {
        // A device with no Bluetooth adapter counts as disabled.
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * Called if the bluetooth is disabled.
     */
    private void requestEnableBluetooth() {
        final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // Request code 0 matches neither case in onActivityResult, so a result for this request
        // only reaches the default branch.
        startActivityForResult(enableBtIntent, 0);
    }

    /**************************************************************************************************/
    /********************************         Select file                **********************************/
    /**************************************************************************************************/

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Any result other than RESULT_OK, including a cancelled picker, is ignored.
        if (resultCode != RESULT_OK)
            return;

        switch (requestCode) {
            // Code 1 carries the chosen firmware file; a file URI yields its name straight from
            // the path, and schemes other than file and content are ignored.
            case 1:
                /* Obtain the result as a content */
                final Uri stream = data.getData();
                if(stream.getScheme().equals("file")) {
                    String filePath = stream.getPath();
                    File file = new File(filePath);
                    String filename = file.getName();
                    validateFileName(filename);
                    break;
                } else if (stream.getScheme().equals("content")) {
                    /*
                     * If the URI is a content instead of local file (e.g. in case of uploading from a file manager),
                     * an additional query to this content must be run to obtain the real file name. This is due to URI returned instead of real path.
                     */
                    final Bundle extras = new Bundle();
                    extras.putParcelable("uri", stream);
                    // We have to wait until loader finishes it job, see onLoadFinished(Loader, Object) method
                    getLoaderManager().restartLoader(1, extras, this);
                    break;
                }
                break;
            // Code 2 carries the optional init file; for either scheme only the status text
            // changes and the URI is not kept.
            case 2:
                /* Obtain the result as a content */
                final Uri paths = data.getData();
                if(paths.getScheme().equals("file")) {
                    fileStatusText.setText(R.string.dfu_file_status_ok_with_init);
                    break;
                } else if (paths.getScheme().equals("content")) {
                    fileStatusText.setText(R.string.dfu_file_status_ok_with_init);
                    break;
                }
                break;
            default:
                break;
        }
    }

    public Loader onCreateLoader(final int id, final Bundle args) {
        final Uri uri = args.getParcelable("uri");
        // Null projection and selection query all columns of the picked content URI.
        return new CursorLoader(this, uri, null   /* projection*/, null, null, null);
    }

    public void onLoadFinished(final Loader loader, final Object data)  {
        loadFileFromCursor(loader, (Cursor) data);
    }

    public void onLoaderReset(final Loader loader) {

    }

    public void loadFileFromCursor(final Loader loader, final Cursor cursor) {
        String filename = null;
        // moveToNext on a fresh cursor moves to its first row; a null or empty cursor shows the
        // load error instead.
        if (cursor != null && cursor.moveToNext()) {
            int columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
            filename = cursor.getString(columnIndex);
            validateFileName(filename);
        } else {
            fileStatusText.setText(R.string.dfu_loadfile_error);
        }
    }

    private void validateFileName(String filename) {
        // The extension must match in full, ignoring case: "fw.Zip" gives "Zip" and passes,
        // "fw.zip.bak" gives "bak" and fails, and a name with no extension fails too.
        String extension = MimeTypeMap.getFileExtensionFromUrl(filename);
        String regex = "(?i)ZIP";
        final boolean statusOk = extension.matches(regex);

        fileStatusText.setText(statusOk ? R.string.dfu_file_status_ok : R.string.dfu_file_status_invalid);

        // Only a valid ZIP triggers the init-file question; Yes opens a picker for binary files
        // under request code 2, No just closes the dialog.
        if(statusOk)
            new AlertDialog.Builder(this)
                .setTitle(R.string.dfu_file_init_title)
                .setMessage(R.string.dfu_file_init_message)
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final Intent fileIntent = new Intent(Intent.ACTION_GET_CONTENT);
                        fileIntent.setType("application/octet-stream"); // This will allow to select binary files
                        fileIntent.addCategory(Intent.CATEGORY_OPENABLE); // The document must be retrievable by ContentResolver
                        startActivityForResult(fileIntent, 2);
                    }
                })
                .show();
    }

    private void showCancelDialog() {
        // The local broadcast sends action value 0 to the Nordic DFU service, which pauses the
        // transfer while the cancel fragment asks the user.
        final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        final Intent pauseAction = new Intent("no.nordicsemi.android.dfu.broadcast.BROADCAST_ACTION");
        pauseAction.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_ACTION", 0);
        manager.sendBroadcast(pauseAction);

        final UploadCancelFragment fragment = UploadCancelFragment.newInstance();
        fragment.show(getSupportFragmentManager(), "DfuActivity");
    }

    /**
     * Callback from the cancel dialog when the upload is aborted.
     */
    @Override
    public void onUploadAborted() {
        // Clears dfuInProgress so a later onPause may stop the service.
        progressBar.animateTo(null, 0);
        actionText.setText(R.string.dfu_aborting);
        progressText.setText(null);
        dfuInProgress = false;
    }

    /**************************************************************************************************/
    /********************************         Update status view         ******************************/
    /**************************************************************************************************/

    private void showError(String message) {
        // Resetting first hides both texts, so actionText is made visible again to show the
        // failure.
        resetProgressViews();
        showToastText(message);

        actionText.setVisibility(View.VISIBLE);
        actionText.setText(R.string.dfu_failed);

        dfuInProgress = false;
    }

    private void resetProgressViews() {
        // Leaves both texts hidden and the file status empty; the texts' contents are not cleared.
        progressBar.animateTo(null, 0);
        progressText.setVisibility(View.INVISIBLE);
        actionText.setVisibility(View.INVISIBLE);

        fileStatusText.setText("");
    }

    /**
     * Only logs and resets the progress views.
     */
    Runnable stopServiceRunnable = new Runnable(){
        @Override
        public void run(){
            Logger.logDebug("stopServiceRun");
            resetProgressViews();
        }
    };

    public void showCompletion(boolean success)
    {
        progressText.setText(R.string.dfu_completed);
        progressText.setVisibility(View.VISIBLE);

        // The completed text stays on screen for 1.5 s before the notification with id 283 is
        // cancelled and the app returns to a fresh MainActivity task.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showCompletedState();
                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(283);
                openMainActivity();
                finish();
            }
        }, 1500);

        dfuInProgress = false;
    }

    private void showUploadingState() {
        progressText.setVisibility(View.VISIBLE);
        progressText.setText(null);
        actionText.setText(R.string.dfu_uploading);
        actionText.setVisibility(View.VISIBLE);
    }

    private void showCompletedState() {
        resetProgressViews();
        actionText.setText(R.string.dfu_transfercompleted);

        dfuInProgress = false;
    }

    public void resetState() {
        resetProgressViews();
        dfuInProgress = false;
    }

    private void showMessage(int messageId) {
        Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();
    }

    private void showToastText(String message){
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private boolean isDfuServiceRunning() {
        final ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
            if (DfuService.class.getName().equals(service.service.getClassName()))
                return true;

        return false;
    }

    private void startDfuService(Uri uri){
        // Calling this while an update runs shows the pause-and-cancel flow instead of a second
        // start.
        if (isDfuServiceRunning()) {
            showCancelDialog();
            return;
        }

        // A missing fw.zip only produces a toast; execution continues and the initiator is built
        // with that path.
        if (!getFileStreamPath("fw.zip").exists())
            Toast.makeText(this, R.string.dfu_loadfile_error, Toast.LENGTH_SHORT).show();

        // The target address is the stored MAC plus one; see incrementMacAddress.
        final String address = incrementMacAddress(SharePreference.getMac(getApplication()));
        final String setAutoRtyes = String.valueOf(12);

        // setAutoRtyes always holds "12", so the parse yields 12, and the catch would keep the
        // same default if it ever failed.
        int numberOfRetries = 12;
        try {
            numberOfRetries = Integer.parseInt(setAutoRtyes);
        } catch (final NumberFormatException e) {
            // do nothing
        }
        // The initiator fixes the target name DfuTarg, does not ask to keep the bond, does not
        // force DFU, turns off packet receipt notifications and allows buttonless switching into
        // secure DFU.
        final DfuServiceInitiator starter = new DfuServiceInitiator(address)
                .setDeviceName("DfuTarg")
                .setKeepBond(false)
                .setForceDfu(false)
                .setPacketsReceiptNotificationsEnabled(false)
                .setNumberOfRetries(numberOfRetries)
                .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);

        // uri, which every shown caller passes as null, is handed over together with the absolute
        // path of the private fw.zip.
        starter.setZip(uri, this.getFileStreamPath("fw.zip").getAbsolutePath());

        starter.start(this, DfuService.class);
    }
    /**
     * incrementMacAddress: get MAC address with hexadecimal format and increment 1
     * @param mac the original MAC address
     * @return new MAC address
     * */
    public static String incrementMacAddress(String mac) {
        // Splits on colons, adds one to the six bytes with carry, then rejoins each byte's hex
        // form with colons. Example: bytes 00 11 22 33 44 FF become 00 11 22 33 45 00, since FF
        // wraps to 00 and carries into the fifth byte.
        byte [] bytes = hexStringToBytes(mac);

        bytes = incrementBytes(bytes);

        StringBuilder sb = new StringBuilder();
        // Every byte but the last gets a trailing colon, so the result has no separator at its
        // end.
        for(int i=0; i<bytes.length-1; i++) {
            sb.append(ByteUtils.toHex(new byte[]{bytes[i]}));
            sb.append(":");
        }
        sb.append(ByteUtils.toHex(new byte[]{bytes[bytes.length - 1]}));

        return sb.toString();
    }

    public static byte[] hexStringToBytes(String mac) {
        // Each colon-separated part is converted by ByteUtils.hexToByte; the array length equals
        // the number of parts.
        String [] hexMacArray = mac.split(":");

        byte [] macBytes = new byte[hexMacArray.length];

        for(int i=0; i<hexMacArray.length; i++) {
            macBytes[i] = ByteUtils.hexToByte(hexMacArray[i]);
        }

        return macBytes;
    }

    /**
     * incrementBytes
     * Increment 1 with 6 bytes array
     * @param bytes the 6 bytes array, changed in place
     * @return incremented bytes array
     * */
    private static byte[] incrementBytes(byte[] bytes) {
        // Index 5 is the least significant byte, and each byte that wraps to 0 carries into the
        // one before it. The array needs at least six entries, and a carry out of index 0 wraps
        // silently, so FF:FF:FF:FF:FF:FF becomes all zeros.
        if(++bytes[5] == 0)
            if(++bytes[4] == 0)
                if(++bytes[3] == 0)
                    if(++bytes[2] == 0)
                        if(++bytes[1] == 0)
                            ++bytes[0];

        return bytes;
    }

    private void openMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK with CLEAR_TASK empties the task, so MainActivity becomes its only activity and
        // back does not return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

}
