/*
 * Shows the signed-in user's linked printers together with printers found on the local network,
 * keeps their state fresh in the background, and runs the first steps of a print job on a chosen
 * printer. A background thread scans the LAN by UDP broadcast, or through per-printer TCP sockets
 * whose addresses come from the server. It also polls the server for online state and ages lamp
 * flags. Results go into the application-wide AllScanPrinterList and reach the views only through
 * MyHandler messages. Tapping a row queries the printer over TCP port 6565; status 200 fetches its
 * configuration and opens ColorActivity. The print chain checks the g-code URL, uploads start
 * info, downloads and patches the parameter file, then sends the start command under a
 * WriteCmdThread state machine; bExit stops the background loop after onDestroy and bSendUDP
 * pauses it while the activity is paused.
 */
package com.garsarel.Hibot_Canvas.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garsarel.Hibot_Canvas.Json.IPInfoFromTcp;
import com.garsarel.Hibot_Canvas.Json.IPInfoJson;
import com.garsarel.Hibot_Canvas.Json.PrinterConfiJsonString;
import com.garsarel.Hibot_Canvas.Json.PrinterConfigJson;
import com.garsarel.Hibot_Canvas.Json.PrinterJson;
import com.garsarel.Hibot_Canvas.Json.QueryPrinterJson;
import com.garsarel.Hibot_Canvas.Json.ReceiveInfoJson;
import com.garsarel.Hibot_Canvas.Json.ResponseJson;
import com.garsarel.Hibot_Canvas.Json.UserPrinterJson;
import com.garsarel.Hibot_Canvas.R;
import com.garsarel.Hibot_Canvas.adapter.MyPrinterListAdapter;
import com.garsarel.Hibot_Canvas.application.AppApplication;
import com.garsarel.Hibot_Canvas.application.Config;
import com.garsarel.Hibot_Canvas.bean.PrinterBean;
import com.garsarel.Hibot_Canvas.bean.selectPrinterBean;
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
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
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
import org.apache.http.params.CoreConnectionPNames;

public class MyPrinterListActivity extends Activity {
    RelativeLayout RelativeLayoutPartAll=null;
    RelativeLayout RelativeLayoutPartCenter=null;
    RelativeLayout RelativeLayoutPart2=null;
    ImageView BgImageView=null;
    Bitmap bgBitmap = null;
    private Dialog progressDialog;
    private ListView mPrinterListView=null;
    /**
     * PrinterList is the adapter's data and is rebuilt by SetPrinterList, MyPrinterList is scratch
     * space for that rebuild, and UserPrinterList holds the account's linked printers; they are
     * synchronized wrappers because the status thread and the main thread both read and write
     * them.
     */
    List<PrinterBean> PrinterList=Collections.synchronizedList(new ArrayList<PrinterBean>());
    List<PrinterBean> MyPrinterList=Collections.synchronizedList(new ArrayList<PrinterBean>());
    List<PrinterBean> UserPrinterList=Collections.synchronizedList(new ArrayList<PrinterBean>());
    public MyPrinterListAdapter mPrinterListAdapter=null;
    private AppApplication globalApp;
    Button btnClose=null;
    Button btnRefresh=null;
    TextView PrinterName=null;
    /**
     * Carries the UDP traffic: the subnet broadcast in ScanlocalDevice and the direct per-printer
     * queries in setAllScanPrinterList.
     */
    SocketIO  socketIO=new SocketIO();
    int iReSendCmdTimes=0;
    int iMaxSendCmdTimes=3;
    int iStatus=0;//指令发送过程中所处的不同阶段
    /**
     * Handshake between the print socket's receive callback and WriteCmdThread: the callback
     * writes the step it has just seen into iRecvVaule, and the thread moves on when that equals
     * the step it waits for in iExpectVaule. The start values differ, so nothing matches before
     * tcp_connected resets both.
     */
    int iExpectVaule=-1;
    int iRecvVaule=-10;
    MyHandler myHandler=null;
    TextView progressDialogMsg=null;
    /**
     * Both count 100 ms ticks of the status loop; iCount paces LAN scans against MaxCount and
     * iGetStatusFromNetCount paces server polls against 1800.
     */
    int iCount=0;
    int iGetStatusFromNetCount=0;
    /**
     * Message codes posted to myHandler from worker threads and network callbacks; the handler
     * runs them on the main thread.
     */
    private static final int TYPE_Scan_Printer_Over = 1;
    private static final int TYPE_Connect_Error = 2;
    private static final int TYPE_Send_Cmd_No_Condition = 3;
    private static final int TYPE_OperateOK = 4;
    private static final int TYPE_OperateError = 5;
    private static final int TYPE_RefreshListView = 6;
    private static final int TYPE_Get_StatusOK = 7;
    private static final int TYPE_Get_StatusError = 8;
    private static final int TYPE_TurnOff_Lamp = 9;
    private static final int TYPE_Close_Dialog = 10;
    private static final int TYPE_DownLoadGcodeFile_OK = 11;
    private static final int TYPE_DownLoadGcodeFile_Fail = 12;
    private static final int TYPE_Print_OperateOK = 13;
    private static final int TYPE_UpLoad_OK = 14;
    private static final int TCP_TIME_UP = 15;

    /**
     * Set in onDestroy; the status loop, the scan merge and several network callbacks check it
     * before acting or posting.
     */
    boolean bExit=false;
    /**
     * Row last tapped, -1 before any tap; GetPrinterInfo, UpLoadStartInfo, DownLoadParameterFile
     * and RefreshListView index PrinterList with it.
     */
    int iSelectItem=-1;
    /**
     * Ticks between LAN scans in the status loop: with a 100 ms sleep and the strict > test, a
     * scan comes every 31 ticks, about 3.1 s plus scan time.
     */
    public static final int MaxCount=30;
    /**
     * Command socket for the query, lamp and print commands; each new command replaces it, and its
     * callbacks null it on disconnect or connect error.
     */
    public TCPSocketConnect connect=null;
    String selectPrinterIP=null;
    /**
     * An IP string is used only when it is longer than this many characters.
     */
    int iMinIpLength=5;
    /**
     * Row whose lamp was last switched on, set by TurnOnLamp and read by SetLampTurnOnFlag; kept
     * apart from iSelectItem.
     */
    int selectItem = 0;
    String selelctHibotName="";
    String selelctNickName="";
    float selectPrinterZVaule=0.0f;
    CmdType cmdType=CmdType.LAMP;
    /**
     * Reply bytes from the command socket build up here until a closing brace arrives; both
     * InitTCPSocket and InitTCPSocket_Print share it.
     */
    String strReceiveData="";
    ReceiveInfoJson receiveInfoJson=null;
    /**
     * Last positive status seen by the print socket at steps 0 and 2; WriteCmdThread sends the
     * start command only when it is 200.
     */
    int RecvStatusCode=0;

    String strQueryCMD="{\"commandType\":5,\"commandParams\":{}}";

    String strLampCMD="{\"commandType\":10,\"commandParams\":{}}";
    /**
     * Filled by DownLoadParameterFile with the patched parameter file just before the print socket
     * opens.
     */
    String strStartCMD="";
    UserPrinterJson userPrinterJson=null;
    ResponseJson responseJson=null;
    QueryPrinterJson queryPrinterJson=null;
    PrinterJson printerJson=null;
    List<PrinterConfigJson>printerConfigJsonList=new ArrayList<PrinterConfigJson>();


    IPInfoJson receiveTcpInfoJson=null;
    /**
     * Replies from the TCP scan sockets, added on those sockets' threads and merged by
     * setAllScanPrinterList, which clears it afterwards.
     */
    List<IPInfoJson> TcpPrinterList=Collections.synchronizedList(new ArrayList<IPInfoJson>());
    public TCPSocketConnect connects_tcp=null;
    int ModelId;
    /**
     * Every scan socket of the current TCP scan, so setAllScanListAfterTCP can disconnect them all
     * before merging.
     */
    public List<TCPSocketConnect> connectList=new ArrayList<TCPSocketConnect>();
    float ZVaule=0.0f;
    /**
     * Sent as modelRate in the start record.
     */
    int iSelectRate=100;
    /**
     * Automatic retries of the start upload so far; it is not reset anywhere in this class.
     */
    int iTryUploadCount=0;
    /**
     * Reads the g-code path and model id from the starting intent, builds the handler before
     * anything can post to it, and shows the progress dialog until the first scan result
     * (TYPE_Scan_Printer_Over or TYPE_Close_Dialog) closes it. For a signed-in user the linked
     * printers come from the application's cached list, not the server, and the status thread then
     * scans and merges them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_printer_list);
        Intent intent=getIntent();
        GcodeFilePath = intent.getStringExtra("GcodePath");
        // A missing modelId extra gives 0, which is sent unchanged in the start record.
        ModelId=intent.getIntExtra("modelId",0);

        globalApp = (AppApplication) getApplication();
        globalApp.addActivity(this);
        // Must exist before the status thread starts, since ScanlocalDevice can post to it right
        // away.
        myHandler = new MyHandler(this);
        CreatProgressDialog();
        InitControl();

        progressDialogMsg.setText(getString(R.string.doing_find_printer));
        progressDialog.show();

        if(globalApp.getUserJson() != null)
        {
            refreshMyPrinterList();
        }

        // Runs until bExit is set; nothing here keeps a reference to it.
        RefreshPrinterStatusThread refreshPrinterStatusThread=new RefreshPrinterStatusThread();
        refreshPrinterStatusThread.start();
    }
    /**
     * Holds the activity through a WeakReference so queued messages don't pin a finished activity;
     * because it is created in onCreate on the main thread, every branch may touch views, dialogs
     * and toasts.
     */
    static class MyHandler extends Handler {
        WeakReference<MyPrinterListActivity> mActivity;

        MyHandler(MyPrinterListActivity activity) {
            mActivity = new WeakReference<MyPrinterListActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MyPrinterListActivity theActivity = mActivity.get();
            switch (msg.what) {
                case TYPE_RefreshListView:
                    Log.d("hibot","TYPE_RefreshListView");
                    // Copies the last command-socket reply into the tapped row if it qualifies.
                    theActivity.RefreshListView();
                    break;
                case TYPE_Close_Dialog:
                   theActivity.progressDialog.dismiss();
                    break;
                case TYPE_Connect_Error:
                    Toast.makeText(theActivity, theActivity.getString(R.string.wrong_printer_not_local), Toast.LENGTH_SHORT).show();
                    break;
                case TYPE_OperateOK:
                    theActivity.SetLampTurnOnFlag();
                    break;
                case TYPE_OperateError:
                    // msg.obj carries the text to show, set by the thread that posted the message.
                    Toast.makeText(theActivity, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                case TYPE_Send_Cmd_No_Condition:
                    Toast.makeText(theActivity, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                case TYPE_Scan_Printer_Over:
                    // First and later scan rounds end here: the displayed list is rebuilt and the
                    // progress dialog closes.
                    theActivity.RefreshPrinterListView();
                    break;
                case TYPE_Get_StatusOK:
                    // arg1 carries the status the printer gave in answer to the query.
                    theActivity.SetButtonDialogInConnectSation(msg.arg1);
                    break;
                case TYPE_Get_StatusError:
                    Toast.makeText(theActivity, theActivity.getString(R.string.wrong_printer_not_local), Toast.LENGTH_SHORT).show();
                    break;
                case TYPE_TurnOff_Lamp:
                    theActivity.SetLampTurnOffFlag();
                    break;
                case TYPE_DownLoadGcodeFile_OK:
                    // The g-code URL checked out, so the chain continues with the start record,
                    // model type 2; TYPE_UpLoad_OK then starts the parameter download.
                    theActivity.UpLoadStartInfo(2);
                    break;
                case TYPE_DownLoadGcodeFile_Fail:
                    Toast.makeText(theActivity, theActivity.getString(R.string.fail_get_make_info), Toast.LENGTH_SHORT).show();
                    theActivity.progressDialog.dismiss();
                    break;
                case TYPE_UpLoad_OK:
                    // Both URLs were stored by MakePhotoModel before the chain began.
                    theActivity.DownLoadParameterFile(theActivity.ParameterURL,theActivity.GcodeFileURL);
                    break;
                case TCP_TIME_UP:
                    // Same merge that TCPTimeout runs on its own thread; posted here it would run
                    // on the main thread.
                    theActivity.setAllScanListAfterTCP();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Builds one reusable progress dialog that the user can't cancel or close by touching outside;
     * callers change its text through progressDialogMsg and code must call dismiss to close it.
     */
    void CreatProgressDialog() {
        progressDialog = new Dialog(this, R.style.progress_dialog);
        progressDialog.setContentView(R.layout.progressdialog);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.getWindow().setBackgroundDrawableResource(
                android.R.color.transparent);
        progressDialogMsg = (TextView) progressDialog
                .findViewById(R.id.id_tv_loadingmsg);
    }
    /**
     * Looks up the views, wires Close and Refresh, loads the background bitmap through globalApp,
     * then sizes everything in SetItemSizeAndPos, which also creates the list adapter.
     */
    void InitControl(){
        PrinterName=(TextView)findViewById(R.id.PrinterName);
        if(AppApplication.Fonttype!=null)
            PrinterName.setTypeface(AppApplication.Fonttype);

        //设置dialog里的关闭按钮
        btnClose=(Button)findViewById(R.id.Close);
        // NoDoubleClickListener filters repeated taps; Close just finishes the activity, and
        // onDestroy does the cleanup.
        btnClose.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                MyPrinterListActivity.this.finish();
            }
        });

        btnRefresh=(Button)findViewById(R.id.Refresh);
        btnRefresh.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // When the phone's address contains the configured hotspot subnet, refresh is
                // refused with a toast; otherwise RefreshPrinterList reloads the linked printers
                // off the main thread and asks the status thread for a fresh scan.
                String strip = getIPAddress(MyPrinterListActivity.this);
                if (strip!=null && strip.indexOf(Config.HotspotSubnet) != -1)
                {
                    Toast.makeText(MyPrinterListActivity.this, getString(R.string.wrong_IP2Hibot), Toast.LENGTH_SHORT).show();
                }
                else
                {
                    RefreshPrinterList refreshPrinterList=new RefreshPrinterList();
                    refreshPrinterList.execute();
                }
            }
        });

        if(AppApplication.Fonttype!=null)
            PrinterName.setTypeface(AppApplication.Fonttype);

        RelativeLayoutPartAll=(RelativeLayout)findViewById(R.id.RelativeLayoutPartAll);
        RelativeLayoutPartCenter=(RelativeLayout)findViewById(R.id.RelativeLayoutPartCenter);
        RelativeLayoutPart2=(RelativeLayout)findViewById(R.id.RelativeLayoutPart2);
        BgImageView=(ImageView)findViewById(R.id.BgImage);

        // The bitmap is kept in bgBitmap as well as set on the view.
        bgBitmap = globalApp.readBitMap(this, R.drawable.other_window_bg);
        BgImageView.setImageBitmap(bgBitmap);
        PrinterName.setText(getString(R.string.title_choose_hibot));
        PrinterName.setVisibility(View.VISIBLE);
        RelativeLayoutPart2.setVisibility(View.GONE);
        SetItemSizeAndPos();

    }

    //根据屏幕大小来调整控件大小
    void SetItemSizeAndPos(){
        // The dialog takes 78% of screen width and drops to 50% once width/height exceeds 0.7. For
        // 1080×1920 the ratio is 0.5625, so the width is (int)(1080×0.78)=842 and the height is
        // 842×fDlgBgH2W rounded by the +0.5. The close button and the center part are then scaled
        // from this window size with ratios from globalApp.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int mScreenWidth=dm.widthPixels;
        int mScreenHeight=dm.heightPixels;
        float fRatioWindowBgW2ScreenBgW=0.78f;
        float ratio=(float)mScreenWidth/mScreenHeight;
        if(ratio>0.7)
        {
            fRatioWindowBgW2ScreenBgW=0.5f;
        }
        //设置内层窗口大小
        RelativeLayout.LayoutParams laParams=(RelativeLayout.LayoutParams)RelativeLayoutPartAll.getLayoutParams();
        laParams.width=(int)(mScreenWidth*fRatioWindowBgW2ScreenBgW);
        laParams.height=(int)(laParams.width*globalApp.fDlgBgH2W + 0.5);
        RelativeLayoutPartAll.setLayoutParams(laParams);

        //设置关闭按钮大小
        btnClose=(Button)findViewById(R.id.Close);
        RelativeLayout.LayoutParams btParams_close = (RelativeLayout.LayoutParams)btnClose.getLayoutParams();
        // Width and height are divided by separate ratios, so the button follows the window's
        // aspect rather than staying square.
        btParams_close.width=(int)(laParams.width / globalApp.fCloseImageW2DlgBgImage);
        btParams_close.height=(int)(laParams.height / globalApp.fCloseImageH2DlgBgImage);
        btParams_close.rightMargin = 0;
        btParams_close.topMargin=0;
        btnClose.setLayoutParams(btParams_close);

        //设置内层大窗的相关参数
        RelativeLayout.LayoutParams laParams_PartCenter=(RelativeLayout.LayoutParams)RelativeLayoutPartCenter.getLayoutParams();
        laParams_PartCenter.width=(int)(laParams.width/globalApp.fCenterPartW2DlgBgImage);
        laParams_PartCenter.bottomMargin=(int)(laParams.height / globalApp.fCenterPartbottom);
        RelativeLayoutPartCenter.setLayoutParams(laParams_PartCenter);
        // Each list row is a quarter of the center part's width tall; the adapter is created here
        // so it gets that height.
        int itemH=laParams_PartCenter.width/4;
        mPrinterListView = (ListView) findViewById(R.id.Printerlist);
        mPrinterListAdapter = new MyPrinterListAdapter(this,PrinterList,itemH);
        mPrinterListView.setAdapter(mPrinterListAdapter);
        mPrinterListView.setVerticalScrollBarEnabled(true);
        // Tapped rows go to MyOnItemClickListener, which starts the status query.
        mPrinterListView.setOnItemClickListener(new MyOnItemClickListener());
    }
    /**
     * Copies the last parsed command-socket reply into the tapped row, but only when its status is
     * between 200 and 210 inclusive and a row is selected; other replies leave the row as it was.
     */
    void RefreshListView(){
        if(receiveInfoJson != null && receiveInfoJson.statusCode>=200 && receiveInfoJson.statusCode<=210 && iSelectItem != -1) {
            PrinterList.get(iSelectItem).setCurrentTemperature(receiveInfoJson.currentTemperature);
            PrinterList.get(iSelectItem).setPrintProgress(receiveInfoJson.printProgress);

            PrinterList.get(iSelectItem).setStatus(receiveInfoJson.statusCode);
            PrinterList.get(iSelectItem).setErrorCode(receiveInfoJson.errorCode);
            mPrinterListAdapter.notifyDataSetChanged();
        }
    }

    void RefreshPrinterListView(){
        // Rebuilds PrinterList before notifying the adapter, then closes the dialog opened for the
        // scan.
        SetPrinterList();
        mPrinterListAdapter.notifyDataSetChanged();
        progressDialog.dismiss();
    }

    /**
     * Builds the displayed list from the linked printers. Each linked printer is matched by name
     * against the scanned printers; on a match it takes status, progress, temperature, error code,
     * IP, lamp flag and click time and is marked local, otherwise it stays non-local. Every linked
     * printer goes into MyPrinterList, PrinterListCompare combines that with the current
     * PrinterList, and the result is sorted. synchronized keeps two rebuilds on this activity from
     * interleaving.
     */
    synchronized void   SetPrinterList(){
        try {
            int L1=UserPrinterList.size();
            MyPrinterList.clear();
            if(UserPrinterList != null)
            {
                for(int i=0;i<L1;i++)
                {
                    // Reset first so a printer that has left the LAN is no longer shown as local.
                    UserPrinterList.get(i).setbIsLocal(false);
                    int L2=globalApp.AllScanPrinterList.size();
                    for(int j=0;j<L2;j++)
                    {
                        // Entries without a name on either side are skipped rather than compared.
                        if(globalApp.AllScanPrinterList.get(j).getName()!=null && UserPrinterList.get(i).getName() != null)
                        {
                            if(globalApp.AllScanPrinterList.get(j).getName().equals(UserPrinterList.get(i).getName()))
                            {
                                UserPrinterList.get(i).setStatus(globalApp.AllScanPrinterList.get(j).getStatus());
                                UserPrinterList.get(i).setPrintProgress(globalApp.AllScanPrinterList.get(j).getPrintProgress());
                                UserPrinterList.get(i).setCurrentTemperature(globalApp.AllScanPrinterList.get(j).getCurrentTemperature());
                                UserPrinterList.get(i).setErrorCode(globalApp.AllScanPrinterList.get(j).getErrorCode());
                                UserPrinterList.get(i).setIP(globalApp.AllScanPrinterList.get(j).getIP());
                                UserPrinterList.get(i).setbTurnOnLamp(globalApp.AllScanPrinterList.get(j).isbTurnOnLamp());
                                UserPrinterList.get(i).setLastClickTime(globalApp.AllScanPrinterList.get(j).getLastClickTime());
                                UserPrinterList.get(i).setbIsLocal(true);
                                // The first scanned printer with that name wins.
                                break;
                            }
                        }
                    }
                    MyPrinterList.add(UserPrinterList.get(i));
                }
            }

            PrinterListCompare listCompare=new PrinterListCompare(PrinterList,MyPrinterList);
            // PrinterList now refers to the list returned by the comparer, not the list it held
            // before.
            PrinterList =listCompare.PrinterListCompare();

            if(PrinterList != null && PrinterList.size()>0)
            {
                // Sorting is skipped for a null or empty result.
                Collections.sort(PrinterList, new SortComparatorPrinterInfo());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }
    /**
     * Reloads the linked printers from the server for the signed-in user and rebuilds
     * UserPrinterList with new PrinterBean entries: empty IP, status 800, offline and non-local
     * until a scan or status poll fills them in. A null server result keeps the old list. The
     * request blocks, so this runs from RefreshPrinterList's background task.
     */
    void RefreshMyPrinterListFromNet(){
        List<UserPrinterJson> linkPrinterList=null;
        if(globalApp.getUserJson() != null) {
            linkPrinterList = GetPrinterListFromNet(globalApp.getBaseUrl() + "user/linkprinter/list/" + "?user_id=" + globalApp.getUserJson().index);
            if (linkPrinterList != null) {
                // Cleared only after a list arrived, so a failed request does not empty the
                // screen.
                UserPrinterList.clear();
                for (int i = 0; i < linkPrinterList.size(); i++) {
                    Log.e("refreshmyprinter",i+"");
                    PrinterBean printerBean = new PrinterBean();
                    printerBean.setIP("");
                    String NickName=linkPrinterList.get(i).nickName;
                    Log.e("refreshmyprinter",linkPrinterList.get(i).name);
                    Log.e("refreshmyprinter",(NickName == null ? 0 : NickName.length())+"");
                    // A missing or empty nickname becomes "HiiBot_" plus the last six characters
                    // of the name. For example, "ABC123456789" gives "HiiBot_456789". A name
                    // shorter than six characters throws.
                    if(NickName == null || NickName.length() == 0)
                    {
                        Log.e("refreshmyprinter",linkPrinterList.get(i).name);
                        int L=linkPrinterList.get(i).name.length();
                        NickName="HiiBot_"+linkPrinterList.get(i).name.substring(L - 6, L);
                    }
                    Log.e("refreshmyprinter",NickName);
                    printerBean.setName(linkPrinterList.get(i).name);
                    printerBean.setZvaule(linkPrinterList.get(i).zvalue);
                    printerBean.setPrinter_id(linkPrinterList.get(i).printer_id);
                    // Every entry starts at 800; SetPrinterList or RefreshMyPrinterStatusFromNet
                    // overwrite it when the printer is seen.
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
     * Blocking GET that reads the whole body line by line, dropping line breaks, and parses it as
     * a JSON array of UserPrinterJson. Config.UploadType picks a plain client or an SSL client on
     * port 443, and both socket and connect timeouts are 10 s. On a protocol or I/O error the body
     * keeps whatever had been read, possibly nothing, and that text still goes to the parser. The
     * connection manager is shut down in the finally block.
     */
    public List<UserPrinterJson> GetPrinterListFromNet(String urlString) {
        String result = "";
        HttpGet httpGet = new HttpGet(urlString);
        HttpClient httpClient;
        if (Config.UploadType == Config.UploadTypeHttp)
        {
            httpClient = new DefaultHttpClient();
        }
        else
        {
            httpClient = HttpClientSslHelper.getSslSocketFactoryHttp(MyPrinterListActivity.this,443);
        }
        int TIME_OUT_DELAY=10000;
        httpClient.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, TIME_OUT_DELAY);
        httpClient.getParams().setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, TIME_OUT_DELAY);
        InputStream inputStream = null;
        // 通过HttpClient执行请求
        try {
            HttpResponse httpResponse = httpClient.execute(httpGet);
            HttpEntity httpEntity = httpResponse.getEntity();
            inputStream = httpEntity.getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String line = null;
            // Lines are joined without separators, which is harmless for JSON.
            while ((line = reader.readLine()) != null) {
                result += line;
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
        // The parser's result is returned as is; callers treat null as no data.
        List<UserPrinterJson> UserPrinterJsonList_temp =  FastJsonTools.createJsonToListBean(result, UserPrinterJson.class);


        Log.e("hibot", result);
        return UserPrinterJsonList_temp;
    }
    /**
     * One scan round on the status thread. On the hotspot subnet it only closes the progress
     * dialog. Otherwise it lowers every scanned printer's count, broadcasts the scan command to
     * the subnet over UDP and reads the replies, and setAllScanPrinterList raises the counts of
     * printers that answer and drops those left at zero. When the configuration forces TCP, or UDP
     * returns null, the round goes through ScanlocalDeviceByTcp instead.
     */
    public void ScanlocalDevice(){
        final String strip = getIPAddress(MyPrinterListActivity.this);
        // Once bExit is set the hotspot branch is skipped and the code falls through to the
        // following checks.
        if(strip != null && !bExit && (strip.indexOf(Config.HotspotSubnet) != -1))
        {
            Message msg=new Message();
            msg.what=TYPE_Close_Dialog;
            myHandler.sendMessage(msg);
        }
        else if(strip == null)
        {
            // Shows a long toast when no address string was obtained.
            Toast.makeText(MyPrinterListActivity.this, "手机WiFi未打开或启动失败！", Toast.LENGTH_LONG).show();
        }
        else
        {
            int L=globalApp.AllScanPrinterList.size();
            for(int i=0;i<L;i++)
            {
                // Aging step: a printer that answers this round gets its count raised again in
                // ModifyPrinterStatus or GetPrinterBean.
                globalApp.AllScanPrinterList.get(i).ScanCountReduce();
            }
            ArrayList<IPInfoJson> mIpList = new ArrayList();
            mIpList.clear();

            // Broadcast address: the phone's address up to the last dot plus 255, so a.b.c.d
            // becomes a.b.c.255.
            int i=strip.lastIndexOf(".");
            String boardIP=strip.substring(0,i+1)+"255";
            String mstrCmd="{\"commandType\":104,\"commandParams\":{}}";
            socketIO.Send(boardIP, mstrCmd);
            // Replies to the broadcast arrive as a list of IPInfoJson.
            mIpList=socketIO.recvForIPList();

            // The UDP result is thrown away when the configuration asks for TCP scanning.
            if(Config.ScanType == Config.Scan_TCP )
            {
                mIpList=null;
            }
            if(mIpList != null)
            {
                setAllScanPrinterList(mIpList);
            }
            else
            {
                ScanlocalDeviceByTcp();
            }
        }
    }

    /**
     * Merges scan replies into the application-wide list: a known name is updated in place and a
     * new name is appended. Printers whose count is 0 then get direct UDP queries, those still at
     * 0 are removed, and TYPE_Scan_Printer_Over is posted unless the activity is being destroyed.
     * synchronized keeps the UDP and TCP paths from merging at the same time.
     */
    synchronized void setAllScanPrinterList(List<IPInfoJson> recvList){
        // L is taken before new printers are appended, so replies in the same batch are matched
        // only against printers that were already known.
        int L = globalApp.AllScanPrinterList.size();
        if(recvList != null)
        {
            int size = recvList.size();
            if(size>0)
            {
                for(int m=0;m<size;m++)
                {
                    boolean bFindOne=false;
                    for(int n=0;n<L;n++)
                    {
                        // Entries without a name can't be matched.
                        if(globalApp.AllScanPrinterList.get(n).getName() == null)
                            continue;
                        if(globalApp.AllScanPrinterList.get(n).getName().equals((recvList.get(m).name)))
                        {
                            ModifyPrinterStatus(n,recvList.get(m));
                            bFindOne=true;
                            break;
                        }
                    }
                    if(!bFindOne)
                    {
                        // A new printer is added only when the reply has both a name and an IP;
                        // GetPrinterBean returns null otherwise.
                        PrinterBean printerBean=GetPrinterBean(recvList.get(m));
                        if(printerBean != null)
                        {
                            globalApp.AllScanPrinterList.add(printerBean);
                        }
                    }
                }
            }
            // Cleared so the same replies, TcpPrinterList on the TCP path, are not merged twice.
            recvList.clear();
        }
        int L1=globalApp.AllScanPrinterList.size();
        String mstrCmd = "{\"commandType\":104,\"commandParams\":{}}";
        // A count of 0 means the printer did not answer the broadcast; with a stored IP longer
        // than iMinIpLength it gets five direct queries to that IP, and each reply refreshes it
        // and raises its count.
        for(int m=0;m<L1;m++) {
            if (globalApp.AllScanPrinterList.get(m).getScanCount() == 0 && globalApp.AllScanPrinterList.get(m).getIP() != null && globalApp.AllScanPrinterList.get(m).getIP().length()>iMinIpLength) {
                for(int t=0;t<5;t++) {
                    socketIO.Send(globalApp.AllScanPrinterList.get(m).getIP(), mstrCmd);
                    ArrayList<IPInfoJson> mIpList;
                    mIpList = socketIO.recvForIPList();
                    if(mIpList.size()>0) {
                        ModifyPrinterStatus(m, mIpList.get(0));
                    }
                }
            }
        }
        // Removes printers still at 0; n steps back so the entry that moves into slot n is checked
        // too.
        for(int n=0;n<globalApp.AllScanPrinterList.size();n++) {
            if(globalApp.AllScanPrinterList.get(n).getScanCount() == 0) {
                globalApp.AllScanPrinterList.remove(n);
                n--;
            }
        }
        // Nothing is posted after onDestroy, so the handler never rebuilds a destroyed list.
        if(bExit==false) {
            Message msg = new Message();
            msg.what = TYPE_Scan_Printer_Over;
            myHandler.sendMessage(msg);
        }
    }
    /**
     * Asks the server which printers report being online, filtered by the phone's WiFi name
     * (URL-encoded), and keeps those passing CheckIPInfoFromTcpList. It opens one scan socket per
     * local IP and starts TCPTimeout, which merges the replies after 3 s.
     */
    void ScanlocalDeviceByTcp(){
        String wifiName = getWifiAPName(MyPrinterListActivity.this);
        List<IPInfoFromTcp> ipInfoFromTcps = GetOnlinePrinterIpFromNet(globalApp.getBaseUrl() + "main/printer/controller/list/" + "?wifiAPName=" + Uri.encode(wifiName));
        ipInfoFromTcps = CheckIPInfoFromTcpList(ipInfoFromTcps);
        if(TcpPrinterList!=null)
        {
            // Emptied first so only replies from this round are merged.
            TcpPrinterList.clear();
        }
        if(ipInfoFromTcps!=null) {
            Log.e("", "size" + ipInfoFromTcps.size());
            for (int i = 0; i < ipInfoFromTcps.size(); i++) {
                Log.e("", ipInfoFromTcps.get(i).localIP);
                InitTCPSocketForScan(ipInfoFromTcps.get(i).localIP, i);
            }
            // The merge happens on the timeout thread, not here, because the scan sockets answer
            // on their own threads.
            Thread tcpTimeout = new Thread(new TCPTimeout());
            tcpTimeout.start();
        }
        else
        {
            // No list from the server: the scan ends with what was found before.
            setAllScanPrinterList(TcpPrinterList);
        }
    }
    /**
     * Opens one scan socket to localIP on port 6565 on a new thread; on connect it sends the
     * status query, and each reply with a positive status is added to TcpPrinterList. The socket
     * is also kept in connectList for teardown.
     */
    public void InitTCPSocketForScan(String localIP,int socketnum) {

        // connects_tcp is a single field, replaced by the next scan socket, so each callback
        // writes through its own socket, kept in scanSocket.
        final TCPSocketConnect[] scanSocket=new TCPSocketConnect[1];
        connects_tcp = new TCPSocketConnect(new TCPSocketCallback() {
                        // Each scan socket collects its own reply, on its own thread.
                        String strReceiveData = "";

                        @Override
                        public void tcp_connected() {
                            scanSocket[0].write(strQueryCMD.getBytes());
                        }

                        @Override
                        public void tcp_receive(byte[] buffer) {
                            strReceiveData += new String(buffer);
                            // A closing brace marks the end of a reply; until then the pieces are
                            // joined, so a reply split across reads is parsed whole.
                            if (strReceiveData.indexOf("}") != -1) {
                                IPInfoJson receiveTcpInfoJson = FastJsonTools.createJsonBean(strReceiveData, IPInfoJson.class);
                                strReceiveData = "";
                                if (receiveTcpInfoJson != null && receiveTcpInfoJson.statusCode > 0) {
                                    TcpPrinterList.add(receiveTcpInfoJson);
                                    Log.e("", "name" + receiveTcpInfoJson.name);
                                }
                            }
                        }

                        @Override
                        public void tcp_disconnect() {
                        }

                        @Override
                        public void tcp_connecterror() {
                        }
                    }
        );
        // Same port as the command socket in InitTCPSocket.
        connects_tcp.setAddress(localIP, 6565);
        scanSocket[0]=connects_tcp;
        connectList.add(connects_tcp);
        new Thread(connects_tcp).start();
    }
    /**
     * Every failing entry is removed; i steps back so the entry moving into its place is checked.
     */
    private List<IPInfoFromTcp> CheckIPInfoFromTcpList(List<IPInfoFromTcp> result){
        // Keeps only entries that are online, have a local IP, and report the same WiFi name as
        // the phone; a null list comes back as null.
        if(result != null)
        {
            for(int i=0;i<result.size();i++) {
                Log.e("",result.get(i).wifiAPName.toString());
                Log.e("",getWifiAPName(MyPrinterListActivity.this).toString());
                Log.e("",""+result.get(i).online);
                Log.e("",""+result.get(i).localIP);
                if(result.get(i).online == false)
                {
                    // i-- undoes the loop's increment, so the next check reads the entry that
                    // moved into slot i.
                    result.remove(i--);
                    continue;
                }
                if(result.get(i).localIP == null)
                {
                    result.remove(i--);
                    continue;
                }
                if(!(result.get(i).wifiAPName.equals(getWifiAPName(MyPrinterListActivity.this))))
                {
                    result.remove(i--);
                    continue;
                }
            }
        }
        return result;
    }

    /**
     * Same blocking request pattern as GetPrinterListFromNet, with 10 s timeouts and the body
     * joined line by line, but the body is parsed as a list of IPInfoFromTcp for the TCP scan.
     */
    private List<IPInfoFromTcp> GetOnlinePrinterIpFromNet(String urlString) {
        String result = "";
        HttpGet httpGet = new HttpGet(urlString);
        HttpClient httpClient;
        if (Config.UploadType == Config.UploadTypeHttp)
        {
            httpClient = new DefaultHttpClient();
        }
        else
        {
            httpClient = HttpClientSslHelper.getSslSocketFactoryHttp(MyPrinterListActivity.this,443);
        }
        int TIME_OUT_DELAY=10000;
        httpClient.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, TIME_OUT_DELAY);
        httpClient.getParams().setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, TIME_OUT_DELAY);
        InputStream inputStream = null;
        // 通过HttpClient执行请求
        try {
            HttpResponse httpResponse = httpClient.execute(httpGet);
            HttpEntity httpEntity = httpResponse.getEntity();
            inputStream = httpEntity.getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String line = null;
            while ((line = reader.readLine()) != null) {
                result += line;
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
        List<IPInfoFromTcp> ipInfoFromTcps_temp =  FastJsonTools.createJsonToListBean(result, IPInfoFromTcp.class);
        Log.e("hibot", result);
        return ipInfoFromTcps_temp;
    }
    /**
     * Returns the current SSID without its first and last characters; Android wraps an SSID that
     * decodes as UTF-8 in double quotes, and the stripped name is what gets compared with the
     * server's wifiAPName values and sent in the scan URL.
     */
    private String getWifiAPName(Context ctx)
    {
        WifiManager wifi_service = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifi_service.getConnectionInfo();
        String Wifiname_temp = wifiInfo.getSSID();
        return Wifiname_temp.substring(1, Wifiname_temp.length()-1);
    }
    /**
     * Overwrites scanned entry n from a reply that carries both an IP and a name: nickname,
     * printer id and z value are cleared, the live fields are copied, the entry is marked local
     * and its scan count goes up. A reply missing either field changes nothing and leaves the
     * count as it was.
     */
    void ModifyPrinterStatus(int n,IPInfoJson iPInfoJson)
    {
        if(iPInfoJson.IPAddr!=null && iPInfoJson.name!=null) {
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
            // This raise is what keeps the entry from being removed at the end of
            // setAllScanPrinterList.
            globalApp.AllScanPrinterList.get(n).ScanCountAdd();
        }

    }
    /**
     * Builds a new scanned entry the same way ModifyPrinterStatus updates one, starting its scan
     * count with one raise; it returns null when the name or the IP is missing.
     */
    PrinterBean GetPrinterBean(IPInfoJson iPInfoJson){
        PrinterBean printerBean=null;
        if(iPInfoJson.name!=null && iPInfoJson.IPAddr!=null) {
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
        }
        return printerBean;
    }
    /**
     * Pulls the online flag, print status, model name and progress for the user's printers from
     * the server and copies them into UserPrinterList entries with the same name. No signed-in
     * user or a null reply leaves the list unchanged; the first matching server entry wins.
     */
    void RefreshMyPrinterStatusFromNet(){
        List<QueryPrinterJson> printerStateList=null;
        if(globalApp.getUserJson() != null) {
            printerStateList = GetPrinterStateFromNet(globalApp.getBaseUrl() + "main/printer/controller/realdata/user/" + "?user_id=" + globalApp.getUserJson().index);
        }
        if(printerStateList != null)
        {
            int L1=UserPrinterList.size();
            for(int i=0;i<L1;i++)
            {
                int L2=printerStateList.size();
                for(int j=0;j<L2;j++)
                {
                    if(UserPrinterList.get(i).getName().equals(printerStateList.get(j).name))
                    {
                        UserPrinterList.get(i).setbOnLine(printerStateList.get(j).online);
                        // Status from the LAN scan is kept for local printers, so the server only
                        // fills it in for printers not seen on the network.
                        if(UserPrinterList.get(i).isbIsLocal() == false)//本地的状态不受影响
                        {
                            UserPrinterList.get(i).setStatus(printerStateList.get(j).printStatus);
                        }
                        // modelData must be present in every matching server entry, since name is
                        // read from it directly.
                        UserPrinterList.get(i).setModelName(printerStateList.get(j).modelData.name);
                        UserPrinterList.get(i).setPrintProgress(printerStateList.get(j).printProgress);
                        break;
                    }
                }
            }
        }
    }
    /**
     * Same blocking request pattern as GetPrinterListFromNet; the body is parsed as a list of
     * QueryPrinterJson with the live state of each of the user's printers.
     */
    public List<QueryPrinterJson> GetPrinterStateFromNet(String urlString) {
        String result = "";
        HttpGet httpGet = new HttpGet(urlString);
        HttpClient httpClient;
        if (Config.UploadType == Config.UploadTypeHttp)
        {
            httpClient = new DefaultHttpClient();
        }
        else
        {
            httpClient = HttpClientSslHelper.getSslSocketFactoryHttp(MyPrinterListActivity.this,443);
        }
        int TIME_OUT_DELAY=10000;
        httpClient.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, TIME_OUT_DELAY);
        httpClient.getParams().setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, TIME_OUT_DELAY);
        InputStream inputStream = null;
        // 通过HttpClient执行请求
        try {
            HttpResponse httpResponse = httpClient.execute(httpGet);
            HttpEntity httpEntity = httpResponse.getEntity();
            inputStream = httpEntity.getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String line = null;
            while ((line = reader.readLine()) != null) {
                result += line;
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
        List<QueryPrinterJson> QueryPrinterJsonList_temp =  FastJsonTools.createJsonToListBean(result, QueryPrinterJson.class);
        Log.d("hibot", result);
        return QueryPrinterJsonList_temp;
    }
    /**
     * Next step after a tapped row's query reply: 200 means the printer can take a job and its
     * configuration is fetched; any other positive status shows a busy toast.
     */
    void SetButtonDialogInConnectSation(int iStatusCode){
        if(iStatusCode == 200) {//可以连接
            GetPrinterInfo();
        }
        else
        {
            Toast.makeText(getApplicationContext(), R.string.wrong_busy, Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Shows the progress dialog and requests the configuration of the tapped row's printer by its
     * server id.
     */
    void GetPrinterInfo()/*按打印机ID获取打印机信息*/ {
        int Printer_ID=PrinterList.get(iSelectItem).getPrinter_id();
        progressDialogMsg.setText(R.string.doing_get_make_info);
        progressDialog.show();
        GetPrinterInfoBySNR(Printer_ID);
    }
    /**
     * 按打印机ID获取机器信息
     * */
    public void GetPrinterInfoBySNR(int Printer_id) {
        // The body is parsed twice: once as PrinterJson, and once for its printerConfig string,
        // which is parsed again as a list of PrinterConfigJson. printerJson is reset first so a
        // failed request shows up as null in onFinish.
        String urlString=globalApp.getBaseUrl() + "main/printer/"+Printer_id+"/";
        printerJson=null;
        HttpUtil.get(this, urlString, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try{
                    String rec = new String(responseBody, "UTF-8");
                    printerJson=FastJsonTools.createJsonBean(rec, PrinterJson.class);
                    PrinterConfiJsonString printerconfig= FastJsonTools.createJsonBean(rec, PrinterConfiJsonString.class);
                    printerConfigJsonList =FastJsonTools.createJsonToListBean(printerconfig.printerConfig,PrinterConfigJson.class);
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
            @Override
            public void onFinish() {
                progressDialog.dismiss();
                if(!bExit)
                {
                    if(printerJson!=null&&printerConfigJsonList!=null)
                    {
                        chooseColorandPrint();
                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(), R.string.fail_get_make_info, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }
    /**
     * Hands the selected printer's IP, name and z value, the configuration list, the g-code path
     * and the model id to ColorActivity; the list is cast to Serializable because putExtra needs
     * that type.
     */
    private void chooseColorandPrint() {
            selectPrinterBean selectPrinter =new selectPrinterBean();
            selectPrinter.setIP(selectPrinterIP);
            selectPrinter.setName(selelctHibotName);
            selectPrinter.setZvaule(selectPrinterZVaule);
            Intent intent=new Intent();
            intent.setClass(this, ColorActivity.class);
            intent.putExtra("config",(Serializable)printerConfigJsonList);
            intent.putExtra("selectprinterIP",selectPrinterIP);
            intent.putExtra("selelctHibotName",selelctHibotName);
            intent.putExtra("selectPrinterZVaule",selectPrinterZVaule);
            intent.putExtra("GcodePath", GcodeFilePath);
            intent.putExtra("modelId",ModelId);
            startActivity(intent);
    }
    /**
     * Asks for confirmation before a print. The positive button only closes the dialog, while the
     * negative button starts the chain: it builds the parameter URL from the second configuration
     * entry, so the list needs at least two entries, and the g-code URL from GcodeFilePath, then
     * checks the g-code URL on DownLoadGcodeFileThread.
     */
    private void MakePhotoModel() {
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage(getString(R.string.ask_prepare_make));
        builder.setTitle(getString(R.string.dialog_title));
        builder.setPositiveButton(getString(R.string.cancel_not_prepare),
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton(getString(R.string.prepare_ok),
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                        progressDialogMsg.setText(R.string.ready_to_make);
                        progressDialog.show();
                        // Both URLs go into fields because the handler reads them two steps later,
                        // after the start record upload.
                        ParameterURL=globalApp.getBaseUrl() + "getinfo/?info=" + printerConfigJsonList.get(1).paramsFilePath;
                        GcodeFileURL=globalApp.getBaseUrl()+"getinfo/?info=";
                        GcodeFileURL+=GcodeFilePath;
                        DownLoadGcodeFileThread downLoadGcodeFileThread =new DownLoadGcodeFileThread();
                        downLoadGcodeFileThread.strDownLoadPath=GcodeFileURL;
                        downLoadGcodeFileThread.start();

                    }
                });
        builder.create().show();
    }


    /**
     * Same rebuild as RefreshMyPrinterListFromNet but from the application's cached list, so it
     * runs on the main thread in onCreate without a request; the nickname fallback is the same
     * six-character tail of the name.
     */
    private void refreshMyPrinterList()
    {
        if(globalApp.getUserJson() != null) {
            UserPrinterList.clear();
            int L1=globalApp.getUserPrinterJsonList().size();
            for(int i=0;i<L1;i++)
            {
                PrinterBean printerBean = new PrinterBean();
                printerBean.setIP("");
                String NickName=globalApp.getUserPrinterJsonList().get(i).nickName;
                if(NickName == null || NickName.length() == 0)
                {
                    int L=globalApp.getUserPrinterJsonList().get(i).name.length();
                    NickName="HiiBot_"+globalApp.getUserPrinterJsonList().get(i).name.substring(L - 6, L);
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
     * Status loop on its own thread: one full pass first, then a 100 ms tick until bExit. While
     * bSendUDP is true, a pending refresh forces a scan and a server poll; otherwise it scans
     * every 31 ticks (about 3 s), polls the server every 1801 ticks (about 3 minutes) and checks
     * lamp timeouts on every tick. While the activity is paused it only logs.
     */
    class RefreshPrinterStatusThread extends Thread {
        @Override
        public void run() {
            // Ages lamp flags in the global list before the first scan copies them into
            // PrinterList.
            ClearAllLampOnTimeOut();
            ScanlocalDevice();
            RefreshMyPrinterStatusFromNet();

            while(bExit==false) {
                try {
                    sleep(100);
                    if(bSendUDP == true) {
                        if(bHitRefresh== true)
                        {
                            ScanlocalDevice();
                            RefreshMyPrinterStatusFromNet();
                            // Cleared after the work, so a refresh that arrives during the scan is
                            // folded into this pass.
                            bHitRefresh=false;
                        }
                        else {
                            if (iCount > MaxCount) {
                                ScanlocalDevice();
                                iCount = 0;
                            }
                            if (iGetStatusFromNetCount > 1800) {
                                RefreshMyPrinterStatusFromNet();
                                iGetStatusFromNetCount = 0;
                            }
                            // A lamp flag that has just expired posts a redraw so the row shows
                            // the lamp as off.
                            if (SetLampFlag() && !bExit) {
                                Message msg = new Message();
                                msg.what = TYPE_TurnOff_Lamp;
                                myHandler.sendMessage(msg);
                            }
                            iCount++;
                            iGetStatusFromNetCount++;
                        }
                    }
                    else
                    {
                        Log.d("hibot","Stop Send!");
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }






    /**
     * Clears lamp flags in the global scan list whose last click is more than 60000 ms ago and
     * stamps the current time on them.
     */
    void ClearAllLampOnTimeOut(){
        if(globalApp.AllScanPrinterList!=null)
        {
            int size=globalApp.AllScanPrinterList.size();
            for(int i=0;i<size;i++)
            {
                if(globalApp.AllScanPrinterList.get(i).isbTurnOnLamp())
                {
                    long lastClickTime=globalApp.AllScanPrinterList.get(i).getLastClickTime();
                    long currentTime=Calendar.getInstance().getTimeInMillis();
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
     * After the printer acknowledges the lamp command, marks the printer named SelectLampOn in the
     * global list and row selectItem in PrinterList as lamp on with the current time; SetLampFlag
     * counts its 60 s from that stamp. It acts only when the current command is LAMP.
     */
    void SetLampTurnOnFlag(){
        if(cmdType ==CmdType.LAMP)
        {
            int size=globalApp.AllScanPrinterList.size();
            for (int i=0;i<size;i++)
            {
                // Only the first entry with that name is marked.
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
     * The flags were already cleared on the status thread by SetLampFlag; only the redraw is left
     * for the main thread.
     */
    void SetLampTurnOffFlag(){
        mPrinterListAdapter.notifyDataSetChanged();
    }
    /**
     * Runs on the status thread: clears any PrinterList lamp flag older than 60 s along with every
     * global entry of the same name, and returns true when something changed so the loop posts
     * TYPE_TurnOff_Lamp.
     */
    boolean SetLampFlag(){
        int size=PrinterList.size();
        boolean bChange=false;
        for(int i=0;i<size;i++)
        {
            if(PrinterList.get(i).isbTurnOnLamp())
            {
                long lastClickTime=PrinterList.get(i).getLastClickTime();
                long currentTime=Calendar.getInstance().getTimeInMillis();
                if(currentTime - lastClickTime > 60000)
                {
                    PrinterList.get(i).setbTurnOnLamp(false);
                    PrinterList.get(i).setLastClickTime(currentTime);
                    int L=globalApp.AllScanPrinterList.size();
                    for(int n=0;n<L;n++)
                    {
                        if(globalApp.AllScanPrinterList.get(n).getName().equals(PrinterList.get(i).getName()))
                        {
                            globalApp.AllScanPrinterList.get(n).setbTurnOnLamp(false);
                            globalApp.AllScanPrinterList.get(n).setLastClickTime(currentTime);
                        }
                    }

                    bChange=true;
                }
            }
        }
        return bChange;
    }
    class MyOnItemClickListener implements AdapterView.OnItemClickListener{
        /**
         * A second tap on the same row within MaxTime (2000 ms) is ignored; a tap on another row
         * always passes, and the first tap passes because lastClick starts at 0.
         */
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if(System.currentTimeMillis() - lastClick > MaxTime || lastID != position) {
                lastClick = System.currentTimeMillis();
                lastID = position;

                mPrinterListAdapter.selectItem = position;
                iSelectItem=position;
                mPrinterListAdapter.notifyDataSetChanged();

                // IP, name, nickname and z value are copied now because later steps run after the
                // list may have been rebuilt.
                selectPrinterIP = PrinterList.get(position).getIP();
                selelctHibotName = PrinterList.get(position).getName();
                selelctNickName = PrinterList.get(position).getNickName();
                Log.d("hibot", "selectPrinterIP=" + selectPrinterIP);
                selectPrinterZVaule = PrinterList.get(position).getZvaule();

                // An IP of five characters or fewer, such as the empty IP of a linked printer not
                // seen on the LAN, gets a toast instead of a query.
                if (selectPrinterIP!= null && selectPrinterIP.length() > iMinIpLength) {
                    cmdType = CmdType.QUERY;
                    InitTCPSocket();
                } else {
                    Toast.makeText(MyPrinterListActivity.this, getString(R.string.wrong_out), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
    long lastClick;
    int lastID=-1;
    long MaxTime=2000;
    /**
     * Phone's WiFi address from the DHCP info in dotted form; used to spot the hotspot subnet and
     * to derive the broadcast address.
     */
    public  String getIPAddress(Context ctx) {
        WifiManager wifi_service = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifi_service.getDhcpInfo();
        return Formatter.formatIpAddress(dhcpInfo.ipAddress);
    }
    public void InitTCPSocket(){
        // The earlier socket, connected or still connecting, is torn down before the new one
        // replaces it.
        if(connect!=null) {
            connect.disconnect();
            connect=null;
        }
        // Connects to selectPrinterIP on port 6565 on a new thread, sends the query or lamp
        // command chosen by cmdType, and turns the first complete reply into a handler message for
        // that command.
        connect =new TCPSocketConnect(new TCPSocketCallback() {

            @Override
            public void tcp_connected() {
                switch (cmdType)
                {
                    case QUERY:
                        connect.write(strQueryCMD.getBytes());
                        break;
                    case LAMP:
                        connect.write(strLampCMD.getBytes());
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void tcp_receive(byte[] buffer) {
                strReceiveData+=new String(buffer);
                if(strReceiveData.indexOf("}") != -1)
                {
                    // Kept in the field too, where RefreshListView reads it later.
                    receiveInfoJson=FastJsonTools.createJsonBean(strReceiveData,ReceiveInfoJson.class);
                    strReceiveData="";
                    if(receiveInfoJson!=null) {
                        switch (cmdType)
                        {
                            case QUERY:
                                // Any positive status counts as an answer, and
                                // SetButtonDialogInConnectSation decides on its value.
                                if(receiveInfoJson.statusCode>0)
                                {
                                    Message msg = new Message();
                                    msg.what = TYPE_Get_StatusOK;
                                    msg.arg1=receiveInfoJson.statusCode;
                                    myHandler.sendMessage(msg);
                                }
                                else
                                {
                                    Message msg = new Message();
                                    msg.what = TYPE_Get_StatusError;
                                    myHandler.sendMessage(msg);
                                }
                                break;
                            // For the lamp command any parsed reply counts as success.
                            case LAMP:
                                Message msg=new Message();
                                msg.what= TYPE_OperateOK;
                                msg.obj=getString(R.string.success_lamp_on);
                                myHandler.sendMessage(msg);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }

            @Override
            public void tcp_disconnect() {
                connect=null;
            }

            @Override
            public void tcp_connecterror() {
                // The handler shows a toast; nulling connect lets the next command start clean.
                Message msg = new Message();
                msg.what = TYPE_Connect_Error;
                myHandler.sendMessage(msg);
                connect=null;
            }
        });
        connect.setAddress(selectPrinterIP, 6565);
        new Thread(connect).start();
    }
    /**
     * Ends a TCP scan round: disconnects every scan socket, empties connectList, then merges what
     * arrived in TcpPrinterList.
     */
    void setAllScanListAfterTCP(){
        if(connectList!=null) {
            for (int i=0;i<connectList.size();i++) {
                if(connectList.get(i)!=null) {
                    connectList.get(i).disconnect();
                }
            }
            connectList.clear();
        }
        setAllScanPrinterList(TcpPrinterList);
    }
    /**
     * Posts the start record (user, name of the tapped row's printer, model type and id, fixed
     * material and colour, rate) to the server. errorCode 0 posts TYPE_UpLoad_OK. A non-zero
     * errorCode retries while iTryUploadCount is below 3, so at most three retries, then shows
     * ShowUploadError; a null responseJson shows that dialog at once.
     */
    void UpLoadStartInfo(int modelType)
    {
        String urlString = globalApp.getBaseUrl() + "user/linkprinter/start/";
        RequestParams params = new RequestParams();
        // Needs a signed-in user; getUserJson is read without a null check.
        params.put("userId", globalApp.getUserJson().index);
        params.put("printerName", PrinterList.get(iSelectItem).getName());
        params.put("modelType", modelType);
        params.put("modelId", ModelId);
        params.put("material", "PLA");
        params.put("modelRate", iSelectRate);
        params.put("color", 0xA874);
        HttpUtil.post(this, urlString, params, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {
                try {
                    String rec = new String(responseBody, "UTF-8");
                    responseJson=FastJsonTools.createJsonBean(rec, ResponseJson.class);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFinish() {
                // After onDestroy neither a retry nor a dialog follows.
                if(!bExit)
                {
                    if(responseJson != null)
                    {
                        if(responseJson.errorCode != 0)
                        {
                            if(iTryUploadCount<3)
                            {
                                // The retry always sends model type 2, the only value passed in
                                // this class.
                                UpLoadStartInfo(2);
                                iTryUploadCount++;
                            }
                            else
                            {
                                ShowUploadError();
                            }
                        }
                        else
                        {
                            Message msg = new Message();
                            msg.what=TYPE_UpLoad_OK;
                            myHandler.sendMessage(msg);
                        }
                    }
                    else
                    {
                        ShowUploadError();
                    }
                }
                super.onFinish();
            }
        });
    }
    /**
     * Cancel only closes the dialog; Retry shows the progress dialog and sends the start record
     * again. The retry counter is not reset, so after three automatic retries a manual retry that
     * fails again comes straight back here.
     */
    private void ShowUploadError()
    {
        CustomDialog.Builder builder = new CustomDialog.Builder(
                this);
        builder.setCancelable(false);
        builder.setMessage(getString(R.string.wrong_update_print_info_and_retry));
        builder.setTitle(getString(R.string.dialog_title));
        builder.setPositiveButton(getString(R.string.action_cancel_1),
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton(getString(R.string.action_retry),
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                        progressDialogMsg.setText(getString(R.string.perpare_make_model));
                        progressDialog.show();
                        UpLoadStartInfo(2);

                    }
                });
        builder.create().show();
    }
    /**
     * 获取参数文件
     */
    public void DownLoadParameterFile(final String urlString, final String gcodeFileURL) {
        // Downloads the parameter file as raw bytes of any content type. A 200 reply longer than
        // 100 bytes is XORed, searched for the marker before the start z offset, patched, stored
        // in strStartCMD and sent through a new print socket. Shorter or failed replies end with
        // the dialog closed and nothing sent.
        String[] allowedContentTypes = new String[] { ".*" };
        HttpUtil.get(this, urlString, new BinaryHttpResponseHandler(allowedContentTypes) {
            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                super.onProgress(bytesWritten, totalSize);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] binaryData, Throwable error) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), getString(R.string.fail_no_net), Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onSuccess(int StatusCode, Header[] headers,
                                  byte[] responseBody) {
                if (StatusCode == 200&&(responseBody.length)>100)
                {
                    try {

                        String StrZvaule = "";
                        String StrNewZvaule = "";
                        // The XOR with 0x58 is applied in place to every byte, and both the marker
                        // search and the string conversion below work on the result.
                        for (int i = 0; i < responseBody.length; i++) {
                            responseBody[i] ^= 0x58;
                        }

                        for (int i = 0; i < responseBody.length; i++) {
                            // Bytes i, i+1 and i+3 must match the marker and i+6 must lie inside
                            // the array; the characters from i+4 up to the terminator byte are
                            // read as the offset.
                            if (i + 6 < responseBody.length)
                            {
                                if (responseBody[i] == 0x39 && responseBody[i + 1] == 0x32 && responseBody[i + 3] == 0x5A)//获取启动打印的Z轴偏移量
                                {
                                    int m = 0;
                                    while (responseBody[i + 4 + m] != 0x5C) {
                                        StrZvaule += (char) responseBody[i + 4 + m];
                                        m++;
                                    }
                                    StrZvaule.trim();
                                    // The file's offset plus the tapped printer's stored z value,
                                    // formatted to one decimal; for example 2.0 and 0.5 give
                                    // "2.5".
                                    float ZOriginal = Float.parseFloat(StrZvaule);
                                    float ZVaule=ZOriginal+PrinterList.get(iSelectItem).getZvaule();
                                    DecimalFormat df = new DecimalFormat();
                                    df.applyPattern("0.0");
                                    StrNewZvaule = df.format(ZVaule);
                                    break;
                                }
                            }
                        }
                        // Converted with the platform default charset; the placeholder becomes the
                        // g-code URL and the old offset text is swapped for the new one. With no
                        // marker both offset strings stay empty and the second replace changes
                        // nothing.
                        String content = new String(responseBody);
                        content = content.replace("XXXXX", gcodeFileURL);
                        content=content.replace("G92 Z"+StrZvaule,"G92 Z"+StrNewZvaule);
                        strStartCMD = content;
                        // The thread started on connect looks for START when deciding to send.
                        cmdType = CmdType.START;
                        InitTCPSocket_Print();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Socket used for the start command. Unlike InitTCPSocket it tears down the old socket only
     * when that socket reports connected. On connect it resets the handshake, starts
     * WriteCmdThread and sends the query; each complete reply is recorded against the step iStatus
     * is at.
     */
    public void InitTCPSocket_Print(){
        if(connect!=null && connect.isConnect==true) {
            connect.disconnect();
            connect=null;
        }
        connect =new TCPSocketConnect(new TCPSocketCallback() {

            @Override
            public void tcp_connected() {
                // Reset before the thread starts so its first compare waits for the query reply
                // instead of matching old values.
                iExpectVaule=0;
                iRecvVaule=-1;
                iStatus=0;
                WriteCmdThread writeCmdThread=new WriteCmdThread();
                writeCmdThread.start();
                strReceiveData="";
                connect.write(strQueryCMD.getBytes());//start/stop指令先查询后执行
            }

            @Override
            public void tcp_receive(byte[] buffer) {
                strReceiveData+=new String(buffer);
                if(strReceiveData.indexOf("}") != -1)
                {
                    receiveInfoJson=FastJsonTools.createJsonBean(strReceiveData,ReceiveInfoJson.class);
                    strReceiveData="";
                    if(receiveInfoJson != null) {
                        switch (iStatus)
                        {
                            // Step 0, the query was answered: iRecvVaule 0 lets the thread move
                            // on, and a positive status is kept for the start decision.
                            case 0:
                                iRecvVaule=0;
                                if(receiveInfoJson.statusCode > 0)
                                {
                                    RecvStatusCode=receiveInfoJson.statusCode;
                                }
                                break;
                            // Step 1, the start command was sent: errorCode 0 records success as
                            // 1, anything else failure as 3.
                            case 1:
                                if(receiveInfoJson.errorCode == 0)
                                {
                                    iRecvVaule=1;
                                }
                                else
                                {
                                    iRecvVaule=3;
                                }
                                break;
                            // Step 2, the reply to the follow-up query.
                            case 2:
                                iRecvVaule=2;
                                if(receiveInfoJson.statusCode > 0)
                                {
                                    RecvStatusCode=receiveInfoJson.statusCode;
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
                connect=null;
            }

            @Override
            public void tcp_connecterror() {
                Message msg = new Message();
                msg.what = TYPE_Connect_Error;
                myHandler.sendMessage(msg);
                connect=null;
            }
        });
        connect.setAddress(selectPrinterIP, 6565);
        new Thread(connect).start();
    }
    /**
     * Switches a printer's lamp on through the command socket; pos and selectLampNmae are kept for
     * SetLampTurnOnFlag when the acknowledgement arrives.
     */
    public void TurnOnLamp(String IP,int pos,String selectLampNmae) {
        selectItem=pos;
        selectPrinterIP=IP;
        cmdType=CmdType.LAMP;
        SelectLampOn=selectLampNmae;
        InitTCPSocket();
    }
    @Override
    protected void onDestroy() {
        // Set first so the status thread, the scan merge and the network callbacks stop acting;
        // only a command socket that reports connected is closed here.
        bExit=true;
        if(PrinterList != null)
        {
            PrinterList.clear();
        }
        if(connect!=null && connect.isConnect==true) {
            connect.disconnect();
            connect=null;
        }
        globalApp.removeActivity(this);
        super.onDestroy();
    }

    /**
     * Cleared in onPause and set in onResume and onRestart; while false the status loop ticks
     * without scanning or polling.
     */
    boolean bSendUDP=true;
    @Override
    protected void onResume() {
        bSendUDP=true;
        super.onResume();
    }

    @Override
    protected void onPause() {
        bSendUDP=false;
        super.onPause();
    }

    @Override
    protected void onRestart() {
        bSendUDP=true;
        super.onRestart();
    }

    /**
     * Command chosen for the socket callbacks; in this class only LAMP, QUERY and START lead to
     * any action.
     */
    public enum CmdType
    {
        LAMP,
        QUERY,
        RESUME,
        PAUSE,
        STOP,
        STARTHEAT,
        STOPHEAT,
        START
    }
    /**
     * SelectLampOn names the printer whose lamp command is in flight; the URLs are set by
     * MakePhotoModel and read when TYPE_UpLoad_OK arrives.
     */
    String SelectLampOn="";
    String ParameterURL="";
    String GcodeFileURL="";
    String GcodeFilePath="";

    /**
     * onPreExecute shows the dialog on the main thread; doInBackground reloads the linked printers
     * and sets bHitRefresh, which the status loop acts on at its next tick while bSendUDP is true,
     * and the resulting TYPE_Scan_Printer_Over closes the dialog.
     */
    public class RefreshPrinterList extends AsyncTask<Void, Void, Void> {
        @Override
        protected  Void doInBackground(Void... params) {
            final String strip = getIPAddress(MyPrinterListActivity.this);
            if(strip != null) {
                RefreshMyPrinterListFromNet();
                bHitRefresh=true;
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            mPrinterListAdapter.notifyDataSetChanged();
        }
        @Override
        protected  void onPreExecute() {
            progressDialogMsg.setText(getString(R.string.doing_find_printer));
            progressDialog.show();
            super.onPreExecute();
        }
    }
    boolean bHitRefresh=false;
    /**
     * Drives the start sequence every 50 ms: wait for the query reply, send the start command if
     * the status was 200, wait for its acknowledgement, send a follow-up query, wait for that
     * reply. A status other than 200 or a non-zero errorCode posts a toast message and closes the
     * socket. waitCount restarts at each send, and after 300 ticks without finishing the socket is
     * closed.
     */
    class WriteCmdThread extends Thread {
        @Override
        public void run() {
            int waitCount=0;
            int iRecvType=0;
            String strDescription="";
            while (true) {
                try {
                    sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    // The step logic sits in finally so it runs on every tick, even when sleep is
                    // interrupted.
                    switch (iStatus) {
                        case 0:
                            if (iRecvVaule == iExpectVaule) {
                                iExpectVaule = 1;
                                switch (cmdType) {
                                    case START:
                                        if (RecvStatusCode == 200) {
                                            waitCount = 0;
                                            connect.write(strStartCMD.getBytes());
                                        } else {
                                            iRecvType = 1;
                                            strDescription = getString(R.string.wrong_make_when_printer_busy);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                // The step moves on even when the start was refused; iRecvType
                                // then ends the loop below in the same tick.
                                iStatus = 1;
                            }
                            break;
                        case 1:
                            if (iRecvVaule == iExpectVaule) {
                                iExpectVaule = 2;
                                waitCount = 0;
                                // The follow-up query confirms the printer's state after the start
                                // was acknowledged.
                                connect.write(strQueryCMD.getBytes());
                                iStatus = 2;
                                strDescription = getString(R.string.start_make);
                                Message msg=new Message();
                                msg.what=TYPE_Print_OperateOK;
                                msg.obj=strDescription;
                                myHandler.sendMessage(msg);
                            } else if (iRecvVaule == 3) {
                                iRecvType = 2;
                                strDescription = getString(R.string.fail_connect_printer);
                            }
                            break;
                        case 2:
                            if (iRecvVaule == iExpectVaule) {
                                iRecvType = 3;
                            }
                            break;
                        default:
                            break;
                    }
                    waitCount++;
                    // Any outcome code ends the thread after its message is posted and the socket
                    // is closed.
                    if (iRecvType > 0) {
                        Message msg = new Message();
                        if (iRecvType == 1) {
                            msg.what = TYPE_Send_Cmd_No_Condition;
                        } else if (iRecvType == 2) {
                            msg.what = TYPE_OperateError;
                        }
                        msg.obj = strDescription;
                        myHandler.sendMessage(msg);
                        if (connect != null && connect.isConnect == true) {
                            connect.disconnect();
                            connect = null;
                        }
                        break;
                    }
                }
                if (waitCount > 300)//15s
                {
                    // From step 2 on the start has been acknowledged, so a timeout there closes
                    // the socket without an error toast.
                    if (iStatus < 2) {
                        Message msg = new Message();
                        strDescription = getString(R.string.wrong_printer_no_response);
                        msg.what = TYPE_OperateError;
                        msg.obj = strDescription;
                        myHandler.sendMessage(msg);
                    }
                    if(connect != null && connect.isConnect==true)
                    {
                        connect.disconnect();
                        connect=null;
                    }
                    break;
                }
            }
        }
    }
    /**
     * Checks the g-code URL without reading its body: it connects with 10 s timeouts and accepts
     * the file only on response 200 with a declared length above 10240 bytes. An unknown length
     * (-1), a bad URL or an I/O error counts as failure, and the outcome goes to the handler as
     * TYPE_DownLoadGcodeFile_OK or TYPE_DownLoadGcodeFile_Fail.
     */
    private class DownLoadGcodeFileThread extends Thread {
        String strDownLoadPath="";
        @Override
        public void run() {
            boolean bOK=true;
            try {
                URL url = new URL(strDownLoadPath);
                Log.d("hibot", strDownLoadPath);
                HttpURLConnection conn;
                if (Config.UploadType == Config.UploadTypeHttp)
                {
                    conn = (HttpURLConnection)url.openConnection();
                }
                else
                {
                    conn = HttpClientSslHelper.getHttpsURLConnection(MyPrinterListActivity.this, url.toString());
                }
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(10000);
                conn.connect();

                if (conn.getResponseCode() != 200 || conn.getContentLength() <= (1024 * 10)) {
                    bOK = false;
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                bOK = false;
            } catch (IOException e) {
                bOK = false;
            }
            if (bOK == true) {
                Message msg=new Message();
                msg.what=TYPE_DownLoadGcodeFile_OK;
                myHandler.sendMessage(msg);
            }
            else
            {
                Message msg=new Message();
                msg.what=TYPE_DownLoadGcodeFile_Fail;
                myHandler.sendMessage(msg);
            }
        }
    }
    /**
     * Started once per TCP scan round by ScanlocalDeviceByTcp, after all scan sockets are
     * launched.
     */
    class TCPTimeout implements Runnable{
        @Override
        public void run() {
            try {
                // 3 s is the window for scan replies. After it, this thread disconnects the scan
                // sockets and merges what arrived, off the UI thread, since the merge asks missing
                // printers over UDP.
                Thread.sleep(3000);
                Log.e("time","up");
                setAllScanListAfterTCP();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
