/*
 * Shows the signed-in user's profile (nickname, age and phone number) as rows in a sized panel,
 * and lets the user edit each field or log out. Tapping a row sets up one shared input dialog and
 * records in iInputType which field is being edited. The dialog's OK button then either posts a
 * profile update, or runs a two-step phone change: request an SMS code, submit it, and on the
 * SDK's success callback post the new number to the server. SMS SDK callbacks and the timeout
 * thread reach the UI only through myHandler. Successful server replies update the
 * application-wide user object, and the rows are rebuilt from it.
 */
package com.garsarel.Hibot_Canvas.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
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

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.garsarel.Hibot_Canvas.Json.ResponseJson;
import com.garsarel.Hibot_Canvas.Json.UserJson;
import com.garsarel.Hibot_Canvas.R;
import com.garsarel.Hibot_Canvas.adapter.UserInfolistAdapter;
import com.garsarel.Hibot_Canvas.application.AppApplication;
import com.garsarel.Hibot_Canvas.util.FastJsonTools;
import com.garsarel.Hibot_Canvas.util.HttpUtil;
import com.garsarel.Hibot_Canvas.util.NoDoubleClickListener;
import com.garsarel.Hibot_Canvas.widget.CustomDialog;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class UserInfoActivity extends Activity {

    /**
     * Row texts shared with the adapter, by index: 0 nickname, 1 age, 3 phone number (user name),
     * 5 the logout row, while rows 2 and 4 have no edit action. The adapter holds this same list,
     * so it must be changed in place and followed by notifyDataSetChanged.
     */
    public List<String> UserInfoList = new ArrayList<String>();
    private ListView mMainListView = null;
    public UserInfolistAdapter mMainlistAdapter = null;
    Button btnClose = null;
    Dialog InfoInputDialog = null;
    TextView InfoText = null;
    EditText InfoEdit = null;
    Button btnInfoOK = null;
    Button btnInfoNO = null;
    RelativeLayout RelativeLayoutPartAll = null;
    ImageView BgImageView = null;
    Bitmap bgBitmap = null;
    UserJson userJson = null;
    private Dialog progressDialog;
    TextView progressDialogMsg = null;
    /**
     * Field the OK button acts on: 0 nickname, 1 age, and InputType.TYPE_CLASS_NUMBER (value 2)
     * for the phone number, which is why the OK handler tests for 2.
     */
    int iInputType = 0;
    /**
     * Together with MaxTime and lastID, used to drop a second tap on the same row within MaxTime
     * milliseconds.
     */
    long lastClick;
    long MaxTime = 1000;
    int lastID = -1;
    private AppApplication globalApp;
    /**
     * OldPhoneNumber is captured when the phone row opens so the same number is refused.
     * NewPhoneNumber is kept from the code request until ModifyPhone sends it.
     */
    String OldPhoneNumber = "";
    String NewPhoneNumber = "";
    /**
     * The two message kinds myHandler accepts: SMS SDK events, and the timeout posted by
     * TimeWaitThread.
     */
    private static final int MSG_SMSSDK_CALLBACK = 1;
    private static final int TYPE_Close_Dialog = 2;
    /**
     * 0 while the input dialog asks for a new number, 1 after the SDK confirmed sending the code
     * and the dialog asks for that code; it also picks which error toast an SDK failure shows.
     */
    int ModifyPhoneStep = 0;
    /**
     * Written by ModifyPhone's onSuccess and read in its onFinish; reset to null before each
     * request so a failed request is not judged by an older reply.
     */
    ResponseJson responseJson = null;
    /**
     * Broadcast after a successful head index update and on logout.
     */
    Intent intentForChange = new Intent("com.lbkj.changeface");


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        // globalApp must be set before InitControl, which reads the global user object to fill the
        // rows.
        globalApp = (AppApplication) getApplication();
        globalApp.addActivity(this);
        InitControl();
        CreatProgressDialog();
        // The event handler registered here is removed in onDestroy through
        // unregisterAllEventHandler.
        initSDK(this);
    }

    private void initSDK(Context context) {
        SMSSDK.initSDK(context, "YOUR_APP_KEY", "YOUR_APP_SECRET");
        EventHandler eh = new EventHandler() {

            @Override
            public void afterEvent(int event, int result, Object data) {
                // The SDK calls afterEvent itself, so event, result and data are packed into a
                // message and handled by myHandler, where views may be touched.
                Message msg = new Message();
                msg.what = MSG_SMSSDK_CALLBACK;
                msg.arg1 = event;
                msg.arg2 = result;
                msg.obj = data;
                myHandler.sendMessage(msg);
            }

        };
        SMSSDK.registerEventHandler(eh);

    }

    /**
     * Created while the activity is constructed, so it is bound to the main thread's looper; SDK
     * events and the timeout both end here.
     */
    public Handler myHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SMSSDK_CALLBACK:
                    // Any SDK error closes the progress dialog; at step 0 the code request failed,
                    // at step 1 the code submission failed.
                    if (msg.arg2 == SMSSDK.RESULT_ERROR) {
                        progressDialog.dismiss();
                        if (ModifyPhoneStep == 0)
                            Toast.makeText(UserInfoActivity.this, R.string.wrong_getcode, Toast.LENGTH_SHORT).show();
                        else
                            Toast.makeText(UserInfoActivity.this, R.string.fail_reset_number, Toast.LENGTH_SHORT).show();
                        break;
                    }


                    switch (msg.arg1) {
                        // verification code was sent
                        case SMSSDK.EVENT_GET_VERIFICATION_CODE: {
                            // The code was sent: the same input dialog is reused for the code with
                            // its text cleared and a 16-character limit, and step 1 makes the next
                            // OK submit the code.
                            InfoText.setText(R.string.input_code);
                            InfoEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
                            InfoEdit.setText("");
                            ModifyPhoneStep = 1;
                            Toast.makeText(UserInfoActivity.this, R.string.ok_postcode, Toast.LENGTH_SHORT).show();
                            progressDialog.dismiss();
                        }
                        break;
                        // verification code was accepted
                        case SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE: {
                            // The SDK accepted the code, so the new number goes to the server; the
                            // progress dialog stays open until ModifyPhone's onFinish closes it.
                            ModifyPhone(globalApp.getUserJson().index, NewPhoneNumber);
                        }
                        break;

                    }

                    break;
                case TYPE_Close_Dialog: {
                    // Timeout from TimeWaitThread; it closes the progress dialog whether or not an
                    // SDK callback already did, then falls into default, which does nothing.
                    progressDialog.dismiss();
                    Log.d("hibot","TYPE_Close_Dialog");
                }
                default:

                    break;


            }
        }
    };


    /**
     * Posts the user id and the new number as userName. onSuccess only parses the body; onFinish
     * decides: errorCode 0 stores the number in the global user and in the "share" preferences and
     * closes the input dialog, while errorCode 3, any other code, or a null reply return the
     * dialog to step 0 asking for a new number, each with its own toast.
     */
    void ModifyPhone(int id, String userName) {
        String urlString = globalApp.getBaseUrl() + "user/resetusername/";
        RequestParams params = new RequestParams();
        params.put("id", id);
        params.put("userName", userName);
        responseJson = null;
        HttpUtil.post(UserInfoActivity.this, urlString, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    responseJson = FastJsonTools.createJsonBean(new String(responseBody, "UTF-8"), ResponseJson.class);
                    Log.d("hibot",new String(responseBody, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFinish() {
                if (responseJson != null) {
                    if (responseJson.errorCode == 0) {
                        Toast.makeText(getApplicationContext(), R.string.finish_reset_number, Toast.LENGTH_SHORT).show();
                        globalApp.getUserJson().userName = NewPhoneNumber;
                        // Keeps the stored userName in step with the global user object.
                        getSharedPreferences("share", 0).edit().putString("userName", NewPhoneNumber).commit();
                        RefreshListView();
                        InfoInputDialog.dismiss();
                    } else if(responseJson.errorCode==3){
                        InfoText.setText(R.string.input_new_number);
                        InfoEdit.setText("");
                        InfoEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                        InfoEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
                        // Resetting iInputType along with ModifyPhoneStep keeps the OK button on
                        // the phone branch at step 0, so a different number can be entered.
                        iInputType=InputType.TYPE_CLASS_NUMBER;
                        ModifyPhoneStep=0;
                        Toast.makeText(getApplicationContext(), R.string.wrong_register_again, Toast.LENGTH_SHORT).show();

                    }else{
                        InfoText.setText(R.string.input_new_number);
                        InfoEdit.setText("");
                        InfoEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                        InfoEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
                        iInputType=InputType.TYPE_CLASS_NUMBER;
                        ModifyPhoneStep=0;
                        Toast.makeText(getApplicationContext(), R.string.fail_reset_number, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    InfoText.setText(R.string.input_new_number);
                    InfoEdit.setText("");
                    InfoEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    InfoEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
                    iInputType=InputType.TYPE_CLASS_NUMBER;
                    ModifyPhoneStep=0;
                    Toast.makeText(getApplicationContext(), R.string.fail_reset_number, Toast.LENGTH_SHORT).show();
                }
                // Reached on every path, so the progress dialog never stays up after the request
                // ends.
                progressDialog.dismiss();
                super.onFinish();
            }
        });

    }

    /**
     * Fills the six rows, builds the shared full-screen input dialog, wires its buttons, then
     * sizes the panel and creates the adapter in SetItemSizeAndPos. The rows must exist before
     * SetItemSizeAndPos hands UserInfoList to the adapter.
     */
    void InitControl() {
        UserInfoList.add(globalApp.getUserJson().nickName);
        UserInfoList.add(globalApp.getUserJson().age + "");
        UserInfoList.add("");
        UserInfoList.add(globalApp.getUserJson().userName);
        UserInfoList.add(getString(R.string.userInfo_setting));
        UserInfoList.add("");
        InfoInputDialog = new Dialog(this, R.style.Dialog_Fullscreen);
        InfoInputDialog.setContentView(R.layout.info_input);
        InfoEdit = (EditText) InfoInputDialog.findViewById(R.id.InfoEdit);
        btnInfoOK = (Button) InfoInputDialog.findViewById(R.id.InfoOK);
        btnInfoNO = (Button) InfoInputDialog.findViewById(R.id.InfoNO);
        InfoText = (TextView) InfoInputDialog.findViewById(R.id.InfoText);
        // Back and outside touches are ignored, so only the OK or NO buttons close the input
        // dialog.
        InfoInputDialog.setCancelable(false);
        InfoInputDialog.setCanceledOnTouchOutside(false);
        btnInfoOK.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                String strContent = InfoEdit.getText().toString();
                // Nickname: empty text is rejected; otherwise UpdateUserInfo runs with iType 0,
                // and the age argument 5 is not sent for that type.
                if (iInputType == 0) {
                    if (strContent.length() == 0) {
                        Toast.makeText(UserInfoActivity.this, R.string.wrong_empty_nickname, Toast.LENGTH_SHORT).show();
                    } else {
                        progressDialogMsg.setText(R.string.doing_nickname);
                        UpdateUserInfo(globalApp.getUserJson().index, strContent, 5, iInputType, 0);
                        progressDialog.show();
                        InfoInputDialog.dismiss();
                    }

                } else if (iInputType == 1) {
                    if (strContent.length() == 0) {
                        Toast.makeText(UserInfoActivity.this, R.string.wrong_no_old, Toast.LENGTH_SHORT).show();
                    } else {
                        progressDialogMsg.setText(R.string.doing_old);
                        // The text is parsed as the age, at most two characters because of the
                        // row's length filter; the empty nickname argument is not sent for type 1.
                        UpdateUserInfo(globalApp.getUserJson().index, "", Integer.parseInt(strContent), iInputType, 0);
                        progressDialog.show();
                        InfoInputDialog.dismiss();
                    }

                } else if (iInputType == 2) {
                    // Step 0 needs exactly 11 characters and a number different from the one shown
                    // when the row opened; a 10-character entry only shows a toast.
                    if (ModifyPhoneStep == 0) {
                        if (strContent.length() != 11) {
                            Toast.makeText(UserInfoActivity.this, R.string.wrong_phone_numeber, Toast.LENGTH_SHORT).show();
                        } else {
                            if (OldPhoneNumber.equals(strContent))
                                Toast.makeText(UserInfoActivity.this, R.string.wrong_same_phone_number, Toast.LENGTH_SHORT).show();
                            else {
                                NewPhoneNumber=strContent;
                                // The SDK answers later through afterEvent. The input dialog is
                                // left open here so it can be reused for the code.
                                SMSSDK.getVerificationCode("86", NewPhoneNumber);
                                progressDialogMsg.setText(R.string.doing_getcode);
                                progressDialog.show();
                                // Each request starts its own timer thread, which closes the
                                // progress dialog after about ten seconds even if the SDK never
                                // answers.
                                TimeWaitThread timeWaitThread=new TimeWaitThread();
                                timeWaitThread.start();
                            }
                        }
                    } else {
                        // Step 1: the typed text is submitted as the code for NewPhoneNumber, and
                        // success continues in the EVENT_SUBMIT_VERIFICATION_CODE branch.
                        progressDialogMsg.setText(R.string.doing_reset_phone);
                        progressDialog.show();
                        SMSSDK.submitVerificationCode("86",  NewPhoneNumber,strContent);
                    }

                }
            }
        });
        btnInfoNO.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                InfoInputDialog.dismiss();
            }
        });
        // The custom typeface is applied only when the application has loaded one.
        if (AppApplication.Fonttype != null) {
            InfoEdit.setTypeface(AppApplication.Fonttype);
            InfoText.setTypeface(AppApplication.Fonttype);
        }
        btnClose = (Button) findViewById(R.id.Close);
        RelativeLayoutPartAll = (RelativeLayout) findViewById(R.id.RelativeLayoutPartAll);
        BgImageView = (ImageView) findViewById(R.id.BgImage);
        bgBitmap = globalApp.readBitMap(this, R.drawable.face_bg);
        BgImageView.setImageBitmap(bgBitmap);
        // Runs after RelativeLayoutPartAll and btnClose are found, since it resizes them.
        SetItemSizeAndPos();
        ButtonAction();
    }

    /**
     * Transparent and not cancelable, so it closes only from code: request onFinish handlers, SDK
     * callbacks or the timeout message.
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

    void ButtonAction() {
        btnClose.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                finish();
            }
        });
    }

    /**
     * Removes every entry of the "share" preferences, not only userName; commit writes
     * synchronously.
     */
    void ClearUserData() {
        SharedPreferences sharedPreferences = getSharedPreferences("share",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Sends the id plus one field chosen by iType: 0 nickname, 1 age, 2 headIndex; the other
     * arguments are ignored. Only a parsed reply with errorCode 0 applies the value to the global
     * user: types 0 and 1 then rebuild the rows, type 2 broadcasts intentForChange. A null reply
     * or non-zero errorCode shows the wrong_net toast.
     */
    void UpdateUserInfo(int index, String nickName, int age, final int iType, final int headIndex) {
        String urlString = globalApp.getBaseUrl() + "user/update/";
        RequestParams params = new RequestParams();
        params.put("id", index);
        if (iType == 0)
            params.put("nickName", nickName);
        else if (iType == 1)
            params.put("age", age);
        else if (iType == 2)
            params.put("headIndex", headIndex);
        // Cleared so a failed request ends with null and takes the error branch in onFinish.
        userJson = null;
        HttpUtil.post(UserInfoActivity.this, urlString, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    userJson = FastJsonTools.createJsonBean(new String(responseBody, "UTF-8"), UserJson.class);
                    Log.d("hibot",new String(responseBody, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFinish() {
                if (userJson != null) {
                    if (userJson.errorCode == 0) {
                        if (iType == 0) {
                            globalApp.getUserJson().nickName = nickName;
                            RefreshListView();
                        } else if (iType == 1) {
                            globalApp.getUserJson().age = age;
                            RefreshListView();
                        } else if (iType == 2) {
                            globalApp.getUserJson().headIndex = headIndex;
                            sendBroadcast(intentForChange);
                        }

                    } else
                        Toast.makeText(UserInfoActivity.this, R.string.wrong_net, Toast.LENGTH_SHORT).show();
                } else
                    Toast.makeText(UserInfoActivity.this, R.string.wrong_net, Toast.LENGTH_SHORT).show();

                progressDialog.dismiss();
                super.onFinish();
            }
        });
    }

    /**
     * Rebuilds the rows from the global user object; the contents are replaced rather than the
     * list itself because the adapter holds this list.
     */
    void RefreshListView() {
        UserInfoList.clear();
        UserInfoList.add(globalApp.getUserJson().nickName);
        UserInfoList.add(globalApp.getUserJson().age + "");
        UserInfoList.add("");
        UserInfoList.add(globalApp.getUserJson().userName);
        UserInfoList.add("");
        UserInfoList.add("");
        mMainlistAdapter.notifyDataSetChanged();
    }

    /**
     * Reads the user index while building the parameters, so it must run before the global user is
     * cleared, as the logout dialog does. The device token is sent only when one is set, and the
     * reply is only logged.
     */
    void LoginOut() {
        String urlString = globalApp.getBaseUrl() + "user/logout/";
        RequestParams params = new RequestParams();
        params.put("userId", globalApp.getUserJson().index);
        if (globalApp.getToken() != null)
            params.put("deviceToken", globalApp.getToken());
        HttpUtil.post(UserInfoActivity.this, urlString, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String JsonString = new String(responseBody, "UTF-8");
                    Log.d("hibot",JsonString);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Releases the background bitmap and removes the SDK event handlers, so no SDK callback
        // posts to this activity's handler after it is gone.
        UserInfoList.clear();
        if (!bgBitmap.isRecycled()) {
            bgBitmap.recycle();
            System.gc();
        }
        if (bgBitmap != null && !bgBitmap.isRecycled()) {
            bgBitmap.recycle();
            System.gc();
        }
        SMSSDK.unregisterAllEventHandler();
        globalApp.removeActivity(this);
        super.onDestroy();
    }

    /**
     * The panel width is 78% of the screen width, or 50% when width/height exceeds 0.7: 1080x1920
     * gives ratio 0.5625 and 842 px, 1920x1080 gives 1.78 and 960 px. Its height is that width
     * times fDlgBgH2W, rounded by adding 0.5. Close button and list sizes come from dividing the
     * panel size by the application's ratio factors.
     */
    void SetItemSizeAndPos() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int mScreenWidth = dm.widthPixels;
        int mScreenHeight = dm.heightPixels;
        float fRatioWindowBgW2ScreenBgW = 0.78f;
        float ratio = ((float) mScreenWidth) / ((float) mScreenHeight);
        if (ratio > 0.7) {
            fRatioWindowBgW2ScreenBgW = 0.5f;
        }
        RelativeLayout.LayoutParams laParams = (RelativeLayout.LayoutParams) RelativeLayoutPartAll
                .getLayoutParams();
        laParams.width = (int) (mScreenWidth * fRatioWindowBgW2ScreenBgW);
        laParams.height = (int) (laParams.width * globalApp.fDlgBgH2W + 0.5);
        RelativeLayoutPartAll.setLayoutParams(laParams);
        btnClose = (Button) findViewById(R.id.Close);
        RelativeLayout.LayoutParams btParams_close = (RelativeLayout.LayoutParams) btnClose
                .getLayoutParams();
        btParams_close.width = (int) (laParams.width / globalApp.fCloseImageW2DlgBgImage);
        btParams_close.height = (int) (laParams.height / globalApp.fCloseImageH2DlgBgImage);
        btParams_close.rightMargin = 0;
        btParams_close.topMargin = 0;
        btnClose.setLayoutParams(btParams_close);
        mMainListView = (ListView) findViewById(R.id.UserInfoList);
        RelativeLayout.LayoutParams laParams_PartCenter = (RelativeLayout.LayoutParams) mMainListView
                .getLayoutParams();
        laParams_PartCenter.width = (int) (laParams.width / globalApp.fCenterPartW2DlgBgImage);
        // The list height is doubled and its top margin scaled to 80% relative to the plain ratio
        // division.
        laParams_PartCenter.height = (int) (((float) laParams.height) / globalApp.fCenterPartH2DlgBgImage * 2);
        laParams_PartCenter.topMargin = (int) (((float) laParams.height) / globalApp.fListTopMargin * 0.8);
        laParams_PartCenter.bottomMargin = (int) (((float) laParams.height) / globalApp.fListBottomMargin);
        mMainListView.setLayoutParams(laParams_PartCenter);
        // Row height is a third of the list width, so a 300 px wide list gets 100 px rows.
        int itemH = laParams_PartCenter.width / 3;
        mMainlistAdapter = new UserInfolistAdapter(this, UserInfoList, itemH);
        mMainListView.setAdapter(mMainlistAdapter);
        mMainListView.setDivider(null);
        mMainListView.setVerticalScrollBarEnabled(true);
        mMainListView.setOnItemClickListener(new UserInfoActivity.MyOnItemClickListener());
    }


    class MyOnItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // A tap is dropped only when it hits the same row within MaxTime: row 0 at t=0 and
            // again at t=400 ms ignores the second tap, while row 1 at t=400 ms is handled.
            if (((System.currentTimeMillis() - lastClick) > MaxTime) || lastID != position) {
                lastClick = System.currentTimeMillis();
                lastID = position;
                // Rows 0 and 1 prefill the current value with the cursor at its end, and
                // iInputType takes the row index, 0 or 1.
                if (position == 0) {
                    InfoText.setText(R.string.input_new_nickname);
                    InfoEdit.setInputType(InputType.TYPE_CLASS_TEXT);
                    InfoEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
                    InfoEdit.setText(UserInfoList.get(position));
                    InfoEdit.setSelection(InfoEdit.getText().length());
                    InfoInputDialog.show();
                    iInputType = position;

                } else if (position == 1) {
                    InfoText.setText(R.string.input_new_old);
                    InfoEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    InfoEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
                    InfoEdit.setText(UserInfoList.get(position));
                    InfoEdit.setSelection(InfoEdit.getText().length());
                    InfoInputDialog.show();
                    iInputType = position;
                } else if (position == 3) {
                    // The phone row opens empty with an 11-character limit, and resets the step so
                    // an unfinished change starts over.
                    InfoText.setText(R.string.input_new_number);
                    InfoEdit.setText("");
                    InfoEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    InfoEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
                    InfoInputDialog.show();
                    iInputType = InputType.TYPE_CLASS_NUMBER;
                    ModifyPhoneStep = 0;
                    OldPhoneNumber = UserInfoList.get(position);
                } else if (position == 5) {
                    // Logout confirmation: the positive button, labelled cancel, only dismisses;
                    // the negative button, labelled OK, logs out.
                    CustomDialog.Builder builder = new CustomDialog.Builder(UserInfoActivity.this);
                    builder.setCancelable(true);
                    builder.setMessage(R.string.YN_logout);
                    builder.setTitle(R.string.dialog_title);
                    builder.setPositiveButton(R.string.action_cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.setNegativeButton(R.string.action_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                    // LoginOut reads the user index before setUserJson(null, null)
                                    // clears it; then the preferences are wiped, listeners are
                                    // notified by broadcast and the activity closes.
                                    LoginOut();
                                    globalApp.setUserJson(null, null);
                                    ClearUserData();
                                    sendBroadcast(intentForChange);
                                    finish();
                                }
                            });
                    builder.create().show();
                }
            }


        }
    }

    // Closes the progress dialog after about ten seconds.
    class TimeWaitThread extends Thread {
        /**
         * Counts 100 ms sleeps; the loop ends once the count exceeds 100, that is after 101
         * sleeps, about 10.1 seconds.
         */
        int subTime = 0;
        @Override
        public void run() {
            while (true) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                finally {
                    // In finally so the count still advances when a sleep is interrupted; an
                    // interrupt only shortens that one sleep.
                    subTime++;
                    if(subTime>100){
                        Message msg = new Message();
                        msg.what = TYPE_Close_Dialog;
                        myHandler.sendMessage(msg);
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
