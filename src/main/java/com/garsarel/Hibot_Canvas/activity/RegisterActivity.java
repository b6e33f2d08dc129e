/*
 * Drives a phone-number sign-up or password-reset screen. The Get Code button validates the
 * number, asks the server whether it is already registered, and only then requests an SMS code.
 * The Register/Reset button checks the form and submits the code to SMSSDK. SMSSDK results reach
 * myHandler as messages, and a successful verification then posts either Register or Resetpwd to
 * the server. iMode picks which path runs, and miTipType records whether the code request or the
 * final submit is in progress.
 */
package com.garsarel.Hibot_Canvas.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.garsarel.Hibot_Canvas.Json.UserCheckJson;
import com.garsarel.Hibot_Canvas.Json.UserJson;
import com.garsarel.Hibot_Canvas.R;
import com.garsarel.Hibot_Canvas.application.AppApplication;
import com.garsarel.Hibot_Canvas.application.Config;
import com.garsarel.Hibot_Canvas.util.FastJsonTools;
import com.garsarel.Hibot_Canvas.util.HttpUtil;
import com.garsarel.Hibot_Canvas.util.MD5Util;
import com.garsarel.Hibot_Canvas.util.NoDoubleClickListener;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Calls back to its caller with result code 1 and an Intent holding the phone number and the plain
 * password once registration or reset succeeds.
 */
public class RegisterActivity extends Activity {
	/**
	 * Message codes read by myHandler: 1 carries an SMSSDK event, 2 is the end of the code-request
	 * timer.
	 */
	private final static int MSG_SMSSDK_CALLBACK = 1;
	private final static int TYPE_Close_Dialog = 2;
	private AppApplication globalApp = null;
	private Dialog progressDialog;

	Button btnClose = null;
	Button btnRegister = null;
	Button btnGetCode = null;

	EditText UserName_edittext = null;
	EditText CodeEdit = null;
	EditText Password1_edittext = null;
	EditText Password2_edittext = null;
	RelativeLayout HideRelativeLayout = null;
	RelativeLayout PhoneRelativeLayout = null;

	/**
	 * Set when Register or Resetpwd is started, so repeated verification success events do not
	 * post twice. Only Register clears it again.
	 */
	boolean bIsRegistering = false;
	UserJson userJson = null;
	UserJson userJsonForBind = null;
	boolean bExit = false;
	TextView progressDialogMsg = null;
	RelativeLayout RelativeLayoutPart = null;
	RelativeLayout RelativeLayoutPart1 = null;

	ImageView BgImageView = null;
	Bitmap bgBitmap = null;

	/**
	 * 1 while the code request is the current step and 2 after the code has been submitted. It
	 * chooses error toasts and whether the timer closes the dialog.
	 */
	int miTipType = 1;

	/**
	 * Either Forger_Psw (5001) or Register (5002), read from the launching Intent. Any other value
	 * makes CheckUser do nothing, but the submit path still calls Register.
	 */
	int iMode = 0;

	String userName;
	String password1, password2;
	private static final int Forger_Psw = 5001;
	private static final int Register = 5002;
	UserCheckJson usercheckJson = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

		// The activity is added to the application's list here and removed again in onDestroy.
		globalApp = (AppApplication) this.getApplication();
		globalApp.addActivity(this);
		UserName_edittext = (EditText) findViewById(R.id.PhoneEdit);
		CodeEdit = (EditText) findViewById(R.id.CodeEdit);
		Password1_edittext = (EditText) findViewById(R.id.Password1Edit);
		Password2_edittext = (EditText) findViewById(R.id.Password2Edit);
		// With no "iMode" extra the screen defaults to password reset.
		iMode = getIntent().getIntExtra("iMode", Forger_Psw);

		// The dialog must exist before any click can show it, and InitControl must run before the
		// next lines because it assigns btnRegister.
		CreatProgressDialog();
		initSDK(this);
		InitControl();
		if (iMode == Forger_Psw) {
			btnRegister.setText(getString(R.string.register_reset));
		} else {
			btnRegister.setText(getString(R.string.register_register));
		}
	}

	/**
	 * @see initialization control
	 */
	void InitControl() {
		btnClose = (Button) findViewById(R.id.Close);
		btnClose.setOnClickListener(new NoDoubleClickListener() {

			@Override
			public void onNoDoubleClick(View v) {
				finish();
			}
		});

		btnGetCode = (Button) findViewById(R.id.Getcode);
		btnGetCode.setOnClickListener(new NoDoubleClickListener() {

			@Override
			public void onNoDoubleClick(View v) {
				// Reset to 1 so a failure or a timer tick during this request is treated as a
				// code-request event.
				miTipType = 1;

				userName = UserName_edittext.getText().toString();

				// Both checks are needed: the regex already requires 11 digits, and the length
				// test rejects other input before it.
				if (userName.length() != 11 || !isMobileNO(userName)) {
					Toast.makeText(RegisterActivity.this, R.string.wrong_phone_numeber, Toast.LENGTH_SHORT).show();
					return;
				} else {
					// CheckUser only sends an asynchronous request, so the timer starts at once
					// and does not wait for the server's answer.
					CheckUser();
					TimeWaitThread timeWaitThread = new TimeWaitThread();
					timeWaitThread.start();
					return;
				}
			}
		});

		btnRegister = (Button) findViewById(R.id.Register);
		btnRegister.setOnClickListener(new NoDoubleClickListener() {

			@Override
			public void onNoDoubleClick(View v) {
				// bIsInputOk also reloads userName from the field, so a number edited after the
				// code was sent is the one submitted.
				if (bIsInputOk() == true) {
					try {
						String verifyCode = CodeEdit.getText().toString();
						// The result arrives later through the EventHandler registered in initSDK,
						// as EVENT_SUBMIT_VERIFICATION_CODE.
						SMSSDK.submitVerificationCode("86", userName, verifyCode);
						// Switching to 2 before the SMSSDK result arrives makes an error show the
						// register message and keeps the timer from closing this dialog.
						miTipType = 2;
						if (iMode == Forger_Psw) {
							progressDialogMsg.setText(R.string.doing_reset);
							progressDialog.show();
						} else {
							progressDialogMsg.setText(R.string.doing_register);
							progressDialog.show();
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

		// The shared typeface is applied only when the application has loaded one. Otherwise the
		// default font stays.
		if (AppApplication.Fonttype != null) {
			btnGetCode.setTypeface(AppApplication.Fonttype);
			btnRegister.setTypeface(AppApplication.Fonttype);

			UserName_edittext.setTypeface(AppApplication.Fonttype);
			CodeEdit.setTypeface(AppApplication.Fonttype);
			Password1_edittext.setTypeface(AppApplication.Fonttype);
			Password2_edittext.setTypeface(AppApplication.Fonttype);
		}

		RelativeLayoutPart = (RelativeLayout) findViewById(R.id.RelativeLayoutPart);
		RelativeLayoutPart1 = (RelativeLayout) findViewById(R.id.RelativeLayoutPart1);
		HideRelativeLayout = (RelativeLayout) findViewById(R.id.HideRelativeLayout);
		PhoneRelativeLayout = (RelativeLayout) findViewById(R.id.PhoneRelativeLayout);
		BgImageView = (ImageView) findViewById(R.id.BgImage);
		// This bitmap is recycled in onDestroy.
		bgBitmap = globalApp.readBitMap(this, R.drawable.other_window_bg);
		BgImageView.setImageBitmap(bgBitmap);

		btnClose = (Button) findViewById(R.id.Close);
		RelativeLayoutPart1 = (RelativeLayout) findViewById(R.id.RelativeLayoutPart1);

		// Must run after all views above are looked up, because it rewrites their layout
		// parameters.
		SetItemSizeAndPos();
	}

	void CreatProgressDialog() {
		// Neither the back key nor an outside touch can cancel the dialog, so it stays until code
		// dismisses it.
		progressDialog = new Dialog(this, R.style.progress_dialog);
		progressDialog.setContentView(R.layout.progressdialog);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(false);
		progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		// The message view is kept so each step can change the dialog text before showing it.
		progressDialogMsg = (TextView) progressDialog.findViewById(R.id.id_tv_loadingmsg);
		if (AppApplication.Fonttype != null) {
			progressDialogMsg.setTypeface(AppApplication.Fonttype);
		}
	}

	/**
	 * @see set each part size and position
	 */
	void SetItemSizeAndPos() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int ScreenWidth = dm.widthPixels;
		int ScreenHeight = dm.heightPixels;
		int mScreenWidth = 0;
		int mScreenHeight = 0;

		// keep that width is larger than height
		if (ScreenWidth > ScreenHeight) {
			mScreenWidth = ScreenWidth;
			mScreenHeight = ScreenHeight;
		} else {
			mScreenWidth = ScreenHeight;
			mScreenHeight = ScreenWidth;
		}

		float fRatioWindowBgW2ScreenBgW = 0.78f;
		// Example: a 1920x1080 screen gives ratio 1920/1080 ≈ 1.78, which is above 0.7, so the
		// dialog is 0.5 × 1920 = 960 px wide.
		float ratio = (float) mScreenWidth / mScreenHeight;
		if (ratio > 0.7) {
			fRatioWindowBgW2ScreenBgW = 0.5f;
		}

		RelativeLayout.LayoutParams laParams = (RelativeLayout.LayoutParams) RelativeLayoutPart.getLayoutParams();
		laParams.width = (int) (mScreenWidth * fRatioWindowBgW2ScreenBgW);
		// Height follows width by the application's height-to-width ratio, and adding 0.5 before
		// the cast rounds to the nearest pixel.
		laParams.height = (int) (laParams.width * globalApp.fDlgBgH2W + 0.5);
		RelativeLayoutPart.setLayoutParams(laParams);

		// set close button size and pos
		RelativeLayout.LayoutParams btParams_close = (RelativeLayout.LayoutParams) btnClose.getLayoutParams();
		// The close button and the centre part are sized as fractions of the dialog, dividing its
		// width and height by the application's ratios.
		btParams_close.width = (int) (laParams.width / globalApp.fCloseImageW2DlgBgImage);
		btParams_close.height = (int) (laParams.height / globalApp.fCloseImageH2DlgBgImage);
		btParams_close.rightMargin = 0;
		btParams_close.topMargin = 0;
		btnClose.setLayoutParams(btParams_close);

		RelativeLayout.LayoutParams laParams_ListView = (RelativeLayout.LayoutParams) RelativeLayoutPart1
				.getLayoutParams();
		laParams_ListView.width = (int) (laParams.width / globalApp.fCenterPartW2DlgBgImage);
		laParams_ListView.height = (int) (laParams.height / globalApp.fCenterPartH2DlgBgImage);
		RelativeLayoutPart1.setLayoutParams(laParams_ListView);

		RelativeLayout.LayoutParams btParams_Register = (RelativeLayout.LayoutParams) btnRegister.getLayoutParams();
		// The action and Get Code buttons scale with the dialog by the same division method.
		btParams_Register.width = (int) (laParams.width / globalApp.fBgImageW2LoginBtnW_ForOther);
		btParams_Register.height = (int) (laParams.height / globalApp.fBgImageH2LoginBtnH_ForOther);
		btnRegister.setLayoutParams(btParams_Register);

		RelativeLayout.LayoutParams btParams_GetCode = (RelativeLayout.LayoutParams) btnGetCode.getLayoutParams();
		btParams_GetCode.width = (int) (laParams.width / globalApp.fBgImageW2GetCodeBtnW_ForOther);
		btParams_GetCode.height = (int) (laParams.height / globalApp.fBgImageH2GetCodeBtnH_ForOther);
		btnGetCode.setLayoutParams(btParams_GetCode);

		RelativeLayout.LayoutParams btParams_UserName_edittext = (RelativeLayout.LayoutParams) UserName_edittext
				.getLayoutParams();
		btParams_UserName_edittext.width = (int) (laParams.width / globalApp.fBgImageW2EditW);
		// Each edit field's width is derived from the dialog width, and its height from that width
		// by fEditH2W, so all four fields end up the same size.
		btParams_UserName_edittext.height = (int) (btParams_UserName_edittext.width * globalApp.fEditH2W);
		UserName_edittext.setLayoutParams(btParams_UserName_edittext);

		RelativeLayout.LayoutParams btParams_CodeEdit = (RelativeLayout.LayoutParams) CodeEdit.getLayoutParams();
		btParams_CodeEdit.width = (int) (laParams.width / globalApp.fBgImageW2EditW);
		btParams_CodeEdit.height = (int) (btParams_CodeEdit.width * globalApp.fEditH2W);
		CodeEdit.setLayoutParams(btParams_CodeEdit);

		RelativeLayout.LayoutParams btParams_Password1_edittext = (RelativeLayout.LayoutParams) Password1_edittext
				.getLayoutParams();
		btParams_Password1_edittext.width = (int) (laParams.width / globalApp.fBgImageW2EditW);
		btParams_Password1_edittext.height = (int) (btParams_Password1_edittext.width * globalApp.fEditH2W);
		Password1_edittext.setLayoutParams(btParams_Password1_edittext);

		RelativeLayout.LayoutParams btParams_Password2_edittext = (RelativeLayout.LayoutParams) Password2_edittext
				.getLayoutParams();
		btParams_Password2_edittext.width = (int) (laParams.width / globalApp.fBgImageW2EditW);
		btParams_Password2_edittext.height = (int) (btParams_Password2_edittext.width * globalApp.fEditH2W);
		Password2_edittext.setLayoutParams(btParams_Password2_edittext);
	}

	/**
	 * @init register SDK
	 * @param context
	 */
	private void initSDK(Context context) {
		// Registers app credentials with SMSSDK before any code request or submit is made.
		SMSSDK.initSDK(context, "YOUR_SMSSDK_APP_KEY", "YOUR_SMSSDK_APP_SECRET");
		EventHandler eh = new EventHandler() {
			@Override
			public void afterEvent(int event, int result, Object data) {
				// afterEvent's thread is not guaranteed to be the UI thread, so the event, result
				// and data are packed into a message for myHandler to handle on the main thread.
				Message msg = new Message();
				msg.what = MSG_SMSSDK_CALLBACK;
				msg.arg1 = event;
				msg.arg2 = result;
				msg.obj = data;
				myHandler.sendMessage(msg);
			}
		};
		SMSSDK.registerEventHandler(eh);
	}

	/*
	 * @see Check whether the user information is correct @return return value
	 */
	boolean bIsInputOk() {
		// The checks run in order and only the first failure is shown: phone format, then password
		// match, then password length.
		boolean bIsIputOk = false;
		userName = UserName_edittext.getText().toString();
		password1 = Password1_edittext.getText().toString();
		password2 = Password2_edittext.getText().toString();

		if (userName.length() != 11 || !isMobileNO(userName)) {
			Toast.makeText(RegisterActivity.this, R.string.wrong_phone_numeber, Toast.LENGTH_SHORT).show();
		} else if (!password1.equals(password2)) {
			Toast.makeText(RegisterActivity.this, R.string.wrong_code_different, Toast.LENGTH_SHORT).show();
		} else if (password1.length() > 12 || password1.length() < 6 || password2.length() > 12
				|| password2.length() < 6) {
			Toast.makeText(this, R.string.wrong_code_toolong, Toast.LENGTH_SHORT).show();
		} else {
			bIsIputOk = true;
		}
		return bIsIputOk;
	}

	/**
	 * Created in a field initializer, so this Handler is bound to the main thread's looper and may
	 * touch views.
	 */
	public Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TYPE_Close_Dialog: {
				if (miTipType == 1) { // the timer is for the code request, not for registering
					progressDialog.dismiss();
				}
				Log.d("hibot", "TYPE_Close_Dialog");
			}
				break;
			case MSG_SMSSDK_CALLBACK: {
				// Any SMSSDK error closes the dialog. miTipType then decides between the
				// code-request and the register failure message.
				if (msg.arg2 == SMSSDK.RESULT_ERROR) {
					progressDialog.dismiss();
					if (miTipType == 1) {
						Toast.makeText(RegisterActivity.this, R.string.wrong_getcode, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(RegisterActivity.this, R.string.wrong_register, Toast.LENGTH_SHORT).show();
					}
				} else {
					switch (msg.arg1) {
					case SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE:
						// code verified: reset the password or register
						if (!bIsRegistering) {
							if (iMode == Forger_Psw) {
								Resetpwd();
								bIsRegistering = true;
							} else {
								Register();
								bIsRegistering = true;
							}
						}
						break;
					// Once the code has been sent, the phone row and Get Code button are hidden
					// and the code, password and submit controls are shown.
					case SMSSDK.EVENT_GET_VERIFICATION_CODE:
						progressDialog.dismiss();
						btnGetCode.setVisibility(View.GONE);
						btnRegister.setVisibility(View.VISIBLE);
						PhoneRelativeLayout.setVisibility(View.GONE);
						HideRelativeLayout.setVisibility(View.VISIBLE);
						Toast.makeText(RegisterActivity.this, R.string.ok_postcode, Toast.LENGTH_SHORT).show();
						break;
					}
				}
			}
				break;
			}
		}
	};

	private void CheckUser() {
		// Posts the phone number to check whether it is already registered. The response decides
		// in onFinish whether an SMS code is requested.
		String urlString = globalApp.getBaseUrl() + "user/checkusername/";
		RequestParams params = new RequestParams();
		params.put("userName", userName);
		// Cleared first so that a failed request, whose onFailure does nothing, is seen in
		// onFinish as null and reported as a network error.
		usercheckJson = null;
		HttpUtil.post(this, urlString, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, org.apache.http.Header[] headers, byte[] responseBody) {
				String JsonString;
				try {
					JsonString = new String(responseBody, "UTF-8");
					if (Config.isDebug) {
						Toast.makeText(getApplicationContext(), "errorcode" + JsonString, Toast.LENGTH_LONG).show();;
					}
					usercheckJson = FastJsonTools.createJsonBean(JsonString, UserCheckJson.class);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, org.apache.http.Header[] headers, byte[] responseBody, Throwable error) {
			}

			@Override
			public void onFinish() {
				if (usercheckJson == null) {
					Toast.makeText(RegisterActivity.this, R.string.wrong_net, Toast.LENGTH_SHORT).show();
					super.onFinish();
					return;
				}
				// Reset mode needs an already registered number and register mode needs a new one.
				// In every other combination a toast is shown and no code is requested.
				if (usercheckJson.errorCode == 0) {// not registered yet
					if (iMode == Forger_Psw) {
						Toast.makeText(RegisterActivity.this, RegisterActivity.this.getString(R.string.wrong_phone_no_register), Toast.LENGTH_SHORT).show();
					} else if (iMode == Register) {
						// Requests the SMS code for country code 86. The answer comes back through
						// the EventHandler as EVENT_GET_VERIFICATION_CODE.
						SMSSDK.getVerificationCode("86", userName);
						progressDialogMsg.setText(RegisterActivity.this.getString(R.string.doing_getcode));
						progressDialog.show();
					}
				} else {// registered already

					if (iMode == Forger_Psw) {
						SMSSDK.getVerificationCode("86", userName);
						progressDialogMsg.setText(RegisterActivity.this.getString(R.string.doing_getcode));
						progressDialog.show();
					} else if (iMode == Register) {
						Toast.makeText(RegisterActivity.this, RegisterActivity.this.getString(R.string.wrong_photo_has_register), Toast.LENGTH_SHORT).show();
					}
				}
			
				super.onFinish();
			}
		});
	}

	/**
	 * check whether phonenumber legal
	 * 
	 * @param mobiles
	 * @return
	 */
	private static boolean isMobileNO(String mobiles) {
		// Accepts exactly 11 digits whose first three match one of the listed prefixes. For
		// example, "13912345678" matches 13[0-9] followed by 8 digits, while "12012345678" fails.
		Pattern p = Pattern.compile("^((13[0-9])|(15[0-9])|(18[0,5-9])|(17[6-8])|(14[5,7]))\\d{8}$");
		Matcher m = p.matcher(mobiles);
		System.out.println(m.matches() + "---");
		Log.e("match", m.matches() + "");
		// matches() tries the whole string each time it is called, so the logging calls above do
		// not change the result.
		return m.matches();
	}

	/**
	 * register
	 */
	void Register() {
		String urlString = globalApp.getBaseUrl() + "user/register/";
		// The password is hashed twice, with the second MD5 taken over the first hash string, and
		// only that value is sent.
		String MD5password = MD5Util.getMD5String(password1);
		MD5password = MD5Util.getMD5String(MD5password);
		RequestParams params = new RequestParams();
		params.put("userName", userName);
		params.put("password", MD5password);
		// Cleared before posting so that onFinish treats a failed request as a network error.
		userJson = null;
		HttpUtil.post(this, urlString, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, org.apache.http.Header[] headers, byte[] responseBody) {
				String JsonString;
				try {
					JsonString = new String(responseBody, "UTF-8");
					userJson = FastJsonTools.createJsonBean(JsonString, UserJson.class);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, org.apache.http.Header[] headers, byte[] responseBody, Throwable error) {
			}

			@Override
			public void onFinish() {
				// Cleared whatever the outcome, so a later verification success can start a new
				// registration.
				bIsRegistering = false;
				if (userJson != null) {
					if (userJson.errorCode == 0) {
						Toast.makeText(RegisterActivity.this, R.string.finish_register, Toast.LENGTH_SHORT).show();
						Intent it = new Intent();
						it.putExtra("userName", userName);
						it.putExtra("password", password1);
						// The caller receives the plain password from password1, not the hashed
						// value, so it can sign in directly.
						setResult(1, it);
						finish();

					} else if (userJson.errorCode == 3) {
						Toast.makeText(RegisterActivity.this, R.string.wrong_register_again, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(RegisterActivity.this, R.string.fail_register, Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(RegisterActivity.this, R.string.wrong_net, Toast.LENGTH_SHORT).show();
				}
				progressDialog.dismiss();
				super.onFinish();
			}
		});
	}

	/**
	 * 重置密码
	 */
	void Resetpwd() {
		String urlString = globalApp.getBaseUrl() + "user/resetpwd/";
		String MD5password = MD5Util.getMD5String(password1);
		MD5password = MD5Util.getMD5String(MD5password);
		RequestParams params = new RequestParams();
		params.put("userName", userName);
		params.put("password", MD5password);
		// Same double-hashed password as Register, but sent to the reset endpoint. The reply is
		// kept in userJsonForBind.
		HttpUtil.post(this, urlString, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, org.apache.http.Header[] headers, byte[] responseBody) {
				String JsonString;
				try {
					JsonString = new String(responseBody, "UTF-8");
					userJsonForBind = FastJsonTools.createJsonBean(JsonString, UserJson.class);
					Log.d("hibot", JsonString);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, org.apache.http.Header[] headers, byte[] responseBody, Throwable error) {
			}

			@Override
			public void onFinish() {
				// Every branch below finishes the activity. Only success calls setResult, so on
				// failure the caller gets no result Intent.
				progressDialog.dismiss();
				if (userJsonForBind != null) {
					if (userJsonForBind.errorCode == 0) {
						Toast.makeText(RegisterActivity.this, R.string.finish_reset, Toast.LENGTH_SHORT).show();
						Intent it = new Intent();
						it.putExtra("userName", userName);
						it.putExtra("password", password1);
						setResult(1, it);
						finish();
					} else {
						Toast.makeText(RegisterActivity.this, R.string.fail_reset, Toast.LENGTH_SHORT).show();
						finish();
					}
				} else {
					Toast.makeText(RegisterActivity.this, R.string.wrong_net, Toast.LENGTH_SHORT).show();
					finish();
				}
				super.onFinish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Unregistering stops SMSSDK callbacks from reaching myHandler once this activity is gone.
		SMSSDK.unregisterAllEventHandler();
		bExit = true;
		HttpUtil.stop(getApplicationContext(), true);

		// Recycling is skipped when the bitmap is missing or already recycled, so onDestroy can
		// run safely in either case.
		if (bgBitmap != null && !bgBitmap.isRecycled()) {
			bgBitmap.recycle();
			System.gc();
		}
		globalApp.removeActivity(this);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	/**
	 * closes the code request's progress dialog after about ten seconds
	 */
	class TimeWaitThread extends Thread {
		/**
		 * Counts 100 ms sleeps. The message is sent after the count passes 100, which is roughly
		 * 10.1 seconds.
		 */
		int subTime = 0;

		public void run() {
			while (true) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
					// The count and the check run in finally, so an interrupted sleep still counts
					// as one tick and the timer still ends.
					subTime++;
					if (subTime > 100) {
						Message msg = new Message();
						msg.what = TYPE_Close_Dialog;
						myHandler.sendMessage(msg);
						return;
					}
				}
			}
		}
	}

}
