/*
 * Confirm button for stopping a print: it dismisses the dialog, sets the parent activity's cmdType
 * to STOP, then calls InitTCPSocket, so the command is set first.
 */
package com.garsarel.Hibot_Canvas.activity;

import android.content.DialogInterface;

class StopPrintOkListener implements DialogInterface.OnClickListener {
    final HeatStopButtonListener parent;

    StopPrintOkListener(HeatStopButtonListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        parent.activity.cmdType = PrinterListActivity.CmdType.STOP;
        parent.activity.InitTCPSocket();
    }
}
