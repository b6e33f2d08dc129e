/*
 * Shows a sized help panel whose WebView loads a fixed remote image. onCreate registers the
 * activity with the application, then SetItemSizeAndPos looks up the views and scales the panel,
 * close button and WebView from the screen's long side; InitControl must run after it, because it
 * uses the view fields that call fills. Back steps through WebView history before closing.
 */
package com.garsarel.Hibot_Canvas.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.garsarel.Hibot_Canvas.R;
import com.garsarel.Hibot_Canvas.application.AppApplication;
import com.garsarel.Hibot_Canvas.util.NoDoubleClickListener;

public class HelpActivity extends Activity {
    WebView wv_help;
    Button btn_closs;
    RelativeLayout RelativeLayoutPart = null;
    RelativeLayout RelativeLayoutPart1 = null;

    private AppApplication globalApp;
    ImageView BgImageView = null;
    Bitmap bgBitmap = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        globalApp = (AppApplication) getApplication();
        globalApp.addActivity(this);
        SetItemSizeAndPos();
        InitControl();
    }

    private void SetItemSizeAndPos(){
        btn_closs = (Button)findViewById(R.id.Close);
        wv_help =(WebView)findViewById(R.id.wv_help);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int ScreenWidth = dm.widthPixels;
        int ScreenHeight = dm.heightPixels;
        int mScreenWidth;
        int mScreenHeight;
        float fRatioWindowBgW2ScreenBgW = 0.78f;

        // Orders the sides so mScreenWidth is the long one in either orientation; a 1080x1920
        // portrait screen gives 1920 and 1080.
        if (ScreenWidth > ScreenHeight) {
            mScreenWidth = ScreenWidth;
            mScreenHeight = ScreenHeight;
        } else {
            mScreenWidth = ScreenHeight;
            mScreenHeight = ScreenWidth;
        }
        // ratio is long side over short side, so it is at least 1 and always above 0.7; the dialog
        // width is therefore always half the long side.
        float ratio = (float) mScreenWidth / mScreenHeight;
        if (ratio > 0.7 ){
            fRatioWindowBgW2ScreenBgW = 0.5f;
        }
        RelativeLayoutPart = (RelativeLayout) findViewById(R.id.RelativeLayoutPart); //total layout
        RelativeLayoutPart1 = (RelativeLayout)findViewById(R.id.RelativeLayoutPart1);
        BgImageView = (ImageView)findViewById(R.id.BgImage);
        bgBitmap = globalApp.readBitMap(this, R.drawable.other_window_bg);
        BgImageView.setImageBitmap(bgBitmap);
        LayoutParams laParams = (LayoutParams) RelativeLayoutPart.getLayoutParams();
        laParams.width = (int) (mScreenWidth * fRatioWindowBgW2ScreenBgW);
        // Height follows the application's height-to-width factor, and adding 0.5 before the int
        // cast rounds to nearest: a factor of 0.75 and width 960 give 720.
        laParams.height = (int) (laParams.width * globalApp.fDlgBgH2W + 0.5);
        RelativeLayoutPart.setLayoutParams(laParams);
        LayoutParams btParams_close = (LayoutParams) btn_closs.getLayoutParams();
        // The button size is the panel size divided by two application factors, so they must be
        // non-zero; a zero yields float infinity, which the cast turns into Integer.MAX_VALUE.
        btParams_close.width = (int)(laParams.width/globalApp.fCloseImageW2DlgBgImage);
        btParams_close.height = (int)(laParams.height/globalApp.fCloseImageH2DlgBgImage);
        // Zero margins let the button sit flush against whatever edges its layout rules pin it to.
        btParams_close.rightMargin = 0;
        btParams_close.topMargin = 0;
        btn_closs.setLayoutParams(btParams_close);
        LayoutParams btParams_webview = (LayoutParams) wv_help.getLayoutParams();
        // The WebView gets 70% of the panel width and 80% of the height left after the close
        // button; a 960-wide panel gives 672.
        btParams_webview.width = (int)(laParams.width * 0.7);
        btParams_webview.height = (int)((laParams.height - btParams_close.height)*0.8);
        wv_help.setLayoutParams(btParams_webview);
    }
    private void InitControl() {
        // Each click that NoDoubleClickListener passes on closes the activity.
        btn_closs.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                finish();
            }
        });
        // Starts loading a fixed remote address, so the help content needs network access.
        wv_help.loadUrl("http://www.printer-vendor.example:8080/static/models/meizi/images/nvhai.png");
        wv_help.setWebViewClient(new webViewClient());
        // Enables built-in zoom so the loaded image can be scaled.
        wv_help.getSettings().setBuiltInZoomControls(true);
    }
    //keyEvent
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the WebView has history, Back returns to the previous page and is consumed.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && wv_help.canGoBack()) {
            wv_help.goBack();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // With no history the activity finishes, yet returning false reports the key as
            // unhandled.
            finish();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
    // 不掉起浏览器
    private class webViewClient extends WebViewClient{
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url){
            // Loads each followed link in this same view; returning true tells the WebView the app
            // handled the navigation.
            view.loadUrl(url);
            return true;
        }
    }
}
