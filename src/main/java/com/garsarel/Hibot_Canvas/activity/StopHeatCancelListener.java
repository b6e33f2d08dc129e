package com.garsarel.Hibot_Canvas.activity;

import android.content.DialogInterface;

/**
 * Cancel button for a PrinterListActivity prompt: only closes the dialog and sends nothing.
 */
class PrinterListActivity$12$3 implements DialogInterface.OnClickListener {
    final PrinterListActivity$12 parent;

    PrinterListActivity$12$3(PrinterListActivity$12 parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
