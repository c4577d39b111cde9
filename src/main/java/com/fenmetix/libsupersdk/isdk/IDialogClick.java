/*
 * Callback that receives the Dialog in which a click happened.
 */
package com.fenmetix.libsupersdk.isdk;

import android.app.Dialog;

public interface IDialogClick {
    void onDialogClick(Dialog dialog);
}
