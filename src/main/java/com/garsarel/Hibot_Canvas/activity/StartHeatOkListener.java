/*
 * Confirm button for starting heat: it dismisses the dialog, sets the parent activity's cmdType to
 * STARTHEAT, then calls InitTCPSocket, so the command is set first.
 */
package com.garsarel.Hibot_Canvas.activity;

import android.content.DialogInterface;

class StartHeatOkListener implements DialogInterface.OnClickListener {
    final HeatStopButtonListener parent;

    StartHeatOkListener(HeatStopButtonListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        parent.activity.cmdType = PrinterListActivity.CmdType.STARTHEAT;
        parent.activity.InitTCPSocket();
    }
}
