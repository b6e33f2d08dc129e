/*
 * Wraps an Android dialog built from a progress layout that the user cannot cancel, showing only
 * an adjustable message.
 */
package com.garsarel.Hibot_Canvas.widget;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.garsarel.Hibot_Canvas.R;
import com.garsarel.Hibot_Canvas.application.AppApplication;

public class MyProgressDialog {
	private Dialog progressDialog;
	private Context context;
	private TextView progressDialogMsg = null;
      
	public MyProgressDialog(Context context) {
		this.context = context;
		
		// The dialog is built here, so setText, show and dismiss work right after construction.
		init();
	}
	
	/**
	 * 초기화
	 */
	public void init() {
		progressDialog = new Dialog(this.context, R.style.progress_dialog);
		progressDialog.setContentView(R.layout.progressdialog);
		progressDialog.setCanceledOnTouchOutside(false);
		// With the previous line, neither back presses nor outside touches close it; it stays
		// until dismiss is called.
		progressDialog.setCancelable(false);
		progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		
		progressDialogMsg = (TextView)progressDialog.findViewById(R.id.id_tv_loadingmsg);
		// The shared typeface is applied only when set; otherwise the layout's font remains.
		if (AppApplication.Fonttype != null)
			progressDialogMsg.setTypeface(AppApplication.Fonttype);
	}
	
	/**
	 * text 지정
	 * @param text
	 */
	public void setText(String text) {
		progressDialogMsg.setText(text);
	}
	
	/**
	 * 다이알로그 보여줌
	 */
	public void show() {
		progressDialog.show();
	}
	
	/**
	 * 다이알로그 사라짐
	 */
	public void dismiss() {
		progressDialog.dismiss();
	}
}
