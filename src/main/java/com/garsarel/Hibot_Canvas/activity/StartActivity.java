/*
 * Serves as the splash screen: it registers for push messages, shows a loading image, asks the
 * server whether a newer app build exists, then signs in with saved credentials and moves on to
 * the next screen. A background TimeThread posts two timed messages to MyHandler. After one second
 * the loading bitmap goes in, and after two seconds the version check starts. The version
 * request's onFinish chooses between an upgrade notice, a retry-style dialog or
 * ReadPassWordAndLogin. The login request's onFinish stores the user on the application object and
 * calls FinishAndGoToMainScene. The bExit flag, set in onDestroy, stops late HTTP callbacks from
 * showing dialogs or starting screens once the activity is gone.
 */
package com.garsarel.Hibot_Canvas.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garsarel.Hibot_Canvas.Json.SystemJson;
import com.garsarel.Hibot_Canvas.Json.UserJson;
import com.garsarel.Hibot_Canvas.Json.UserPrinterJson;
import com.garsarel.Hibot_Canvas.Json.UserTestJson;
import com.garsarel.Hibot_Canvas.R;
import com.garsarel.Hibot_Canvas.application.AppApplication;
import com.garsarel.Hibot_Canvas.util.FastJsonTools;
import com.garsarel.Hibot_Canvas.util.HttpUtil;
import com.garsarel.Hibot_Canvas.util.UpdateApkManager;
import com.garsarel.Hibot_Canvas.widget.CustomDialog;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class StartActivity extends Activity 
{
	/**
	 * Parsed upgrade response, written by onSuccess or onFailure of the version request and read
	 * in its onFinish; it is null when the request fails or the body cannot be decoded.
	 */
	SystemJson        	systemJson = null;
	UserJson 			userJson = null;
	/**
	 * Printers parsed from the login response, handed to the application together with userJson
	 * when errorCode is 0.
	 */
	List<UserPrinterJson>  userPrinterJsonList = new ArrayList<UserPrinterJson>();
	
	/**
	 * Message codes for MyHandler: 1 shows the loading image and 2 starts the version check.
	 */
	private static final int BackGround_Change = 1;
	private static final int TYPE_Time = 2;

	ImageView     	Start_Bg;
	private AppApplication 	globalApp;
	MyHandler      	myHandler = null;
	TimeThread     	timeThread;
	TextView  	    TV_Company;
	/**
	 * Becomes true only in onDestroy; both HTTP onFinish callbacks and FinishAndGoToMainScene test
	 * it so nothing navigates after teardown.
	 */
	boolean         bExit = false;
	/**
	 * One message obtained from HandlerExtension; whichever push callback runs fills obj and sends
	 * it to that handler.
	 */
	Message   		pushRegisterMsg = null;
	/**
	 * Kept so onDestroy can recycle the loading bitmap.
	 */
	Bitmap 			bg = null;
	
	SharedPreferences preferences;
	String user;
    @Override
   
  
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_start);
		
		globalApp = (AppApplication)getApplication();
		globalApp.addActivity(this);
		
		myHandler = new MyHandler(this);
		
		Start_Bg = (ImageView)findViewById(R.id.SplashView);
		TV_Company = (TextView)findViewById(R.id.company);
		TV_Company.setText(getString(R.string.company));
		Log.e("startactivity","XGpush");
		// The handler is created here on the main thread, so the push registration result is
		// handled on that thread rather than inside the callback.
		Handler handler = new HandlerExtension(this);
		pushRegisterMsg = handler.obtainMessage();
		
		//信鸽注册
		XGPushManager.registerPush(getApplicationContext(), new XGIOperateCallback() 
				{
					@Override
					public void onSuccess(Object data, int flag) 
					{
						Log.w("TPush", "+++ register push sucess. token:"+data);
						pushRegisterMsg.obj = "+++ register push sucess. token:" + data;
						pushRegisterMsg.sendToTarget();
					}
					
					@Override
					public void onFail(Object data, int errCode, String msg) 
					{
						Log.w("TPush", "+++ register push fail. token:"+data+ ", errCode:"+ errCode + ",msg:"+ msg);
						pushRegisterMsg.obj = "+++ register push fail. token:"+data+ ", errCode:"+ errCode + ",msg:"+ msg;
						pushRegisterMsg.sendToTarget();
					}
		});
		
		
		// Starts the timed splash sequence; the version check, and through it the login, begins
		// only from this thread's second message.
		timeThread = new TimeThread();
		timeThread.start();
	}

	/**
	 * Counts elapsed seconds: no goes 0→1 after the first sleep and posts BackGround_Change, then
	 * 1→2 and posts TYPE_Time. At 3 and 4 it sends nothing and then ends, so each message is sent
	 * once.
	 */
	class TimeThread extends Thread {
		int no = 0;

		@Override
		public void run() {
			try
			{
				while (no < 4) {
					Thread.sleep(1000);
					no++;
					if (no == 1) {
						Message msg = new Message();
						msg.what = BackGround_Change;
						myHandler.sendMessage(msg);
					}

					if (no == 2) {
						//检查版本
						Message msg = new Message();
						msg.what = TYPE_Time;
						myHandler.sendMessage(msg);
					}

				}
			}catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Handles the two timed messages on the main thread and holds the activity through a weak
	 * reference, so queued messages do not keep it strongly reachable.
	 */
	class MyHandler extends Handler 
	{
		WeakReference<StartActivity> mActivity;
		
		MyHandler(StartActivity activity) 
		{
	        mActivity = new WeakReference<StartActivity>(activity);
	    }

		@Override
		public void handleMessage(Message msg)
		{
			final StartActivity theActivity = mActivity.get();

			switch (msg.what) 
			{
				case BackGround_Change:
				{
					// The bitmap is stored in the outer field bg, which is the one onDestroy
					// recycles.
					bg = globalApp.readBitMap(StartActivity.this, R.drawable.loading);  
					theActivity.Start_Bg.setImageBitmap(bg);
				}
				break;
					
				case TYPE_Time:// 发送需要处理耗时操作的信息    
				
					theActivity.GetVersion();
				break;
				default:
					break;
			}
			super.handleMessage(msg);
		}
	}

	//复写Handler,接受处理信鸽的Handler消息
	private class HandlerExtension extends Handler 
	{
		WeakReference<StartActivity> mActivity;

		HandlerExtension(StartActivity activity) 
		{
			mActivity = new WeakReference<StartActivity>(activity);
		}

		/**
		 * Runs when a registration result arrives: copies the current token from XGPushConfig into
		 * the application, where Login later reads it as deviceToken.
		 */
		@Override
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);

			StartActivity theActivity = mActivity.get();

			if (theActivity == null) 
			{
				theActivity = new StartActivity();
			}

			if (msg != null) 
			{
				Log.w("TPush", msg.obj.toString());
				globalApp.setToken(XGPushConfig.getToken(theActivity));
				Log.e("Token", "" + XGPushConfig.getToken(theActivity));
			} 
			else
			{
				Log.e("Token111", XGPushConfig.getToken(theActivity));
			}
		}
	}
	
	void GetVersion()  
	{
		GetAppVersionFromNetWork();//get the internet version
	}
	
	/**
	 * Requests upgrade info for bintype CANVAS_AR and devicetype 200. onFinish runs after
	 * onSuccess or onFailure has set systemJson, so every decision is made there.
	 */
	public void GetAppVersionFromNetWork()
    {
		String Address = globalApp.getBaseUrl()+"main/system/upgrade/?bintype=CANVAS_AR&devicetype=200";//CANVAS_AR	
		

		//获取网络上的版本信息
		HttpUtil.get(this,Address, new AsyncHttpResponseHandler() 
		{
			@Override
			public void onSuccess(int statusCode,
					Header[] headers, byte[] responseBody)
			{
				try 
				{
					Log.e("systemJson",new String(responseBody,"UTF-8"));
					String text =new String(responseBody,"UTF-8");
					systemJson = FastJsonTools.createJsonBean(text, SystemJson.class);
				} 
				catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
                    systemJson = null;
				}
			}

			@Override
			public void onFailure(int statusCode,Header[] headers, byte[] responseBody, Throwable error) 
			{
				systemJson = null;
			}


			@Override
			public void onFinish() 
			{
				// After onDestroy the callback only completes, so no dialog appears on a destroyed
				// activity and no login starts.
				if(bExit == true)
				{
					super.onFinish();
					return;
				}
				if(systemJson == null)
				{
                    ShowNoVersionDialog();
				}
				else
				{
					// Builds "200.<versionCode>." and looks for it inside binVersion. Example:
					// versionCode 15 gives "200.15.", so a binVersion of "200.15.3" counts as
					// current and login follows, while "200.16.0" shows the upgrade notice.
					int iVersion = 0;
					String StrVersionCode = "200.";

					boolean bNeedUpgrade = false;   //根据版本信息判断是都需要更新


					// An index of 0 from the server skips the code comparison and leads straight
					// to login.
					if(systemJson.index == 0)       //是最新版本
					{
                       bNeedUpgrade = false;
					}
					else
					{
						iVersion = getVersionCode(StartActivity.this);
						StrVersionCode = StrVersionCode + iVersion +".";

						// A versionCode of 0 means the package lookup failed; the no-version
						// dialog then leads to login through its button.
						if(iVersion>0)
						{
							if(systemJson.binVersion.indexOf(StrVersionCode) != -1)//如果当前版本是新版本
							{	
								bNeedUpgrade = false;
							}
							else
							{
								UpdateApkManager updateManager = new UpdateApkManager(StartActivity.this);
								
								//设置更新容
								updateManager.updateUrl = globalApp.getBaseUrlDownLoad() + systemJson.upgradeURL;
								
								// Forced and optional upgrades differ only in bForceUpgrade and
								// the message. Both set bNeedUpgrade, so login is not started here
								// and what follows is up to UpdateApkManager.
								if(systemJson.force == true)
								{
									//autoupgrade
									updateManager.bForceUpgrade = true;
									updateManager.updateMessage = getString(R.string.action_new_version_force);
									updateManager.showNoticeDialog();	
		
									bNeedUpgrade = true;
								}
								else 
								{
									updateManager.bForceUpgrade = false;
									updateManager.updateMessage = getString(R.string.action_new_version);
									updateManager.showNoticeDialog();
									
									bNeedUpgrade = true;
								}

							}
						}
						else
						{
							ShowNoVersionDialog();
						}

					}

					// Only the no-upgrade paths reach login directly; the dialog paths reach it
					// through their buttons.
					if(bNeedUpgrade == false)
					{
				    	ReadPassWordAndLogin();
					}
				}

				super.onFinish();
			}
		});
		
    }
	
	
	/**
	 * Returns the installed package's versionCode, or 0 when the lookup throws or yields nothing.
	 */
	public int getVersionCode(Context context)
	{
	    int versionCode = 0;
	    try 
	    {
	        PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	        if (pi != null) 
	        {
	            versionCode = pi.versionCode;
	        }
	    } 
	    catch (PackageManager.NameNotFoundException e) 
	    {
	        e.printStackTrace();
	    }
	    return  versionCode;
	}
	
	
	/**
	 * Non-cancelable, so the user must pick one: the exit button still continues to login, and
	 * retry repeats the version request.
	 */
	void ShowNoNetworkDialog()
	{
		CustomDialog.Builder builder = new CustomDialog.Builder(StartActivity.this);
		builder.setCancelable(false);
		builder.setMessage(this.getString(R.string.wrong_no_net));
		builder.setTitle(this.getString(R.string.dialog_title));
		builder.setPositiveButton(this.getString(R.string.action_out),
				new android.content.DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();	
						
						ReadPassWordAndLogin();
						
					}
				});
		builder.setNegativeButton(this.getString(R.string.action_retry),
				new android.content.DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						dialog.dismiss();
						GetAppVersionFromNetWork();
					
					}
				});
		builder.create().show();
	}

	/**
	 * Non-cancelable, and its negative button has a null label, so continuing to login through the
	 * positive button is the way onward.
	 */
	void ShowNoVersionDialog()
	{
		CustomDialog.Builder builder = new CustomDialog.Builder(StartActivity.this);
		builder.setCancelable(false);
		builder.setMessage(this.getString(R.string.fail_get_version_askfor_retry));
		builder.setTitle(this.getString(R.string.dialog_title));
		builder.setPositiveButton(this.getString(R.string.action_go_on),
				new android.content.DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();	

						ReadPassWordAndLogin();
					}
				});
		builder.setNegativeButton(null,
				new android.content.DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{

					}
				});
		builder.create().show();
	}

	/**
	 * Makes sure a push token is known, then logs in when both saved fields are non-empty and
	 * otherwise goes straight to the next screen. Example: userName "a" with an empty password
	 * skips Login.
	 */
	void ReadPassWordAndLogin()
	{
		// If no registration result has arrived yet, registers again and takes whatever token
		// XGPushConfig already holds. A null token is left unset, and Login then omits
		// deviceToken.
		if(globalApp.getToken()==null)
		{
			XGPushManager.registerPush(getApplication());
			if(XGPushConfig.getToken(this)!=null)
			{
				globalApp.setToken(XGPushConfig.getToken(this));
				Log.e("Token2", globalApp.getToken());
			}
		}
		//读取保存的用户名密码
		SharedPreferences sharedPreferences = this.getSharedPreferences("share", MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			String userName = sharedPreferences.getString("userName", "");
			String password = sharedPreferences.getString("password", "");
			if (userName != null && password != null)
			{
				if ((userName.length() > 0)&&(password.length() > 0))
				{
					Login(userName, password);
				} 
				else
				{
					FinishAndGoToMainScene();
				}

			} 
			else 
			{
				Toast.makeText(getApplication(), getString(R.string.fail_get_user_info), Toast.LENGTH_LONG).show();
				FinishAndGoToMainScene();
			}
		} 
		else 
		{
			Toast.makeText(getApplication(), getString(R.string.fail_get_user_info),Toast.LENGTH_LONG).show();
			FinishAndGoToMainScene();
		}
	}

	public void ForceExit()
	{
		finish();
	}


	/**
	 * Posts the credentials as form fields and adds deviceToken only when a token is known; the
	 * outcome is handled in onFinish.
	 */
	void Login(String username, String password)
    {
		String Address = globalApp.getBaseUrl() + "user/login/";
		RequestParams params = new RequestParams();
	
		params.put("userName", username);
		params.put("password", password);
		params.put("device", "Android");
		params.put("appName", "CANVAS_AR");
		if(globalApp.getToken()!=null)
		{
			Log.e("StartActivity", globalApp.getToken());
			params.put("deviceToken", globalApp.getToken());
		}
		
		HttpUtil.post(this,Address, params, new AsyncHttpResponseHandler() 
		{
			@Override
			public void onSuccess(int statusCode,
					Header[] headers, byte[] responseBody) 
			{
				try 
				{
					// Raw response text, parsed twice below: once as UserJson and once as
					// UserTestJson.
					user =new String(responseBody,"UTF-8");
					
					userJson = FastJsonTools.createJsonBean(user, UserJson.class);
					UserTestJson userTestJson=FastJsonTools.createJsonBean(user, UserTestJson.class);
					// The printers field is read through UserTestJson and then converted into a
					// list of UserPrinterJson.
					userPrinterJsonList = FastJsonTools.createJsonToListBean(userTestJson.printers, UserPrinterJson.class);
				} 
				catch (UnsupportedEncodingException e) 
				{
					e.printStackTrace();
                    userJson = null;
					userPrinterJsonList = null;
				}
			}

			@Override
			public void onFailure(int statusCode,Header[] headers, byte[] responseBody, Throwable error) 
			{
				userJson = null;
				try 
				{
					Log.e("login",new String(responseBody,"UTF-8"));
				} 
				catch (Exception e) 
				{
					
				}
			}

			
			@Override
			public void onFinish() 
			{
				// Every outcome on a live activity, success or not, ends in
				// FinishAndGoToMainScene. A missing response or a nonzero errorCode clears the
				// user on the application and shows a toast first.
				if (bExit == false) 
				{
					if(userJson  != null)
					{
						if(userJson.errorCode == 0)   //正常
						{
							//用户登入信息有效
							globalApp.setUserJson(userJson,userPrinterJsonList);
						}
						else
						{
							globalApp.setUserJson(null,null);
							Toast.makeText(getApplication(), getString(R.string.fail_get_user_info), Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						//用户登入信息无效
						globalApp.setUserJson(null,null);
						Toast.makeText(getApplication(), getString(R.string.fail_get_user_info),Toast.LENGTH_LONG).show();
					}
					
					FinishAndGoToMainScene();
				} 
				super.onFinish();
			}
		});
	}
	
	
	

	/**
	 * The exit button closes only this activity; retry repeats the version request.
	 */
	public void ShowDownSceneJsonInfoErrorDialog(int iType)
	{
		
		CustomDialog.Builder builder = new CustomDialog.Builder(StartActivity.this);
		builder.setMessage(this.getString(R.string.fail_up_version));
		builder.setTitle(this.getString(R.string.dialog_title));
		builder.setPositiveButton(this.getString(R.string.action_out),
				new android.content.DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						finish();
					}
				});
		builder.setNegativeButton(this.getString(R.string.action_retry), new android.content.DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
				GetAppVersionFromNetWork();
			}

		});
		builder.create().show();
		
	}

	public void FinishAndGoToMainScene()
	{
		if(bExit == false)
		{
			// isFirstIn defaults to true, so with no stored flag GuideActivity opens. This method
			// only reads the flag and never writes it.
			SharedPreferences preferences = getSharedPreferences ("first_tag", MODE_PRIVATE); 
			boolean isFirstIn = preferences.getBoolean ("isFirstIn", true);  
			
			Intent intent = new Intent(); 
			if (isFirstIn) 
			{
				//第一次
				intent.setClass(StartActivity.this, GuideActivity.class);
			}
			else
			{
				//非第一次
				intent.setClass(StartActivity.this, DrawActivity.class);
			}
			startActivity(intent);

			// Finishing here keeps the splash screen off the back stack.
			finish();
		}
	}
	
	@Override
	protected void onDestroy() 
	{
        // Set before anything else so callbacks that finish during teardown already see it.
        bExit = true;
		
		if(bg != null && bg.isRecycled() == false)
		{
			bg.recycle();
			System.gc();
		} 
		
		// Cancels requests tied to the application context so their handlers stop.
		HttpUtil.stop(getApplicationContext(),true);
		globalApp.removeActivity(this);
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// On key-down, Back finishes the activity and kills the whole process, ending the app
		// rather than returning to an earlier screen.
		switch (event.getAction()) 
		{
            case KeyEvent.ACTION_DOWN:
            	if (keyCode == KeyEvent.KEYCODE_BACK)
            	{
            		finish();
            		android.os.Process.killProcess(android.os.Process.myPid());
            	}
                break;
        }
        return super.onKeyDown(keyCode, event);
    }
	
	@Override
	protected void onPause()
	{
		
		super.onPause();
		// Paired with onActivityStarted in onResume so the push library sees this activity's
		// visibility.
		XGPushManager.onActivityStoped(this);
	}
	@Override
	protected void onResume() {
		super.onResume();
		Log.e("", "resume");
		// Returns a click result when the activity is opened from a notification. If its custom
		// JSON has login equal to 1, LoginActivity opens on top; a missing or non-integer login
		// key throws JSONException, which is caught and logged.
		XGPushClickedResult click = XGPushManager.onActivityStarted(this);
		if(click!=null)
		{
		Log.e("", "startclick");
			String customContent = click.getCustomContent();
			if (customContent != null && customContent.length() != 0) 
			{
				try 
				{
					JSONObject obj = new JSONObject(customContent);
					// 获取自定义 key-value
				
					int login = obj.getInt("login");
					 if (login==1)
					 {
						 Intent intent = new Intent();
						 intent.setClass(StartActivity.this, LoginActivity.class);
						 startActivity(intent);
					 }
		  	} catch (JSONException e) 
		  	{
		  		e.printStackTrace();}
		  	}
		}
	}
	
	
}
