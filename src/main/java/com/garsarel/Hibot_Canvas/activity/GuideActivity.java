package com.garsarel.Hibot_Canvas.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * First start: notes that the guide was seen, so StartActivity goes straight to drawing from now
 * on, and opens DrawActivity.
 */
public class GuideActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences preferences = getSharedPreferences("first_tag", MODE_PRIVATE);
		preferences.edit().putBoolean("isFirstIn", false).commit();
		Intent intent = new Intent();
		intent.setClass(GuideActivity.this, DrawActivity.class);
		startActivity(intent);
		finish();
	}
}
