/*
 * Shows a read-only screen listing the device's build properties as NAME=value lines, under a
 * themed toolbar with an up arrow. onCreate picks the theme from the pref_app_theme preference,
 * inflates the layout and fills the text view. The toolbar's up arrow and the hardware back key
 * both leave with the same left-enter, right-exit slide. The other lifecycle overrides print to
 * the console, and onResume also calls CommonUtil.activity_language_change.
 */
package com.ralnerio.callrecord.info.truble;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.ralnerio.callrecord.Activity_Main_V2;
import com.ralnerio.callrecord.R;
import com.ralnerio.callrecord.common.CommonUtil;
import com.ralnerio.callrecord.common.dataaccess.DBHelper;

public class Activity_Truble3 extends ActionBarActivity {

	Context ctx = this;
	
	/**
	 * Default shared preferences, used here only to choose the theme in onCreate.
	 */
	SharedPreferences sharedPref = null;
	DBHelper dbHelper = null;
	SQLiteDatabase db = null;
	boolean res = false;

	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
		
		// The theme is set before super.onCreate and setContentView so the inflated views use it.
		// 0 picks MyTheme; 1, 2 or a missing key (read as 1) picks MyTheme_Light; any other value
		// leaves the theme unchanged.
		if(sharedPref.getInt("pref_app_theme", 1) == 0){
			setTheme(R.style.MyTheme);
		}else if(sharedPref.getInt("pref_app_theme", 1) == 1 || sharedPref.getInt("pref_app_theme", 1) == 2){
			setTheme(R.style.MyTheme_Light);
		}
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		CommonUtil.setLocale(ctx);
		setContentView(R.layout.activity_truble3);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		getSupportActionBar().setTitle("\uc791\ub3d9\uc624\ub958 \ubcf4\uace0\ud558\uae30");
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// android 5.0 이상인 경우
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			// android 5.0 이상인경우 ActionBar의 elevation을 사용할수 있다
			getSupportActionBar().setElevation(CommonUtil.dp2px(ctx, 5));

			// android 5.0 이상인경우 ActionBar의 bottom line을 지워준다
			findViewById(R.id.toolbar_bootom_line).setVisibility(View.INVISIBLE);
		}


		
		// Each Build field becomes one NAME=value line. The last line has no trailing newline, so
		// the text ends with the SDK level, e.g. VERSION.SDK_INT=21.
		String device_info = "";
		device_info += "BOARD=" + Build.BOARD + "\n";
		device_info += "BOOTLOADER=" + Build.BOOTLOADER + "\n";
		device_info += "BRAND=" + Build.BRAND + "\n";
		device_info += "CPU_ABI=" + Build.CPU_ABI + "\n";
		device_info += "CPU_ABI2=" + Build.CPU_ABI2 + "\n";
		device_info += "DEVICE=" + Build.DEVICE + "\n";
		device_info += "DISPLAY=" + Build.DISPLAY + "\n";
		device_info += "FINGERPRINT=" + Build.FINGERPRINT + "\n";
		device_info += "HARDWARE=" + Build.HARDWARE + "\n";
		device_info += "HOST=" + Build.HOST + "\n";
		device_info += "ID=" + Build.ID + "\n";
		device_info += "MANUFACTURER=" + Build.MANUFACTURER + "\n";
		device_info += "MODEL=" + Build.MODEL + "\n";
		device_info += "PRODUCT=" + Build.PRODUCT + "\n";
		device_info += "VERSION.CODENAME=" + Build.VERSION.CODENAME + "\n";
		device_info += "VERSION.INCREMENTAL=" + Build.VERSION.INCREMENTAL + "\n";
		device_info += "VERSION.RELEASE=" + Build.VERSION.RELEASE + "\n";
		device_info += "VERSION.SDK_INT=" + Build.VERSION.SDK_INT;
		
		
		TextView edit_device_info = (TextView) findViewById(R.id.edit_device_info);
		edit_device_info.setText(device_info);
	}



	@Override
	protected void onResume() {
		super.onResume();
		
		System.out.println("onResume");
		
		// This runs on every resume, not only the first, so it also happens when the user comes
		// back to this screen.
		CommonUtil.activity_language_change(ctx, Activity_Main_V2.class);
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		System.out.println("onPause");

		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		System.out.println("onDestroy");
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// toolbar에서 home 선택(뒤로 가기)
		case android.R.id.home:
			// The slide transition is requested right after onBackPressed so it replaces the
			// default closing animation. Menu ids other than home return false, meaning not
			// handled.
			onBackPressed();
            overridePendingTransition(R.anim.left_enter, R.anim.right_exit);
			return super.onOptionsItemSelected(item);
		default:
			return false;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		
		// Only the back key is acted on. Every key, back included, gets the value of res, which
		// nothing in this class changes from false.
		switch(keyCode){
		case KeyEvent.KEYCODE_BACK:
			onBackPressed();
            overridePendingTransition(R.anim.left_enter, R.anim.right_exit);
			break;
		}
		return res;
	}
	
	
}
