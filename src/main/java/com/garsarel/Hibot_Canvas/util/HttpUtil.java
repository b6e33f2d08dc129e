package com.garsarel.Hibot_Canvas.util;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * One shared AsyncHttpClient for the whole app. The handlers call back on the looper of the
 * thread that created them (the UI thread for every caller).
 */
public class HttpUtil {
	/**
	 * Shared by every caller, so settings made on it apply to all requests.
	 */
	private static final AsyncHttpClient client = new AsyncHttpClient();

	public static void get(Context context, String url, AsyncHttpResponseHandler handler) {
		client.get(context, url, handler);
	}

	public static void get(Context context, String url, RequestParams params, AsyncHttpResponseHandler handler) {
		client.get(context, url, params, handler);
	}

	public static void post(Context context, String url, RequestParams params, AsyncHttpResponseHandler handler) {
		client.post(context, url, params, handler);
	}

	/**
	 * Cancels the requests that were started with this context.
	 */
	public static void stop(Context context, boolean mayInterruptIfRunning) {
		// Requests started with another Context object, such as the application context, are not
		// cancelled.
		client.cancelRequests(context, mayInterruptIfRunning);
	}
}
