/*
 * Turns a pending app update into a dialog and what follows from the answer. The caller sets
 * updateUrl, updateMessage and bForceUpgrade, then calls showNoticeDialog. Declining leads to
 * goOn. Accepting downloads the apk with a percentage progress dialog, writes it to app storage
 * and starts the installer, then also calls goOn. Download or write failures show StartActivity's
 * error dialog instead. Every path casts the context to StartActivity, so no other context may be
 * passed.
 */
package com.garsarel.Hibot_Canvas.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.garsarel.Hibot_Canvas.R;
import com.garsarel.Hibot_Canvas.activity.StartActivity;
import com.garsarel.Hibot_Canvas.widget.CustomDialog;
import com.garsarel.Hibot_Canvas.widget.MyProgressDialog;
import com.loopj.android.http.BinaryHttpResponseHandler;

import org.apache.http.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Offers a new version at start-up. StartActivity stops after showNoticeDialog(), so what follows
 * is decided here: "update" downloads the apk from updateUrl and hands it to the installer;
 * otherwise the app goes on to its main scene, or, for a forced upgrade, exits.
 */
public class UpdateApkManager {
	private static final String APK_NAME = "Hibot_Canvas_update.apk";

	/**
	 * Read by downloadApk and showNoticeDialog respectively, so it must be set before
	 * showNoticeDialog.
	 */
	public String updateUrl;
	public boolean bForceUpgrade = false;
	public String updateMessage;

	private final Context mContext;
	private MyProgressDialog progressDialog;

	public UpdateApkManager(Context context) {
		this.mContext = context;
	}

	public void showNoticeDialog() {
		CustomDialog.Builder builder = new CustomDialog.Builder(mContext);
		builder.setCancelable(false);
		builder.setTitle(R.string.dialog_title);
		builder.setMessage(updateMessage);
		// Labelled exit when the upgrade is forced and cancel otherwise; either way goOn decides
		// whether the app exits or goes on.
		builder.setPositiveButton(bForceUpgrade ? R.string.action_exit : R.string.action_cancel_1,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						goOn();
					}
				});
		builder.setNegativeButton(R.string.action_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				downloadApk();
			}
		});
		builder.create().show();
	}

	/**
	 * Without the update the app may go on only when the upgrade is not forced.
	 */
	private void goOn() {
		if (bForceUpgrade) {
			((StartActivity) mContext).ForceExit();
		} else {
			((StartActivity) mContext).FinishAndGoToMainScene();
		}
	}

	private void downloadApk() {
		progressDialog = new MyProgressDialog(mContext);
		progressDialog.setText("0%");
		progressDialog.show();
		// The ".*" pattern lets any content type through, so the response body is taken as the apk
		// whatever the server labels it.
		HttpUtil.get(mContext, updateUrl, new BinaryHttpResponseHandler(new String[] { ".*" }) {
			@Override
			public void onProgress(long bytesWritten, long totalSize) {
				// A total of 0 or less means the size is unknown and the text stays as it was;
				// 512000 of 2048000 bytes gives 512000*100/2048000 = 25%, computed in long so
				// large files do not overflow.
				if (totalSize > 0) {
					progressDialog.setText(bytesWritten * 100 / totalSize + "%");
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
				progressDialog.dismiss();
				File apkFile = new File(downloadDir(), APK_NAME);
				try {
					FileOutputStream out = new FileOutputStream(apkFile);
					try {
						out.write(binaryData);
					} finally {
						// Closed in finally so a failed write does not leave the file open.
						out.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
					((StartActivity) mContext).ShowDownSceneJsonInfoErrorDialog(statusCode);
					// Returns without calling goOn; the error dialog takes over.
					return;
				}
				installApk(apkFile);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
				progressDialog.dismiss();
				((StartActivity) mContext).ShowDownSceneJsonInfoErrorDialog(statusCode);
			}
		});
	}

	private File downloadDir() {
		// getExternalFilesDir gives null when external storage is not available, and then internal
		// storage is used.
		File dir = mContext.getExternalFilesDir(null);
		return dir != null ? dir : mContext.getFilesDir();
	}

	private void installApk(File apkFile) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		// Needed because mContext is used to start the activity here, and it may not be an
		// activity in general.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			mContext.startActivity(intent);
		} catch (RuntimeException e) {
			// no installer, or the platform refuses a file:// uri (Android 7 and later)
			e.printStackTrace();
			((StartActivity) mContext).ShowDownSceneJsonInfoErrorDialog(0);
			// The installer did not start, so the app neither goes on nor exits here.
			return;
		}
		// Reached once the installer was started: a forced upgrade exits, while an unforced one
		// also continues to the main scene.
		goOn();
	}
}
