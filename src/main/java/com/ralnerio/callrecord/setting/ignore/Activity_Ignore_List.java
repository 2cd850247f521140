/*
 * Keeps a user-edited list of phone numbers in the IGNORE_PERSON table and shows it in a ListView.
 * onCreate loads every row into list_folder_contact, a list of column-name-to-value maps that the
 * adapter holds by reference, so each insert or delete changes both the table and that list and
 * then calls notifyDataSetChanged. New entries come either from the contact picker, whose result
 * returns to onActivityResult under request code 706 and lets the user tick that contact's
 * numbers, or from a dialog where a name and number are typed. A spinner saves the chosen ignore
 * mode in the preference pref_ignore_type, and each row's delete button removes its entry by
 * IGNORE_NO.
 */
package com.ralnerio.callrecord.setting.ignore;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnerio.callrecord.Activity_Main_V2;
import com.ralnerio.callrecord.R;
import com.ralnerio.callrecord.common.CommonUtil;
import com.ralnerio.callrecord.common.dataaccess.DBHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class Activity_Ignore_List extends ActionBarActivity implements View.OnClickListener {

	/**
	 * Context used for dialogs, toasts, preferences and the DBHelper; it is this activity itself.
	 */
	Context ctx = this;
	SharedPreferences sharedPref = null;
	DBHelper dbHelper = null;

	/**
	 * Rows of IGNORE_PERSON keyed by column name. Loaded rows arrive sorted by CONTACT_NAME, and
	 * rows added during this session are put at index 0, so they show at the top until the next
	 * reload.
	 */
	List<Map<String, String>> list_folder_contact = new ArrayList<Map<String, String>>();
	Button btn_add_ignore = null;
	Spinner spin_ignore_type = null;
	ListView list = null;
	/**
	 * State of the contact last picked. contact_name, contact_phone_number and
	 * bool_contact_phone_number are filled in onActivityResult and read by the save handler of the
	 * multi-choice dialog; the two arrays are parallel and always the same length.
	 */
	String contact_name = "";
	boolean[] bool_contact_phone_number = null;
	CharSequence[] contact_phone_number = null;
	FolderContactAdapter folderContactAdapter;

	/**
	 * Returned by onKeyDown for the back key and for every other key alike.
	 */
	boolean res = false;

	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate and setContentView so the inflated views use
		// it. A stored value of 0 selects MyTheme, 1 or 2 selects MyTheme_Light, and any other
		// value keeps the manifest theme; the default is 1.
		sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
		if (sharedPref.getInt("pref_app_theme", 1) == 0) {
			setTheme(R.style.MyTheme);
		} else if (0 < sharedPref.getInt("pref_app_theme", 1) && sharedPref.getInt("pref_app_theme", 1) <= 2) {
			setTheme(R.style.MyTheme_Light);
		}

		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		CommonUtil.setLocale(ctx);
		setContentView(R.layout.activity_setting_ignore);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// On Lollipop and later the action bar gets a 5dp elevation shadow, and the drawn bottom
		// line view is hidden in its place.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getSupportActionBar().setElevation(CommonUtil.dp2px(ctx, 5));
			findViewById(R.id.toolbar_bootom_line).setVisibility(View.INVISIBLE);
		}

		dbHelper = new DBHelper(ctx);
		btn_add_ignore = (Button) findViewById(R.id.btn_add_ignore);
		btn_add_ignore.setOnClickListener(this);

		// The list is filled before the adapter is built, and the adapter keeps this same list
		// object rather than its own copy.
		getFolderContactList();
		list = (ListView) findViewById(R.id.list);
		folderContactAdapter = new FolderContactAdapter(Activity_Ignore_List.this, list_folder_contact);
		list.setAdapter(folderContactAdapter);

		spin_ignore_type = (Spinner) findViewById(R.id.spin_ignore_type);
		ArrayAdapter<String> adapter_spinner = new ArrayAdapter<String>(ctx,
				android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.array_ignore_type));
		adapter_spinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spin_ignore_type.setAdapter(adapter_spinner);
		// The saved mode is restored first. A Spinner normally reports its initial selection once
		// it is laid out, so the listener below can fire on entry as well, showing its toast and
		// saving the same value again.
		spin_ignore_type.setSelection(sharedPref.getInt("pref_ignore_type", 0));
		spin_ignore_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 and position 1 each show their own toast, and any other position
				// shows the third. The position is then stored with commit, which writes
				// synchronously.
				if(position == 0){
					Toast.makeText(ctx, CommonUtil.getRscString(ctx, R.string.history_addignore_toast_0), Toast.LENGTH_LONG).show();
				}else if(position == 1){
					Toast.makeText(ctx, CommonUtil.getRscString(ctx, R.string.history_addignore_toast_1), Toast.LENGTH_LONG).show();
				}else{
					Toast.makeText(ctx, CommonUtil.getRscString(ctx, R.string.history_addignore_toast_2), Toast.LENGTH_LONG).show();
				}
				SharedPreferences.Editor edit = sharedPref.edit();
				edit.putInt("pref_ignore_type", position);
				edit.commit();
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});

	}

	/**
	 * Clears the list and reloads it from the table. Every column is copied as a string under its
	 * column name, so the maps carry keys such as IGNORE_NO, CONTACT_NAME and
	 * CONTACT_PHONE_NUMBER. On an empty table, moveToFirst fails and isAfterLast is true, so the
	 * loop adds nothing.
	 */
	private void getFolderContactList() {
		list_folder_contact.clear();

		String sql = "";
		sql += "	SELECT * FROM IGNORE_PERSON	";
		sql += "	ORDER BY CONTACT_NAME ASC	";

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery(sql, null);

		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			Map<String, String> map = new HashMap<String, String>();
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				map.put(cursor.getColumnName(i), cursor.getString(i));
			}
			list_folder_contact.add(map);
		}

		cursor.close();
		db.close();

	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.btn_add_ignore){
			// The first button of this choice dialog opens the system contact picker. The second
			// opens a dialog for entering a name and number by hand.
			CommonUtil.alertDialog(ctx, true, CommonUtil.getRscString(ctx, R.string.history_importantfolder_detail_dialog1_title),
					CommonUtil.getRscString(ctx, R.string.history_importantfolder_detail_dialog1_msg),
					CommonUtil.getRscString(ctx, R.string.history_importantfolder_detail_dialog1_btn_1),
					CommonUtil.getRscString(ctx, R.string.history_importantfolder_detail_dialog1_btn_2),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent contact_picker = new Intent(Intent.ACTION_PICK);
							contact_picker.setType("vnd.android.cursor.dir/contact");
							// The request code 706 must match the check in onActivityResult.
							startActivityForResult(contact_picker, 706);
						}
					},

					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							LayoutInflater layoutInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							final LinearLayout linear = (LinearLayout) layoutInflater.inflate(R.layout.activity_important_folder_contact_phone_number, null);
							// Below Honeycomb the entry layout is given a white background and
							// black label text.
							if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
								linear.setBackgroundColor(Color.WHITE);
								((TextView)linear.findViewById(R.id.txt_contact_name)).setTextColor(Color.BLACK);
								((TextView)linear.findViewById(R.id.txt_phone_number)).setTextColor(Color.BLACK);
							}
							AlertDialog adb = new AlertDialog.Builder(ctx)
									.setTitle(CommonUtil.getRscString(ctx, R.string.history_importantfolder_detail_dialog2_title)).setView(linear)
									.setPositiveButton(CommonUtil.getRscString(ctx, R.string.history_importantfolder_detail_dialog2_btn_1),
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int whichButton) {
													EditText edit_contact_name = (EditText)linear.findViewById(R.id.edit_contact_name);
													EditText edit_contact_phone_number = (EditText)linear.findViewById(R.id.edit_contact_phone_number);

													// Duplicate check. PhoneNumberUtils.compare treats
													// numbers that differ only in formatting as equal,
													// so "010-1234-5678" matches a stored "01012345678".
													// On a match the user sees a notice and nothing is
													// saved.
													for(int i = 0; i < list_folder_contact.size(); i ++){
														if(PhoneNumberUtils.compare(list_folder_contact.get(i).get("CONTACT_PHONE_NUMBER")
																, edit_contact_phone_number.getText().toString())){
															CommonUtil.alertDialog(ctx, true, CommonUtil.getRscString(ctx, R.string.history_importantfolder_detail_dialog3_title),
																	CommonUtil.getRscString(ctx, R.string.history_importantfolder_detail_dialog3_msg),
																	CommonUtil.getRscString(ctx, R.string.history_importantfolder_detail_dialog3_btn_1), null);
															dialog.dismiss();
															return;
														}
													}

													// An empty number is turned away with its own
													// notice. This check runs after the duplicate scan.
													if(StringUtils.isEmpty(edit_contact_phone_number.getText().toString())){
														CommonUtil.alertDialog(ctx, true,
																CommonUtil.getRscString(ctx, R.string.history_importantfolder_detail_dialog4_title),
																CommonUtil.getRscString(ctx, R.string.history_importantfolder_detail_dialog4_msg),
																CommonUtil.getRscString(ctx, R.string.history_importantfolder_detail_dialog4_btn_1), null);
														dialog.dismiss();
														return;
													}else{
														Calendar calendar = Calendar.getInstance();
														// Calendar.MONTH is zero-based, so 1 is added; month
														// index 2 is written as month 3. The date parts are
														// joined with dots, then a space, then hour, minute
														// and second with no separators.
														final String reg_date = String.format("%s.%s.%s %s%s%s",
																calendar.get(Calendar.YEAR), CommonUtil.addZero((calendar.get(Calendar.MONTH)+1) + "", "0", 2), CommonUtil.addZero(calendar.get(Calendar.DAY_OF_MONTH) + "", "0", 2)
																, CommonUtil.addZero(calendar.get(Calendar.HOUR_OF_DAY) + "", "0", 2)
																, CommonUtil.addZero(calendar.get(Calendar.MINUTE) + "", "0", 2)
																, CommonUtil.addZero(calendar.get(Calendar.SECOND) + "", "0", 2));

														SQLiteDatabase db = dbHelper.getWritableDatabase();
														// The next key is the largest IGNORE_NO plus one, or
														// 1 when the table is empty because of IFNULL. For
														// keys 1, 2 and 5, the new key is 6.
														Cursor cursor = db.rawQuery(	"SELECT IFNULL(MAX(IGNORE_NO), 0)+1 AS MAX_KEY FROM IGNORE_PERSON", null);
														int max_key = 0;
														for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
															max_key = cursor.getInt(cursor.getColumnIndex("MAX_KEY"));
														}
														cursor.close();

														String sql = "	INSERT INTO IGNORE_PERSON"
																+ " (IGNORE_NO, CONTACT_NAME, CONTACT_PHONE_NUMBER, REG_DATE)"
																+ "VALUES(?, ?, ?, ?)	";
														db.execSQL(sql, new Object[] {max_key,
																edit_contact_name.getText().toString(),
																edit_contact_phone_number.getText().toString(), reg_date});
														db.close();

														// The new row is mirrored into the in-memory list at
														// the front, so the view updates without a reload.
														Map<String, String> map = new HashMap<String, String>();
														map.put("IGNORE_NO", max_key+"");
														map.put("CONTACT_PHONE_NUMBER", edit_contact_phone_number.getText().toString());
														map.put("CONTACT_NAME", edit_contact_name.getText().toString());
														list_folder_contact.add(0, map);

														folderContactAdapter.notifyDataSetChanged();
														dialog.dismiss();
													}
												}
											}).setNegativeButton(CommonUtil.getRscString(ctx, R.string.history_importantfolder_detail_dialog2_btn_2), null).create();
							adb.show();
						}
					});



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
		if(dbHelper!=null) {
			dbHelper.close();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles the picker result. The last path segment of the returned URI is used as
		// contact_id to query that contact's phone rows.
		if (requestCode == 706) {
			if (resultCode == RESULT_OK) {
				Uri uri = data.getData();
				String id = uri.getLastPathSegment();

				Cursor cursor_contact = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, "contact_id=?", new String[] {id}, null);
				// A contact with no phone rows gets an alert, and nothing else is done.
				if (cursor_contact.getCount() == 0) {
					cursor_contact.close();
					CommonUtil.alertDialog(ctx, true, CommonUtil.getRscString(ctx, R.string.history_importantfolder_detail_dialog10_title),
							CommonUtil.getRscString(ctx, R.string.history_importantfolder_detail_dialog10_msg),
							CommonUtil.getRscString(ctx, R.string.history_importantfolder_detail_dialog10_btn_1), null);
				} else {
					List<CharSequence> list_contact = new ArrayList<CharSequence>();
					while (cursor_contact.moveToNext()) {
						// Every row belongs to the same contact, so contact_name ends up as that
						// contact's display name. Rows with an empty number are skipped.
						contact_name = cursor_contact.getString(cursor_contact.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
						String phone_number = cursor_contact.getString(cursor_contact.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
						if(StringUtils.isEmpty(phone_number)){
							continue;
						}else if(!StringUtils.isEmpty(phone_number)){
							list_contact.add(phone_number);
						}
					}
					cursor_contact.close();

					// Every number starts out ticked in the dialog.
					bool_contact_phone_number = new boolean[list_contact.size()];
					contact_phone_number = new CharSequence[list_contact.size()];

					for(int i = 0; i < contact_phone_number.length; i ++){
						contact_phone_number[i] = list_contact.get(i);
						bool_contact_phone_number[i] = true;
					}

					final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
					builder.setTitle(contact_name);
					// The dialog shows these arrays. The listener keeps bool_contact_phone_number
					// in step with each tick, and the save handler reads it.
					builder.setMultiChoiceItems(contact_phone_number, bool_contact_phone_number, new DialogInterface.OnMultiChoiceClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which, boolean isChecked) {
							bool_contact_phone_number[which] = isChecked;
						}
					});

					builder.setNegativeButton(CommonUtil.getRscString(ctx, R.string.setting_complete_dialog_button_cancel),  null);
					builder.setPositiveButton(CommonUtil.getRscString(ctx, R.string.setting_complete_dialog_button_save), new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {

							Calendar calendar = Calendar.getInstance();
							final String reg_date = String.format("%s.%s.%s %s%s%s",
									calendar.get(Calendar.YEAR), CommonUtil.addZero((calendar.get(Calendar.MONTH)+1) + "", "0", 2), CommonUtil.addZero(calendar.get(Calendar.DAY_OF_MONTH) + "", "0", 2)
									, CommonUtil.addZero(calendar.get(Calendar.HOUR_OF_DAY) + "", "0", 2)
									, CommonUtil.addZero(calendar.get(Calendar.MINUTE) + "", "0", 2)
									, CommonUtil.addZero(calendar.get(Calendar.SECOND) + "", "0", 2));

							SQLiteDatabase db = dbHelper.getWritableDatabase();
							// Each ticked number is saved only if no number in list_folder_contact
							// compares equal to it. Each saved number is added to that list
							// immediately, so two equal numbers on one contact are inserted once.
							// The key is recomputed for each insert, so if the current maximum is
							// 4, two new numbers get keys 5 and 6.
							for(int i = 0; i < bool_contact_phone_number.length; i ++){
								if(bool_contact_phone_number[i] == true){
									boolean isContain = false;
									for(int j = 0; j < list_folder_contact.size(); j ++){
										if(PhoneNumberUtils.compare(list_folder_contact.get(j).get("CONTACT_PHONE_NUMBER")
												, contact_phone_number[i].toString())){
											isContain = true;
										}
									}

									if(!isContain){
										Cursor cursor = db.rawQuery(	"SELECT IFNULL(MAX(IGNORE_NO), 0)+1 AS MAX_KEY FROM IGNORE_PERSON", null);
										int max_key = 0;
										for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
											max_key = cursor.getInt(cursor.getColumnIndex("MAX_KEY"));
										}
										cursor.close();

										String sql = "	INSERT INTO IGNORE_PERSON"
												+ " (IGNORE_NO, CONTACT_NAME, CONTACT_PHONE_NUMBER, REG_DATE)"
												+ "VALUES(?, ?, ?, ?)	";
										db.execSQL(sql, new Object[] {max_key, contact_name, contact_phone_number[i], reg_date});

										Map<String, String> map = new HashMap<String, String>();
										map.put("IGNORE_NO", max_key+"");
										map.put("CONTACT_NAME", contact_name);
										map.put("CONTACT_PHONE_NUMBER", contact_phone_number[i].toString());
										list_folder_contact.add(0, map);

										folderContactAdapter.notifyDataSetChanged();
									}
								}
							}
							// One writable database is opened for all the inserts in the loop and
							// closed afterwards.
							db.close();
						}
					});
					builder.show();
				}
			}

		}
	}

	/**
	 * The toolbar home arrow acts as back and plays the slide-out animation.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = false;

		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			overridePendingTransition(R.anim.left_enter, R.anim.right_exit);
			res = super.onOptionsItemSelected(item);
			break;
		}

		return res;
	}

	/**
	 * The back key goes through onBackPressed with the same slide animation as the home arrow.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			onBackPressed();
			overridePendingTransition(R.anim.left_enter, R.anim.right_exit);
			return res;
		}
		return res;
	}


	/**
	 * Builds one row per entry in the activity's shared list and handles deleting entries from it.
	 */
	class FolderContactAdapter extends BaseAdapter {

		Context maincon;
		LayoutInflater inflater;
		List<Map<String, String>> list_folder_contact;

		public FolderContactAdapter(Context context, List<Map<String, String>> list_folder_contact) {
			maincon = context;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.list_folder_contact = list_folder_contact;
		}

		public int getCount() {
			return list_folder_contact.size();
		}

		public String getItem(int position) {
			return list_folder_contact.get(position).get("IDX");
		}

		public long getItemId(int position) {
			return position;
		}

		public int getViewTypeCount(int position) {
			return 2;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A fresh row view is inflated for every call, and convertView is not used.
			View view = inflater.inflate(R.layout.activity_important_folder_contact_cell, parent, false);

			final Map<String, String> map_contact = list_folder_contact.get(position);
			// Each row shows the name followed by the number as formatted by PhoneNumberUtils.
			String contact = map_contact.get("CONTACT_NAME")+" "+PhoneNumberUtils.formatNumber(map_contact.get("CONTACT_PHONE_NUMBER"));

			TextView txt_contact = (TextView) view.findViewById(R.id.txt_contact);
			txt_contact.setText(contact);

			Button btn_del = (Button) view.findViewById(R.id.btn_del);
			btn_del.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CommonUtil.alertDialog(ctx, true, CommonUtil.getRscString(ctx, R.string.setting_ignore_deletecontact_title),
							CommonUtil.getRscString(ctx, R.string.setting_ignore_deletecontact_msg),
							CommonUtil.getRscString(ctx, R.string.setting_ignore_deletecontact_btn_1),
							CommonUtil.getRscString(ctx, R.string.setting_ignore_deletecontact_btn_2),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Removes the entry at the position captured when the row was
									// built. The table row is then deleted by the IGNORE_NO of the
									// map captured at that same time.
									list_folder_contact.remove(position);

									SQLiteDatabase db = dbHelper.getWritableDatabase();
									String sql = "	DELETE FROM IGNORE_PERSON WHERE IGNORE_NO=?	";
									db.execSQL(sql, new String[] {map_contact.get("IGNORE_NO")});
									db.close();

									notifyDataSetChanged();
								}
							}, null);

				}
			});
			return view;
		}
	}
}
