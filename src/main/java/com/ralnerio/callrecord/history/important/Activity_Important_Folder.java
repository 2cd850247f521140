/*
 * Shows the important folders stored in IMPORTANT_FOLDER, in SEQ order, and lets the user open,
 * add, edit, delete and reorder them. generateQuery fills the static sql string before initLoader,
 * and the static nested CursorLoader runs that string on a background thread. onLoadFinished then
 * hands the resulting cursor to the package's CursorAdapter. Each delete, each reorder and each
 * return to the screen through onResume refreshes the list by restarting loader 0. Reordering
 * reads the chosen row from the adapter's map_selectedFolder and swaps SEQ values with the nearest
 * neighbour. Folder number "1" cannot be edited, deleted or moved, and no folder may be moved into
 * SEQ 1.
 */
package com.ralnerio.callrecord.history.important;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.ralnerio.callrecord.Activity_Main_V2;
import com.ralnerio.callrecord.R;
import com.ralnerio.callrecord.common.CommonUtil;
import com.ralnerio.callrecord.common.SimpleCursorLoader;
import com.ralnerio.callrecord.common.dataaccess.DBHelper;
import com.ralnerio.callrecord.history.Activity_History;
import com.ralnerio.callrecord.setting.cloud.skydrive.LiveSdkSampleApplication;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.apache.commons.lang.StringUtils;

/**
 * Serves as the click listener for the add, up and down buttons and as the callbacks for loader 0.
 */
public class Activity_Important_Folder extends ActionBarActivity implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>{
	
	ListView list;
	/**
	 * This activity is the Context passed to every helper, dialog and intent below.
	 */
	Context ctx = this;
	
	/**
	 * Static so that the static nested CursorLoader, which has no reference to the activity, can
	 * read the query built by generateQuery.
	 */
	static String sql ="";
	SharedPreferences sharedPref = null;
	
	/**
	 * The helper is shared with the loader through onCreateLoader, and both it and db are closed
	 * in onDestroy.
	 */
	DBHelper dbHelper = null; 
	SQLiteDatabase db = null;
	
	/**
	 * Starts without a cursor; onLoadFinished supplies one once the first load completes.
	 */
	CursorAdapter adapter = null;
	
	String where = "";
	boolean res = false;
	
	@SuppressLint("NewApi") @Override
	public void onCreate(Bundle savedInstanceState) {
		// pref_app_theme defaults to 1. A value of 0 selects MyTheme, 1 or 2 selects
		// MyTheme_Light, and any other value keeps the manifest theme. setTheme runs before
		// super.onCreate and setContentView so that the views are inflated with the chosen theme.
		sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
		if (sharedPref.getInt("pref_app_theme", 1) == 0) {
			setTheme(R.style.MyTheme);
		}else if (sharedPref.getInt("pref_app_theme", 1) == 1 || sharedPref.getInt("pref_app_theme", 1) == 2) {
			setTheme(R.style.MyTheme_Light);
		}		
		
		super.onCreate(savedInstanceState);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		CommonUtil.setLocale(ctx);
		
    	setContentView(R.layout.activity_important_folder);   
    	
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// On API 21 and later the toolbar gets a 5dp elevation and the separate bottom-line view
		// is hidden.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			getSupportActionBar().setElevation(CommonUtil.dp2px(ctx, 5));
			findViewById(R.id.toolbar_bootom_line).setVisibility(View.INVISIBLE);
		}		
		

		
		Button btn_add = (Button)findViewById(R.id.btn_add);
		btn_add.setOnClickListener(this);
		
		Button btn_up = (Button)findViewById(R.id.btn_up);
		btn_up.setOnClickListener(this);
		
		Button btn_down = (Button)findViewById(R.id.btn_down);
		btn_down.setOnClickListener(this);
		
		// setCompoundDrawables uses the drawable's own bounds, so each icon is given a 20dp square
		// first; without bounds it would not be drawn.
		Drawable icon_add = getResources().getDrawable(R.drawable.icon_folder_add);
		icon_add.setBounds(0, 0, CommonUtil.dp2px(ctx, 20), CommonUtil.dp2px(ctx, 20));
		btn_add.setCompoundDrawables(icon_add, null, null, null);
		
		Drawable icon_up = getResources().getDrawable(R.drawable.icon_folder_up);
		icon_up.setBounds(0, 0, CommonUtil.dp2px(ctx, 20), CommonUtil.dp2px(ctx, 20));
		btn_up.setCompoundDrawables(icon_up, null, null, null);
		
		Drawable icon_down = getResources().getDrawable(R.drawable.icon_folder_down);
		icon_down.setBounds(0, 0, CommonUtil.dp2px(ctx, 20), CommonUtil.dp2px(ctx, 20));
		btn_down.setCompoundDrawables(icon_down, null, null, null);
	
		dbHelper = new DBHelper(ctx);

		db = dbHelper.getReadableDatabase();

		// This must run before initLoader, because loadInBackground reads sql.
		generateQuery();
		
		adapter = new CursorAdapter(this, null);
		
		// Loader id 0 is the one that onResume, the delete handler and the reorder code restart.
		getSupportLoaderManager().initLoader(0, null, this);
		
		list = (ListView) findViewById(R.id.list);
		list.setAdapter(adapter);
		// A long press asks for confirmation and then opens the call history filtered to that
		// folder, with S_IMPORTANT_YN set to "Y".
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				
				
				CommonUtil.alertDialog(ctx, true, CommonUtil.getRscString(ctx, R.string.history_importantfolder_dialog1_title), CommonUtil.getRscString(ctx, R.string.history_importantfolder_dialog1_msg),
						CommonUtil.getRscString(ctx, R.string.history_importantfolder_dialog1_btn_ok), CommonUtil.getRscString(ctx, R.string.history_importantfolder_dialog1_btn_cancel), new DialogInterface.OnClickListener() {
					  public void onClick(DialogInterface dialog, int which) {
						  // The clicked row is found again by its list position in the adapter's
						  // current cursor at the moment the dialog button is pressed.
						  Cursor cursor = adapter.getCursor();
						  cursor.moveToPosition(position);
						  
						  String IMPORTANT_FOLDER_NO = cursor.getString(cursor.getColumnIndex("IMPORTANT_FOLDER_NO"));
				
						 Intent intent = new Intent(ctx, Activity_History.class);
						 intent.putExtra("S_IMPORTANT_FOLDER_NO", IMPORTANT_FOLDER_NO);
						 intent.putExtra("S_IMPORTANT_YN", "Y");
						 startActivity(intent);
						 overridePendingTransition(R.anim.left_enter, R.anim.right_exit);
					  }
					},null);	
				// The long click is consumed, so the row's menu does not open as well.
				return true;
			}
		});
		// A tap opens a menu from array_important_folder_dialog. Index 0 opens the history, 1
		// edits the folder and 2 deletes it.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

				AlertDialog dialog = new AlertDialog.Builder(ctx).
						setTitle(CommonUtil.getRscString(ctx, R.string.history_dialog_title)).
						setItems(getResources().getStringArray(R.array.array_important_folder_dialog), new DialogInterface.OnClickListener(){
							
					@Override
					public void onClick(DialogInterface dialog, int which){
						Cursor cursor = adapter.getCursor();
						  cursor.moveToPosition(position);
						  
					
						 // Opens the history directly, without the confirmation that a long press
						 // shows.
						 if(which == 0){
							 String IMPORTANT_FOLDER_NO = cursor.getString(cursor.getColumnIndex("IMPORTANT_FOLDER_NO"));
							 Intent intent = new Intent(ctx, Activity_History.class);
							 intent.putExtra("S_IMPORTANT_FOLDER_NO", IMPORTANT_FOLDER_NO);
							 intent.putExtra("S_IMPORTANT_YN", "Y");
							 startActivity(intent);
							 overridePendingTransition(R.anim.left_enter, R.anim.right_exit);
						 }else if(which == 1){
							 String IMPORTANT_FOLDER_NO = cursor.getString(cursor.getColumnIndex("IMPORTANT_FOLDER_NO"));
							 // Folder "1" cannot be edited, so a message is shown instead of the
							 // detail screen.
							 if(IMPORTANT_FOLDER_NO.equals("1")){
								 CommonUtil.alertDialog(ctx, true, CommonUtil.getRscString(ctx, R.string.history_importantfolder_dialog2_title), CommonUtil.getRscString(ctx, R.string.history_importantfolder_dialog2_msg),
										 CommonUtil.getRscString(ctx, R.string.history_importantfolder_dialog2_btn_ok), null);
							 }else{
								 Intent intent = new Intent(ctx, Activity_Important_Folder_Detail.class);
								 intent.putExtra("S_IMPORTANT_FOLDER_NO", IMPORTANT_FOLDER_NO);
								 startActivity(intent);
								 overridePendingTransition(R.anim.left_enter, R.anim.right_exit);
							 }
						 }else if(which == 2){
							 // Declared final because the nested confirmation listener reads it.
							 final String IMPORTANT_FOLDER_NO = cursor.getString(cursor.getColumnIndex("IMPORTANT_FOLDER_NO"));
							 if(IMPORTANT_FOLDER_NO.equals("1")){
								 CommonUtil.alertDialog(ctx, true, CommonUtil.getRscString(ctx, R.string.history_importantfolder_dialog3_title), CommonUtil.getRscString(ctx, R.string.history_importantfolder_dialog3_msg),
										 CommonUtil.getRscString(ctx, R.string.history_importantfolder_dialog3_btn_ok), null);
							 }else{
								 CommonUtil.alertDialog(ctx, true, CommonUtil.getRscString(ctx, R.string.history_importantfolder_dialog4_title), CommonUtil.getRscString(ctx, R.string.history_importantfolder_dialog4_msg),
										 CommonUtil.getRscString(ctx, R.string.history_importantfolder_dialog4_btn_ok), CommonUtil.getRscString(ctx, R.string.history_importantfolder_dialog4_btn_cancel), new DialogInterface.OnClickListener() {
										  public void onClick(DialogInterface dialog, int which) {
											  SQLiteDatabase db = new DBHelper(ctx).getWritableDatabase();	// a handle of its own: closing it leaves the list's open
												// Call records in the folder are unmarked as
												// important and their folder number is cleared. The
												// folder row is then deleted, along with its entries
												// in IMPORTANT_FOLDER_SELECTED_NUMBER, so no rows
												// are left pointing at a folder that no longer
												// exists.
												db.execSQL("UPDATE CALL_HISTORY SET IMPORTANT_YN='N', IMPORTANT_FOLDER_NO='' WHERE IMPORTANT_FOLDER_NO=?", new String[]{IMPORTANT_FOLDER_NO});
												db.execSQL("DELETE FROM IMPORTANT_FOLDER WHERE IMPORTANT_FOLDER_NO=?", new String[]{IMPORTANT_FOLDER_NO});
												db.execSQL("DELETE FROM IMPORTANT_FOLDER_SELECTED_NUMBER WHERE IMPORTANT_FOLDER_NO=?", new String[]{IMPORTANT_FOLDER_NO});
												
												db.close();
												
												// Reloads the list so the deleted folder disappears.
												getSupportLoaderManager().restartLoader(0, null, Activity_Important_Folder.this);
										  }
										},null);	
							 }
						 }
					}
					
				}).
						setNeutralButton(CommonUtil.getRscString(ctx, R.string.history_dialog_close), null).
						create();
				dialog.show();

			}
		});	
		
		// GA ScreenName
		Tracker t = ((LiveSdkSampleApplication) getApplication()).getTracker(LiveSdkSampleApplication.TrackerName.APP_TRACKER);
		t.setScreenName("Activity_Important_Folder");
		t.send(new HitBuilders.AppViewBuilder().build());
		
		
	
		
	}
	
	/**
	 * Selects every column of every folder, ordered by SEQ. The result is kept in the static sql
	 * field instead of being returned.
	 */
	public void generateQuery(){
		sql	= "";
		// The folder number is aliased as _id, the column that Android's cursor adapters require.
		sql += "		SELECT A.IMPORTANT_FOLDER_NO as _id,	";
		sql	+= "		A.* 	";
		sql += "	FROM IMPORTANT_FOLDER A 		";
		// WHERE 1=1 filters nothing.
		sql	+= "	WHERE 1=1	";
		sql	+= "	ORDER BY A.SEQ ASC	";
		System.out.println(sql);
	} 

	@Override
	  public void onClick(View v){
		
		if (v.getId() == R.id.btn_add){
			// Opens the detail screen without S_IMPORTANT_FOLDER_NO, unlike the edit option, which
			// passes the folder number.
			Intent intent = new Intent(ctx, Activity_Important_Folder_Detail.class);
			startActivity(intent);
			overridePendingTransition(R.anim.left_enter, R.anim.right_exit);
		}else if (v.getId() == R.id.btn_up || v.getId() == R.id.btn_down){
			
			// Moving needs a selection held by the adapter under the keys important_folder_no and
			// important_folder_seq. If there is none, dialog7 is shown instead.
			if(adapter.map_selectedFolder.containsKey("important_folder_no")){
				String selectedFolderNo = adapter.map_selectedFolder.get("important_folder_no");
				String selectedFolderSeq = adapter.map_selectedFolder.get("important_folder_seq");
				
				if(selectedFolderNo.equals("1")){
					CommonUtil.alertDialog(ctx, true, CommonUtil.getRscString(ctx, R.string.history_importantfolder_dialog5_title), CommonUtil.getRscString(ctx, R.string.history_importantfolder_dialog5_msg),
							CommonUtil.getRscString(ctx, R.string.history_importantfolder_dialog5_btn_ok), null);	

				}else{
					String target_seq = "";
					if (v.getId() == R.id.btn_up){
						SQLiteDatabase db = new DBHelper(ctx).getReadableDatabase();	// a handle of its own: closing it leaves the list's open

						// Finds the nearest smaller SEQ. For a selected SEQ of 3 with rows at 1, 2
						// and 3, the result is 2.
						Cursor cursor = db.rawQuery("SELECT MAX(SEQ) AS SEQ FROM IMPORTANT_FOLDER WHERE SEQ<?",
								new String[]{selectedFolderSeq});
						cursor.moveToFirst();
						
						if(!cursor.isAfterLast()){
							// An aggregate query always returns one row, so the branch is taken
							// even when no neighbour exists. In that case SEQ is NULL and
							// target_seq becomes null.
							target_seq = cursor.getString(cursor.getColumnIndex("SEQ"));
						}
						
						cursor.close();
						db.close();
					}else if (v.getId() == R.id.btn_down){
						SQLiteDatabase db = new DBHelper(ctx).getReadableDatabase();	// a handle of its own: closing it leaves the list's open

						Cursor cursor = db.rawQuery("SELECT MIN(SEQ) AS SEQ FROM IMPORTANT_FOLDER WHERE SEQ>?",
								new String[]{selectedFolderSeq});
						cursor.moveToFirst();
						
						if(!cursor.isAfterLast()){
							target_seq = cursor.getString(cursor.getColumnIndex("SEQ"));
						}
						
						cursor.close();
						db.close();
					}
					// isEmpty is true for both null and "", which covers the top or bottom row
					// having no neighbour in the chosen direction.
					if(StringUtils.isEmpty(target_seq)){
						if (v.getId() == R.id.btn_up){
							CommonUtil.alertDialog(ctx, true, CommonUtil.getRscString(ctx, R.string.history_importantfolder_dialog6_title), CommonUtil.getRscString(ctx, R.string.history_importantfolder_dialog6_msg1),
									CommonUtil.getRscString(ctx, R.string.history_importantfolder_dialog6_btn_ok), null);	
						}else if (v.getId() == R.id.btn_down){
							CommonUtil.alertDialog(ctx, true, CommonUtil.getRscString(ctx, R.string.history_importantfolder_dialog6_title), CommonUtil.getRscString(ctx, R.string.history_importantfolder_dialog6_msg2),
									CommonUtil.getRscString(ctx, R.string.history_importantfolder_dialog6_btn_ok), null);	
						}	
					}else{
						// The row at SEQ 1 must stay first, so moving up into it is refused with
						// the same message used for folder "1".
						if(target_seq.equals("1")){
							CommonUtil.alertDialog(ctx, true, CommonUtil.getRscString(ctx, R.string.history_importantfolder_dialog5_title), CommonUtil.getRscString(ctx, R.string.history_importantfolder_dialog5_msg),
									CommonUtil.getRscString(ctx, R.string.history_importantfolder_dialog5_btn_ok), null);	
						}else{
							SQLiteDatabase db = new DBHelper(ctx).getWritableDatabase();	// a handle of its own: closing it leaves the list's open
							// The order of these two updates is needed. The neighbour is moved to
							// the selected row's SEQ by value, then the selected folder is moved
							// by its number. With selected 3 and target 2, the neighbour becomes 3
							// and the selected folder becomes 2. In the reverse order, the first
							// statement would match both rows at SEQ 2.
							db.execSQL("UPDATE IMPORTANT_FOLDER SET SEQ=? WHERE SEQ=?", new String[]{selectedFolderSeq, target_seq});
							db.execSQL("UPDATE IMPORTANT_FOLDER SET SEQ=? WHERE IMPORTANT_FOLDER_NO=?", new String[]{target_seq, selectedFolderNo});
							db.close();
							
							// Reloads the list so it shows the new order.
							getSupportLoaderManager().restartLoader(0, null, this);
						}
					}
				}
				

			}else{
				CommonUtil.alertDialog(ctx, true, CommonUtil.getRscString(ctx, R.string.history_importantfolder_dialog7_title), CommonUtil.getRscString(ctx, R.string.history_importantfolder_dialog7_msg),
						CommonUtil.getRscString(ctx, R.string.history_importantfolder_dialog7_btn_ok), null);	
			}

			
		}
	}
	
    
	@Override
	protected void onResume() {
		super.onResume();
		System.out.println("onResume");
		
		// Restarting the loader here picks up folders that were added or edited on the detail
		// screen.
		getSupportLoaderManager().restartLoader(0, null, Activity_Important_Folder.this);
		
		CommonUtil.activity_language_change(ctx, Activity_Main_V2.class);
		
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		System.out.println("onPause");
		
	}	
	
	@Override
	protected void onStart() {
	  super.onStart();
	  GoogleAnalytics.getInstance(this).reportActivityStart(this);
	 }

	 @Override
	 protected void onStop() {
	  super.onStop();
	  GoogleAnalytics.getInstance(this).reportActivityStop(this);
	 }	
	

	@Override
	protected void onDestroy() {
		super.onDestroy();

		System.out.println("onDestroy");
		// Closes the handle opened in onCreate and then the helper that the loader also used.
		if (db != null){
			db.close();                  
			db = null;
		}
		
		if (dbHelper != null){
			dbHelper.close();            
		}
	}
	
    /**
     * Runs the static sql on the shared helper's readable database.
     */
    public static final class CursorLoader extends SimpleCursorLoader {
        private DBHelper mHelper;

        public CursorLoader(Context context, DBHelper helper) {
            super(context);
            mHelper = helper;
        }

        @Override
        public Cursor loadInBackground() {
        	Cursor cursor = null;
        	
			try{
				cursor = mHelper.getReadableDatabase().rawQuery(sql, null);
			} catch(SQLException e){
				e.printStackTrace();  
			}   
            
            // Returns null when the query throws SQLException, and the list then receives a null
            // cursor.
            return cursor;
        }
    }	
    


	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CursorLoader(ctx, dbHelper);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {

		// The loaded cursor replaces the adapter's current one, which refreshes the list.
		adapter.swapCursor(c);
		
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

		// Detaches the cursor while the loader is being reset, so the adapter holds no cursor from
		// the reset loader.
		adapter.swapCursor(null);
	}	
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow goes back with the same slide animation as the Back key. It returns the
        // superclass result, and any other item returns false.
        switch (item.getItemId()) {
        case android.R.id.home:
         // 이전 화면으로 이동한다.
         onBackPressed();
         overridePendingTransition(R.anim.left_enter, R.anim.right_exit);
         
         return super.onOptionsItemSelected(item);
        }
        
        return false;
    }
	
	public boolean onKeyDown (int keyCode, KeyEvent event){

		switch (keyCode) {
		// Back runs onBackPressed and then applies the slide animation.
		case KeyEvent.KEYCODE_BACK:

				onBackPressed();
				overridePendingTransition(R.anim.left_enter, R.anim.right_exit);
				break;

		}
	
		// Returns the res field, which is not assigned anywhere after its initial false.
		return res;
	}
}
