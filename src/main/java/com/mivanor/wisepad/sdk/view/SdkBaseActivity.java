/*
 * Base screen for SDK activities: on creation it picks up the shared session state and titles the
 * window by gateway environment, and on start it looks up the top bar's menu and cancel layouts
 * for subclasses to use. Subclasses must set their content view in onCreate, before onStart runs,
 * or these lookups return null.
 */
package com.mivanor.wisepad.sdk.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.R;
import com.mivanor.wisepad.sdk.customviews.ProcessingDialogLite;
import com.mivanor.wisepad.sdk.data.SessionState;

public class SdkBaseActivity extends Activity {

	public SessionState sdkData = null;

	public boolean enabled = true;

	public LinearLayout menuLayout = null;
	public LinearLayout cancelLayout = null;

	private LinearLayout headerLayout = null;

	public boolean processing = false;

	private ProcessingDialogLite dialog = null;

	private BroadcastReceiver receiver = null;

	public boolean paused = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		sdkData = SessionState.getInstance();

		// Only PRODUCTION gets the live title; every other environment value gets the labs title.
		if (SessionState.gatewayEnvironmentCopy == MSWisepadController.GATEWAY_ENVIRONMENT.PRODUCTION) {

			setTitle(getString(R.string.app_name_live));
		} else {
            setTitle(getString(R.string.app_name_labs));
		}

	}

	@Override
	protected void onStart() {
		menuLayout = (LinearLayout) findViewById(R.id.topbar_LNR_topbar_menu);
		cancelLayout = (LinearLayout) findViewById(R.id.topbar_LNR_topbar_cancel);

		super.onStart();
	}
}
