package com.ralsavik.tcm.activities.dfu;

import android.support.v4.app.DialogFragment;

/**
 * The dialog that explains a runtime permission before it is asked for; the activity asks for it
 * through PermissionRationaleListener.
 */
public class PermissionRationaleFragment extends DialogFragment {

    public interface PermissionRationaleListener {
        void requestPermission(String permission);
    }
}
