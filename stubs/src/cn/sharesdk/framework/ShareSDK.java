package cn.sharesdk.framework;

import android.content.Context;

/**
 * Stand-in for the ShareSDK entry class, which no registry serves. The app only initialises it
 * before sharing (tasks/CanvasSave); sharing goes through the system chooser, so this only keeps
 * the application context.
 */
public class ShareSDK {

    private static Context appContext;

    public static void initSDK(Context context) {
        Context app = context.getApplicationContext();
        appContext = app != null ? app : context;
    }
}
