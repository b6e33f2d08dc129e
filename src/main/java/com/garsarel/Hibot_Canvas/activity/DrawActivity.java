/*
 * Runs the drawing screen: a CanvasView with a column of canvas options, a column of user options
 * and a row of color pens, all sized from the screen in landscape terms. onCreate builds the
 * layout, wires the buttons and, on recreation, restores the background photo path and the drawing
 * history from a fragment that onSaveInstanceState added. Panel buttons open popovers (tool, brush
 * size, canvas shape, user menu, app links) whose buttons go to the inner OnClickListener. Save,
 * print and post capture the canvas bitmap and start a CanvasSave task. Account actions first
 * check the stored user JSON and otherwise show a login tip.
 */
package com.garsarel.Hibot_Canvas.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garsarel.Hibot_Canvas.R;
import com.garsarel.Hibot_Canvas.application.AppApplication;
import com.garsarel.Hibot_Canvas.application.Config;
import com.garsarel.Hibot_Canvas.tasks.CanvasSave;
import com.garsarel.Hibot_Canvas.util.CanvasSaveUtil;
import com.garsarel.Hibot_Canvas.util.HttpUtil;
import com.garsarel.Hibot_Canvas.util.NoDoubleClickListener;
import com.garsarel.Hibot_Canvas.views.BrushSizeCanvasView;
import com.garsarel.Hibot_Canvas.views.CanvasView;
import com.garsarel.Hibot_Canvas.views.PopoverView;
import com.garsarel.Hibot_Canvas.widget.CustomDialog;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.orhanobut.logger.Logger;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * Acts as the click listener for every direct child of the three option layouts; buttons inside
 * popovers use the inner OnClickListener instead.
 */
public class DrawActivity extends BaseFragmentActivity implements android.view.View.OnClickListener {


	private static final int SAVE_ERROR=1;
	private static final String TAG = "DrawActivity";
	private CanvasView drawView;
	/**
	 * Starting stroke color, applied in initViews; it matches pen_yellow, which init makes the
	 * raised pen.
	 */
	private int paintColor = Color.YELLOW;
	ImageButton pen_gray,pen_black,pen_coffe,pen_green,pen_purple,pen_blue,pen_red,pen_yellow;
	RelativeLayout rv_canvas_options,rv_user_options,rv_all,rv_part,rv_color_pen;
	long MaxTime=1000,lastClick,lastClick_1;
	RelativeLayout btn_help,btn_about,btn_logout;
	int lastID = -1;
	/**
	 * Pixel size of the drawing area, set either by SetItemSizeAndPos or by the debug branch of
	 * init, then passed to setBackgroundSize.
	 */
	private int drawview_height,drawview_width;

	TextView progressDialogMsg=null;
	private Dialog progressDialog;

	MyHandler myHandler=null;
	
	private AppApplication globalApp;
	PopoverView userPopoverView,paintPopoverView,brushPopoverView,setPopoverView,canvasPopoverView;
	ImageButton btn_pick_pen,btn_pick_rect,btn_pick_cir,btn_pick_fill_rect,btn_pick_fill_cir,btn_line
			,btn_star,btn_star_fill,btn_text,btn_erase;
	SeekBar sk_brush_size;
	BrushSizeCanvasView brushSizeCanvasView;
	TextView tv_user_name,
			tv_hibot_1,tv_hibot_2;
	LinearLayout lv_hibot_1,lv_hibot_2;
	/**
	 * Pen button that is shown raised; null after a custom color is picked or the eraser is
	 * chosen, so every switch checks it before lowering it.
	 */
	private View Current_pen;
	ImageButton btn_canvas_oval,btn_canvas_circle,btn_canvas_rect,
			btn_canvas_sin,btn_canvas_star,btn_canvas_pentagon;
	/**
	 * Vertical scroll offset that marks the raised pen: a quarter of a pen button's height, set in
	 * SetItemSizeAndPos. In the debug layout it stays 0, so pens never move.
	 */
	private int pen_up=0;
	
	/**
	 * True for the circle, oval, star, pentagon and sine canvases chosen in the canvas popover and
	 * false for the rectangle; handed to CanvasSave when printing.
	 */
	private boolean isSetCanvas=false;

	/**
	 * Text input dialog built once in InitInputDialog and reused each time the text tool is
	 * chosen, so it keeps the last entered text.
	 */
	Dialog InfoInputDialog=null;
	EditText InfoEdit=null;
	Button btnInfoOK=null,btnInfoNO=null;
	RelativeLayout RelativeLayoutDlg=null;
	
	/**
	 * Bundle key whose boolean says whether a "canvasSave" fragment holding the draw history was
	 * added on save.
	 */
	private static final String SENSE_DRAW_LIST="isDrawList";
	/**
	 * File path of the gallery photo drawn as background; saved in the instance state and cleared
	 * by a new drawing or a new canvas.
	 */
	String photoPath=null;


	/**
	 * init must run first because it looks up drawView, which the restore steps below write to.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "Starting draw activity...");
		super.onCreate(savedInstanceState);
		globalApp = (AppApplication) getApplication();
		init();
		CreatProgressDialog();
		InitInputDialog();
		// On recreation the photo is redrawn, and when the flag is set the history list and
		// pointer are copied from the fragment back into the canvas before that fragment is
		// removed.
		if(savedInstanceState!=null){
			photoPath=savedInstanceState.getString("photoPath");
			drawView.drawBitmap(photoPath);
			if (savedInstanceState.getBoolean(SENSE_DRAW_LIST)) {
				CanvasSaveUtil util = (CanvasSaveUtil) getSupportFragmentManager().findFragmentByTag("canvasSave");
				drawView.setHistoryPointer(util.getHistoryPointer());
				drawView.setDrawBeanList(util.getDrawBeanList());
				getSupportFragmentManager().beginTransaction().remove(util).commit();
			}
		}
	}

	/**
	 * Layout choice and sizing both depend on Config.isDebug. In debug mode a 1920x1080 screen
	 * gives a drawing height of 1080*0.75*0.8 = 648, a width of 1920*0.98 = 1881, and a stored
	 * height/width ratio of about 0.344.
	 */
	private void init() {
		if(Config.isDebug){
			setContentView(R.layout.layout);
		}else{
			setContentView(R.layout.activity_main);
		}
		myHandler=new MyHandler(this);
		initViews();
		if(!Config.isDebug){
			SetItemSizeAndPos();
		}else{
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			int mScreenWidth = dm.widthPixels;
			int mScreenHeight = dm.heightPixels;
			float fRatioWindowBgH2SceenBgH=(float)0.98;
			drawview_height=(int) (mScreenHeight*0.75*0.8);
			drawview_width= (int) (mScreenWidth*fRatioWindowBgH2SceenBgH);
			globalApp.setfCanH2W((float)drawview_height/drawview_width);
		}
		// Must follow the sizing above, which fills drawview_width and drawview_height.
		drawView.setBackgroundSize(drawview_width,drawview_height);
		// SetItemSizeAndPos shifts every pen by -pen_up; scrolling yellow back by +pen_up returns
		// it to its raised place and matches the yellow start color.
		pen_yellow.scrollBy(0,pen_up);
		Current_pen=pen_yellow;
	}

	/**
	 * Views must be looked up before SetItemSizeAndPos, which edits their layout params.
	 */
	private void initViews() {
		drawView = (CanvasView) findViewById(R.id.drawing);
		rv_canvas_options=(RelativeLayout) findViewById(R.id.canvas_options);
		rv_user_options=(RelativeLayout) findViewById(R.id.user_options);
		rv_all=(RelativeLayout) findViewById(R.id.rv_main);
		rv_part=(RelativeLayout) findViewById(R.id.rv_part);
		rv_color_pen=(RelativeLayout) findViewById(R.id.rv_color_pen);

		pen_yellow=(ImageButton) findViewById(R.id.btn_yellow);
		pen_red=(ImageButton) findViewById(R.id.btn_red);
		pen_blue=(ImageButton) findViewById(R.id.btn_blue);
		pen_purple=(ImageButton) findViewById(R.id.btn_purple);
		pen_green=(ImageButton) findViewById(R.id.btn_green);
		pen_coffe=(ImageButton) findViewById(R.id.btn_coffe);
		pen_black=(ImageButton) findViewById(R.id.btn_black);
		pen_gray=(ImageButton) findViewById(R.id.btn_gray);
		// Width 20 shows as progress 10 in the brush seek bar, which stores width minus 10.
		drawView.setPaintStrokeWidth(20f);
		drawView.setMode(CanvasView.Mode.DRAW);

		//set drawer
		drawView.setDrawer(CanvasView.Drawer.PEN);
		//set color
		drawView.setPaintStrokeColor(paintColor);
		// Only direct children are registered; a child whose id has no case in onClick is ignored
		// there.
		for (View v : getCanvasOptions()) {
			v.setOnClickListener(this);
		}
		for (View v : getUserOptions()) {
			v.setOnClickListener(this);
		}
		for (View v : getColorPen()) {
			v.setOnClickListener(this);
		}
	}

	/**
	 * Also used by SetItemSizeAndPos to size each button in the column.
	 */
	public List<View> getCanvasOptions() {
		return getLayoutChildren(R.id.canvas_options);
	}

	public List<View> getUserOptions() {
		return getLayoutChildren(R.id.user_options);
	}


	public List<View> getColorPen() {
		return getLayoutChildren(R.id.rv_color_pen);
	}
	/**
	 * Collects the direct children in layout order; the id must name a RelativeLayout or the cast
	 * throws, and views nested inside a child are not included.
	 */
	private List<View> getLayoutChildren(int layoutId) {
		List<View> views = new ArrayList<View>();
		RelativeLayout layout = (RelativeLayout) findViewById(layoutId);
		int count = layout.getChildCount();
		for (int i = 0; i < count; i++) {
			views.add(layout.getChildAt(i));
		}
		return views;
	}


	/**
	 * Takes the larger screen side as width, so a 1080x1920 portrait report becomes 1920 wide by
	 * 1080 high. The root becomes 1881x1080 and the part without the left column 1692x1026. Each
	 * side column is 188 wide and 1026 high with buttons of 169x102 and a 20 bottom margin. The
	 * drawing area is 1504x810 with a 54 top margin, and the pen row is 1504x216.
	 */
	private void SetItemSizeAndPos() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int ScreenWidth = dm.widthPixels;
		int ScreenHeight = dm.heightPixels;
		int mScreenWidth;
		int mScreenHeight;
		if(ScreenWidth>ScreenHeight){
			mScreenWidth = ScreenWidth;
			mScreenHeight = ScreenHeight;
		}else{
			mScreenWidth = ScreenHeight;
			mScreenHeight = ScreenWidth;
		}

		float fRatioWindowBgH2SceenBgH=(float)0.98;

		// define whole canvas
		RelativeLayout.LayoutParams Params=(RelativeLayout.LayoutParams) rv_all.getLayoutParams();
		Params.height=mScreenHeight;
		Params.width=(int) (mScreenWidth*fRatioWindowBgH2SceenBgH);
		Logger.e(""+Params.height);
		Logger.e(""+Params.width);

		// area without left 
		RelativeLayout.LayoutParams Params_part=(RelativeLayout.LayoutParams) rv_part.getLayoutParams();
		Params_part.height=(int) (Params.height*0.95);
		Params_part.width=(int) (Params.width*0.9);

		//line with some canvas options
		RelativeLayout.LayoutParams Parmas_canvas=(RelativeLayout.LayoutParams) rv_canvas_options.getLayoutParams();
		Parmas_canvas.width=(int) (Params.width*0.1);
		Parmas_canvas.height=(int) (Params.height*0.95);
		for (View v : getCanvasOptions()) {
			RelativeLayout.LayoutParams btParmas=(RelativeLayout.LayoutParams) v.getLayoutParams();
			btParmas.width=(int) (Parmas_canvas.width*0.9);
			btParmas.height=(int) (Parmas_canvas.height*0.1);
			btParmas.bottomMargin=(int) (Parmas_canvas.height*0.02);
		}

		// drawing area
		RelativeLayout.LayoutParams Params_draw=(RelativeLayout.LayoutParams) drawView.getLayoutParams();
		Params_draw.height=(int) (Params.height*0.75);
		Params_draw.width=(int) (Params.width*0.8);
		Params_draw.topMargin=(int) (Params.height*0.05);
		// The stored ratio here is 810/1504 for the example, about 0.539.
		globalApp.setfCanH2W((float)Params_draw.height/Params_draw.width);
		drawview_height=Params_draw.height;
		drawview_width=Params_draw.width;


		// color & pen
		RelativeLayout.LayoutParams Params_pen=(RelativeLayout.LayoutParams) rv_color_pen.getLayoutParams();
		// The pen row takes the height left under the drawing area: 1026 - 810 = 216 in the
		// example.
		Params_pen.height=Params_part.height-Params_draw.height;
		Params_pen.width=Params_draw.width;
		Params_pen.topMargin=(int) (Params_pen.height*0.05);

		for (View v : getColorPen()) {
			RelativeLayout.LayoutParams penParams=(RelativeLayout.LayoutParams) v.getLayoutParams();
			// Each pen gets an eighth of the row width; for 216x1504 that is 144 high, 169 wide
			// and an 18 right margin.
			penParams.height=(int) (Params_pen.height/1.5);
			penParams.width=(int) ((Params_pen.width/8)*0.9);
			penParams.rightMargin=(int) ((Params_pen.width/8)*0.1);
			// Reassigned for each pen but equal for all of them: 144/4 = 36 in the example.
			pen_up=penParams.height/4;
			// Every pen starts lowered; init raises the yellow one again.
			v.scrollBy(0, -pen_up);
		}
		
		// define user options part
		RelativeLayout.LayoutParams Parmas_user=(RelativeLayout.LayoutParams) rv_user_options.getLayoutParams();
		Parmas_user.width=Parmas_canvas.width;
		Parmas_user.height=Parmas_canvas.height;

		for (View v : getUserOptions()) {
			RelativeLayout.LayoutParams btParmas=(RelativeLayout.LayoutParams) v.getLayoutParams();
			btParmas.height=(int) (Parmas_user.height*0.1);
			btParmas.width=(int) (Parmas_user.width*0.9);
			btParmas.bottomMargin=(int) (Parmas_user.height*0.02);
		}
	}

	/**
	 * lastClick records the time of each click. Color pen cases all follow one pattern: lower the
	 * old pen, raise the new one, then set the stroke color from the resources.
	 */
	@Override
	public void onClick(View view) {
		Log.d(TAG,"view id clicked: "+view.getId());
		lastClick=System.currentTimeMillis();

		switch (view.getId()) {
			case R.id.color_pick:
				handleColorPick();
				break;
			case R.id.pen_pick:
				Log.e("onclick", "onclick");
				handlePenPick(view);
				break;
			case R.id.brushsize_pick:
				handleBrushSizePick(view);
				break;
			case R.id.canvas_btn:
				handleCanvas(view);
				break;
			case R.id.undo_btn:
				handleUndo();
				break;
			case R.id.redo_btn:
				handleRedo();
				break;
			case R.id.new_btn:
				openNewDrawingDialog();
				break;
				
			// Current_pen is null after a picker color or the eraser, so the check avoids lowering
			// a pen that is not raised.
			case R.id.btn_yellow:
				if(Current_pen!=null)
					Current_pen.scrollBy(0, -pen_up);
				Current_pen=pen_yellow;
				pen_yellow.scrollBy(0, pen_up);
				drawView.changeMode();
				drawView.setPaintStrokeColor(getResources().getColor(R.color.yellow));			
				break;
				
			case R.id.btn_red:
				if(Current_pen!=null)
					Current_pen.scrollBy(0, -pen_up);
				Current_pen=pen_red;
				pen_red.scrollBy(0, pen_up);
				drawView.changeMode();
				drawView.setPaintStrokeColor(getResources().getColor(R.color.red));
							
				break;
				
			case R.id.btn_blue:
				if(Current_pen!=null)
					Current_pen.scrollBy(0, -pen_up);
				Current_pen=pen_blue;
				pen_blue.scrollBy(0, pen_up);
				drawView.changeMode();
				drawView.setPaintStrokeColor(getResources().getColor(R.color.blue));
			
				break;
				
			case R.id.btn_purple:
				if(Current_pen!=null)
					Current_pen.scrollBy(0, -pen_up);
				Current_pen=pen_purple;
				pen_purple.scrollBy(0, pen_up);
				drawView.changeMode();
				drawView.setPaintStrokeColor(getResources().getColor(R.color.purple)); 
			
				break;
				
			case R.id.btn_green:
				if(Current_pen!=null)
					Current_pen.scrollBy(0, -pen_up);
				Current_pen=pen_green;
				pen_green.scrollBy(0, pen_up);
				drawView.changeMode();
				drawView.setPaintStrokeColor(getResources().getColor(R.color.green));
				
				break;
			case R.id.btn_coffe:
				if(Current_pen!=null)
					Current_pen.scrollBy(0, -pen_up);
				Current_pen=pen_coffe;
				pen_coffe.scrollBy(0, pen_up);
				drawView.changeMode();
				drawView.setPaintStrokeColor(getResources().getColor(R.color.coffe)); // ---color:coffe
				
				break;
				
			case R.id.btn_black:
				if(Current_pen!=null)
					Current_pen.scrollBy(0, -pen_up);
				Current_pen=pen_black;
				pen_black.scrollBy(0, pen_up);
				drawView.changeMode();
				drawView.setPaintStrokeColor(getResources().getColor(R.color.black));
						
				break;
				
			case R.id.btn_gray:
				if(Current_pen!=null)
					Current_pen.scrollBy(0, -pen_up);
				Current_pen=pen_gray;
				pen_gray.scrollBy(0, pen_up);
				drawView.changeMode();
				drawView.setPaintStrokeColor(getResources().getColor(R.color.grey));
							
				break;
			case R.id.user_btn:
				handleUser(view);
				break;
			case R.id.printer_btn:
				handlePrinter();
				break;
			case R.id.save_btn:
				openSaveBitmapDialog();
				break;
			case R.id.print_btn:
				handlePrint();
				break;
			case R.id.history_btn:
				handleHistory();
				break;
			case R.id.post_btn:
				handlePost();
				break;
			case R.id.setting_btn:
				handleHappyApp(view);
				break;
		}
	}
	
	/**
	 * Request code 1 is the one onActivityResult checks for the picked image.
	 */
	void handleLoad(){
		Intent openphotoIntent = new Intent(Intent.ACTION_PICK);
		openphotoIntent.setType("image/*");
		startActivityForResult(openphotoIntent, 1);
	}
	
	/**
	 * Turns the picked content URI into a file path through the MediaStore DATA column and draws
	 * it as the background.
	 */
	@Override  
    public void onActivityResult(int requestCode, int resultCode, Intent data) {  
        if (resultCode == RESULT_OK) {  
            if (resultCode == RESULT_CANCELED) {  
                return;  
            }  
            if (requestCode == 1) {  
                Uri originalUri = data.getData();  
                if (originalUri != null) {  
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};  
                    Cursor cursor = getContentResolver().query(originalUri, filePathColumn, null, null, null);  
                    // a provider may give no cursor, no row or no file path column: no photo then
                    if (cursor != null) {
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);  
                        if (cursor.moveToFirst() && columnIndex != -1)
                            photoPath = cursor.getString(columnIndex);  
                        cursor.close();  
                    }
                   
                    
                    // photoPath is only overwritten when a row and the column were found;
                    // otherwise it keeps its earlier value.
                    if (photoPath != null) { 
                    	drawView.drawBitmap(photoPath);  
                    }  
                }  
            }  
        }  
    }  
	
	/**
	 * Shows the app-link popover at a fifth of the landscape width and a sixth of its height,
	 * 384x180 on a 1920x1080 screen, with its arrow pointing right at the clicked view.
	 */
	void handleHappyApp(View v){
		RelativeLayout canvas_main=(RelativeLayout) findViewById(R.id.rv_all);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int ScreenWidth = dm.widthPixels;
		int ScreenHeight = dm.heightPixels;
		int mScreenWidth;
		int mScreenHeight;
		if(ScreenWidth>ScreenHeight){
			mScreenWidth = ScreenWidth;
			mScreenHeight = ScreenHeight;
		}else{
			mScreenWidth = ScreenHeight;
			mScreenHeight = ScreenWidth;
		}
		
		
		setPopoverView = new PopoverView(this, R.layout.app_link);
		setPopoverView.setContentSizeForViewInPopover(new Point(mScreenWidth/5,mScreenHeight/6));
		setPopoverView.setDelegate(null);
		setPopoverView.showPopoverFromRectInViewGroup(canvas_main, PopoverView.getFrameForView(v), PopoverView.ARROW_RIGHT, true);
		initsetPopoverView();
	}
	
	/**
	 * Views are looked up inside the popover just created, so this must run after it is built; the
	 * shared font is applied only if it was loaded.
	 */
	void initsetPopoverView(){
		OnClickListener paramsOnClickListener=new OnClickListener();
		
		lv_hibot_1=(LinearLayout)setPopoverView.findViewById(R.id.lv_hibot_1);
		lv_hibot_1.setOnClickListener(paramsOnClickListener);
		lv_hibot_2=(LinearLayout)setPopoverView.findViewById(R.id.lv_hibot_2);
		lv_hibot_2.setOnClickListener(paramsOnClickListener);

		tv_hibot_1=(TextView)setPopoverView.findViewById(R.id.tv_hibot_1);
		tv_hibot_2=(TextView)setPopoverView.findViewById(R.id.tv_hibot_2);

		if(AppApplication.Fonttype!=null){
			tv_hibot_1.setTypeface(AppApplication.Fonttype);
			tv_hibot_2.setTypeface(AppApplication.Fonttype);
		}
	}
	/**
	 * 启动app应用（指定包名）
	 */
	private void launchApp(String packageName,String appPath) {

		// If the package has a launch intent it is started; otherwise appPath is opened with
		// ACTION_VIEW.
		if (isInstallByread(packageName)) {
			Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
			startActivity(intent);
		} else {
			Uri uri = Uri.parse(appPath);
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
		}
	 
	}
	
	/**
     * 判断是否安装目标应用
     *
     * @param packageName 目标应用安装后的包名
     * @return 是否已安装目标应用
     */
    private boolean isInstallByread(String packageName) {
        // A package counts as installed only if it has a launchable activity.
        return getPackageManager().getLaunchIntentForPackage(packageName) != null;
    }

	/**
	 * Tool popover is a tenth of the landscape width and 70% of its height, 192x756 on a 1920x1080
	 * screen.
	 */
	private void handlePenPick(View v){
		Log.e("","handlePenPick");

		RelativeLayout canvas_main=(RelativeLayout) findViewById(R.id.rv_all);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int ScreenWidth = dm.widthPixels;
		int ScreenHeight = dm.heightPixels;
		int mScreenWidth;
		int mScreenHeight;
		if(ScreenWidth>ScreenHeight){
			mScreenWidth = ScreenWidth;
			mScreenHeight = ScreenHeight;
		}else{
			mScreenWidth = ScreenHeight;
			mScreenHeight = ScreenWidth;
		}
		if(canvas_main==null) Log.e("","canvas_main is null");
		Log.e("","mScreenWidth"+mScreenWidth);
		Log.e("","mScreenHeight"+mScreenHeight);
		Rect r=PopoverView.getFrameForView(v);
		if(r!=null) Log.e("","r not null");
		else Log.e("","r null");
		paintPopoverView = new PopoverView(this, R.layout.paint_pick);
		paintPopoverView.setContentSizeForViewInPopover(new Point(mScreenWidth/10,(int)(mScreenHeight*0.7)));
		paintPopoverView.setDelegate(null);
		paintPopoverView.showPopoverFromRectInViewGroup(canvas_main, PopoverView.getFrameForView(v), 4, true);
		initPaintPopoverView();
	}
	/**
	 * Binds the ten tool buttons of the newly shown popover to one shared listener; the fields are
	 * replaced each time the popover opens.
	 */
	private void initPaintPopoverView(){
		OnClickListener paramsOnClickListener=new OnClickListener();  
		 
		btn_pick_pen=(ImageButton)paintPopoverView.findViewById(R.id.btn_pen);
		btn_pick_pen.setOnClickListener(paramsOnClickListener);
		
		btn_line=(ImageButton)paintPopoverView.findViewById(R.id.btn_line);
		btn_line.setOnClickListener(paramsOnClickListener);
		
		btn_pick_rect=(ImageButton)paintPopoverView.findViewById(R.id.btn_rect);
		btn_pick_rect.setOnClickListener(paramsOnClickListener);
		
		btn_pick_fill_rect=(ImageButton)paintPopoverView.findViewById(R.id.btn_rect_fill);
		btn_pick_fill_rect.setOnClickListener(paramsOnClickListener);
		
		btn_pick_cir=(ImageButton)paintPopoverView.findViewById(R.id.btn_circle);
		btn_pick_cir.setOnClickListener(paramsOnClickListener);
		
		btn_pick_fill_cir=(ImageButton)paintPopoverView.findViewById(R.id.btn_fill_circle);
		btn_pick_fill_cir.setOnClickListener(paramsOnClickListener);

		btn_star=(ImageButton)paintPopoverView.findViewById(R.id.btn_star);
		btn_star.setOnClickListener(paramsOnClickListener);


		btn_star_fill=(ImageButton)paintPopoverView.findViewById(R.id.btn_star_fill);
		btn_star_fill.setOnClickListener(paramsOnClickListener);


		btn_text=(ImageButton)paintPopoverView.findViewById(R.id.btn_text);
		btn_text.setOnClickListener(paramsOnClickListener);
		
		btn_erase=(ImageButton)paintPopoverView.findViewById(R.id.btn_erase);
		btn_erase.setOnClickListener(paramsOnClickListener);
		
	}
	
	/**
	 * Brush popover is a quarter of the landscape width and a tenth of its height, 480x108 on a
	 * 1920x1080 screen.
	 */
	private void handleBrushSizePick(View v){

		RelativeLayout canvas_main=(RelativeLayout) findViewById(R.id.rv_all);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int ScreenWidth = dm.widthPixels;
		int ScreenHeight = dm.heightPixels;
		int mScreenWidth;
		int mScreenHeight;
		if(ScreenWidth>ScreenHeight){
			mScreenWidth = ScreenWidth;
			mScreenHeight = ScreenHeight;
		}else{
			mScreenWidth = ScreenHeight;
			mScreenHeight = ScreenWidth;
		}
		brushPopoverView = new PopoverView(this, R.layout.size_pick);
		brushPopoverView.setContentSizeForViewInPopover(new Point(mScreenWidth/4,mScreenHeight/10));
		brushPopoverView.setDelegate(null);
		brushPopoverView.showPopoverFromRectInViewGroup(canvas_main, PopoverView.getFrameForView(v), 4, true);
		initBrushPopoverView();
	}
	
    /**
     * The preview follows the seek bar while dragging; the canvas stroke width changes only when
     * the touch is released. Progress 0 means width 10, so dragging to 35 sets width 45.
     */
    private void initBrushPopoverView(){
		
    	sk_brush_size=(SeekBar)brushPopoverView.findViewById(R.id.sk_brush_pick);
		
		// seek bar progress is the stroke width minus 10
		sk_brush_size.setProgress((int)(drawView.getPaintStrokeWidth()-10));
		sk_brush_size.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				brushSizeCanvasView.setBrushSize(progress+10);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				drawView.setPaintStrokeWidth(seekBar.getProgress()+10);
			}
			
		});
		
		brushSizeCanvasView=(BrushSizeCanvasView)brushPopoverView.findViewById(R.id.cv_brush_size);
		brushSizeCanvasView.setBrushColor(drawView.getPaintStrokeColor());
		brushSizeCanvasView.setBrushSize(drawView.getPaintStrokeWidth());
		}

	/**
	 * Alpha editing is off, so picked colors are opaque.
	 */
	private void handleColorPick() {
		openColorPickerDialog(false);
	}
	
	/**
	 * Anchored in the rv_main layout; the popover is a tenth of the landscape width and half its
	 * height, 192x540 on a 1920x1080 screen.
	 */
	private void handleCanvas(View v){
		Log.e("", "canvas");
		RelativeLayout canvas_main=(RelativeLayout) findViewById(R.id.rv_main);
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int ScreenWidth = dm.widthPixels;
		int ScreenHeight = dm.heightPixels;
		int mScreenWidth;
		int mScreenHeight;
		if(ScreenWidth>ScreenHeight){
			mScreenWidth = ScreenWidth;
			mScreenHeight = ScreenHeight;
		}else{
			mScreenWidth = ScreenHeight;
			mScreenHeight = ScreenWidth;
		}
		canvasPopoverView = new PopoverView(this, R.layout.canvas_pick);
		canvasPopoverView.setContentSizeForViewInPopover(new Point(mScreenWidth/10,(int)(mScreenHeight*0.5)));
		canvasPopoverView.setDelegate(null);
		canvasPopoverView.showPopoverFromRectInViewGroup(canvas_main, PopoverView.getFrameForView(v), 4, true);
		initCanvasPopoverView();
	}
	
	/**
	 * Each of the six shape buttons leads to openNewCanvasDialog through the shared listener.
	 */
	private void initCanvasPopoverView(){
		OnClickListener paramsOnClickListener=new OnClickListener();

		btn_canvas_circle=(ImageButton)canvasPopoverView.findViewById(R.id.btn_canvas_circle);
		btn_canvas_circle.setOnClickListener(paramsOnClickListener);

		btn_canvas_oval=(ImageButton)canvasPopoverView.findViewById(R.id.btn_canvas_oval);
		btn_canvas_oval.setOnClickListener(paramsOnClickListener);

		btn_canvas_rect=(ImageButton)canvasPopoverView.findViewById(R.id.btn_canvas_rect);
		btn_canvas_rect.setOnClickListener(paramsOnClickListener);

		btn_canvas_sin=(ImageButton)canvasPopoverView.findViewById(R.id.btn_canvas_sin);
		btn_canvas_sin.setOnClickListener(paramsOnClickListener);

		btn_canvas_star=(ImageButton)canvasPopoverView.findViewById(R.id.btn_canvas_star);
		btn_canvas_star.setOnClickListener(paramsOnClickListener);

		btn_canvas_pentagon=(ImageButton)canvasPopoverView.findViewById(R.id.btn_canvas_pentagon);
		btn_canvas_pentagon.setOnClickListener(paramsOnClickListener);
	}

	/**
	 * The application is told of a change only when undo actually changed the drawing.
	 */
	private void handleUndo() {
		if(drawView.undo()){
			globalApp.UserDrawChange();
		}
		
	}

	/**
	 * Same rule as undo: the application is notified only if redo returned true.
	 */
	private void handleRedo() {
		if(drawView.redo()){
			globalApp.UserDrawChange();		
		}		
	}

	/**
	 * Save, print and post differ only in the CanvasSave constructor: bitmap alone here, plus
	 * isSetCanvas for print, plus a share name for post. Save and print also store the bitmap as
	 * the application's canvas result.
	 */
	private void handleSave() {
		Bitmap bitmap = drawView.getBitmap();
		globalApp.setCanvasResult(bitmap);
		CanvasSave canvasSavetask = new CanvasSave(this, bitmap);
		canvasSavetask.execute(bitmap);
		drawView.destroyDrawingCache();
	}
	
	/**
	 * Needs stored user JSON; the popover is a third of the landscape width and 3/5 of its height,
	 * with integer division first: 1080/5*3 = 648.
	 */
	private void handleUser(View v){
		if(globalApp.getUserJson()==null)
		{
			globalApp.LogInTip(this);
		}else{
			RelativeLayout canvas_main=(RelativeLayout) findViewById(R.id.rv_all);
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			int ScreenWidth = dm.widthPixels;
			int ScreenHeight = dm.heightPixels;
			int mScreenWidth;
			int mScreenHeight;
			if(ScreenWidth>ScreenHeight){
				mScreenWidth = ScreenWidth;
				mScreenHeight = ScreenHeight;
			}else{
				mScreenWidth = ScreenHeight;
				mScreenHeight = ScreenWidth;
			}
			userPopoverView = new PopoverView(this, R.layout.user_info);
			userPopoverView.setContentSizeForViewInPopover(new Point(mScreenWidth/3,mScreenHeight/5*3));
			userPopoverView.setDelegate(null);
			userPopoverView.showPopoverFromRectInViewGroup(canvas_main, PopoverView.getFrameForView(v), PopoverView.ARROW_RIGHT, true);
			initUserPopoverView();
		}
	}
	
	/**
	 * Reads userName from the user JSON, which handleUser has already checked is present.
	 */
	private void initUserPopoverView(){
		OnClickListener paramsOnClickListener=new OnClickListener();
		
		tv_user_name=(TextView)userPopoverView.findViewById(R.id.tv_user_name);
		tv_user_name.setText(globalApp.getUserJson().userName);
		tv_user_name.setOnClickListener(new NoDoubleClickListener() {
			@Override
			public void onNoDoubleClick(View v) {
				userPopoverView.dissmissPopover(true);
				startActivity(new Intent(DrawActivity.this, UserInfoActivity.class));
			}
		});
		

		
		btn_help=(RelativeLayout)userPopoverView.findViewById(R.id.btn_help);
		btn_help.setOnClickListener(paramsOnClickListener);
		
		btn_about=(RelativeLayout)userPopoverView.findViewById(R.id.btn_about);
		btn_about.setOnClickListener(paramsOnClickListener);
		

		btn_logout=(RelativeLayout)userPopoverView.findViewById(R.id.btn_logout);
		btn_logout.setOnClickListener(paramsOnClickListener);
		
	}
	

	
	/**
	 * Login gate before opening the printer list.
	 */
	private void handlePrinter(){
		if(globalApp.getUserJson()==null)
		{
			globalApp.LogInTip(this);
		}else{
			Intent intent = new Intent();
	        intent.setClass(DrawActivity.this, PrinterListActivity.class);
	        startActivity(intent);
		}
	}
	
	/**
	 * Passes isSetCanvas so the task gets the shape flag chosen in the canvas popover.
	 */
	private void handlePrint(){
		if(globalApp.getUserJson()==null)
		{
			globalApp.LogInTip(this);
		}else{
			Bitmap bitmap = drawView.getBitmap();
			globalApp.setCanvasResult(bitmap);
			CanvasSave canvasSavetask = new CanvasSave(this, bitmap, isSetCanvas);
			canvasSavetask.execute(bitmap);
			drawView.destroyDrawingCache();
		}
	}
	
	/**
	 * Login gate before opening the history screen.
	 */
	private void handleHistory(){
		if(globalApp.getUserJson()==null)
		{
			globalApp.LogInTip(this);
		}else{
			Intent intent = new Intent();
	        intent.setClass(DrawActivity.this, HistoryActivity.class);
	        startActivity(intent);
		}
	}
	
	/**
	 * Shares under the name "Image_Share" through the third CanvasSave constructor.
	 */
	private void handlePost(){
		if(globalApp.getUserJson()==null)
		{
			globalApp.LogInTip(this);
		}else{
			Bitmap bitmap = drawView.getBitmap();
			String ShareName="Image_Share";
			CanvasSave canvasSavetask = new CanvasSave(this, bitmap,ShareName);
			canvasSavetask.execute(bitmap);
			drawView.destroyDrawingCache();
		}
	}

	/**
	 * Clearing photoPath keeps a later recreation from redrawing the old photo.
	 */
	private void openNewDrawingDialog() {
		CustomDialog.Builder builder=new CustomDialog.Builder(this);
		builder.setMessage(R.string.action_new_q); 
		builder.setTitle(R.string.dialog_title);
		builder.setCancelable(true);
		
		builder.setPositiveButton(R.string.action_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						drawView.clear();
						photoPath=null;
						dialog.dismiss();
					}
				});
		
		builder.setNegativeButton(R.string.action_cancel_1,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		
		builder.create().show();
	}
	
	/**
	 * Besides clearing, it empties the application's size list, stores the shape flag and sets the
	 * canvas type. If no pen is raised, yellow is raised and applied so a color pen is selected
	 * again.
	 */
	private void openNewCanvasDialog(final boolean setcanvas,final int CanvasType) {
		CustomDialog.Builder builder=new CustomDialog.Builder(this);
		builder.setMessage(R.string.action_new_canvas); 
		builder.setTitle(R.string.dialog_title);
		builder.setCancelable(true);
		
		builder.setPositiveButton(R.string.action_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						drawView.clear();
						photoPath=null;
						globalApp.clearSizeList();
						isSetCanvas=setcanvas;
						drawView.setCanvas_Type(CanvasType);
						if(Current_pen==null)
						{
							Current_pen=pen_yellow;
							pen_yellow.scrollBy(0, pen_up);
							drawView.setPaintStrokeColor(getResources().getColor(R.color.yellow));
						}
						dialog.dismiss();
					}
				});
		
		builder.setNegativeButton(R.string.action_cancel_1,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		
		builder.create().show();
	}
	
	/**
	 * Picks the action by comparing the chosen item's text with the string resources, not by
	 * index.
	 */
	private void openSaveBitmapDialog() {
		final CharSequence[] items = {getString(R.string.save_canvas),
									  getString(R.string.title_get_photo),
				getString(R.string.cancel)};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(items,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						if(items[i].equals(getString(R.string.save_canvas))){
							handleSave();
						}else if(items[i].equals(getString(R.string.title_get_photo))){
							handleLoad();		
						}else if(items[i].equals(getString(R.string.cancel))){
							dialogInterface.dismiss();
						}						
					}
				});
		builder.show();
	}
	
	/**
	 * The picker opens on the current stroke color.
	 */
	private void openColorPickerDialog(boolean supportsAlpha) {
		Log.d(TAG, "show color picker dialog...");
		AmbilWarnaDialog dialog = new AmbilWarnaDialog(this, drawView.getPaintStrokeColor(),
				supportsAlpha, getColorPickerCallback());
		dialog.show();
	}

	/**
	 * On OK the custom color matches no pen, so the raised pen is lowered and Current_pen is
	 * cleared; cancel changes nothing.
	 */
	private AmbilWarnaDialog.OnAmbilWarnaListener getColorPickerCallback() {
		return new AmbilWarnaDialog.OnAmbilWarnaListener() {
			@Override
			public void onCancel(AmbilWarnaDialog dialog) {
				Log.d(TAG, "cancel clicked...");
			}

			@Override
			public void onOk(AmbilWarnaDialog dialog, int color) {
				Log.d(TAG, "selected color: " + color);
				drawView.setPaintStrokeColor(color);
				if(Current_pen!=null){
					Current_pen.scrollBy(0, -pen_up);	
					Current_pen=null;
				}
				
			}
		};
	}
	

	/**
	 * One listener for all popover buttons; each case touches the popover field that created its
	 * button, so it relies on that popover having been shown.
	 */
	class OnClickListener implements android.view.View.OnClickListener {  
        @Override  
        public void onClick(View v) {  
            // Every popover click resets the canvas to draw mode first, so picking a tool, a
            // canvas or a link leaves the eraser; the eraser case then sets its own mode, and text
            // mode is set only when the text dialog's OK succeeds.
            drawView.setMode(CanvasView.Mode.DRAW);
            switch (v.getId()){
                case R.id.lv_hibot_1:
                	launchApp("com.lbkj.hibot","http://downloads.example:8080/static/install/android/app_one.apk");
                	setPopoverView.dissmissPopover(true);
                	break;
                case R.id.lv_hibot_2:
                	launchApp("com.garsarel.HibotPhoto","http://downloads.example:8080/static/install/android/app_two.apk");
                	setPopoverView.dissmissPopover(true);
                	break;
                case R.id.btn_canvas_rect:
                	canvasPopoverView.dissmissPopover(true);
                	openNewCanvasDialog(false,CanvasView.CANVAS_RECT);
                	break;
                case R.id.btn_canvas_circle:
                	canvasPopoverView.dissmissPopover(true);
                	openNewCanvasDialog(true,CanvasView.CANVAS_CIRCLE);
                	break;
                case R.id.btn_canvas_oval:
                	canvasPopoverView.dissmissPopover(true);
                	openNewCanvasDialog(true,CanvasView.CANVAS_OVAL);
                	break;
                case R.id.btn_canvas_star:
                	canvasPopoverView.dissmissPopover(true);
                	openNewCanvasDialog(true,CanvasView.CANVAS_STAR);
                	break;
                case R.id.btn_canvas_pentagon:
                	canvasPopoverView.dissmissPopover(true);
                	openNewCanvasDialog(true,CanvasView.CANVAS_PENTAGON);
                	break;
                case R.id.btn_canvas_sin:
                	canvasPopoverView.dissmissPopover(true);
                	openNewCanvasDialog(true,CanvasView.CANVAS_SIN);
                	break;
                case R.id.btn_pen:
                	drawView.setDrawer(CanvasView.Drawer.PEN);
            		drawView.setPaintStyle(Paint.Style.STROKE);
            		paintPopoverView.dissmissPopover(true);
                	break;
                
                case R.id.btn_line:
                	drawView.setDrawer(CanvasView.Drawer.LINE);
            		drawView.setPaintStyle(Paint.Style.STROKE);
            		paintPopoverView.dissmissPopover(true);
                	break;
                	
                case R.id.btn_circle:
                	drawView.setDrawer(CanvasView.Drawer.CIRCLE);
            		drawView.setPaintStyle(Paint.Style.STROKE);
            		paintPopoverView.dissmissPopover(true);
                	break;
                	
                // Same drawer as the outline circle; only the paint style makes it filled, and the
                // same holds for the filled rectangle and star.
                case R.id.btn_fill_circle:
                	drawView.setDrawer(CanvasView.Drawer.CIRCLE);
            		drawView.setPaintStyle(Paint.Style.FILL);
            		paintPopoverView.dissmissPopover(true);
                	break;
                	
                case R.id.btn_rect:
                	drawView.setDrawer(CanvasView.Drawer.RECTANGLE);
            		drawView.setPaintStyle(Paint.Style.STROKE);
            		paintPopoverView.dissmissPopover(true);
                	break;
                	
                case R.id.btn_rect_fill:
                	drawView.setDrawer(CanvasView.Drawer.RECTANGLE);
            		drawView.setPaintStyle(Paint.Style.FILL);
            		paintPopoverView.dissmissPopover(true);
                	break;
                case R.id.btn_star:
                	drawView.setDrawer(CanvasView.Drawer.STAR);
                	drawView.setPaintStyle(Paint.Style.STROKE);
                	paintPopoverView.dissmissPopover(true);
                	break;
                	
                case R.id.btn_star_fill:
                	drawView.setDrawer(CanvasView.Drawer.STAR);
                	drawView.setPaintStyle(Paint.Style.FILL);
                	paintPopoverView.dissmissPopover(true);
                	break;
                	
                // The cursor goes to the end of whatever text the reused dialog still holds.
                case R.id.btn_text: 
                	paintPopoverView.dissmissPopover(true);
                	InfoEdit.setHint(getString(R.string.input_text));
					InfoEdit.setSelection(InfoEdit.getText().length());
                	InfoInputDialog.show();
                	break;
                // Lowers the raised pen, so choosing a pen or a new canvas later re-raises one.
                case R.id.btn_erase:
                	if(Current_pen!=null)
					{
    					Current_pen.scrollBy(0,-pen_up);
    					Current_pen=null;
    				}
            		drawView.setMode(CanvasView.Mode.ERASER);
            		paintPopoverView.dissmissPopover(true);
                	break;
                case R.id.btn_help: 
                	userPopoverView.dissmissPopover(true);
                	Intent intent = new Intent();
		            intent.setClass(DrawActivity.this, HelpActivity.class);
		            startActivity(intent);
                	break;
                	
                case R.id.btn_about: 
                	userPopoverView.dissmissPopover(true);
                	break;
                // The logout confirm dialog is shown before the popover closes.
                case R.id.btn_logout: 
                	showLogoutDialog();
                	userPopoverView.dissmissPopover(true);
                	break;
            }  
        }  
	}

	/**
	 * Logout runs only after the user confirms.
	 */
	void showLogoutDialog(){
		CustomDialog.Builder builder=new CustomDialog.Builder(this);
		builder.setMessage(getString(R.string.message_logout)); 
		builder.setTitle(R.string.dialog_title);
		builder.setCancelable(true);
		
		builder.setPositiveButton(R.string.action_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Logout();
						dialog.dismiss();
					}
				});
		
		builder.setNegativeButton(R.string.action_cancel_1,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		
		builder.create().show();
	}
	
	/**
	 * Sends the user index, plus the device token when there is one, to the logout endpoint. Only
	 * reached from the user popover, which requires a logged-in user.
	 */
	void Logout() {

		String urlString= globalApp.getBaseUrl() + "user/logout/";

		RequestParams params = new RequestParams();
		params.put("userId", globalApp.getUserJson().index);
		if (globalApp.getToken() != null) {
			params.put("deviceToken", globalApp.getToken());
		}
		HttpUtil.post(this, urlString, params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onFailure(int arg0, Header[] arg1,
							byte[] arg2, Throwable arg3) {

					}

					@Override
					public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
						try {
							// The response body is decoded as UTF-8 only to be logged.
							String JsonString=new String(arg2, "UTF-8");
							Log.d("hibot",JsonString);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFinish() {
						// local user data is cleared whether the request succeeded or not
						globalApp.setUserJson(null,null);
						ClearUserData();
						super.onFinish();
					}
				});

	}
	
	/**
	 * Empties the whole "share" preferences file, not just the user keys; commit writes it before
	 * returning.
	 */
	void ClearUserData(){
		SharedPreferences sharedPreferences=getSharedPreferences("share",MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.clear();
		editor.commit();
	}
	
	/**
	 * Built once and reused; outside taps do not close it, but the back key can cancel it.
	 */
	void CreatProgressDialog(){
		progressDialog = new Dialog(this,R.style.progress_dialog);  
		progressDialog.setContentView(R.layout.progressdialog); 
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(true);
		progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		progressDialogMsg = (TextView) progressDialog.findViewById(R.id.id_tv_loadingmsg);
		if(AppApplication.Fonttype!=null)
			progressDialogMsg.setTypeface(AppApplication.Fonttype);
	}
	/**
	 * Limits the text stamp to 15 characters through MaxLengthWatcher.
	 */
	void InitInputDialog(){
		InfoInputDialog=new Dialog(this,R.style.Dialog_Fullscreen);
		InfoInputDialog.setContentView(R.layout.info_input);
		InfoEdit = (EditText)InfoInputDialog.findViewById(R.id.InfoEdit);
		InfoEdit.addTextChangedListener(new MaxLengthWatcher(15,InfoEdit));
		btnInfoOK = (Button)InfoInputDialog.findViewById(R.id.InfoOK);
		btnInfoNO = (Button)InfoInputDialog.findViewById(R.id.InfoNO);
		RelativeLayoutDlg = (RelativeLayout)InfoInputDialog.findViewById(R.id.RelativeLayoutDlg);
		
		if(AppApplication.Fonttype!=null){
			btnInfoOK.setTypeface(AppApplication.Fonttype);
			btnInfoNO.setTypeface(AppApplication.Fonttype);
			InfoEdit.setTypeface(AppApplication.Fonttype);
			InfoEdit.setTypeface(AppApplication.Fonttype);
		}

		// Empty text only shows a toast and leaves the dialog open; otherwise the canvas gets the
		// string in TEXT mode and the dialog closes.
		btnInfoOK.setOnClickListener(new NoDoubleClickListener() {
			@Override
			public void onNoDoubleClick(View v) {
				String DrawText=InfoEdit.getText().toString();
				if(DrawText.length()==0)
					Toast.makeText(DrawActivity.this, getString(R.string.wrong_input_text_empty), Toast.LENGTH_SHORT).show();
				else {
					drawView.setMode(CanvasView.Mode.TEXT);
					drawView.setText(DrawText);
					InfoInputDialog.dismiss();
				}
			}
		});
		btnInfoNO.setOnClickListener(new NoDoubleClickListener() {
			@Override
			public void onNoDoubleClick(View v) {
				InfoInputDialog.dismiss();
			}
		});
	}
	
	/**
	 * Only the back key's down event is intercepted; other keys and actions go to the default
	 * handling.
	 */
	@Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
    	
		if (event.getAction() == KeyEvent.ACTION_DOWN) {  
            if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            	CustomDialog.Builder builder=new CustomDialog.Builder(this);
    			builder.setMessage(getString(R.string.ask_exit_app)); 
    			builder.setTitle(getString(R.string.dialog_title));
    		
    			builder.setPositiveButton(getString(R.string.action_exit),
    				new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int which) {
    						dialog.dismiss();
    						DrawActivity.this.finish();
    						// Ends the whole process after finishing, not just this activity.
    						android.os.Process.killProcess(android.os.Process.myPid()); 
    					}
    				});
    		
    			builder.setNegativeButton(getString(R.string.action_cancel),
    				new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int which) {
    						dialog.dismiss();
    					}
    				});
    		
    			builder.create().show();
    			// the dialog decides whether to leave
    			return true;
            }  
        }  
        return super.onKeyDown(keyCode, event);  
    }  
	
	/**
	 * The fragment work runs before super.onSaveInstanceState, which saves the fragment manager's
	 * state; commitAllowingStateLoss is used because this runs while state is being saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		if(photoPath!=null){
			savedInstanceState.putString("photoPath", photoPath);
		}
		Log.e("save",""+drawView.getDrawBeanList().size());
		// the fragment of an earlier save gives way, so that one copy of the drawing is kept
		Fragment saved = getSupportFragmentManager().findFragmentByTag("canvasSave");
		if (saved != null) getSupportFragmentManager().beginTransaction().remove(saved).commitAllowingStateLoss();
		if(drawView.getDrawBeanList().size()>0){
			// the drawing history is kept across recreation in a fragment
			getSupportFragmentManager().beginTransaction().add(CanvasSaveUtil.newInstance(drawView.getDrawBeanList(),
							drawView.getHistoryPointer()), "canvasSave").commitAllowingStateLoss();
			// The flag tells onCreate to look for the fragment; when the list is empty no fragment
			// is added and the flag is false.
			savedInstanceState.putBoolean(SENSE_DRAW_LIST, true);

		}else{
			savedInstanceState.putBoolean(SENSE_DRAW_LIST, false);
		}
		super.onSaveInstanceState(savedInstanceState);
	}
	
	/**
	 * Guards an EditText against more than maxLen characters by clearing it, not by trimming.
	 */
	public class MaxLengthWatcher implements TextWatcher {  
		private int maxLen=0;  
		private EditText editText = null;  
		public MaxLengthWatcher(int maxLen, EditText editText) {  
			this.maxLen = maxLen;  
			this.editText = editText; 
		}  
		
		@Override  
		public void afterTextChanged(Editable arg0) {   

		}  
		
		@Override  
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,  
				int arg3) {  

		}  
		
		/**
		 * Any change that makes the text longer than maxLen empties the field: with 15, typing the
		 * 16th character or pasting 20 at once clears it and shows a centered toast. Clearing
		 * calls this method again with length 0, which passes the check.
		 */
		@Override  
		public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {  
			Editable editable = editText.getText();  
			int len = editable.length();  
			if (len > maxLen)  
			{      
				editText.setText("");
				editText.setHint(getResources().getString(R.string.input_text));
				Toast toast=Toast.makeText(DrawActivity.this, getString(R.string.wrong_input_text_too_long), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER,0,0);
				toast.show();
				editText.setSelection(editText.getText().length());
				
			}  
		}  
	} 
	
	/**
	 * Holds the activity through a WeakReference so a queued message does not keep it in memory;
	 * every message code falls to the default case.
	 */
	public static class MyHandler extends Handler{
		WeakReference<DrawActivity> mActivity;

		MyHandler(DrawActivity activity) {
			mActivity = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final DrawActivity activity = mActivity.get();
			switch (msg.what) {
				
				default:
					break;
			}
			super.handleMessage(msg);
		}
	}
}
