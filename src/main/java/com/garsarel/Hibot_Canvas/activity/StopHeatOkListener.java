package com.garsarel.Hibot_Canvas.activity;

import android.content.DialogInterface;

class PrinterListActivity$12$4 implements DialogInterface.OnClickListener {
    final PrinterListActivity$12 parent;

    PrinterListActivity$12$4(PrinterListActivity$12 parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // Command type must be set before InitTCPSocket so the stop-heat command is sent.
        parent.this$0.cmdType = PrinterListActivity.CmdType.STOPHEAT;
        parent.this$0.InitTCPSocket();
    }
}
