/*
 * Lists the marks (a playback position plus a memo) saved for one call history entry, ordered by
 * position, and lets the user edit or delete each memo. onCreate reads the history number from the
 * intent and builds the query into the static sql field. It then starts loader 0, whose
 * CursorLoader runs that query off the main thread and hands the cursor to the adapter in
 * onLoadFinished. Each edit or delete writes through a separate writable handle and restarts the
 * loader, so the list reloads from the database.
 */
package com.ralnerio.callrecord.history;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnerio.callrecord.Activity_Main_V2;
import com.ralnerio.callrecord.R;
import com.ralnerio.callrecord.common.CommonUtil;
import com.ralnerio.callrecord.common.SimpleCursorLoader;
import com.ralnerio.callrecord.common.dataaccess.DBHelper;

public class Activity_History_Player_MarkManage extends ActionBarActivity implements LoaderManager.LoaderCallbacks<Cursor>{

	Context ctx = this;
	ListView list;
	
	String k_history_no = "";
	
	SharedPreferences sharedPref = null;
	DBHelper dbHelper = null;
	/**
	 * Static so that the static nested CursorLoader can read it; it holds the query of the most
	 * recently created instance of this activity.
	 */
	static String sql = "";
	SQLiteDatabase db = null;
	CursorAdapter adapter = null;
	String where  = "";
	String sort   = "";
	/**
	 * onKeyDown returns this field; onOptionsItemSelected declares its own local of the same name
	 * instead.
	 */
	boolean res = false;	// return값
	
	@SuppressLint("NewApi") @Override
	public void onCreate(Bundle savedInstanceState) {
		// app theme
		sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
		// The theme is set before super.onCreate and setContentView so inflated views use it; 0
		// picks dark, 1 or 2 light, and an unset value defaults to 1 (light).
		if (sharedPref.getInt("pref_app_theme", 1) == 0){			// 다크테마
			this.setTheme(R.style.MyTheme);
		}else if(sharedPref.getInt("pref_app_theme", 1) == 1 || sharedPref.getInt("pref_app_theme", 1) == 2){		// 라이트테마
			this.setTheme(R.style.MyTheme_Light);
		}
		
		super.onCreate(savedInstanceState);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);	// 화면 회전 방지
    	
		// 화면 언어 설정
		CommonUtil.setLocale(ctx);
		
		setContentView(R.layout.activity_history_player_markmanage); // XML 파일 연결
		
		// toolbar
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);		// 이전 화살표
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getSupportActionBar().setElevation(CommonUtil.dp2px(ctx, 5));
			findViewById(R.id.toolbar_bootom_line).setVisibility(View.INVISIBLE);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getSupportActionBar().setTitle("");
		}
		
		// When the extra is absent this is null, and generateQuery then compares HISTORY_NO
		// against the text "null".
		k_history_no = getIntent().getStringExtra("k_history_no");
		
		// DB 연결
		dbHelper = new DBHelper(ctx);
		db = dbHelper.getReadableDatabase();
				
		// 쿼리 생성
		generateQuery();
		
		// 리스트 갱신
		adapter = new CursorAdapter(this, null);
		// Every call here uses id 0, so restartLoader elsewhere reruns this same query.
		getSupportLoaderManager().initLoader(0,null,this);
		
		// list
		list = (ListView) findViewById(R.id.list);
		list.setAdapter(adapter);
		
		// 아이템 클릭 리스너
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int pos , long id){
				showSubmenu(pos);
			}
		});
		
	}
	
	// 메모 변경 팝업
	public void showSubmenu(int pos){
		Cursor cursor = adapter.getCursor();
		// The list has one row per cursor row, so the clicked position maps straight to a cursor
		// position.
		cursor.moveToPosition(pos);
		// Captured as final so the button listeners below can use the values after this method
		// returns.
		final String MARK_NO = cursor.getString(cursor.getColumnIndex("MARK_NO"));
		final String MEMO = cursor.getString(cursor.getColumnIndex("MEMO"));
		
		RelativeLayout layout = (RelativeLayout) ((LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.activity_history_memo, null);
		final EditText edit_memo = (EditText) layout.findViewById(R.id.edit_memo);
		
		edit_memo.setText(MEMO);
		
		AlertDialog dialog_detail = new AlertDialog.Builder(ctx)
		.setTitle(CommonUtil.getRscString(ctx, R.string.history_player_mark_dialog_title)).setView(layout)
		.setPositiveButton(CommonUtil.getRscString(ctx, R.string.history_player_mark_dialog_btn_modify), new DialogInterface.OnClickListener() {	// 수정
			public void onClick( DialogInterface dialog, int which) {
				SQLiteDatabase db = new DBHelper(ctx).getWritableDatabase();	// a handle of its own: closing it leaves the list's open
				db.execSQL("UPDATE CALL_HISTORY_MARK_IMPORTANT SET MEMO=? WHERE MARK_NO=?", new Object[]{ edit_memo.getText().toString(), MARK_NO });
				db.close();
				
				// Reloading the list is what makes the changed memo appear.
				getSupportLoaderManager().restartLoader(0,null,Activity_History_Player_MarkManage.this);
				
				dialog.dismiss();	// 닫기
			}
		}).setNegativeButton(CommonUtil.getRscString(ctx, R.string.history_player_mark_dialog_btn_delete), new DialogInterface.OnClickListener() {	// 삭제
			public void onClick( DialogInterface dialog, int which) {
				SQLiteDatabase db = new DBHelper(ctx).getWritableDatabase();	// a handle of its own: closing it leaves the list's open
				db.execSQL("DELETE FROM CALL_HISTORY_MARK_IMPORTANT WHERE MARK_NO=?", new String[]{MARK_NO});
				db.close();
				
				getSupportLoaderManager().restartLoader(0,null,Activity_History_Player_MarkManage.this);
				
				dialog.dismiss();	// 닫기
			}
		})
		.setNeutralButton(CommonUtil.getRscString(ctx, R.string.history_player_mark_dialog_btn_cancel), null).create();
		dialog_detail.show();
	}

	// SQL Creator
	public void generateQuery(){

		// The tabs are only whitespace inside the SQL text.
		sql = "\t\tSELECT\t";		
		// MARK_NO is aliased to _id because CursorAdapter requires a column with that name.
		sql += "\t\t\tMARK_NO _id, MARK_NO, HISTORY_NO, MARK_POSITION, MEMO, REG_DATE \t";
		sql += "\t\tFROM CALL_HISTORY_MARK_IMPORTANT A \t\t";
		// 따옴표 이스케이프
		sql += "\t\tWHERE HISTORY_NO='"+String.valueOf(k_history_no).replace("'", "''")+"'\t";
		
		
		this.sort = "\tORDER BY MARK_POSITION ASC\t";
		sql += "\t"+this.sort+"\t";
		
		System.out.println(sql);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		System.out.println("onResume");
		// Runs on every return to the foreground, including right after onCreate, so the list is
		// re-queried each time.
		getSupportLoaderManager().restartLoader(0,null,this);
		
		// 화면 언어 설정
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
		
		// Closes the read handle opened in onCreate and then the helper.
		if(db != null) {db.close(); db = null;}
		if(dbHelper != null) dbHelper.close();
	}
	
	class CursorAdapter extends android.support.v4.widget.CursorAdapter {
		Context ctx = null;
		SharedPreferences sharedPref = null;
		
		public CursorAdapter(Context context, Cursor c) {
			// Flags 0 turn off automatic requery; refreshes come only from restarting the loader.
			super(context, c, 0);
			ctx = context;
			
			// shared preference
			sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
		}
		
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = LayoutInflater.from(context).inflate(R.layout.activity_history_player_markmanage_cell, parent, false);
			return view;
		}
		
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// Guards against binding after the loader has closed or dropped the cursor.
			if(cursor == null || cursor.isClosed()) {
				return;
			}
			
			cursor.getString(cursor.getColumnIndex("_id"));
	    	int MARK_POSITION		 		= cursor.getInt(cursor.getColumnIndex("MARK_POSITION"));
	    	String MEMO	 		= cursor.getString(cursor.getColumnIndex("MEMO"));
	    	cursor.getString(cursor.getColumnIndex("REG_DATE"));
			
			// MARK_POSITION is in milliseconds. Example: 3723000 gives 3723000/3600000%24 = 1
			// hour, 3723000/60000%60 = 2 minutes and 3723000/1000%60 = 3 seconds. Hours wrap at
			// 24, so days are dropped.
			String str_curr_position = CommonUtil.addZero((MARK_POSITION/3600000%24)+"", "0", 2);
			str_curr_position += ":";
			str_curr_position += CommonUtil.addZero((MARK_POSITION/60000%60)+"", "0", 2);
			str_curr_position += ":";
			str_curr_position += CommonUtil.addZero((MARK_POSITION/1000%60)+"", "0", 2);
			
			
			TextView txt_mark_position = (TextView) view.findViewById(R.id.txt_mark_position);
			TextView txt_mark_memo = (TextView) view.findViewById(R.id.txt_mark_memo);
			
			txt_mark_position.setText(str_curr_position);
			txt_mark_memo.setText(MEMO);
			
		}

	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) { return new CursorLoader(ctx, dbHelper); }

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// swapCursor does not close the previous cursor; the loader manages the cursors it
		// delivers.
		adapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Dropping the reference keeps the adapter from using a cursor the loader is about to
		// close.
		adapter.swapCursor(null);
	}
	
	/** Custom Cursor Loader */
	public static final class CursorLoader extends SimpleCursorLoader {
		private DBHelper mHelper;
	 
		public CursorLoader(Context context, DBHelper helper) {
			super(context);
			mHelper = helper;
		}
	 
		@Override
		public Cursor loadInBackground() {
			Cursor cursor = null;
			try {
				// If the query fails, the stack trace is printed and a null cursor is returned,
				// which leaves the list empty.
				cursor = mHelper.getReadableDatabase().rawQuery(sql, null);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			return cursor;
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = false;
		
		switch(item.getItemId())
		{
			case android.R.id.home:		// 이전
				onBackPressed();
				
				// 애니메이션 전환
				this.overridePendingTransition(R.anim.left_enter, R.anim.right_exit);
				
				res = super.onOptionsItemSelected(item);
				break;
		}
		return res;
	}
    
	// 백버튼 메소드
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is handled here without calling super; other keys are not passed on either, and the
		// method returns the res field.
		switch(keyCode){
			case KeyEvent.KEYCODE_BACK:
				onBackPressed();
				// 애니메이션 넣기
				this.overridePendingTransition(R.anim.left_enter, R.anim.right_exit);
				break;
		}
		return res;
	}
	
}
