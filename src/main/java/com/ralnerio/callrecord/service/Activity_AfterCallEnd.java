/*
 * Shows a translucent popup for one CALL_HISTORY row, picked by the k_history_no intent extra (1
 * if absent), with the call's type, format, length, size, numbers, date and an editable memo. When
 * the row exists, onCreate fills the views and starts a background countdown from autosave_second
 * that calls saveHistory on the UI thread when it reaches zero. saveHistory writes the memo,
 * restarts CloudSyncService, then slides the panel down and closes. deleteHistory asks for
 * confirmation, then removes the recording file and the row's entries in three tables before the
 * same slide-out. The screen also closes when it is paused, and on resume when the row is gone.
 */
package com.ralnerio.callrecord.service;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.telephony.PhoneNumberUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnerio.callrecord.Activity_Main_V2;
import com.ralnerio.callrecord.R;
import com.ralnerio.callrecord.common.CommonUtil;
import com.ralnerio.callrecord.common.dataaccess.DBHelper;

import java.io.File;

import org.apache.commons.lang.StringUtils;

public class Activity_AfterCallEnd extends ActionBarActivity implements View.OnClickListener {
	SharedPreferences sharedPref;
	Context ctx = this;

	/**
	 * Set when the entry animation starts, so onWindowFocusChanged plays the slide-in only the
	 * first time focus arrives.
	 */
	boolean isFirst = false;
	/**
	 * HISTORY_NO of the row on screen. Every query, update and delete in this class is keyed on
	 * it.
	 */
	int k_history_no = 0;
	/**
	 * Seconds left before auto-save. The countdown thread decrements it and the UI thread reads
	 * it, so both share this field.
	 */
	int autosave_second = 5;
	boolean res = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
		
		CommonUtil.setLocale(ctx);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_aftercallend);

		RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout);
		// Drawable alpha runs from 0 to 255, so 150 leaves the backdrop partly see-through.
		layout.getBackground().setAlpha(150);

		// Below API 11 the panel gets a plain white background with black text in the three
		// labels.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			LinearLayout main_layout = (LinearLayout) findViewById(R.id.main_layout);
			main_layout.setBackgroundColor(Color.WHITE);
			TextView txt_top_right = (TextView) findViewById(R.id.txt_top_right);
			txt_top_right.setTextColor(Color.BLACK);
			TextView txt_middle_right = (TextView) findViewById(R.id.txt_middle_right);
			txt_middle_right.setTextColor(Color.BLACK);
			TextView txt_bottom_right = (TextView) findViewById(R.id.txt_bottom_right);
			txt_bottom_right.setTextColor(Color.BLACK);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Touching outside the window does not close it. This call exists only from API 11,
			// hence the version check.
			setFinishOnTouchOutside(false);
		}

		k_history_no = getIntent().getIntExtra("k_history_no", 1);

		// DB에서 히스토리번호로 데이타를 가져온다
		DBHelper dbHelper = new DBHelper(ctx);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor;

		String sql = "";
		sql += "	SELECT  	";
		sql += "		A.*  	";
		sql += "	FROM CALL_HISTORY A WHERE HISTORY_NO=?  	";
		cursor = db.rawQuery(sql, new String[] { k_history_no + "" });
		// On an empty result isAfterLast is true, so nothing is shown and no countdown starts. The
		// buttons are still wired below.
		cursor.moveToFirst();
		if (!cursor.isAfterLast()) {
			String CALL_TYPE = cursor.getString(cursor.getColumnIndex("CALL_TYPE"));
			String SAMPLING_RATE = cursor.getString(cursor.getColumnIndex("SAMPLING_RATE"));
			String PHONE_NUMBER = cursor.getString(cursor.getColumnIndex("PHONE_NUMBER"));
			String CONTACTS_NAME = cursor.getString(cursor.getColumnIndex("CONTACTS_NAME"));
			int CALL_LENGTH = cursor.getInt(cursor.getColumnIndex("CALL_LENGTH"));
			// A null FILE_SIZE column becomes "0", so FormatSize receives 0.
			String FILE_SIZE = CommonUtil.FormatSize(
					Long.parseLong(StringUtils.defaultString(cursor.getString(cursor.getColumnIndex("FILE_SIZE")), "0")));
			String FILE_NAME = cursor.getString(cursor.getColumnIndex("FILE_NAME"));
			String MEMO = cursor.getString(cursor.getColumnIndex("MEMO"));
			String REG_DATE = cursor.getString(cursor.getColumnIndex("REG_DATE"));

			String call_length = "";
			// Lengths over a minute are split into minutes and seconds: 125 gives "2min 5sec",
			// while exactly 60 stays "60sec".
			if (CALL_LENGTH > 60) {
				call_length = CALL_LENGTH / 60 + "min" + " " + CALL_LENGTH % 60 + "sec";
			} else {
				call_length = CALL_LENGTH + "sec";
			}

			// Takes the text after the last dot and appends the rate. For "rec.amr" with rate
			// "8000" this gives "amr(8000)". A name without a dot keeps the whole name, since
			// lastIndexOf returns -1.
			String file_ext = FILE_NAME.substring(FILE_NAME.lastIndexOf(".") + 1, FILE_NAME.length());
			file_ext += "(" + SAMPLING_RATE + ")";

			String call_type_lang = "";
			// INCOMING_INHERIT must be tested before INCOMING, because both start with "INCOMING".
			// A type matching none of the four leaves the label empty.
			if (CALL_TYPE.startsWith("OUTGOING")) {
				call_type_lang = CommonUtil.getRscString(ctx, R.string.call_type_outgoing);
			} else if (CALL_TYPE.startsWith("INCOMING_INHERIT")) {
				call_type_lang = CommonUtil.getRscString(ctx, R.string.call_type_incoming_inherit);
			} else if (CALL_TYPE.startsWith("INCOMING")) {
				call_type_lang = CommonUtil.getRscString(ctx, R.string.call_type_incoming);
			} else if (CALL_TYPE.startsWith("STAND_BY")) {
				call_type_lang = CommonUtil.getRscString(ctx, R.string.call_type_stand_by);
			}

			TextView txt_top_right = (TextView) findViewById(R.id.txt_top_right);
			txt_top_right.setText(call_type_lang + "  " + file_ext + "  " + call_length + "/" + FILE_SIZE);

			TextView txt_middle_right = (TextView) findViewById(R.id.txt_middle_right);

			String display_name = "";

			// A CALL_TYPE without a newline is one call shown at 16sp. Otherwise the type, name
			// and number columns hold newline-separated parallel entries, listed one per line at
			// 12sp.
			if (CALL_TYPE.indexOf("\n") == -1) {
				txt_middle_right.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				if (!StringUtils.isEmpty(CONTACTS_NAME)) {
					display_name = CONTACTS_NAME + " " + PhoneNumberUtils.formatNumber(PHONE_NUMBER);
				} else {
					display_name = PhoneNumberUtils.formatNumber(PHONE_NUMBER);
				}
			} else {
				txt_middle_right.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

				// Uses the shortest of the three lists so indexing never runs past any of them;
				// the -1 limit keeps trailing empty entries. Types "A\nB", names "x\ny\nz" and
				// numbers "1\n2" give two lines. Each line's name comes from getContactName on its
				// number, so CONTACTS_NAME only sets the count.
				int min_length = Math.min(CALL_TYPE.split("\n", -1).length,
						Math.min(CONTACTS_NAME.split("\n", -1).length, PHONE_NUMBER.split("\n", -1).length));
				for (int i = 0; i < min_length; i++) {
					if (i != 0) {
						display_name += "\n";
					}
					display_name += CommonUtil.getCallType(ctx, CALL_TYPE.split("\n", -1)[i]) + " "
							+ CommonUtil.getContactName(ctx, PHONE_NUMBER.split("\n", -1)[i]) + " "
							+ PhoneNumberUtils.formatNumber(PHONE_NUMBER.split("\n", -1)[i]);
				}
			}

			txt_middle_right.setText(display_name);

			TextView txt_bottom_right = (TextView) findViewById(R.id.txt_bottom_right);
			txt_bottom_right.setText(REG_DATE);

			EditText edit_memo = (EditText) findViewById(R.id.edit_memo);
			edit_memo.setText(MEMO);

			TextView txt_bottom_autoclose = (TextView) findViewById(R.id.txt_bottom_autoclose);
			// #s1 in the resource text is replaced with the seconds left, 5 at first.
			txt_bottom_autoclose.setText(CommonUtil.getRscString(ctx, R.string.onfirm_after_callend_autosave_count)
					.replaceAll("#s1", autosave_second + ""));

			// Runnable 객체를 생성
			// 1초마다 남은 시간을 갱신하고 0이 되면 메모를 저장하고 화면을 닫는다
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					// Ticks about once per second. Starting at 5, the label counts down and the
					// memo is saved and the screen closed once the shared value reaches 0, unless
					// it is already closing.
					while (autosave_second >= 0) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						autosave_second--;

						// The label update and saveHistory touch views, so they are posted to the
						// UI thread instead of running on this thread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								TextView txt_bottom_autoclose = (TextView) findViewById(R.id.txt_bottom_autoclose);
								txt_bottom_autoclose.setText(
										CommonUtil.getRscString(ctx, R.string.onfirm_after_callend_autosave_count)
												.replaceAll("#s1", autosave_second + ""));
								// Starting from 5, the loop ticks 4, 3, 2, 1, 0 and then -1 before
								// it stops, so two updates pass the <= 0 test. The isFinishing
								// check lets the second one skip a save once closing has begun.
								if (autosave_second <= 0 && !isFinishing()) {
									saveHistory();
								}
							}
						});
					}
				}
			});
			thread.start();

		}
		// The database is closed whether or not the row was found.
		cursor.close();
		db.close();
		dbHelper.close();

		Button btn_save = (Button) findViewById(R.id.btn_save);
		btn_save.setOnClickListener(this);
		Button btn_delete = (Button) findViewById(R.id.btn_delete);
		btn_delete.setOnClickListener(this);

	}

	@Override
	protected void onResume() {
		super.onResume();
		CommonUtil.activity_language_change(ctx, Activity_Main_V2.class);

		DBHelper dbHelper = new DBHelper(ctx);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor;

		String sql = "";
		sql += "	SELECT  	";
		sql += "		A.*  	";
		sql += "	FROM CALL_HISTORY A WHERE HISTORY_NO=?  	";
		// The row is looked up again on every resume. If it no longer exists, the screen closes
		// instead of showing stale data.
		cursor = db.rawQuery(sql, new String[] { k_history_no + "" });
		cursor.moveToFirst();

		if (cursor.getCount() < 1) {
			cursor.close();
			db.close();
			dbHelper.close();

			// 기록이 없을경우 화면을 닫는다
			onBackPressed();
		} else {
			cursor.close();
			db.close();
			dbHelper.close();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 화면을 벗어나면 닫는다
		onBackPressed();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus && !isFirst) {
			final LinearLayout main_layout = (LinearLayout) findViewById(R.id.main_layout);

			// This runs on focus rather than in onCreate because main_layout only has a real
			// height once laid out. The panel starts one full height below its place and
			// overshoots slightly as it slides up over 800 ms.
			TranslateAnimation animation = new TranslateAnimation(0, 0, main_layout.getHeight(),
					0);
			animation.setDuration(800);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
					isFirst = true;
				}
			});
			animation.setInterpolator(new OvershootInterpolator());
			main_layout.setAnimation(animation);
			main_layout.startAnimation(animation);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// 뒤로가기 버튼
			saveHistory();
			break;
		}
		return res;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_save) {
			saveHistory();
		} else if (v.getId() == R.id.btn_delete) {
			deleteHistory();
		}
	}

	public void saveHistory() {
		// 메모정보를 저장한다
		final EditText edit_memo = (EditText) findViewById(R.id.edit_memo);

		DBHelper dbHelper = new DBHelper(ctx);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Stores the memo text exactly as it stands in the edit box, an empty string included.
		db.execSQL("UPDATE CALL_HISTORY SET MEMO=? WHERE HISTORY_NO=?",
				new String[] { edit_memo.getText().toString(), k_history_no + "" });
		db.close();
		dbHelper.close();

		// 서버와 동기화
		Intent i = new Intent(ctx, CloudSyncService.class);
		// Stopping before starting restarts CloudSyncService even if it is already running.
		stopService(i);
		startService(i);

		final LinearLayout main_layout = (LinearLayout) findViewById(R.id.main_layout);

		// Slides the panel down by its own height over 400 ms, then hides it and closes the screen
		// when the animation ends.
		TranslateAnimation animation = new TranslateAnimation(0, 0, 0, main_layout.getHeight());
		animation.setDuration(400);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				main_layout.setVisibility(View.GONE);
				onBackPressed();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
				main_layout.setVisibility(View.VISIBLE);
			}
		});
		animation.setInterpolator(new DecelerateInterpolator());
		main_layout.setAnimation(animation);
		main_layout.startAnimation(animation);
	}

	public void deleteHistory() {

		// Only the listener passed here deletes; the dialog's other listener argument is null.
		CommonUtil.alertDialog(ctx, false,
				CommonUtil.getRscString(ctx, R.string.onfirm_after_callend_dialog_delete_title),
				CommonUtil.getRscString(ctx, R.string.onfirm_after_callend_dialog_delete_msg),
				CommonUtil.getRscString(ctx, R.string.onfirm_after_callend_dialog_delete_btn_1),
				CommonUtil.getRscString(ctx, R.string.onfirm_after_callend_dialog_delete_btn_2),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The id is read again from the intent before the delete.
						k_history_no = getIntent().getIntExtra("k_history_no", 1);
						String sql = "";

						DBHelper dbHelper = new DBHelper(ctx);
						SQLiteDatabase db = dbHelper.getWritableDatabase();
						Cursor cursor;

						sql = "";
						sql += "	SELECT  	";
						sql += "		A.*  	";
						sql += "	FROM CALL_HISTORY A WHERE HISTORY_NO=?  	";
						cursor = db.rawQuery(sql, new String[] { k_history_no + "" });
						cursor.moveToFirst();

						// The file and table rows are removed only if the row still exists.
						// FILE_NAME is used as the file's path, and the file is deleted only when
						// it exists.
						if (cursor.getCount() > 0) {
							if (!cursor.isAfterLast()) {
								String FILE_NAME = cursor.getString(cursor.getColumnIndex("FILE_NAME"));

								// 파일 경로로 파일객체 생성
								File f = new File(FILE_NAME);

								// 파일이 존재한다면 삭제
								if (f.exists()) {
									f.delete();
								}
							}

							// Removes the history row and the rows in CALL_HISTORY_SPLIT and
							// CALL_HISTORY_MARK_IMPORTANT that point to the same id.
							db.execSQL("DELETE FROM CALL_HISTORY WHERE HISTORY_NO=?", new String[] { k_history_no + "" });
							db.execSQL("DELETE FROM CALL_HISTORY_SPLIT WHERE CALL_HISTORY_NO=?",
									new String[] { k_history_no + "" });
							db.execSQL("DELETE FROM CALL_HISTORY_MARK_IMPORTANT WHERE HISTORY_NO=?",
									new String[] { k_history_no + "" });
						}
						cursor.close();
						db.close();
						dbHelper.close();

						final LinearLayout main_layout = (LinearLayout) findViewById(R.id.main_layout);

						// Uses the same slide-down and close as saveHistory, so both actions leave
						// the screen the same way.
						TranslateAnimation animation = new TranslateAnimation(0, 0, 0, main_layout.getHeight());
						animation.setDuration(400);
						animation.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationEnd(Animation animation) {
								main_layout.setVisibility(View.GONE);
								onBackPressed();
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationStart(Animation animation) {
								main_layout.setVisibility(View.VISIBLE);
							}
						});
						animation.setInterpolator(new DecelerateInterpolator());
						main_layout.setAnimation(animation);
						main_layout.startAnimation(animation);

					}
				}, null);
	}

}
