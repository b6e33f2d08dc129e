package com.garsarel.Hibot_Canvas.activity;

import android.content.DialogInterface;

class PrinterListActivity$12$2 implements DialogInterface.OnClickListener {
    final PrinterListActivity$12 parent;

    PrinterListActivity$12$2(PrinterListActivity$12 parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // Command type must be set before InitTCPSocket, which sends the chosen command to the
        // printer.
        parent.this$0.cmdType = PrinterListActivity.CmdType.STARTHEAT;
        parent.this$0.InitTCPSocket();
    }
}
