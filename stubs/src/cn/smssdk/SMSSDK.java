package cn.smssdk;

import android.content.Context;
import android.util.Log;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the SMS verification-code SDK, which no registry serves (callers: RegisterActivity,
 * UserInfoActivity). getVerificationCode makes a fresh four-digit code for the phone and "sends"
 * it by writing it to the log (tag "SMSSDK", message "code 1234 sent to +86 13800138000");
 * submitVerificationCode checks a code against the last one sent to that phone, which can be used
 * once. Both answer every registered EventHandler on a new thread: result RESULT_COMPLETE (-1)
 * with the phone number as data, or RESULT_ERROR (0) with a Throwable as data.
 */
public class SMSSDK {

    public static final int EVENT_GET_VERIFICATION_CODE = 2;
    public static final int EVENT_SUBMIT_VERIFICATION_CODE = 3;
    public static final int RESULT_COMPLETE = -1;
    public static final int RESULT_ERROR = 0;

    private static final String TAG = "SMSSDK";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final List<EventHandler> handlers = new CopyOnWriteArrayList<EventHandler>();
    /** The last code sent, keyed by "zone phone". */
    private static final Map<String, String> codes = new HashMap<String, String>();
    private static volatile String appKey;

    /**
     * Only the key is kept and later checked for null; context and secret are ignored, while the
     * real SDK authenticates the app key and secret with its server.
     */
    public static void initSDK(Context context, String key, String secret) {
        appKey = key;
    }

    public static void registerEventHandler(EventHandler handler) {
        if (handler != null) {
            handlers.add(handler);
        }
    }

    public static void unregisterAllEventHandler() {
        handlers.clear();
    }

    public static void getVerificationCode(String zone, String phone) {
        if (appKey == null) {
            answer(EVENT_GET_VERIFICATION_CODE, RESULT_ERROR, new IllegalStateException("SMSSDK.initSDK was not called"));
            return;
        }
        if (phone == null || !phone.matches("\\d{5,15}")) {
            answer(EVENT_GET_VERIFICATION_CODE, RESULT_ERROR, new IllegalArgumentException("bad phone number: " + phone));
            return;
        }
        String code = String.format("%04d", RANDOM.nextInt(10000));
        synchronized (codes) {
            codes.put(zone + " " + phone, code);
        }
        Log.i(TAG, "code " + code + " sent to +" + zone + " " + phone);
        answer(EVENT_GET_VERIFICATION_CODE, RESULT_COMPLETE, phone);
    }

    public static void submitVerificationCode(String zone, String phone, String code) {
        boolean right;
        synchronized (codes) {
            String sent = codes.get(zone + " " + phone);
            right = sent != null && sent.equals(code);
            if (right) {
                codes.remove(zone + " " + phone);
            }
        }
        if (right) {
            answer(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_COMPLETE, phone);
        } else {
            answer(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_ERROR, new IllegalArgumentException("wrong verification code for +" + zone + " " + phone));
        }
    }

    /** Calls every registered handler on a new thread, as a network answer would arrive. */
    private static void answer(final int event, final int result, final Object data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (EventHandler handler : handlers) {
                    handler.afterEvent(event, result, data);
                }
            }
        }, "SMSSDK-answer").start();
    }
}
