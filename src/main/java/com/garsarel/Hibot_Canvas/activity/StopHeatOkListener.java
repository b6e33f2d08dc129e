/*
 * Confirm button for stopping heat: it dismisses the dialog, sets the parent activity's cmdType to
 * STOPHEAT, then calls InitTCPSocket, so the command is set first.
 */
package com.garsarel.Hibot_Canvas.activity;

import android.content.DialogInterface;

class StopHeatOkListener implements DialogInterface.OnClickListener {
    final HeatStopButtonListener parent;

    StopHeatOkListener(HeatStopButtonListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        parent.activity.cmdType = PrinterListActivity.CmdType.STOPHEAT;
        parent.activity.InitTCPSocket();
    }
}
