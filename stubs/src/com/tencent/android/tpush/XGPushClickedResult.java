package com.tencent.android.tpush;

/**
 * Stand-in for the Tencent push (XG) click result, which no registry serves: what
 * XGPushManager.onActivityStarted reports when the activity was opened from a notification, i.e.
 * when its intent carries the string extra EXTRA_CUSTOM_CONTENT (the notification's custom
 * content, JSON text such as {"login":1}).
 */
public class XGPushClickedResult {

    /** Intent extra holding a clicked notification's custom content (JSON text). */
    public static final String EXTRA_CUSTOM_CONTENT = "com.tencent.android.tpush.CUSTOM_CONTENT";

    private final String customContent;

    XGPushClickedResult(String customContent) {
        this.customContent = customContent;
    }

    public String getCustomContent() {
        return customContent;
    }
}
