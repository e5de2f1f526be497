package com.mivanor.wisepad.sdk.view.login;

import android.app.Activity;

/**
 * The SDK's login screen. The screens share its click time so that a button tapped twice within
 * two seconds, on this screen or another, sends one request.
 */
public class MSLoginActivity extends Activity {

	/** Time (System.currentTimeMillis) of the last accepted button tap; 0 before any. */
	public static long lastClickTime = 0;
}
