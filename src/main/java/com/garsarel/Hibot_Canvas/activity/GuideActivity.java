package com.garsarel.Hibot_Canvas.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.garsarel.Hibot_Canvas.R;
import com.garsarel.Hibot_Canvas.util.NoDoubleClickListener;

/**
 * First start: shows how the app is used and notes that the guide was seen, so StartActivity goes
 * straight to drawing from now on; a tap opens DrawActivity.
 */
public class GuideActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences preferences = getSharedPreferences("first_tag", MODE_PRIVATE);
		// Written at once, before any tap, so leaving the guide some other way still counts as
		// seen; commit() writes synchronously.
		preferences.edit().putBoolean("isFirstIn", false).commit();
		TextView guide = new TextView(this);
		guide.setText(R.string.guide_tap_to_start);
		guide.setGravity(Gravity.CENTER);
		guide.setTextSize(24);
		guide.setOnClickListener(new NoDoubleClickListener() {
			@Override
			public void onNoDoubleClick(View v) {
				Intent intent = new Intent();
				intent.setClass(GuideActivity.this, DrawActivity.class);
				startActivity(intent);
				// Finished so that Back from drawing does not return to the guide.
				finish();
			}
		});
		setContentView(guide);
	}
}
