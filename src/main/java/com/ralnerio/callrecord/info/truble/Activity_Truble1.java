/*
 * A portrait-locked screen whose toolbar has an up arrow and whose single button opens
 * Activity_Truble2. onCreate applies the stored theme, the locale, a fixed title and the toolbar
 * styling. The toolbar's up arrow and the hardware back key both leave through onBackPressed with
 * the same slide animation. onResume asks CommonUtil to handle a language change each time the
 * screen returns.
 */
package com.ralnerio.callrecord.info.truble;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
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
import android.widget.Button;

import com.ralnerio.callrecord.Activity_Main_V2;
import com.ralnerio.callrecord.R;
import com.ralnerio.callrecord.common.CommonUtil;
import com.ralnerio.callrecord.common.dataaccess.DBHelper;

public class Activity_Truble1 extends ActionBarActivity {

	Context ctx = this;
	SharedPreferences sharedPref = null;
	DBHelper dbHelper = null;
	SQLiteDatabase db = null;
	boolean res = false;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A pref_app_theme of 0 picks MyTheme; 1 or 2, or no stored value since the default is 1,
		// picks MyTheme_Light; any other value keeps the manifest theme.
		sharedPref = PreferenceManager.getDefaultSharedPreferences(this.ctx);

		if (sharedPref.getInt("pref_app_theme", 1) == 0)
			setTheme(R.style.MyTheme);
		else if (sharedPref.getInt("pref_app_theme", 1) == 1 || sharedPref.getInt("pref_app_theme", 1) == 2)
			setTheme(R.style.MyTheme_Light);

		// super.onCreate runs only after setTheme, so the chosen theme is in place before the
		// layout is inflated.
		super.onCreate(savedInstanceState);

		// 세로 방향으로 고정
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// 테스크바 언어 변경
		CommonUtil.setLocale(ctx);

		setContentView(R.layout.activity_truble1);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		// The toolbar must be installed as the support action bar before getSupportActionBar() can
		// return it for the calls below.
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true); // 백버튼 생성

		// 롤리팝으로 변경될 경우 Elevation 시각효과를 가미한다. (그림자 표시를 위한 처리)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// From API 21 a 5dp elevation shadow replaces the separate bottom line view, which is
			// hidden.
			getSupportActionBar().setElevation(CommonUtil.dp2px(this.ctx,5));
			findViewById(R.id.toolbar_bootom_line).setVisibility(View.INVISIBLE);
		}

		getSupportActionBar().setTitle("\uc791\ub3d9\uc624\ub958 \ubcf4\uace0\ud558\uae30");

		Button layout_button = (Button) findViewById(R.id.layout_button);

		layout_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(ctx,Activity_Truble2.class);
				startActivity(intent);
				overridePendingTransition(R.anim.left_enter, R.anim.right_exit);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		System.out.println("onResume");

		// 언어가 변경되면 재시작한다
		CommonUtil.activity_language_change(this.ctx,Activity_Main_V2.class);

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
		boolean res = false;

		switch (item.getItemId()) {
		case android.R.id.home: { // 액션 버튼만 적용 된다
			onBackPressed();
			// Called right after onBackPressed so that leaving this screen uses the same slide
			// animation.
			overridePendingTransition(R.anim.left_enter, R.anim.right_exit);
			
			// action bar가 클릭 되었을때 처리할 이벤트가 있으면 true가 return 될것이다.
			res = super.onOptionsItemSelected(item);
			break;
		}
		}
		return res;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: { // 백 키 선택시 동작
			this.onBackPressed();
			overridePendingTransition(R.anim.left_enter, R.anim.right_exit);
			break;
		}
		}
		// Returns the field res, which nothing in this class assigns, so every key reports false.
		return res;
	}

}
