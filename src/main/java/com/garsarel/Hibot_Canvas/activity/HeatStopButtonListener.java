package com.garsarel.Hibot_Canvas.activity;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;

import com.garsarel.Hibot_Canvas.R;
import com.garsarel.Hibot_Canvas.util.NoDoubleClickListener;
import com.garsarel.Hibot_Canvas.widget.CustomDialog;

/**
 * btn4 of PrinterListActivity's control dialog: by btn4's tag it asks whether to start heating,
 * stop heating or stop the print; the answers are PrinterListActivity$12$1..6 (Cancel/OK of each
 * question in turn).
 */
class PrinterListActivity$12 extends NoDoubleClickListener {
	final PrinterListActivity this$0;

	PrinterListActivity$12(PrinterListActivity this$0) {
		this.this$0 = this$0;
	}

	private String getString(int resId) {
		return this$0.getString(resId);
	}

	@Override
	public void onNoDoubleClick(View v) {
		Dialog ButtonDialog = this$0.ButtonDialog;
		Button btn4 = this$0.btn4;
		String selelctNickName = this$0.selelctNickName;
		String selelctHibotName = this$0.selelctHibotName;
		ButtonDialog.dismiss();
		if (btn4.getTag() != null) {
			String strTag=btn4.getTag().toString();
			if (strTag.endsWith("StartHeat")) {
				CustomDialog.Builder builder = new CustomDialog.Builder(
						this$0);
				builder.setCancelable(false);
				builder.setMessage(getString(R.string.ask_start_heat));
				builder.setTitle(getString(R.string.dialog_title));
				builder.setPositiveButton(getString(R.string.action_cancel_1),
						new PrinterListActivity$12$1(this));
				builder.setNegativeButton(getString(R.string.action_ok),
						new PrinterListActivity$12$2(this));
				builder.create().show();
			} else if (strTag.endsWith("StopHeat")) {
				CustomDialog.Builder builder = new CustomDialog.Builder(
						this$0);
				builder.setCancelable(false);
				builder.setMessage(getString(R.string.ask_stop_heat));
				builder.setTitle(getString(R.string.dialog_title));
				builder.setPositiveButton(getString(R.string.action_cancel_1),
						new PrinterListActivity$12$3(this));
				builder.setNegativeButton(getString(R.string.action_ok),
						new PrinterListActivity$12$4(this));
				builder.create().show();
			}
			else if (strTag.endsWith("Stop")) {
				CustomDialog.Builder builder = new CustomDialog.Builder(
						this$0);
				builder.setCancelable(false);
				String HibotName = "";
				if(selelctNickName != "")
				{
					HibotName = selelctNickName;
				}else
				{
					int L = selelctHibotName.length();
					HibotName = "HiiBot_"
							+ selelctHibotName.substring(L - 6, L);
				}
				builder.setMessage(getString(R.string.ask_stop_make_model_1)+HibotName +getString(R.string.ask_stop_make_model_2));
				builder.setTitle(getString(R.string.dialog_title));
				builder.setPositiveButton(getString(R.string.action_cancel_1),
						new PrinterListActivity$12$5(this));
				builder.setNegativeButton(getString(R.string.action_ok),
						new PrinterListActivity$12$6(this));
				builder.create().show();
			}
		}
	}
}
