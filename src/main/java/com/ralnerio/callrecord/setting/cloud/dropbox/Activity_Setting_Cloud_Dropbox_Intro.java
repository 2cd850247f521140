/*
 * Shows an intro screen for 1.5 seconds, then opens the Dropbox settings activity and closes
 * itself. The timer is posted in onCreate and again in each onResume, and cancelled in onPause.
 * When it runs, it first cancels any pending post and launches only if back has not been pressed.
 */
package com.ralnerio.callrecord.setting.cloud.dropbox;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;

import com.ralnerio.callrecord.Activity_Main_V2;
import com.ralnerio.callrecord.R;
import com.ralnerio.callrecord.common.CommonUtil;

public class Activity_Setting_Cloud_Dropbox_Intro extends ActionBarActivity {
	Context ctx = this;
	SharedPreferences sharedPref = null;

	/**
	 * Created on the UI thread, so the runnable runs there.
	 */
	private Handler handler = new Handler();
	boolean isBackbutton_press = false;

	private Runnable doUpdateTimer = new Runnable() {
		@Override
		public void run() {
			// Removing the pending callbacks makes one launch per timing, since both onCreate and
			// onResume post.
			handler.removeCallbacks(doUpdateTimer);
			if (!isBackbutton_press) {
				launch_setting_activity();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
		
		CommonUtil.setLocale(ctx);
		setContentView(R.layout.activity_setting_cloud_dropbox_intro);

		handler.postDelayed(doUpdateTimer, 1500);

	}

	boolean res = false;

	@Override
	protected void onResume() {
		super.onResume();
		CommonUtil.activity_language_change(ctx, Activity_Main_V2.class);
		// The delay that onPause stopped starts again; run() drops a second post.
		handler.postDelayed(doUpdateTimer, 1500);
	}

	@Override
	protected void onPause() {
		super.onPause();
		handler.removeCallbacks(doUpdateTimer);
	}

	/**
	 * onBackPressed finishes the intro after starting the settings activity, so back from settings
	 * does not return here.
	 */
	private void launch_setting_activity() {
		Intent intent = new Intent(ctx, Activity_Setting_Cloud_Dropbox.class);

		startActivity(intent);
		
		overridePendingTransition(R.anim.left_enter, R.anim.right_exit);
		onBackPressed();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// The flag is set before leaving so that a run still pending does not open the
			// settings activity.
			isBackbutton_press = true;
			onBackPressed();
			overridePendingTransition(R.anim.left_enter, R.anim.right_exit);
			break;
		}
		return res;
	}
}
