package cn.smssdk;

/**
 * Stand-in for the SMS SDK's event handler, which no registry serves: apps override afterEvent,
 * which SMSSDK calls off the UI thread with the event (SMSSDK.EVENT_*), the result
 * (SMSSDK.RESULT_COMPLETE or SMSSDK.RESULT_ERROR) and the data (a Throwable on error).
 */
public class EventHandler {

    public void afterEvent(int event, int result, Object data) {
    }
}
