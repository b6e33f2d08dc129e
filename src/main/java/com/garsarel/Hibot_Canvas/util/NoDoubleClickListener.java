package com.garsarel.Hibot_Canvas.util;

import android.view.View;

/**
 * A click listener that swallows repeated clicks: a click within MIN_CLICK_DELAY_TIME ms of the
 * last accepted one on the same listener is ignored.
 */
public abstract class NoDoubleClickListener implements View.OnClickListener {
	public static final int MIN_CLICK_DELAY_TIME = 1000;
	private long lastClickTime = 0;

	public abstract void onNoDoubleClick(View v);

	@Override
	public void onClick(View v) {
		long currentTime = System.currentTimeMillis();
		// Strictly greater: a click exactly 1000 ms after the last accepted one is still ignored.
		// Ignored clicks do not restart the wait.
		if (currentTime - lastClickTime > MIN_CLICK_DELAY_TIME) {
			lastClickTime = currentTime;
			onNoDoubleClick(v);
		}
	}
}
