/*
 * Full-screen viewer that shows one image in a panel sized to the screen and closes on any touch.
 * The intent's ViewImageMode selects the source: 351 shows the application's in-memory canvas
 * result bitmap. Any other value loads the intent's imagePath, appended to the download base URL,
 * through ImageLoader. The panel is 80% of the shorter screen side tall, with its width set from
 * the application's canvas height-to-width ratio.
 */
package com.garsarel.Hibot_Canvas.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garsarel.Hibot_Canvas.R;
import com.garsarel.Hibot_Canvas.application.AppApplication;
import com.garsarel.Hibot_Canvas.imageOptions.ImageShowOptionsForModel;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ImageActivity extends Activity{
    RelativeLayout RelativeLayoutPart = null;
    String imagePath;
    int ViewImageMode=0;
    private AppApplication globalApp; 
    
	private ImageView CanvasImageView;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image);
		globalApp = (AppApplication)getApplication();
    	globalApp.addActivity(this);
		
		options = ImageShowOptionsForModel.getListOptions();
		
		Intent intent = getIntent();		
		ViewImageMode = intent.getIntExtra("ViewImageMode", 0);

	    CanvasImageView = (ImageView) findViewById(R.id.MatrixView_Canvas);

	    // Mode 351 takes the bitmap directly from the application object; every other mode,
	    // including the 352 sent by HistoryActivity, downloads through ImageLoader.
	    if(ViewImageMode==351){
	    	CanvasImageView.setImageBitmap(globalApp.getCanvasResult());
	    }else{
			imagePath = intent.getStringExtra("imagePath");
			imageLoader.displayImage(globalApp.getBaseUrlDownLoad()+imagePath, CanvasImageView,options);
	    }
	    
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int ScreenWidth = dm.widthPixels;
		int ScreenHeight = dm.heightPixels;

		int mScreenHeight=0;
		if(ScreenWidth > ScreenHeight)  
			mScreenHeight = ScreenHeight;
		else
			mScreenHeight = ScreenWidth;

		RelativeLayoutPart = (RelativeLayout) findViewById(R.id.RelativeLayoutPart);
		RelativeLayout.LayoutParams laParams = (RelativeLayout.LayoutParams) RelativeLayoutPart.getLayoutParams();
		// For example, with a shorter side of 1080 px and getfCanH2W of 1.2, the panel is 864 px
		// tall and 720 px wide.
		laParams.height = (int) (mScreenHeight * 0.8 );
		laParams.width = (int) (laParams.height/globalApp.getfCanH2W());
		if(globalApp.getfCanH2W()==0){
  			 Log.e("dasf", "dengyu ");
		}
		
		RelativeLayoutPart.setLayoutParams(laParams);
	
	}
	
	@Override
	protected void onDestroy() {
		globalApp.removeActivity(this);
		ImageLoader.getInstance().clearMemoryCache();
		super.onDestroy();
	}
	
	/**
	 * Any touch event, down, move or up, closes the viewer with the default transition and
	 * consumes the event.
	 */
	@Override  
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		overridePendingTransition(R.anim.default_anim_in, R.anim.default_anim_out); 
		return true;
	 }

}
