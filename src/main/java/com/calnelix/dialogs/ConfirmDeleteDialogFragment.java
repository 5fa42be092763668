/*
 * Builds a yes/no dialog whose message starts with the count given to setSize, and passes the
 * user's choice to the listener given to setListener. Both setters must be called before the
 * dialog is created and before a button is pressed: onCreateDialog reads size once, and each
 * button handler calls the listener at click time.
 */
package com.calnelix.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.calnelix.ircam.R;

/**
 * Asks before the selected media are deleted; the host learns the answer through its
 * NoticeDialogListener.
 */
public class ConfirmDeleteDialogFragment extends DialogFragment {
    /**
     * Becomes the leading number of the message; it stays 0 when setSize is never called.
     */
    private int size;
    private NoticeDialogListener listener;

    public void setSize(int size) {
        this.size = size;
    }

    public void setListener(NoticeDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The count and the string resource are joined by one space, so a size of 3 gives "3 "
        // followed by that text.
        builder.setMessage(size + " " + getString(R.string.images_will_be_deleted))
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Passes the fragment rather than the DialogInterface, so a host that
                        // listens to several fragments can tell which one was answered.
                        listener.onDialogPositiveClick(ConfirmDeleteDialogFragment.this);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onDialogNegativeClick(ConfirmDeleteDialogFragment.this);
                    }
                });
        return builder.create();
    }
}
