/*
 * Lets the user manage a printer's Wi-Fi while the phone is joined to that printer's own hotspot.
 * The user can scan the networks the printer sees, move the printer onto one of them, forget the
 * saved password of its current network, or set a new hotspot password. Each action sends one JSON
 * command over a new TCP connection to the hotspot's gateway address. The reply is parsed on the
 * socket thread and turned into a message that MyHandler acts on in the UI thread. A watcher
 * thread started per command ends the wait on the first data, on loss of the hotspot, or on
 * timeout. Dialog state (inputType, selectAP) is set before a dialog opens, and its buttons read
 * that state later.
 */
package com.garsarel.Hibot_Canvas.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garsarel.Hibot_Canvas.Json.ApJson;
import com.garsarel.Hibot_Canvas.application.Config;
import com.garsarel.Hibot_Canvas.Json.ResponseJson;
import com.garsarel.Hibot_Canvas.R;
import com.garsarel.Hibot_Canvas.adapter.NewPrinterWifiAdapter;
import com.garsarel.Hibot_Canvas.application.AppApplication;
import com.garsarel.Hibot_Canvas.bean.APBean;
import com.garsarel.Hibot_Canvas.bean.PrinterBean;
import com.garsarel.Hibot_Canvas.socket.TCPSocketCallback;
import com.garsarel.Hibot_Canvas.socket.TCPSocketConnect;
import com.garsarel.Hibot_Canvas.util.FastJsonTools;
import com.garsarel.Hibot_Canvas.widget.CustomDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PrinterWifiSetActivity extends Activity {

    /**
     * Request tags passed to initTcpSocket. The callback switches on them to pick the parser for
     * the reply text.
     */
    private static final int TCP_SCAN = 201;
    private static final int TCP_PRINTER_PSW = 202;
    private static final int TCP_WIFI_PSW = 203;
    private static final int TCP_FORGET = 204;
    /**
     * Message codes posted to MyHandler from the socket callback and watcher threads, so that
     * every resulting UI change runs on the main thread.
     */
    private static final int TYPE_Connect_Error = 1;
    private static final int TYPE_Scan_Ap_Over = 2;
    private static final int TYPE_WIFI_SWITCH_DONE = 3;
    private static final int TYPE_WIFI_SWITCH_FAIL = 4;
    private static final int TYPE_SET_PRINTER_PSW_DONE = 5;
    private static final int TYPE_SET_PRINTER_PSW_FAIL = 6;
    private static final int TYPE_FORGET_DONE = 7;
    private static final int TYPE_WIFI_CHANGE = 8;

    ImageView iv_bg;
    Bitmap bmp_bg = null;

    ImageView iv_wifi_labal;
    ImageView iv_psw_labal;
    ImageView iv_psw_labal_unlock;
    TextView tv_printerName;
    TextView tv_wifiName;
    ListView lv_wifi;
    Button btn_close;
    Button btn_refresh;
    ImageButton btn_psw_setting;
    TextView tv_tips;

    RelativeLayout rv_all; // 窗口布局
    RelativeLayout rv_content; // 内容区布局
    RelativeLayout rv_wifi;

    AppApplication globalApp;

    MyHandler myHandler;

    NewPrinterWifiAdapter lv_adapter;



    TCPSocketConnect connect;

    /**
     * Set by tcp_receive on the socket thread and polled by TimeThreadForCmd. It is reset in
     * tcp_connected for each new command.
     */
    private boolean bGetData;

    /**
     * Holds the networks from the last scan, with any name containing the printer hotspot prefix
     * already filtered out. It is only modified in MyHandler on the UI thread.
     */
    public List<APBean> list_wifi = new ArrayList<APBean>(); //wifi列表

    Dialog progressDialog;
    TextView progressDialogMsg;

    private String printerWifiName;

    Dialog InfoInputDialog = null;
    TextView InfoText = null;
    EditText InfoEdit = null;
    Button btnInfoOK = null;
    Button btnInfoNO = null;
    RelativeLayout RelativeLayoutDlg = null;

    private static final int INPUT_NEW_PRINTER_PSW = 100;
    private static final int INPUT_WIFI_PSW = 101;
    /**
     * Either INPUT_NEW_PRINTER_PSW or INPUT_WIFI_PSW. It is set just before InfoInputDialog is
     * shown and tells the OK button which command to build from the typed text.
     */
    private int inputType;

    /**
     * The scanned entry whose SSID equals the printer's saved SSID. It backs the rv_wifi row and
     * is the target of the forget command.
     */
    private APBean printerCurrentAP;
    /**
     * The list entry last tapped. sendeWifiPsw reads its index, encryption and saved flag when it
     * builds the switch command.
     */
    private APBean selectAP;

    PrinterBean mPrinter;

    /**
     * Scan request, command type 101 with empty params. Its reply is parsed as a JSON array of
     * access points by handleScanResult.
     */
    String strScanCMD = "{\"commandType\":101,\"commandParams\":{}}";

    /**
     * Accumulates every received chunk for the current command, because one reply may arrive split
     * over several tcp_receive calls.
     */
    private String recData = "";



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printer_wifi_set);
        globalApp = (AppApplication) getApplication();
        myHandler = new MyHandler(this);
        // initData runs first so that mPrinter and printerWifiName exist before any handler can
        // use them. The dialogs are built here so that onStart can show the progress dialog.
        initData();
        initView();
        initControl();
        createProgressDialog();
        createInputDialog();


    }

    @Override
    protected void onStart() {
        super.onStart();
        // A scan runs each time the screen becomes visible, but only while the phone's current
        // network name contains the printer's hotspot name.
        if(checkWifiConnect()) {
            progressDialogMsg.setText(getString(R.string.doing_find_wifi_with_printer_1) + mPrinter.getNickName() + getString(R.string.doing_find_wifi_with_printer_2));
            progressDialog.show();
            initTcpSocket(strScanCMD, TCP_SCAN);
        }else{
            Toast.makeText(this, "请将手机连接到孩宝热点［"+printerWifiName+"］", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        // Closes a connection that is still open so that its socket thread does not outlive the
        // screen.
        if(connect != null && connect.isConnect) {
            connect.disconnect();
            connect = null;
        }
        super.onDestroy();
    }

    private void initData(){
        //获取将要设置的打印机
        mPrinter=(PrinterBean) getIntent().getSerializableExtra("printer");
        if(mPrinter==null)//如果从上个页面传过来的打印机为空，直接返回。理论上不会移到这一步
        {
            Toast.makeText(globalApp, R.string.toast_error_printer_null, Toast.LENGTH_SHORT).show();
            finish();
        }

        String printerMac=mPrinter.getName();
        // The printer's name is taken as its MAC, and the hotspot name is the prefix plus its last
        // six characters. For example, a name ending in D3E4F5 gives the prefix followed by
        // D3E4F5. A name shorter than six characters makes substring throw.
        printerWifiName = "HiiBot_"+printerMac.substring(printerMac.length()-6, printerMac.length());
    }

    private void initView(){

        rv_all = (RelativeLayout) findViewById(R.id.rv_all);
        rv_content = (RelativeLayout) findViewById(R.id.rv_cotent);
        rv_wifi = (RelativeLayout)findViewById(R.id.rv_wifi);
        iv_bg = (ImageView) findViewById(R.id.iv_bg);

        iv_wifi_labal = (ImageView)findViewById(R.id.iv_wifi_labal);
        iv_psw_labal = (ImageView)findViewById(R.id.iv_psw_labal);
        iv_psw_labal_unlock = (ImageView)findViewById(R.id.iv_psw_labal_unlock);
        tv_wifiName = (TextView) findViewById(R.id.tv_name);
        tv_printerName = (TextView)findViewById(R.id.tv_printerName);
        lv_wifi = (ListView) findViewById(R.id.lv_wifi);
        btn_close = (Button) findViewById(R.id.btn_close);
        btn_refresh = (Button)findViewById(R.id.btn_refresh);
        btn_psw_setting = (ImageButton)findViewById(R.id.btn_psw_setting);
        tv_tips = (TextView)findViewById(R.id.tv_tips);

        if (AppApplication.Fonttype != null) {
            tv_printerName.setTypeface(AppApplication.Fonttype);
            tv_wifiName.setTypeface(AppApplication.Fonttype);
            tv_tips.setTypeface(AppApplication.Fonttype);
        }

        //TODO:待更新为与窗口一致的背景？
        iv_bg = (ImageView) findViewById(R.id.iv_bg);
        bmp_bg = globalApp.readBitMap(this, R.drawable.other_window_bg);
        iv_bg.setImageBitmap(bmp_bg);

        setItemSizeAndPos();
    }

    private void setItemSizeAndPos(){
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int ScreenWidth = dm.widthPixels;// 屏幕宽(像素，如：480px)
        int ScreenHeight = dm.heightPixels;// 屏幕高(像素，如：800p)
        int mScreenWidth;
        int mScreenHeight;

        // Orders the two sizes so that mScreenWidth is always the longer side, whatever the
        // current orientation.
        if(ScreenWidth>ScreenHeight){ //判断手机横向屏幕width>height、竖向width<height
            mScreenWidth=ScreenWidth;
            mScreenHeight=ScreenHeight;
        }else{
            mScreenWidth=ScreenHeight;
            mScreenHeight=ScreenWidth;
        }

        //计算出窗口宽和屏幕宽的比值
        float fRatioWindowBgW2ScreenBgW = 0.78f;
        // Since the longer side is divided by the shorter one, ratio is at least 1. The 0.7 test
        // therefore always passes, and the window is half the long side.
        float ratio = (float) mScreenWidth / (float) mScreenHeight;

        if (ratio > 0.7) {
            fRatioWindowBgW2ScreenBgW = 0.5f;
        }

        //通过比值设定窗口的大小
        RelativeLayout.LayoutParams laParams = (RelativeLayout.LayoutParams) rv_all
                .getLayoutParams();
        // For example, a 1920x1080 screen gives a width of 960. The height is 960 times fDlgBgH2W,
        // where adding 0.5 before the int cast rounds to the nearest pixel.
        laParams.width = (int) (mScreenWidth * fRatioWindowBgW2ScreenBgW);
        laParams.height = (int) (laParams.width * globalApp.fDlgBgH2W + 0.5);
        rv_all.setLayoutParams(laParams);

        //设置窗口上的Close按钮的位置和大小
        RelativeLayout.LayoutParams btParams_close = (RelativeLayout.LayoutParams) btn_close
                .getLayoutParams();
        // The close button is sized as a fraction of the dialog, using divisors kept on the
        // application object.
        btParams_close.width = (int) (laParams.width / globalApp.fCloseImageW2DlgBgImage);
        btParams_close.height = (int) (laParams.height / globalApp.fCloseImageH2DlgBgImage);
        btParams_close.rightMargin = 0;
        btParams_close.topMargin = 0;
        btn_close.setLayoutParams(btParams_close);

        //设置窗口上内容部分的位置和大小
        RelativeLayout.LayoutParams laParams_PartCenter = (RelativeLayout.LayoutParams) rv_content
                .getLayoutParams();
        // The content area width also drives the password button and the list rows below. For
        // example, a content width of 640 gives an 80 px square button and 160 px rows.
        laParams_PartCenter.width = (int) (laParams.width / globalApp.fCenterPartW2DlgBgImage);
        laParams_PartCenter.bottomMargin = (int) (laParams.height / globalApp.fCenterPartbottom);
        rv_content.setLayoutParams(laParams_PartCenter);

        //设置修改密码按钮的大小和位置
        RelativeLayout.LayoutParams laParams_btn = (RelativeLayout.LayoutParams)btn_psw_setting
                .getLayoutParams();
        laParams_btn.width = laParams_PartCenter.width/8;
        laParams_btn.height = laParams_btn.width;
        btn_psw_setting.setLayoutParams(laParams_btn);

        // The adapter is created here, after the sizes are known, because each row height is a
        // quarter of the content width.
        int itemH = laParams_PartCenter.width/4;
        lv_adapter = new NewPrinterWifiAdapter(PrinterWifiSetActivity.this,
                list_wifi,itemH);
        lv_wifi.setAdapter(lv_adapter);
        lv_wifi.setVerticalScrollBarEnabled(true);
    }

    private void initControl(){
        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btn_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkWifiConnect()) {
                    progressDialogMsg.setText(getString(R.string.doing_find_wifi_with_printer_1) + mPrinter.getNickName() + getString(R.string.doing_find_wifi_with_printer_2));
                    progressDialog.show();
                    initTcpSocket(strScanCMD, TCP_SCAN);
                } else {
                    Toast.makeText(PrinterWifiSetActivity.this, "请将手机连接到孩宝热点［" + printerWifiName + "］", Toast.LENGTH_SHORT).show();
                }
            }
        });

        btn_psw_setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records the purpose before showing the shared input dialog, so that its OK
                // button sends command 106 and not a Wi-Fi password.
                inputType = INPUT_NEW_PRINTER_PSW;
                InfoText.setText(R.string.title_set_printer_wifi_psw);
                InfoEdit.setHint(R.string.hint_input_new_printer_wifi_psw);
                // The edit field is not cleared between uses, so the previous entry stays and the
                // cursor is moved to its end.
                InfoEdit.setSelection(InfoEdit.getText().length());
                InfoInputDialog.show();
            }
        });

        lv_wifi.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Stored in the field because the input dialog's OK handler later reaches
                // sendeWifiPsw, which reads selectAP and not a parameter.
                selectAP = list_wifi.get(position);
                handleAPSelected(selectAP);
            }
        });

        rv_wifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleCurrentWifiSelected();
            }
        });
    }

    void createProgressDialog() {
        progressDialog = new Dialog(this, R.style.progress_dialog);
        progressDialog.setContentView(R.layout.progressdialog);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.getWindow().setBackgroundDrawableResource(
                android.R.color.transparent);
        progressDialogMsg = (TextView) progressDialog
                .findViewById(R.id.id_tv_loadingmsg);
        if (AppApplication.Fonttype!=null) {
            progressDialogMsg.setTypeface(AppApplication.Fonttype);
        }
    }

    void createInputDialog()
    {
        InfoInputDialog = new Dialog(this,R.style.Dialog_Fullscreen);
        InfoInputDialog.setContentView(R.layout.wifiinfo_input);

        InfoEdit = (EditText)InfoInputDialog.findViewById(R.id.InfoEdit);
        btnInfoOK = (Button)InfoInputDialog.findViewById(R.id.InfoOK);
        btnInfoNO = (Button)InfoInputDialog.findViewById(R.id.InfoNO);
        InfoText = (TextView)InfoInputDialog.findViewById(R.id.InfoText);
        RelativeLayoutDlg = (RelativeLayout)InfoInputDialog.findViewById(R.id.RelativeLayoutDlg);

        btnInfoOK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Surrounding spaces are trimmed. Empty input only shows a toast and leaves the
                // dialog open, so no command is sent for it.
                String input = InfoEdit.getText().toString().trim();
                if(input.length() == 0) {
                        Toast.makeText(PrinterWifiSetActivity.this,
                                getString(R.string.taost_input_null),
                                Toast.LENGTH_SHORT).show();
                }else {
                    InfoInputDialog.dismiss();
                    // Any other inputType value dismisses the dialog without sending anything.
                    switch (inputType) {
                        case INPUT_NEW_PRINTER_PSW:
                            sendNewPrinterPsw(input);
                            break;
                        case INPUT_WIFI_PSW:
                            sendeWifiPsw(input);
                            break;
                    }
                }
            }
        });

        btnInfoNO.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                InfoInputDialog.dismiss();
            }
        });
    }

    /**
     * Marks the network whose SSID equals the printer's saved SSID as the current one. Its index
     * is passed to the adapter, which hides that row. printerCurrentAP keeps its previous
     * value when no entry matches.
     */
    private void refreshListView(){
        progressDialog.dismiss();
        int size = list_wifi.size();
        if(size>0){
            // The loop has no break, so if several entries share the saved SSID, the last one
            // becomes printerCurrentAP and its index goes to the adapter.
            for(int i=0;i<size;i++){
                if(mPrinter.getSSID().equals(list_wifi.get(i).getSSID())){
                    printerCurrentAP = list_wifi.get(i);
                    lv_adapter.setPrinterWifiIndex(printerCurrentAP.getIndex());
                }
            }
        }
        showPrinterWifi(printerCurrentAP);
        lv_adapter.notifyDataSetChanged();
    }

    private void showPrinterWifi(APBean apBean){
        // The current-network row is hidden when no match has ever been found. This also keeps
        // handleCurrentWifiSelected from being reached with a null printerCurrentAP.
        if(apBean == null){
            rv_wifi.setVisibility(View.GONE);
        }else{
            rv_wifi.setVisibility(View.VISIBLE);
            tv_wifiName.setText(apBean.getSSID());

            // Signal is in dBm. 0 to -50 shows icon 0, down to -70 icon 1, down to -80 icon 2, and
            // below that icon 3. Values above 0 leave the icon unchanged.
            int level = apBean.getLevel();
            if(level<=0&&level>=-50)
                iv_wifi_labal.setBackgroundResource(R.drawable.icon_wifi_0);
            else if(level<-50&&level>=-70)
                iv_wifi_labal.setBackgroundResource(R.drawable.icon_wifi_1);
            else if(level<-70&&level>=-80)
                iv_wifi_labal.setBackgroundResource(R.drawable.icon_wifi_2);
            else if(level<-80)
                iv_wifi_labal.setBackgroundResource(R.drawable.icon_wifi_3);
            // An empty encryption string means an open network and hides both lock icons. An
            // encrypted network shows the unlocked icon if its password is saved on the printer,
            // and the locked icon otherwise.
            if(apBean.getEncryption().length() > 0){
                if(apBean.getHasSaved()){
                    iv_psw_labal_unlock.setVisibility(View.VISIBLE);
                    iv_psw_labal.setVisibility(View.INVISIBLE);
                }else{
                    iv_psw_labal_unlock.setVisibility(View.INVISIBLE);
                    iv_psw_labal.setVisibility(View.VISIBLE);
                }
            }else{
                iv_psw_labal.setVisibility(View.GONE);
                iv_psw_labal_unlock.setVisibility(View.GONE);
            }
        }
    }

    private void initTcpSocket(final String sendMsg,final int type)
    {
        // Each command uses a fresh connection, so any previous one is closed first.
        if(connect != null && connect.isConnect)
        {
            connect.disconnect();
            connect = null;
        }
        connect = new TCPSocketConnect(new TCPSocketCallback() {

            @Override
            public void tcp_connected() {
                Log.e("send","send:"+sendMsg);
                // The command goes out as soon as the socket connects. The receive buffer and flag
                // are then reset and the watcher thread starts timing this command.
                connect.write(sendMsg.getBytes());//发送指令

                bGetData = false;
                recData = "";

                //启动线程
                TimeThreadForCmd timeThreadForCmd = new TimeThreadForCmd();
                timeThreadForCmd.start();

            }

            @Override
            public void tcp_receive(byte[] buffer) {
                // The bytes are decoded with the platform default charset and appended. Each
                // parser therefore sees the whole reply text collected so far, not only the newest
                // chunk.
                recData += new String(buffer);

                Log.e("ddd",recData);

                if(recData.length() > 0){
                    Log.e("ddd",recData);
                    bGetData = true;

                    // Any non-empty data sets bGetData, which stops the watcher, even when the
                    // JSON is not complete yet. Later chunks still reach the parser through this
                    // switch.
                    switch (type){
                        case TCP_SCAN:
                            handleScanResult(recData);
                            break;
                        case TCP_PRINTER_PSW:
                            handlePrinterPswResult(recData);
                            break;
                        case TCP_WIFI_PSW:
                            handleWifiPswResult(recData);
                            break;
                        case TCP_FORGET:
                            handleForgetResult(recData);
                            break;
                    }
                }
            }

            @Override
            public void tcp_disconnect() {
                // Clearing the field lets the next initTcpSocket call skip the disconnect step.
                connect = null;
            }

            @Override
            public void tcp_connecterror() {
                //向handler发送消息
                Message msg = new Message();
                msg.what = TYPE_Connect_Error;
                myHandler.sendMessage(msg);
                connect = null;
            }
        });

        // The address is the hotspot subnet prefix from Config with host part 1 appended, using
        // the fixed port given here.
        connect.setAddress(Config.HotspotSubnet + ".1",6564);
        // The connection runs on its own thread because Android forbids network I/O on the main
        // thread. All callbacks above therefore run off the UI thread.
        new Thread(connect).start();
    }

    private boolean checkWifiConnect(){
        WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = manager.getConnectionInfo();
        String currentSSID = wifiInfo.getSSID();
        String printerMac = mPrinter.getName();
        String printerSSID = "HiiBot_"+printerMac.substring(printerMac.length()-6, printerMac.length());
        // WifiManager reports the SSID wrapped in double quotes, so a contains test is used and
        // not equals.
        if(currentSSID.contains(printerSSID))
            return true;
        else{
            return false;
        }
    }

    //转义JSON字符串中的反斜杠和双引号
    private static String escapeJson(String value){
        // Backslashes are doubled before quotes are escaped. Swapping the order would double the
        // backslash just added before each quote. For example, a"b\ becomes a\"b\\.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private void sendNewPrinterPsw(String psw){
        // Command type 106 carries the new hotspot password typed by the user.
        String cmd = "{\"commandParams\":{\"password\":\"" + escapeJson(psw) + "\"},\"commandType\":106}";
        initTcpSocket(cmd,TCP_PRINTER_PSW);
    }

    private void sendeWifiPsw(String psw){
        //判断切换的无线ap是否需要密码，不需要则密码为空
        int index = selectAP.getIndex();
        String cmd;
        int selected = 0;
        String password ="";

       // Device types below 300 take only index and password, so whatever text was given is sent.
       // An open or saved network reaches here with an empty string.
       if(mPrinter.getDeviceType()<300){
           password = psw;
           cmd = "{\"commandParams\":{\"index\": "+index+",\"password\":\""+escapeJson(password)+"\"},\"commandType\":102}";
       }else{
           // For type 300 and above, a saved encrypted network sends selected 1 with an empty
           // password. An unsaved one sends the typed password. An open one sends an empty
           // password with selected 0.
           if(selectAP.getEncryption().length()>0){
                if(selectAP.getHasSaved()){
                    selected = 1;
                }else{
                    password = psw;
                }
            }
            // For example, index 3 on a saved network gives
            // {"commandParams":{"index":3,"password":"","selected":1},"commandType":102}.
            cmd = "{\"commandParams\":{\"index\":"+index+",\"password\":\""+escapeJson(password)+"\",\"selected\":"+selected+"},\"commandType\":102}";
        }
        progressDialogMsg.setText("正在切换Wifi......");
        progressDialog.show();
        initTcpSocket(cmd,TCP_WIFI_PSW);
    }

    private void sendForgetPsw(APBean apBean){
        String cmd = "{\"commandParams\":{\"index\":"+apBean.getIndex()+"},\"commandType\":105}";
        initTcpSocket(cmd,TCP_FORGET);
    }

    //处理获取的ap列表
    private void handleScanResult(String result){
        List<APBean> apList = new ArrayList<APBean>(); // put in list_wifi on the UI thread
        // The printer's reply is parsed as a JSON array. A null result leaves apList empty, so the
        // posted message clears the shown list.
        List<ApJson> ApJsonList = FastJsonTools.createJsonToListBean(result, ApJson.class);

        if(ApJsonList !=null) {
            int size = ApJsonList.size();
            for (int i = 0; i < size; i++) {
                // Networks whose name contains the printer hotspot prefix are skipped. The index
                // from the printer is kept because commands 102 and 105 refer back to networks by
                // that index.
                if (!ApJsonList.get(i).SSID.contains("HiiBot_")) {
                    APBean aPBean = new APBean();
                    aPBean.setIndex(ApJsonList.get(i).index);
                    aPBean.setSSID(ApJsonList.get(i).SSID);
                    aPBean.setLevel(ApJsonList.get(i).signal);
                    aPBean.setEncryption(ApJsonList.get(i).encryption);
                    aPBean.setHasSaved(ApJsonList.get(i).hasSaved);
                    apList.add(aPBean);
                }
            }
        }

        Message msg = new Message();
        msg.what = TYPE_Scan_Ap_Over;
        msg.obj = apList;
        myHandler.sendMessage(msg);
    }

    //Wifi密码设置结果处理
    private void handlePrinterPswResult(String result){
        progressDialog.dismiss();
        ResponseJson responseJson = FastJsonTools.createJsonBean(result,ResponseJson.class);//注意model别搞错
        if(responseJson == null) return; // the reply is not all in yet: tcp_receive calls again with more
        Message message = new Message();
        // An errorCode of 0 counts as success, and any other value as failure.
        if(responseJson.errorCode==0){
            message.what = TYPE_SET_PRINTER_PSW_DONE;
        }else{
            message.what = TYPE_SET_PRINTER_PSW_FAIL;
        }
        myHandler.sendMessage(message);
    }

    //切换Wifi结果命令处理
    private void handleWifiPswResult(String result){
        progressDialog.dismiss();

        Log.e("ddd",result);
        ResponseJson responseJson = FastJsonTools.createJsonBean(result,ResponseJson.class);//注意model别搞错
        if(responseJson == null) return; // the reply is not all in yet: tcp_receive calls again with more

        Log.e("dd","errorcode"+responseJson.errorCode);
        Message message = new Message();
        // On success the handler closes the screen, and on failure it only shows a toast so the
        // user can try again.
        if(responseJson.errorCode ==0){
            message.what = TYPE_WIFI_SWITCH_DONE;
        }else{
            message.what = TYPE_WIFI_SWITCH_FAIL;
        }
        myHandler.sendMessage(message);
    }

    //忘记密码
    private void handleForgetResult(String result){
        Log.e("dd","done");
        ResponseJson responseJson = FastJsonTools.createJsonBean(result,ResponseJson.class);
        // Only a forget the printer confirms is shown; a reply not all in yet waits for the rest.
        if(responseJson == null || responseJson.errorCode != 0) return;
        Message message = new Message();
        message.what = TYPE_FORGET_DONE;
        myHandler.sendMessage(message);
    }

    private void handleAPSelected(APBean selectAP){
        // Open networks and networks with a saved password need no typing, so the user only
        // confirms. Any other network opens the password input.
        if(selectAP.getEncryption().length() == 0 || selectAP.getHasSaved()){ //不需要密码，则提示是否需要连接

            CustomDialog.Builder builder = new CustomDialog.Builder(PrinterWifiSetActivity.this);
            builder.setCancelable(false);
            builder.setMessage("是否连接到［" + selectAP.getSSID()+"]?");
            builder.setTitle(getString(R.string.dialog_title));
            // The positive button carries the cancel label and only dismisses. The negative button
            // carries the confirm label and sends the switch.
            builder.setPositiveButton(
                    getString(R.string.action_cancel_1),
                    new android.content.DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.dismiss();
                        }
                    });
            // An empty string is passed because sendeWifiPsw builds the password from selectAP's
            // flags for these networks.
            builder.setNegativeButton(getString(R.string.action_ok),
                    new android.content.DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.dismiss();
                            sendeWifiPsw("");
                        }
                    });
            builder.create().show();
        }else{//需要密码，如果用户输入并确定后，则发送指令连接
            inputType = INPUT_WIFI_PSW;
            InfoText.setText(selectAP.getSSID());
            InfoEdit.setHint("请输入Wifi密码");
            InfoEdit.setSelection(InfoEdit.getText().length());
            InfoInputDialog.show();
        }
    }

    private void handleCurrentWifiSelected(){
        // Forgetting is offered only for an encrypted network whose password is saved. Tapping the
        // row of an open or unsaved network does nothing.
        if(printerCurrentAP.getEncryption().length() > 0
                && printerCurrentAP.getHasSaved()){
            CustomDialog.Builder builder = new CustomDialog.Builder(PrinterWifiSetActivity.this);
            builder.setCancelable(false);
            builder.setMessage("忘记［" + printerCurrentAP.getSSID()+"］密码?");
            builder.setTitle(getString(R.string.dialog_title));
            builder.setPositiveButton(
                    getString(R.string.action_cancel_1),
                    new android.content.DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.dismiss();
                        }
                    });
            builder.setNegativeButton(getString(R.string.action_ok),
                    new android.content.DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.dismiss();
                            sendForgetPsw(printerCurrentAP);
                        }
                    });
            builder.create().show();
        }
    }

    /**
     * Holds the activity weakly so that queued messages from socket and watcher threads do not
     * keep a finished screen alive. All UI changes from those threads pass through here; a message
     * that comes once the screen is gone or destroyed is dropped.
     */
    static class MyHandler extends Handler {

        WeakReference<PrinterWifiSetActivity> mActivity;

        /**
         * The handler is built in onCreate with no looper argument, so it binds to the main
         * thread's looper and its handleMessage runs there.
         */
        MyHandler(PrinterWifiSetActivity activity) {
            mActivity = new WeakReference<PrinterWifiSetActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PrinterWifiSetActivity theActivity = mActivity.get();
            if (theActivity == null || theActivity.isDestroyed()) return;
            switch (msg.what) {
                case TYPE_Connect_Error:
                    theActivity.progressDialog.dismiss();
                    Toast.makeText(theActivity, "连接孩宝失败，请重试！", Toast.LENGTH_SHORT)
                            .show();
                    break;
                case TYPE_Scan_Ap_Over:
                    // The list is cleared and refilled in place, not reassigned. refreshListView
                    // then marks the current network and notifies the adapter.
                    theActivity.list_wifi.clear();
                    theActivity.list_wifi.addAll((List<APBean>) msg.obj);
                    theActivity.refreshListView();
                    break;
                case TYPE_WIFI_SWITCH_DONE:
                    Toast.makeText(theActivity.getApplicationContext(),
                            "Wifi切换成功！", Toast.LENGTH_SHORT).show();
                    theActivity.finish();
                    break;
                case TYPE_WIFI_SWITCH_FAIL:
                    Toast.makeText(theActivity, "Wifi切换失败!,请稍后重试！"
                            , Toast.LENGTH_SHORT).show();
                    break;
                case TYPE_SET_PRINTER_PSW_DONE:
                    Toast.makeText(theActivity.getApplicationContext(),
                            "重置孩宝密码成功！", Toast.LENGTH_SHORT).show();
                    theActivity.finish();
                    break;
                case TYPE_SET_PRINTER_PSW_FAIL:
                    Toast.makeText(theActivity, "重置孩宝密码失败", Toast.LENGTH_SHORT)
                            .show();
                    break;
                case TYPE_FORGET_DONE:
                    // The local copy and the lock icons are updated directly, without a new scan.
                    theActivity.printerCurrentAP.setHasSaved(false);
                    theActivity.iv_psw_labal_unlock.setVisibility(View.INVISIBLE);
                    theActivity.iv_psw_labal.setVisibility(View.VISIBLE);
                    break;
                // Sent by the watcher when the phone is no longer on the printer's hotspot, after
                // which this screen can no longer reach the printer.
                case TYPE_WIFI_CHANGE:
                    theActivity.progressDialog.dismiss();
                    theActivity.finish();
                    break;
            }
            super.handleMessage(msg);
        }

    }

    //等待响应：收到数据、Wifi断开或超时（约30秒）时结束
    class TimeThreadForCmd extends Thread{

        /**
         * Counts 100 ms ticks. The timeout check runs before the increment, so it fires on the
         * 301st wake-up, after about 30.1 s of sleeping.
         */
        int subTime = 0;
        boolean isRun = true;

        public void run(){
            while(isRun){
                try {
                    Thread.sleep(100);
                }catch (InterruptedException e) {
                    e.printStackTrace();
                }finally{
                    // These checks sit in finally, so they still run after an interrupted sleep.
                    // If data has arrived, the loop stops after this pass and posts no timeout.
                    if(bGetData) isRun = false;

                    // Losing the hotspot is checked on every tick, including the tick on which
                    // data arrives. It posts TYPE_WIFI_CHANGE, which closes the screen.
                    if(!checkWifiConnect()){
                        isRun = false;
                        Message message = new Message();
                        message.what = TYPE_WIFI_CHANGE;
                        myHandler.sendMessage(message);
                    }

                    // On timeout the handler shows the same toast as a failed connection and
                    // dismisses the progress dialog.
                    if(subTime >= 300){
                        isRun = false;
                        Message msg = new Message();
                        msg.what = TYPE_Connect_Error;
                        myHandler.sendMessage(msg);
                    }
                    ++ subTime;
                }
            }
        }
    }
}
