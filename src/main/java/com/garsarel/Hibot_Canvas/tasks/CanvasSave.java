/*
 * Saves a canvas bitmap off the UI thread and then acts on the saved file. The constructor chosen
 * sets the mode: a plain save with a timestamped name, a save followed by the print screen, or a
 * save under a share name followed by the share dialog. A progress dialog shows during the save.
 * Once the background save returns a path, the file is announced to the media scanner before
 * printing or sharing, and a null path only closes the dialog.
 */
package com.garsarel.Hibot_Canvas.tasks;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import com.garsarel.Hibot_Canvas.R;
import com.garsarel.Hibot_Canvas.activity.PrintSetActivity;
import com.garsarel.Hibot_Canvas.service.BitmapSaveService;
import com.garsarel.Hibot_Canvas.service.impl.BitmapSaveServiceImpl;
import com.garsarel.Hibot_Canvas.widget.MyProgressDialog;

import java.io.File;

import javax.security.auth.callback.Callback;

/**
 * Callback here is the javax.security.auth.callback marker interface, which has no methods to
 * implement.
 */
public class CanvasSave extends AsyncTask<Bitmap, Integer, String> implements
        Callback {

    private String SharePath;

    public CanvasSave(Context context, Bitmap bitmap) {
        this.context = context;
        this.service = new BitmapSaveServiceImpl(context);
        myProgressDialog = new MyProgressDialog(context);
        this.bitmap = bitmap;
        this.isPrint = false;
        this.isShare = false;
    }


    /**
     * The print mode. isSetCanvas is passed through to the print screen and stays false in the
     * other two modes.
     */
    public CanvasSave(Context context, Bitmap bitmap, boolean isSetCanvas) {
        this.context = context;
        this.service = new BitmapSaveServiceImpl(context);
        myProgressDialog = new MyProgressDialog(context);
        this.bitmap = bitmap;
        this.isPrint = true;
        this.isShare = false;
        this.isSetCanvas = isSetCanvas;
    }

    public CanvasSave(Context context, Bitmap bitmap, String share) {
        this.context = context;
        this.service = new BitmapSaveServiceImpl(context ,share);
        myProgressDialog = new MyProgressDialog(context);
        this.bitmap = bitmap;
        this.isPrint = false;
        this.isShare = true;
    }

    /**
     * The bitmap saved is the one passed to execute, not the one given to the constructor. The
     * file name depends only on which service the constructor built.
     */
    @Override
    protected String doInBackground(Bitmap... params) {
        if (isShare)
        {
            return service.save(params[0]);
        }
        else
        {
            return service.save(params[0]);
        }
    }

    @Override
    protected void onPostExecute(String result) {

        // Dismissed before the result check, so the dialog closes even when saving failed.
        myProgressDialog.dismiss();
        if (result != null) {

            String sendpath = result;
            // Asks the media scanner to index the new file so it shows up in the gallery.
            galleryAddPic(sendpath);
            if (isPrint) {
                startPrint(sendpath);
            }
            if (isShare)
            {
                SharePath = sendpath;
                showShare(sendpath);
            }
        }
    }

    @Override
    protected void onPreExecute() {
        myProgressDialog.setText(context.getString(R.string.doing_save));
        myProgressDialog.show();
        super.onPreExecute();
    }

    /**
     * Opens the print screen for the saved file; a null path does nothing.
     */
    void startPrint(String path) {
        if (path != null) {
            Intent intent = new Intent();
            intent.setClass(context, PrintSetActivity.class);
            intent.putExtra("setcanvas", isSetCanvas);
            intent.putExtra("canvasPath", path);
            context.startActivity(intent);
        }

    }

    private void galleryAddPic(String path) {
        Intent mediaScan = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(path);
        Uri contentUri = Uri.fromFile(f);
        mediaScan.setData(contentUri);
        context.sendBroadcast(mediaScan);
    }

    /*分享功能 */
    private void showShare(String ImagePath)
    {
        // The SDK is initialised before the share panel is built, and the image shared is the file
        // just saved.
        ShareSDK.initSDK(context);
        OnekeyShare oks = new OnekeyShare();
        //关闭sso授权
        oks.disableSSOWhenAuthorize();

        // title标题
        oks.setTitle(context.getResources().getString(R.string.share));
        // titleUrl是标题的网络链接
        oks.setTitleUrl("http://sharesdk.cn");
        // text是分享文本
        oks.setText("我是分享文本");
        // imagePath是图片的本地路径
        oks.setImagePath(ImagePath);
        // url是分享链接
        oks.setUrl("http://sharesdk.cn");
        // comment是我对这条分享的评论
        oks.setComment("我是测试评论文本");
        // site是分享此内容的网站名称
        oks.setSite(context.getResources().getString(R.string.app_name));
        // siteUrl是分享此内容的网站地址
        oks.setSiteUrl("http://sharesdk.cn");

        // 启动分享GUI
        oks.setShareContentCustomizeCallback(new ShareContentCustomizeDemo());
        oks.show(context);
    }
    // 分享内容自定义回调，不修改分享参数
    public class ShareContentCustomizeDemo implements ShareContentCustomizeCallback {

        @Override
        public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
        }
    }

    private Bitmap bitmap;
    private MyProgressDialog myProgressDialog;
    private BitmapSaveService service;
    private Context context;
    private boolean isPrint;
    private boolean isShare;
    private boolean isSetCanvas;
}
