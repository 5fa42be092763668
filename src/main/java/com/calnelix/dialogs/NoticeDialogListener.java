/*
 * Lets a dialog's host react when the dialog reports a positive or negative click.
 */
package com.calnelix.dialogs;

import android.app.DialogFragment;

public interface NoticeDialogListener {
    public void onDialogPositiveClick(DialogFragment dialog);
    public void onDialogNegativeClick(DialogFragment dialog);
}
