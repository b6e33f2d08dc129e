/*
 * Shows a list of printers split into the user's bound printers and other printers found on the
 * local network, and drives bind, unbind, rename, Z-value adjustment, lamp and
 * heat/stop/pause/resume commands for the selected one. RefreshPrinterStatusThread keeps
 * globalApp.AllScanPrinterList current by sending a query to the subnet broadcast address through
 * SocketIO, and it polls the server with blocking HTTP GETs for bound printers and their status.
 * SetPrinterList then merges those sources into PrinterList, which backs the adapter. Commands go
 * over a TCPSocketConnect to the selected printer's IP on port 6565, and every worker thread or
 * socket callback reaches the UI only by posting a Message to MyHandler. Many fields (cmdType,
 * selectPrinter, strReceiveData, receiveInfoJson, the printer lists) are shared between the UI
 * thread and these workers, and bExit and bSendUDP gate the polling loop.
 */
package com.garsarel.Hibot_Canvas.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garsarel.Hibot_Canvas.Json.IPInfoFromTcp;
import com.garsarel.Hibot_Canvas.Json.IPInfoJson;
import com.garsarel.Hibot_Canvas.Json.PrinterJson;
import com.garsarel.Hibot_Canvas.Json.QueryPrinterJson;
import com.garsarel.Hibot_Canvas.Json.ReceiveInfoJson;
import com.garsarel.Hibot_Canvas.Json.ResponseJson;
import com.garsarel.Hibot_Canvas.Json.UserPrinterJson;
import com.garsarel.Hibot_Canvas.R;
import com.garsarel.Hibot_Canvas.adapter.PrinterListAdapter;
import com.garsarel.Hibot_Canvas.application.AppApplication;
import com.garsarel.Hibot_Canvas.application.Config;
import com.garsarel.Hibot_Canvas.bean.PrinterBean;
import com.garsarel.Hibot_Canvas.socket.SocketIO;
import com.garsarel.Hibot_Canvas.socket.TCPSocketCallback;
import com.garsarel.Hibot_Canvas.socket.TCPSocketConnect;
import com.garsarel.Hibot_Canvas.util.FastJsonTools;
import com.garsarel.Hibot_Canvas.util.HttpClientSslHelper;
import com.garsarel.Hibot_Canvas.util.HttpUtil;
import com.garsarel.Hibot_Canvas.util.NoDoubleClickListener;
import com.garsarel.Hibot_Canvas.util.PrinterListCompare;
import com.garsarel.Hibot_Canvas.util.SortComparatorPrinterInfo;
import com.garsarel.Hibot_Canvas.widget.CustomDialog;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public class PrinterListActivity extends Activity {
	/**
	 * Number of 100 ms polling ticks between periodic local scans; the loop rescans once iCount
	 * exceeds it, so after 31 ticks, roughly every 3.1 s plus the scan's own time.
	 */
	public static final int	  MaxCount					                           = 30;

	/**
	 * Message codes for MyHandler.handleMessage; each must differ from the others but carries no
	 * other meaning.
	 */
	private static final int		 TYPE_Scan_Printer_Over	                    = 1;
	private static final int	     TYPE_Connect_Error                        = 2;
	private static final int	     TYPE_Send_Cmd_No_Condition                = 3;
	private static final int	     TYPE_OperateOK                            = 4;
	private static final int	     TYPE_OperateError                         = 5;
	private static final int		 TYPE_RefreshListView                      = 6;
	private static final int		 TYPE_Get_StatusOK                         = 7;
	private static final int	     TYPE_Get_StatusError                      = 8;
	private static final int	     TYPE_TurnOff_Lamp                         = 9;
	private static final int		 TYPE_Close_Dialog                         = 10;
	private static final int		 TCP_TIME_UP                               = 11;
	private static final int		 TYPE_WRONG_PRINTER_STATUS                 = 12;
	private static final int		 TYPE_Operate_DONE                         = 13;
	private static final int		 TYPE_Opearte_FAIL                         = 14;
	/**
	 * States shared by WriteCmdThread's iStatus, iExpectVaule and iRecvType; that thread also uses
	 * the literal 12 as a fourth state, so these values must stay distinct from 12.
	 */
	private static final int		 Wait_For_Status		                    = 3001;
	private static final int		 Wait_For_Status_Response                  = 3003;
	private static final int	     Wait_Error                                = 3004;
	/**
	 * Values of the "showType" intent extra: From_NoPrinter opens on the other-printers tab, and
	 * only From_Main lets SetButtonDialogInConnectSation show the control dialog.
	 */
	private static final int         PageShowType_From_Main                    = 1001;
	private static final int         PageShowType_From_NoPrinter               = 1003;
	/**
	 * Tab selector mirrored into iListViewShowType and the adapter's iShowType; SetPrinterList
	 * builds PrinterList from bound printers for Mine and from unbound scanned printers for
	 * Others.
	 */
	private static final int         ShowType_Mine                             = 2000;
	private static final int         ShowType_Others                           = 2001;
	private MsgReceiver msgReceiver;
	private ListView mPrinterListView = null;
	RelativeLayout RelativeLayoutPartAll = null;
	RelativeLayout RelativeLayoutPartCenter = null;
	RelativeLayout RelativeLayoutPart2 = null;
	ImageView BgImageView=null;
	Bitmap bgBitmap=null;
	/**
	 * Synchronized wrappers because the polling thread reads PrinterList in SetLampFlag and
	 * rewrites UserPrinterList from the server while the UI thread rebuilds them. MyPrinterList
	 * and OtherPrinterList are scratch lists that SetPrinterList clears and refills on every
	 * rebuild.
	 */
	List<PrinterBean> PrinterList = Collections.synchronizedList(new ArrayList<PrinterBean>());
	List<PrinterBean> UserPrinterList = Collections.synchronizedList(new ArrayList<PrinterBean>());
	List<PrinterBean> MyPrinterList = Collections.synchronizedList(new ArrayList<PrinterBean>());
	List<PrinterBean> OtherPrinterList = Collections.synchronizedList(new ArrayList<PrinterBean>());

	public PrinterListAdapter  mPrinterListAdapter = null;
	TextView   btnAddPrinter = null;
	Button   btnMyPrinter = null;
	Button   btnOtherPrinter = null;
	Button   btnClose = null;
	Button   btnRefresh = null;
	TextView PrinterName = null;
	Dialog   ButtonDialog = null;
	Dialog   AdjustZDialog = null;
	/**
	 * Row last tapped, or -1 before any tap; RefreshListView writes the latest TCP reply into this
	 * row.
	 */
	int      iSelectItem = -1;

	SocketIO socketIO = new SocketIO();
	int      iReSendCmdTimes = 0;
	int      iMaxSendCmdTimes = 3;
	private Dialog progressDialog;
	private AppApplication globalApp;
	MyHandler  myHandler = null;
	TextView progressDialogMsg = null;
	int iCount = 0;
	int iGetStatusFromNetCount = 0;
	boolean bExit = false;
	public TCPSocketConnect connect = null;
	public TCPSocketConnect connects_tcp = null;
	public List<TCPSocketConnect> connectList = new ArrayList<TCPSocketConnect>();

	public int TcpScanCount = 0;

	/**
	 * Status used for a printer bound through the bind dialog; it is overwritten with the tapped
	 * row's status on every item click.
	 */
	int    selectPrinterStatus = 800;
	/**
	 * An IP string must be longer than this to count as reachable; server-only printers carry an
	 * empty IP and fail the test, which routes them to SetButtonDialogWithOutConnect.
	 */
	int    iMinIpLength = 5;
	int    selectItem = 0;
	public String selelctHibotName = "";
	String selelctNickName = "";
	float selectPrinterZVaule = 0;
	/**
	 * Chooses what InitTCPSocket writes on connect and how its tcp_receive reads the reply, so it
	 * must be set before each InitTCPSocket call.
	 */
	CmdType  cmdType = CmdType.LAMP;
	/**
	 * Accumulates TCP chunks until a '}' arrives; both the scan sockets and the command socket
	 * append to and reset this one buffer.
	 */
	String   strReceiveData = "";
	PrinterBean selectPrinter = null;
	ReceiveInfoJson receiveInfoJson = null;
	IPInfoJson receiveTcpInfoJson = null;
	List<IPInfoJson> TcpPrinterList = new ArrayList<IPInfoJson>();
	int RecvStatusCode = 0;
	/**
	 * Fixed JSON command bodies; only commandType differs between them, and the reply to each is
	 * parsed once a '}' has been received.
	 */
	String strStopCMD = "{\"commandType\":3,\"commandParams\":{}}";
	String strPauseCMD = "{\"commandType\":2,\"commandParams\":{}}";
	String strResumeCMD = "{\"commandType\":4,\"commandParams\":{}}";
	String strStartHeatCMD = "{\"commandType\":7,\"commandParams\":{}}";
	String strStopHeatCMD = "{\"commandType\":8,\"commandParams\":{}}";
	String strQueryCMD = "{\"commandType\":5,\"commandParams\":{}}";
	String strLampCMD = "{\"commandType\":10,\"commandParams\":{}}";
	/**
	 * Progress state read by WriteCmdThread: it waits until iRecvVaule equals iExpectVaule before
	 * moving iStatus to the next step.
	 */
	int iStatus = 0;
	int iExpectVaule = -1;
	int iRecvVaule = -10;
	int iListViewShowType = 0;
	UserPrinterJson userPrinterJson = null;
	ResponseJson responseJson = null;
	Dialog   InfoInputDialog=null;
	EditText InfoEdit = null;
	Button   btnInfoOK = null;
	Button   btnInfoNO = null;
	RelativeLayout RelativeLayoutDlg = null;
	int iPageShowType = 0;
	PrinterJson printerJson = null;
	public enum CmdType {
		LAMP,QUERY,RESUME, PAUSE, STOP, STARTHEAT,STOPHEAT,CmdType, START
	}


	/**
	 * The seven circle buttons of the Z dialog; index i stands for Z = (3 - i) / 10, so index 0 is
	 * 0.3, index 3 is 0.0 and index 6 is -0.3.
	 */
	Button[] btns = new Button[7];
	int[]    btn_id = new int[]{R.id.bnt3,R.id.bnt2,R.id.bnt1,R.id.bnt0,R.id.bnt11,R.id.bnt22,R.id.bnt33};
	Button       btnbtnSubmit;
	Button       btnSubmitCancel;
	/**
	 * Bntdrawable holds the tab backgrounds: 0 and 1 are the Mine tab unselected and selected, 2
	 * and 3 the Others tab unselected and selected.
	 */
	Drawable[]   drawable=new Drawable[5];
	Drawable[] Bntdrawable=new Drawable[4];
	Button btn1,btn2,btn3,btn4,btn5,btn22;

	TextView  tv_nickname;
	float ZVaule=0.0f;
	int iIsReadingCount=0;
	/**
	 * Debounce for list taps: a tap on the same row within MaxTime ms of the last accepted tap is
	 * ignored.
	 */
	long MaxTime=2000;
	int lastID=-1;
	long lastClick;
	/**
	 * Set by RefreshPrinterList after reloading the bound list; the polling thread then runs a
	 * scan and a server status refresh at once and clears it.
	 */
	boolean bHitRefresh = false;
	/**
	 * Name of the printer whose lamp command was sent last; SetLampTurnOnFlag uses it to find the
	 * matching scanned entry.
	 */
	String  SelectLampOn = "";
	/**
	 * While false the polling loop only sleeps; onPause and opening the Wi-Fi setup screens clear
	 * it, and onResume and onRestart set it again.
	 */
	boolean bSendUDP = true;
	/**
	 * True while a bind result is merged into the lists; the polling thread skips its lamp timeout
	 * pass during that time.
	 */
	boolean  isbinding = false;
	String selectPrinterIP = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_printer_list);
		iPageShowType=getIntent().getIntExtra("showType",PageShowType_From_Main);
		globalApp = (AppApplication) this.getApplication();
		globalApp.addActivity(this);
		myHandler= new MyHandler(this);
		CreatProgressDialog();
		progressDialogMsg.setText(getString(R.string.doing_find_printer));
		progressDialog.show();
		InitControl();
		InitInputDialog();
		if(globalApp.getUserJson() != null)
		{
			// Seeds UserPrinterList from the application's cached bound printers, only when a user
			// is logged in.
			refreshMyPrinterList();
		}
		RefreshPrinterStatusThread  refreshPrinterStatusThread = new RefreshPrinterStatusThread();
		refreshPrinterStatusThread.start();
		msgReceiver=new MsgReceiver();
		IntentFilter intentFilter=new IntentFilter();
		intentFilter.addAction("com.lbkj.binder");
		// From API 33 a context-registered receiver is given an export flag; RECEIVER_NOT_EXPORTED
		// keeps broadcasts from other apps out.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(msgReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(msgReceiver, intentFilter);
		}
	}
	/**
	 * Loads the command and tab backgrounds once so the tab handlers can swap them without
	 * touching resources again.
	 */
	void ReadDrawable()
	{
		drawable[0] =getResources().getDrawable(R.drawable.btn_stop_bg);
		drawable[1] =getResources().getDrawable(R.drawable.btn_pause_bg);
		drawable[2] =getResources().getDrawable(R.drawable.btn_play_bg);
		drawable[3] =getResources().getDrawable(R.drawable.btn_heat_bg);
		drawable[4] =getResources().getDrawable(R.drawable.btn_stopheat_bg);

		Bntdrawable[0]=getResources().getDrawable(R.drawable.my_printer_nor);
		Bntdrawable[1]=getResources().getDrawable(R.drawable.my_printer_sel);
		Bntdrawable[2]=getResources().getDrawable(R.drawable.other_printer_nor);
		Bntdrawable[3]=getResources().getDrawable(R.drawable.other_printer_sel);
	}
	/**
	 * Wires the close, refresh, add and tab buttons, then builds the dialogs and the list;
	 * SetItemSizeAndPos must run before the From_NoPrinter block because it creates
	 * mPrinterListAdapter.
	 */
	void InitControl()
	{
		ReadDrawable();
		PrinterName = (TextView)findViewById(R.id.PrinterName);
		btnClose = (Button)findViewById(R.id.Close);
		btnClose.setOnClickListener(new NoDoubleClickListener() {
			@Override
			public void onNoDoubleClick(View v) {
				PrinterListActivity.this.finish();
			}});
		btnRefresh = (Button)findViewById(R.id.Refresh);
		btnRefresh.setOnClickListener(new NoDoubleClickListener() {
			@Override
			public void onNoDoubleClick(View v) {
				getIPAddress(PrinterListActivity.this);
				// RefreshPrinterList reloads the bound list off the UI thread and then asks the
				// polling thread for a rescan.
				RefreshPrinterList  refreshPrinterList = new RefreshPrinterList();
				refreshPrinterList.execute();
			}});
		btnAddPrinter = (TextView)findViewById(R.id.AddPrinter);
		btnAddPrinter.setOnClickListener(new NoDoubleClickListener() {
			@Override
			public void onNoDoubleClick(View v) {
				 Intent intent=new Intent();
			     intent.setClass(PrinterListActivity.this, WifiSetActivity.class);
			     startActivity(intent);
				// Stops polling while the Wi-Fi setup screen is in front; onRestart or onResume
				// turns it back on.
				bSendUDP = false;
			}});
		btnMyPrinter = (Button)findViewById(R.id.MyPrinter);
		btnOtherPrinter = (Button)findViewById(R.id.OtherPrinter);
		btnMyPrinter.setBackgroundDrawable(Bntdrawable[1]);
		btnOtherPrinter.setBackgroundDrawable(Bntdrawable[2]);
		btnMyPrinter.setOnClickListener(new NoDoubleClickListener() {
			@Override
			public void onNoDoubleClick(View v) {
				btnMyPrinter.setBackgroundDrawable(Bntdrawable[1]);
				btnOtherPrinter.setBackgroundDrawable(Bntdrawable[2]);
				// Clearing PrinterList before switching tabs makes the rebuild in SetPrinterList
				// start from an empty list instead of rows of the other tab.
				if(PrinterList.size() != 0)
				{
					PrinterList.clear();
				}
				mPrinterListAdapter.iShowType = ShowType_Mine;
				iListViewShowType = ShowType_Mine;
				RefreshPrinterListView();
			}});
		btnOtherPrinter.setOnClickListener(new NoDoubleClickListener() {
			@Override
			public void onNoDoubleClick(View v) {
				btnMyPrinter.setBackgroundDrawable(Bntdrawable[0]);
				btnOtherPrinter.setBackgroundDrawable(Bntdrawable[3]);
				if(PrinterList.size() != 0)
				{
					PrinterList.clear();
				}
				mPrinterListAdapter.iShowType = ShowType_Others;
				iListViewShowType = ShowType_Others;
				RefreshPrinterListView();

			}});

		if (AppApplication.Fonttype!=null) {
			btnMyPrinter.setTypeface(AppApplication.Fonttype);
			btnOtherPrinter.setTypeface(AppApplication.Fonttype);
			PrinterName.setTypeface(AppApplication.Fonttype);
		}
		InitButtonDialog();
		InitAdjustZDialog();
		SetItemSizeAndPos();
		// Overrides the Mine defaults set in SetItemSizeAndPos when the page was opened from the
		// no-printer path.
		if(iPageShowType == PageShowType_From_NoPrinter)
		{
			btnMyPrinter.setBackgroundDrawable(Bntdrawable[0]);
			btnOtherPrinter.setBackgroundDrawable(Bntdrawable[3]);
			iListViewShowType = ShowType_Others;
			mPrinterListAdapter.iShowType = ShowType_Others;
		}
	}

	/**
	 * Builds the rename dialog; MaxLengthWatcher caps the nickname at 20 characters.
	 */
	void InitInputDialog() {
		InfoInputDialog=new Dialog(this,R.style.Dialog_Fullscreen);
		InfoInputDialog.setContentView(R.layout.info_input);
		InfoEdit = (EditText)InfoInputDialog.findViewById(R.id.InfoEdit);
		InfoEdit.addTextChangedListener(new MaxLengthWatcher(20,InfoEdit));
		btnInfoOK = (Button)InfoInputDialog.findViewById(R.id.InfoOK);
		btnInfoNO = (Button)InfoInputDialog.findViewById(R.id.InfoNO);
		RelativeLayoutDlg = (RelativeLayout)InfoInputDialog.findViewById(R.id.RelativeLayoutDlg);
		if (AppApplication.Fonttype!=null) {
			btnInfoOK.setTypeface(AppApplication.Fonttype);
			btnInfoNO.setTypeface(AppApplication.Fonttype);
			InfoEdit.setTypeface(AppApplication.Fonttype);
			InfoEdit.setTypeface(AppApplication.Fonttype);
		}
		btnInfoOK.setOnClickListener(new NoDoubleClickListener() {
			@Override
			public void onNoDoubleClick(View v) {
				String strNick = InfoEdit.getText().toString();
				// An empty nickname is rejected with a toast and nothing is sent.
				if(strNick.length() == 0)
				{
					Toast.makeText(PrinterListActivity.this,getString(R.string.wrong_empty_nickname), Toast.LENGTH_SHORT).show();
				}else {
					progressDialogMsg.setText(getString(R.string.doing_update_change_date));
					progressDialog.show();
					// Type 1 means a nickname update; the 0.3f Z argument is not sent, because
					// SubmitModify adds zvalue only for other types.
					SubmitModify(selelctHibotName,strNick,0.3f,1);
				}
			}});
		btnInfoNO.setOnClickListener(new NoDoubleClickListener() {
			@Override
			public void onNoDoubleClick(View v) {
				InfoInputDialog.dismiss();
			}});

	}
	/**
	 * Sizes the window from the screen: 78% of the width, or 50% when width/height exceeds 0.7. A
	 * 1080x1920 portrait screen (ratio 0.5625) gives a width of 842 px, and a 1920x1080 landscape
	 * screen (ratio 1.78) gives 960 px. Also creates the list adapter, with a row height of a
	 * quarter of the center part's width.
	 */
	void SetItemSizeAndPos()
	{
		RelativeLayoutPartAll = (RelativeLayout)findViewById(R.id.RelativeLayoutPartAll);
		RelativeLayoutPartCenter = (RelativeLayout)findViewById(R.id.RelativeLayoutPartCenter);
		RelativeLayoutPart2= (RelativeLayout)findViewById(R.id.RelativeLayoutPart2);
		BgImageView = (ImageView)findViewById(R.id.BgImage);
		bgBitmap=globalApp.readBitMap(this, R.drawable.other_window_bg);
		BgImageView.setImageBitmap(bgBitmap);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int mScreenWidth = dm.widthPixels;
		int mScreenHeight = dm.heightPixels;
		float fRatioWindowBgW2ScreenBgW = 0.78f;
		float ratio = (float)mScreenWidth/(float)mScreenHeight;
		if(ratio > 0.7)
		{
			fRatioWindowBgW2ScreenBgW = 0.5f;
		}
		RelativeLayout.LayoutParams laParams= (RelativeLayout.LayoutParams)RelativeLayoutPartAll.getLayoutParams();
		laParams.width = (int)((float)mScreenWidth*fRatioWindowBgW2ScreenBgW);
		// Adding 0.5 before the int cast rounds the height to the nearest pixel instead of
		// truncating it.
		laParams.height = (int)(laParams.width*globalApp.fDlgBgH2W + 0.5);
		RelativeLayoutPartAll.setLayoutParams(laParams);
		btnClose = (Button)findViewById(R.id.Close);
		RelativeLayout.LayoutParams btParams_close= (RelativeLayout.LayoutParams)btnClose.getLayoutParams();
		btParams_close.width = (int)(laParams.width/globalApp.fCloseImageW2DlgBgImage);
		btParams_close.height = (int)(laParams.height/globalApp.fCloseImageH2DlgBgImage);
		btParams_close.rightMargin = 0;
		btParams_close.topMargin = 0;
		btnClose.setLayoutParams(btParams_close);
		RelativeLayout.LayoutParams laParams_PartCenter= (RelativeLayout.LayoutParams)RelativeLayoutPartCenter.getLayoutParams();
		laParams_PartCenter.width = (int)(laParams.width/globalApp.fCenterPartW2DlgBgImage);
		laParams_PartCenter.bottomMargin = (int)(laParams.height/globalApp.fCenterPartbottom);
		RelativeLayoutPartCenter.setLayoutParams(laParams_PartCenter);
		int itemH = laParams_PartCenter.width/4;
		mPrinterListView = (ListView)findViewById(R.id.Printerlist);
		mPrinterListAdapter = new PrinterListAdapter (this, PrinterList, itemH);
		mPrinterListView.setAdapter(mPrinterListAdapter);
		mPrinterListView.setVerticalScrollBarEnabled(true);
		iListViewShowType = ShowType_Mine;
		mPrinterListAdapter.iShowType =  ShowType_Mine;
		mPrinterListView
				.setOnItemClickListener(new MyOnItemClickListener());
	}
	/**
	 * Rebuilds UserPrinterList from the application's cached bound printers. Every row starts with
	 * an empty IP, status 800 and offline, and SetPrinterList later fills in live values from a
	 * matching scanned printer.
	 */
	private void refreshMyPrinterList()
	{
		if(globalApp.getUserPrinterJsonList()!= null)
		{
			UserPrinterList.clear();
			int L1 = globalApp.getUserPrinterJsonList().size();
			for(int i = 0; i < L1; i++)
			{
				PrinterBean printerBean = new PrinterBean();
				printerBean.setIP("");
				String NickName = globalApp.getUserPrinterJsonList().get(i).nickName;
				// With no nickname, the label is a fixed prefix plus the last six characters of
				// the name, so a name like ABCDEF123456 gives the suffix 123456; the name must
				// have at least six characters or substring throws.
				if(NickName == null || NickName.length() == 0)
				{
					int L = globalApp.getUserPrinterJsonList().get(i).name.length();
					NickName = "HiiBot_" + globalApp.getUserPrinterJsonList().get(i).name.substring(L - 6, L);
				}
				printerBean.setName(globalApp.getUserPrinterJsonList().get(i).name);
				printerBean.setZvaule(globalApp.getUserPrinterJsonList().get(i).zvalue);
				printerBean.setPrinter_id(globalApp.getUserPrinterJsonList().get(i).printer_id);
				printerBean.setStatus(800);
				printerBean.setNickName(NickName);
				printerBean.setbIsLocal(false);
				printerBean.setbOnLine(false);
				UserPrinterList.add(printerBean);
			}
		}
	}
	/**
	 * Builds the per-printer control dialog; which of btn4, btn5 and btn22 are visible is decided
	 * each time it is shown by SetButtonDialogInConnectSation or SetButtonDialogWithOutConnect.
	 */
	void InitButtonDialog()
	{
		ButtonDialog = new Dialog(this, R.style.Dialog_Fullscreen);
		ButtonDialog.setCancelable(true);
		ButtonDialog.setCanceledOnTouchOutside(true);
		ButtonDialog.setContentView(R.layout.printer_control_button);
		btn1 = (Button) ButtonDialog.findViewById(R.id.btn1);
		btn2 = (Button) ButtonDialog.findViewById(R.id.btn2);
		btn3 = (Button) ButtonDialog.findViewById(R.id.btn3);
		btn4 = (Button) ButtonDialog.findViewById(R.id.btn4);
		btn5 = (Button) ButtonDialog.findViewById(R.id.btn5);

		btn22 = (Button) ButtonDialog.findViewById(R.id.btn22);
		tv_nickname= (TextView) ButtonDialog.findViewById(R.id.tv_nickname);

		if (AppApplication.Fonttype!=null) {
			btn1.setTypeface(AppApplication.Fonttype);
			btn22.setTypeface(AppApplication.Fonttype);
			btn2.setTypeface(AppApplication.Fonttype);
			btn3.setTypeface(AppApplication.Fonttype);
			btn4.setTypeface(AppApplication.Fonttype);
			btn5.setTypeface(AppApplication.Fonttype);
			tv_nickname.setTypeface(AppApplication.Fonttype);
		}
		ButtonDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {

				// Dismissing the dialog clears the row highlight set on item click.
				mPrinterListAdapter.selectItem = -1;
				mPrinterListAdapter.notifyDataSetChanged();
			}
		});
		btn1.setOnClickListener(new NoDoubleClickListener() {
			@Override
			public void onNoDoubleClick(View v) {
				ButtonDialog.dismiss();
				// Prefills the rename field with the current nickname and puts the cursor at its
				// end.
				InfoEdit.setText(selelctNickName);
				InfoEdit.setSelection(InfoEdit.getText().length());
				InfoInputDialog.show();
			}
		});
		btn2.setOnClickListener(new NoDoubleClickListener() {
			@Override
			public void onNoDoubleClick(View v) {
				ButtonDialog.dismiss();
				for(int i=0;i<7;i++){
				// Highlights the circle for the stored Z. bEquals is needed because Z * 10 is a
				// float product, for example 0.2f * 10 is about 2.0000000298, not exactly 2.
				if(bEquals(selectPrinterZVaule*10,3-i)){
					btns[i].setBackgroundResource(R.drawable.circle_sel);
				}else {
					btns[i].setBackgroundResource(R.drawable.circle);
				}
				}
				AdjustZDialog.show();
			}
		});
		btn22.setOnClickListener(new NoDoubleClickListener() {
			@Override
			public void onNoDoubleClick(View v) {
				ButtonDialog.dismiss();
				Intent intent=new Intent();
				intent.setClass(PrinterListActivity.this, PrinterWifiSetActivity.class);
				// Passes the selected PrinterBean as an intent extra to the printer Wi-Fi screen,
				// which is only offered for device types of 300 and above.
				intent.putExtra("printer",selectPrinter);
				startActivity(intent);
				bSendUDP = false;
			}
		});

		btn3.setOnClickListener(new NoDoubleClickListener() {
			@Override
			public void onNoDoubleClick(View v) {
				ButtonDialog.dismiss();
				ShowDelTipDlg();
			}
		});
		btn4.setOnClickListener(new HeatStopButtonListener(this));
		btn5.setOnClickListener(new NoDoubleClickListener() {
			@Override
			public void onNoDoubleClick(View v) {
				ButtonDialog.dismiss();
				if (btn4.getTag() != null) {
					String strTag=btn5.getTag().toString();
					// The tag is set by SetButtonDialogInConnectSation: Pause for status 204,
					// Resume for 205 and 207.
					if (strTag.endsWith("Pause")) {
						CustomDialog.Builder builder = new CustomDialog.Builder(
								PrinterListActivity.this);
						builder.setCancelable(false);
						builder.setMessage(getString(R.string.ask_pause_make_model));
						builder.setTitle(getString(R.string.dialog_title));
						// The positive slot carries the cancel label and only dismisses; the
						// negative slot carries OK and sends the command.
						builder.setPositiveButton(getString(R.string.action_cancel_1),
								new android.content.DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,int which) {
										dialog.dismiss();

									}
								});
						builder.setNegativeButton(getString(R.string.action_ok),
								new android.content.DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,	int which) {
										dialog.dismiss();
										// cmdType must be set before InitTCPSocket, since the
										// connect callback reads it to choose the command to
										// write.
										cmdType = CmdType.PAUSE;
										InitTCPSocket();

									}
								});
						builder.create().show();
					} else if (strTag.endsWith("Resume")) {
						CustomDialog.Builder builder = new CustomDialog.Builder(
								PrinterListActivity.this);
						builder.setCancelable(false);
						builder.setMessage(getString(R.string.ask_resume_make_model));
						builder.setTitle(getString(R.string.dialog_title));
						builder.setPositiveButton(getString(R.string.action_cancel_1),
								new android.content.DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,	int which) {
										dialog.dismiss();
									}
								});
						builder.setNegativeButton(getString(R.string.action_ok),
								new android.content.DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,	int which) {
										dialog.dismiss();
										cmdType = CmdType.RESUME;
										InitTCPSocket();

									}
								});
						builder.create().show();
					}
				}
			}
		});

	}
	/**
	 * Builds the Z adjustment dialog. Each circle sets ZVaule to (3 - index) / 10, so tapping
	 * index 5 gives -0.2, and Submit sends it as a type 2 update.
	 */
	void InitAdjustZDialog()
	{
		AdjustZDialog = new Dialog(this, R.style.Dialog_Fullscreen);
		AdjustZDialog.setCancelable(true);
		AdjustZDialog.setCanceledOnTouchOutside(true);
		AdjustZDialog.setContentView(R.layout.adjust_z);
		btnbtnSubmit = (Button) AdjustZDialog.findViewById(R.id.btnSubmit);
		btnSubmitCancel = (Button) AdjustZDialog.findViewById(R.id.btnSubmitCancel);
		if (AppApplication.Fonttype!=null) {
			btnbtnSubmit.setTypeface(AppApplication.Fonttype);
			btnSubmitCancel.setTypeface(AppApplication.Fonttype);
		}
		for(int i=0;i<7;i++){
			// Copied into a final local so each listener keeps its own index.
			final  int item=i;
			btns[i]=(Button)AdjustZDialog.findViewById(btn_id[i]);
			btns[i].setOnClickListener(new NoDoubleClickListener() {
				@Override
				public void onNoDoubleClick(View v) {
					for(int t=0;t<7;t++){
						btns[t].setBackgroundResource(R.drawable.circle);
					}
					btns[item].setBackgroundResource(R.drawable.circle_sel);
					ZVaule=(float)(3-item)/10f;
				}
			});
			// Initial highlight from ZVaule, which starts at 0.0 and so selects index 3.
			if(bEquals(ZVaule*10,3-i)){
				btns[i].setBackgroundResource(R.drawable.circle_sel);
			}else {
				btns[i].setBackgroundResource(R.drawable.circle);
			}
		}

		btnbtnSubmit.setOnClickListener(new NoDoubleClickListener() {
			@Override
			public void onNoDoubleClick(View v) {
				progressDialogMsg.setText(getString(R.string.doing_update_change_date));
				progressDialog.show();
				SubmitModify(selelctHibotName,"",ZVaule,2);
			}
		});
		btnSubmitCancel.setOnClickListener(new NoDoubleClickListener() {
			@Override
			public void onNoDoubleClick(View v) {
				AdjustZDialog.dismiss();
			}
		});

	}
	/**
	 * Float comparison with an absolute tolerance of 0.0001 on either side; both bounds are
	 * exclusive.
	 */
	boolean bEquals(float Z1, float Z2)
	{
		if((Z1 - Z2 <0.0001) && (Z1 - Z2 >-0.0001) )
		{
			return true;
		}else{
			return false;
		}
	}
	/**
	 * A modal, non-cancelable progress dialog with a transparent window; callers set
	 * progressDialogMsg before each show.
	 */
	void CreatProgressDialog()
	{
		progressDialog = new Dialog(this, R.style.progress_dialog);
		progressDialog.setContentView(R.layout.progressdialog);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(false);
		progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		progressDialogMsg=(TextView)progressDialog.findViewById(R.id.id_tv_loadingmsg);
	}
	/**
	 * Asks whether to bind the tapped unbound printer. The label is built only from names longer
	 * than six characters; shorter names leave it blank. Binding needs a logged-in user, otherwise
	 * the login prompt is shown.
	 */
	void ShowAddTipDlg()
	{
		CustomDialog.Builder builder = new CustomDialog.Builder(
				PrinterListActivity.this);
		builder.setCancelable(false);
		int L = selelctHibotName.length();
		String newName = "";
		if(L > 6)
		{
			newName = "HiiBot_"
					+ selelctHibotName.substring(L - 6, L);
		}
		builder.setMessage(getString(R.string.ask_bind_printer_1) + newName + "】?");
		builder.setTitle(getString(R.string.dialog_title));
		builder.setPositiveButton(getString(R.string.action_cancel_1),
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,	int which) {
						dialog.dismiss();

					}
				});
		builder.setNegativeButton(getString(R.string.action_bind),
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,	int which) {
						if(globalApp.getUserJson() != null)
						{
							dialog.dismiss();
							progressDialogMsg.setText(getString(R.string.doing_bind));
							progressDialog.show();
							Bindprinter(selelctHibotName);
						}else
						{
							dialog.dismiss();
							globalApp.LogInTip(PrinterListActivity.this);
						}
					}
				});
		builder.create().show();
	}
	/**
	 * Asks whether to unbind the selected printer, using the nickname, or the prefixed name suffix
	 * when there is no nickname.
	 */
	void ShowDelTipDlg()
	{
		CustomDialog.Builder builder = new CustomDialog.Builder(
				PrinterListActivity.this);
		builder.setCancelable(false);
		String NickName = "";
		if(selelctNickName == null)
		{
			int L = selelctHibotName.length();
			NickName = "HiiBot_"
					+ selelctHibotName.substring(L - 6, L);
		}else
		{
			NickName = selelctNickName;
		}
		builder.setMessage(getString(R.string.ask_unbing_printer) + NickName + "】?");
		builder.setTitle(getString(R.string.dialog_title));
		builder.setPositiveButton(getString(R.string.action_cancel_1),
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,	int which) {
						dialog.dismiss();
					}
				});
		builder.setNegativeButton(getString(R.string.action_unbind),
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,	int which) {
						dialog.dismiss();
						progressDialogMsg.setText(getString(R.string.doing_unbind));
						progressDialog.show();
						UnBindprinter(selelctHibotName);
					}
				});
		builder.create().show();
	}
	/**
	 * Posts userId and printerName to the bind endpoint. The parsed reply lands in the shared
	 * userPrinterJson field, and onFinish, which runs after either onSuccess or onFailure, treats
	 * a null reply or a printer_id of 0 as failure.
	 */
	void  Bindprinter(String PrinterName)
	{
		String urlString = globalApp.getBaseUrl()+"user/linkprinter/bind/";
		RequestParams params = new RequestParams();
		params.put("userId", globalApp.getUserJson().index);
		params.put("printerName", PrinterName);
		HttpUtil.post(this, urlString, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
								  byte[] responseBody, Throwable error) {
				// Clearing the field on failure keeps onFinish from reusing the result of an
				// earlier bind.
				userPrinterJson = null;
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
								  byte[] responseBody) {
				try {
					userPrinterJson= FastJsonTools.createJsonBean(new String(
							responseBody, "UTF-8"), UserPrinterJson.class);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					userPrinterJson = null;
				}
			}
			@Override
			public void onFinish() {
				progressDialog.dismiss();
				if(userPrinterJson != null)
				{
					if(userPrinterJson.printer_id != 0)
					{
						Toast.makeText(getApplicationContext(),getString(R.string.finish_bind), Toast.LENGTH_SHORT).show();
						RefreshUserPrinterListAfterBind();
					}else
					{
						Toast.makeText(getApplicationContext(),getString(R.string.fail_bind), Toast.LENGTH_SHORT).show();
					}
				}else {
					Toast.makeText(getApplicationContext(),getString(R.string.fail_bind), Toast.LENGTH_SHORT).show();
				}
				super.onFinish();
			}
		});
	}

	/**
	 * Posts to the unbind endpoint; an errorCode of 0 in the reply means success, which closes the
	 * control dialog and drops the printer from both lists.
	 */
	void UnBindprinter(final String PrinterName)
	{
		String urlString = globalApp.getBaseUrl()+"user/linkprinter/unbind/";
		RequestParams params = new RequestParams();
		params.put("userId", globalApp.getUserJson().index);
		params.put("printerName", PrinterName);
		HttpUtil.post(this, urlString, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
								  byte[] responseBody, Throwable error) {
				responseJson = null;
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
								  byte[] responseBody) {
				try {
					responseJson = FastJsonTools.createJsonBean(new String(
							responseBody, "UTF-8"), ResponseJson.class);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onFinish() {
				progressDialog.dismiss();
				if(responseJson != null)
				{
					if(responseJson.errorCode == 0)
					{
						ButtonDialog.dismiss();
						Toast.makeText(getApplicationContext(),getString(R.string.finish_delete_printer), Toast.LENGTH_SHORT).show();
						RefreshUserPrinterListAfterUnBind(PrinterName);
					}else
					{
						Toast.makeText(getApplicationContext(),getString(R.string.fail_delete_printer), Toast.LENGTH_SHORT).show();
					}
				}else {
					Toast.makeText(getApplicationContext(),getString(R.string.fail_delete_printer), Toast.LENGTH_SHORT).show();
				}
				super.onFinish();
			}
		});
	}
	/**
	 * Merges a successful bind into the cached server list and UserPrinterList, adding to each
	 * only if the name is not there yet. The new row is marked local and online with the status of
	 * the tapped row, then the view switches to the Mine tab.
	 */
	void RefreshUserPrinterListAfterBind()
	{
		int L1 = globalApp.getUserPrinterJsonList().size();
		isbinding = true;
		boolean bFind = false;
		for(int i = 0; i < L1; i++)
		{
			String PName = globalApp.getUserPrinterJsonList().get(i).name;
			if(PName != null && PName.equals(userPrinterJson.name))
			{
				bFind = true;
				break;
			}
		}
		if(!bFind)
		{
			globalApp.getUserPrinterJsonList().add(userPrinterJson);
		}
		int L2 = UserPrinterList.size();
		bFind = false;
		for(int i = 0; i < L2; i++)
		{
			String PName = UserPrinterList.get(i).getName();
			if(PName != null && PName.equals(userPrinterJson.name))
			{
				bFind = true;
				break;
			}
		}
		if(!bFind)
		{
			PrinterBean printerBean = new PrinterBean();
			printerBean.setIP("");
			String NickName = userPrinterJson.nickName;
			if(NickName == null || NickName.length() == 0)
			{
				int L = userPrinterJson.name.length();
				NickName = "HiiBot_" + userPrinterJson.name.substring(L - 6, L);
			}
			printerBean.setName(userPrinterJson.name);
			printerBean.setZvaule(userPrinterJson.zvalue);
			printerBean.setPrinter_id(userPrinterJson.printer_id);
			printerBean.setStatus(selectPrinterStatus);
			printerBean.setNickName(NickName);
			printerBean.setbIsLocal(true);
			printerBean.setbOnLine(true);
			printerBean.ScanCountAdd();
			UserPrinterList.add(printerBean);
		}
		btnMyPrinter.setBackgroundDrawable(Bntdrawable[1]);
		btnOtherPrinter.setBackgroundDrawable(Bntdrawable[2]);
		if(PrinterList.size() != 0)
		{
			PrinterList.clear();
		}
		iListViewShowType = ShowType_Mine;
		mPrinterListAdapter.iShowType =  ShowType_Mine;
		RefreshPrinterListView();
		isbinding = false;
	}
	/**
	 * Removes the first entry with the given name from the cached list and from UserPrinterList,
	 * then redraws.
	 */
	void RefreshUserPrinterListAfterUnBind(String PrinterName)
	{
		int L1 = globalApp.getUserPrinterJsonList().size();

		for(int i = 0; i < L1; i++)
		{
			String PName = globalApp.getUserPrinterJsonList().get(i).name;
			if(PName != null && PName.equals(PrinterName))
			{
				globalApp.getUserPrinterJsonList().remove(i);
				break;
			}
		}
		int L2 = UserPrinterList.size();
		for(int i = 0; i < L2; i++)
		{
			String PName = UserPrinterList.get(i).getName();
			if(PName != null && PName.equals(PrinterName))
			{
				UserPrinterList.remove(i);
				i = i - 1;
				break;
			}
		}
		RefreshPrinterListView();
	}
	/**
	 * Posts a printer update: type 1 sends nickName and userId, any other type sends zvalue.
	 * onFinish closes both edit dialogs whatever the outcome and applies the change locally only
	 * when errorCode is 0.
	 */
	void SubmitModify(final String PrinterName, final String nickName, final float ZVaule, final int type)
	{
		String urlString = globalApp.getBaseUrl()+"user/linkprinter/update/";
		RequestParams params = new RequestParams();
		params.put("name", PrinterName);
		if(type == 1)
		{
			params.put("nickName", nickName);
			params.put("userId", globalApp.getUserJson().index);
		}else
		{
			params.put("zvalue", ZVaule);
		}

		HttpUtil.post(this, urlString, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,	byte[] responseBody, Throwable error) {
				responseJson = null;
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,	byte[] responseBody) {
				try {
					responseJson = FastJsonTools.createJsonBean(new String(responseBody, "UTF-8"), ResponseJson.class);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onFinish() {
				progressDialog.dismiss();
				InfoInputDialog.dismiss();
				AdjustZDialog.dismiss();
				if(responseJson != null)
				{
					if(responseJson.errorCode  == 0)
					{
						Toast.makeText(getApplicationContext(),getString(R.string.finishi_change_date), Toast.LENGTH_SHORT).show();
						RefreshUserPrinterListAfterSubmitModify(PrinterName,nickName,ZVaule,type);
					}else
					{
						Toast.makeText(getApplicationContext(),getString(R.string.fail_change_date), Toast.LENGTH_SHORT).show();
					}
				}else {
					Toast.makeText(getApplicationContext(),getString(R.string.fail_change_date), Toast.LENGTH_SHORT).show();
				}
				super.onFinish();
			}
		});
	}
	/**
	 * Applies a confirmed update to the first entry with the given name in both the cached server
	 * list and UserPrinterList, so the screen matches without a reload.
	 */
	void RefreshUserPrinterListAfterSubmitModify(String PrinterName,String NickName,float ZValue,int type)
	{
		int L1 = globalApp.getUserPrinterJsonList().size();

		for(int i = 0; i < L1; i++)
		{
			String PName = globalApp.getUserPrinterJsonList().get(i).name;
			if(PName != null && PName.equals(PrinterName))
			{
				UserPrinterJson userPrinterJson = globalApp.getUserPrinterJsonList().get(i);
				if(type == 1)
				{
					userPrinterJson.nickName = NickName;
				}else
				{
					userPrinterJson.zvalue = ZValue;
				}
				globalApp.getUserPrinterJsonList().set(i,userPrinterJson);
				break;
			}
		}
		int L2 = UserPrinterList.size();
		for(int i = 0; i < L2; i++)
		{
			String PName = UserPrinterList.get(i).getName();
			if(PName != null && PName.equals(PrinterName))
			{
				if(type == 1)
				{
					UserPrinterList.get(i).setNickName(NickName);
				}else
				{
					UserPrinterList.get(i).setZvaule(ZValue);
				}
				break;
			}
		}
		RefreshPrinterListView();
	}
	/**
	 * Formats DhcpInfo.ipAddress, an int in little-endian byte order, as a dotted quad; for
	 * example 0x6401A8C0 becomes 192.168.1.100.
	 */
	public String getIPAddress(Context ctx) {
		WifiManager wifi_service = (WifiManager) ctx
				.getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcpInfo = wifi_service.getDhcpInfo();
		return Formatter.formatIpAddress(dhcpInfo.ipAddress);
	}
	private String getWifiAPName(Context ctx) {
		WifiManager wifi_service = (WifiManager) ctx
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifi_service.getConnectionInfo();
		String Wifiname_temp = wifiInfo.getSSID();

		// getSSID wraps a UTF-8 SSID in double quotes, so the first and last characters are
		// dropped.
		return Wifiname_temp.substring(1,Wifiname_temp.length()-1);
	}
	public void ScanlocalDevice()
	{
		String strip = getIPAddress(this);
		if(strip == null)
		{
			Toast.makeText(this, getString(R.string.wrong_no_wifi), Toast.LENGTH_LONG).show();
		}else {
			int L = globalApp.AllScanPrinterList.size();
			for(int n = 0; n < L;n++)
			{
				globalApp.AllScanPrinterList.get(n).ScanCountReduce();
			}
			ArrayList<IPInfoJson> mIpList = new ArrayList<IPInfoJson>();
			ArrayList<IPInfoJson> mTemp_IpList = new ArrayList<IPInfoJson>();
			int MaxTimes = 3;
			boolean isfind;
			int j = 0;
			mIpList.clear();
			int i = strip.lastIndexOf(".");
			final String boardIP = strip.substring(0, i + 1) + "255";
			final String mstrCmd = "{\"commandType\":104,\"commandParams\":{}}";
			// Three rounds give slow or lost replies more chances; replies whose name was already
			// collected are skipped.
			for (int t = 0; t < MaxTimes; t++) {
				mTemp_IpList.clear();
				socketIO.Send(boardIP, mstrCmd);

				mTemp_IpList = socketIO.recvForIPList();
				int size = mTemp_IpList.size();
				for (j = 0; j < size; j++) {
					isfind = false;
					int L2 = mIpList.size();
					for (int n = 0; n < L2; n++) {
						if (mTemp_IpList.get(j).name.equals(mIpList.get(n).name)) {
							isfind = true;
						}
					}
					if (!isfind) {
						mIpList.add(mTemp_IpList.get(j));
					}
				}
			}
			setAllScanPrinterList(mIpList);
		}
	}

	/**
	 * Merges scan replies into globalApp.AllScanPrinterList: a known name is refreshed in place, a
	 * new one is appended. Entries whose scan count is then 0 but which still have an IP get up to
	 * five direct queries, and any entry still at 0 is removed. For example, a printer at count 1
	 * drops to 0 in ScanlocalDevice; if it answers a direct query it goes back to 1, otherwise it
	 * is dropped. Synchronized because both the polling thread and the TCP timeout path call it.
	 */
	synchronized void setAllScanPrinterList(List<IPInfoJson> recvList)
	{
		boolean bFindOne;
		int L = globalApp.AllScanPrinterList.size();
		if(recvList != null) {
			int size = recvList.size();
			if(size > 0) {
				for (int m = 0; m < size; m++) {
					Log.e("TCP","name:" + recvList.get(m).name + "SSID:" +recvList.get(m).SSID);
					bFindOne = false;
					for (int n = 0; n < L; n++) {
						if (globalApp.AllScanPrinterList.get(n).getName() != null && globalApp.AllScanPrinterList.get(n).getName().equals(recvList.get(m).name))
						{
							ModifyPrinterStatus(n, recvList.get(m));
							bFindOne = true;
							break;
						}
					}
					if (!bFindOne)
					{
						PrinterBean printerBean = GetPrinterBean(recvList.get(m));
						if(printerBean != null) {
							globalApp.AllScanPrinterList.add(printerBean);
						}
					}
				}
			}
			// The caller's list is emptied after merging, which also clears TcpPrinterList when it
			// is passed in.
			recvList.clear();
		}
		int L1 = globalApp.AllScanPrinterList.size();
		List<IPInfoJson> temp_list1 = new ArrayList<IPInfoJson>();
		String mstrCmd = "{\"commandType\":104,\"commandParams\":{}}";
		for(int m = 0; m < L1; m++)
		{
			if(globalApp.AllScanPrinterList.get(m).getScanCount() == 0
					&& globalApp.AllScanPrinterList.get(m).getIP() != null
					&& globalApp.AllScanPrinterList.get(m).getIP().length() > iMinIpLength)
			{
				// Each reply refreshes the entry, so several answers among the five tries raise
				// its count several times.
				for(int t = 0 ; t < 5; t++)
				{
					socketIO.Send(globalApp.AllScanPrinterList.get(m).getIP(), mstrCmd);
					ArrayList<IPInfoJson> mIpList = socketIO.recvForIPList();
					if(mIpList.size() > 0)
					{
						ModifyPrinterStatus(m, mIpList.get(0));
					}
				}
			}
		}
		for(int n = 0; n < globalApp.AllScanPrinterList.size();n++)
		{
			if(globalApp.AllScanPrinterList.get(n).getScanCount() == 0)
			{
				globalApp.AllScanPrinterList.remove(n);
				// Steps the index back after a removal so the element that slid into this slot is
				// checked too.
				n = n - 1;
			}
		}
		// Skipped once the activity is being destroyed, so no redraw is queued for a finished
		// screen.
		if(!bExit) {
			Message msg = new Message();
			msg.what = TYPE_Scan_Printer_Over;
			myHandler.sendMessage(msg);
		}
	}
	/**
	 * Runs on the UI thread when TCPTimeout fires: closes every scan socket, then merges whatever
	 * replies TcpPrinterList collected in the window.
	 */
	void setAllScanListAfterTCP()
	{
		if(connectList != null)
		{
			for(int i = 0; i < connectList.size(); i++)
			{
				if(connectList.get(i) != null) {
					connectList.get(i).disconnect();
				}
			}
			connectList.clear();
		}
		setAllScanPrinterList(TcpPrinterList);
	}
	/**
	 * Asks the server which printers are online under the current Wi-Fi name, keeps only usable
	 * entries, and opens a TCP socket to each local IP. Replies gather in TcpPrinterList until
	 * TCPTimeout ends the window 3 s later.
	 */
	void ScanlocalDeviceByTcp()
	{
		String wifiName = getWifiAPName(this);
		List<IPInfoFromTcp> ipInfoFromTcps = null;
		ipInfoFromTcps = GetOnlinePrinterIpFromNet(globalApp.getBaseUrl() + "main/printer/controller/list/?wifiAPName="+wifiName );

		ipInfoFromTcps = CheckIPInfoFromTcpList(ipInfoFromTcps);
		if(TcpPrinterList != null )
		{
			TcpPrinterList.clear();
		}
		if(ipInfoFromTcps != null)
		{
			for(int i = 0; i < ipInfoFromTcps.size(); i++)
			{
				InitTCPSocketForScan(ipInfoFromTcps.get(i).localIP,i);
			}
			new Thread(new TCPTimeout()).start();
		}
	}

	/**
	 * Blocking GET, so it must run off the UI thread. It picks a plain or SSL client from Config,
	 * with 10 s connect and read timeouts, and joins the body's lines without separators before
	 * parsing. On an I/O error the exception is printed and the text read so far is still parsed.
	 */
	private List<IPInfoFromTcp> GetOnlinePrinterIpFromNet(String urlString){

		String result = "";
		HttpGet httpGet = new HttpGet(urlString);
		HttpClient httpClient;
		if(Config.UploadType == Config.UploadTypeHttp)
		{
			httpClient = new DefaultHttpClient();
		}else
		{
			httpClient = HttpClientSslHelper.getSslSocketFactoryHttp(this, 443);
		}
		httpClient.getParams().setIntParameter(HttpConnectionParams.SO_TIMEOUT, 10000);
		httpClient.getParams().setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 10000);
		HttpResponse httpResponse;
		HttpEntity httpEntity;
		InputStream inputStream = null;
		String line = null;
		try {
			httpResponse = httpClient.execute(httpGet);
			httpEntity = httpResponse.getEntity();
			inputStream = httpEntity.getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
			while ((line=reader.readLine())!=null) {
				result +=line;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// The client is created per call, so its connection manager is shut down in every
			// case.
			httpClient.getConnectionManager().shutdown();
		}
		return FastJsonTools.createJsonToListBean(result,IPInfoFromTcp.class);
	}


	/**
	 * Reloads the bound list from the server in the background, then sets bHitRefresh so the
	 * polling thread rescans. The progress dialog shown in onPreExecute is closed later by
	 * RefreshPrinterListView, when that scan posts TYPE_Scan_Printer_Over.
	 */
	public class RefreshPrinterList extends
            AsyncTask<Void, Void, Void> {
            @Override
            protected Void doInBackground(Void... arg0) {
				String strip = getIPAddress(PrinterListActivity.this);
				// getIPAddress returns a formatted string, so this check passes whenever it
				// returns normally.
				if(strip != null)
				{
					RefreshMyPrinterListFromNet();
					bHitRefresh = true;
				}
                return null;
             }

            @Override
            protected void onPostExecute(Void result) {
                mPrinterListAdapter.notifyDataSetChanged();
					}

			@Override
			protected void onPreExecute() {
				progressDialogMsg.setText(getString(R.string.doing_find_printer));
				progressDialog.show();
				super.onPreExecute();
			}
            
          }
	/**
	 * Filters the server list in place, dropping entries that are offline, lack a local IP, or
	 * belong to another Wi-Fi name. The index steps back after each removal so no entry is
	 * skipped.
	 */
	private List<IPInfoFromTcp> CheckIPInfoFromTcpList(List<IPInfoFromTcp> result)
	{

		if(result != null)
		{
			for(int i = 0; i < result.size(); i++)
			{
				if(!result.get(i).online)
				{
					result.remove(i);
					i--;
				}else if(result.get(i).localIP == null )
				{
					result.remove(i);
					i--;
				}else if(!result.get(i).wifiAPName.equals(getWifiAPName(this)))
				{
					result.remove(i);
					i--;
				}
			}
		}else
			result = null;

		return result;
	}
	/**
	 * Overwrites scanned entry n from a reply that has both an IP and a name, and raises its scan
	 * count so it survives the next aging pass. Nickname, id and Z are reset because scan replies
	 * carry none; those come from UserPrinterList in SetPrinterList.
	 */
	void ModifyPrinterStatus(int n,IPInfoJson iPInfoJson)
	{
		if(iPInfoJson.IPAddr != null &&  iPInfoJson.name != null)
		{
			globalApp.AllScanPrinterList.get(n).setNickName("");
			globalApp.AllScanPrinterList.get(n).setPrinter_id(0);
			globalApp.AllScanPrinterList.get(n).setZvaule(0);
			globalApp.AllScanPrinterList.get(n).setIP(iPInfoJson.IPAddr);
			globalApp.AllScanPrinterList.get(n).setCurrentTemperature(iPInfoJson.currentTemperature);
			globalApp.AllScanPrinterList.get(n).setPrintProgress(iPInfoJson.printProgress);
			globalApp.AllScanPrinterList.get(n).setStatus(iPInfoJson.statusCode);
			globalApp.AllScanPrinterList.get(n).setErrorCode(iPInfoJson.errorCode);
			globalApp.AllScanPrinterList.get(n).setName(iPInfoJson.name);
			globalApp.AllScanPrinterList.get(n).setbIsLocal(true);
			globalApp.AllScanPrinterList.get(n).ScanCountAdd();
			globalApp.AllScanPrinterList.get(n).setLocalOnline(iPInfoJson.online);
			globalApp.AllScanPrinterList.get(n).setSSID(iPInfoJson.SSID);
			globalApp.AllScanPrinterList.get(n).setDeviceType(iPInfoJson.deviceType);
		}
	}
	/**
	 * Builds a fresh scanned entry from a reply, or returns null when the name or IP is missing,
	 * which the caller skips.
	 */
	PrinterBean GetPrinterBean(IPInfoJson iPInfoJson)
	{
		PrinterBean printerBean;
		if(iPInfoJson.name != null && iPInfoJson.IPAddr != null) {
			printerBean = new PrinterBean();
			printerBean.setNickName("");
			printerBean.setPrinter_id(0);
			printerBean.setZvaule(0);
			printerBean.setIP(iPInfoJson.IPAddr);
			printerBean.setCurrentTemperature(iPInfoJson.currentTemperature);
			printerBean.setPrintProgress(iPInfoJson.printProgress);
			printerBean.setStatus(iPInfoJson.statusCode);
			printerBean.setErrorCode(iPInfoJson.errorCode);
			printerBean.setName(iPInfoJson.name);
			printerBean.setbIsLocal(true);
			printerBean.ScanCountAdd();
			printerBean.setDeviceType(iPInfoJson.deviceType);
			printerBean.setSSID(iPInfoJson.SSID);
			printerBean.setLocalOnline(iPInfoJson.online);
		}else {
			printerBean = null;
		}
		return printerBean;
	}
	/**
	 * Only for the lamp command: marks the scanned entry named SelectLampOn and the row at
	 * selectItem as lit, stamped with the current time, so SetLampFlag can clear them 60 s later.
	 */
	void SetLampTurnOnFlag()
	{
		if(cmdType == CmdType.LAMP)
		{
			int size = globalApp.AllScanPrinterList.size();
			for(int i = 0; i < size; i++)
			{
				if(globalApp.AllScanPrinterList.get(i).getName().equals(SelectLampOn))
				{
					globalApp.AllScanPrinterList.get(i).setbTurnOnLamp(true);
					globalApp.AllScanPrinterList.get(i).setLastClickTime(Calendar.getInstance().getTimeInMillis());
					break;
				}
			}
			PrinterList.get(selectItem).setbTurnOnLamp(true);
			PrinterList.get(selectItem).setLastClickTime(Calendar.getInstance().getTimeInMillis());
			mPrinterListAdapter.notifyDataSetChanged();
		}
	}
	/**
	 * The flags were already cleared by SetLampFlag on the polling thread; this only redraws the
	 * rows on the UI thread.
	 */
	void SetLampTurnOffFlag() {
        mPrinterListAdapter.notifyDataSetChanged();
	}
	/**
	 * Shows the control dialog with buttons chosen by status code, and only on From_Main pages.
	 * For example 204 shows Stop and Pause; 205 and 207 show Stop and Resume; 200 shows Start
	 * heat; 210 shows Stop heat; 202, 203, 206 and 208 show Stop only; 201, 209 and anything below
	 * 200 show neither. Other codes, such as 800, leave btn4 and btn5 as the previous call set
	 * them.
	 */
	void SetButtonDialogInConnectSation(int iType)
	{
		tv_nickname.setText(selelctNickName);
		if(iPageShowType == PageShowType_From_Main) {
			// The Wi-Fi setup button is offered only for device types of 300 and above.
			if(selectPrinter.getDeviceType() >= 300)
			{
				btn22.setVisibility(View.VISIBLE);
			}else
			{
				btn22.setVisibility(View.GONE);
			}
			if (iType == 200) {
				btn4.setText(getString(R.string.control_button_heat));
				btn4.setTag("StartHeat");
				btn4.setVisibility(View.VISIBLE);
				btn5.setVisibility(View.GONE);
			} else if(iType == 201)
			{
				btn4.setVisibility(View.GONE);
				btn5.setVisibility(View.GONE);
			} else if(iType == 203)	{
				btn4.setText(getString(R.string.control_button_stop));
				btn4.setTag("Stop");
				btn4.setVisibility(View.VISIBLE);
				btn5.setVisibility(View.GONE);
			} else if(iType == 202)	{
				btn4.setText(getString(R.string.control_button_stop));
				btn4.setTag("Stop");
				btn4.setVisibility(View.VISIBLE);
				btn5.setVisibility(View.GONE);
			} else if(iType == 204)	{
				btn4.setText(getString(R.string.control_button_stop));
				btn5.setText(getString(R.string.control_button_pause));
				btn4.setTag("Stop");
				btn5.setTag("Pause");
				btn4.setVisibility(View.VISIBLE);
				btn5.setVisibility(View.VISIBLE);
			} else if(iType == 205)	{
				btn4.setText(getString(R.string.control_button_stop));
				btn5.setText(getString(R.string.control_button_resume));
				btn4.setTag("Stop");
				btn5.setTag("Resume");
				btn4.setVisibility(View.VISIBLE);
				btn5.setVisibility(View.VISIBLE);
			} else if(iType == 207)	{
				btn4.setText(getString(R.string.control_button_stop));
				btn5.setText(getString(R.string.control_button_resume));
				btn4.setTag("Stop");
				btn5.setTag("Resume");
				btn4.setVisibility(View.VISIBLE);
				btn5.setVisibility(View.VISIBLE);
			} else if(iType == 206)	{
				btn4.setText(getString(R.string.control_button_stop));
				btn4.setTag("Stop");
				btn4.setVisibility(View.VISIBLE);
				btn5.setVisibility(View.GONE);
			} else if(iType == 208)	{
				btn4.setText(getString(R.string.control_button_stop));
				btn4.setTag("Stop");
				btn4.setVisibility(View.VISIBLE);
				btn5.setVisibility(View.GONE);
			} else if(iType == 209) {
				btn4.setVisibility(View.GONE);
				btn5.setVisibility(View.GONE);
			}
			else if(iType == 210){
				btn4.setText(getString(R.string.control_button_stopheat));
				btn4.setTag("StopHeat");
				btn4.setVisibility(View.VISIBLE);
				btn5.setVisibility(View.GONE);
			}
			else if(iType <200)	{
				btn4.setVisibility(View.GONE);
				btn5.setVisibility(View.GONE);
			}
			ButtonDialog.show();
		}
	}
	/**
	 * Used when the printer has no local IP: shows only the options that need no direct
	 * connection, with btn4 and btn5 hidden.
	 */
	void SetButtonDialogWithOutConnect()
	{
		tv_nickname.setText(selelctNickName);
		if(selectPrinter.getDeviceType() >= 300)
		{
			btn22.setVisibility(View.VISIBLE);
		}else
		{
			btn22.setVisibility(View.GONE);
		}
		btn4.setVisibility(View.GONE);
		btn5.setVisibility(View.GONE);
		ButtonDialog.show();
	}
	/**
	 * Rebuilds PrinterList for the current tab. For Mine, each bound printer's local fields are
	 * reset and then copied from the first scanned printer with the same name, so a printer not
	 * found locally keeps the status set by the server. For Others, it keeps scanned printers
	 * whose names are not bound; for example, with A, B and C scanned and B bound, it shows A and
	 * C. Exceptions are printed and the list is left as far as it got.
	 */
	synchronized void SetPrinterList()
	{
		try {
			if(iListViewShowType == ShowType_Mine) {
				int L1 = UserPrinterList.size();
				MyPrinterList.clear();
				if (UserPrinterList != null) {
					for (int i = 0; i < L1; i++) {
						UserPrinterList.get(i).setbIsLocal(false);
						UserPrinterList.get(i).setSSID("");
						UserPrinterList.get(i).setDeviceType(0);
						UserPrinterList.get(i).setLocalOnline(false);
						int L2 = globalApp.AllScanPrinterList.size();
						for (int j = 0; j < L2; j++) {
							if (globalApp.AllScanPrinterList.get(j).getName() != null && UserPrinterList.get(i).getName() != null) {
								if (globalApp.AllScanPrinterList.get(j).getName().equals(UserPrinterList.get(i).getName())) {
									UserPrinterList.get(i).setStatus(globalApp.AllScanPrinterList.get(j).getStatus());
									UserPrinterList.get(i).setPrintProgress(globalApp.AllScanPrinterList.get(j).getPrintProgress());
									UserPrinterList.get(i).setCurrentTemperature(globalApp.AllScanPrinterList.get(j).getCurrentTemperature());
									UserPrinterList.get(i).setErrorCode(globalApp.AllScanPrinterList.get(j).getErrorCode());
									UserPrinterList.get(i).setIP(globalApp.AllScanPrinterList.get(j).getIP());
									UserPrinterList.get(i).setbTurnOnLamp(globalApp.AllScanPrinterList.get(j).isbTurnOnLamp());
									UserPrinterList.get(i).setLastClickTime(globalApp.AllScanPrinterList.get(j).getLastClickTime());
									UserPrinterList.get(i).setbIsLocal(true);
									UserPrinterList.get(i).setDeviceType(globalApp.AllScanPrinterList.get(j).getDeviceType());
									UserPrinterList.get(i).setLocalOnline(globalApp.AllScanPrinterList.get(j).isLocalOnline());
									UserPrinterList.get(i).setSSID(globalApp.AllScanPrinterList.get(j).getSSID());
									Log.e("dd", "global: __" + globalApp.AllScanPrinterList.get(j).getSSID());
									Log.e("dd","UserPrinter: __" + UserPrinterList.get(i).getSSID());
									break;
								}
							}
						}
						MyPrinterList.add(UserPrinterList.get(i));
					}
				}
				// PrinterListCompare combines the current PrinterList with the new rows, and the
				// result replaces PrinterList before sorting.
				PrinterListCompare listCompare = new PrinterListCompare(PrinterList, MyPrinterList);
				PrinterList = listCompare.PrinterListCompare();
				if (PrinterList != null && PrinterList.size() > 0) {
					Collections.sort(PrinterList, new SortComparatorPrinterInfo());
				}
			}else
			{
				int L1 = globalApp.AllScanPrinterList.size();
				OtherPrinterList.clear();
				for(int j = 0; j < L1; j++)
				{
					String PName = globalApp.AllScanPrinterList.get(j).getName();
					boolean bFindOne = false;
					int L2 = UserPrinterList.size();
					for(int i =0; i < L2; i++)
					{
						if(UserPrinterList.get(i).getName().equals(PName))
						{
							bFindOne = true;
							break;
						}
					}

					if(!bFindOne)
					{
						OtherPrinterList.add(globalApp.AllScanPrinterList.get(j));
					}
				}
				PrinterListCompare compareForOter = new PrinterListCompare(
						PrinterList, OtherPrinterList);
				PrinterList = compareForOter.PrinterListCompare();
			}
		}catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Must run on the UI thread, since it notifies the adapter and closes the progress dialog;
	 * worker threads reach it through MyHandler.
	 */
	void RefreshPrinterListView()
	{
		SetPrinterList();
		mPrinterListAdapter.notifyDataSetChanged();
		progressDialog.dismiss();
	}
	/**
	 * Blocking; fetches live data for the user's bound printers and matches rows by name. The
	 * online flag, model name and progress always come from the server, but status only for
	 * printers not seen locally, so a local scan's status wins.
	 */
	void RefreshMyPrinterStatusFromNet()
	{
		List<QueryPrinterJson> list_temp = null;
		if (globalApp.getUserJson() != null) {
			list_temp = GetPrinterStateFromNet(globalApp.getBaseUrl()
					+ "main/printer/controller/realdata/user/?user_id="
					+ globalApp.getUserJson().index);
		}

		if (list_temp != null) {
			int L1 = UserPrinterList.size();

			for (int i = 0; i < L1; i++) {
				int L2 = list_temp.size();
				for(int j = 0; j < L2; j++)
				{
					if(UserPrinterList.get(i).getName().equals(list_temp.get(j).name))
					{
						UserPrinterList.get(i).setbOnLine(list_temp.get(j).online);
						if(!UserPrinterList.get(i).isbIsLocal())
						{
							UserPrinterList.get(i).setStatus(list_temp.get(j).printStatus);
						}
						UserPrinterList.get(i).setModelName(list_temp.get(j).modelData.name);
						UserPrinterList.get(i).setPrintProgress(list_temp.get(j).printProgress);
						break;
					}
				}
			}
		}
	}
	/**
	 * Replaces UserPrinterList only when the response parsed to a list, so a failed request keeps
	 * the previous rows. Rows start offline with status 800 and an empty IP, as in
	 * refreshMyPrinterList.
	 */
	void RefreshMyPrinterListFromNet()
	{
		if (globalApp.getUserJson() != null) {
			List<UserPrinterJson> list_temp = GetPrinterListFromNet(globalApp
					.getBaseUrl()
					+ "user/linkprinter/list/?user_id="
					+ globalApp.getUserJson().index);

			if (list_temp != null) {
				UserPrinterList.clear();
				for (int i = 0; i < list_temp.size(); i++) {
					PrinterBean printerBean = new PrinterBean();
					printerBean.setIP("");
					String NickName = list_temp.get(i).nickName;
					if(NickName == null || NickName.length() == 0)
					{
						int L = list_temp.get(i).name.length();
						NickName = "HiiBot_" + list_temp.get(i).name.substring(L - 6, L);
					}
					printerBean.setName(list_temp.get(i).name);
					printerBean.setZvaule(list_temp.get(i).zvalue);
					printerBean.setPrinter_id(list_temp.get(i).printer_id);
					printerBean.setStatus(800);
					printerBean.setNickName(NickName);
					printerBean.setbIsLocal(false);
					printerBean.setbOnLine(false);
					UserPrinterList.add(printerBean);
				}
			}
		}
	}
	/**
	 * Same blocking GET pattern as GetOnlinePrinterIpFromNet, parsed as a list of bound printers.
	 */
	public List<UserPrinterJson> GetPrinterListFromNet(String urlString) {

		String result = "";
		HttpGet httpGet = new HttpGet(urlString);
		HttpClient httpClient ;
		if(Config.UploadType == Config.UploadTypeHttp)
		{
			httpClient = new DefaultHttpClient();
		}else
		{
			httpClient = HttpClientSslHelper.getSslSocketFactoryHttp(this, 443);
		}
		httpClient.getParams().setIntParameter(HttpConnectionParams.SO_TIMEOUT, 10000);
		httpClient.getParams().setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 10000);
		HttpResponse httpResponse;
		HttpEntity httpEntity;
		InputStream inputStream = null;
		String line = null;
		try {
			httpResponse = httpClient.execute(httpGet);
			httpEntity = httpResponse.getEntity();
			inputStream = httpEntity.getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
			while ((line=reader.readLine())!=null) {
				result +=line;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			httpClient.getConnectionManager().shutdown();
		}
		return FastJsonTools.createJsonToListBean(result,UserPrinterJson.class);
	}

	/**
	 * Static with a WeakReference so queued messages do not hold a destroyed activity; a message
	 * that arrives after collection is dropped. It is created in onCreate, so it runs on the main
	 * thread and lets worker threads and socket callbacks touch the UI.
	 */
	static class MyHandler extends Handler {
		WeakReference<PrinterListActivity> mActivity;

		MyHandler(PrinterListActivity activity) {
			mActivity = new WeakReference<PrinterListActivity>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			PrinterListActivity  theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			switch (msg.what) {
				// The scan finished: rebuild and redraw the list and close the progress dialog.
				case TYPE_Scan_Printer_Over:
					theActivity.RefreshPrinterListView();
					break;
				// The direct connection failed, so the dialog is shown without the controls that
				// need one.
				case TYPE_Connect_Error:
					Toast.makeText(theActivity,theActivity.getString(R.string.wrong_printer_not_local), Toast.LENGTH_SHORT).show();
					theActivity.SetButtonDialogWithOutConnect();
					break;
				case TYPE_Send_Cmd_No_Condition:
					Toast.makeText(theActivity,msg.obj.toString(), Toast.LENGTH_SHORT).show();
					break;
				case TYPE_OperateOK:
					theActivity.ButtonDialog.dismiss();
					theActivity.SetLampTurnOnFlag();
					break;
				case TYPE_OperateError:
					Toast.makeText(theActivity,msg.obj.toString(), Toast.LENGTH_SHORT).show();
					break;
				case TYPE_RefreshListView:
					theActivity.RefreshListView();
					theActivity.ButtonDialog.dismiss();
					break;
				// arg1 carries the status code from the query reply, which picks the buttons.
				case TYPE_Get_StatusOK:
					theActivity.SetButtonDialogInConnectSation(msg.arg1);
					break;
				case TYPE_Get_StatusError:
					Toast.makeText(theActivity,theActivity.getString(R.string.wrong_printer_not_local), Toast.LENGTH_SHORT).show();
					break;
				case TYPE_TurnOff_Lamp:
					theActivity.SetLampTurnOffFlag();
					break;
				case TYPE_Close_Dialog:
					theActivity.progressDialog.dismiss();
					break;
				// The 3 s TCP scan window has ended.
				case TCP_TIME_UP:
					theActivity.setAllScanListAfterTCP();
					break;
				case TYPE_WRONG_PRINTER_STATUS:
					Toast.makeText(theActivity,(String)msg.obj, Toast.LENGTH_SHORT).show();
					break;
				case TYPE_Operate_DONE:
					theActivity.ButtonDialog.dismiss();
					Toast.makeText(theActivity,"操作成功！", Toast.LENGTH_SHORT).show();
					break;
				case TYPE_Opearte_FAIL:
					theActivity.ButtonDialog.dismiss();
					Toast.makeText(theActivity,"操作失败！", Toast.LENGTH_SHORT).show();
					break;
			}
			super.handleMessage(msg);
		}
	}
	/**
	 * Handles taps with a per-row debounce: a tap on a different row is always accepted, while the
	 * same row is ignored until MaxTime has passed. For example, tap row 2 at 0 ms, again at 1500
	 * ms (ignored) and at 2500 ms (accepted). It records the selection that the dialogs and
	 * commands read, then shows the control dialog on the Mine tab or the bind prompt on Others.
	 */
	class MyOnItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			if(System.currentTimeMillis() - lastClick > MaxTime || lastID!=position){
				lastClick=System.currentTimeMillis();
				lastID=position;
				mPrinterListAdapter.selectItem = position;
				iSelectItem = position;
				mPrinterListAdapter.notifyDataSetChanged();
				selectPrinter = PrinterList.get(position);
				selectPrinterStatus = PrinterList.get(position).getStatus();
				selectPrinterIP = PrinterList.get(position).getIP();
				selelctHibotName = PrinterList.get(position).getName();
				selelctNickName = PrinterList.get(position).getNickName();
				if(iListViewShowType == ShowType_Mine) {
					selectPrinterZVaule = PrinterList.get(position).getZvaule();
					// A usable IP means the printer is on the local network, so the control dialog
					// uses the row's cached status; otherwise only the limited dialog is shown,
					// and only on From_Main pages.
					if (selectPrinterIP != null && selectPrinterIP.length() > iMinIpLength) {
						SetButtonDialogInConnectSation(selectPrinter.getStatus());
					} else if (iPageShowType == PageShowType_From_Main && selelctHibotName != null) {
						SetButtonDialogWithOutConnect();
					}
				}else
				{
					ShowAddTipDlg();
				}
			}
		}
	}
	/**
	 * Public entry that records the row, IP and name, then connects with cmdType LAMP;
	 * SetLampTurnOnFlag later marks the row at pos as lit.
	 */
	public void TurnOnLamp(final String IP,final int pos,final String selectLampName)
	{
		selectItem = pos;
		selectPrinterIP = IP;
		cmdType = CmdType.LAMP;
		SelectLampOn = selectLampName;
		InitTCPSocket();
	}
	/**
	 * Copies the last TCP reply into the selected row, but only for status codes 200 through 210
	 * and when a row is selected.
	 */
	void RefreshListView()
	{
		if(receiveInfoJson != null && receiveInfoJson.statusCode >= 200 && receiveInfoJson.statusCode <= 210
				&& iSelectItem != -1)
		{
			PrinterList.get(iSelectItem).setCurrentTemperature(receiveInfoJson.currentTemperature);
			PrinterList.get(iSelectItem).setPrintProgress(receiveInfoJson.printProgress);
			PrinterList.get(iSelectItem).setStatus(receiveInfoJson.statusCode);
			PrinterList.get(iSelectItem).setErrorCode(receiveInfoJson.errorCode);
			mPrinterListAdapter.notifyDataSetChanged();
		}
	}
	/**
	 * Step machine for one command over connect. In Wait_For_Status, once the expected reply
	 * arrives, it checks RecvStatusCode against the states cmdType allows, writes the command and
	 * moves to 12. In 12 it sends a query, moves to Wait_For_Status_Response and posts
	 * TYPE_OperateOK. A rejected state sets iRecvType to 12, which posts the reason as
	 * TYPE_Send_Cmd_No_Condition.
	 */
	class WriteCmdThread extends Thread
	{
		@Override
		public void run() {
			int i = 0;
			String strDescription="";
			int iRecvType = Wait_For_Status;
			// polls every 50 ms, gives up after about 300 rounds
			while(true) {
				// On timeout an error toast is posted unless the command already reached the
				// response step, and the socket is closed either way.
				if(i > 300) {
					if (iStatus != Wait_For_Status_Response) {
						Message msg = new Message();
						strDescription = getString(R.string.ask_retry);
						msg.what = TYPE_OperateError;
						msg.obj = strDescription;
						myHandler.sendMessage(msg);
					}
					if (connect != null && connect.isConnect) {
						connect.disconnect();
						connect = null;
					}
					break;
				}
				try {
					sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				switch (iStatus) {
					case 12:
						if (iRecvVaule == iExpectVaule) {
							iExpectVaule = Wait_For_Status_Response;
							// Resetting i restarts the timeout window after each successful write.
							i = 0;
							connect.write(strQueryCMD.getBytes());
							iStatus = Wait_For_Status_Response;
							strDescription = getString(R.string.success_operate);
							Message msg = new Message();
							msg.what = TYPE_OperateOK;
							msg.obj = strDescription;
							myHandler.sendMessage(msg);
							break;
						}
						if (iRecvVaule == Wait_Error) {
							iRecvType = Wait_For_Status_Response;
							strDescription = getString(R.string.fail_operate);
						}
						break;
					case Wait_For_Status:
						if (iRecvVaule == iExpectVaule) {
							iExpectVaule = 12;
							if (cmdType == CmdType.STARTHEAT) {
								if (RecvStatusCode == 200) {
									i = 0;
									connect.write(strStartHeatCMD.getBytes());
								} else {
									iRecvType = 12;
									strDescription = getString(R.string.wrong_operate_printer_busy);
								}
							} else if (cmdType == CmdType.STOP) {
								// Stop is accepted here only for 202 through 208;
								// checkPrinterStatus uses 201 through 209.
								if (RecvStatusCode > 201 && RecvStatusCode < 209) {
									i = 0;
									connect.write(strStopCMD.getBytes());
								} else {
									iRecvType = 12;
									strDescription = getString(R.string.wrong_cannot_stop_make);
								}
							} else if (cmdType == CmdType.PAUSE) {
								if (RecvStatusCode == 204) {
									i = 0;
									connect.write(strPauseCMD.getBytes());
								} else {
									iRecvType = 12;
									strDescription = getString(R.string.wrong_cannot_pause_make);
								}
							} else if (cmdType == CmdType.RESUME) {
								if (RecvStatusCode != 205 && RecvStatusCode != 207) {
									iRecvType = 12;
									strDescription = getString(R.string.wrong_cannot_resume_make);
								} else {
									i = 0;
									connect.write(strResumeCMD.getBytes());
								}
							} else if (cmdType == CmdType.STOPHEAT) {
								if (RecvStatusCode == 210) {
									i = 0;
									connect.write(strStopHeatCMD.getBytes());
								} else {
									iRecvType = 12;
									strDescription = getString(R.string.wrong_cannot_stop_heat);
								}
							}
							iStatus = 12;
						}
						break;
					case Wait_For_Status_Response:
						if (iRecvVaule == iExpectVaule) {
							iRecvType = Wait_Error;
						}
						break;
					default:
						break;
				}
				i++;
				// The loop ends as soon as iRecvType leaves the waiting values: 12 gives the
				// no-condition toast, Wait_For_Status_Response gives an error toast, anything else
				// refreshes the list. The socket is then closed.
				if (iRecvType != Wait_For_Status && iRecvType != Wait_Error) {
					Message msg = new Message();
					if (iRecvType == 12) {
						msg.what = TYPE_Send_Cmd_No_Condition;
					} else if (iRecvType == Wait_For_Status_Response) {
						msg.what = TYPE_OperateError;
					} else {
						msg.what = TYPE_RefreshListView;
					}
					msg.obj = strDescription;
					myHandler.sendMessage(msg);
					if (connect != null && connect.isConnect) {
						connect.disconnect();
						connect = null;
					}
					break;
				}
			}
		}
	}
	/**
	 * Polls in 100 ms ticks until bExit. It first clears expired lamp flags, scans and loads
	 * server status. Then on each tick it does nothing while bSendUDP is false (the counters stop
	 * too), serves a pending refresh, rescans after more than MaxCount ticks, reloads server
	 * status after more than 1800 ticks (about 180 s of sleep), and clears lamps lit more than 60
	 * s ago.
	 */
	class RefreshPrinterStatusThread extends Thread
	{
		@Override
		public void run() {
			ClearAllLampOnTimeOut();
			ScanlocalDevice();
			RefreshMyPrinterStatusFromNet();
			while(true){
				if(bExit){
					break;
				}
				try {
					sleep(100);
					if(!bSendUDP)
					{
						continue;
					}
					// A refresh request does a full scan and status load at once and skips the
					// rest of the tick.
					if(bHitRefresh){
						ScanlocalDevice();
						RefreshMyPrinterStatusFromNet();
						bHitRefresh = false;
						continue;
					}
					if(iCount > MaxCount)
					{
						ScanlocalDevice();
						iCount = 0;
					}
					if(iGetStatusFromNetCount > 1800)
					{
						RefreshMyPrinterStatusFromNet();
						iGetStatusFromNetCount = 0;
					}
					if(!isbinding) {
						if(SetLampFlag()) {
							if (!bExit) {
								Message msg = new Message();
								msg.what = TYPE_TurnOff_Lamp;
								myHandler.sendMessage(msg);
							}
						}
					}
					iCount++;
					iGetStatusFromNetCount++;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Clears lamp flags set more than 60000 ms ago, in PrinterList and in every scanned entry with
	 * the same name, and returns whether anything changed so the UI is redrawn only then. It holds
	 * the list's own lock, which Collections.synchronizedList also uses, so the iteration does not
	 * interleave with other calls on the list.
	 */
	boolean SetLampFlag()
	{
		synchronized (PrinterList) {
			int size = PrinterList.size();
			boolean bChange = false;
			for(int i = 0; i < size; i++)
			{
				if(PrinterList.get(i).isbTurnOnLamp())
				{
					long lastClickTime = PrinterList.get(i).getLastClickTime();
					long currentTime = Calendar.getInstance().getTimeInMillis();
					if(currentTime - lastClickTime > 60000)
					{
						PrinterList.get(i).setbTurnOnLamp(false);
						PrinterList.get(i).setLastClickTime(currentTime);
						int L = globalApp.AllScanPrinterList.size();
						for(int n = 0; n < L; n++)
						{
							if(globalApp.AllScanPrinterList.get(n).getName().equals(PrinterList.get(i).getName()))
							{
								globalApp.AllScanPrinterList.get(n).setbTurnOnLamp(false);
								globalApp.AllScanPrinterList.get(n).setLastClickTime(currentTime);
							}
						}
						bChange = true;
					}
				}
			}
			return bChange;
		}
	}
	/**
	 * Same 60 s expiry on the application-wide list only; run once at thread start so flags left
	 * from an earlier visit do not stay on.
	 */
	void ClearAllLampOnTimeOut()
	{
		if(globalApp.AllScanPrinterList != null)
		{
			int size = globalApp.AllScanPrinterList.size();
			for(int i = 0; i < size; i++)
			{
				if(globalApp.AllScanPrinterList.get(i).isbTurnOnLamp())
				{
					long lastClickTime = globalApp.AllScanPrinterList.get(i).getLastClickTime();
					long currentTime = Calendar.getInstance().getTimeInMillis();
					if(currentTime - lastClickTime > 60000)
					{
						globalApp.AllScanPrinterList.get(i).setbTurnOnLamp(false);
						globalApp.AllScanPrinterList.get(i).setLastClickTime(currentTime);
					}
				}
			}
		}
	}
	/**
	 * Opens one scan socket that sends the query on connect. Replies are appended to the shared
	 * buffer until a '}' arrives, then parsed, and kept when statusCode is above 0. socketnum must
	 * be the index this socket gets in connectList, because the thread is started for
	 * connectList.get(socketnum).
	 */
	public void InitTCPSocketForScan(String localIP,final int socketnum)
	{
		connects_tcp = new TCPSocketConnect(new TCPSocketCallback() {
			@Override
			public void tcp_connected() {
				connects_tcp.write(strQueryCMD.getBytes());
			}
			@Override
			public void tcp_receive(byte[] buffer){
				strReceiveData = strReceiveData +new String(buffer);
				if(strReceiveData.indexOf("}") != -1)
				{
					receiveTcpInfoJson = FastJsonTools.createJsonBean(strReceiveData,IPInfoJson.class);
					strReceiveData = "";
					if(receiveTcpInfoJson.statusCode > 0) {
						TcpPrinterList.add(receiveTcpInfoJson);
					}
				}
			}
			@Override
			public void tcp_disconnect(){

			}
			@Override
			public void tcp_connecterror(){

			}
		});
		connects_tcp.setAddress(localIP, 6565);
		connectList.add(connects_tcp);
		new Thread(connectList.get(socketnum)).start();
	}
	/**
	 * Checks the selected row's cached status against the command in cmdType and returns the
	 * command body, or a zero-length string after posting a toast with the reason. Allowed states:
	 * start heat 200, stop 201 through 209, pause 204, resume 205 or 207, stop heat 210. For
	 * example, pause with status 205 posts the reason and sends nothing. Other cmdType values
	 * return a zero-length string without a message.
	 */
	private String  checkPrinterStatus()
	{
		int status=selectPrinter.getStatus();
		boolean  isStatusOK = true;
		String cmd = "";
		Message message = new Message();
		if(cmdType == CmdType.STARTHEAT)
		{
			if(status != 200)
			{
				isStatusOK = false;
				message.what = TYPE_WRONG_PRINTER_STATUS;
				message.obj = getString(R.string.wrong_operate_printer_busy);
			}else
			{
				cmd = strStartHeatCMD;
			}
		}else if(cmdType == CmdType.STOP)
		{
			if(status < 201 || status > 209)
			{
				isStatusOK = false;
				message.what = TYPE_WRONG_PRINTER_STATUS;
				message.obj = getString(R.string.wrong_cannot_stop_make);
			}else
			{
				cmd = strStopCMD;
			}
		}else if(cmdType == CmdType.PAUSE)
		{
			if(status != 204)
			{
				isStatusOK = false;
				message.what = TYPE_WRONG_PRINTER_STATUS;
				message.obj = getString(R.string.wrong_cannot_pause_make);
			}else
			{
				cmd = strPauseCMD;
			}
		}
		else if(cmdType == CmdType.RESUME)
		{
			if(status != 205 && status != 207)
			{
				isStatusOK = false;
				message.what = TYPE_WRONG_PRINTER_STATUS;
				message.obj = getString(R.string.wrong_cannot_resume_make);
			}else
			{
				cmd = strResumeCMD;
			}
		}else if(cmdType == CmdType.STOPHEAT)
		{
			if(status != 210)
			{
				isStatusOK = false;
				message.what = TYPE_WRONG_PRINTER_STATUS;
				message.obj = getString(R.string.wrong_cannot_stop_heat);
			}else
			{
				cmd = strStopHeatCMD;
			}
		}
		if(!isStatusOK)
		{
			myHandler.sendMessage(message);
		}
		return  cmd;
	}
	/**
	 * Replaces any open command socket with a new one to selectPrinterIP on port 6565 and runs it
	 * on its own thread. On connect it writes the query, the lamp command, or the body from
	 * checkPrinterStatus. The first complete reply is then reported to MyHandler according to
	 * cmdType.
	 */
	public void InitTCPSocket() {
		if (connect != null && connect.isConnect)
		{
			connect.disconnect();
			connect = null;
		}
		connect = new TCPSocketConnect(new TCPSocketCallback() {
			@Override
			public void tcp_connected() {
				if(cmdType == CmdType.QUERY) {
					connect.write(strQueryCMD.getBytes());
				}else if(cmdType == CmdType.LAMP){
					connect.write(strLampCMD.getBytes());
				}else{
					String cmd = checkPrinterStatus();
					if(cmd.length()>0){
						// The buffer is emptied before a command is written so leftover bytes from
						// an earlier reply do not prefix the new one.
						strReceiveData="";
						connect.write(cmd.getBytes());
					}
				}
			}
			@Override
			public void tcp_receive(byte[] buffer){
				strReceiveData = strReceiveData+new String(buffer);
				// A '}' marks the end of a reply; the buffer is parsed and cleared so the next
				// reply starts fresh.
				if(strReceiveData.contains("}"))
				{
					receiveInfoJson = FastJsonTools.createJsonBean(strReceiveData,ReceiveInfoJson.class);
					strReceiveData = "";
					if(receiveInfoJson != null) {
						if(cmdType == CmdType.QUERY)
						{
							if(receiveInfoJson.statusCode > 0) {
								Message msg = new Message();
								msg.what = TYPE_Get_StatusOK;
								msg.arg1 = receiveInfoJson.statusCode;
								myHandler.sendMessage(msg);
							}
							else
							{
								Message msg = new Message();
								msg.what = TYPE_Get_StatusError;
								myHandler.sendMessage(msg);
							}
						}else if(cmdType == CmdType.LAMP)
						{
								Message msg = new Message();
								msg.what = TYPE_OperateOK;
								msg.obj = getString(R.string.success_lamp_on);
								myHandler.sendMessage(msg);

						}else
						{
							Message message = new Message();
							// For state-changing commands, an errorCode of 0 means done and any
							// other value means failure; both close the control dialog.
							if(receiveInfoJson.errorCode==0){
								message.what =TYPE_Operate_DONE;
							}else{
								message.what=TYPE_Opearte_FAIL;
							}
							myHandler.sendMessage(message);
						 }
                      }
				}
			}
			@Override
			public void tcp_disconnect(){
				// Clearing the field keeps the next InitTCPSocket from disconnecting a socket that
				// is already closed.
				connect = null;
			}
			@Override
			public void tcp_connecterror(){
				Message msg = new Message();
				msg.what = TYPE_Connect_Error;
				myHandler.sendMessage(msg);
				connect  = null;
			}
		});
		connect.setAddress(selectPrinterIP,6565);
		new Thread(connect).start();
	}
	/**
	 * Waits 3000 ms, the length of the TCP scan window, then tells the UI thread to close the scan
	 * sockets and merge their replies.
	 */
	class TCPTimeout implements Runnable
	{
		@Override
		public void run() {
			try {
				Thread.sleep(3000);
				Message msg = new Message();
				msg.what = TCP_TIME_UP;
				myHandler.sendMessage(msg);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Same blocking GET pattern as GetOnlinePrinterIpFromNet, parsed as the live status list for
	 * the user's printers.
	 */
	public List<QueryPrinterJson> GetPrinterStateFromNet(String urlString) {

		String result = "";
		HttpGet httpGet = new HttpGet(urlString);
		HttpClient httpClient ;
		if(Config.UploadType == Config.UploadTypeHttp)
		{
			httpClient = new DefaultHttpClient();
		}else
		{
			httpClient = HttpClientSslHelper.getSslSocketFactoryHttp(this, 443);
		}
		httpClient.getParams().setIntParameter(HttpConnectionParams.SO_TIMEOUT, 10000);
		httpClient.getParams().setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 10000);
		HttpResponse httpResponse;
		HttpEntity httpEntity;
		InputStream inputStream = null;
		String line = null;

		try {
			httpResponse = httpClient.execute(httpGet);
			httpEntity = httpResponse.getEntity();
			inputStream = httpEntity.getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
			while ((line=reader.readLine())!=null) {
				result +=line;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (inputStream != null) {

				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			httpClient.getConnectionManager().shutdown();
		}

		return FastJsonTools.createJsonToListBean(result,QueryPrinterJson.class);
	}

	/**
	 * Merges a printer bound elsewhere in the app. It is added to the cached list without a name
	 * check, and a row is added to UserPrinterList only if that name is missing there; the row
	 * starts local, online and with status 200. The view then switches to the Mine tab.
	 */
	void RefreshUserPrinterListAfterBroadcast(UserPrinterJson userPrinterJson_temp)
	{
		isbinding = true;
		globalApp.getUserPrinterJsonList().add(userPrinterJson_temp);
		int L2 = UserPrinterList.size();
		boolean bFind = false;
		for(int i = 0; i < L2; i++)
		{
			String PName = UserPrinterList.get(i).getName();
			if(PName != null && PName.equals(userPrinterJson_temp.name))
			{
				bFind = true;
				break;
			}
		}
		if(!bFind)
		{
			PrinterBean printerBean = new PrinterBean();
			printerBean.setIP("");
			String NickName ;
			if(userPrinterJson_temp.nickName != null && userPrinterJson_temp.nickName.length() != 0)
			{
				NickName = userPrinterJson_temp.nickName;
			}else
			{
				int L = userPrinterJson_temp.name.length();
				NickName = "HiiBot_" + userPrinterJson_temp.name.substring(L - 6, L);
			}
			printerBean.setName(userPrinterJson_temp.name);
			printerBean.setZvaule(userPrinterJson_temp.zvalue);
			printerBean.setPrinter_id(userPrinterJson_temp.printer_id);
			printerBean.setStatus(200);
			printerBean.setNickName(NickName);
			printerBean.setbIsLocal(true);
			printerBean.setbOnLine(true);
			printerBean.ScanCountAdd();
			UserPrinterList.add(printerBean);
		}
		btnMyPrinter.setBackgroundDrawable(Bntdrawable[1]);
		btnOtherPrinter.setBackgroundDrawable(Bntdrawable[2]);
		if(PrinterList.size() != 0)
		{
			PrinterList.clear();
		}
		iListViewShowType = ShowType_Mine;
		mPrinterListAdapter.iShowType =  ShowType_Mine;
		RefreshPrinterListView();
		isbinding = false;
	}
	/**
	 * Stops the polling work while the screen is hidden; the thread keeps sleeping in 100 ms
	 * ticks.
	 */
	@Override
	protected void onPause() {
		bSendUDP =false;
		super.onPause();
	}
	@Override
	protected void onResume() {
		bSendUDP = true;
		super.onResume();
	}
	/**
	 * Resumes polling when the activity returns from being stopped.
	 */
	@Override
	protected void onRestart() {
		bSendUDP =true;
		super.onRestart();
	}
	/**
	 * bExit ends the polling loop and stops setAllScanPrinterList from posting to the handler. The
	 * command socket is closed, the background bitmap is recycled, and the receiver registered in
	 * onCreate is unregistered.
	 */
	@Override
	protected void onDestroy() {
		bExit = true;
		if(PrinterList != null)
		{
			PrinterList.clear();
		}
		if(connect!=null && connect.isConnect)
		{
			connect.disconnect();
			connect = null;
		}
		if(!bgBitmap.isRecycled()){
			bgBitmap.recycle();
			System.gc();
		}
		if(bgBitmap!=null && !bgBitmap.isRecycled()){
			bgBitmap.recycle();
			System.gc();
		}
		if (msgReceiver != null) {
			unregisterReceiver(msgReceiver);
		}
		globalApp.removeActivity(this);
		super.onDestroy();
	}
	/**
	 * Receives the broadcast registered in onCreate and reads a serialized printer from the
	 * PrinterJsonInfo extra; a broadcast without one is ignored.
	 */
	public  class  MsgReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			UserPrinterJson userPrinterJson_temp = (UserPrinterJson) intent.getSerializableExtra("PrinterJsonInfo");
			if(userPrinterJson_temp != null)
			{
				RefreshUserPrinterListAfterBroadcast(userPrinterJson_temp);
			}
		}
	}

	/**
	 * Limits an EditText to maxLen characters by putting the saved nickname back when input runs
	 * over, rather than cutting the text. For example, with maxLen 20, typing a 21st character
	 * brings back selelctNickName and shows a toast.
	 */
	public class MaxLengthWatcher implements TextWatcher
	{
		private int maxLen=0;
		private EditText editText=null;

		public MaxLengthWatcher(int maxLen, EditText editText)
		{
			this.maxLen=maxLen;
			this.editText=editText;
		}

		@Override
		public void afterTextChanged(Editable arg0)
		{
		}


		@Override
		public void  beforeTextChanged(CharSequence s,int start,int count,int after)
		{
		}

		@Override
		public void  onTextChanged(CharSequence s,int start,int before,int count)
		{

			Editable editable = editText.getText();
			int  len = editable.length();


			if(len>maxLen)
			{

				// setText re-enters onTextChanged; the nested call does nothing as long as the
				// restored nickname is within maxLen.
				editText.setText(selelctNickName);
				Toast toast = Toast.makeText(PrinterListActivity.this,  PrinterListActivity.this.getString(R.string.wrong_input_nickname_too_long), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				editText.setSelection(editText.getText().length());
			}
		}
	}


}
