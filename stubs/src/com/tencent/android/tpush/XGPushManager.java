package com.tencent.android.tpush;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

/**
 * Stand-in for the Tencent push (XG) manager, which no registry serves (caller: StartActivity).
 * registerPush gives this device a token (random UUID hex, made once and kept in the stand-in's
 * SharedPreferences, so XGPushConfig.getToken has it as soon as registerPush returns) and reports
 * it to the callback on the main looper. onActivityStarted reports a notification click when the
 * activity's intent carries XGPushClickedResult.EXTRA_CUSTOM_CONTENT, once (the extra is taken).
 */
public class XGPushManager {

    public static void registerPush(Context context) {
        registerPush(context, null);
    }

    public static void registerPush(Context context, final XGIOperateCallback callback) {
        String token = null;
        String error = null;
        try {
            SharedPreferences prefs = XGPushConfig.prefs(context);
            token = prefs.getString(XGPushConfig.KEY_TOKEN, null);
            if (token == null) {
                token = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString(XGPushConfig.KEY_TOKEN, token).commit();
            }
            XGPushConfig.cachedToken = token;
        } catch (RuntimeException e) {
            error = String.valueOf(e);
        }
        if (callback == null) {
            return;
        }
        final String result = token;
        final String message = error;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (result != null) {
                    callback.onSuccess(result, 0);
                } else {
                    callback.onFail(null, -1, message);
                }
            }
        });
    }

    /** The click result of the notification that opened this activity, or null. */
    public static XGPushClickedResult onActivityStarted(Activity activity) {
        Intent intent = activity.getIntent();
        if (intent == null) {
            return null;
        }
        String content = intent.getStringExtra(XGPushClickedResult.EXTRA_CUSTOM_CONTENT);
        if (content == null) {
            return null;
        }
        intent.removeExtra(XGPushClickedResult.EXTRA_CUSTOM_CONTENT);
        return new XGPushClickedResult(content);
    }

    /** The stand-in keeps no per-activity state: nothing to do. */
    public static void onActivityStoped(Activity activity) {
    }
}
