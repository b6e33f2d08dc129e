/*
 * Lets the user pick base height, total height and width for a canvas image, uploads the image
 * file with those values, and on success passes the returned print file to the printer list.
 * onCreate reads the file path and the setcanvas flag from the intent, then builds the controls,
 * sizes the layout and creates the progress dialog, in that order, since SetItemSizeAndPos works
 * on views found in InitControl. The slider listeners keep the progress_* fields current, and
 * postCanvas derives every value it sends from them. The upload's onFinish leads either to
 * CanvasPrint or to a retry dialog, and the size list in globalApp decides when a repeat upload is
 * questioned.
 */
package com.garsarel.Hibot_Canvas.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garsarel.Hibot_Canvas.Json.PrintPhotoJson;
import com.garsarel.Hibot_Canvas.R;
import com.garsarel.Hibot_Canvas.application.AppApplication;
import com.garsarel.Hibot_Canvas.util.FastJsonTools;
import com.garsarel.Hibot_Canvas.util.HttpUtil;
import com.garsarel.Hibot_Canvas.util.NoDoubleClickListener;
import com.garsarel.Hibot_Canvas.widget.CustomDialog;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import me.evdanor.switchbutton.SwitchButton;

import org.apache.http.Header;

public class PrintSetActivity extends Activity 
{
	
	/**
	 * Sent as the showType extra when the printer list is opened because the user has no printer.
	 */
	private static final int PageShowType_From_NoPrinter  = 1003;	
	
	private AppApplication globalApp;	
	RelativeLayout RelativeLayoutPart = null;
	RelativeLayout RelativeLayoutPart1 = null;
	ImageView BgImageView = null;
	Bitmap bgBitmap = null;
	ImageView CanvasImage = null;
	Button btnClose = null ;
	Button btnPrint = null ;
	
	TextView textViewModleName = null;
	TextView tv_baseheight_title = null;
	TextView tv_baseheight_num = null;
	
	TextView tv_blur_title = null;
	TextView tv_blur_num = null;
	
	TextView tv_totalheight_title = null;
	TextView tv_totalheight_num = null;
	
	SeekBar sb_baseheight = null;
	SeekBar sb_totalheigth = null;
	SeekBar sb_blur = null;
	
	private Dialog progressDialog ;
    TextView progressDialogMsg = null ;
	
	/**
	 * Path of the image file to upload, taken from the canvasPath extra and reused by every upload
	 * and retry.
	 */
	String canvasPath ;
	
	/**
	 * With MaxTime, debounces ShowModelImage: a tap within 2000 ms of the last accepted tap is
	 * ignored.
	 */
	long lastClick ;
	long MaxTime = 2000;
	int lastID = -1;
	
	int progress_baseheight = 3;   //基础高度的整型数值
	float baseheight = 0.3f;         // 基础高度的浮点数值
	int progress_totalheight = 11;       //总高度
	float totalheight = 0.0f;
	/**
	 * Width in mm; its slider is offset by 30, so slider progress 15 gives this initial 45.
	 */
	int progress_width = 45;        //宽度
	int progress_blur = 0;
	float	width = 0.0f;
	float blur = 0.0f;
	boolean isnotify = false;
	
	SwitchButton sb_notify;
	
	/**
	 * From the setcanvas extra; when true, the base height row is hidden and base height is forced
	 * to 0, so the upload sends baseHeight 0.0.
	 */
	boolean isSetCanvas = false;
	
	/**
	 * Parsed upload response; onFinish treats non-null as success, and CanvasPrint reads
	 * printFilePath and index from it.
	 */
	PrintPhotoJson printphotojson = null;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
   
        setContentView(R.layout.activity_print_set);
        globalApp = (AppApplication)getApplication();
        globalApp.addActivity(this);
        
        Intent intent=getIntent();
        canvasPath = intent.getStringExtra("canvasPath");
        isSetCanvas = intent.getBooleanExtra("setcanvas", false);
        
        InitControl();
        SetItemSizeAndPos();// 动态设置控件的大小和位置
        CreatProgressDialog();

    }
	
	
	void InitControl()
	{
		CanvasImage = (ImageView) findViewById(R.id.view_canvas);
		// Shows the canvas result bitmap held by globalApp as the preview.
		CanvasImage.setImageBitmap(globalApp.getCanvasResult());
		
		sb_notify = (SwitchButton) findViewById(R.id.sb_notify);
		sb_notify.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Sent as toNotify with the next upload.
				isnotify = isChecked;
			}
		});
		
		
		
		RelativeLayoutPart = (RelativeLayout) findViewById(R.id.RelativeLayoutPart);
		
		RelativeLayoutPart1 = (RelativeLayout) findViewById(R.id.RelativeLayoutPart1);
		RelativeLayoutPart1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ShowModelImage(); // 弹出模型视图
			}
		});
		
		
		//背景
		BgImageView = (ImageView)findViewById(R.id.BgImage);
		bgBitmap = globalApp.readBitMap(this, R.drawable.other_window_bg);
		BgImageView.setImageBitmap(bgBitmap);
		
		
		btnClose = (Button)findViewById(R.id.Close);
		// Closing just finishes this activity, returning to whatever started it.
		btnClose.setOnClickListener(new NoDoubleClickListener() {
			@Override
			public void onNoDoubleClick(View v) {
				finish();
			}
		});
		
		btnPrint = (Button)findViewById(R.id.Print);
		btnPrint.setOnClickListener(new NoDoubleClickListener() {
			@Override
			public void onNoDoubleClick(View v) {
				// The progress dialog is shown first; if the sizes repeat,
				// ShowSameCanvasUploadDialog dismisses it again before asking.
				progressDialogMsg.setText(getString(R.string.doing_update_model));
				progressDialog.show();//开启进度条
				
				// A repeat is asked about only when globalApp already holds sizes and findSize
				// matches all three current slider values.
				if(!globalApp.isListEmply()
						&&globalApp.findSize(progress_baseheight, progress_totalheight, progress_width))// 判断如果已经是更新模型，设置的size与上次一样，弹出提示框
				{
					ShowSameCanvasUploadDialog();
				}
				else
				{
					postCanvas(canvasPath);
					Log.e("path", canvasPath);
				}
			}
		});
		
		tv_baseheight_title = (TextView) findViewById(R.id.tv_baseheight_title);
		tv_baseheight_num = (TextView) findViewById(R.id.tv_baseheight_num);
		tv_baseheight_num.setText(baseheight + " (mm) ");
		
		tv_blur_title = (TextView) findViewById(R.id.tv_blur_title);
		tv_blur_num = (TextView) findViewById(R.id.tv_blur_num);
		// The initial label matches what postCanvas would send, for example 45×54 when fCanH2W is
		// 1.2, since 45 × 1.2 = 54 after truncation.
		tv_blur_num.setText(progress_width + "×" + (int)(progress_width * globalApp.getfCanH2W()) + " (mm) ");
		
		tv_totalheight_title = (TextView) findViewById(R.id.tv_totalheight_title);
		tv_totalheight_num = (TextView) findViewById(R.id.tv_totalheight_num);
		tv_totalheight_num.setText(progress_totalheight + " (mm) ");
	
		textViewModleName = (TextView)findViewById(R.id.ModleName);
		
		// The custom font is applied only when globalApp has one loaded; otherwise the layout
		// fonts stay.
		if(globalApp.Fonttype != null){
			sb_notify.setTypeface(globalApp.Fonttype);
			btnPrint.setTypeface(globalApp.Fonttype);
			textViewModleName.setTypeface(globalApp.Fonttype);
			tv_baseheight_title.setTypeface(globalApp.Fonttype);
			tv_baseheight_num.setTypeface(globalApp.Fonttype);
			tv_blur_title.setTypeface(globalApp.Fonttype);
			tv_blur_num.setTypeface(globalApp.Fonttype);
			tv_totalheight_title.setTypeface(globalApp.Fonttype);
			tv_totalheight_num.setTypeface(globalApp.Fonttype);
		}
		
		RelativeLayout rv_baseheight = (RelativeLayout) findViewById(R.id.rv_baseheight);
		sb_baseheight = (SeekBar) findViewById(R.id.sk_baseheight);
		// Hiding uses INVISIBLE, so the row keeps its space in the layout.
		if(isSetCanvas){
			rv_baseheight.setVisibility(View.INVISIBLE);
			progress_baseheight = 0;
			baseheight = 0f;
		}
		else{
			rv_baseheight.setVisibility(View.VISIBLE);
		}
		
		sb_baseheight.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				progress_baseheight = progress;
				// The slider works in tenths of a millimetre: progress 3 gives 0.3 mm.
				baseheight = (float)progress_baseheight / 10;
				tv_baseheight_num.setText(baseheight + " (mm) ");
			}
		});
		
		sb_totalheigth = (SeekBar) findViewById(R.id.sk_totalheight);
		sb_totalheigth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					
			
			
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Copied only when the finger lifts; postCanvas recomputes it from
				// progress_totalheight anyway.
				totalheight = progress_totalheight;
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				progress_totalheight = progress + 1;//进度0对应1mm
				tv_totalheight_num.setText(progress_totalheight + " (mm) ");
			}
		});
		
		
		sb_blur = (SeekBar) findViewById(R.id.sk_blur);
		sb_blur.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				width = progress_width;
				blur = progress_blur;
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress 15 gives width 45; progress_blur holds the second dimension,
				// (int)(width × fCanH2W), truncated toward zero.
				progress_width = progress + 30;
				progress_blur = (int)(progress_width * globalApp.getfCanH2W());
				tv_blur_num.setText(progress_width + "×" + progress_blur  + " (mm) ");
			}
		});
	}
	
	
	// 动态设置控件的大小和位置
	void SetItemSizeAndPos()
	{
		DisplayMetrics dm = new DisplayMetrics();  //屏幕分辨率
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The larger side is taken as width, so the layout is the same in portrait and landscape.
		int ScreenWidth = dm.widthPixels;//获取手机屏幕宽度
		int ScreenHeight = dm.heightPixels;//获取手机屏幕高度
		//区分横屏和竖屏
		int mScreenWidth = 0, mScreenHeight = 0;
		if(ScreenWidth > ScreenHeight){
			mScreenWidth = ScreenWidth;
			mScreenHeight = ScreenHeight;
		}else{
			mScreenWidth = ScreenHeight;
			mScreenHeight = ScreenWidth;
		}
		float fRatioWindowBgW2ScreenBgW = 0.78f;
		// Example: 1920 by 1080 gives a ratio of about 1.78, above 0.7, so the window is 0.5 ×
		// 1920 = 960 px wide.
		float ratio = (float)mScreenWidth / (float)mScreenHeight;
		if(ratio > 0.7)
		{
			fRatioWindowBgW2ScreenBgW = (float)0.5;
		}
		
		//窗体大小和位置
		android.widget.RelativeLayout.LayoutParams laParams =(android.widget.RelativeLayout.LayoutParams)RelativeLayoutPart.getLayoutParams();
		laParams.width = (int) (mScreenWidth * fRatioWindowBgW2ScreenBgW);
		
		// Adding 0.5 before the int cast rounds the height to the nearest pixel instead of
		// truncating.
		laParams.height = (int)(laParams.width * globalApp.fDlgBgH2W + 0.5);
		RelativeLayoutPart.setLayoutParams(laParams);

		// 关闭按钮的大小和位置
		android.widget.RelativeLayout.LayoutParams btParams_close =
				(android.widget.RelativeLayout.LayoutParams)btnClose.getLayoutParams();
		// The close button scales with the window through globalApp's divisors, so it keeps its
		// proportion on every screen.
		btParams_close.width = (int)(laParams.width/globalApp.fCloseImageW2DlgBgImage); 
		btParams_close.height = (int)(laParams.height/globalApp.fCloseImageH2DlgBgImage);
		
		btParams_close.rightMargin = 0;
		btParams_close.topMargin = 0;
		
		btnClose.setLayoutParams(btParams_close);
		
		// Looks up the same view InitControl already stored; its click listener stays attached.
		RelativeLayoutPart1 = (RelativeLayout)findViewById(R.id.RelativeLayoutPart1);
		android.widget.RelativeLayout.LayoutParams btParams_Part1 =
				(android.widget.RelativeLayout.LayoutParams)RelativeLayoutPart1.getLayoutParams();
		btParams_Part1.width = (int)(laParams.width/globalApp.fBgImageW2CenterImageW) ; 
		// The centre area is 0.7 times as tall as it is wide.
		btParams_Part1.height = (int)(btParams_Part1.width * 0.7) ;
		
		RelativeLayoutPart1.setLayoutParams(btParams_Part1);
		
		
	}
	
	 // 创建进度条
    void CreatProgressDialog()
    {
		// Not cancelable by back or outside touch, so only code paths in this class dismiss it.
		progressDialog = new Dialog(PrintSetActivity.this, R.style.progress_dialog);  
	    progressDialog.setContentView(R.layout.progressdialog);  
	    progressDialog.setCanceledOnTouchOutside(false);  
	    progressDialog.setCancelable(false);  
	    
	    progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent); 
	    
	    progressDialogMsg = (TextView)progressDialog.findViewById(R.id.id_tv_loadingmsg);
	}
    
    
    public void ShowModelImage()
	{
    	// Only the first tap in each 2000 ms window opens the image view, so quick repeats don't
    	// stack activities.
    	if(System.currentTimeMillis()-lastClick > MaxTime)
        {
        	lastClick = System.currentTimeMillis();
		Intent intent = new Intent();
		intent.setClass(PrintSetActivity.this, ImageActivity.class);
		intent.putExtra("ViewImageMode", 351);
		startActivity(intent);
		/* 打开和关闭进入动画 */
		overridePendingTransition(R.anim.default_anim_in, R.anim.default_anim_out);
        }
	}
    
    void ShowSameCanvasUploadDialog()
    {
    	// The progress dialog shown by the print button is closed before the question; OK shows it
    	// again and uploads, Cancel sends nothing.
    	progressDialog.dismiss();
    	CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setCancelable(false);
		builder.setMessage(getString(R.string.wrong_update_same_model));
		builder.setTitle(getString(R.string.dialog_title));
		builder.setPositiveButton(getString(R.string.action_cancel_1), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}

		});

        builder.setNegativeButton(getString(R.string.action_ok),new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        progressDialogMsg.setText(getString(R.string.doing_update_model));
                        progressDialog.show();
                        postCanvas(canvasPath);
                    }
                });

		builder.create().show();
    }
    
    private void postCanvas(String path) {
		// Upload endpoint, relative to the server base URL held by globalApp.
		String urlString = globalApp.getBaseUrl() + "user/image/add/";

		// 定义imageName
        String timeStamp = new SimpleDateFormat(
				"yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
        
        final String canvas_path = path;
        
		// The file name is built from the local time to the second, with a png suffix.
		final String canvasname = "image_" + timeStamp + ".png";
		// All sent values are recomputed from the slider progress fields, so the request matches
		// what the labels show even if a drag never reached onStopTrackingTouch.
		blur = (int) (progress_width * globalApp.getfCanH2W());
		totalheight = progress_totalheight;
		width = progress_width;
		baseheight = (float) progress_baseheight / 10; 
		
		RequestParams params = new RequestParams();
		params.put("userId", globalApp.getUserJson().index);
		params.put("name", canvasname);
		params.put("version", 1);
		params.put("height", totalheight);
		params.put("blur", blur);
		params.put("width", width);
		params.put("baseHeight", baseheight);
		// invert and imageType are fixed for every upload from this screen.
		params.put("invert", true);
		params.put("imageType", "canvas");
		params.put("toNotify", isnotify);
		
		Log.e("notify", ""+isnotify);
		Log.e("basheight", ""+baseheight);

		File file = new File(path);
		// The image is attached only if the file exists; if attaching throws, the error is logged
		// and the request still goes out without it.
		if (file.exists()) {
			try {
				Log.e("file", "ok");
				params.put("image", file);
			} catch (Exception e) {
				Log.e("post", "post is failed");
			}
		}

		// The response arrives asynchronously; the callbacks below set printphotojson, and
		// onFinish acts on it.
		HttpUtil.post(PrintSetActivity.this, urlString, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					printphotojson = FastJsonTools.createJsonBean(new String(responseBody, "UTF-8"),
							PrintPhotoJson.class);
					Log.e("hibot", new String(responseBody));
				} catch (Exception e) {
					// an answer that can't be read fails this upload, not one from before
					printphotojson = null;
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// Clearing here keeps a result from an earlier upload from being taken as this
				// one's success.
				printphotojson = null;
			}

			@Override
			public void onFinish() {
				// onFinish runs after either callback, so dismissing the dialog and choosing the
				// next step happen in one place.
				progressDialog.dismiss();
				if(printphotojson != null ){
					// The size list is cleared before CanvasPrint, which then records the sizes of
					// this upload.
					globalApp.clearSizeList();
					CanvasPrint();//传图成功
				}
				else{
					showUpdateFail(canvas_path);//传图失败
				}
				super.onFinish();
			}
		});
	}
    
    /**
     * Retry resends the same path with the current slider values; Cancel leaves the user on this
     * screen.
     */
    private void showUpdateFail(final String path){
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setCancelable(false);
		builder.setMessage(getString(R.string.title_update_fail));
		builder.setTitle(getString(R.string.dialog_title));
		builder.setPositiveButton(getString(R.string.action_cancel_1), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.setNegativeButton(getString(R.string.btn_retry), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				progressDialogMsg.setText(getString(R.string.doing_update_model));
				progressDialog.show();
				postCanvas(path);
			}
		});
		builder.create().show();
	}
    
    private void CanvasPrint()
	{
		// 选择打印机
		int size = globalApp.getUserPrinterJsonList().size();
		// With no printers bound, the user is offered the bind dialog instead of the print list.
		if(size == 0)
		{
			ShowDownModelJsonInfoErrorDialog(); // 展示没有打印机的提示信息
		}
		else
		{
			// Sizes are added only when they are not already listed, so the list holds no
			// duplicate entries.
			if(globalApp.isListEmply()
					|| !globalApp.findSize(progress_baseheight, progress_totalheight, progress_width))// 如果尺寸不在列表中，加入列表
			{
				globalApp.addSizeList(progress_baseheight, progress_totalheight, progress_width);
			}
			
			// 打印gcode
			Intent intent = new Intent();
			// The print list gets the server's print file path and model index from the parsed
			// response.
			intent.putExtra("GcodePath", printphotojson.printFilePath);
			intent.putExtra("modelId", printphotojson.index);
			intent.setClass(PrintSetActivity.this, MyPrinterListActivity.class);
			startActivity(intent);
		}
	}
    
    /**
     * Cancel just closes; Bind opens PrinterListActivity marked as coming from the no-printer
     * case.
     */
    void ShowDownModelJsonInfoErrorDialog()
	{
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setCancelable(false);
		builder.setMessage(getString(R.string.wrong_print_with_no_printer));
		builder.setTitle(getString(R.string.dialog_title));
		builder.setPositiveButton(getString(R.string.action_cancel_1), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}

		});

        builder.setNegativeButton(getString(R.string.action_bind),new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        Intent intent = new Intent();
                		intent.putExtra("showType", PageShowType_From_NoPrinter);
                		intent.setClass(PrintSetActivity.this, PrinterListActivity.class);
                		startActivity(intent);
                    }
                });

		builder.create().show();
	}

}
