/*
 * Binds each row of an important-folder cursor to a list cell that shows a checkbox, a colored
 * folder icon, the folder name and a call-count summary. Selection is single: map_selectedFolder
 * holds one folder's _id and SEQ under fixed keys. The checkbox listener writes those keys, and
 * bindView reads them back to restore the check state when views are recycled. Each bind also runs
 * its own three-part count query against CALL_HISTORY for that folder and writes the counts into a
 * summary string.
 */
package com.ralnerio.callrecord.history.important;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnerio.callrecord.R;
import com.ralnerio.callrecord.common.CommonUtil;
import com.ralnerio.callrecord.common.dataaccess.DBHelper;

import java.util.HashMap;
import java.util.Map;

class CursorAdapter extends android.support.v4.widget.CursorAdapter {	
	Context ctx=null;
	DBHelper dbHelper = null;
	/**
	 * Holds the current selection under the keys "important_folder_no" and "important_folder_seq".
	 * Checking another row overwrites both keys, so at most one folder is selected at a time.
	 */
	public Map<String,String> map_selectedFolder;
	public CursorAdapter(Context context, Cursor c) {
	  // Flags 0 turns off automatic requery and content-observer registration, so the adapter only
	  // changes when a new cursor is supplied.
	  super(context, c, 0);
	  ctx=context;
	  map_selectedFolder = new HashMap<String, String>();  		
	  // Used in bindView to open a readable database for the per-row counts.
	  dbHelper = new DBHelper(ctx);
	} 

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
	  // The parent is passed only for layout params; attachToRoot is false because the list adds
	  // the view itself.
	  View view = LayoutInflater.from(context).inflate(R.layout.activity_important_folder_cell, parent, false);
	  return view;
	}

	@Override 
	public void bindView(View view, Context context, Cursor cursor) {
	  // On a closed cursor nothing is bound, and the recycled view keeps its previous content.
	  if(cursor!=null && !cursor.isClosed()){ 
		 final String important_folder_no = cursor.getString(cursor.getColumnIndex("_id")); 
 		 final String important_folder_seq = cursor.getString(cursor.getColumnIndex("SEQ")); 		  
 		  
		 CheckBox chk_select = (CheckBox) view.findViewById(R.id.chk_select);
		 chk_select.setOnCheckedChangeListener(new 
			   CompoundButton.OnCheckedChangeListener() { 
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if(isChecked){
							map_selectedFolder.put("important_folder_no", important_folder_no);
							map_selectedFolder.put("important_folder_seq", important_folder_seq);
						}else{
							// Unchecking clears the selection only when it belongs to this row. A
							// recycled view set to false by the setChecked calls below also lands
							// here, and it must not wipe another folder's selection.
							if(important_folder_no.equals(map_selectedFolder.get("important_folder_no"))){
								map_selectedFolder.remove("important_folder_no");
								map_selectedFolder.remove("important_folder_seq");
							}
						}
						// The refresh is posted with a 50 ms delay, so notifyDataSetChanged runs
						// after this callback returns. The rebind then unchecks whichever row was
						// checked before.
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
	 						@Override
						    public void run() {
			      				notifyDataSetChanged();								    	
						    }
						 }, 50); 	 			  
					}});
		 
		 // Only the row whose _id matches the stored selection is checked. Every other row is
		 // unchecked, and so is every row when nothing is selected.
		 if(!map_selectedFolder.containsKey("important_folder_no")){
			chk_select.setChecked(false); 
		 }else if(map_selectedFolder.get("important_folder_no").equals(important_folder_no)){
			// a reused row stays checked and calls no listener, so its new SEQ is kept here
			map_selectedFolder.put("important_folder_seq", important_folder_seq);
			chk_select.setChecked(true);
		 }else{
			 chk_select.setChecked(false);
		 } 
		  
		 //폴더번호, 폴더유형, 폴더명, 폴더아이콘종류(red/blue/green)
		 String IMPORTANT_FOLDER_NO = cursor.getString(cursor.getColumnIndex("IMPORTANT_FOLDER_NO"));
		 @SuppressWarnings("unused")
		 String IMPORTANT_FOLDER_TYPE = cursor.getString(cursor.getColumnIndex("IMPORTANT_FOLDER_TYPE"));		  
		 String IMPORTANT_FOLDER_NAME = cursor.getString(cursor.getColumnIndex("IMPORTANT_FOLDER_NAME"));
		 String IMPORTANT_FOLDER_COLOR = cursor.getString(cursor.getColumnIndex("IMPORTANT_FOLDER_COLOR"));

		 ImageView img_folder = (ImageView) view.findViewById(R.id.img_folder);
		 TextView txt_folder_name = (TextView) view.findViewById(R.id.txt_folder_name);
		 TextView txt_folder_desc = (TextView) view.findViewById(R.id.txt_folder_desc);  
		  
		// A color outside these six leaves the ImageView with whatever image the recycled view
		// last had.
		if(IMPORTANT_FOLDER_COLOR.equals("yellow")) img_folder.setImageResource(R.drawable.icon_folder_big_yellow);
		else if(IMPORTANT_FOLDER_COLOR.equals("green")) img_folder.setImageResource(R.drawable.icon_folder_big_green);
		else if(IMPORTANT_FOLDER_COLOR.equals("blue")) img_folder.setImageResource(R.drawable.icon_folder_big_blue);
		else if(IMPORTANT_FOLDER_COLOR.equals("red")) img_folder.setImageResource(R.drawable.icon_folder_big_red);
		else if(IMPORTANT_FOLDER_COLOR.equals("black")) img_folder.setImageResource(R.drawable.icon_folder_big_black);
		else if(IMPORTANT_FOLDER_COLOR.equals("orange")) img_folder.setImageResource(R.drawable.icon_folder_big_orange);
		 
		 txt_folder_name.setText(IMPORTANT_FOLDER_NAME);
		 
		 int total = 0;
		 int outgoing = 0;
		 int incoming = 0;
		 
		 String sql = "";
		 sql += "	SELECT 	";
		 // Three scalar subqueries return one row. Each subquery binds the same folder number,
		 // which is why the argument array repeats it three times. For example, 5 calls marked 'Y'
		 // in the folder, 2 of type OUTGOING… and 3 of type INCOMING…, give TOTAL 5, OUTGOING 2
		 // and INCOMING 3.
		 sql += "	(SELECT IFNULL(COUNT(*), 0) FROM CALL_HISTORY WHERE IMPORTANT_YN='Y' AND IMPORTANT_FOLDER_NO=?) AS TOTAL,	";
		 sql += "	(SELECT IFNULL(COUNT(*), 0) FROM CALL_HISTORY WHERE IMPORTANT_YN='Y' AND IMPORTANT_FOLDER_NO=? AND CALL_TYPE LIKE 'OUTGOING%') AS OUTGOING,	";
		 sql += "	(SELECT IFNULL(COUNT(*), 0) FROM CALL_HISTORY WHERE IMPORTANT_YN='Y' AND IMPORTANT_FOLDER_NO=? AND (CALL_TYPE LIKE 'INCOMING_INHERIT%' OR CALL_TYPE LIKE 'INCOMING%')) AS INCOMING	";
		
		 SQLiteDatabase db = dbHelper.getReadableDatabase();
		 Cursor cursor_history = db.rawQuery(sql, new String[] { IMPORTANT_FOLDER_NO, IMPORTANT_FOLDER_NO, IMPORTANT_FOLDER_NO });
		 cursor_history.moveToFirst();		
		 // If no row comes back, all three counts stay 0.
		 if(!cursor_history.isAfterLast()){
			 total = cursor_history.getInt(cursor_history.getColumnIndex("TOTAL"));
			 outgoing = cursor_history.getInt(cursor_history.getColumnIndex("OUTGOING"));
			 incoming = cursor_history.getInt(cursor_history.getColumnIndex("INCOMING"));					
		 }		 
		 // The cursor and the database are both closed before bindView returns, so each row opens
		 // and releases its own connection.
		 cursor_history.close();
		 db.close();
		  
		// replaceAll reads each placeholder as a regex, but "#s1" through "#s3" hold no special
		// characters and so match literally. With the counts above, a template "#s1 / #s2 / #s3"
		// becomes "5 / 2 / 3".
		txt_folder_desc.setText(CommonUtil.getRscString(ctx, R.string.important_folder_summary)
				.replaceAll("#s1", total+"")
				.replaceAll("#s2", outgoing+"")				
				.replaceAll("#s3", incoming+"")
			);  
  	   }	
	}
}
