/*
 * Handles the fourth button of the printer control dialog. It first closes that dialog, then reads
 * btn4's tag to decide which yes/no question to ask: start heating, stop heating or stop the
 * print. Each question goes in a CustomDialog that cannot be cancelled. Its two buttons are
 * answered by the matching pair of listeners, and each listener is handed this object.
 */
package com.garsarel.Hibot_Canvas.activity;

import android.view.View;

import com.garsarel.Hibot_Canvas.R;
import com.garsarel.Hibot_Canvas.util.NoDoubleClickListener;
import com.garsarel.Hibot_Canvas.widget.CustomDialog;

/**
 * btn4 of PrinterListActivity's control dialog: by btn4's tag it asks whether to start heating,
 * stop heating or stop the print; the answers are StartHeatCancelListener/StartHeatOkListener,
 * StopHeatCancelListener/StopHeatOkListener and StopPrintCancelListener/StopPrintOkListener.
 */
class HeatStopButtonListener extends NoDoubleClickListener {
	/**
	 * Visible to the package, so the answer listeners, which get this object, can reach the
	 * activity through it.
	 */
	final PrinterListActivity activity;

	HeatStopButtonListener(PrinterListActivity activity) {
		this.activity = activity;
	}

	private String getString(int resId) {
		return activity.getString(resId);
	}

	@Override
	public void onNoDoubleClick(View v) {
		// Closed before any question is shown; if btn4 has no tag, nothing more happens.
		activity.ButtonDialog.dismiss();
		if (activity.btn4.getTag() != null) {
			String strTag=activity.btn4.getTag().toString();
			// Only the end of the tag is matched, so any prefix is allowed; the three endings
			// never overlap.
			if (strTag.endsWith("StartHeat")) {
				CustomDialog.Builder builder = new CustomDialog.Builder(
						activity);
				builder.setCancelable(false);
				builder.setMessage(getString(R.string.ask_start_heat));
				builder.setTitle(getString(R.string.dialog_title));
				// The positive button carries the cancel label and the negative button carries OK;
				// each listener matches its label, not its side.
				builder.setPositiveButton(getString(R.string.action_cancel_1),
						new StartHeatCancelListener(this));
				builder.setNegativeButton(getString(R.string.action_ok),
						new StartHeatOkListener(this));
				builder.create().show();
			} else if (strTag.endsWith("StopHeat")) {
				CustomDialog.Builder builder = new CustomDialog.Builder(
						activity);
				builder.setCancelable(false);
				builder.setMessage(getString(R.string.ask_stop_heat));
				builder.setTitle(getString(R.string.dialog_title));
				builder.setPositiveButton(getString(R.string.action_cancel_1),
						new StopHeatCancelListener(this));
				builder.setNegativeButton(getString(R.string.action_ok),
						new StopHeatOkListener(this));
				builder.create().show();
			}
			else if (strTag.endsWith("Stop")) {
				CustomDialog.Builder builder = new CustomDialog.Builder(
						activity);
				builder.setCancelable(false);
				String HibotName = "";
				if(activity.selelctNickName != "")
				{
					HibotName = activity.selelctNickName;
				}else
				{
					// Without a nick name, the last six characters of selelctHibotName are shown
					// after "HiiBot_", so that name needs at least six characters.
					int L = activity.selelctHibotName.length();
					HibotName = "HiiBot_"
							+ activity.selelctHibotName.substring(L - 6, L);
				}
				builder.setMessage(getString(R.string.ask_stop_make_model_1)+HibotName +getString(R.string.ask_stop_make_model_2));
				builder.setTitle(getString(R.string.dialog_title));
				builder.setPositiveButton(getString(R.string.action_cancel_1),
						new StopPrintCancelListener(this));
				builder.setNegativeButton(getString(R.string.action_ok),
						new StopPrintOkListener(this));
				builder.create().show();
			}
		}
	}
}
