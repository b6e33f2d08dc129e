/*
 * Walks the phone through putting a printer onto a Wi-Fi network and then binding that printer to
 * the user's account. It first lists nearby hotspots whose SSID contains the printer prefix and
 * sends the user to system Wi-Fi settings to join one. Once the phone has an address in the
 * hotspot subnet, it queries the device by UDP broadcast, and the reported device type decides
 * between handing off to PrinterWifiSetActivity and a TCP exchange with the hotspot gateway. That
 * exchange fetches the printer's list of networks, sends the info command and keeps the returned
 * name, then sends the chosen network and password. Worker threads and socket callbacks report
 * back only through MyHandler messages, which move the shared iStep between 0 and 1. After setup,
 * a wait thread watches for the phone to leave the hotspot before the bind request goes to the
 * server.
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
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.garsarel.Hibot_Canvas.Json.APToSTAJson;
import com.garsarel.Hibot_Canvas.Json.ApJson;
import com.garsarel.Hibot_Canvas.Json.CommandParams;
import com.garsarel.Hibot_Canvas.Json.IPInfoJson;
import com.garsarel.Hibot_Canvas.Json.PrinterMacJson;
import com.garsarel.Hibot_Canvas.Json.UserPrinterJson;
import com.garsarel.Hibot_Canvas.R;
import com.garsarel.Hibot_Canvas.adapter.wifiInfolistAdapter;
import com.garsarel.Hibot_Canvas.application.AppApplication;
import com.garsarel.Hibot_Canvas.application.Config;
import com.garsarel.Hibot_Canvas.bean.APBean;
import com.garsarel.Hibot_Canvas.bean.PrinterBean;
import com.garsarel.Hibot_Canvas.socket.SocketIO;
import com.garsarel.Hibot_Canvas.socket.TCPSocketCallback;
import com.garsarel.Hibot_Canvas.socket.TCPSocketConnect;
import com.garsarel.Hibot_Canvas.util.FastJsonTools;
import com.garsarel.Hibot_Canvas.util.HttpUtil;
import com.garsarel.Hibot_Canvas.util.NoDoubleClickListener;
import com.garsarel.Hibot_Canvas.widget.CustomDialog;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

/**
 * Screen state lives in fields shared by the main thread, the socket callbacks and four polling
 * thread classes; flags such as bGetData, bQueryDone and bSendMACCmd are written on one thread and
 * read on another.
 */
public class WifiSetActivity extends Activity {
    /**
     * Message codes that worker threads and socket callbacks post to MyHandler; each one is
     * handled by its own case of the handler's switch.
     */
    private static final int TYPE_Scan_Ap_Over = 1;
    private static final int TYPE_Connect_Error = 2;
    private static final int TYPE_Set_Ap_Over = 3;
    private static final int TYPE_Set_Ap_Error = 4;
    private static final int TYPE_Get_Mac_Over = 5;
    private static final int TYPE_Wait_ForNetWork_Error = 6;
    private static final int TYPE_Wait_ForNetWork_OK = 7;
    private static final int TYPE_QUERY_DONE = 8;
    private static final int TYPE_QUERY_FAIL = 9;
    /**
     * Printer passed in under the "printer" extra; when it is null the screen starts with a
     * phone-side scan for printer hotspots.
     */
    PrinterBean printer;
    //WifiInfo 要用
    public List<APBean> WifiInfoList = new ArrayList<APBean>();
    private WifiManager mWifiManager;
    private List<ScanResult> mScanResults;
    private ListView mMainListView = null;
    public wifiInfolistAdapter mMainlistAdapter = null;
    private Dialog progressDialog;
    /**
     * True whenever mReceiver is not registered; onDestroy reads it so that only a registered
     * receiver is unregistered, since unregistering an unknown receiver throws
     * IllegalArgumentException.
     */
    boolean bUnRegisterReceiver = true;
    RelativeLayout RelativeLayoutPartAll = null;
    RelativeLayout RelativeLayoutPartCenter = null;
    ImageView BgImageView = null;
    Bitmap bgBitmap = null;
    TextView WifiNameTextView = null;
    TextView WifiSetAfter = null;
    Button btnClose = null;
    String HibotName = "";
    String WifiName = "";
    /**
     * Buffer for the current TCP reply; it is cleared on each connect and grown chunk by chunk in
     * tcp_receive until the reply looks complete.
     */
    String strReceiveData = "";
    public TCPSocketConnect connect = null;
    /**
     * Asks the printer for the networks it can see; the reply is parsed as a JSON array of ApJson.
     */
    String strScanCMD = "{\"commandType\":101,\"commandParams\":{}}";
    /**
     * Holds a template until ShowAddTipDlg rebuilds it with the selected index and password; it is
     * written to the socket once the info reply has been handled.
     */
    String strAPtoSTACMD = "{\"commandType\":102,\"commandParams\":{}}";
    /**
     * Sent both by UDP broadcast in QueryUDPSocket, where the reply is read as IPInfoJson, and
     * over TCP before the network setting, where the reply's name is kept as the printer MAC.
     */
    String mstrCmd = "{\"commandType\":104,\"commandParams\":{}}";
    /**
     * False until the first reply after the info command has been handled; after that, the next
     * complete reply is taken as the answer to the network setting.
     */
    boolean bSendMACCmd = false;
    /**
     * 0 while the list shows printer hotspots found by the phone, and 1 once it shows networks
     * reported by the printer; it is set to 1 on TYPE_Scan_Ap_Over and back to 0 on
     * TYPE_Connect_Error.
     */
    int iStep = 0;
    /**
     * Index the printer reported for the chosen network; entries from the phone's own scan carry
     * -1.
     */
    int iSelectIndex = 0;
    MyHandler myHandler = null;
    Button btnRefresh = null;
    Dialog InfoInputDialog = null;
    TextView InfoText = null;
    EditText InfoEdit = null;
    Button btnInfoOK = null;
    Button btnInfoNO = null;
    RelativeLayout RelativeLayoutDlg = null;
    TextView progressDialogMsg = null;
    TextView TipInfo = null;
    /**
     * Debounce window in milliseconds: a second tap on the same row inside it is ignored.
     */
    long MaxTime = 1000;
    int lastID = -1;
    long lastClick;
    /**
     * Failed TCP connects since the last accepted row tap; InitTCPSocket retries until the count
     * reaches MaxTryTimes. TimeThread also scales its timeout from MaxTryTimes: (5 + 1) * 30 ticks
     * of 50 ms, about 9 seconds.
     */
    int iTryTimes = 0;
    int MaxTryTimes = 5;
    /**
     * Set by the refresh button in step 1, so the next connect asks for the network list again
     * instead of starting setup; it is cleared when that list arrives.
     */
    boolean bHitRefresh = false;
    UserPrinterJson userPrinterJson = null;
    /**
     * Name returned by the printer for the info command; AfterSetWifi matches it against the
     * user's printers, and Bindprinter posts it as printerName.
     */
    String strCurrrentPrinterMac = "";
    /**
     * Set by tcp_receive once a complete reply is in; TimeThreadForCmd polls it to decide whether
     * to report a timeout.
     */
    boolean bGetData = false;
    private AppApplication globalApp;
    /**
     * Broadcast with the bind result under "PrinterJsonInfo" once the server returns a non-zero
     * printer_id.
     */
    Intent intentForBinder = new Intent("com.lbkj.binder");
    private TCPSocketConnect queryConnect;
    /**
     * Set by the query socket's receive callback; TimeThreadForQuery stops polling once it is
     * true.
     */
    boolean bQueryDone = false;
    String strQueryCMD = "{\"commandType\":5,\"commandParams\":{}}";
    /**
     * UDP helper, used only for the broadcast query.
     */
    SocketIO socketIO = new SocketIO();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_set);
        mWifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        globalApp = (AppApplication) this.getApplication();
        globalApp.addActivity(this);
        // The handler is created here on the main thread, before any worker or socket callback can
        // post to it, so its messages run on the main looper.
        myHandler = new MyHandler(this);
        printer = (PrinterBean) getIntent().getSerializableExtra("printer");
        // InitControl builds the list and its adapter, and CreatProgressDialog creates the
        // progress text; ScanWifiBroadcast and its receiver use both, so the scan has to start
        // last.
        InitControl();
        CreatProgressDialog();
        ScanWifiBroadcast();
    }

    /**
     * Builds one progress dialog that every wait on this screen reuses, swapping the text through
     * progressDialogMsg before each show; back and outside taps do not close it, so only the code
     * dismisses it.
     */
    void CreatProgressDialog() {
        progressDialog = new Dialog(this, R.style.progress_dialog);
        progressDialog.setContentView(R.layout.progressdialog);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        progressDialogMsg = (TextView) progressDialog.findViewById(R.id.id_tv_loadingmsg);
        if (AppApplication.Fonttype != null)
            progressDialogMsg.setTypeface(AppApplication.Fonttype);
    }

    void InitControl() {
        // The password prompt is a separate full-screen dialog, built once and shown again for
        // each encrypted network.
        InfoInputDialog = new Dialog(this, R.style.Dialog_Fullscreen);
        InfoInputDialog.setContentView(R.layout.wifiinfo_input);
        InfoEdit = (EditText) InfoInputDialog.findViewById(R.id.InfoEdit);
        btnInfoOK = (Button) InfoInputDialog.findViewById(R.id.InfoOK);
        btnInfoNO = (Button) InfoInputDialog.findViewById(R.id.InfoNO);
        InfoText = (TextView) InfoInputDialog.findViewById(R.id.InfoText);
        RelativeLayoutDlg = (RelativeLayout) InfoInputDialog.findViewById(R.id.RelativeLayoutDlg);

        btnRefresh = (Button) findViewById(R.id.Refresh);
        btnRefresh.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // In step 0 the phone rescans for printer hotspots; in step 1 the printer is asked
                // again for its network list over a new TCP connection.
                if (iStep == 0) {
                    ScanWifiBroadcast();
                } else {
                    progressDialogMsg.setText(getString(R.string.doing_find_wifi_with_printer_1) + HibotName + getString(R.string.doing_find_wifi_with_printer_2));
                    bHitRefresh = true;
                    InitTCPSocket();
                }
            }
        });
        btnInfoOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strIp = getIPAddress(WifiSetActivity.this);
                // The password is accepted only while the phone is joined to the chosen printer
                // hotspot, meaning its SSID contains HibotName and its address is in the hotspot
                // subnet; otherwise a toast asks the user to join it.
                if (GetWifiSSID().contains(HibotName) && strIp.contains(Config.HotspotSubnet)) {
                    String strContent = InfoEdit.getText().toString();
                    ShowAddTipDlg(strContent);
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.ask_link_wifi2printer_1) + HibotName + getString(R.string.ask_link_wifi2printer_2), Toast.LENGTH_SHORT).show();
                }
            }
        });
        btnInfoNO.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InfoInputDialog.dismiss();
            }
        });
        WifiNameTextView = (TextView) findViewById(R.id.WifiName);
        WifiSetAfter = (TextView) findViewById(R.id.WifiSetAfter);
        // The completion text stays hidden until AfterSetWifi swaps it in for the list.
        WifiSetAfter.setVisibility(View.GONE);
        TipInfo = (TextView) findViewById(R.id.TipInfo);
        if (AppApplication.Fonttype != null) {
            btnInfoOK.setTypeface(AppApplication.Fonttype);
            btnInfoNO.setTypeface(AppApplication.Fonttype);
            InfoEdit.setTypeface(AppApplication.Fonttype);
            InfoText.setTypeface(AppApplication.Fonttype);
            TipInfo.setTypeface(AppApplication.Fonttype);
            WifiNameTextView.setTypeface(AppApplication.Fonttype);
            WifiSetAfter.setTypeface(AppApplication.Fonttype);
        }
        SetTipText();
        btnClose = (Button) findViewById(R.id.Close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        RelativeLayoutPartAll = (RelativeLayout) findViewById(R.id.RelativeLayoutPartAll);
        RelativeLayoutPartCenter = (RelativeLayout) findViewById(R.id.RelativeLayoutPartCenter);
        BgImageView = (ImageView) findViewById(R.id.BgImage);
        // The bitmap is kept in bgBitmap so that onDestroy can recycle it.
        bgBitmap = globalApp.readBitMap(this, R.drawable.other_window_bg);
        BgImageView.setImageBitmap(bgBitmap);
        // Must run after the views above are found, because it resizes them and creates the list
        // adapter.
        SetItemSizeAndPos();
    }

    void SetItemSizeAndPos() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int ScreenWidth = dm.widthPixels;
        int ScreenHeight = dm.heightPixels;
        int mScreenWidth = 0;
        int mScreenHeight = 0;
        // The longer side is always treated as the width, so the dialog gets the same size in
        // either orientation.
        if (ScreenWidth > ScreenHeight) {
            mScreenWidth = ScreenWidth;
            mScreenHeight = ScreenHeight;
        } else {
            mScreenWidth = ScreenHeight;
            mScreenHeight = ScreenWidth;
        }
        float fRatioWindowBgW2ScreenBgW;
        fRatioWindowBgW2ScreenBgW = 0.78f;
        float ratio = ((float) mScreenWidth) / ((float) mScreenHeight);
        // Example: on a 1920x1080 screen the ratio is 1.78, which is above 0.7, so the factor is
        // 0.5 and the dialog is 960 wide; its height is 960 * fDlgBgH2W, rounded by adding 0.5
        // before the cast.
        if (ratio > 0.7)
            fRatioWindowBgW2ScreenBgW = 0.5f;
        RelativeLayout.LayoutParams laParams = (RelativeLayout.LayoutParams) RelativeLayoutPartAll.getLayoutParams();
        laParams.width = (int) (mScreenWidth * fRatioWindowBgW2ScreenBgW);
        laParams.height = (int) (laParams.width * globalApp.fDlgBgH2W + 0.5);
        RelativeLayoutPartAll.setLayoutParams(laParams);
        btnClose = (Button) findViewById(R.id.Close);
        RelativeLayout.LayoutParams btParams_close = (RelativeLayout.LayoutParams) btnClose.getLayoutParams();
        btParams_close.width = (int) (laParams.width / globalApp.fCloseImageW2DlgBgImage);
        btParams_close.height = (int) (laParams.height / globalApp.fCloseImageH2DlgBgImage);
        btParams_close.rightMargin = 0;
        btParams_close.topMargin = 0;
        btnClose.setLayoutParams(btParams_close);
        RelativeLayout.LayoutParams laParams_PartCenter = (RelativeLayout.LayoutParams) RelativeLayoutPartCenter.getLayoutParams();
        laParams_PartCenter.width = (int) (laParams.width / globalApp.fCenterPartW2DlgBgImage);
        laParams_PartCenter.bottomMargin = (int) (laParams.height / globalApp.fCenterPartbottom);
        RelativeLayoutPartCenter.setLayoutParams(laParams_PartCenter);
        // Each row is given a quarter of the centre part's width, and that value goes to the
        // adapter as the item height.
        int itemH = laParams_PartCenter.width / 4;
        mMainListView = (ListView) findViewById(R.id.wifiInfoList);
        mMainlistAdapter = new wifiInfolistAdapter(this, WifiInfoList, itemH);
        mMainListView.setAdapter(mMainlistAdapter);
        mMainListView.setVerticalScrollBarEnabled(true);
        mMainListView.setOnItemClickListener(new MyOnItemClickListener());
    }

    /**
     * getSSID may wrap the name in double quotes, which is why callers compare with contains and
     * not equals.
     */
    public String GetWifiSSID() {
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        return wifiInfo.getSSID();
    }

    /**
     * Networks with a non-empty encryption field ask for a password first; open networks go
     * straight to the confirmation with an empty password.
     */
    private void handleWifiSelected(APBean wifi) {
        if (wifi.getEncryption().length() > 0) {
            WifiName = wifi.getSSID();
            InfoText.setText(getString(R.string.input_wifi_choose) + WifiName);
            InfoEdit.setHint(getString(R.string.input_wifi_psw));
            InfoEdit.setSelection(InfoEdit.getText().length());
            InfoInputDialog.show();
        } else {
            WifiName = wifi.getSSID();
            ShowAddTipDlg("");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the return from the system Wi-Fi settings opened in step 0; TimeThread
        // then polls until the phone is on the hotspot.
        if (requestCode == 1) {
            progressDialogMsg.setText("正在获取［" + HibotName + "］信息......");
            progressDialog.show();
            // Old connections are dropped so that TimeThread's check of connect and the new query
            // both start with no link open.
            if (connect != null && connect.isConnect) {
                connect.disconnect();
                connect = null;
            }
            if (queryConnect != null && queryConnect.isConnect) {
                queryConnect.disconnect();
                queryConnect = null;
            }
            TimeThread timeThread = new TimeThread();
            timeThread.start();
        }
    }

    void SetTipText() {
        // The header and hint follow iStep; any other value leaves the current text in place.
        if (iStep == 0) {
            WifiNameTextView.setText(getString(R.string.title_choose_printer));
            TipInfo.setText(getString(R.string.mention_choose_printer));
        } else if (iStep == 1) {
            WifiNameTextView.setText(getString(R.string.title_choose_wifi));
            TipInfo.setText(getString(R.string.metion_choose_wifi));
        }
    }

    /**
     * Confirmation before the network settings are sent. On OK it resets bSendMACCmd so that the
     * next TCP exchange starts with the info command, stores the command text, and connects.
     */
    void ShowAddTipDlg(final String psw) {
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage(getString(R.string.setwifi_1) + HibotName + getString(R.string.setwifi_2) + WifiName + getString(R.string.setwifi_3) + psw + "]?");
        builder.setTitle(getString(R.string.dialog_title));
        builder.setPositiveButton(getString(R.string.action_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                bSendMACCmd = false;
                APToSTAJson APToSTAJson = new APToSTAJson();
                CommandParams mCommandParams = new CommandParams();
                mCommandParams.index = iSelectIndex;
                APToSTAJson.commandParams = mCommandParams;
                APToSTAJson.commandType = 102;

                String index = String.valueOf(iSelectIndex);
                // escape the password so it stays a valid JSON string
                String password = psw.replace("\\", "\\\\").replace("\"", "\\\"");

                /*
                {"commandParams": {
                "index": 0,
                "password": ""
                },
                "commandType": 102
                }
				*/
                mCommandParams.password = psw;
                Log.e("", "" + iSelectIndex);
                strAPtoSTACMD = FastJsonTools.createJsonString(APToSTAJson);
                // The command is built by concatenation using the escaped password, so a password
                // a"b appears as a\"b inside the quotes; the index is written as a bare number.
                strAPtoSTACMD = "{\"commandParams\":{\"index\": " + index + ",\"password\":\"" + password + "\"},\"commandType\":102}";
                if (Config.isDebug) {
                    if (strAPtoSTACMD != null) {
                        Log.e("CMD", "APtoSTA index " + index);
                    } else {
                        Toast.makeText(WifiSetActivity.this, "CMD NULL", Toast.LENGTH_LONG).show();
                    }
                }
                // When iStep is 1 and bHitRefresh is false, tcp_connected sends the info command
                // first, and the network command follows after its reply.
                InitTCPSocket();
            }
        });
        builder.setNegativeButton(getString(R.string.action_cancel_1),
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    private void handleQueryDone(IPInfoJson json) {
        // A deviceType under 300 keeps setup on this screen, connecting over TCP while iStep is
        // still 0 to fetch the printer's networks. Any other type is passed to
        // PrinterWifiSetActivity as a PrinterBean built from the query reply, and this screen
        // closes.
        if (300 > json.deviceType) {
            progressDialogMsg.setText("正在扫描［" + HibotName + "］周围的热点");
            progressDialog.show();
            InitTCPSocket();
        } else {
            PrinterBean printerBean = new PrinterBean();
            printerBean.setSSID(json.SSID);
            printerBean.setLocalOnline(json.online);
            printerBean.setName(json.name);
            printerBean.setIP(json.IPAddr);
            printerBean.setCurrentTemperature(json.currentTemperature);
            printerBean.setPrintProgress(json.printProgress);
            printerBean.setStatus(json.statusCode);
            printerBean.setDeviceType(json.deviceType);
            // The nickname is the prefix plus the last six characters of the reported name; for
            // example, a name ending in 112233 yields the prefix followed by 112233.
            printerBean.setNickName("HiiBot_" + json.name.substring(json.name.length() - 6, json.name.length()));
            Intent intent = new Intent(this, PrinterWifiSetActivity.class);
            intent.putExtra("printer", printerBean);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Switches to the done view. Binding starts only when the printer MAC is known and none of the
     * user's printers already has a name containing it.
     */
    void AfterSetWifi() {
        WifiNameTextView.setVisibility(View.GONE);
        mMainListView.setVisibility(View.GONE);
        btnRefresh.setVisibility(View.GONE);
        TipInfo.setVisibility(View.GONE);
        WifiSetAfter.setVisibility(View.VISIBLE);
        WifiSetAfter.setText(getString(R.string.finish_wifiset_1) + HibotName + getString(R.string.finish_wifiset_2) + WifiName + getString(R.string.finish_wifiset_3));
        boolean bHasInclude = false;
        // The user's printer list comes from the application object; an empty list leaves
        // bHasInclude false.
        int L1 = globalApp.getUserPrinterJsonList().size();
        for (int i = 0; i < L1; i++) {
            String PName = globalApp.getUserPrinterJsonList().get(i).name;
            if (PName != null) {
                if (PName.indexOf(strCurrrentPrinterMac) != -1) {
                    bHasInclude = true;
                    break;
                }
            }
        }
        // not yet bound: wait for the phone to leave the printer's hotspot, then bind
        if (bHasInclude == false && strCurrrentPrinterMac.length() > 0) {
            progressDialogMsg.setText(getString(R.string.doing_bind));
            progressDialog.show();
            NetWaitThread netWaitThread = new NetWaitThread();
            netWaitThread.start();
        }
    }

    /**
     * DhcpInfo.ipAddress is an int whose low byte holds the first octet, and
     * Formatter.formatIpAddress turns it into dotted text; callers only test that text for the
     * hotspot subnet prefix.
     */
    public String getIPAddress(Context ctx) {
        WifiManager wifi_service = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifi_service.getDhcpInfo();
        return Formatter.formatIpAddress(dhcpInfo.ipAddress);
    }

    /**
     * Called from TimeThread, so the blocking receive happens off the main thread; the result
     * returns to the main thread through handleQuery's message.
     */
    private void QueryUDPSocket() {
        // An address ending in .255 is the broadcast address of the hotspot subnet, so any device
        // on that subnet can answer.
        String boardIP = Config.HotspotSubnet + ".255";
        socketIO.Send(boardIP, mstrCmd);
        List<IPInfoJson> ipInfoJsonList = socketIO.recvForIPList();
        // Only the first reply from the broadcast is used; with none, the query has failed.
        IPInfoJson json = ipInfoJsonList.isEmpty() ? null : ipInfoJsonList.get(0);
        handleQuery(json);
    }

    private void QueryTCPSocket() {
        if (queryConnect != null && queryConnect.isConnect) {
            queryConnect.disconnect();
            queryConnect = null;
        }
        // A separate query link kept in queryConnect, so it never replaces the setup connection
        // held in connect.
        queryConnect = new TCPSocketConnect(new TCPSocketCallback() {
            @Override
            public void tcp_connected() {
                Log.e("dd", "send:" + strQueryCMD);
                queryConnect.write(strQueryCMD.getBytes());
                bQueryDone = false;
                TimeThreadForQuery timeThreadForQuery = new TimeThreadForQuery();
            }

            @Override
            public void tcp_receive(byte[] receiveData) {
                String strReceiveData = new String(receiveData);
                Log.e("rr", strReceiveData);
                bQueryDone = true;
                // The reply is parsed as a whole; a null result is reported by handleQuery as
                // TYPE_QUERY_FAIL.
                IPInfoJson json = FastJsonTools.createJsonBean(strReceiveData, IPInfoJson.class);
                handleQuery(json);
            }

            @Override
            public void tcp_disconnect() {
                queryConnect = null;
            }

            @Override
            public void tcp_connecterror() {
                Message msg = new Message();
                msg.what = TYPE_Connect_Error;
                myHandler.sendMessage(msg);
                queryConnect = null;
            }
        });
        queryConnect.setAddress(Config.HotspotSubnet + ".1", 6564);
        new Thread(queryConnect).start();
    }

    /**
     * Both query paths end here: null becomes TYPE_QUERY_FAIL, and a reply becomes TYPE_QUERY_DONE
     * carrying that reply, which leaves the next step to the main thread.
     */
    private void handleQuery(IPInfoJson json) {
        progressDialog.dismiss();
        Message msg = new Message();
        if (json == null) {
            msg.what = TYPE_QUERY_FAIL;
        } else {
            msg.what = TYPE_QUERY_DONE;
            msg.obj = json;
        }
        myHandler.sendMessage(msg);
    }


    /**
     * Opens the TCP link to the gateway of the hotspot subnet (.1, port 6564) on a new thread,
     * closing any open one first; the callbacks below drive the exchange.
     */
    public void InitTCPSocket() {
        if (connect != null && connect.isConnect) {
            connect.disconnect();
            connect = null;
        }
        connect = new TCPSocketConnect(new TCPSocketCallback() {
            @Override
            public void tcp_connected() {
                // Each new connection starts with an empty buffer, so leftovers from an earlier
                // reply are not parsed again.
                strReceiveData = "";
                // Step 0 and a refresh in step 1 both ask for the network list; otherwise the info
                // command starts the setup exchange. Every branch starts TimeThreadForCmd, so a
                // silent printer ends in an error message after about 5 seconds.
                if (iStep == 0) {
                    connect.write(strScanCMD.getBytes());
                    bGetData = false;
                    TimeThreadForCmd timeThreadForCmd = new TimeThreadForCmd();
                    timeThreadForCmd.start();
                } else {
                    if (bHitRefresh) {
                        connect.write(strScanCMD.getBytes());
                        Log.d("hibot", strScanCMD);
                        bGetData = false;
                        TimeThreadForCmd timeThreadForCmd = new TimeThreadForCmd();
                        timeThreadForCmd.start();
                    } else {
                        connect.write(mstrCmd.getBytes());
                        bGetData = false;
                        TimeThreadForCmd timeThreadForCmd = new TimeThreadForCmd();
                        timeThreadForCmd.start();
                    }
                }
            }

            @Override
            public void tcp_receive(byte[] receiveData) {
                strReceiveData += new String(receiveData);
                // A reply may arrive in several chunks; data is accumulated until a closing brace
                // appears, or for the list of networks (a JSON array) until the array is complete.
                if (strReceiveData.startsWith("[") ? JSON.isValidArray(strReceiveData) : strReceiveData.contains("}")) {
                    bGetData = true;
                    // Each ApJson becomes one APBean that keeps the printer's own index, which is
                    // later sent back to name the network to join; if parsing yields null, the
                    // list is empty.
                    if (iStep == 0) {
                        List<APBean> apList = new ArrayList<APBean>(); // put in WifiInfoList on the UI thread
                        List<ApJson> ApJsonList;
                        ApJsonList = FastJsonTools.createJsonToListBean(strReceiveData, ApJson.class);
                        if (ApJsonList != null) {
                            int size = ApJsonList.size();
                            for (int i = 0; i < size; i++) {
                                APBean aPBean = new APBean();
                                aPBean.setIndex(ApJsonList.get(i).index);
                                aPBean.setSSID(ApJsonList.get(i).SSID);
                                aPBean.setLevel(ApJsonList.get(i).signal);
                                aPBean.setEncryption(ApJsonList.get(i).encryption);
                                apList.add(aPBean);
                            }
                        }
                        Message msg = new Message();
                        msg.what = TYPE_Scan_Ap_Over;
                        msg.obj = apList;
                        myHandler.sendMessage(msg);
                    } else {
                        if (bHitRefresh) {
                            List<APBean> apList = new ArrayList<APBean>(); // put in WifiInfoList on the UI thread
                            List<ApJson> ApJsonList;
                            ApJsonList = FastJsonTools.createJsonToListBean(strReceiveData, ApJson.class);
                            if (ApJsonList != null) {
                                int size = ApJsonList.size();
                                for (int i = 0; i < size; i++) {
                                    APBean aPBean = new APBean();
                                    aPBean.setIndex(ApJsonList.get(i).index);
                                    aPBean.setSSID(ApJsonList.get(i).SSID);
                                    aPBean.setLevel(ApJsonList.get(i).signal);
                                    aPBean.setEncryption(ApJsonList.get(i).encryption);
                                    apList.add(aPBean);
                                }
                            }
                            Message msg = new Message();
                            msg.what = TYPE_Scan_Ap_Over;
                            msg.obj = apList;
                            myHandler.sendMessage(msg);
                        } else {
                            // In the setup exchange, the first complete reply answers the info
                            // command, and its name is kept as the printer MAC; TYPE_Get_Mac_Over
                            // then makes the handler send the network command, and the next
                            // complete reply ends with TYPE_Set_Ap_Over.
                            if (bSendMACCmd == true) {
                                Message msg = new Message();
                                msg.what = TYPE_Set_Ap_Over;
                                myHandler.sendMessage(msg);
                            } else {
                                PrinterMacJson printerMacJson = FastJsonTools.createJsonBean(strReceiveData, PrinterMacJson.class);
                                if (printerMacJson != null) {
                                    strCurrrentPrinterMac = printerMacJson.name;
                                }
                                Message msg = new Message();
                                msg.what = TYPE_Get_Mac_Over;
                                myHandler.sendMessage(msg);
                                bSendMACCmd = true;
                            }
                        }
                    }
                    Log.d("hibot", strReceiveData);
                }
            }

            @Override
            public void tcp_disconnect() {
                connect = null;
            }

            @Override
            public void tcp_connecterror() {
                // Only after MaxTryTimes failures is an error reported; until then each failure
                // is counted and the connection is tried again.
                connect = null;
                if (++iTryTimes >= MaxTryTimes) {
                    Message msg = new Message();
                    msg.what = TYPE_Connect_Error;
                    myHandler.sendMessage(msg);
                } else {
                    InitTCPSocket();
                }
            }
        });
        // Same gateway address and port as the query link.
        connect.setAddress(Config.HotspotSubnet + ".1", 6564);
        new Thread(connect).start();
    }

    /**
     * Reached when scan results come back null: the receiver is unregistered, and a fresh scan
     * registers it again and shows the progress dialog.
     */
    private void ScanError() {
        Toast.makeText(this, getString(R.string.fail_scan), Toast.LENGTH_LONG).show();
        unregisterReceiver(mReceiver);
        bUnRegisterReceiver = true;
        progressDialog.dismiss();
        ScanWifiBroadcast();
    }

    void ScanWifiBroadcast() {
        // Only the case without a passed-in printer starts a scan; results arrive in mReceiver,
        // which unregisters itself after one batch.
        if (printer == null) {
            // Register Broadcast Receiver
            IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            registerReceiver(mReceiver, filter);
            mWifiManager.startScan();
            bUnRegisterReceiver = false;
            progressDialogMsg.setText(getString(R.string.doing_find_printer_unset));
            progressDialog.show();
        } else {
            String printerMac = printer.getName();
            // The expected hotspot name is the prefix plus the last six characters of the printer
            // name; for example, a name ending in AABBCC gives the prefix followed by AABBCC.
            String printerSSID = "HiiBot_" + printerMac.substring(printerMac.length() - 6, printerMac.length());
            Log.e("wifi", "printer:" + printerSSID + " wifi:" + GetWifiSSID());
            if (GetWifiSSID().contains(printerSSID)) {
            }

        }
    }

    /**
     * Merges the phone's scan into WifiInfoList: entries whose SSID is gone are removed, and new
     * SSIDs containing the printer prefix are appended with index -1, so surviving entries keep
     * their order across rescans.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                mScanResults = mWifiManager.getScanResults();
                if (mScanResults != null) {
                    int size = mScanResults.size();
                    boolean isfind = false;
                    //清理旧的列表内容
                    for (int j = 0; j < WifiInfoList.size(); j++) {
                        for (int i = 0; i < size; i++) {
                            if (WifiInfoList.get(j).getSSID().equals(mScanResults.get(i).SSID)) {
                                isfind = true;
                            }
                        }
                        if (!isfind) {
                            // After a removal the next entry moves into slot j, so j steps back to
                            // check it. With [A, B, C] and only C in the scan, A is removed, j
                            // returns to 0, B is removed, and [C] is left.
                            WifiInfoList.remove(j);
                            j--;
                        }
                        isfind = false;
                    }
                    // The list is now a subset of the scan, so this second pass only adds SSIDs
                    // that are new.
                    isfind = false;
                    for (int i = 0; i < size; i++) {
                        Log.e("mscan", mScanResults.get(i).SSID);
                        for (int j = 0; j < WifiInfoList.size(); j++) {
                            if (WifiInfoList.get(j).getSSID().equals(mScanResults.get(i).SSID)) {
                                isfind = true;
                            }
                            Log.e("WifiInfoList.get(j)", WifiInfoList.get(j).getSSID());
                            Log.e("isfind", isfind + "");
                        }
                        if (!isfind) {
                            if (mScanResults.get(i).SSID.contains("HiiBot")) {
                                APBean aPBean = new APBean();
                                aPBean.setIndex(-1);//index默认是-1
                                aPBean.setSSID(mScanResults.get(i).SSID);
                                WifiInfoList.add(aPBean);
                            }
                        }
                        isfind = false;
                    }
                    // Each registration handles one batch of results; a refresh or ScanError
                    // registers the receiver again.
                    unregisterReceiver(mReceiver);
                    bUnRegisterReceiver = true;
                    progressDialog.dismiss();
                    mMainlistAdapter.notifyDataSetChanged();
                } else {
                    ScanError();
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Closes the TCP link, recycles the background bitmap, unregisters the scan receiver only
        // if it is still registered, and removes this screen from the application's list.
        if (connect != null && connect.isConnect) {
            connect.disconnect();
            connect = null;
        }
        if (!bgBitmap.isRecycled()) {
            bgBitmap.recycle();
            System.gc();
        }
        if (bgBitmap != null && !bgBitmap.isRecycled()) {    //回收位图
            bgBitmap.recycle();
            System.gc(); //系统自动回收
        }
        if (!bUnRegisterReceiver) {
            unregisterReceiver(mReceiver);
        }
        globalApp.removeActivity(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    class MyOnItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
            // A tap counts if it is on a different row or comes more than MaxTime ms after the
            // last accepted tap; two taps on the same row 500 ms apart count once. Each accepted
            // tap resets iTryTimes, so InitTCPSocket gets a full set of retries.
            if ((System.currentTimeMillis() - lastClick > MaxTime) || (lastID != position)) {
                lastClick = System.currentTimeMillis();
                lastID = position;
                iTryTimes = 0;
                iSelectIndex = WifiInfoList.get(position).getIndex();
                if (iStep == 0) {
                    HibotName = WifiInfoList.get(position).getSSID();
                    // In step 0 the user joins the hotspot in system settings, and
                    // onActivityResult with code 1 resumes the flow.
                    startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 1);
                } else {
                    handleWifiSelected(WifiInfoList.get(position));
                }
            }
        }

    }

    /**
     * Polls every 50 ms and checks the connection every 30 ticks (1.5 s); once the phone is on the
     * HibotName hotspot, it runs the UDP query and stops. After (MaxTryTimes + 1) * 30 = 180
     * ticks, about 9 s, it reports TYPE_Connect_Error.
     */
    class TimeThread extends Thread {
        int subTime = 0;
        boolean isRun = true;

        @Override
        public void run() {
            while (true) {
                if (isRun == false)
                    break;
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    subTime++;
                    if (subTime % 30 == 0) {
                        String strIp = getIPAddress(WifiSetActivity.this);
                        if (GetWifiSSID().contains(HibotName) && strIp.contains(Config.HotspotSubnet)) {
                            // An open TCP link means the exchange is already under way, so polling
                            // stops without a second query.
                            if (connect != null && connect.isConnect)
                                break;
                            QueryUDPSocket();
                            isRun = false;
                        }
                    }
                    if (subTime > ((MaxTryTimes + 1) * 30)) {
                        Message msg = new Message();
                        msg.what = TYPE_Connect_Error;
                        myHandler.sendMessage(msg);
                        break;
                    }
                }
            }
        }

    }

    /**
     * Watchdog for one TCP command that checks bGetData every 100 ms. After 50 ticks, about 5 s,
     * it reports TYPE_Connect_Error for a list request or TYPE_Set_Ap_Error for the setup
     * exchange.
     */
    class TimeThreadForCmd extends Thread {
        int subTime = 0;

        @Override
        public void run() {
            while (true) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    if (bGetData == true)
                        break;
                    if (subTime >= 50) {
                        if (iStep == 0) {
                            Message msg = new Message();
                            msg.what = TYPE_Connect_Error;
                            myHandler.sendMessage(msg);
                        } else {
                            if (bHitRefresh) {
                                Message msg = new Message();
                                msg.what = TYPE_Connect_Error;
                                myHandler.sendMessage(msg);
                            } else {
                                Message msg = new Message();
                                msg.what = TYPE_Set_Ap_Error;
                                myHandler.sendMessage(msg);
                            }
                        }
                        break;
                    }
                    subTime++;
                }
            }
        }

    }

    /**
     * Same pattern for the query: 100 ticks of 100 ms, about 10 s, ending in TYPE_QUERY_FAIL
     * unless bQueryDone was set first.
     */
    class TimeThreadForQuery extends Thread {
        int subTime = 0;

        @Override
        public void run() {
            while (true) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    if (bQueryDone == true)
                        break;
                    if (subTime >= 100) {
                        Message msg = new Message();
                        msg.what = TYPE_QUERY_FAIL;
                        myHandler.sendMessage(msg);
                        break;
                    }
                    subTime++;
                }
            }
        }

    }

    /**
     * Checks every 30 ticks of 100 ms (3 s) whether the phone's SSID no longer contains the
     * printer prefix, and if so asks for the bind. After 1200 ticks, about 120 s, it reports
     * TYPE_Wait_ForNetWork_Error.
     */
    class NetWaitThread extends Thread {
        int subTime = 0;

        @Override
        public void run() {
            while (true) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    subTime++;
                    if (subTime % 30 == 0) {
                        if (!GetWifiSSID().contains("HiiBot")) {
                            Message msg = new Message();
                            msg.what = TYPE_Wait_ForNetWork_OK;
                            myHandler.sendMessage(msg);
                            break;
                        }
                    }
                    if (subTime > (120 * 10)) {
                        Message msg = new Message();
                        msg.what = TYPE_Wait_ForNetWork_Error;
                        myHandler.sendMessage(msg);
                        break;
                    }
                }
            }
        }

    }

    /**
     * The handler holds the activity weakly so that delayed messages from worker threads do not
     * keep it alive. A message that comes once the activity is gone or destroyed is dropped.
     */
    static class MyHandler extends Handler {
        WeakReference<WifiSetActivity> mActivity;

        MyHandler(WifiSetActivity activity) {
            mActivity = new WeakReference<WifiSetActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            WifiSetActivity theActivity = mActivity.get();
            if (theActivity == null || theActivity.isDestroyed())
                return;
            switch (msg.what) {
                case TYPE_Scan_Ap_Over:
                    theActivity.progressDialog.dismiss();
                    theActivity.WifiInfoList.clear();
                    // The list built on the socket thread replaces the contents here on the main
                    // thread; iLabelType 1 and iStep 1 then switch the screen to the printer's
                    // networks.
                    theActivity.WifiInfoList.addAll((List<APBean>) msg.obj);
                    theActivity.mMainlistAdapter.iLabelType = 1;
                    theActivity.mMainlistAdapter.notifyDataSetChanged();
                    theActivity.iStep = 1;
                    theActivity.SetTipText();
                    theActivity.bHitRefresh = false;
                    break;
                case TYPE_Connect_Error:
                    theActivity.progressDialog.dismiss();
                    Toast.makeText(theActivity, theActivity.getString(R.string.wrong_not_link2printer), Toast.LENGTH_SHORT).show();
                    theActivity.mMainlistAdapter.notifyDataSetChanged();
                    // Any connect failure returns to step 0, so the next refresh rescans printer
                    // hotspots from the phone.
                    theActivity.iStep = 0;
                    break;
                case TYPE_Set_Ap_Over:
                    theActivity.InfoInputDialog.dismiss();
                    theActivity.AfterSetWifi();
                    break;
                case TYPE_Set_Ap_Error:
                    Toast.makeText(theActivity, theActivity.getString(R.string.fali_wifi_set), Toast.LENGTH_SHORT).show();
                    break;
                case TYPE_Get_Mac_Over:
                    if (theActivity.strCurrrentPrinterMac != null) {
                        Log.d("hibot", theActivity.strCurrrentPrinterMac);
                    }
                    // Second half of the setup exchange: the network command goes out on the same
                    // connection, and its reply triggers TYPE_Set_Ap_Over.
                    theActivity.connect.write(theActivity.strAPtoSTACMD.getBytes());
                    break;
                case TYPE_Wait_ForNetWork_OK:
                    theActivity.Bindprinter();
                    break;
                case TYPE_Wait_ForNetWork_Error:
                    theActivity.progressDialog.dismiss();
                    // Offers to retry the network wait and the bind.
                    theActivity.ShowAddTipDlg();
                    break;
                case TYPE_QUERY_DONE:
                    theActivity.handleQueryDone((IPInfoJson) msg.obj);
                    break;
                case TYPE_QUERY_FAIL:
                    theActivity.progressDialog.dismiss();
                    Toast.makeText(theActivity, "获取孩宝信息失败，请稍后重试", Toast.LENGTH_SHORT).show();
                    break;
            }
            super.handleMessage(msg);
        }
    }

    ;

    /**
     * Posts the user index and printer MAC to the bind endpoint. onSuccess only parses the reply;
     * onFinish runs after success or failure and checks userPrinterJson, which only onSuccess
     * sets.
     */
    void Bindprinter() {
        String urlString = this.globalApp.getBaseUrl() + "user/linkprinter/bind/";
        RequestParams params = new RequestParams();
        params.put("userId", globalApp.getUserJson().index);
        params.put("printerName", strCurrrentPrinterMac);
        HttpUtil.post(this, urlString, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    userPrinterJson = FastJsonTools.createJsonBean(new String(responseBody, "UTF-8"), UserPrinterJson.class);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFinish() {
                progressDialog.dismiss();
                if (userPrinterJson != null) {
                    // A printer_id of 0 is treated as a failed bind and leads to the retry dialog.
                    if (userPrinterJson.printer_id != 0) {
                        Toast.makeText(getApplicationContext(), getString(R.string.finish_bind), Toast.LENGTH_SHORT).show();
                        intentForBinder.putExtra("PrinterJsonInfo", userPrinterJson);
                        sendBroadcast(intentForBinder);
                    } else {
                        ShowAddTipDlg();
                    }
                } else
                    ShowAddTipDlg();
                super.onFinish();
            }
        });
    }

    /**
     * Retry dialog after a failed bind or a timed-out network wait. The positive button only
     * closes it; the negative one restarts NetWaitThread, which leads back to Bindprinter once the
     * phone is off the hotspot.
     */
    void ShowAddTipDlg() {
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setCancelable(false);
        int L = strCurrrentPrinterMac.length();
        String newName = "";
        // The short name appears only when the MAC is longer than six characters; a 12-character
        // MAC gives its last six after the prefix, and otherwise the message has no name.
        if (L > 6)
            newName = "Hiibot_" + strCurrrentPrinterMac.substring(L - 6, L);
        builder.setMessage(getString(R.string.fail_bind_ask_retry_1) + newName + getString(R.string.fail_bind_ask_retry_2));
        builder.setTitle(getString(R.string.dialog_title));
        builder.setPositiveButton(getString(R.string.action_cancel_1), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(getString(R.string.action_retry), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                progressDialogMsg.setText(getString(R.string.doing_bind));
                progressDialog.show();
                NetWaitThread netWaitThread = new NetWaitThread();
                netWaitThread.start();
            }
        });

        builder.create().show();
    }
};
