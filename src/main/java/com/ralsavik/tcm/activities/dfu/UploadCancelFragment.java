package com.ralsavik.tcm.activities.dfu;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Asks whether to abort the firmware upload, which the activity has paused before showing this.
 * Yes aborts it and tells the UploadCancelListener; No, or dismissing the dialog, resumes it.
 */
public class UploadCancelFragment extends DialogFragment {

    private UploadCancelListener listener;

    public interface UploadCancelListener {
        void onUploadAborted();
    }

    public static UploadCancelFragment newInstance() {
        return new UploadCancelFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = (UploadCancelListener) context;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle("取消更新")
                .setMessage("確定要取消韌體更新嗎？")
                .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendAction(DfuBaseService.ACTION_ABORT);
                        listener.onUploadAborted();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        sendAction(DfuBaseService.ACTION_RESUME);
    }

    private void sendAction(int action) {
        final Intent intent = new Intent(DfuBaseService.BROADCAST_ACTION);
        intent.putExtra(DfuBaseService.EXTRA_ACTION, action);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }
}
