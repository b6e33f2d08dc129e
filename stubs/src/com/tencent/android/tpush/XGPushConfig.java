package com.tencent.android.tpush;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the Tencent push (XG) settings class, which no registry serves: getToken gives
 * the device token XGPushManager.registerPush made and kept, or null before any registering.
 */
public class XGPushConfig {

    static final String PREFS = "tpush_standin";
    static final String KEY_TOKEN = "token";

    /** The token last read or made in this process; answers when the context can't be used. */
    static volatile String cachedToken;

    public static String getToken(Context context) {
        try {
            String token = prefs(context).getString(KEY_TOKEN, null);
            if (token != null) {
                cachedToken = token;
            }
            return token;
        } catch (RuntimeException notAttached) {
            // e.g. an Activity made with new and never attached (StartActivity's handler)
            return cachedToken;
        }
    }

    static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
