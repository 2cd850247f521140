/*
 * Shows the recorded calls for one phone number as chat-style bubbles, newest first, and lets the
 * user play, inspect, share, delete, annotate or file each recording. onCreate runs updateSummary,
 * which sets total_row from an aggregate query, and then createToolTipList, which reads rows page
 * by page on a worker thread and posts one bubble per row into layout_chat. begin_row_idx,
 * addedViewCnt, total_row and the sql field are shared by the loader, the scroll listener,
 * playHistory and the submenu handlers. The submenu handlers lower the counters and recount
 * whenever they remove a bubble. Each bubble's view id is its HISTORY_NO, which is how later code
 * finds it.
 */
package com.ralnerio.callrecord.history;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnerio.callrecord.Activity_Main_V2;
import com.ralnerio.callrecord.R;
import com.ralnerio.callrecord.common.CommonUtil;
import com.ralnerio.callrecord.common.ObservableScrollView;
import com.ralnerio.callrecord.common.dataaccess.DBHelper;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class Activity_History_ChatStyle extends ActionBarActivity {
	Context ctx = this;
	SharedPreferences sharedPref = null;
	String sql = "";

	String selected_phone_number = "";
	String selected_contacts_name = "";
	/**
	 * onCreate replaces this with the intent extra, so the N default never survives, and a missing
	 * extra gives null. Null or empty means no importance filter in either query. Y also filters
	 * by IMPORTANT_FOLDER_NO, and any other value filters only on IMPORTANT_YN.
	 */
	String S_IMPORTANT_YN = "N";
	String S_IMPORTANT_FOLDER_NO = "";

	LayoutInflater inflater = null;
	LinearLayout layout_chat = null;
	ObservableScrollView layout_scroll = null;

	ProgressDialog mProgress = null;

	/**
	 * Number of matching split rows from the last updateSummary. The scroll listener loads another
	 * page only while addedViewCnt is below it.
	 */
	int total_row = 0;
	/**
	 * Rows read so far. The loader thread counts each row as it reads it, not when its view is
	 * added, and every submenu action that removes a bubble lowers it by one.
	 */
	int addedViewCnt = 0;
	/**
	 * Rows per page. The first page of a screen opened with a selected call grows by that call's
	 * position so the call is included.
	 */
	int page_cnt = 20;
	/**
	 * Offset for the next LIMIT clause. The loader advances it before reading the page, and
	 * removals lower it by one.
	 */
	int begin_row_idx = 0;
	int c_page_minus_cnt = 0;
	/**
	 * HISTORY_NO of the call to highlight and scroll to. 0, the intent default, means none.
	 */
	int selected_history_no;
	/**
	 * Value returned by onKeyDown. Only the back-key case assigns it, and it is false from start
	 * to end.
	 */
	boolean res = false;

	// Called when the activity is first created.
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		/* APP THEME */
		sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
		// The theme is set before super.onCreate and setContentView so the inflated views take it.
		// 0 selects the dark theme, and 1 or 2 (1 is also the default when unset) select the light
		// one. Any other value keeps the manifest theme.
		if (sharedPref.getInt("pref_app_theme", 1) == 0) {
			setTheme(R.style.MyTheme);
		} else if (sharedPref.getInt("pref_app_theme", 1) == 1
				|| sharedPref.getInt("pref_app_theme", 1) == 2) {
			setTheme(R.style.MyTheme_Light);
		}

		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		selected_phone_number = getIntent().getStringExtra(
				"selected_phone_number");
		selected_contacts_name = getIntent().getStringExtra(
				"selected_contacts_name");
		// getIntExtra falls back to 0 when the extra is missing. createToolTipList reads 0 as no
		// selection: no position scan, no highlight and no auto-scroll.
		selected_history_no = getIntent().getIntExtra("selected_history_no", 0);
		S_IMPORTANT_YN = getIntent().getStringExtra("S_IMPORTANT_YN");
		S_IMPORTANT_FOLDER_NO = getIntent().getStringExtra(
				"S_IMPORTANT_FOLDER_NO");

		String actionBarTitle_contact_name = "";
		String actionBarTitle_phone_number = "";

		// Without a contact name the number becomes the title
		if (!StringUtils.isEmpty(selected_contacts_name)) {
			actionBarTitle_contact_name = selected_contacts_name;
			// The number goes into the subtitle only when a name took the title. Otherwise the
			// subtitle is set to an empty string.
			actionBarTitle_phone_number = selected_phone_number;
		} else {
			actionBarTitle_contact_name = selected_phone_number;
		}
		// Locale
		CommonUtil.setLocale(ctx);
		setContentView(R.layout.activity_history_chatstyle);

		// ActionBar Toolbar
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(actionBarTitle_contact_name);
		getSupportActionBar().setSubtitle(actionBarTitle_phone_number);
		getSupportActionBar().setLogo(R.drawable.ic_menu_friendslist);

		// From Lollipop on, a toolbar elevation of 5 dp gives the shadow, so the drawn bottom-line
		// view is hidden. Older versions keep the line.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getSupportActionBar().setElevation(CommonUtil.dp2px(ctx, 5));
			findViewById(R.id.toolbar_bootom_line).setVisibility(View.INVISIBLE);
		}

		// Layout
		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		layout_chat = (LinearLayout) findViewById(R.id.layout_chat);
		layout_scroll = (ObservableScrollView) findViewById(R.id.layout_scroll);
		// The same theme rule picks the chat background: the black drawable for 0, the white one
		// for 1 or 2.
		if (sharedPref.getInt("pref_app_theme", 1) == 0) {
			layout_scroll
					.setBackgroundResource(R.drawable.history_chatstyle_bg2_black);
		} else if (sharedPref.getInt("pref_app_theme", 1) == 1
				|| sharedPref.getInt("pref_app_theme", 1) == 2) {
			layout_scroll
					.setBackgroundResource(R.drawable.history_chatstyle_bg2_white);
		}
		layout_scroll
				.setOnScrollViewListener(new ObservableScrollView.OnScrollChangedListener() {
					@Override
					public void onScrollChanged(
							ObservableScrollView scrollView, int x, int y,
							int oldx, int oldy) {
						// Bottom detection needs an exact match. With a 1000 px viewport over a
						// 2500 px column, the load fires when y reaches 1500. The addedViewCnt <
						// total_row check stops requests once every counted row has been read.
						if (scrollView.getHeight() + y == layout_chat
								.getHeight()) {
							// - 스크롤이 마지막에 뷰에 다다를 때 -
							System.out.println("END OF LIST OCCURRED ::");
							if (addedViewCnt < total_row) {
								createToolTipList();
							}
						}
					}
				});

		// updateSummary runs synchronously first, so total_row is set before the first page loads
		// and before any scroll event compares against it.
		updateSummary();
		createToolTipList();

	}

	/**
	 * Recomputes the call count and total talk time for this number under the same importance
	 * filter as the list. It stores the count in total_row and shows the summary sentence. The
	 * query runs on the calling thread, and only the text update goes through runOnUiThread.
	 */
	public void updateSummary() {
		DBHelper dbHelper = new DBHelper(ctx);
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		String sql = "";
		sql += "\tSELECT  ";
		// COUNT(*) counts split rows for this number under the filters, and the sum covers the
		// CALL_LENGTH of the same rows.
		sql += "\t\t COUNT(*) CNT, SUM(B.CALL_LENGTH) SUM_CALL_LENGTH    ";
		sql += "\tFROM  ";
		// The join is outer. Without an importance filter, a split row with no CALL_HISTORY row
		// still counts but adds NULL to the sum. With a filter on B, those rows fail the WHERE and
		// drop out.
		sql += "\t\tCALL_HISTORY_SPLIT A LEFT OUTER JOIN CALL_HISTORY B ON A.CALL_HISTORY_NO=B.HISTORY_NO ";
		// quoteLiteral escapes and quotes every value placed into the SQL text.
		sql += "\tWHERE A.PHONE_NUMBER=" + quoteLiteral(selected_phone_number) + "\t";
		if (!StringUtils.isEmpty(S_IMPORTANT_YN)) {
			sql += "\tAND B.IMPORTANT_YN=" + quoteLiteral(S_IMPORTANT_YN) + "\t";
			if (S_IMPORTANT_YN.equals("Y")) {
				sql += "\tAND B.IMPORTANT_FOLDER_NO=" + quoteLiteral(S_IMPORTANT_FOLDER_NO)
						+ "\t";
			}
		}

		// An aggregate without GROUP BY yields exactly one row even when nothing matches. In that
		// case CNT is 0 and SUM is NULL.
		Cursor cursor = db.rawQuery(sql, null);
		cursor.moveToFirst();
		int call_length = 0;
		if (!cursor.isAfterLast()) {
			call_length = cursor.getInt(cursor.getColumnIndex("SUM_CALL_LENGTH"));
			total_row = cursor.getInt(cursor.getColumnIndex("CNT"));
		}

		// Splits seconds into units. 3725 gives 1, 2 and 5 and the text "1hour 2min", so seconds
		// are dropped when there are hours. 125 gives "2min 5sec", and 45 gives "45sec".
		int hour = call_length / 3600;
		int minutes = (call_length % 3600) / 60;
		int sec = call_length % 3600 % 60;
		String h_call_length;
		
		if(hour > 0) {
			h_call_length = hour + "hour " + minutes + "min";
		} else if (minutes > 0){
			h_call_length = minutes + "min " + sec + "sec";
		} else {
			h_call_length = sec + "sec";
		}
		
		// The resource text carries #s1, #s2 and #s3 placeholders for the count, the talk time and
		// CommonUtil's formatted available-memory size. replaceAll treats them as regular
		// expressions, and these three match literally.
		final String history_summary = CommonUtil.getRscString(ctx, R.string.history_summary).replaceAll(
				"#s1", total_row + "").replaceAll("#s2", h_call_length)
				.replaceAll("#s3",
						CommonUtil.FormatSize(CommonUtil.getAvailableMemorySize(ctx)) + "");
		

		// Activity.runOnUiThread runs the block at once when called from the UI thread, as the
		// onCreate and dialog callers do, and posts it otherwise. history_summary is final so the
		// block can capture it.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TextView txt_chatstyle_summary = (TextView) findViewById(R.id.txt_chatstyle_summary);
				txt_chatstyle_summary.setText(history_summary);
				txt_chatstyle_summary.setSelected(true);
			}
		});

		// The cursor is closed only after the count and sum have been copied out.
		cursor.close();
		db.close();
		dbHelper.close();
	}

	/**
	 * Loads the next page of bubbles. It shows a blocking spinner, queries on a new thread and
	 * posts each bubble to the UI thread. It then dismisses the spinner, and after the first page
	 * of a screen opened with a selected call it scrolls to that bubble. Each call advances
	 * begin_row_idx and addedViewCnt.
	 */
	public void createToolTipList() {

		mProgress = new ProgressDialog(ctx);
		mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// The spinner is not cancelable, so the user cannot dismiss it. Only a runnable posted by
		// the worker at the end closes it.
		mProgress.setCancelable(false);
		mProgress.setMessage("Loading, Please wait...");
		mProgress.show();

		new Thread(new Runnable() {
			@Override
			public void run() {
				// Index of the selected call in the full newest-first list. It stays 0 when there
				// is no selection, when the call is first, or when it is not found.
				int selected_call_position = 0;
				DBHelper dbHelper = new DBHelper(ctx);
				SQLiteDatabase db = dbHelper.getReadableDatabase();

				// The sql field is shared. This worker thread overwrites it, and playHistory later
				// forwards it to the player, so the player receives the list query without the
				// page's LIMIT clause, which is added only where the page is read.
				sql = "";
				sql += "\tSELECT  ";
				sql += "\t\t *   ";
				sql += "\tFROM  ";
				sql += "\t\tCALL_HISTORY A ";
				// The number is matched through an IN subquery rather than a join. A recording
				// therefore appears once even when several of its split rows name this number.
				sql += "\tWHERE A.HISTORY_NO IN (SELECT CALL_HISTORY_NO FROM CALL_HISTORY_SPLIT WHERE PHONE_NUMBER="
						+ quoteLiteral(selected_phone_number) + ")\t";
				if (!StringUtils.isEmpty(S_IMPORTANT_YN)) {
					sql += "\tAND A.IMPORTANT_YN=" + quoteLiteral(S_IMPORTANT_YN) + "\t";
					if (S_IMPORTANT_YN.equals("Y")) {
						sql += "\tAND A.IMPORTANT_FOLDER_NO="
								+ quoteLiteral(S_IMPORTANT_FOLDER_NO) + "\t";
					}
				}
				// Rows are newest first, so LIMIT offsets count back in time.
				sql += "\tORDER BY REG_DATE DESC\t";

				Cursor cursor;
				// On the first page only, the loader walks the whole unpaged result to find the
				// selected call. cnt stops growing once a match sets selected_call_position, so if
				// the selected call is the 35th row, the position is 34.
				if (begin_row_idx == 0 && selected_history_no != 0) {
					cursor = db.rawQuery(sql, null);
					cursor.moveToFirst();
					int cnt = 0;
					while (!cursor.isAfterLast()) {
						if (selected_call_position == 0) {
							int history_no = cursor.getInt(cursor
									.getColumnIndex("HISTORY_NO"));
							if (history_no == selected_history_no) {
								selected_call_position = cnt;
							}

							cnt++;
						}
						cursor.moveToNext();
					}
					cursor.close();
				}
				String limit;
				// SQLite's LIMIT a, b skips a rows and then takes b. With position 34 the first
				// page is LIMIT 0, 54, which holds the selected call at index 34, and the next
				// page becomes LIMIT 54, 20.
				if (begin_row_idx == 0 && selected_history_no != 0) {
					limit = "\tLIMIT " + begin_row_idx + ", "
							+ (page_cnt + selected_call_position) + "\t";
					begin_row_idx += page_cnt + selected_call_position;
				} else {
					limit = "\tLIMIT " + begin_row_idx + ", " + page_cnt + "\t";
					begin_row_idx += page_cnt;
				}

				// The page clause is appended only for this query. The sql field itself keeps no
				// LIMIT.
				cursor = db.rawQuery(sql + limit, null);
				cursor.moveToFirst();

				while (!cursor.isAfterLast()) {
					// Each row gets a new map, so each posted runnable holds its own row. Every
					// column is read with getString, so numbers arrive as text and createToolTip
					// parses them back.
					final Map<String, String> map_history = new HashMap<String, String>();
					for (int i = 0; i < cursor.getColumnCount(); i++) {
						map_history.put(cursor.getColumnNames()[i],
								cursor.getString(i));
					}
					// The row is counted here on the worker, before its view exists. The scroll
					// listener can therefore see the new count while bubbles are still queued.
					addedViewCnt++;
					// Runnables posted from one thread run on the main thread in posting order, so
					// the bubbles keep the query's order.
					runOnUiThread(new Runnable() {
						public void run() {
							layout_chat.addView(createToolTip(map_history));
						}
					});
					cursor.moveToNext();
				}

				cursor.close();
				db.close();

				// Right after the first page of a screen opened with a selected call,
				// begin_row_idx equals page_cnt + selected_call_position, so this branch does the
				// auto-scroll. Otherwise the else branch only dismisses the spinner.
				if (begin_row_idx
						- (page_cnt + selected_call_position) == 0
						&& selected_history_no != 0) {
					try {
						// The bubbles were posted before the scroll runnable and are added first
						// anyway. The one-second pause on the worker gives the UI thread time to
						// lay them out, so getTop returns the bubble's real offset.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					runOnUiThread(new Runnable() {
						public void run() {
							if (mProgress != null && mProgress.isShowing()) {
								mProgress.dismiss();
							}

							// - 스크롤 위치 자동설정 -
							if (layout_chat.findViewById(selected_history_no) != null) {
								LinearLayout tooltip = (LinearLayout) layout_chat
										.findViewById(selected_history_no);
								try {
									int scroll_pos = tooltip.getTop();
									layout_scroll.smoothScrollTo(0, scroll_pos);
								} catch (NullPointerException e) {
								}
							}
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						public void run() {
							if (mProgress != null && mProgress.isShowing()) {
								mProgress.dismiss();
							}
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Wraps a value as an SQL string literal with DatabaseUtils.sqlEscapeString, which doubles
	 * inner quotes, so it's becomes 'it''s'. String.valueOf turns null into the text null, so a
	 * null value is compared as the word null, not as SQL NULL.
	 */
	private static String quoteLiteral(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	/**
	 * Rebuilds one bubble from the database by HISTORY_NO. The memo handlers use it to replace a
	 * bubble after an edit. If the row is missing, the map stays empty and the map-based overload
	 * throws NumberFormatException when it parses HISTORY_NO.
	 */
	public View createToolTip(int history_no) {
		DBHelper dbHelper = new DBHelper(ctx);
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		Cursor cursor = db.rawQuery("SELECT * FROM CALL_HISTORY WHERE HISTORY_NO='"
				+ history_no + "'", null);
		cursor.moveToFirst();

		Map<String, String> map_history = new HashMap<String, String>();
		if (!cursor.isAfterLast()) {
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				map_history.put(cursor.getColumnNames()[i],
						cursor.getString(i));
			}
		}
		cursor.close();
		db.close();
		dbHelper.close();

		return createToolTip(map_history);
	}

	/**
	 * Builds one bubble view from a row map. It chooses the side and colour from the call type,
	 * fills the text from the file's state, and wires the play, detail and more buttons. It only
	 * builds the view; the caller decides where it goes in layout_chat.
	 */
	public View createToolTip(final Map<String, String> map_history) {
		// Numeric columns are parsed from their string form, so a null or non-numeric HISTORY_NO,
		// AUDIO_SOURCE or CALL_LENGTH throws NumberFormatException. AUDIO_SOURCE must also be a
		// valid index into CommonUtil.getAudioSource().
		final int HISTORY_NO = Integer.parseInt(map_history.get("HISTORY_NO"));
		final String AUDIO_SOURCE = CommonUtil.getAudioSource()[Integer
				.parseInt(map_history.get("AUDIO_SOURCE"))].toString();
		final String SAMPLING_RATE = map_history.get("SAMPLING_RATE");
		final int CALL_LENGTH = Integer.parseInt(map_history.get("CALL_LENGTH"));
		// defaultString turns a null FILE_SIZE into an empty string, which parseLong still
		// rejects.
		final String FILE_SIZE = CommonUtil.FormatSize(Long
				.parseLong(StringUtils.defaultString(map_history
						.get("FILE_SIZE"))));
		final String FILE_NAME = map_history.get("FILE_NAME");
		final String listenYn = map_history.get("LISTEN_YN");
		final String listenCount = map_history.get("LISTEN_COUNT");
		final String MEMO = map_history.get("MEMO");
		final String starYn = map_history.get("STAR_YN");
		final String IMPORTANT_YN = map_history.get("IMPORTANT_YN");
		final String REG_DATE = map_history.get("REG_DATE");

		/*
		 * When the entries are newline-separated, only the one matching the
		 * current phone number is used for the bubble.
		 */
		String curCALL_TYPE = "";
		String curPHONE_NUMBER = "";
		String curCONTACTS_NAME = "";

		// Multi-party rows keep parallel newline-separated lists. The loop scans only up to the
		// shortest list so that index i exists in all three, and the -1 limit keeps empty trailing
		// entries. For types OUTGOING and INCOMING, numbers 111 and 222, and names A and empty,
		// selecting 222 gives INCOMING, 222 and an empty name. With no match, all three stay
		// empty.
		if (map_history.get("CALL_TYPE").indexOf("\n") != -1) {
			int min_length = Math.min(map_history.get("CALL_TYPE").split("\n",
					-1).length, Math.min(map_history.get("PHONE_NUMBER").split(
					"\n", -1).length, map_history.get("CONTACTS_NAME").split(
					"\n", -1).length));
			for (int i = 0; i < min_length; i++) {
				if (selected_phone_number.equals(map_history.get("PHONE_NUMBER")
						.split("\n", -1)[i])) {
					curCALL_TYPE = map_history.get("CALL_TYPE").split("\n",
							-1)[i];
					curPHONE_NUMBER = map_history.get("PHONE_NUMBER").split(
							"\n", -1)[i];
					curCONTACTS_NAME = map_history.get("CONTACTS_NAME").split(
							"\n", -1)[i];
					break;
				}
			}
		} else {
			curCALL_TYPE = map_history.get("CALL_TYPE");
			curPHONE_NUMBER = map_history.get("PHONE_NUMBER");
			curCONTACTS_NAME = map_history.get("CONTACTS_NAME");
		}

		final String CALL_TYPE = curCALL_TYPE;
		final String PHONE_NUMBER = curPHONE_NUMBER;
		final String CONTACTS_NAME = curCONTACTS_NAME;

		LinearLayout layout_tooltip = (LinearLayout) inflater.inflate(
				R.layout.activity_history_chatstyle_tooltip, null);
		// The id is the lookup key for auto-scroll, removal and memo refresh.
		layout_tooltip.setId(HISTORY_NO);

		LinearLayout layout_tooltip_main = (LinearLayout) layout_tooltip
				.findViewById(R.id.layout_tooltip_main);
		layout_tooltip_main.setTag(CALL_TYPE);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Only an exact OUTGOING sits on the left in blue. Every other type, including an empty
		// one from an unmatched multi-party row, sits on the right in yellow. The selected call
		// uses the _selected drawable of its colour.
		if (StringUtils.defaultString(CALL_TYPE).equals("OUTGOING")) {
			layoutParams.gravity = Gravity.LEFT;
			if (HISTORY_NO != selected_history_no) {
				layout_tooltip_main
						.setBackgroundResource(R.drawable.history_chatstyle_style_tooltip_blue);
			} else {
				layout_tooltip_main
						.setBackgroundResource(R.drawable.history_chatstyle_style_tooltip_blue_selected);
			}
		} else {
			layoutParams.gravity = Gravity.RIGHT;
			if (HISTORY_NO != selected_history_no) {
				layout_tooltip_main
						.setBackgroundResource(R.drawable.history_chatstyle_style_tooltip_yellow);
			} else {
				layout_tooltip_main
						.setBackgroundResource(R.drawable.history_chatstyle_style_tooltip_yellow_selected);
			}
		}
		// Margins in dp: 6 left, 6 top, 10 right, 6 bottom.
		layoutParams.setMargins(CommonUtil.dp2px(ctx, 6),
				CommonUtil.dp2px(ctx, 6), CommonUtil.dp2px(ctx, 10),
				CommonUtil.dp2px(ctx, 6));

		layout_tooltip.setLayoutParams(layoutParams);
		layout_tooltip.setFocusable(true);

		// 메세지 좌측 하단의 call type image
		ImageView img_bottom_left = (ImageView) layout_tooltip
				.findViewById(R.id.img_bottom_left);
		// INCOMING_INHERIT also starts with INCOMING, so both get the incoming arrow. STAND_BY
		// shows the missed-call symbol, and any other type keeps the layout's default image.
		if (StringUtils.defaultString(CALL_TYPE).startsWith("INCOMING")
				|| StringUtils.defaultString(CALL_TYPE).startsWith("INCOMING_INHERIT")) {
			img_bottom_left.setImageResource(R.drawable.sym_call_incoming);
		} else if (StringUtils.defaultString(CALL_TYPE).startsWith("OUTGOING")) {
			img_bottom_left.setImageResource(R.drawable.sym_call_outgoing);
		} else if (StringUtils.defaultString(CALL_TYPE).startsWith("STAND_BY")) {
			img_bottom_left.setImageResource(R.drawable.sym_call_missed);
		}

		File file = new File(FILE_NAME);
		// The details appear only for an existing, non-empty file. A missing or zero-length file
		// shows the not-found string instead.
		if (file.exists() && file.length() > 0) {
			String call_length;
			// Lengths over 60 seconds are split into minutes, so 125 gives "2min 5sec", while
			// exactly 60 stays "60sec".
			if (CALL_LENGTH > 60) {
				call_length = CALL_LENGTH / 60 + "min " + CALL_LENGTH % 60
						+ "sec";
			} else {
				call_length = CALL_LENGTH + "sec";
			}
			// The extension is the text after the last dot, so /x/a.amr with a sampling rate of
			// 8000 gives "amr(8000)". A name without a dot yields the whole path.
			String file_ext = FILE_NAME.substring(FILE_NAME.lastIndexOf(".") + 1, FILE_NAME.length());
			file_ext = file_ext + "("+ SAMPLING_RATE + ")";
			String call_type_lang = "";
			// INCOMING_INHERIT is tested before INCOMING because startsWith("INCOMING") would also
			// accept it.
			if (CALL_TYPE.startsWith("OUTGOING")) {
				call_type_lang = CommonUtil.getRscString(ctx, R.string.call_type_outgoing);
			} else if (CALL_TYPE.startsWith("INCOMING_INHERIT")) {
				call_type_lang = CommonUtil.getRscString(ctx, R.string.call_type_incoming_inherit);
			} else if (CALL_TYPE.startsWith("INCOMING")) {
				call_type_lang = CommonUtil.getRscString(ctx, R.string.call_type_incoming);
			} else if (CALL_TYPE.startsWith("STAND_BY")) {
				call_type_lang = CommonUtil.getRscString(ctx, R.string.call_type_stand_by);
			}

			TextView txt_msg = (TextView) layout_tooltip
					.findViewById(R.id.txt_msg);
			txt_msg.setText(call_type_lang + "\n" + file_ext + "  "
					+ call_length + "/" + FILE_SIZE);
		} else {
			TextView txt_msg = (TextView) layout_tooltip
					.findViewById(R.id.txt_msg);
			txt_msg.setText(CommonUtil.getRscString(ctx, R.string.history_cell_file_not_found));
		}

		// Memo
		if (!StringUtils.isEmpty(MEMO)) {
			LinearLayout layout_memo = (LinearLayout) layout_tooltip
					.findViewById(R.id.layout_memo);
			layout_memo.setVisibility(View.VISIBLE);

			TextView txt_memo = (TextView) layout_tooltip
					.findViewById(R.id.txt_memo);
			txt_memo.setText("Memo" + "\n" + MEMO);
		}

		// Date TextView
		TextView txt_reg_date = (TextView) layout_tooltip
				.findViewById(R.id.txt_reg_date);
		// REG_DATE is stored as yyyy.MM.dd HH:mm:ss text. If it fails to parse, the date view
		// keeps its layout text.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
		try {
			txt_reg_date.setText(CommonUtil.getFormatDateTime(ctx,
					DateFormat.MEDIUM, DateFormat.MEDIUM,
					formatter.parse(REG_DATE)));
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// Buttons
		ImageButton btn_play = (ImageButton) layout_tooltip_main.findViewById(R.id.btn_play);
		btn_play.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// playHistory handles the existence check and the choice of player.
				playHistory(HISTORY_NO, FILE_NAME);
			}
		});

		Button btn_detail = (Button) layout_tooltip_main.findViewById(R.id.btn_detail);
		btn_detail.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The details list every party of a multi-party recording, so they read the row's
				// whole lists rather than this number's entry.
				final String CALL_TYPE = map_history.get("CALL_TYPE"), PHONE_NUMBER = map_history.get("PHONE_NUMBER"), CONTACTS_NAME = map_history.get("CONTACTS_NAME");
				String file_ext = FILE_NAME.substring(FILE_NAME.lastIndexOf(".") + 1, FILE_NAME.length());
				String msg_detail = "";
				String contacts = "";
				String call_type_lang = "";
				msg_detail = msg_detail.concat(CommonUtil.getRscString(ctx, R.string.history_detail_5));
				msg_detail = msg_detail.concat("\n");

				// A newline in CALL_TYPE marks a multi-party row. Each party gets one line with
				// its type label, name and unformatted number, and the single call-type line is
				// left out. Otherwise the type is matched exactly, so an unknown type leaves the
				// label empty.
				if (CALL_TYPE.indexOf("\n") != -1) {
					int min_length = Math
							.min(CALL_TYPE.split("\n", -1).length,
									Math.min(PHONE_NUMBER.split("\n", -1).length,
													CONTACTS_NAME.split("\n", -1).length));
					for (int i = 0; i < min_length; i++) {
						if (i != 0) {
							contacts = contacts.concat("\n");
						}
						contacts = contacts.concat("  ")
													.concat(String.valueOf(CommonUtil.getCallType(ctx, CALL_TYPE.split("\n", -1)[i])))
													.concat(" ")
													.concat(CONTACTS_NAME.split("\n", -1)[i])
													.concat(" ")
													.concat(PHONE_NUMBER.split("\n", -1)[i]);
					}
					msg_detail = msg_detail.concat(CommonUtil.getRscString(ctx, R.string.history_detail_8));
					msg_detail = msg_detail.concat(" : \n");
					msg_detail = msg_detail.concat(contacts);
					msg_detail = msg_detail.concat("\n");
				} else {
					if (CALL_TYPE.equals("OUTGOING")) {
						call_type_lang = CommonUtil.getRscString(ctx, R.string.call_type_outgoing);
					} else if (CALL_TYPE.equals("INCOMING")) {
						call_type_lang = CommonUtil.getRscString(ctx, R.string.call_type_incoming);
					} else if (CALL_TYPE.equals("INCOMING_INHERIT")) {
						call_type_lang = CommonUtil.getRscString(ctx, R.string.call_type_incoming_inherit);
					} else if (CALL_TYPE.equals("STAND_BY")) {
						call_type_lang = CommonUtil.getRscString(ctx, R.string.call_type_stand_by);
					}

					// The name comes before the number only when there is one, and
					// PhoneNumberUtils.formatNumber formats the single number.
					if (!StringUtils.isEmpty(CONTACTS_NAME)) {
						contacts = CONTACTS_NAME + " "
								+ PhoneNumberUtils.formatNumber(PHONE_NUMBER);
					} else {
						contacts = PhoneNumberUtils
								.formatNumber(PHONE_NUMBER);
					}

					msg_detail = msg_detail.concat(CommonUtil.getRscString(ctx, R.string.history_detail_7));
					msg_detail = msg_detail.concat(" : ");
					msg_detail = msg_detail.concat(call_type_lang);
					msg_detail = msg_detail.concat("\n");

					msg_detail = msg_detail.concat(CommonUtil.getRscString(ctx, R.string.history_detail_8));
					msg_detail = msg_detail.concat(" : ");
					msg_detail = msg_detail.concat(String.valueOf(contacts));
					msg_detail = msg_detail.concat("\n");
				}

				String call_length;
				if (CALL_LENGTH > 60) {
					call_length = CALL_LENGTH / 60 + "min " + CALL_LENGTH % 60
							+ "sec";
				} else {
					call_length = CALL_LENGTH + "sec";
				}

				msg_detail = msg_detail.concat(CommonUtil.getRscString(ctx, R.string.history_detail_6));
				msg_detail = msg_detail.concat(" : ").concat(call_length);
				msg_detail = msg_detail.concat("\n");

				SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
				try {
					msg_detail = msg_detail.concat(CommonUtil.getRscString(ctx, R.string.history_detail_9))
							.concat(" : ")
							.concat(String.valueOf(CommonUtil.getFormatDateTime(ctx,
									DateFormat.MEDIUM, DateFormat.MEDIUM,
									formatter.parse(REG_DATE))))
							.concat("\n");
				} catch (ParseException e) {
					e.printStackTrace();
				}
				msg_detail = msg_detail.concat(CommonUtil.getRscString(ctx, R.string.history_detail_10));
				// The stored flag is shown as it is, and String.valueOf prints null for a missing
				// value.
				msg_detail = msg_detail.concat(" : ").concat(String.valueOf(IMPORTANT_YN));
				msg_detail = msg_detail.concat("\n");
				msg_detail = msg_detail.concat("\n");

				msg_detail = msg_detail.concat(CommonUtil.getRscString(ctx, R.string.history_detail_1));
				msg_detail = msg_detail.concat("\n");
				msg_detail = msg_detail.concat(CommonUtil.getRscString(ctx, R.string.history_detail_2));
				msg_detail = msg_detail.concat(" : ")
						.concat(file_ext.toUpperCase())
						.concat(" (").concat(String.valueOf(SAMPLING_RATE)).concat(")");
				msg_detail = msg_detail.concat("\n");
				msg_detail = msg_detail.concat(CommonUtil.getRscString(ctx, R.string.history_detail_3));
				msg_detail = msg_detail.concat(" : ").concat(FILE_SIZE);
				msg_detail = msg_detail.concat("\n");
				msg_detail = msg_detail.concat(CommonUtil.getRscString(ctx, R.string.history_detail_11));
				msg_detail = msg_detail.concat(" : ").concat(AUDIO_SOURCE);
				msg_detail = msg_detail.concat("\n");
				msg_detail = msg_detail.concat(CommonUtil.getRscString(ctx, R.string.history_detail_4));
				msg_detail = msg_detail.concat(" : ").concat(FILE_NAME);
				RelativeLayout layout = (RelativeLayout) inflater.inflate(
						R.layout.activity_history_detail, null);
				TextView txt_detail = (TextView) layout
						.findViewById(R.id.txt_detail);
				// Before Honeycomb, the dialog gets an explicit white background with black text.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					layout.setBackgroundColor(Color.parseColor("#ffffff"));
					txt_detail.setTextColor(Color.parseColor("#000000"));
				}
				txt_detail.setText(msg_detail);

				// Multi-party details use 12 sp instead of 16 sp to fit the longer list of
				// parties.
				if (CALL_TYPE.indexOf("\n") == -1) {
					txt_detail.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				} else {
					txt_detail.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
				}

				// The null listener on the positive button just closes the dialog.
				AlertDialog dialog_detail = new AlertDialog.Builder(ctx)
						.setTitle(
								CommonUtil.getRscString(ctx, R.string.history_detail_confirm_1))
						.setView(layout)
						.setPositiveButton(
								CommonUtil.getRscString(ctx, R.string.history_detail_confirm_2),
								null).create();
				dialog_detail.show();
			}
		});

		ImageButton btn_more = (ImageButton) layout_tooltip_main
				.findViewById(R.id.btn_more);
		btn_more.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The submenu style is read from preferences at click time, so a toggle made in an
				// earlier submenu applies to the next one.
				showSubmenu(HISTORY_NO, sharedPref.getString(
						"pref_hostory_chatstyle_submenu_type", "list"));
			}
		});
		return layout_tooltip;
	}

	/**
	 * Opens a recording in the in-app player or the system viewer, marking it listened first.
	 * Files under /data/, or a saved my_player choice, go to Activity_History_Player. A saved
	 * default_player choice goes to ACTION_VIEW, and no saved choice brings up a dialog. A missing
	 * file only shows an alert.
	 */
	public void playHistory(final int history_no, final String file_name) {
		// One helper serves both this method and the dialog's play handler.
		final DBHelper dbHelper = new DBHelper(ctx);

		final File audioFile = new File(file_name);
		if (audioFile.exists()) {
			// A path starting with /data/ goes to the in-app player whatever the saved preference
			// says. Lowercasing the path makes this test case-insensitive.
			if (file_name.toLowerCase().startsWith("/data/")
					|| sharedPref.getString("selected_player", "").equals(
							"my_player")) {
				// - my player -
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				// LISTEN_YN and LISTEN_COUNT are updated before the player starts, with history_no
				// bound as an argument.
				db.execSQL(
						"UPDATE CALL_HISTORY SET LISTEN_YN='Y', LISTEN_COUNT=LISTEN_COUNT+1 WHERE HISTORY_NO=?",
						new Object[] { history_no });
				db.close();

				Intent i = new Intent(ctx, Activity_History_Player.class);
				// The player receives the row number as text and the list query from the sql
				// field.
				i.putExtra("history_no", history_no + "");
				i.putExtra("sql", sql);
				startActivity(i);
			} else {
				if (sharedPref.getString("selected_player", "").equals(
						"default_player")) {
					// - default player -
					SQLiteDatabase db = dbHelper.getWritableDatabase();
					db.execSQL(
							"UPDATE CALL_HISTORY SET LISTEN_YN='Y', LISTEN_COUNT=LISTEN_COUNT+1 WHERE HISTORY_NO=?",
							new Object[] { history_no });
					db.close();

					Intent intent = new Intent();
					intent.setAction(android.content.Intent.ACTION_VIEW);
					Uri uriFromAudioFile = Uri.fromFile(audioFile);
					intent.setDataAndType(uriFromAudioFile, "audio/*");
					startActivity(intent);
				} else {
					// With no saved player, a dialog with two radio buttons and an always checkbox
					// decides.
					LinearLayout layout = (LinearLayout) inflater.inflate(
							R.layout.activity_history_player_choice_dialog,
							null);
					final RadioGroup rd = (RadioGroup) layout
							.findViewById(R.id.radiogroup1);
					final CheckBox check_always = (CheckBox) layout
							.findViewById(R.id.check_always);
					if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
						layout.setBackgroundColor(Color.parseColor("#ffffff"));
						((RadioButton) layout.findViewById(R.id.radio_myplayer))
								.setTextColor(Color.parseColor("#000000"));
						((RadioButton) layout
								.findViewById(R.id.radio_defaultplayer))
								.setTextColor(Color.parseColor("#000000"));
						((CheckBox) layout.findViewById(R.id.check_always))
								.setTextColor(Color.parseColor("#000000"));
					}
					final View view_line1 = layout.findViewById(R.id.view_line1);
					final View view_line2 = layout.findViewById(R.id.view_line2);
					// On Honeycomb and later, the divider colours follow the theme: dark grey for
					// theme 0, light grey otherwise.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						if (sharedPref.getInt("pref_app_theme", 1) == 0) {
							view_line1.setBackgroundColor(Color
									.parseColor("#484848"));
							view_line2.setBackgroundColor(Color
									.parseColor("#484848"));
						} else {
							view_line1.setBackgroundColor(Color
									.parseColor("#e1e1e1"));
							view_line2.setBackgroundColor(Color
									.parseColor("#e1e1e1"));
						}
					}
					new AlertDialog.Builder(ctx)
							.setTitle(
									CommonUtil
											.getRscString(ctx, R.string.history_choice_player_title))
							.setView(layout)
							.setPositiveButton(
									CommonUtil.getRscString(ctx,
											R.string.history_choice_player_btn_play),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// With always ticked, the chosen player is saved to
											// selected_player, so later plays skip this dialog. If
											// no radio button is checked, nothing is saved.
											if (check_always.isChecked()) {
												SharedPreferences.Editor edit = sharedPref
														.edit();
												if (rd.getCheckedRadioButtonId() == R.id.radio_myplayer) {
													edit.putString(
															"selected_player",
															"my_player");
												} else if (rd
														.getCheckedRadioButtonId() == R.id.radio_defaultplayer) {
													edit.putString(
															"selected_player",
															"default_player");
												}
												edit.commit();
											}

											// Pressing play with no radio button selected shows an
											// alert instead of playing. Since the dialog has
											// already closed on the button press, the user has to
											// tap play again.
											if (rd.getCheckedRadioButtonId() == R.id.radio_myplayer
													|| rd.getCheckedRadioButtonId() == R.id.radio_defaultplayer) {
												if (rd.getCheckedRadioButtonId() == R.id.radio_myplayer) {
													// - my player -
													SQLiteDatabase db = dbHelper
															.getWritableDatabase();
													db.execSQL(
															"UPDATE CALL_HISTORY SET LISTEN_YN='Y', LISTEN_COUNT=LISTEN_COUNT+1 WHERE HISTORY_NO=?",
															new Object[] { history_no });
													db.close();

													Intent i = new Intent(ctx,
															Activity_History_Player.class);
													i.putExtra("history_no",
															history_no + "");
													i.putExtra("sql", sql);
													startActivity(i);
												} else if (rd
														.getCheckedRadioButtonId() == R.id.radio_defaultplayer) {
													// - default player -
													SQLiteDatabase db = dbHelper
															.getWritableDatabase();
													db.execSQL(
															"UPDATE CALL_HISTORY SET LISTEN_YN='Y', LISTEN_COUNT=LISTEN_COUNT+1 WHERE HISTORY_NO=?",
															new Object[] { history_no });
													db.close();

													Intent intent = new Intent();
													intent.setAction(android.content.Intent.ACTION_VIEW);
													Uri uriFromAudioFile = Uri
															.fromFile(audioFile);
													intent.setDataAndType(
															uriFromAudioFile,
															"audio/*");
													startActivity(intent);
												}
											} else {
												CommonUtil
														.alertDialog(
																ctx,
																true,
																CommonUtil
																		.getRscString(
																				ctx,
																				R.string.history_listen_file_select_player_title),
																CommonUtil
																		.getRscString(
																				ctx,
																				R.string.history_listen_file_select_player_msg),
																CommonUtil
																		.getRscString(
																				ctx,
																				R.string.history_listen_file_select_player_btn),
																null);
											}

										}
									})
							.setNegativeButton(
									CommonUtil.getRscString(ctx,
											R.string.history_choice_player_btn_cancel),
									null).create().show();
				}
			}
		} else {
			CommonUtil
					.alertDialog(
							ctx,
							true,
							CommonUtil
									.getRscString(ctx, R.string.history_listen_file_empty_1),
							CommonUtil
									.getRscString(ctx, R.string.history_listen_file_empty_2),
							CommonUtil.getRscString(ctx,
									R.string.history_listen_file_empty_3), null);
		}

		dbHelper.close();
	}

	/**
	 * Shows the action menu for one bubble as a list or grid of four entries and dispatches taps
	 * by position. The positive button switches the saved layout and reopens the menu in the other
	 * style. Actions that drop a bubble remove it, shift the paging counters and refresh the
	 * summary.
	 */
	public void showSubmenu(final int history_no, final String submenu_type) {
		ListView listview = null;
		GridView gridview = null;
		// Any value other than list falls through to the grid.
		if (submenu_type.equals("list")) {
			listview = (ListView) inflater.inflate(
					R.layout.activity_history_menu_list, null);
			if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				listview.setBackgroundColor(Color.parseColor("#ffffff"));
			}
		} else {
			gridview = (GridView) inflater.inflate(
					R.layout.activity_history_menu_grid, null);
			if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				gridview.setBackgroundColor(Color.parseColor("#ffffff"));
			}
		}

		// The toggle button carries the other style's label, so a saved list preference shows the
		// grid label and vice versa.
		final AlertDialog dialog = new AlertDialog.Builder(ctx)
				.setTitle(
						CommonUtil.getRscString(ctx, R.string.history_dialog_title))
				.setView(submenu_type.equals("list") ? listview : gridview)
				.setPositiveButton(sharedPref
								.getString("pref_hostory_chatstyle_submenu_type",
										"list").equals("list") ? CommonUtil.getRscString(ctx, R.string.history_submenu_type_grid)
										: CommonUtil.getRscString(ctx,R.string.history_submenu_type_list),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								// Flips the preference and calls showSubmenu again, so each toggle
								// builds a fresh dialog after dismissing the old one.
								if (submenu_type.equals("list")) {
									// list => grid
									SharedPreferences.Editor edit = sharedPref
											.edit();
									edit.putString(
											"pref_hostory_chatstyle_submenu_type",
											"grid");
									edit.commit();
									showSubmenu(history_no, "grid");
								} else {
									// grid => list
									SharedPreferences.Editor edit = sharedPref
											.edit();
									edit.putString(
											"pref_hostory_chatstyle_submenu_type",
											"list");
									edit.commit();
									showSubmenu(history_no, "list");
								}
							}
						})
				.setNeutralButton(
						CommonUtil.getRscString(ctx, R.string.history_dialog_close),
						null).create();

		final DBHelper dbHelper = new DBHelper(ctx);
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		// The row is copied column by column into the map that the adapter and the share and memo
		// actions read.
		Cursor cursor = db.rawQuery("SELECT * FROM CALL_HISTORY WHERE HISTORY_NO='"
				+ history_no + "'", null);
		cursor.moveToFirst();

		final Map<String, String> map_history = new HashMap<String, String>();
		if (!cursor.isAfterLast()) {
			map_history.put("HISTORY_NO",
					cursor.getString(cursor.getColumnIndex("HISTORY_NO")));
			map_history.put("CALL_TYPE",
					cursor.getString(cursor.getColumnIndex("CALL_TYPE")));
			map_history.put("AUDIO_SOURCE",
					cursor.getString(cursor.getColumnIndex("AUDIO_SOURCE")));
			map_history.put("SAMPLING_RATE",
					cursor.getString(cursor.getColumnIndex("SAMPLING_RATE")));
			map_history.put("PHONE_NUMBER",
					cursor.getString(cursor.getColumnIndex("PHONE_NUMBER")));
			map_history.put("CONTACTS_NAME",
					cursor.getString(cursor.getColumnIndex("CONTACTS_NAME")));
			map_history.put("CALL_LENGTH",
					cursor.getString(cursor.getColumnIndex("CALL_LENGTH")));
			map_history.put("FILE_SIZE",
					cursor.getString(cursor.getColumnIndex("FILE_SIZE")));
			map_history.put("FILE_NAME",
					cursor.getString(cursor.getColumnIndex("FILE_NAME")));
			map_history.put("LISTEN_YN",
					cursor.getString(cursor.getColumnIndex("LISTEN_YN")));
			map_history.put("LISTEN_COUNT",
					cursor.getString(cursor.getColumnIndex("LISTEN_COUNT")));
			map_history.put("MEMO",
					cursor.getString(cursor.getColumnIndex("MEMO")));
			map_history.put("STAR_YN",
					cursor.getString(cursor.getColumnIndex("STAR_YN")));
			map_history.put("IMPORTANT_YN",
					cursor.getString(cursor.getColumnIndex("IMPORTANT_YN")));
			map_history.put(
					"IMPORTANT_FOLDER_NO",
					cursor.getString(cursor
							.getColumnIndex("IMPORTANT_FOLDER_NO")));
			map_history.put("REG_DATE",
					cursor.getString(cursor.getColumnIndex("REG_DATE")));
		}
		cursor.close();
		db.close();

		// Positions follow the adapter's four entries: 0 important, 1 share, 2 delete, 3 memo. The
		// menu closes before any action runs.
		AdapterView.OnItemClickListener listner = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dialog.dismiss();
				if (position == 0) {// Mark as 'Important'
					// Only N leads to the folder picker. Any other stored value is treated as
					// important and cleared.
					if (map_history.get("IMPORTANT_YN").equals("N")) { // N => Y
						final List<Map<String, String>> list_folder = new ArrayList<Map<String, String>>();
						SQLiteDatabase db = dbHelper.getReadableDatabase();
						// Folders come in SEQ order, and each becomes a map keyed by column name,
						// so the picker's index maps back to a folder number.
						Cursor cursor_folder = db.rawQuery(
								"SELECT IMPORTANT_FOLDER_NO, IMPORTANT_FOLDER_NAME FROM IMPORTANT_FOLDER ORDER BY SEQ ASC", null);
						cursor_folder.moveToFirst();

						while (!cursor_folder.isAfterLast()) {
							Map<String, String> map = new HashMap<String, String>();
							for (int i = 0; i < cursor_folder.getColumnCount(); i++) {
								map.put(cursor_folder.getColumnName(i),
										cursor_folder.getString(i));
							}
							list_folder.add(map);
							cursor_folder.moveToNext();
						}
						cursor_folder.close();
						db.close();

						// With no folders defined, an alert is shown and nothing changes.
						if (list_folder.size() > 0) {
							String[] arrListFolder = new String[list_folder.size()];
							for (int i = 0; i < list_folder.size(); i++) {
								arrListFolder[i] = list_folder.get(i).get("IMPORTANT_FOLDER_NAME");
							}

							AlertDialog adb = new AlertDialog.Builder(ctx)
									.setTitle(
											CommonUtil
													.getRscString(
															ctx,
															R.string.history_importantfile_confirm_3_title))
									.setSingleChoiceItems(arrListFolder, -1,
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
													Map<String, String> map = list_folder.get(which);
													SQLiteDatabase db = dbHelper.getWritableDatabase();
													db.execSQL(
															"UPDATE CALL_HISTORY SET IMPORTANT_YN='Y', IMPORTANT_FOLDER_NO=? WHERE HISTORY_NO=?",
															new String[] {
																	map.get("IMPORTANT_FOLDER_NO"),
																	history_no + "" });
													db.close();
													dialog.dismiss();
													// The bubble is removed by its id. The counters then
													// drop by one and updateSummary recounts total_row
													// under the screen's filter, so with 20 rows read,
													// the next page starts at offset 19 instead of 20.
													layout_chat.removeView(layout_chat
															.findViewById(history_no));
													begin_row_idx--; addedViewCnt--;	// the next page starts one row earlier
													updateSummary();
												}
											})
									.setNegativeButton(
											CommonUtil
													.getRscString(
															ctx,
															R.string.history_importantfile_confirm_3_btn_cencel),
											null).create();
							adb.show();
						} else {
							CommonUtil
									.alertDialog(
											ctx,
											true,
											CommonUtil
													.getRscString(
															ctx,
															R.string.history_importantfile_confirm_4_title),
											CommonUtil
													.getRscString(
															ctx,
															R.string.history_importantfile_confirm_4_msg),
											CommonUtil
													.getRscString(
															ctx,
															R.string.history_importantfile_confirm_4_btn_1),
											null);
						}
					} else { // Y => N
						// Clearing importance also blanks the folder number.
						SQLiteDatabase db = dbHelper.getWritableDatabase();
						db.execSQL(
								"UPDATE CALL_HISTORY SET IMPORTANT_YN='N', IMPORTANT_FOLDER_NO='' WHERE HISTORY_NO=?",
								new String[] { history_no + "" });
						db.close();
						layout_chat.removeView(layout_chat
								.findViewById(history_no));
						begin_row_idx--; addedViewCnt--;	// the next page starts one row earlier
						updateSummary();
					}
				} else if (position == 1) {// Share Send
					// Sharing needs the file on disk. A missing file shows the same alert as
					// playback does.
					String file_path = map_history.get("FILE_NAME");
					File file = new File(file_path);
					if (file.exists()) {
						if ("PLAY_STORE".equals("T_STORE")
								&& !sharedPref.getString(
										"history_send_tstore_alert_yn", "")
										.equals("Y")) {
							CommonUtil
									.alertDialog(
											ctx,
											true,
											CommonUtil
													.getRscString(
															ctx,
															R.string.history_send_alert_title),
											CommonUtil
													.getRscString(
															ctx,
															R.string.history_send_alert_msg),
											CommonUtil
													.getRscString(
															ctx,
															R.string.history_send_alert_btn_1),
											CommonUtil
													.getRscString(
															ctx,
															R.string.history_send_alert_btn_2),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													sendHistory(map_history);
												}
											},
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													SharedPreferences.Editor edit = sharedPref
															.edit();
													edit.putString(
															"history_send_tstore_alert_yn",
															"Y");
													edit.commit();
													sendHistory(map_history);
												}
											});
						} else {
							// sendHistory builds and launches the share intent.
							sendHistory(map_history);
						}
					} else {
						CommonUtil
								.alertDialog(
										ctx,
										true,
										CommonUtil
												.getRscString(
														ctx,
														R.string.history_listen_file_empty_1),
										CommonUtil
												.getRscString(
														ctx,
														R.string.history_listen_file_empty_2),
										CommonUtil
												.getRscString(
														ctx,
														R.string.history_listen_file_empty_3),
										null);
					}
				} else if (position == 2) {// Delete
					// Runs only after the confirmation dialog's first button.
					DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							SQLiteDatabase db = dbHelper.getWritableDatabase();

							// The file name is read before the rows are deleted. If the row is
							// already gone, nothing is removed from disk, and a missing file is
							// skipped.
							Cursor cursor = db.rawQuery("SELECT FILE_NAME FROM CALL_HISTORY WHERE HISTORY_NO=?",
														new String[] { history_no + "" });
							if (cursor.moveToFirst()) {
								if (!cursor.isAfterLast()) {
									File file = new File(cursor.getString(cursor
											.getColumnIndex("FILE_NAME")));
									if (file.exists()) {
										file.delete();
									}
								}
							}
							cursor.close();

							// The recording, its per-party split rows and its important-mark row
							// are all removed by the same number.
							db.execSQL("DELETE FROM CALL_HISTORY WHERE HISTORY_NO=?",
									new String[] { history_no + "" });
							db.execSQL("DELETE FROM CALL_HISTORY_SPLIT WHERE CALL_HISTORY_NO=?",
									new String[] { history_no + "" });
							db.execSQL("DELETE FROM CALL_HISTORY_MARK_IMPORTANT WHERE HISTORY_NO=?",
									new String[] { history_no + "" });
							db.close();
							layout_chat.removeView(layout_chat
									.findViewById(history_no));
							begin_row_idx--; addedViewCnt--;	// the next page starts one row earlier
							updateSummary();
						}
					};

					CommonUtil
							.alertDialog(
									ctx,
									true,
									CommonUtil.getRscString(ctx, R.string.history_delete_title),
									CommonUtil.getRscString(ctx, R.string.history_delete_msg),
									CommonUtil.getRscString(ctx, R.string.history_delete_btn_1),
									CommonUtil.getRscString(ctx, R.string.history_delete_btn_2),
									onClickListener, null);
				} else if (position == 3) {// Memo
					// The memo dialog starts with the stored memo text.
					RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.activity_history_memo, null);
					final EditText edit_memo = (EditText) layout.findViewById(R.id.edit_memo);
					edit_memo.setText(map_history.get("MEMO"));

					AlertDialog dialog_memo = new AlertDialog.Builder(ctx)
							.setTitle("Memo")
							.setView(layout)
							.setPositiveButton(
									CommonUtil
											.getRscString(ctx, R.string.history_memo_button_save),
									new DialogInterface.OnClickListener() {
										// Save writes the edited memo, then replaces the bubble
										// with one rebuilt from the database at the same index, so
										// it keeps its place in the column.
										public void onClick(DialogInterface dialog, int which) {
											SQLiteDatabase db = dbHelper.getWritableDatabase();
											db.execSQL(
													"UPDATE CALL_HISTORY SET MEMO=? WHERE HISTORY_NO=?",
													new Object[] {
															edit_memo.getText().toString(),history_no });
											db.close();

											// A linear scan over the bubbles by view id, in which
											// the last match wins.
											int index = -1;
											for (int i = 0; i < layout_chat.getChildCount(); i++) {
												if (layout_chat.getChildAt(i)
														.getId() == history_no) {
													index = i;
												}
											}
											layout_chat.removeViewAt(index);
											layout_chat.addView(
													createToolTip(history_no),
													index);
											dialog.dismiss();
										}
									})
							.setNegativeButton(
									CommonUtil
											.getRscString(ctx, R.string.history_memo_button_delete),
									new DialogInterface.OnClickListener() {
										// The negative button deletes the memo by writing an empty
										// string. The rebuilt bubble then no longer makes its memo
										// section visible.
										public void onClick(DialogInterface dialog, int which) {
											SQLiteDatabase db = dbHelper.getWritableDatabase();
											db.execSQL("UPDATE CALL_HISTORY SET MEMO='' WHERE HISTORY_NO=?",
													new String[] { history_no + "" });
											db.close();

											int index = -1;
											for (int i = 0; i < layout_chat.getChildCount(); i++) {
												if (layout_chat.getChildAt(i).getId() == history_no) {
													index = i;
												}
											}
											layout_chat.removeViewAt(index);
											layout_chat.addView(
													createToolTip(history_no),
													index);
											dialog.dismiss();
										}
									}).create();

					dialog_memo.show();
				}

			}
		};

		// The adapter's labels depend on the row's importance flag, and the same click listener
		// serves both layouts.
		ImageAdapter imageAdapter = new ImageAdapter(ctx, submenu_type, map_history.get("IMPORTANT_YN"));
		if (submenu_type.equals("list")) {
			listview.setAdapter(imageAdapter);
			listview.setOnItemClickListener(listner);
		} else {
			gridview.setAdapter(imageAdapter);
			gridview.setOnItemClickListener(listner);
		}
		dbHelper.close();
		dialog.show();
	}
	
	/**
	 * Shares the recording file through the system chooser, with a subject and body naming the
	 * call parties. A single-party row gives one line of type, optional name and formatted number.
	 * A multi-party row gives one indented line per party.
	 */
	public void sendHistory(Map<String, String> map_history) {
		String file_ext = map_history.get("FILE_NAME").substring(
				map_history.get("FILE_NAME").lastIndexOf(".") + 1,
				map_history.get("FILE_NAME").length());
		File file = new File(map_history.get("FILE_NAME"));

		// Unmounted external storage only produces a toast. The share intent is still built and
		// sent.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Toast.makeText(ctx, CommonUtil.getRscString(ctx,R.string.sdmemory_notfound_dialog_msg_share),Toast.LENGTH_LONG).show();
		}

		String send_text = "";
		if (map_history.get("CALL_TYPE").indexOf("\n") == -1) {
			if (!StringUtils.isEmpty(map_history.get("CONTACTS_NAME"))) {
				send_text = CommonUtil.getCallType(ctx,map_history.get("CALL_TYPE")) + " "
						+ map_history.get("CONTACTS_NAME") + " "
						+ PhoneNumberUtils.formatNumber(map_history.get("PHONE_NUMBER"));
			} else {
				send_text = CommonUtil.getCallType(ctx,map_history.get("CALL_TYPE"))
						+ " "
						+ PhoneNumberUtils.formatNumber(map_history.get("PHONE_NUMBER"));
			}
		} else {
			// Uses the same parallel-list rule as the bubble: only up to the shortest of the three
			// lists, with unformatted numbers.
			int min_length = Math.min(map_history.get("CALL_TYPE").split("\n", -1).length, 
					Math.min(map_history.get("PHONE_NUMBER").split("\n",-1).length,map_history.get("CONTACTS_NAME").split("\n", -1).length));
			for (int i = 0; i < min_length; i++) {
				if (i != 0) {
					send_text += "\n";
				}
				send_text += "  ";
				send_text += CommonUtil.getCallType(ctx,
						map_history.get("CALL_TYPE").split("\n", -1)[i]);
				send_text += " "
						+ map_history.get("CONTACTS_NAME").split(
								"\n", -1)[i];
				send_text += " "
						+ map_history.get("PHONE_NUMBER").split(
								"\n", -1)[i];
			}
		}

		Uri uri = Uri.fromFile(file);
		Intent it = new Intent(Intent.ACTION_SEND);
		it.putExtra(Intent.EXTRA_STREAM, uri);
		// The subject puts the party text in quotes after a fixed bracketed label.
		it.putExtra(Intent.EXTRA_SUBJECT,"[Automatic Call Recorder] '" + send_text + "'");
		it.putExtra(Intent.EXTRA_TEXT, send_text);
		// The MIME type comes from the extension: 3gp, mp3 and amr map to audio/<ext>, and mp4 to
		// video/mp4. Any other extension leaves the type unset.
		if (file_ext.equals("3gp")) {
			it.setType("audio/" + file_ext);
		} else if (file_ext.equals("mp4")) {
			it.setType("video/" + file_ext);
		} else if (file_ext.equals("mp3")) {
			it.setType("audio/" + file_ext);
		} else if (file_ext.equals("amr")) {
			it.setType("audio/" + file_ext);
		}

		startActivity(Intent.createChooser(it,
				CommonUtil.getRscString(ctx, R.string.history_send_choose_program)));
	}

	@Override
	protected void onResume() {
		super.onResume();
		System.out.println("onResume");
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
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_history_chatstyle, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up navigation behaves like Back and uses the same slide animation as the Back key.
			onBackPressed();
			overridePendingTransition(R.anim.left_enter, R.anim.right_exit);
			break;
			
		case R.id.item_call:
			// The call is placed only after the user confirms in the dialog. ACTION_CALL dials
			// directly instead of opening the dialer.
			DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Uri number = Uri.parse("tel:" + selected_phone_number);
					Intent intent = new Intent(Intent.ACTION_CALL, number);
					startActivity(intent);
				}
			};

			String dial_info = "";
			if (!StringUtils.isEmpty(selected_contacts_name)) {
				dial_info += selected_contacts_name + " ";
			}

			// The number is bracketed after a name or stands alone, giving "<name> [<number>]" or
			// just "<number>".
			if (dial_info.equals("")) {
				dial_info += selected_phone_number;
			} else {
				dial_info += "[" + selected_phone_number + "]";
			}

			CommonUtil.alertDialog(
					ctx,
					true,
					CommonUtil.getRscString(ctx, R.string.history_dial_title),
					CommonUtil.getRscString(ctx, R.string.history_dial_msg) + "\n"
							+ dial_info,
					CommonUtil.getRscString(ctx, R.string.history_dial_btn_1),
					CommonUtil.getRscString(ctx, R.string.history_dial_btn_2),
					onClickListener, null);

			break;

		default:
			break;
		}
		// Every item, handled or not, is reported as consumed.
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Handle presses on the keyboard Back key
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back is handled here with the slide-out animation. The method returns res, which is
			// false, for every key, back included.
			onBackPressed();
			overridePendingTransition(R.anim.left_enter, R.anim.right_exit);
			res = false;
			break;
		}
		return res;

	}

	/**
	 * Supplies the four submenu cells, each an icon plus a label, for either the list or the grid
	 * dialog. The icons follow the app theme. The labels come from one of two string arrays chosen
	 * by the importance flag.
	 */
	public class ImageAdapter extends BaseAdapter {
		private Context mContextl;
		private int size;
		private int pad;
		private String submenu_type;
		String[] arrDialogMenu = null;
		int[] arrDialogMenuIcon = null;

		/**
		 * Labels come from the first array for N and the second for Y. Any other non-null value
		 * leaves arrDialogMenu null.
		 */
		public ImageAdapter(Context context, String submenu_type,String impotrant_yn) {
			mContextl = context;

			size = CommonUtil.dp2px(context, 75);
			pad = 0;
			this.submenu_type = submenu_type;

			// The icon order fixes the action order (important, share, delete, memo), which
			// matches the click positions in showSubmenu.
			if (sharedPref.getInt("pref_app_theme", 1) == 0) {
				arrDialogMenuIcon = new int[] {
						R.drawable.history_submenu_black_av_make_available_offline,
						R.drawable.history_submenu_black_social_share,
						R.drawable.history_submenu_black_navigation_cancel,
						R.drawable.history_submenu_black_content_edit, };
			} else {
				arrDialogMenuIcon = new int[] {
						R.drawable.history_submenu_light_av_make_available_offline,
						R.drawable.history_submenu_light_social_share,
						R.drawable.history_submenu_light_navigation_cancel,
						R.drawable.history_submenu_light_content_edit, };
			}

			if (impotrant_yn.equals("N")) {
				arrDialogMenu = getResources().getStringArray(R.array.array_history_chatstyle_dialog_1);
			} else if (impotrant_yn.equals("Y")) {
				arrDialogMenu = getResources().getStringArray(R.array.array_history_chatstyle_dialog_2);
			}
		}

		/**
		 * The count comes from the label array, but getView also indexes the four-entry icon
		 * array, so the label arrays must not have more than four entries.
		 */
		public int getCount() {
			return arrDialogMenu.length;
		}

		/**
		 * Items carry no data, so the click handler works from the position alone.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			RelativeLayout view;
			ImageView img_thumb;
			TextView txt_menuname;

			// Reuses convertView when one is given and otherwise inflates the cell layout for the
			// submenu style. Either way the image and label views are looked up again.
			if (submenu_type.equals("list")) {
				if (convertView == null) { // if it's not recycled, initialize
											// some attributes
					view = (RelativeLayout) LayoutInflater.from(mContextl)
							.inflate(R.layout.activity_history_menu_list_cell,
									parent, false);
				} else {
					view = (RelativeLayout) convertView;
				}

				img_thumb = (ImageView) view.findViewById(R.id.img_thumb);
				txt_menuname = (TextView) view.findViewById(R.id.txt_menuname);
			} else {
				if (convertView == null) { // if it's not recycled, initialize
											// some attributes
					view = (RelativeLayout) LayoutInflater.from(mContextl)
							.inflate(R.layout.activity_history_menu_grid_cell,
									parent, false);
					img_thumb = (ImageView) view.findViewById(R.id.img_thumb);
					txt_menuname = (TextView) view
							.findViewById(R.id.txt_menuname);
				} else {
					view = (RelativeLayout) convertView;
					img_thumb = (ImageView) view.findViewById(R.id.img_thumb);
					txt_menuname = (TextView) view
							.findViewById(R.id.txt_menuname);
				}
			}

			String menu_name = arrDialogMenu[position];
			int icon = arrDialogMenuIcon[position];

			img_thumb.setImageResource(icon);
			txt_menuname.setText(menu_name);
			
			// align the cell content to the top
			view.setGravity(Gravity.TOP);
			return view;
		}
	}
}
