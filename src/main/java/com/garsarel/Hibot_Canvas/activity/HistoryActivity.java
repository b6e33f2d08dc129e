/*
 * Shows the signed-in user's saved canvas works in a slide-expandable list and lets each entry be
 * deleted on the server or sent on to printing. onCreate builds the progress dialog, binds the
 * views and sizes them, and creates the adapter before fetching. The adapter must exist first
 * because the fetch callback notifies it. The fetch turns the server's PrintPhotoJson list into
 * LinkModelsBean rows in MyModelList, which the adapter displays. A row's action buttons record
 * the chosen entry in the selectPhoto* fields, which the delete request and the print intent then
 * read.
 */
package com.garsarel.Hibot_Canvas.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garsarel.Hibot_Canvas.Json.DeleteResponseJson;
import com.garsarel.Hibot_Canvas.Json.PrintPhotoJson;
import com.garsarel.Hibot_Canvas.R;
import com.garsarel.Hibot_Canvas.adapter.ModelListAdapter;
import com.garsarel.Hibot_Canvas.application.AppApplication;
import com.garsarel.Hibot_Canvas.bean.LinkModelsBean;
import com.garsarel.Hibot_Canvas.util.FastJsonTools;
import com.garsarel.Hibot_Canvas.util.HttpUtil;
import com.garsarel.Hibot_Canvas.util.NoDoubleClickListener;
import com.garsarel.Hibot_Canvas.widget.CustomDialog;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tjerkw.slideexpandable.library.ActionSlideExpandableListView;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.Header;

public class HistoryActivity extends Activity{
	private static final int NO_MODEL = 910;
	RelativeLayout RelativeLayoutPart = null;
	ImageView BgImageView = null;
	Bitmap bgBitmap = null;
	Button btnClose = null;
	
	TextView progressDialogMsg = null;
	private Dialog progressDialog;
	private AppApplication globalApp;
	
	
	TextView tv_title;
	
	/**
	 * Synchronized list shared with the adapter; callbacks change it and then call
	 * notifyDataSetChanged so the list redraws.
	 */
	List<LinkModelsBean> MyModelList = Collections.synchronizedList(new ArrayList<LinkModelsBean>());
	private ActionSlideExpandableListView mModelListView = null;
	public ModelListAdapter mModelListAdapter = null;

	/**
	 * lastClick, MaxTime and lastID together drop repeat taps on the same row within MaxTime
	 * milliseconds.
	 */
	long lastClick;
	long MaxTime = 2000;
	int lastID = -1;
	int delete_id = -1;
	
	int selectPhotoModelId;
	String selectPhotoGcodePath = "";
	String selectPhotoName = null;
	int iSelectItem = -1;
	
	DeleteResponseJson responseJson;
	
	boolean bExit = false;
	MyHandler myHandler = null;
	
	// 创建Json数据的列表链表；
	List<PrintPhotoJson> mpringtphotolist;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history);
		
		globalApp = (AppApplication)getApplication();
		globalApp.addActivity(this);
		
		// The dialog must exist before any delete confirmation, which sets its text and shows it.
		CreatProgressDialog();

		InitControl();
		// Must follow InitControl, because it resizes RelativeLayoutPart, and must precede
		// GetModelFromNet, because it creates the adapter that the fetch callback notifies.
		SetItemSizeAndPos();
		
		GetModelFromNet();
	}
	
	
	private void GetModelFromNet(){
		//clear current list
		if(MyModelList != null)
			MyModelList.clear();
		
		final String url = globalApp.getBaseUrl() + "user/canvas/list/";
		RequestParams params = new RequestParams();
		params.put("user_id", String.valueOf(globalApp.getUserJson().index));
	
		HttpUtil.get(HistoryActivity.this, url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				Log.e("history", "fail");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// A charset exception leaves mpringtphotolist unchanged, so onFinish decides from
				// its earlier value.
				try {
					mpringtphotolist = FastJsonTools.createJsonToListBean(new String(responseBody, "UTF-8"),PrintPhotoJson.class);
					 Log.e("PhotoModelActivity", "" + new String(responseBody, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFinish() {				
				// onFinish runs after both success and failure. If the request failed before any
				// list was parsed, the field is still null and the no-model dialog appears.
				if(mpringtphotolist!=null && mpringtphotolist.size() != 0){

					// Walks the server list from last to first, so the server's final entry
					// becomes the first row. For example, server order A,B,C is shown as C,B,A.
					for(int i=mpringtphotolist.size()-1;i>=0;i--){
					    LinkModelsBean mlinkmodelbean = new LinkModelsBean();
	
					    mlinkmodelbean.SetPath(mpringtphotolist.get(i).printFilePath);
					    mlinkmodelbean.setIndex(mpringtphotolist.get(i).index);
					    mlinkmodelbean.setThumbPath(mpringtphotolist.get(i).imageThumbPath);
					    mlinkmodelbean.setName(mpringtphotolist.get(i).name);
					    mlinkmodelbean.setBlur(mpringtphotolist.get(i).blur);
					    mlinkmodelbean.setWidth(mpringtphotolist.get(i).width);
					    mlinkmodelbean.setDate(mpringtphotolist.get(i).name);
					    mlinkmodelbean.setImagePath(mpringtphotolist.get(i).imagePath);
	
					    MyModelList.add(mlinkmodelbean);
		
					    mModelListAdapter.notifyDataSetChanged();
				
					}
					
					for(int i=0;i!=MyModelList.size();i++)
					{
						Log.e("model", MyModelList.get(i).getName());
					}
				} else {
					showNoModelDialog();
				}
		
				super.onFinish();
			}
		});
		
	}
	
	void showNoModelDialog(){
		// Not cancelable: the user must either close the dialog or press OK, which also closes
		// this activity.
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setCancelable(false);
		builder.setMessage(getString(R.string.wrong_no_model));
		builder.setTitle(getString(R.string.dialog_title));
		builder.setPositiveButton(getString(R.string.action_cancel_1), new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
	
		builder.setNegativeButton(getString(R.string.action_ok), new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
		builder.create().show();
	}
	
	void SetItemSizeAndPos(){
	      tv_title = (TextView) findViewById(R.id.tv_history_title);     
	      if(AppApplication.Fonttype!=null)
	    	  tv_title.setTypeface(AppApplication.Fonttype);
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int ScreenWidth = dm.widthPixels;
		int ScreenHeight = dm.heightPixels;
		
		int mScreenWidth=0;
		int mScreenHeight=0;
		
		// Puts the longer screen side in mScreenWidth and the shorter in mScreenHeight, whatever
		// the device orientation.
		if(ScreenWidth > ScreenHeight)
		{
			mScreenWidth = ScreenWidth;
			mScreenHeight = ScreenHeight;
		}
		else
		{
			mScreenWidth = ScreenHeight;
			mScreenHeight = ScreenWidth;
		}
			

		
		float fRatioWindowBgW2ScreenBgW = 0.78f;
		// Longer side divided by shorter side is at least 1, so the 0.5 ratio is applied. For
		// example, on a 1920x1080 screen the panel is 960 px wide and 960*fDlgBgH2W px tall,
		// rounded to the nearest pixel.
		float ratio = (float)mScreenWidth/(float)mScreenHeight;
		if(ratio > 0.7)
			fRatioWindowBgW2ScreenBgW = 0.5f;
		
		RelativeLayout.LayoutParams laParams = (RelativeLayout.LayoutParams) RelativeLayoutPart.getLayoutParams();
		laParams.width = (int) (mScreenWidth * fRatioWindowBgW2ScreenBgW);
		laParams.height = (int) (laParams.width * globalApp.fDlgBgH2W + 0.5);
		RelativeLayoutPart.setLayoutParams(laParams);
		
		 //关闭按钮
		btnClose = (Button) findViewById(R.id.Close);
		RelativeLayout.LayoutParams btParams_close = (RelativeLayout.LayoutParams) btnClose.getLayoutParams();
		// The close button and the list are sized as fractions of the panel using ratios held by
		// the application object.
		btParams_close.width = (int)(laParams.width/globalApp.fCloseImageW2DlgBgImage);
		btParams_close.height = (int)(laParams.height/globalApp.fCloseImageH2DlgBgImage);
		btParams_close.rightMargin=0;
		btParams_close.topMargin=0;
		btnClose.setLayoutParams(btParams_close);
		
		//ListView
		mModelListView = (ActionSlideExpandableListView)findViewById(R.id.UserModelList);
		RelativeLayout.LayoutParams laParams_ListView = (RelativeLayout.LayoutParams) mModelListView.getLayoutParams();
		laParams_ListView.width = (int)(laParams.width/globalApp.fCenterPartW2DlgBgImage);
		laParams_ListView.bottomMargin = (int)(laParams.height/globalApp.fCenterPartbottom);
		mModelListView.setLayoutParams(laParams_ListView);
		
		// Each row's height is one third of the list width and is passed to the adapter.
		int  itemH = laParams_ListView.width/3;
		mModelListAdapter = new ModelListAdapter(HistoryActivity.this,MyModelList,itemH);

		mModelListView.setAdapter(mModelListAdapter);
		mModelListView.setVerticalScrollBarEnabled(true);

		// 在这里实现 监听的 回调函数；
		mModelListView.setItemActionListener(new ActionSlideExpandableListView.OnActionClickListener() {
			@Override
			public void onClick(View listView, View buttonview, int position) {
						long actionTime = System.currentTimeMillis();
						// A tap goes through if more than 2000 ms have passed or it is on a
						// different row. For example, taps on row 3 at 0 ms and 1500 ms run once,
						// but a tap on row 4 at 1500 ms runs.
						if (((actionTime - lastClick) > MaxTime) || (lastID != position )) {
							lastClick = System.currentTimeMillis();
				
							lastID = position;
							iSelectItem = position;
							selectPhotoGcodePath = MyModelList.get(iSelectItem).getPath();
							selectPhotoModelId = MyModelList.get(iSelectItem).getIndex();
							selectPhotoName = MyModelList.get(iSelectItem).getName();
							
					        // buttonA asks to delete the entry; any other registered action button
					        // (buttonB) starts printing.
					        if (buttonview.getId() == R.id.buttonA) {	
					        	ShowDelTipDlg();
							} else {	
								PhotoPrint();
							}
						}

					}
			} , R.id.buttonA, R.id.buttonB);	
	}
	
	
	private void DeletePhotoFromNet(){
		final String url = globalApp.getBaseUrl() + "user/canvas/delete/";
	
		RequestParams params = new RequestParams();
		
		// Stores the id in delete_id so the local removal after the response uses the id that was
		// sent, even if another row is selected meanwhile.
		delete_id = selectPhotoModelId;
		// Cleared so that a failed request or an unparsable body leaves it null and is reported as
		// a failure rather than reusing an earlier result.
		responseJson = null;
		params.put("model_id", delete_id);
		HttpUtil.post(HistoryActivity.this, url, params, new AsyncHttpResponseHandler() {

			@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody,Throwable error) {
				}

			@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					try {
						responseJson = FastJsonTools.createJsonBean(new String(responseBody, "UTF-8"), DeleteResponseJson.class);
					} catch (Exception e) {
					}
				}

			
			@Override
				public void onFinish() {
					// Closes the progress dialog that ShowDelTipDlg opened before the request, on
					// success and failure alike.
					progressDialog.dismiss();
					if (responseJson != null) {
						// errorCode 0 is the only reply treated as success; only then is the entry
						// removed from the local lists.
						if (responseJson.errorCode == 0) {
							Toast.makeText(getApplicationContext(), getString(R.string.finish_delete_model), Toast.LENGTH_SHORT).show();
							RefreshPhotoListAfterDelete(delete_id);
						} else {
							Toast.makeText(getApplicationContext(), getString(R.string.fail_delete_model), Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.fail_delete_model), Toast.LENGTH_SHORT).show();
					}
						super.onFinish();
					}
				});
	}
	
	
	/**
	 * Removes the first entry whose index equals deleteid from both the parsed server list and the
	 * displayed list, then redraws. If no entry matches, nothing changes.
	 */
	void RefreshPhotoListAfterDelete(int deleteid){
		int Pindex = 0;
		
		int photoCount = mpringtphotolist.size();
		for(int i=0; i<photoCount;i++){
			 Pindex = mpringtphotolist.get(i).index;
			    if(Pindex == deleteid){
			    	mpringtphotolist.remove(i);
			    	break;
			    }
		}
		

		int modelCount = MyModelList.size();
		for(int i=0;i<modelCount;i++){
			Pindex = MyModelList.get(i).getIndex();
				if(Pindex == deleteid){
					MyModelList.remove(i);
					i--;
					break;
				}
		}
		mModelListAdapter.notifyDataSetChanged();
		
	}
	
	
	private void PhotoPrint(){
		// With no bound printers, the user is offered a dialog leading to printer setup; otherwise
		// MyPrinterListActivity receives the chosen entry's path and model id.
		int size = globalApp.getUserPrinterJsonList().size();
		if(size==0){
			ShowDownModelJsonInfoErrorDialog();
		}else{ 
			Intent intent = new Intent();	
			intent.putExtra("GcodePath", selectPhotoGcodePath);
			intent.putExtra("modelId", selectPhotoModelId);
			intent.setClass(HistoryActivity.this, MyPrinterListActivity.class);
			startActivity(intent);
		}
	}
	
	 void ShowDownModelJsonInfoErrorDialog(){
			CustomDialog.Builder builder = new CustomDialog.Builder(this);
			builder.setCancelable(false);
		    builder.setMessage(getString(R.string.wrong_print_with_no_printer));
			builder.setTitle("小孩宝提醒");
			builder.setPositiveButton("取消",
					new android.content.DialogInterface.OnClickListener() {
		
						public void onClick(DialogInterface dialog, int which) {	
							dialog.dismiss();
		
						}
					});
		
			builder.setNegativeButton("添加",
					new android.content.DialogInterface.OnClickListener() {
		
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
			
							Intent intent = new Intent();	
							// 1003 (PageShowType_From_NoPrinter) tells PrinterListActivity it was
							// opened because no printer is bound.
							intent.putExtra("showType", 1003);
							intent.setClass(HistoryActivity.this, PrinterListActivity.class);
							startActivity(intent);
						
		
						}
					});
			builder.create().show();
		}
	
	
	/**
	 * Wires the close button and loads the window background bitmap; SetItemSizeAndPos relies on
	 * RelativeLayoutPart being found here.
	 */
	void InitControl() {
		btnClose = (Button) findViewById(R.id.Close);
		// NoDoubleClickListener sends repeated rapid taps to a single onNoDoubleClick, so finish
		// runs once.
		btnClose.setOnClickListener(new NoDoubleClickListener(){
			@Override
			public void onNoDoubleClick(View v) {
			finish();
			}
		});
		RelativeLayoutPart = (RelativeLayout) findViewById(R.id.RelativeLayoutPart);
		
		BgImageView = (ImageView) findViewById(R.id.BgImage);
		bgBitmap = globalApp.readBitMap(HistoryActivity.this,R.drawable.other_window_bg);
		BgImageView.setImageBitmap(bgBitmap);  
	}
	
	void CreatProgressDialog(){
		progressDialog = new Dialog(HistoryActivity.this,R.style.progress_dialog);
		progressDialog.setContentView(R.layout.progressdialog);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(true);
		progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		progressDialogMsg = (TextView) progressDialog.findViewById(R.id.id_tv_loadingmsg);
		if(AppApplication.Fonttype!=null)
			progressDialogMsg.setTypeface(AppApplication.Fonttype);
	}

	
	void ShowDelTipDlg(){
		CustomDialog.Builder builder = new CustomDialog.Builder(this);

		builder.setCancelable(false);
		builder.setMessage(getString(R.string.ask_delete)+ "["+selectPhotoName+"]?");
		builder.setTitle(getString(R.string.dialog_title));
		builder.setPositiveButton(getString(R.string.action_cancel_1),
				new android.content.DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		builder.setNegativeButton(getString(R.string.action_ok),
				new android.content.DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The progress dialog is shown before the request starts;
						// DeletePhotoFromNet's onFinish dismisses it.
						progressDialogMsg.setText(getString(R.string.doing_delete_model));
						progressDialog.show();
						DeletePhotoFromNet();
					}
				});
		builder.create().show();
	
	}
	
	/**
	 * Opens ImageActivity with mode 352, which makes it load imagePath appended to the download
	 * base URL rather than the in-memory canvas bitmap.
	 */
	public void LoadBigImage(String imagePath){
		Intent intent = new Intent();
		intent.setClass(HistoryActivity.this,ImageActivity.class);
		intent.putExtra("ViewImageMode", 352);
        intent.putExtra("imagePath", imagePath);
		startActivity(intent);
	}
	
	@Override
	protected void onDestroy() {
		bExit = true;
		// Stops HTTP requests tied to the application context, so pending list or delete callbacks
		// are cancelled.
		HttpUtil.stop(getApplicationContext(), true);
		ImageLoader.getInstance().clearMemoryCache();
		if(MyModelList != null)
			MyModelList.clear();
		
		// The background bitmap was decoded in InitControl; it is recycled here unless already
		// recycled.
		if (bgBitmap != null && !bgBitmap.isRecycled()) {
			bgBitmap.recycle();
			System.gc();
		}
		
		globalApp.removeActivity(this);
		super.onDestroy();
	}
	
	 /**
	  * Holds the activity through a WeakReference, so the handler does not keep the activity
	  * alive; NO_MODEL messages show the no-model dialog.
	  */
	 static class MyHandler extends Handler {
	        WeakReference<HistoryActivity> mActivity;    
	        MyHandler(HistoryActivity activity) {
	            mActivity = new WeakReference<HistoryActivity>(activity);
	        }        
	        @Override
	        public void handleMessage(Message msg) {
	            HistoryActivity theActivity = mActivity.get();
	            switch (msg.what) {
				case NO_MODEL:
					theActivity.showNoModelDialog();
					break;
				default:
					break;
	            }
	            super.handleMessage(msg);
	        }

	    }
}
