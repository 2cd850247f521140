package com.ralnerio.callrecord;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;

import com.google.android.gcm.GCMRegistrar;
import com.ralnerio.callrecord.common.CommonUtil;

/**
 * Main screen: a toolbar and the navigation drawer (Fragment_Nav_Drawer) that opens the other
 * screens. Reopened with CLEAR_TOP and SINGLE_TOP, so the intent arrives in onNewIntent.
 */
public class Activity_Main_V2 extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		// pref_app_theme 0 is the dark theme, 1 or 2 the light one, as on the other screens.
		if (sharedPref.getInt("pref_app_theme", 1) == 0) setTheme(R.style.MyTheme);
		else setTheme(R.style.MyTheme_Light);

		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		CommonUtil.setLocale(this);
		setContentView(R.layout.activity_main_v2);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		DrawerLayout dlDrawer = (DrawerLayout) findViewById(R.id.dl_activity_main_drawer);
		ActionBarDrawerToggle dtToggle = new ActionBarDrawerToggle(this, dlDrawer, toolbar, R.string.drawer_open, R.string.drawer_close);
		dlDrawer.setDrawerListener(dtToggle);
		dtToggle.syncState();

		// Push notices: GCMIntentService.onRegistered sends the id to the server.
		GCMRegistrar.register(this, GCMIntentService.PROJECT_ID);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		CommonUtil.activity_language_change(this, Activity_Main_V2.class);
	}
}
