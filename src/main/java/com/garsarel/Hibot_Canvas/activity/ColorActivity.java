/*
 * Lets the user pick a print color from the printer configs passed in the intent, then starts a
 * print of the given G-code on a networked printer. Confirming starts a chain that MyHandler runs
 * on the main thread: a background thread checks that the G-code file is reachable and large
 * enough, a POST records the job on the server, and then the chosen color's parameter file is
 * downloaded, transformed, patched with the G-code URL and a Z offset, and sent over TCP.
 * WriteCmdThread and the socket callbacks share iStatus, iExpectVaule and iRecvVaule as a small
 * state machine: a query, then the start command, then a second query. Success finishes the
 * activity; failures show a toast or a retry dialog.
 */
package com.garsarel.Hibot_Canvas.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garsarel.Hibot_Canvas.Json.PrinterConfigJson;
import com.garsarel.Hibot_Canvas.Json.ReceiveInfoJson;
import com.garsarel.Hibot_Canvas.Json.ResponseJson;
import com.garsarel.Hibot_Canvas.R;
import com.garsarel.Hibot_Canvas.application.AppApplication;
import com.garsarel.Hibot_Canvas.application.Config;
import com.garsarel.Hibot_Canvas.socket.TCPSocketCallback;
import com.garsarel.Hibot_Canvas.socket.TCPSocketConnect;
import com.garsarel.Hibot_Canvas.util.FastJsonTools;
import com.garsarel.Hibot_Canvas.util.HttpClientSslHelper;
import com.garsarel.Hibot_Canvas.util.HttpUtil;
import com.garsarel.Hibot_Canvas.util.NoDoubleClickListener;
import com.garsarel.Hibot_Canvas.widget.CustomDialog;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;

/**
 * Many fields below are written by background threads and read by others, so the order of steps in
 * each method matters more than the layout.
 */
public class ColorActivity extends Activity implements View.OnClickListener {
	/**
	 * Message codes for MyHandler; TYPE_UpLoad_OK further down belongs to the same set.
	 */
	private static final int TYPE_DownLoadGcodeFile_OK = 11;
	private static final int TYPE_DownLoadGcodeFile_Fail = 12;

	private static final int TYPE_Print_OperateOK = 13;
	private static final int TYPE_OperateError = 5;
	private static final int TYPE_Connect_Error = 2;
	private static final int TYPE_Send_Cmd_No_Condition = 3;


	/**
	 * Built in onCreate on the main thread, so background threads reach the UI only by posting
	 * messages to it.
	 */
	MyHandler myHandler = null;
	private Dialog progressDialog;
	TextView progressDialogMsg = null;
	private static final int TYPE_UpLoad_OK = 14;

	AppApplication globalApp = null;
	String ParameterURL = "";
	String GcodeFileURL = "";
	String GcodeFilePath = "";
	String selectPrinterIP;
	String selectPrinterName;
	int ModelId;
	float selectPrinterZVaule;
	ResponseJson responseJson = null;
	/**
	 * Counts automatic upload retries after a non-zero errorCode; after three, ShowUploadError
	 * takes over.
	 */
	int iTryUploadCount=0;
	/**
	 * Set in onDestroy so that a late HTTP callback leaves the dialog alone.
	 */
	boolean bExit = false;
	String strStartCMD = "";
	/**
	 * Only START has a branch in WriteCmdThread; any other value moves to step 1 without writing a
	 * command.
	 */
	CmdType cmdType = CmdType.LAMP;
	public enum CmdType {
		LAMP, QUERY, RESUME, PAUSE, STOP, STARTHEAT, STOPHEAT, START
	}
	public TCPSocketConnect connect = null;
	/**
	 * Step of the TCP exchange: 0 waits for the first query reply, 1 for the start reply, 2 for
	 * the second query reply.
	 */
	int iStatus = 0;
	/**
	 * iExpectVaule is the reply code the writer waits for and iRecvVaule is the last code set by
	 * tcp_receive. Their starting values differ, so nothing matches until tcp_connected resets
	 * them.
	 */
	int iExpectVaule = -1;
	int iRecvVaule = -10;
	String strReceiveData = "";
	ReceiveInfoJson receiveInfoJson =null;
	/**
	 * Last positive statusCode from a query reply; the start command goes out only when it is 200.
	 */
	int RecvStatusCode =0;
	String strQueryCMD = "{\"commandType\":5,\"commandParams\":{}}" ;

	List<PrinterConfigJson> printerConfigJsonList = new ArrayList<PrinterConfigJson>();
	LinearLayout.LayoutParams ParamsForColor = null;
	/**
	 * Side length of each color swatch; ParamsForColor, not params_nor, decides the final size.
	 */
	int ColorSize=60;
	/**
	 * Opaque ARGB values, each distinct config color once, in the order of first appearance.
	 */
	List<Integer> ColorList = new ArrayList<>();
	List<TextView> ColorBnts = new ArrayList<>();
	LinearLayout LinearLayoutColor;

	LinearLayout.LayoutParams params_nor = null;
	LinearLayout.LayoutParams params_sel = null;
	int column_size_nor = 80;
	int column_size_sel = 100;

	/**
	 * Selected color without its alpha byte, as sent to the server and compared with the configs'
	 * color field. It keeps 100 only if no swatch exists.
	 */
	long iSelectColor = 100;
	int iSelectRate = 100;
	/**
	 * Index into ColorList. It stays -1 if no color buttons were created.
	 */
	int iSelectColorItem = -1;

	Button btn_ok;
	Button btn_cancel;

	RelativeLayout rv_color_all;
	TextView colorTitle;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.color_pick);
		globalApp = (AppApplication) getApplication();
		globalApp.addActivity(this);
		myHandler = new MyHandler(this);
		CreatProgressDialog();

		Intent intent = getIntent();
		// The extra may be missing, giving null; SetColorsButton then creates no swatches.
		printerConfigJsonList = (List<PrinterConfigJson>)intent.getSerializableExtra("config");
		selectPrinterZVaule = intent.getFloatExtra("selectPrinterZVaule", 0);
		selectPrinterIP = intent.getStringExtra("selectprinterIP");
		selectPrinterName = intent.getStringExtra("selelctHibotName");
		GcodeFilePath = intent.getStringExtra("GcodePath");
		ModelId = intent.getIntExtra("modelId", 0);

		InitControl();

		ParamsForColor = new LinearLayout.LayoutParams(ColorSize, ColorSize);
		ParamsForColor.leftMargin = 20;
		ParamsForColor.rightMargin = 20;

		params_nor = new LinearLayout.LayoutParams(column_size_nor, column_size_nor);
		params_nor.leftMargin = 5;
		params_nor .rightMargin = 5;

		LinearLayoutColor= (LinearLayout)findViewById(R.id.LinearLayoutColor);

		// Must run after LinearLayoutColor is found, since the swatches are added to it.
		SetColorsButton(printerConfigJsonList);

	}
	/**
	 * One non-cancelable dialog is reused for every step of the chain; each step only changes
	 * progressDialogMsg and shows or dismisses it.
	 */
	void CreatProgressDialog() {
		progressDialog = new Dialog(ColorActivity.this, R.style.progress_dialog);
		progressDialog.setContentView(R.layout.progressdialog);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(false);
		progressDialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		progressDialogMsg = (TextView) progressDialog
				.findViewById(R.id.id_tv_loadingmsg);
	}
	private void InitControl() {
		btn_ok=(Button)findViewById(R.id.Color_OK);
		btn_ok.setOnClickListener(this);
		btn_cancel=(Button)findViewById(R.id.Color_NO);
		btn_cancel.setOnClickListener(this);

		colorTitle=(TextView)findViewById(R.id.PrinterName);
		if(AppApplication.Fonttype != null)
			colorTitle.setTypeface(AppApplication.Fonttype);

		rv_color_all=(RelativeLayout)findViewById(R.id.rv_color_pick);
		SetItemSizeAndPos();
	}
	/**
	 * Example: 1080x1920 gives a ratio of 0.5625, so the panel is 0.78 × 1080 = 842 px wide;
	 * 1920x1080 gives 1.78, so it is 0.50 × 1920 = 960 px wide.
	 */
	void SetItemSizeAndPos() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int mScreenWidth = dm.widthPixels;  
		int mScreenHeight = dm.heightPixels;

		float fRatioWindowBgW2ScreenBgW = 0.78f; //窗口背景宽与整个屏幕背景宽度比例
		float ratio = (float)mScreenWidth/mScreenHeight;
		if(ratio > 0.70) {
			fRatioWindowBgW2ScreenBgW = 0.50f;
		}

		RelativeLayout.LayoutParams laParams=(RelativeLayout.LayoutParams)rv_color_all.getLayoutParams();
		laParams.width=(int) (mScreenWidth * fRatioWindowBgW2ScreenBgW);
		rv_color_all.setLayoutParams(laParams);
	}
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.Color_NO:
				finish();
				break;
			case R.id.Color_OK:
				MakePhotoModel();
				break;
			default:
				break;
		}
	}

	/**
	 * Removes duplicate config colors with a linear scan per config, then adds one tappable swatch
	 * per remaining color.
	 */
	void SetColorsButton(List<PrinterConfigJson> printerConfigJsonList) {
		ColorList.clear();
		if (printerConfigJsonList != null)
		{
			int size = printerConfigJsonList.size();
			for (int i = 0; i < size; i++) {
				boolean bFind = false;
				for (int j = 0; j < ColorList.size(); j++) {
					// Adding 0xff000000 makes an RGB value opaque, for example 0x336699 becomes
					// 0xff336699.
					if (printerConfigJsonList.get(i).color+0xff000000 == ColorList.get(j)) {
						bFind = true;
						break;
					}
				}
				if(bFind == false) {
					ColorList.add(printerConfigJsonList.get(i).color+0xff000000);
				}
			}
		}
		for (int j = 0; j < ColorList.size(); j++)
		{
			final TextView bnt = new TextView(this);
			bnt.setLayoutParams(params_nor);
			bnt.setBackgroundColor(ColorList.get(j));
			// addView with ParamsForColor replaces the params_nor set just above, so swatches are
			// 60x60 with 20 px side margins.
			LinearLayoutColor.addView(bnt, ParamsForColor);
			ColorBnts.add(bnt);
			final int Item = j;
			bnt.setOnClickListener(new NoDoubleClickListener() {
				@Override
				public void onNoDoubleClick(View view) {
					// A 45 degree rotation marks the selected swatch; all others are reset first
					// so only one shows it.
					for(int i=0;i<ColorBnts.size();i++)
					{
						ColorBnts.get(i).setRotation(0);
					}
					view.setRotation(45);
					iSelectColorItem = Item;
					// Subtracting the alpha back gives 0xff336699 − 0xff000000 = 0x336699 =
					// 3368601.
					iSelectColor = ColorList.get(Item)-0xff000000 ;

				}
			});
		}
		// Preselects the first swatch so that a color is set before the user taps one.
		if (ColorList.size() > 0) {
			ColorBnts.get(0).setRotation(45);
			iSelectColor = ColorList.get(0);
			iSelectColorItem = 0;
			iSelectColor = ColorList.get(0)-0xff000000;
		}
	}
	/**
	 * The positive button only closes the dialog; the negative button starts the print chain.
	 */
	private void MakePhotoModel() {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setCancelable(false);
		builder.setMessage(getString(R.string.ask_prepare_make));
		builder.setTitle(getString(R.string.dialog_title));
		builder.setPositiveButton(getString(R.string.cancel_not_prepare),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(getString(R.string.prepare_ok),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				progressDialogMsg.setText(R.string.ready_to_make);
				progressDialog.show();
				// The parameter file is the one of the first config of the chosen color: the
				// swatches hold each color once, so iSelectColorItem is no index into the configs.
				int configItem = 0;
				while (printerConfigJsonList.get(configItem).color != iSelectColor) configItem++;
				ParameterURL = globalApp.getBaseUrl() + "getinfo/?info=" +printerConfigJsonList.get(configItem).paramsFilePath;
				// The G-code URL uses the same server prefix as the parameter file.
				GcodeFileURL = globalApp.getBaseUrl() + "getinfo/?info=";
				GcodeFileURL += GcodeFilePath;
				// The thread only probes the G-code URL; its message decides whether
				// UpLoadStartInfo runs.
				DownLoadGcodeFileThread downLoadGcodeFileThread = new DownLoadGcodeFileThread();
				downLoadGcodeFileThread.strDownLoadPath = GcodeFileURL;
				downLoadGcodeFileThread.start();


			}
		});
		builder.create().show();
	}

	/**
	 * Posts the job details to the server and, on errorCode 0, moves on to DownLoadParameterFile
	 * through TYPE_UpLoad_OK. The shown callers always pass 2.
	 */
	void UpLoadStartInfo(int modelType) {
		String urlString = globalApp.getBaseUrl()+"user/linkprinter/start/";
		RequestParams params = new RequestParams(); // 提交参数
		params.put("userId", globalApp.getUserJson().index);
		params.put("printerName", selectPrinterName);
		params.put("modelType", modelType);
		params.put("modelId", ModelId);
		params.put("material", "PLA");
		params.put("modelRate", iSelectRate);
		params.put("color", iSelectColor);
		Log.e("color",""+iSelectColor);
		HttpUtil.post(ColorActivity.this, urlString, params , new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
								   byte[] responseBody, Throwable error) {
				responseJson = null;
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
								  byte[] responseBody) {
				try {
					responseJson = FastJsonTools.createJsonBean(new String(responseBody, "UTF-8"), ResponseJson.class);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFinish() {
				// The dialog is dismissed before any retry, so retries run without it.
				if (bExit == false)
				{
					progressDialog.dismiss();
					if (responseJson != null) {
						if (0 == responseJson.errorCode) {
							Message msg = new Message();
							msg.what = TYPE_UpLoad_OK;
							myHandler.sendMessage(msg);
						} else {
							// With the count at 0, 1 and 2 the call is retried, which allows three
							// retries; at 3 the error dialog appears.
							if(iTryUploadCount<3){
								UpLoadStartInfo(2);
								iTryUploadCount++;
							}else{
								
								ShowUploadError();
							}
						}
					} else {
						ShowUploadError();
					}
				}
				super.onFinish();
			}
		});
	}
	/**
	 * Retry shows the dialog again and calls UpLoadStartInfo with the current iTryUploadCount.
	 */
	private void ShowUploadError() {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setCancelable(false);
		builder.setMessage(getString(R.string.wrong_update_print_info_and_retry));
		builder.setTitle(getString(R.string.dialog_title));
		builder.setPositiveButton(getString(R.string.action_cancel_1),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();	
			}
		});
		builder.setNegativeButton(getString(R.string.action_retry),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				progressDialogMsg.setText(getString(R.string.perpare_make_model));
				progressDialog.show();
				UpLoadStartInfo(2);
			}
		});
		builder.create().show();
	}

	/**
	 * Downloads the parameter file, builds the start command from it and opens the printer
	 * connection. gcodeFileURL replaces the placeholder in the command.
	 */
	public void DownLoadParameterFile(String urlString, final String gcodeFileURL) {
		// The ".*" pattern lets the handler accept a response of any content type.
		String[] allowTypes = new String[]{ ".*" };
		HttpUtil.get(this, urlString, new BinaryHttpResponseHandler(allowTypes) {
			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] bytes, Throwable arg3) {
				progressDialog.dismiss();
				Toast.makeText(getApplicationContext(), getString(R.string.fail_no_net), Toast.LENGTH_SHORT).show();
			}
			@Override
			public void onSuccess(int arg0, Header[] header, byte[] bytes) {
				// A reply of 100 bytes or fewer, or one with a status other than 200, is dropped
				// silently apart from dismissing the dialog.
				if (arg0 == 200 && bytes.length>100) {
					try {
						String strParameterFile = new String(bytes,"UTF-8");

						String StrZvaule = "";
						String StrNewZvaule = "";
						// Each byte is XORed with 0x58 in place. All the searching and replacing
						// below works on the transformed bytes, not on strParameterFile.
						for(int i=0;i< bytes.length;i++) {
							bytes[i] = (byte) (bytes[i]^0x58);
						}
						// Finds the first '9','2',?,'Z' sequence, where the third byte may be
						// anything, and reads the number after it up to a backslash. Example: "92
						// Z12.5\" gives "12.5", and with a Z offset of 0.3 it becomes "12.8".
						for(int i=0;i< bytes.length;i++) {
							if((i + 6 < bytes.length) && (bytes[i] == '9') && (bytes[i+1] == '2') && (bytes[i+3] == 'Z')) {
								for(int m=0;bytes[i + 4+m] != '\\';m++) {
									StrZvaule += (char)bytes[i + 4 + m];
								}
								StrZvaule.trim();
								// A non-numeric value throws here and reaches the catch below,
								// which shows the failure toast.
								float fz = Float.parseFloat(StrZvaule);
								fz += selectPrinterZVaule;
								DecimalFormat df = new DecimalFormat();
								// a point whatever the device's locale: the printer reads G-code
								df.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(Locale.US));
								df.applyPattern("0.0");
								StrNewZvaule = df.format(fz);
								break;
							}
						}

						// Uses the platform default charset, unlike the UTF-8 decoding above.
						String strTmp = new String(bytes);
						strTmp = strTmp.replace("XXXXX", gcodeFileURL);
						// If no Z value was found, both strings are "G92 Z", so this replace
						// changes nothing.
						strTmp= strTmp.replace("G92 Z"+StrZvaule, "G92 Z"+StrNewZvaule);

						strStartCMD = strTmp;
						cmdType = CmdType.START;
						InitTCPSocket_Print();
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(getApplicationContext(), getString(R.string.fail_get_make_info), Toast.LENGTH_SHORT).show();
					}
				}
				// Runs on every success path; once the socket has started, its outcome is reported
				// later through MyHandler.
				progressDialog.dismiss();
			}
			public void onProgress(int bytesWritten, int totalSize)
			{
				super.onProgress(bytesWritten, totalSize);
			}
		});
	}

	/**
	 * Replaces any open connection and connects to the printer's IP on port 6565 on a new thread.
	 * The callbacks feed WriteCmdThread through the shared state fields.
	 */
	public void InitTCPSocket_Print() {
		if (connect != null && connect.isConnect) {	
				connect.disconnect();
				connect = null;
		}
		connect = new TCPSocketConnect(new TCPSocketCallback() {

			@Override
			public void tcp_connected() {
				// Resets the state so the writer waits for reply code 0 from the query written
				// just below.
				iExpectVaule = 0;
				iRecvVaule = -1;
				iStatus = 0;
				// The writer starts polling before the query is written, so a fast reply is not
				// missed.
				WriteCmdThread writeCmdThread = new WriteCmdThread();
				writeCmdThread.start();
				strReceiveData = "";
				connect.write(strQueryCMD.getBytes());
			}

			@Override
			public void tcp_receive(byte[] buffer) {

				strReceiveData += new String(buffer);
				// A reply counts as complete once any '}' has arrived; the whole buffer is parsed
				// and then cleared.
				if(strReceiveData.indexOf("}") != -1){
					receiveInfoJson = FastJsonTools.createJsonBean(strReceiveData,ReceiveInfoJson.class);
					strReceiveData = "";

					if (receiveInfoJson != null) {
						// Turns the parsed reply into a code for the current step: 0 and 2 for
						// query replies, 1 or 3 for the start reply depending on errorCode.
						switch (iStatus) {
							case 0:
								iRecvVaule = 0;
								if (receiveInfoJson.statusCode > 0) {
									RecvStatusCode = receiveInfoJson.statusCode;
								}
								break;
							case 1:
								if (0 == receiveInfoJson.errorCode) {
									iRecvVaule = 1;
								} else {
									iRecvVaule = 3;
								}
								break;
							case 2:
								iRecvVaule = 2;
								if (receiveInfoJson.statusCode > 0) {
									RecvStatusCode = receiveInfoJson.statusCode;
								}
								break;
							default:
								break;
						}
					}
				}
			}

			@Override
			public void tcp_disconnect() {
				connect = null;
			}

			@Override
			public void tcp_connecterror() {
				Message msg = new Message();
				msg.what = TYPE_Connect_Error;
				myHandler.sendMessage(msg);
				connect = null;
			}
		});
		connect.setAddress(selectPrinterIP, 6565);
		new Thread(connect).start();
	}
	@Override
	protected void onDestroy() {
		// Stops pending HTTP callbacks from touching the UI, then closes the socket before leaving
		// the app's activity list.
		bExit = true;
		if (connect != null && connect.isConnect)
		{
			connect.disconnect();
			connect = null;
		}
		globalApp.removeActivity(this);
		super.onDestroy();
	}


	/**
	 * Holds the activity through a WeakReference and carries each step of the chain forward from
	 * worker threads onto the main thread.
	 */
	static class MyHandler extends Handler {
		WeakReference<ColorActivity> mActivity;
		MyHandler(ColorActivity activity) {
			mActivity = new WeakReference<ColorActivity>(activity);
		}
		public void handleMessage(Message msg) {
			ColorActivity theActivity = mActivity.get();
			switch (msg.what) {
				// For these codes msg.obj carries the text that WriteCmdThread set.
				case TYPE_OperateError:
					Toast.makeText(theActivity, msg.obj.toString(), Toast.LENGTH_SHORT).show();
					break;
				case TYPE_Connect_Error:
					Toast.makeText(theActivity, theActivity.getString(R.string.wrong_printer_not_local), Toast.LENGTH_SHORT).show();
					break;
				case TYPE_Send_Cmd_No_Condition:
					Toast.makeText(theActivity, msg.obj.toString(), Toast.LENGTH_SHORT).show();
					break;
				// Reached once the printer has accepted the start command.
				case TYPE_Print_OperateOK:
					theActivity.finish();
					break;
				case TYPE_DownLoadGcodeFile_OK:
					theActivity.UpLoadStartInfo(2);
					break;
				case TYPE_DownLoadGcodeFile_Fail:
					Toast.makeText(theActivity, theActivity.getString(R.string.fail_get_make_info), Toast.LENGTH_SHORT).show();
					theActivity.progressDialog.dismiss();
					break;
				// Runs only after the server has accepted the job details.
				case TYPE_UpLoad_OK:
					theActivity.DownLoadParameterFile(theActivity.ParameterURL, theActivity.GcodeFileURL);
					break;
			}
			super.handleMessage(msg);
		}
	}
	/**
	 * Polls the shared state every 50 ms and sends each command when the expected reply arrives.
	 * waitCount is reset on progress, so each step gets about 301 × 50 ms ≈ 15 s before a "no
	 * response" error.
	 */
	class WriteCmdThread extends Thread {
		public void run() {
			int waitCount = 0;
			int iRecvType =0;
			String strDescription="";
			while (waitCount <= 300) {
				try {
					sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				finally
				{
					// Kept in finally so the step check runs even if sleep is interrupted.
					switch (iStatus) {
						case 0:
							if(iRecvVaule == iExpectVaule) {
								iExpectVaule = 1;
								// set before the command goes out, so that a quick reply counts as step 1
								iStatus = 1;
								switch (cmdType) {
									case START:
										if(RecvStatusCode == 200) {
											connect.write(strStartCMD.getBytes());
											waitCount = 0;
										} else {
											// The printer reported a status other than 200, so no
											// start command is sent and a busy message is shown.
											iRecvType = 1;
											strDescription = getString(R.string.wrong_make_when_printer_busy);
										}
										break;
								}
							}
							break;
						case 1:
							if(iRecvVaule == iExpectVaule) {
								iExpectVaule = 2;
								waitCount = 0;
								iStatus = 2;
								// The second query is sent and the activity is told to finish
								// without waiting for its reply.
								connect.write(strQueryCMD.getBytes());
								strDescription = getString(R.string.start_make);
								Message msg = new Message();
								msg.what = TYPE_Print_OperateOK;
								msg.obj = strDescription;
								myHandler.sendMessage(msg);
							} else if(iRecvVaule == 3) {
								iRecvType = 2;
								strDescription = getString(R.string.fail_connect_printer);
							}
							break;
						case 2:
							// iRecvType 3 leaves msg.what at 0, which MyHandler has no case for,
							// so only the disconnect and return below take effect.
							if(iRecvVaule == iExpectVaule) {
								iRecvType = 3;
							}
							break;
						default:
							break;
					}
					waitCount++;
					// Any non-zero iRecvType ends the thread after reporting and closing the
					// connection.
					if(iRecvType >0) {
						Message msg = new Message();
						if (iRecvType == 1) {
							msg.what = TYPE_Send_Cmd_No_Condition;
						} else if (iRecvType == 2) {
							msg.what = TYPE_OperateError;
						}
						msg.obj = strDescription;
						myHandler.sendMessage(msg);
						if (connect != null && connect.isConnect)
						{
							connect.disconnect();
							connect = null;
						}
						return;
					}
				}
			}
			// Reaching the limit before step 2 means the printer stopped answering.
			if(iStatus < 2) {
				Message msg = new Message();
				strDescription = getString(R.string.wrong_printer_no_response);
				msg.what = TYPE_OperateError;
				msg.obj = strDescription;
				myHandler.sendMessage(msg);
			}
			if (connect != null && connect.isConnect)
			{
				connect.disconnect();
				connect = null;
			}
			
		}
	}
	/**
	 * Checks the G-code URL without reading the body: a 200 status with a Content-Length above
	 * 10240 counts as OK. An unknown length of -1 counts as failure.
	 */
	private class DownLoadGcodeFileThread extends Thread {
		String strDownLoadPath ="";
		public void run() {
			try {
				boolean bOK = true;
				URL url = new URL(strDownLoadPath);
				Log.d("hibot", strDownLoadPath);
				HttpURLConnection conn;
				// Config.UploadType chooses a plain connection or one built by
				// HttpClientSslHelper.
				if(Config.UploadType == Config.UploadTypeHttp )
					conn = (HttpURLConnection) url.openConnection();
				else
					conn = HttpClientSslHelper.getHttpsURLConnection(ColorActivity.this, url.toString());
				// Each limit is 10 s; a timeout surfaces as an IOException and posts the failure
				// message.
				conn.setReadTimeout(10000);
				conn.setConnectTimeout(10000);
				conn.connect();

				if (conn.getResponseCode() == 200) {
					if (conn.getContentLength() > 10240) {
					} else {
						bOK = false;
					}
				} else {
					bOK = false;
				}
				conn.disconnect();
				if (bOK) {
					Message msg = new Message();
					msg.what = TYPE_DownLoadGcodeFile_OK;
					myHandler.sendMessage(msg);
				} else {
					Message msg = new Message();
					msg.what = TYPE_DownLoadGcodeFile_Fail;
					myHandler.sendMessage(msg);
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
				Message msg = new Message();
				msg.what = TYPE_DownLoadGcodeFile_Fail;
				myHandler.sendMessage(msg);
			} catch (IOException e) {
				Message msg = new Message();
				msg.what = TYPE_DownLoadGcodeFile_Fail;
				myHandler.sendMessage(msg);
			}
		}
	}
}
