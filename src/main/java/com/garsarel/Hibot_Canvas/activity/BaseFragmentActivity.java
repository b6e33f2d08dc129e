package com.garsarel.Hibot_Canvas.activity;

import android.support.v4.app.FragmentActivity;

/**
 * Base of DrawActivity: a support FragmentActivity, for getSupportFragmentManager().
 */
public class BaseFragmentActivity extends FragmentActivity {
}
