/*
 * Holds process-wide state that the app's activities share through the Application object. That
 * state covers the server base URLs, the logged-in user with their printer list and token, a
 * synchronized list of scanned printers, the last canvas bitmap, and a set of public layout
 * ratios. onCreate configures logging, the crash screen (debug only) and the global ImageLoader,
 * then picks the URL pair from Config.UploadType and loads a typeface. A small cache of (base
 * height, total height, blur) triples plus a change flag decides when findSize may report a hit.
 * An activity registry lets finishActivity close every registered screen and then kill the
 * process.
 */
package com.garsarel.Hibot_Canvas.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Typeface;
import android.util.Log;

import cat.ereza.customactivityoncrash.CustomActivityOnCrash;

import com.garsarel.Hibot_Canvas.Json.UserJson;
import com.garsarel.Hibot_Canvas.Json.UserPrinterJson;
import com.garsarel.Hibot_Canvas.R;
import com.garsarel.Hibot_Canvas.activity.LoginActivity;
import com.garsarel.Hibot_Canvas.bean.PrinterBean;
import com.garsarel.Hibot_Canvas.util.SecureImageDownloader;
import com.garsarel.Hibot_Canvas.widget.CustomDialog;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.orhanobut.logger.LogLevel;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppApplication extends Application {

    /**
     * Preset URL pairs; initUploadType copies one pair into BaseUrl and BaseUrlDownLoad, and these
     * four fields are not read anywhere else.
     */
    String BaseUrlHttp = "http://www.printer-service.example:8080/";
    String BaseUrlDownLoadHttp = "http://www.printer-service.example:8080/";
    String BaseUrlHttps = "https://www.printer-service.example:9000/";
    String BaseUrlDownLoadHttps = "https://www.printer-service.example:9000/";

    /**
     * Empty until onCreate runs initUploadType; setBaseUrl and setBaseUrlDownLoad can override the
     * choice afterwards.
     */
    String BaseUrl = "";
    String BaseUrlDownLoad = "";
    UserJson userJson = null;

    /**
     * Static so the static initImageLoader can record the disk-cache directory path it creates.
     */
    public static String strFilePath = "";
    /**
     * Stays null if loading the font asset throws, because onCreate only prints the exception, so
     * callers must handle null.
     */
    public static Typeface Fonttype = null;

    List<UserPrinterJson> userPrinterJsonList = null;

    /**
     * Activities stay referenced here from addActivity until removeActivity is called with the
     * same instance.
     */
    ArrayList<Activity> list = new ArrayList<Activity>();
    /**
     * Wrapped with Collections.synchronizedList so single add/remove calls from different threads
     * are serialized; iterating it still needs a synchronized block on the list.
     */
    public List<PrinterBean> AllScanPrinterList = Collections
            .synchronizedList(new ArrayList<PrinterBean>());
    private Bitmap CanvasResult = null;

    /**
     * Public fixed ratios for sizing dialog and button parts; no method in this class reads them.
     */
    public float fDlgBgH2W = 1.5500771F;
    public float fLeftTopImageW2DlgBgImage = 2.4490566F;
    public float fLeftTopImageH2DlgBgImage = 4.1916666F;
    public float fCloseImageW2DlgBgImage = 6.009259F;
    public float fCloseImageH2DlgBgImage = 9.063063F;
    public float fCenterPartW2DlgBgImage = 1.298F;
    public float fCenterPartH2DlgBgImage = 1.6766666F;
    public float fCenterPartbottom = 16.766666F;
    public float fBgImageW2CenterImageW = 1.8542857F;
    public float fBgImageW2BntsW = 1.5790755F;
    public float fBgImageH2BntsH = 12.1204815F;
    public float fListTopMargin = 2.210989F;
    public float fListBottomMargin = 12.575F;
    public float fFaceImageW2DlgBgImage = 2.596F;
    public float fFaceImageH2DlgBgImage = 4.024F;
    public float fFaceTopMargin = 8.383333F;
    public float fBgImageW2LoginBtnW_ForOther = 2.7041667F;
    public float fBgImageH2LoginBtnH_ForOther = 10.06F;
    public float fBgImageW2ForgetBtnW_ForOther = 4.326667F;
    public float fBgImageH2ForgetBtnH_ForOther = 20.12F;
    public float fBgImageW2RegisterBtnW_ForOther = 2.95F;
    public float fBgImageH2RegisterBtnH_ForOther = 10.06F;
    public float fBgImageW2GetCodeBtnW_ForOther = 2.317857F;
    public float fBgImageH2GetCodeBtnH_ForOther = 8.048F;
    public float fBgImageW2EditW = 1.4295154F;
    public float fEditH2W = 0.17400882F;
    /**
     * Defaults to 0 until setfCanH2W is called.
     */
    private float fCanH2W;

    private int ScreenHeight = 0;
    /**
     * Three parallel lists: index i of each one together forms one recorded triple, and
     * addSizeList appends to all three so their lengths stay equal.
     */
    List<Integer> BaseHeightList = new ArrayList<Integer>();
    List<Integer> TotalHeightList = new ArrayList<Integer>();
    List<Integer> BlurList = new ArrayList<Integer>();
    /**
     * When true, findSize returns false for every triple; UserDrawChange sets it and clearSizeList
     * resets it.
     */
    boolean isDrawChange = false;

    String Token = null;

    @Override
    public void onCreate() {
        // Logger is set up first so that later startup steps can log at FULL level with three
        // call-stack frames per entry.
        Logger.init()
                .setMethodCount(3)
                .setLogLevel(LogLevel.FULL);
        super.onCreate();
        if (Config.isDebug) {
            CustomActivityOnCrash.install(this);    //调试模式下启用崩溃界面
        }
        // The global ImageLoader must be initialized here, before any screen asks it to load an
        // image.
        initImageLoader(getApplicationContext());
        AllScanPrinterList.clear();
        initUploadType();
        try {
            // A failure leaves Fonttype null instead of stopping startup.
            Fonttype = Typeface.createFromAsset(this.getAssets(),"fonts/huakang.ttf");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setScreenHeight(int height) {
        this.ScreenHeight = height;
    }

    public int getScreenHeight() {
        return ScreenHeight;
    }

    public void setToken(String Token){
        this.Token = Token;
    }
    public String getToken(){
        return Token;
    }

    public void setfCanH2W(float fCanH2W) {
        this.fCanH2W = fCanH2W;
    }

    public float getfCanH2W() {
        return fCanH2W;
    }

    /**
     * Marks a change, so findSize misses until clearSizeList runs, and drops every recorded
     * triple.
     */
    public void UserDrawChange() {
        isDrawChange = true;

        if(!isListEmply()) {
            BaseHeightList.clear();
            TotalHeightList.clear();
            BlurList.clear();
        }
    }

    public void addSizeList(int baseheight,int totalheight,int blur) {
        BaseHeightList.add(new Integer(baseheight));
        TotalHeightList.add(new Integer(totalheight));
        BlurList.add(new Integer(blur));
    }

    /**
     * Compares each recorded triple with the arguments using boxed equals and keeps scanning after
     * a match. For example, after addSizeList(100, 400, 5) with no pending change, findSize(100,
     * 400, 5) is true and findSize(100, 400, 6) is false. After UserDrawChange both calls are
     * false.
     */
    public boolean findSize(int baseheight,int totalheight,int blur)
    {
        boolean isfind = false;
        int listsize = BaseHeightList.size();
        for(int i = 0; i < listsize; i++) {
            if(BaseHeightList.get(i).equals(new Integer(baseheight))
                    &&TotalHeightList.get(i).equals(new Integer(totalheight))
                    &&BlurList.get(i).equals(new Integer(blur))) {
                isfind = true;
            }
        }

        Log.e("",""+isDrawChange);
        // A hit requires both an unchanged state and a matching triple.
        return (!isDrawChange)&&isfind;
    }

    /**
     * True when any list is null or all three are empty; addSizeList keeps the three lists the
     * same length.
     */
    public boolean isListEmply() {
        if(BaseHeightList==null||TotalHeightList==null||BlurList==null
                ||(BaseHeightList.isEmpty()&&TotalHeightList.isEmpty()&&BlurList.isEmpty()))
            return true;
        else
            return false;
    }

    /**
     * Resets only the change flag. Triples recorded after the last UserDrawChange start matching
     * in findSize again.
     */
    public void clearSizeList()
    {
        isDrawChange = false;
    }

    /**
     * Stores the reference it is given, so every screen that reads getCanvasResult sees the same
     * Bitmap object.
     */
    public void setCanvasResult(Bitmap result) {
        this.CanvasResult = result;
    }

    public Bitmap getCanvasResult() {
        return CanvasResult;
    }

    public String getBaseUrl() {
        return BaseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        BaseUrl = baseUrl;
    }

    public String getBaseUrlDownLoad() {
        return BaseUrlDownLoad;
    }

    public void setBaseUrlDownLoad(String baseUrlDownLoad) {
        BaseUrlDownLoad = baseUrlDownLoad;
    }

    public UserJson getUserJson() {
        return userJson;
    }

    public List<UserPrinterJson> getUserPrinterJsonList() {
        return userPrinterJsonList;
    }

    /**
     * User and printer list are always replaced together, so the two never come from different
     * logins.
     */
    public void setUserJson(UserJson userJson,
                            List<UserPrinterJson> userPrinterJsonList) {
        this.userJson = userJson;
        this.userPrinterJsonList = userPrinterJsonList;
    }


    /**
     * The context must be an Activity, because the login button casts it in order to start
     * LoginActivity. Request code 1 routes the login result to that activity's onActivityResult.
     */
    public void LogInTip(final Context context) {
        CustomDialog.Builder builder = new CustomDialog.Builder(
                context);
        builder.setMessage(R.string.no_logining);
        builder.setTitle(R.string.dialog_title);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.action_login,
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        Intent intent = new Intent();
                        intent.setClass(context, LoginActivity.class);
                        ((Activity) context).startActivityForResult(intent, 1);
                        dialog.dismiss();
                    }
                });

        builder.setNegativeButton(R.string.action_cancel,
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    // 根据上传类型得到具体的服务器地址
    private void initUploadType() {
        // Any UploadType value other than UploadTypeHttp selects the HTTPS pair.
        if (Config.UploadType == Config.UploadTypeHttp) {
            BaseUrl = BaseUrlHttp;
            BaseUrlDownLoad = BaseUrlDownLoadHttp;
        } else {
            BaseUrl = BaseUrlHttps;
            BaseUrlDownLoad = BaseUrlDownLoadHttps;
        }
    }

    /**
     * Caches under an app-owned "lbkj" directory on disk with MD5 file names and no size limit,
     * plus an in-memory LRU cache of 5*1024*1024 = 5,242,880 bytes. Three worker threads run below
     * normal priority. LIFO ordering loads the most recently requested image first. Downloads use
     * 5,000 ms connect and read timeouts.
     */
    public static void initImageLoader(Context context) {

        File cacheDir = StorageUtils.getOwnCacheDirectory(context, "lbkj");
        strFilePath = cacheDir.getPath();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPoolSize(3)//线程池内加载的数量
                .imageDownloader(new SecureImageDownloader(context,5*1000, 5*1000))
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new LruMemoryCache(5*1024*1024))
                .memoryCacheSize(5*1024*1024)
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .diskCache(new UnlimitedDiscCache(cacheDir))
                .imageDownloader(new BaseImageDownloader(context,5*1000, 5*1000))
                .build();

        ImageLoader.getInstance().init(config);
    }

    /**
     * RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha, so resources with transparency
     * lose it.
     */
    public Bitmap readBitMap(Context context, int resId) {
        // The stream is closed after decoding; a close failure is only printed and the decoded
        // bitmap is still returned, which is null when decodeStream cannot decode the data.
        Options opt = new Options();
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        // 获取资源图片
        InputStream is = context.getResources().openRawResource(resId);
        Bitmap bitmap = BitmapFactory.decodeStream(is, null, opt);
        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    public void removeActivity(Activity a) {
        list.remove(a);
    }

    public void addActivity(Activity a) {
        list.add(a);
    }

    /**
     * Skips null entries. finish() only asks each activity to close, so killing the process right
     * afterwards means their later lifecycle callbacks may never run.
     */
    public void finishActivity() {
        for (Activity activity : list) {
            if (activity != null)
                activity.finish();
        }
        // 结束进程之前可以把你程序的注销或者退出代码放在这段代码之前
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
