/*
 * Shows the ACRCloud console settings screen, whose only data is the signed-in account read from
 * the default shared preferences. The account text is refreshed on every resume, so a change
 * stored elsewhere shows when the user comes back. The up button and the back key both leave the
 * screen through onBackPressed with the same left-enter, right-exit animation.
 */
package com.ralnerio.callrecord.setting.cloud.acrcloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.ralnerio.callrecord.R;
import com.ralnerio.callrecord.common.CommonUtil;

public class Activity_Setting_Cloud_ACRCloud_Consol_Setting extends ActionBarActivity {
	Context ctx = this;

	SharedPreferences sharedPref;

	TextView tv_consol_setting_account;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The preferences are fetched here so that onResume, which always runs after onCreate, can
		// read them.
		sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);

		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_setting_cloud_acrcloud_consol_setting);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// From API 21 the action bar gets a 5 dp elevation and the toolbar_bootom_line view is
		// hidden; earlier versions keep the line visible.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getSupportActionBar().setElevation(CommonUtil.dp2px(ctx, 5));
			findViewById(R.id.toolbar_bootom_line).setVisibility(View.INVISIBLE);
		}

		tv_consol_setting_account = (TextView) findViewById(R.id.tv_consol_setting_account);
	}

	/**
	 * With no acrcloud_login_account stored, the text is set to an empty string.
	 */
	protected void onResume() {
		super.onResume();

		// 로그인 계정 표시
		tv_consol_setting_account.setText(sharedPref.getString("acrcloud_login_account", ""));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			overridePendingTransition(R.anim.left_enter, R.anim.right_exit);
			return super.onOptionsItemSelected(item);

		default:
			return false;
		}
	}

	/**
	 * onKeyDown returns this value for every key; it starts false and the shown code never sets
	 * it.
	 */
	boolean res = false;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			onBackPressed();
			overridePendingTransition(R.anim.left_enter, R.anim.right_exit);
			return res;
		// Keys other than back are not passed to super; they return res.
		default:
			break;
		}
		return res;
	}

}
