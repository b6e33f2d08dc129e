/*
 * Login screen that checks a phone number and password, sends them to the server, and keeps the
 * result. The password is hashed before it is sent. The button handlers call bIsInputOk, which
 * fills userName and password; Login then reads those fields and posts them. Login's onFinish
 * decides the outcome from userJson, which onSuccess sets and Login clears before each request. On
 * success it hands the user and printer list to AppApplication, saves the credentials and closes;
 * otherwise it shows an error. The activity also sizes its dialog-style panel and widgets from the
 * screen size. A successful register or reset result from RegisterActivity starts a login straight
 * away.
 */
package com.garsarel.Hibot_Canvas.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garsarel.Hibot_Canvas.Json.UserJson;
import com.garsarel.Hibot_Canvas.Json.UserPrinterJson;
import com.garsarel.Hibot_Canvas.Json.UserTestJson;
import com.garsarel.Hibot_Canvas.R;
import com.garsarel.Hibot_Canvas.application.AppApplication;
import com.garsarel.Hibot_Canvas.application.Config;
import com.garsarel.Hibot_Canvas.util.FastJsonTools;
import com.garsarel.Hibot_Canvas.util.HttpUtil;
import com.garsarel.Hibot_Canvas.util.MD5Util;
import com.garsarel.Hibot_Canvas.util.NoDoubleClickListener;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.orhanobut.logger.Logger;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;

/**
 * Registers itself with AppApplication in onCreate and removes itself in onDestroy, so the
 * application's activity list matches the activities that are alive.
 */
public class LoginActivity extends Activity {
	private AppApplication globalApp;
	private Dialog progressDialog;// 执行任务进度对话框
	/**
	 * Both codes go to RegisterActivity as the "iMode" extra, so one screen serves both password
	 * reset and sign-up.
	 */
	private final static int Forger_Psw = 5001;
	private final static int Register = 5002;
	Button btnClose = null;
	Button btnDL = null;
	Button btnForgetPsw = null;
	Button btnRegister = null;
	EditText Phone_edittext = null;
	EditText Password_edittext = null;
	ImageView lableImage1;
	ImageView lableImage2;
	
	String userName;
	String password;
	/**
	 * Blocks repeat taps on the login button while a request is in flight; it is cleared in each
	 * branch of onFinish.
	 */
	boolean bIsLoging = false;

	/**
	 * Set only in onSuccess; a null value in onFinish means no usable response, such as a failed
	 * request.
	 */
	UserJson userJson = null;
	List<UserPrinterJson> userPrinterJsonList = new ArrayList<UserPrinterJson>();

	/**
	 * Set in onDestroy so a late onFinish does not touch the dialog or finish an activity that is
	 * already gone.
	 */
	boolean bExit = false;
	TextView progressDialogMsg = null;
	RelativeLayout RelativeLayoutPart = null;
	RelativeLayout RelativeLayoutPart1 = null;
	ImageView BgImageView = null;
	Bitmap bgBitmap = null;

	Intent intentForChange = new Intent("com.lbkj.changeface");
	Intent intentForGetScene = new Intent("com.lbkj.login");

	/**
	 * Holds the double-MD5 hash from the last Login call; this hash, not the typed text, is what
	 * SavePassWord stores.
	 */
	String newPassWord = "";
	int iRetryCounts = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		globalApp = (AppApplication) getApplication();
		globalApp.addActivity(this);
		Phone_edittext = (EditText) findViewById(R.id.PhoneEdit);
		Password_edittext = (EditText) findViewById(R.id.PasswordEdit);
		// The dialog is built here, before any handler can call progressDialog.show().
		CreatProgressDialog();
		InitControl();
	}

	void InitControl() {
		btnClose = (Button) findViewById(R.id.Close);
		btnClose.setOnClickListener(new NoDoubleClickListener() {
			@Override
			public void onNoDoubleClick(View v) {
				finish();
			}
		});
		btnDL = (Button) findViewById(R.id.Login);
		btnDL.setOnClickListener(new NoDoubleClickListener() {
			@Override
			public void onNoDoubleClick(View v) {

				// bIsInputOk runs first and, as a side effect, copies both fields into userName
				// and password, which Login reads.
				if (bIsInputOk() && false == bIsLoging) {
					iRetryCounts = 0;
					progressDialogMsg.setText(getString(R.string.doing_login));
					progressDialog.show();
					Login();
					// The flag is set after Login returns, because HttpUtil.post only queues the
					// request and the response arrives later.
					bIsLoging = true;
				}
			}
		});
		btnForgetPsw = (Button) findViewById(R.id.ForgetPsw);
		btnForgetPsw.setOnClickListener(new NoDoubleClickListener() {
			@Override
			public void onNoDoubleClick(View v) {
				Intent intent=new Intent();
				intent.setClass(LoginActivity.this, RegisterActivity.class);
				intent.putExtra("iMode", Forger_Psw);
				// Both screens use request code 1; onActivityResult acts on resultCode 1 only and
				// never checks the request code.
				startActivityForResult(intent, 1);
			}
		});
		btnRegister = (Button) findViewById(R.id.Register);
		btnRegister.setOnClickListener(new NoDoubleClickListener() {
			@Override
			public void onNoDoubleClick(View v) {
				Intent intent=new Intent();
				intent.setClass(LoginActivity.this, RegisterActivity.class);
				intent.putExtra("iMode", Register);
				startActivityForResult(intent, 1);
			}
		});

		if (AppApplication.Fonttype != null) {
			btnDL.setTypeface(AppApplication.Fonttype);
			btnRegister.setTypeface(AppApplication.Fonttype);
			btnForgetPsw.setTypeface(AppApplication.Fonttype);
			Phone_edittext.setTypeface(AppApplication.Fonttype);
			Password_edittext.setTypeface(AppApplication.Fonttype);
		}
		RelativeLayoutPart = (RelativeLayout) findViewById(R.id.RelativeLayoutPart);
		RelativeLayoutPart1 = (RelativeLayout) findViewById(R.id.RelativeLayoutPart1);

		BgImageView = (ImageView) findViewById(R.id.BgImage);

		// The bitmap is kept in a field so onDestroy can recycle it.
		bgBitmap = globalApp.readBitMap(LoginActivity.this, R.drawable.other_window_bg);
		BgImageView.setImageBitmap(bgBitmap);

		btnClose = (Button) findViewById(R.id.Close);

		RelativeLayoutPart1 = (RelativeLayout) findViewById(R.id.RelativeLayoutPart1);
		SetItemSizeAndPos();
	}

	void SetItemSizeAndPos() {
		// 获取屏幕分辨率
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int ScreenWidth = dm.widthPixels;
		int ScreenHeight = dm.heightPixels;
		int mScreenWidth = 0;
		int mScreenHeight = 0;
		// mScreenWidth always holds the longer side and mScreenHeight the shorter, so the layout
		// is the same in either orientation.
		if (ScreenWidth > ScreenHeight) {
			mScreenWidth = ScreenWidth;
			mScreenHeight = ScreenHeight;
		} else {
			mScreenWidth = ScreenHeight;
			mScreenHeight = ScreenWidth;
		}
		RelativeLayout.LayoutParams laParams;
		float fRatioWindowBgW2ScreenBgW = 0.78f;
		float ratio = (float) mScreenWidth / (float) mScreenHeight;
		// ratio is long side over short side, so it is at least 1 and this branch always sets 0.5.
		// For example, on 1920x1080 the panel is 960 px wide.
		if (ratio > 0.7) {
			fRatioWindowBgW2ScreenBgW = 0.5f;
		}

		laParams = (RelativeLayout.LayoutParams) RelativeLayoutPart.getLayoutParams();
		laParams.width = (int) ((float) mScreenWidth * fRatioWindowBgW2ScreenBgW);
		// Height follows from width through the application's height-to-width ratio, with +0.5
		// rounding to the nearest pixel.
		laParams.height = (int) ((float) laParams.width * globalApp.fDlgBgH2W + 0.5);
		RelativeLayoutPart.setLayoutParams(laParams);

		RelativeLayout.LayoutParams btParams_close = (RelativeLayout.LayoutParams) btnClose.getLayoutParams();
		// Each child's size is the panel's size divided by a ratio from AppApplication, so the
		// widgets scale with the panel rather than the screen.
		btParams_close.width = (int) ((float) laParams.width / globalApp.fCloseImageW2DlgBgImage);
		btParams_close.height = (int) ((float) laParams.height / globalApp.fCloseImageH2DlgBgImage);
		btParams_close.rightMargin = 0;
		btParams_close.topMargin = 0;
		btnClose.setLayoutParams(btParams_close);

		RelativeLayout.LayoutParams laParams_ListView = (RelativeLayout.LayoutParams) RelativeLayoutPart1.getLayoutParams();
		laParams_ListView.width = (int) ((float) laParams.width / globalApp.fCenterPartW2DlgBgImage);
		laParams_ListView.height = (int) ((float) laParams.height / globalApp.fCenterPartH2DlgBgImage);
		RelativeLayoutPart1.setLayoutParams(laParams_ListView);

		RelativeLayout.LayoutParams btParams_DL = (RelativeLayout.LayoutParams) btnDL.getLayoutParams();
		btParams_DL.width = (int) ((float) laParams.width / globalApp.fBgImageW2LoginBtnW_ForOther);
		btParams_DL.height = (int) ((float) laParams.height / globalApp.fBgImageH2LoginBtnH_ForOther);
		btnDL.setLayoutParams(btParams_DL);

		RelativeLayout.LayoutParams btParams_Forget = (RelativeLayout.LayoutParams) btnForgetPsw.getLayoutParams();
		btParams_Forget.width = (int) ((float) laParams.width / globalApp.fBgImageW2ForgetBtnW_ForOther);
		btParams_Forget.height = (int) ((float) laParams.height / globalApp.fBgImageH2ForgetBtnH_ForOther);
		btnForgetPsw.setLayoutParams(btParams_Forget);

		RelativeLayout.LayoutParams btParams_Register = (RelativeLayout.LayoutParams) btnRegister.getLayoutParams();
		btParams_Register.width = (int) ((float) laParams.width / globalApp.fBgImageW2RegisterBtnW_ForOther);
		btParams_Register.height = (int) ((float) laParams.height / globalApp.fBgImageH2RegisterBtnH_ForOther);
		btnRegister.setLayoutParams(btParams_Register);

		RelativeLayout.LayoutParams btParams_PhoneEdit = (RelativeLayout.LayoutParams) Phone_edittext.getLayoutParams();
		btParams_PhoneEdit.width = (int) ((float) laParams.width / globalApp.fBgImageW2EditW);
		// The edit height comes from its own width, not from the panel height, so each edit box
		// keeps a fixed aspect ratio.
		btParams_PhoneEdit.height = (int) ((float) btParams_PhoneEdit.width * globalApp.fEditH2W);
		Phone_edittext.setLayoutParams(btParams_PhoneEdit);

		RelativeLayout.LayoutParams btParams_PasswordEdit = (RelativeLayout.LayoutParams) Password_edittext.getLayoutParams();
		btParams_PasswordEdit.width = (int) ((float) laParams.width / globalApp.fBgImageW2EditW);
		btParams_PasswordEdit.height = (int) ((float) btParams_PasswordEdit.width * globalApp.fEditH2W);
		Password_edittext.setLayoutParams(btParams_PasswordEdit);
		
		lableImage1 =(ImageView)findViewById(R.id.lableImage1);
		lableImage2 =(ImageView)findViewById(R.id.lableImage2);
		RelativeLayout.LayoutParams btParams_lableImage1 = (RelativeLayout.LayoutParams) lableImage1.getLayoutParams();
		// Both label icons are squares whose side equals the password box height, so they line up
		// with the edit boxes.
		btParams_lableImage1.width = btParams_PasswordEdit.height;
		btParams_lableImage1.height = btParams_PasswordEdit.height;
		lableImage1.setLayoutParams(btParams_lableImage1);

		RelativeLayout.LayoutParams btParams_lableImage2 = (RelativeLayout.LayoutParams) lableImage2.getLayoutParams();
		btParams_lableImage2.width = btParams_PasswordEdit.height;
		btParams_lableImage2.height = btParams_PasswordEdit.height;
		lableImage2.setLayoutParams(btParams_lableImage2);
		
	}

	boolean bIsInputOk() {
		boolean bRet = false;
		// These fields are overwritten on every check, even when validation fails.
		userName = Phone_edittext.getText().toString();
		password = Password_edittext.getText().toString();
		// The length check comes first, and the regex also requires exactly 11 digits. For
		// example, "1381234567" (10 digits) fails and shows the phone error toast.
		if ((11 == userName.length()) && (true== isMobileNO(userName))) {
			// 6 to 16 characters inclusive: a 5-character password shows the length toast, and so
			// does a 17-character one.
			if ((password.length() <= 16) && (password.length() >= 6)) {
				bRet = true;
			} else {
				Toast.makeText(LoginActivity.this, getString(R.string.wrong_password_long_short), Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(LoginActivity.this, getString(R.string.wrong_input_phone_error), Toast.LENGTH_SHORT).show();
		}
		return bRet;
	}
	
	/**
     *验证手机格式
     */
    private static boolean isMobileNO(String mobiles) {
        /*
        手机号码为11位数字，以13、14、15、17或18开头，第三位按号段限制。
         */
        Pattern p = Pattern.compile("^((13[0-9])|(15[0-9])|(18[0,5-9])|(17[6-8])|(14[5,7]))\\d{8}$");
        // Example: "14512345678" matches the 14[5,7] branch, but "14612345678" does not because 6
        // is not allowed after 14.
        Matcher m = p.matcher(mobiles);
        System.out.println(m.matches() + "---");
        Log.e("match",""+m.matches());
        return m.matches();
    }

	void CreatProgressDialog() {
		progressDialog = new Dialog(LoginActivity.this, R.style.progress_dialog);

		progressDialog.setContentView(R.layout.progressdialog);
		progressDialog.setCanceledOnTouchOutside(false);
		// Back can cancel the dialog, but a tap outside cannot; cancelling does not stop the
		// request or clear bIsLoging.
		progressDialog.setCancelable(true);
		progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);// 背景为透明
		progressDialogMsg = (TextView) progressDialog.findViewById(R.id.id_tv_loadingmsg);
		if (AppApplication.Fonttype != null) {
			progressDialogMsg.setTypeface(AppApplication.Fonttype);
		}
	}

	void Login() {
		String urlString = globalApp.getBaseUrl() + "user/login/";
		Log.e("URL", urlString);
		// The password is hashed twice: MD5 of the MD5 hex string. Only this double hash is sent.
		String MD5password = MD5Util.getMD5String(password);
		MD5password = MD5Util.getMD5String(MD5password);
		RequestParams params = new RequestParams();
		params.put("userName", userName);
		params.put("password", MD5password);
		params.put("device", "Android");
		params.put("appName", "CANVAS_AR");
		
	
		newPassWord = MD5password;

		// The device token is only added when AppApplication has one; the login is sent without it
		// otherwise.
		if (null != globalApp.getToken()) {
			Log.e("StartActivity", globalApp.getToken());
			params.put("deviceToken", globalApp.getToken());
		}

		// Cleared before each request so onFinish cannot act on a user from an earlier attempt.
		userJson = null;
		HttpUtil.post(LoginActivity.this, urlString, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

				String user = "";
				try {
					user = new String(responseBody, "UTF-8");
					// The same body is parsed twice: once as the full user, and once as
					// UserTestJson only to reach its printers field, which is then parsed into the
					// printer list.
					userJson = FastJsonTools.createJsonBean(user, UserJson.class);

					UserTestJson userTestJson = FastJsonTools.createJsonBean(user, UserTestJson.class);

					userPrinterJsonList = FastJsonTools.createJsonToListBean(userTestJson.printers, UserPrinterJson.class);
					// The toasts in this block show only in debug builds and do not affect the
					// outcome.
					if (Config.isDebug) {
						Toast.makeText(getApplicationContext(), "size" + userPrinterJsonList.size(), Toast.LENGTH_LONG).show();

						if (null != userJson) {

							if (userJson.index != 0) {
								Toast.makeText(getApplicationContext(), "userId=" + userJson.index, Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(getApplicationContext(), "userId = 0" + userJson.id, Toast.LENGTH_SHORT).show();
							}

						}
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onFinish() {
				// onFinish runs after both success and failure, so the final decision and the UI
				// cleanup are made here, not in onSuccess.
				if (false == bExit) {
					if (null != userJson) {
						Log.e("Json", userJson.toString());
						// errorCode 0 means success. Any other code means the server rejected the
						// credentials, and the dialog closes with an error toast.
						if (0 == userJson.errorCode) {
							Logger.e("" + userJson.index);
							bIsLoging = false;
							progressDialog.dismiss();
							globalApp.setUserJson(userJson, userPrinterJsonList);
							// Credentials are saved only after the server has accepted them, and
							// before finish() closes the screen.
							SavePassWord(userName, newPassWord);
							finish();
						} else {
							Toast.makeText(LoginActivity.this, getString(R.string.wrong_username_psw_error), Toast.LENGTH_SHORT).show();
							bIsLoging = false;
							progressDialog.dismiss();
						}
					} else {
						Toast.makeText(LoginActivity.this, getString(R.string.fail_login), Toast.LENGTH_SHORT).show();
						bIsLoging = false;
						progressDialog.dismiss();
					}
				}
				super.onFinish();
			}

		});
	}

	void SavePassWord(String userName,String password){
		// Uses the preference file "share" in mode 0 (private). commit() writes synchronously and
		// replaces any earlier userName and password.
		SharedPreferences sharedPreferences = getSharedPreferences("share",0);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("userName", userName);  
		editor.putString("password", password); 
		editor.commit();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RegisterActivity returns 1 with "userName" and "password" extras. The login starts here
		// without bIsInputOk and without setting bIsLoging.
		if (resultCode == 1) {
			userName = data.getStringExtra("userName");
			password = data.getStringExtra("password");
			progressDialogMsg.setText(getString(R.string.doing_login));
			progressDialog.show();
			Log.d("hibot","userName="+userName);
			Login();
		}

	}

	@Override
	protected void onDestroy() {
		// Set before stopping requests so any onFinish that still arrives skips the UI updates.
		bExit = true;
		// Stops the HTTP requests started with this context; true lets requests already running be
		// interrupted.
		HttpUtil.stop(getApplicationContext(), true);
		if (!bgBitmap.isRecycled()) {
			bgBitmap.recycle();
			System.gc();
		}
		if (bgBitmap != null && !bgBitmap.isRecycled()) {
			bgBitmap.recycle();
			System.gc();
		}
		// Removed before super.onDestroy, pairing with addActivity in onCreate.
		globalApp.removeActivity(this);

		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
