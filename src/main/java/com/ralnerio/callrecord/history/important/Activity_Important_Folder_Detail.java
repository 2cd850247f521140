/*
 * Lets the user create or edit one important-call folder, which has a name, a colour and a type of
 * either "autosave" or "manual". An autosave folder also has a list of phone numbers. onCreate
 * reads the folder row and its IMPORTANT_FOLDER_SELECTED_NUMBER rows when the
 * S_IMPORTANT_FOLDER_NO extra is present. Numbers are added by typing them into a dialog or by
 * picking a contact (onActivityResult, request 706), and each is checked against number entries in
 * other folders. All edits stay in list_folder_contact, which the inner adapter shares, until the
 * save button runs a confirmation, optionally counts matching CALL_HISTORY rows and asks how to
 * re-file them, then calls saveFolder to write everything.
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
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ralnerio.callrecord.Activity_Main_V2;
import com.ralnerio.callrecord.R;
import com.ralnerio.callrecord.common.CommonUtil;
import com.ralnerio.callrecord.common.FullsizeListView;
import com.ralnerio.callrecord.common.dataaccess.DBHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Acts as the click listener for btn_save and btn_add_contact and as the checked-change listener
 * for chk_autosave, telling them apart by view id.
 */
public class Activity_Important_Folder_Detail extends ActionBarActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{
	
	Context ctx = this;
	SharedPreferences sharedPref = null;
	
	
	
	DBHelper dbHelper = null;
	FolderContactAdapter folderContactAdapter;
	/**
	 * Folder number entries as column-name maps; SELECTED_CONTACT_TYPE is "CONTACT_ID" or
	 * "CONTACT_PHONE_NUMBER", new entries are inserted at index 0, and the adapter holds this same
	 * list object, so clear/add/remove here are what it displays.
	 */
	List<Map<String,String>> list_folder_contact = new ArrayList<Map<String,String>>();
	/**
	 * Key of the folder being edited; null or empty means a new folder, which decides insert
	 * versus update in saveFolder.
	 */
	String S_IMPORTANT_FOLDER_NO = "";
	
	Button btn_save = null;
	EditText edit_folder_name = null;
	CheckBox chk_autosave = null;
	RadioGroup radiogroup1 = null;
	RadioButton radio_folder_color_yellow = null;
	RadioButton radio_folder_color_orange = null;
	RadioButton radio_folder_color_green = null;
	RadioButton radio_folder_color_blue = null;
	RadioButton radio_folder_color_red = null;
	RadioButton radio_folder_color_black = null;
	
	Button btn_add_contact = null;
	LinearLayout layout_contact = null;
	FullsizeListView list = null;
	
	/**
	 * contact_name and the two arrays below hold the multi-choice dialog state built in
	 * onActivityResult; they are fields so the dialog listeners can still reach them after that
	 * method returns.
	 */
	String contact_name = "";
	boolean[] bool_contact_phone_number = null;
	CharSequence[] contact_phone_number = null;
	
	boolean res = false;
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// The theme must be set before super.onCreate so inflated views use it; pref value 0 picks
		// MyTheme, 1 or 2 picks MyTheme_Light (default 1), any other value keeps the manifest
		// theme.
		sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
		
		if(sharedPref.getInt("pref_app_theme", 1) == 0){			
			setTheme(R.style.MyTheme);
		}else if (sharedPref.getInt("pref_app_theme", 1) == 1 || sharedPref.getInt("pref_app_theme", 1) == 2){
			setTheme(R.style.MyTheme_Light);			
		}
		
		super.onCreate(savedInstanceState);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		CommonUtil.setLocale(ctx);
		
		setContentView(R.layout.activity_important_folder_detail);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);	
		
		// From Lollipop on the toolbar gets a 5dp elevation, and the separate bottom-line view is
		// hidden in favour of it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			getSupportActionBar().setElevation(CommonUtil.dp2px(ctx, 5));
			findViewById(R.id.toolbar_bootom_line).setVisibility(View.INVISIBLE);
		}
		
		dbHelper = new DBHelper(ctx);
		
		btn_save = (Button)findViewById(R.id.btn_save);
		btn_save.setOnClickListener(this);
		edit_folder_name = (EditText)findViewById(R.id.edit_folder_name);
		chk_autosave = (CheckBox)findViewById(R.id.chk_autosave);
		chk_autosave.setOnCheckedChangeListener(this);
		radiogroup1 = (RadioGroup)findViewById(R.id.radiogroup1);
		radio_folder_color_yellow = (RadioButton)findViewById(R.id.radio_folder_color_yellow);
		radio_folder_color_orange = (RadioButton)findViewById(R.id.radio_folder_color_orange);
		radio_folder_color_green = (RadioButton)findViewById(R.id.radio_folder_color_green);
		radio_folder_color_blue = (RadioButton)findViewById(R.id.radio_folder_color_blue);
		radio_folder_color_red = (RadioButton)findViewById(R.id.radio_folder_color_red);
		radio_folder_color_black = (RadioButton)findViewById(R.id.radio_folder_color_black);
		btn_add_contact = (Button)findViewById(R.id.btn_add_contact);
		btn_add_contact.setOnClickListener(this);
		layout_contact = (LinearLayout)findViewById(R.id.layout_contact);
		
		// A missing extra yields null, which StringUtils.isEmpty treats the same as empty, so the
		// screen opens in new-folder mode.
		S_IMPORTANT_FOLDER_NO = getIntent().getStringExtra("S_IMPORTANT_FOLDER_NO");
		
		// A new folder cannot be made autosave here: the checkbox is unchecked and disabled, the
		// contacts section stays hidden, and yellow is preselected.
		if (StringUtils.isEmpty(S_IMPORTANT_FOLDER_NO)){
			chk_autosave.setChecked(false);
			chk_autosave.setEnabled(false);
			layout_contact.setVisibility(View.GONE);
			
			radio_folder_color_yellow.setChecked(true); 
		}else{
			
			SQLiteDatabase db = dbHelper.getReadableDatabase();

			// The parameterised query loads the folder row; if none matches, the fields keep their
			// layout defaults.
			Cursor cursor = db.rawQuery("SELECT * FROM IMPORTANT_FOLDER WHERE IMPORTANT_FOLDER_NO=?", new String[]{ S_IMPORTANT_FOLDER_NO });
			cursor.moveToFirst();

			if (!cursor.isAfterLast()) {
				String IMPORTANT_FOLDER_NAME = cursor.getString(cursor.getColumnIndex("IMPORTANT_FOLDER_NAME"));
				String IMPORTANT_FOLDER_TYPE = cursor.getString(cursor.getColumnIndex("IMPORTANT_FOLDER_TYPE"));
				String IMPORTANT_FOLDER_COLOR = cursor.getString(cursor.getColumnIndex("IMPORTANT_FOLDER_COLOR"));
				
				edit_folder_name.setText(IMPORTANT_FOLDER_NAME);

				// defaultString turns a null column into "" so equals cannot throw; any type other
				// than "autosave" is shown as manual.
				if (StringUtils.defaultString(IMPORTANT_FOLDER_TYPE).equals("autosave")){
					chk_autosave.setChecked(true);
					layout_contact.setVisibility(View.VISIBLE);
				}else{
					chk_autosave.setChecked(false);
					layout_contact.setVisibility(View.GONE);
				}
				
				// A colour outside these six leaves every radio unchecked, and saveFolder would
				// then store "" as the colour.
				if (StringUtils.defaultString(IMPORTANT_FOLDER_COLOR).equals("yellow")){
					radio_folder_color_yellow.setChecked(true);
				}else if (StringUtils.defaultString(IMPORTANT_FOLDER_COLOR).equals("orange")){
					radio_folder_color_orange.setChecked(true); 
				}else if (StringUtils.defaultString(IMPORTANT_FOLDER_COLOR).equals("green")){
					radio_folder_color_green.setChecked(true); 
				}else if (StringUtils.defaultString(IMPORTANT_FOLDER_COLOR).equals("blue")){
					radio_folder_color_blue.setChecked(true); 
				}else if (StringUtils.defaultString(IMPORTANT_FOLDER_COLOR).equals("red")){
					radio_folder_color_red.setChecked(true); 
				}else if (StringUtils.defaultString(IMPORTANT_FOLDER_COLOR).equals("black")){
					radio_folder_color_black.setChecked(true); 
				}
			}
			cursor.close();
			db.close();
		}
		
		// 저장된 중여 전화번호 목록 조회
		getFolderContactList();
		
		list = (FullsizeListView)findViewById(R.id.list);
		// The adapter is given the field list itself, so later changes only need
		// notifyDataSetChanged.
		folderContactAdapter = new FolderContactAdapter(this, list_folder_contact);
		list.setAdapter(folderContactAdapter);
	}
	
	/**
	 * Rebuilds list_folder_contact from the folder's stored number rows, sorted by CONTACT_NAME,
	 * copying every column of each row into a map as a string.
	 */
	private void getFolderContactList(){
		list_folder_contact.clear();
		
		if (S_IMPORTANT_FOLDER_NO != null){
			String sql = "";
			sql += "	SELECT * FROM IMPORTANT_FOLDER_SELECTED_NUMBER	";
			sql += "	WHERE IMPORTANT_FOLDER_NO=?	";
			sql += "	ORDER BY CONTACT_NAME ASC	";
			
			
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			
			Cursor cursor = db.rawQuery(sql, new String[]{ S_IMPORTANT_FOLDER_NO });
			cursor.moveToFirst();
			
			while (!cursor.isAfterLast()) {
				Map<String,String> map = new HashMap<String,String>();
				for (int i=0; i<cursor.getColumnCount(); i++){
					map.put(cursor.getColumnName(i), cursor.getString(i));
				}
				list_folder_contact.add(map);
				cursor.moveToNext();
			}
			cursor.close();
			db.close();
			
		}
	}

	@Override
	public void onClick(View v) {
		// The add button offers two ways in: the first dialog button opens the system contact
		// picker, the second a manual name and number form.
		if (v.getId() == R.id.btn_add_contact){
			CommonUtil.alertDialog(ctx, true, 
					CommonUtil.getRscString(ctx,R.string.history_importantfolder_detail_dialog1_title), 
					CommonUtil.getRscString(ctx,R.string.history_importantfolder_detail_dialog1_msg), 
					CommonUtil.getRscString(ctx,R.string.history_importantfolder_detail_dialog1_btn_1), 
					CommonUtil.getRscString(ctx,R.string.history_importantfolder_detail_dialog1_btn_2), 
					new DialogInterface.OnClickListener() {
					
						// 기존연락처
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The pick result comes back to onActivityResult under request code
							// 706, which must match the check there.
							Intent contact_picker = new Intent(Intent.ACTION_PICK);
							contact_picker.setType(ContactsContract.Contacts.CONTENT_TYPE);
							startActivityForResult(contact_picker, 706);
						}
					}, new DialogInterface.OnClickListener() {
					
						// 직접입력
						@Override
						public void onClick(DialogInterface dialog, int which) {
							final LinearLayout linear = (LinearLayout)((LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.activity_important_folder_contact_phone_number, null); 
							
							// Before Honeycomb the inflated form is forced to a white background
							// with black labels.
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
								linear.setBackgroundColor(Color.WHITE);
								((TextView)linear.findViewById(R.id.txt_contact_name)).setTextColor(Color.BLACK);
								((TextView)linear.findViewById(R.id.txt_phone_number)).setTextColor(Color.BLACK);
							}
							AlertDialog adb = new AlertDialog.Builder(ctx)
							.setTitle(CommonUtil.getRscString(ctx,R.string.history_importantfolder_detail_dialog2_title))
							.setView(linear)
							.setPositiveButton(
									CommonUtil.getRscString(ctx,R.string.history_importantfolder_detail_dialog2_btn_1), 
									new DialogInterface.OnClickListener() {
	    	
										public void onClick(DialogInterface dialog, int whichButton) {
											EditText edit_contact_name = (EditText)linear.findViewById(R.id.edit_contact_name);
											EditText edit_contact_phone_number = (EditText)linear.findViewById(R.id.edit_contact_phone_number);
											
											// 이미 저장된 연락처인지 확인
											for (int i=0; i<list_folder_contact.size(); i++){
												// Duplicate check within the current list;
												// PhoneNumberUtils.compare ignores separators, so
												// "010-1234-5678" matches "01012345678", and a match
												// shows a notice and adds nothing.
												if (PhoneNumberUtils.compare(list_folder_contact.get(i).get("CONTACT_PHONE_NUMBER"), edit_contact_phone_number.getText().toString())){
													CommonUtil.alertDialog(ctx, true, 
															CommonUtil.getRscString(ctx,R.string.history_importantfolder_detail_dialog3_title), 
															CommonUtil.getRscString(ctx,R.string.history_importantfolder_detail_dialog3_msg), 
															CommonUtil.getRscString(ctx,R.string.history_importantfolder_detail_dialog3_btn_1), null);
													dialog.dismiss();
													return;
												}
											}
											
											// 연락처 미 입력 시
											if (StringUtils.isEmpty(edit_contact_phone_number.getText().toString())){
												CommonUtil.alertDialog(ctx, true, 
														CommonUtil.getRscString(ctx,R.string.history_importantfolder_detail_dialog4_title), 
														CommonUtil.getRscString(ctx,R.string.history_importantfolder_detail_dialog4_msg), 
														CommonUtil.getRscString(ctx,R.string.history_importantfolder_detail_dialog4_btn_1), null);
												dialog.dismiss();
												return;
											}
											
											SQLiteDatabase db = dbHelper.getReadableDatabase();
											
											String k_important_folder_no;
											// 신규
											if (!StringUtils.isEmpty(S_IMPORTANT_FOLDER_NO)) {
												k_important_folder_no = S_IMPORTANT_FOLDER_NO; 
											}else{	
												// For a new folder, predicts the key saveFolder will
												// assign (MAX+1, so existing keys 1, 2 and 5 give 6
												// and an empty table gives 1) so the other-folder
												// check below does not exclude a real folder.
												Cursor cursor = db.rawQuery("SELECT (IFNULL(MAX(IMPORTANT_FOLDER_NO), 0)+1) AS CNT FROM IMPORTANT_FOLDER", null);
												cursor.moveToFirst();
												k_important_folder_no = cursor.getString(cursor.getColumnIndex("CNT"));
												cursor.close();
											}
											
											String another_folder_name = "";
											
											// 추가연락처 중복 확인
											Cursor cursor_contact_id = db.rawQuery(
													"SELECT (SELECT IMPORTANT_FOLDER_NAME FROM IMPORTANT_FOLDER WHERE IMPORTANT_FOLDER_NO=A.IMPORTANT_FOLDER_NO) AS IMPORTANT_FOLDER_NAME "
													+"FROM IMPORTANT_FOLDER_SELECTED_NUMBER A "
													+"WHERE A.SELECTED_CONTACT_TYPE='CONTACT_PHONE_NUMBER' AND REPLACE(A.CONTACT_PHONE_NUMBER, '-', '')=? AND A.IMPORTANT_FOLDER_NO != ?", 
													new String[]{ edit_contact_phone_number.getText().toString().replaceAll("-", ""), k_important_folder_no }
											);
											cursor_contact_id.moveToFirst();
											if (!cursor_contact_id.isAfterLast()) {
												another_folder_name = cursor_contact_id.getString(cursor_contact_id.getColumnIndex("IMPORTANT_FOLDER_NAME"));
											}
											cursor_contact_id.close();
											
											// A number already held by another folder is refused
											// with that folder's name put in place of #s1.
											if (!StringUtils.isEmpty(another_folder_name)){
												CommonUtil.alertDialog(ctx, true, 
														CommonUtil.getRscString(ctx,R.string.history_importantfolder_detail_dialog5_title), 
														CommonUtil.getRscString(ctx,R.string.history_importantfolder_detail_dialog5_msg).replace("#s1", another_folder_name), 
														CommonUtil.getRscString(ctx,R.string.history_importantfolder_detail_dialog5_btn_1), null);
											}else{
											
												// The typed entry goes to the top of the in-memory
												// list only; it reaches the database when saveFolder
												// rewrites the folder's rows.
												Map<String,String> map = new HashMap<String,String>();
												map.put("IMPORTANT_FOLDER_NO", S_IMPORTANT_FOLDER_NO);
												map.put("SELECTED_CONTACT_TYPE", "CONTACT_PHONE_NUMBER");
												map.put("CONTACT_ID", "");
												map.put("CONTACT_PHONE_NUMBER", edit_contact_phone_number.getText().toString());
												map.put("CONTACT_NAME", edit_contact_name.getText().toString());
												list_folder_contact.add(0, map);
												folderContactAdapter.notifyDataSetChanged();
												// Called after every change to the list, as in the
												// delete and contact-pick paths.
												list.resizeParentLayoutHeight();
												
												dialog.dismiss();
											}
							    	    }
							       }
								).setNegativeButton(
										CommonUtil.getRscString(ctx,R.string.history_importantfolder_detail_dialog2_btn_2), 
										null
							       ).create();
							adb.show();
						}
					});
		}else if (v.getId() == R.id.btn_save){
			
			// A name that is blank or only whitespace stops the save before the confirmation
			// dialog.
			if(edit_folder_name.getText().toString().trim().equals("")){
				CommonUtil.alertDialog(ctx, true,
						CommonUtil.getRscString(ctx,R.string.history_importantfolder_detail_dialog6_title), 
		    			CommonUtil.getRscString(ctx,R.string.history_importantfolder_detail_dialog6_msg), 
		    			CommonUtil.getRscString(ctx,R.string.history_importantfolder_detail_dialog6_btn_1), null);
				return;				
			}
			
			// 저장하시겠습니까?
			CommonUtil.alertDialog(ctx, true,
					CommonUtil.getRscString(ctx,R.string.history_importantfolder_detail_dialog7_title), 
					CommonUtil.getRscString(ctx,R.string.history_importantfolder_detail_dialog7_msg), 
					CommonUtil.getRscString(ctx,R.string.history_importantfolder_detail_dialog7_btn_1),
					CommonUtil.getRscString(ctx,R.string.history_importantfolder_detail_dialog7_btn_2),
					new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// 중요 저장한 번호가 있을 경우 저장 시 일반 통화 이력과 중요 통화 이력 개수 조회
								if (chk_autosave.isChecked() && list_folder_contact.size() > 0){
									int nomal_cnt=0;
									int important_cnt=0;
									
									SQLiteDatabase db = dbHelper.getReadableDatabase();
									// Each entry is turned into a cursor of phone numbers: all
									// numbers of a picked contact, or a one-row MatrixCursor
									// holding the stored number, so the same loop reads
									// Phone.NUMBER from either.
									for (int i=(list_folder_contact.size()-1); i>=0; i--){
										Map<String, String> map = list_folder_contact.get(i);
																				
										// 선택된 연락처 조회. A number entry is counted by its
										// own number, as copyHistory files it.
										Cursor cursor_contact;
										if (map.get("SELECTED_CONTACT_TYPE").equals("CONTACT_ID")){
											cursor_contact = getContentResolver().query(
													Phone.CONTENT_URI, 
													null,
													Phone.CONTACT_ID + " = ?", 
													new String[]{ map.get("CONTACT_ID") }, 
													null
											);
										}else{
											MatrixCursor cursor_number = new MatrixCursor(new String[]{ Phone.NUMBER });
											cursor_number.addRow(new Object[]{ map.get("CONTACT_PHONE_NUMBER") });
											cursor_contact = cursor_number;
										}
										cursor_contact.moveToFirst();
										
										while (!cursor_contact.isAfterLast()) {
											
											String phone_number = cursor_contact.getString(cursor_contact.getColumnIndex(Phone.NUMBER));
											
											// One query returns both counts as scalar subqueries
											// over hyphen-stripped numbers; for example, numbers
											// with (3 normal, 1 important) and (0 normal, 2
											// important) rows add up to nomal_cnt 3 and
											// important_cnt 3.
											Cursor cursor_history = db.rawQuery(
													"SELECT (SELECT COUNT(*) FROM CALL_HISTORY WHERE IMPORTANT_YN='N' AND REPLACE(PHONE_NUMBER, '-', '')=?) NORMAL_CNT, (SELECT COUNT(*) FROM CALL_HISTORY WHERE IMPORTANT_YN='Y' AND REPLACE(PHONE_NUMBER, '-', '')=?) IMPORTANT_CNT",
													new String[]{phone_number.replaceAll("-", ""), phone_number.replaceAll("-", "")}
											);
											cursor_history.moveToFirst();
											if (!cursor_history.isAfterLast()) {
												nomal_cnt += cursor_history.getInt(cursor_history.getColumnIndex("NORMAL_CNT"));
												important_cnt += cursor_history.getInt(cursor_history.getColumnIndex("IMPORTANT_CNT"));
											}
											cursor_history.close();
											
											cursor_contact.moveToNext();
										}
										cursor_contact.close();
									}
									db.close();
									
									// When any call matches, the title shows the normal count as
									// #s1 and the important count as #s2, and the choice is made
									// in the single-choice list.
									if ((nomal_cnt + important_cnt) > 0){
										
										// 중요 저장된 번호로 전화가 온 적이 있습니다. 중요 저장된 분류로 업데이트하시겠습니까?
										CharSequence[] arrList = {
												CommonUtil.getRscString(ctx,R.string.history_importantfolder_detail_dialog8_msg1),
												CommonUtil.getRscString(ctx,R.string.history_importantfolder_detail_dialog8_msg2),
												CommonUtil.getRscString(ctx,R.string.history_importantfolder_detail_dialog8_msg3)
										};
																				
										AlertDialog adb = new AlertDialog.Builder(ctx)
										.setTitle(CommonUtil.getRscString(ctx,R.string.history_importantfolder_detail_dialog8_title).replaceAll("#s1", nomal_cnt+"").replaceAll("#s2", important_cnt+""))
										.setSingleChoiceItems(arrList, -1, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
												// Choice 0 saves without touching history, 1 also
												// files only non-important calls into this folder,
												// and 2 also takes calls already filed as important;
												// the negative button closes the dialog without
												// saving.
												if (whichButton == 0) {
													saveFolder(false, false);
												} else if (whichButton == 1) {
													saveFolder(true, false);
												} else if (whichButton == 2) {
													saveFolder(true, true);
												}
												dialog.dismiss();
												// Closing the screen straight after saving means the
												// user returns to the previous screen with the
												// change stored.
												onBackPressed();
											}
										}
									).setNegativeButton(
											CommonUtil.getRscString(ctx,R.string.history_importantfolder_detail_dialog8_btn1), null
									).create();
									adb.show();
										
									}else{
										saveFolder(false, false);
										onBackPressed();
									}
									
								}else{
									saveFolder(false, false);
									onBackPressed();
								}
							}
					}, null
			);
		}
	}
	
	/**
	 * Saves the folder row, replaces its number rows with the in-memory list, and, when
	 * copyHistory is set, marks matching CALL_HISTORY rows important under this folder;
	 * copyAnotherFolder widens that to rows already marked important.
	 */
	private void saveFolder(boolean copyHistory, boolean copyAnotherFolder){
		
		String k_important_folder_no;
		// 신규
		if (!StringUtils.isEmpty(S_IMPORTANT_FOLDER_NO)) {
			k_important_folder_no = S_IMPORTANT_FOLDER_NO; 
		}else{
			// Uses the same MAX+1 formula as the add dialog, read before the insert below, so it
			// becomes the new folder's key.
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			
			Cursor cursor = db.rawQuery("SELECT (IFNULL(MAX(IMPORTANT_FOLDER_NO), 0)+1) AS CNT FROM IMPORTANT_FOLDER", null);
			cursor.moveToFirst();
			k_important_folder_no = cursor.getString(cursor.getColumnIndex("CNT"));
			cursor.close();
			db.close();
		}
		
		final String IMPORTANT_FOLDER_TYPE;
		if (chk_autosave.isChecked()){
			// 중요 저장
			IMPORTANT_FOLDER_TYPE = "autosave";
		}else{
			// 수동 분류
			IMPORTANT_FOLDER_TYPE = "manual";
		}
		
		// Appending "" turns the Editable into a String; the name is saved untrimmed even though
		// the blank check trimmed it.
		final String IMPORTANT_FOLDER_NAME = edit_folder_name.getText()+"";
		String IMPORTANT_FOLDER_COLOR = "";
		if (radio_folder_color_yellow.isChecked()){
			IMPORTANT_FOLDER_COLOR = "yellow";
		}else if (radio_folder_color_orange.isChecked()){
			IMPORTANT_FOLDER_COLOR = "orange";
		}else if (radio_folder_color_green.isChecked()){
			IMPORTANT_FOLDER_COLOR = "green";
		}else if (radio_folder_color_blue.isChecked()){
			IMPORTANT_FOLDER_COLOR = "blue";
		}else if (radio_folder_color_red.isChecked()){
			IMPORTANT_FOLDER_COLOR = "red";
		}else if (radio_folder_color_black.isChecked()){
			IMPORTANT_FOLDER_COLOR = "black";
		}
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		// 중요 분류 insert
		if (!StringUtils.isEmpty(S_IMPORTANT_FOLDER_NO)){
			// 기존값 변경
			db.execSQL(
				    "UPDATE IMPORTANT_FOLDER "
				  + "SET IMPORTANT_FOLDER_TYPE=?, IMPORTANT_FOLDER_NAME=?, IMPORTANT_FOLDER_COLOR=? "
				  + "WHERE IMPORTANT_FOLDER_NO=?"
				  , 
				  new Object[]{ 
				     IMPORTANT_FOLDER_TYPE, IMPORTANT_FOLDER_NAME, IMPORTANT_FOLDER_COLOR, k_important_folder_no
				  }
			);
		}else{
			// maxidx 조회
			Cursor cursor = db.rawQuery("SELECT (IFNULL(MAX(SEQ), 0)+1) AS CNT FROM IMPORTANT_FOLDER", null);
			cursor.moveToFirst();
			String max_seq = cursor.getString(cursor.getColumnIndex("CNT"));
			cursor.close();
			
			db.execSQL(
				    "INSERT INTO IMPORTANT_FOLDER (IMPORTANT_FOLDER_NO, IMPORTANT_FOLDER_TYPE, IMPORTANT_FOLDER_NAME, IMPORTANT_FOLDER_COLOR, SEQ)"
				  + "VALUES(?, ?, ?, ?, ?)"
				  , 
				  new Object[]{ 
					 k_important_folder_no, IMPORTANT_FOLDER_TYPE, IMPORTANT_FOLDER_NAME, IMPORTANT_FOLDER_COLOR, max_seq
				  }
			);
		}
		
		// 중요 분류 선택 연락처 삭제 후 등록
		db.execSQL(
			    "DELETE FROM IMPORTANT_FOLDER_SELECTED_NUMBER WHERE IMPORTANT_FOLDER_NO=?"
			  , 
			  new Object[]{ k_important_folder_no }
		);
		
		int i; String sql; Map<String, String> map;
		
		// 전화번호 목록 저장
		if (chk_autosave.isChecked()){
			// Walking from the end stores entries from the bottom of the list up, which is the
			// reverse of the on-screen order; a manual folder is left with no number rows after
			// the delete above.
			for (i=(list_folder_contact.size()-1); i>=0; i--){
				map = list_folder_contact.get(i);
				// Contact rows store the contact id with an empty number; number rows store the
				// number with hyphens removed, so "010-1234-5678" becomes "01012345678".
				if (map.get("SELECTED_CONTACT_TYPE").equals("CONTACT_ID")){
					db.execSQL(
						    "INSERT INTO IMPORTANT_FOLDER_SELECTED_NUMBER (IMPORTANT_FOLDER_NO, SELECTED_CONTACT_TYPE, CONTACT_ID, CONTACT_PHONE_NUMBER, CONTACT_NAME)"
						  + "VALUES(?, ?, ?, '', ?)"
						  , 
						  new Object[]{ 
						     k_important_folder_no, 
						     map.get("SELECTED_CONTACT_TYPE"), map.get("CONTACT_ID"), map.get("CONTACT_NAME")
						  }
					);
				}else{					
					db.execSQL(
						    "INSERT INTO IMPORTANT_FOLDER_SELECTED_NUMBER (IMPORTANT_FOLDER_NO, SELECTED_CONTACT_TYPE, CONTACT_ID, CONTACT_PHONE_NUMBER, CONTACT_NAME)"
						  + "VALUES(?, ?, '', ?, ?)"
						  , 
						  new Object[]{ 
						     k_important_folder_no, 
						     map.get("SELECTED_CONTACT_TYPE"), 
						     map.get("CONTACT_PHONE_NUMBER").replaceAll("-", ""),
						     map.get("CONTACT_NAME") 
						  }
					);
				}
			}
		}
		
		// 통화이력 중요 업데이트
		if (copyHistory){
			// Re-files history for every number of every entry: contact entries through the
			// contacts provider, number entries through their stored number.
			for (i=(list_folder_contact.size()-1); i>=0; i--){
				map = list_folder_contact.get(i);
				if (map.get("SELECTED_CONTACT_TYPE").equals("CONTACT_ID")){
					
					// 선택된 연락처 조회
					Cursor cursor_contact = getContentResolver().query(
							Phone.CONTENT_URI, 
							null,
							Phone.CONTACT_ID + " = ?", 
							new String[]{ map.get("CONTACT_ID") }, 
							null
					);
					cursor_contact.moveToFirst();
					
					while (!cursor_contact.isAfterLast()) {
						
						String phone_number = cursor_contact.getString(cursor_contact.getColumnIndex(Phone.NUMBER));
						
						// With copyAnotherFolder, every call from the number moves to this folder
						// even if already filed elsewhere; without it, only IMPORTANT_YN='N' calls
						// change.
						if (copyAnotherFolder){
							sql =  "";
				            sql += "	UPDATE CALL_HISTORY SET IMPORTANT_YN='Y', IMPORTANT_FOLDER_NO=? WHERE REPLACE(PHONE_NUMBER, '-', '')=?	";
				            
				            db.execSQL(
				        		sql ,
				        		new Object[]{
				        			k_important_folder_no, phone_number.replaceAll("-", "")
				        		}
				            );
						}else{
							sql =  "";
				            sql += "	UPDATE CALL_HISTORY SET IMPORTANT_YN='Y', IMPORTANT_FOLDER_NO=? WHERE IMPORTANT_YN='N' AND REPLACE(PHONE_NUMBER, '-', '')=?	";
				            
				            db.execSQL(
				        		sql ,
				        		new Object[]{
				        			k_important_folder_no, phone_number.replaceAll("-", "")
				        		}
				            );
						}
						cursor_contact.moveToNext();
					}
					
					cursor_contact.close();
					
				}else{
					
					// Same two update rules as above, applied to the entry's own hyphen-stripped
					// number.
					if (copyAnotherFolder){
						sql =  "";
			            sql += "	UPDATE CALL_HISTORY SET IMPORTANT_YN='Y', IMPORTANT_FOLDER_NO=? WHERE REPLACE(PHONE_NUMBER, '-', '')=?	";
			            
			            db.execSQL(
			        		sql ,
			        		new Object[]{
			        			k_important_folder_no, map.get("CONTACT_PHONE_NUMBER").replaceAll("-", "")
			        		}
			            );
					}else{
						sql =  "";
			            sql += "	UPDATE CALL_HISTORY SET IMPORTANT_YN='Y', IMPORTANT_FOLDER_NO=? WHERE IMPORTANT_YN='N' AND REPLACE(PHONE_NUMBER, '-', '')=?	";
			            
			            db.execSQL(
			        		sql ,
			        		new Object[]{
			        			k_important_folder_no, map.get("CONTACT_PHONE_NUMBER").replaceAll("-", "")
			        		}
			            );
					}
				}
				
			}
		}
		db.close();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The contacts section follows the checkbox; entries stay in memory while hidden but are
		// saved only when it is checked.
		if (buttonView.getId() == R.id.chk_autosave && isChecked){
			layout_contact.setVisibility(View.VISIBLE);
		}else if (buttonView.getId() == R.id.chk_autosave && !isChecked){
			layout_contact.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Displays list_folder_contact; the constructor receives the activity's list object, so a
	 * removal here also changes what saveFolder writes.
	 */
	class FolderContactAdapter extends BaseAdapter {
		
	    Context maincon;
	    LayoutInflater inflater;
	    List<Map<String,String>> list_folder_contact;

	    public FolderContactAdapter(Context context, List<Map<String,String>> list_folder_contact) {
	        maincon = context;
	        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        this.list_folder_contact = list_folder_contact;
	    }
	    
	    @Override
		public int getCount() {
	        return list_folder_contact.size();
	    }
	 
	    @Override
	    public String getItem(int position) {
	    	// Entries added on this screen carry no IDX key, so for them this returns null.
	    	return list_folder_contact.get(position).get("IDX");
	    }
	    
	    @Override
		public long getItemId(int position) {
	        return position;
	    }
	    
		public int getViewTypeCount(int position) {
	    	return 2;
	    }
	    
	    @Override      
	    public View getView(final int position, View convertView, ViewGroup parent) {
	    	
	        // A fresh row is inflated on every call instead of reusing convertView, and each row's
	        // delete listener captures its own position.
	        View view = inflater.inflate(R.layout.activity_important_folder_contact_cell, parent, false);
	    	
	    	Map<String,String> map_contact = list_folder_contact.get(position);
	    	
	    	String contact;
	    	// Contact entries show only the name; number entries show the name followed by the
	    	// number formatted by PhoneNumberUtils.
	    	if (map_contact.get("SELECTED_CONTACT_TYPE").equals("CONTACT_ID")){
	    		contact = map_contact.get("CONTACT_NAME");
	    	}else{
	    		contact = map_contact.get("CONTACT_NAME")+" "+PhoneNumberUtils.formatNumber(map_contact.get("CONTACT_PHONE_NUMBER"));
	    	}
	        
	        TextView txt_contact = (TextView)view.findViewById(R.id.txt_contact);
	        txt_contact.setText(contact);
	        
	        Button btn_del = (Button)view.findViewById(R.id.btn_del);	        
	        btn_del.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// 해당 전화번호를 목록에서 삭제 하시겠습니까?
					CommonUtil.alertDialog(ctx, true,
							CommonUtil.getRscString(ctx,R.string.history_importantfolder_detail_dialog9_title), 
							CommonUtil.getRscString(ctx,R.string.history_importantfolder_detail_dialog9_msg), 
							CommonUtil.getRscString(ctx,R.string.history_importantfolder_detail_dialog9_btn_1),
							CommonUtil.getRscString(ctx,R.string.history_importantfolder_detail_dialog9_btn_2),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									 // Removes the entry at the captured position from memory
									 // only; the database changes when saveFolder next rewrites
									 // the rows.
									 list_folder_contact.remove(position);
									 notifyDataSetChanged();
									 list.resizeParentLayoutHeight();
								}
							}, null
					);
				}
	        });
			return view;
	    }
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
		
		// Each operation opens and closes its own database handle; the helper itself is closed
		// here.
		if (dbHelper != null){
			dbHelper.close();
		}			
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		// Handles only the contact picker's result; a cancelled pick does nothing.
		if (requestCode == 706  && resultCode == RESULT_OK) {
			
			// 선택 연락처 id 추출
			Uri dataUri = data.getData();
			// The last segment of the picked contact URI is the contact id, so a URI ending in /42
			// gives "42" for the phone query below.
			String id = dataUri.getLastPathSegment();

			SQLiteDatabase db = dbHelper.getReadableDatabase();

			Cursor cursor_contact_phone_number = getContentResolver().query(
					Phone.CONTENT_URI, 
					null,
					Phone.CONTACT_ID + " = ?", 
					new String[]{ id }, 
					null
			);
			
			// A contact with no phone numbers shows a notice and adds nothing.
			if (cursor_contact_phone_number.getCount() == 0){
				cursor_contact_phone_number.close();
				CommonUtil.alertDialog(ctx, true, 
						CommonUtil.getRscString(ctx,R.string.history_importantfolder_detail_dialog10_title), 
						CommonUtil.getRscString(ctx,R.string.history_importantfolder_detail_dialog10_msg), 
						CommonUtil.getRscString(ctx,R.string.history_importantfolder_detail_dialog10_btn_1), null);
				return;
			}
			
			// 중요 분류에 이미 저장된 연락처인지 확인
			String another_folder_name = "";
			String another_folder_phone_number = "";
			cursor_contact_phone_number.moveToFirst();
			boolean isContinue = true;
			// Checks each of the contact's numbers against number-type entries in other folders;
			// isContinue ends both loops at the first conflict, keeping that folder name and
			// number.
			while (isContinue && !cursor_contact_phone_number.isAfterLast()) {
				String phone_number = cursor_contact_phone_number.getString(cursor_contact_phone_number.getColumnIndex(Phone.NUMBER));
				
				Cursor cursor = db.rawQuery(
						"SELECT (SELECT IMPORTANT_FOLDER_NAME FROM IMPORTANT_FOLDER WHERE IMPORTANT_FOLDER_NO=A.IMPORTANT_FOLDER_NO) AS IMPORTANT_FOLDER_NAME "
						+"FROM IMPORTANT_FOLDER_SELECTED_NUMBER A "
						+"WHERE A.SELECTED_CONTACT_TYPE='CONTACT_PHONE_NUMBER' AND REPLACE(A.CONTACT_PHONE_NUMBER, '-', '')=? AND A.IMPORTANT_FOLDER_NO != ?", 
						new String[]{ phone_number.replaceAll("-", ""), S_IMPORTANT_FOLDER_NO }
				);
				cursor.moveToFirst();
				while (isContinue && !cursor.isAfterLast()) {
					another_folder_name = cursor.getString(cursor.getColumnIndex("IMPORTANT_FOLDER_NAME"));
					another_folder_phone_number = phone_number;
					isContinue = false;
					cursor.moveToNext();
				}
				cursor.close();
				cursor_contact_phone_number.moveToNext();
			}
			db.close();

			// With no conflict, the contact's non-empty numbers are gathered; contact_name is read
			// on every row, so the display name from the last row is kept.
			if (StringUtils.isEmpty(another_folder_name)){
				
				// 연락처 목록
				List<CharSequence> list_contact = new ArrayList<CharSequence>();
				
				cursor_contact_phone_number.moveToFirst();
				while (!cursor_contact_phone_number.isAfterLast()) {
					
					contact_name = cursor_contact_phone_number.getString(cursor_contact_phone_number.getColumnIndex(Phone.DISPLAY_NAME));
					String phone_number = cursor_contact_phone_number.getString(cursor_contact_phone_number.getColumnIndex(Phone.NUMBER));
					
					if (!StringUtils.isEmpty(phone_number)){
						list_contact.add(phone_number);
					}
					
					cursor_contact_phone_number.moveToNext();
				}
				cursor_contact_phone_number.close();

				// Every number starts checked, and the listener updates this array in place as the
				// user toggles items.
				bool_contact_phone_number = new boolean[list_contact.size()];
				contact_phone_number = new CharSequence[list_contact.size()];
				
				for (int i=0; i<contact_phone_number.length; i++){
					contact_phone_number[i] = list_contact.get(i);
					bool_contact_phone_number[i] = true;
				}
				
				AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			    builder.setTitle(contact_name);
			    builder.setMultiChoiceItems(contact_phone_number, bool_contact_phone_number, new DialogInterface.OnMultiChoiceClickListener() {
			        public void onClick(DialogInterface dialog, int which,
			                boolean isChecked) {
			        	bool_contact_phone_number[which] = isChecked;
			        }
			    });
			    
			    builder.setNegativeButton(CommonUtil.getRscString(ctx,R.string.setting_complete_dialog_button_cancel), null);
			    
			    
			    // 선택된 번호를 목록에 추가
			    builder.setPositiveButton(
			    		CommonUtil.getRscString(ctx,R.string.setting_complete_dialog_button_save), 
			    		new DialogInterface.OnClickListener() {	
			    			public void onClick(DialogInterface dialog, int whichButton) {
			    				// Each checked number is added as a separate number-type entry
			    				// under the contact's name, skipping numbers already in the list
			    				// by PhoneNumberUtils.compare; the contact id is not stored.
			    				for (int i=0; i<bool_contact_phone_number.length; i++){
			    					if (bool_contact_phone_number[i]){
			    						// 이미 포함되어 있는 번호인지 체크
			    						boolean isContain = false;
			    						for (int j=0; j<list_folder_contact.size(); j++){
											if (PhoneNumberUtils.compare(list_folder_contact.get(j).get("CONTACT_PHONE_NUMBER"), contact_phone_number[i].toString())){
												isContain = true;
												break;
											}
										}
			    						if (!isContain){
					    					Map<String,String> map = new HashMap<String,String>();
											map.put("IMPORTANT_FOLDER_NO", S_IMPORTANT_FOLDER_NO);
											map.put("SELECTED_CONTACT_TYPE", "CONTACT_PHONE_NUMBER");
											map.put("CONTACT_ID", "");
											map.put("CONTACT_NAME", contact_name);
											map.put("CONTACT_PHONE_NUMBER", contact_phone_number[i].toString());
											list_folder_contact.add(0, map);
			    						}
			    					}
			    				}
			    				folderContactAdapter.notifyDataSetChanged();
								list.resizeParentLayoutHeight();
			    				
			            }
			    });
			    builder.show();
			}else{
				
				// 추가연락처 중복 확인
				CommonUtil.alertDialog(ctx, true, 
						CommonUtil.getRscString(ctx,R.string.history_importantfolder_detail_dialog5_title), 
						CommonUtil.getRscString(ctx,R.string.history_importantfolder_detail_dialog5_msg).replace("#s1", another_folder_name+"\n"+another_folder_phone_number), 
						CommonUtil.getRscString(ctx,R.string.history_importantfolder_detail_dialog5_btn_1), null);
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {

		// 툴바 left Button
		case android.R.id.home:
			onBackPressed();
			overridePendingTransition(R.anim.left_enter, R.anim.right_exit);
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// The back key runs onBackPressed with the slide animation, and the method returns the res
		// field rather than true.
		case KeyEvent.KEYCODE_BACK: {
			onBackPressed();
			overridePendingTransition(R.anim.left_enter, R.anim.right_exit);
			break;
		}
		default:
			break;
		}
		return res;
	}

}
