/*
 * Shows an intro layout for one second, then opens the product info screen and closes itself,
 * unless the back key was pressed first. The delay is a Runnable on a Handler, posted again in
 * onResume and removed in onPause.
 */
package com.ralnerio.callrecord.setting.cloud.acrcloud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import com.ralnerio.callrecord.R;

public class Activity_Setting_Cloud_ACRCloud_Intro extends Activity {
	Context ctx = this;
	
	boolean isBackbutton_press = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_setting_cloud_acrcloud_intro);
		
		// The onResume that follows removes this post and posts again, so the second is counted
		// from onResume.
		handler.postDelayed(doUpdateTimer, 1000);
	}
	
	private Handler handler = new Handler();
	private Runnable doUpdateTimer = new Runnable() {
		public void run() {
			launch_product_info_activity();
		}
	};

	// The delay stops while the screen is away and starts again on its return.
	@Override
	protected void onResume() {
		super.onResume();
		handler.removeCallbacks(doUpdateTimer);
		handler.postDelayed(doUpdateTimer, 1000);
	}

	@Override
	protected void onPause() {
		super.onPause();
		handler.removeCallbacks(doUpdateTimer);
	}
	
	private void launch_product_info_activity() {
		if(!isBackbutton_press) {
			Intent intent;
			intent = new Intent(ctx, Activity_Setting_Cloud_ACRCloud_Product_Info.class);
			// With SINGLE_TOP and CLEAR_TOP, an info screen already in the task is reused instead
			// of a new one being stacked.
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			overridePendingTransition(R.anim.left_enter, R.anim.right_exit);
			
			// Closes the intro so back from the info screen does not return here.
			onBackPressed();
		}
	}
	
	boolean res = false;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Set before onBackPressed so a run that fires before onPause removes it opens
			// nothing.
			isBackbutton_press = true;
			onBackPressed();
			overridePendingTransition(R.anim.left_enter, R.anim.right_exit);
			return res;
		default:
			break;
		}
		return res;
	}

}
