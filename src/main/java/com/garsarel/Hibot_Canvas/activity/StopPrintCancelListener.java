/*
 * Cancel button of the stop-print confirmation: it only dismisses the dialog and sends no command,
 * keeping parent unused.
 */
package com.garsarel.Hibot_Canvas.activity;

import android.content.DialogInterface;

class StopPrintCancelListener implements DialogInterface.OnClickListener {
    final HeatStopButtonListener parent;

    StopPrintCancelListener(HeatStopButtonListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
