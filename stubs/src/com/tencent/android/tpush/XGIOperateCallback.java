package com.tencent.android.tpush;

/**
 * Stand-in for the Tencent push (XG) operation callback, which no registry serves: told how
 * XGPushManager.registerPush went (data is the device token on success).
 */
public interface XGIOperateCallback {
    void onSuccess(Object data, int flag);

    void onFail(Object data, int errCode, String msg);
}
