/*
 * Single callback fired when the user confirms, used by ErrorDialog's OK button.
 */
package com.ralsavik.tcm.util;

public interface ConfirmListener {
    public void onConfirm();
}
