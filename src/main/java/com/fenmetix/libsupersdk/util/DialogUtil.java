/*
 * Shows a message dialog whose only way out is its OK button, and passes that tap to the caller's
 * IDialogClick.
 */
package com.fenmetix.libsupersdk.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.fenmetix.libsupersdk.isdk.IDialogClick;

public class DialogUtil {
    /**
     * A dialog the player can only close with its OK button, which calls the click handler.
     */
    public static void showCustomDialog(Activity activity, String message, final IDialogClick click) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener receives the AlertDialog as a DialogInterface, and the cast
                        // hands the handler the Dialog itself. AlertDialog closes itself after a
                        // button click, so the handler does not have to dismiss it.
                        click.onDialogClick((Dialog) dialog);
                    }
                })
                .show();
    }
}
