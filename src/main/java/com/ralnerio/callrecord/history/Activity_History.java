/*
 * Shows the recorded-call list held in the CALL_HISTORY table, filtered by the important flag and
 * folder, the search text and the call-type spinner, and lets the user play, send, star, mark,
 * block or delete records. generateQuery rebuilds the where clause, sort and the static sql string
 * from the current UI state. The static nested CursorLoader runs that string in loadInBackground,
 * and onLoadFinished swaps the result into CursorAdapter and writes a summary line. Because the
 * loader reads the static sql, each restartLoader that should reflect new filters must come after
 * a generateQuery call. Row selection lives in CursorAdapter.map_selectedHistory, keyed by the _id
 * column, and the bottom button bar acts on the ids that getSelectedItem collects from it.
 */
package com.ralnerio.callrecord.history;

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
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnerio.callrecord.Activity_Main_V2;
import com.ralnerio.callrecord.R;
import com.ralnerio.callrecord.common.CommonUtil;
import com.ralnerio.callrecord.common.SimpleCursorLoader;
import com.ralnerio.callrecord.common.dataaccess.DBHelper;
import com.ralnerio.callrecord.setting.cloud.skydrive.LiveSdkSampleApplication;
import com.ralnerio.callrecord.setting.ignore.Activity_Ignore_List;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Activity that doubles as the click handler for the three bottom-bar buttons and as the loader
 * callback for loader id 0, the only loader it starts.
 */
public class Activity_History extends ActionBarActivity implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>{
	
	/**
	 * Kept as the activity itself so dialogs, toasts and preference lookups all share one Context
	 * reference.
	 */
	Context ctx = this;
	/**
	 * Static because the static CursorLoader cannot reach instance fields. It is rebuilt by
	 * generateQuery and also handed to the in-app player activity as the current list query.
	 */
	static String sql = "";
	ListView list;
	SharedPreferences sharedPref = null;
	DBHelper dbHelper = null;
	SQLiteDatabase db = null;
	/**
	 * Built in onCreate with no cursor; its cursor arrives through onLoadFinished, and its
	 * selection map backs every multi-row action.
	 */
	CursorAdapter adapter = null;
	/**
	 * Filter fragment starting with AND. It is inserted twice into the list query, once in the
	 * per-day subquery and once in the outer WHERE, and onLoadFinished appends it to the
	 * call-length summary query.
	 */
	String where = "";
	/**
	 * ORDER BY clause chosen by search_order. It is appended to the list query and reused by
	 * sendHistoryMultiple so shared records keep the list's order.
	 */
	String sort = "	ORDER BY A.REG_DATE DESC	";
	/**
	 * "N" for the normal list and "Y" for an important-folder view. Because it is static and
	 * onCreate only overwrites it when the intent extra is non-empty, a launch without the extra
	 * keeps the last value.
	 */
	static String S_IMPORTANT_YN = "N";
	/**
	 * Set by the loader when the query starts and read in onLoadFinished to log how long the query
	 * and summary took.
	 */
	static long start_time = 0;
	String S_IMPORTANT_YN_REVERSE = "Y";
	/**
	 * Folder number used in the filter when S_IMPORTANT_YN is "Y", and forwarded to the chat-style
	 * screen.
	 */
	String S_IMPORTANT_FOLDER_NO = "";
	/**
	 * Labels of the row submenu. Index i of this array pairs with index i of arrDialogMenuIcon,
	 * and showSubmenu dispatches on the same index from 0 to 8. Both are assigned only in
	 * onCreate's branch for a non-empty S_IMPORTANT_YN extra.
	 */
	String[] arrDialogMenu = null;
	int[] arrDialogMenuIcon = null;
	/**
	 * Tracks the state of the check-all menu item so a second tap clears the selection.
	 */
	boolean check_all_yn = false;
	/**
	 * Holds the HISTORY_NO of the last tapped row, not a list position; bindView compares it with
	 * each row's HISTORY_NO to show the marker view.
	 */
	int current_position = -1;
	/**
	 * Saved from onCreateOptionsMenu so the sort dialog can reset the check-all icon.
	 */
	Menu menu = null;
	EditText edit_search_text = null;
	Spinner spin_search = null;
	/**
	 * The spinner reports its initial selection once after setup; this flag skips that first call
	 * because onCreate already builds the query and starts the loader.
	 */
	boolean isFirstLoadSpinner = true;
	/**
	 * Makes the empty-list toast appear at most once per activity instance, however many reloads
	 * return zero rows.
	 */
	boolean isShowEmftyHistoryToast = false;
	/**
	 * 0 sorts by date descending, 1 by contact name, 2 by call length descending. It is also
	 * written into the query as the SEARCH_ORDER column so bindView knows whether day headers
	 * apply.
	 */
	int search_order = 0;
	/**
	 * True while the search bar is shown; toggled by the search menu item and by the back key.
	 */
	boolean search_mode = false;
	/**
	 * Return value of onKeyDown, kept as a field and reset at the start of each key event.
	 */
	boolean res = false;

	
	/**
	 * Sets up theme, toolbar, spinner, buttons, search box, database, submenu resources, adapter
	 * and loader, list listeners, and a delayed hide of the button bar.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Theme is applied before super.onCreate so every view inflated afterwards uses it. A
		// stored value of 0 picks the dark theme, 1 or 2 the light theme, and any other value
		// keeps the manifest theme.
		sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
		if (sharedPref.getInt("pref_app_theme", 1) == 0) setTheme(R.style.MyTheme);
		else if (sharedPref.getInt("pref_app_theme", 1) == 1 || sharedPref.getInt("pref_app_theme", 1) == 2) setTheme(R.style.MyTheme_Light);
		
		super.onCreate(savedInstanceState);
		// The activity is locked to portrait.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		CommonUtil.setLocale(ctx);
		setContentView(R.layout.activity_history);
        
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The up arrow reaches onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        // From Lollipop on, the toolbar's elevation draws a shadow, so the separate bottom-line
        // view is hidden to avoid a double edge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        	getSupportActionBar().setElevation(CommonUtil.dp2px(ctx, 5));
        	findViewById(R.id.toolbar_bootom_line).setVisibility(View.INVISIBLE);
        }
        
        spin_search = (Spinner) findViewById(R.id.spin_search);
        // The spinner adapter uses the action bar's themed context so its rows match the toolbar
        // styling.
        SpinnerAdapter adapter_spinner = new SpinnerAdapter(getSupportActionBar().getThemedContext(), R.layout.simple_spinner_item, getResources().getStringArray(R.array.array_search_call_type));
        spin_search.setAdapter(adapter_spinner);
        spin_search.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { 
        	@Override
        	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        		// Any later choice clears the selection, because the rows shown change, then
        		// rebuilds the query before restarting the loader.
        		if (!isFirstLoadSpinner) {
        			adapter.map_selectedHistory.clear();
        			generateQuery();
        			getSupportLoaderManager().restartLoader(0, null, Activity_History.this);
        		} 
        		isFirstLoadSpinner = false;
            } 
        	@Override
        	public void onNothingSelected(AdapterView<?> parent) {
	        } 
        });
        
        getSupportActionBar().setTitle("");
        Button btn_important = (Button)findViewById(R.id.btn_important);
        btn_important.setOnClickListener(this);
        Button btn_send = (Button)findViewById(R.id.btn_send);
        btn_send.setOnClickListener(this);
        Button btn_del = (Button)findViewById(R.id.btn_del);
        btn_del.setOnClickListener(this);
        // setCompoundDrawables draws nothing for a drawable without bounds, so each icon is given
        // a 20dp square first.
        Drawable icon_important = getResources().getDrawable(R.drawable.ic_menu_info_details);
        icon_important.setBounds(0, 0, CommonUtil.dp2px(ctx, 20), CommonUtil.dp2px(ctx, 20));
        btn_important.setCompoundDrawables(icon_important, null, null, null);
        Drawable icon_share = getResources().getDrawable(R.drawable.ic_menu_share);
        icon_share.setBounds(0, 0, CommonUtil.dp2px(ctx, 20), CommonUtil.dp2px(ctx, 20));
        btn_send.setCompoundDrawables(icon_share, null, null, null);
        Drawable icon_del = getResources().getDrawable(R.drawable.ic_menu_delete);
        icon_del.setBounds(0, 0, CommonUtil.dp2px(ctx, 20), CommonUtil.dp2px(ctx, 20));
        btn_del.setCompoundDrawables(icon_del, null, null, null);
        
        edit_search_text = (EditText) findViewById(R.id.edit_search_text);
        // The editor action reruns the same filter and returns false so the default IME action
        // still runs.
        edit_search_text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				generateQuery();
	 			getSupportLoaderManager().restartLoader(0, null, Activity_History.this);
				return false;
			}
		});
        // Every character typed rebuilds the query from the field's current text and reloads, so
        // the list filters as the user types.
        edit_search_text.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				generateQuery();
	 			getSupportLoaderManager().restartLoader(0, null, Activity_History.this);
			}				
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
        edit_search_text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
		    	// Focus shows the soft keyboard and loss of focus hides it; a failure while hiding
		    	// is only logged.
		    	if(hasFocus) {
		    		InputMethodManager imm = (InputMethodManager)Activity_History.this.getSystemService(Context.INPUT_METHOD_SERVICE);
		    		imm.toggleSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED,0);
				} else {
					try {
						InputMethodManager imm = (InputMethodManager)Activity_History.this.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					} catch(Exception e) {
						Log.i("TAG", ">hiddenKeyboard error : "+e.toString());
					}
				}
			}
		});
        
		// This readable handle stays open for the activity's life and is closed in onDestroy;
		// other methods open their own handles from dbHelper.
		dbHelper = new DBHelper(ctx);
		db = dbHelper.getReadableDatabase();
		
		// Important-mode settings change only when the intent carries a non-empty S_IMPORTANT_YN
		// extra.
		if (!StringUtils.isEmpty(getIntent().getStringExtra("S_IMPORTANT_YN"))) {
			S_IMPORTANT_YN = getIntent().getStringExtra("S_IMPORTANT_YN");
			S_IMPORTANT_FOLDER_NO = getIntent().getStringExtra("S_IMPORTANT_FOLDER_NO");
			
			// Nine icons, one per submenu entry, in the same order as the dialog label arrays.
			// Honeycomb and later pick dark or light icons by theme, and older platforms use the
			// light set with the dark chat icon.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				if (sharedPref.getInt("pref_app_theme", 1) == 0) {
					arrDialogMenuIcon = new int[] {
						R.drawable.social_chat_dark,
						R.drawable.history_submenu_black_collections_view_as_list,
						R.drawable.history_submenu_black_av_make_available_offline,
						R.drawable.history_submenu_black_av_play_over_video,
						R.drawable.history_submenu_black_device_access_call,
						R.drawable.history_submenu_black_social_share,
						R.drawable.history_submenu_black_navigation_cancel,
						R.drawable.history_submenu_black_content_discard,
						R.drawable.history_submenu_black_content_edit,
					};
				} else {
					arrDialogMenuIcon = new int[] {
						R.drawable.social_chat_light,
						R.drawable.history_submenu_light_collections_view_as_list,
						R.drawable.history_submenu_light_av_make_available_offline,
						R.drawable.history_submenu_light_av_play_over_video,
						R.drawable.history_submenu_light_device_access_call,
						R.drawable.history_submenu_light_social_share,
						R.drawable.history_submenu_light_navigation_cancel,
						R.drawable.history_submenu_light_content_discard,
						R.drawable.history_submenu_light_content_edit,
					};
				}
			} else {
				arrDialogMenuIcon = new int[] {
					R.drawable.social_chat_dark,
					R.drawable.history_submenu_light_collections_view_as_list,
					R.drawable.history_submenu_light_av_make_available_offline,
					R.drawable.history_submenu_light_av_play_over_video,
					R.drawable.history_submenu_light_device_access_call,
					R.drawable.history_submenu_light_social_share,
					R.drawable.history_submenu_light_navigation_cancel,
					R.drawable.history_submenu_light_content_discard,
					R.drawable.history_submenu_light_content_edit,
				};
			}
			
			// Normal mode uses the first dialog label set and the "mark important" button text;
			// folder mode ("Y") uses the second set and the opposite button text.
			if (S_IMPORTANT_YN.equals("N")) {
				S_IMPORTANT_YN_REVERSE = "Y";
				arrDialogMenu = getResources().getStringArray(R.array.array_history_dialog_1);
				btn_important.setText(CommonUtil.getRscString(ctx, R.string.history_btn_1_1));
			}
	        else if (S_IMPORTANT_YN.equals("Y")) { 
	        	S_IMPORTANT_YN_REVERSE = "N";
	        	arrDialogMenu = getResources().getStringArray(R.array.array_history_dialog_2);
	        	btn_important.setText(CommonUtil.getRscString(ctx, R.string.history_btn_1_2));
	        }
		}
		
		adapter = new CursorAdapter(this, null);
		// generateQuery must run before initLoader, because loadInBackground reads the static sql
		// string it fills.
		generateQuery();
		getSupportLoaderManager().initLoader(0, null, this);
		
		list = (ListView) findViewById(R.id.list);
		list.setAdapter(adapter);
		// Long press looks up the row's HISTORY_NO, records it as current_position, reloads so the
		// marker is redrawn, then asks for confirmation before playing. The list position is used
		// as the cursor position for playHistory.
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				Cursor cursor = adapter.getCursor();
				cursor.moveToPosition(position);
				current_position = cursor.getInt(cursor.getColumnIndex("HISTORY_NO"));
				getSupportLoaderManager().restartLoader(0, null, Activity_History.this);
				
				CommonUtil.alertDialog(ctx, true, 
						CommonUtil.getRscString(ctx, R.string.history_listen_file_confirm_title), 
						CommonUtil.getRscString(ctx, R.string.history_listen_file_confirm_msg), 
						CommonUtil.getRscString(ctx, R.string.history_listen_file_confirm_btn_ok), 
						CommonUtil.getRscString(ctx, R.string.history_listen_file_confirm_btn_cancel), 
						new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int which) {
								playHistory(position);
							}
						}, null);
				return true;
			}
		});
        // A tap records the row's HISTORY_NO, opens the submenu in the saved layout ("list" unless
        // the preference says otherwise), and reloads so the marker moves to this row.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				Cursor cursor = adapter.getCursor();
				cursor.moveToPosition(pos);
				current_position = cursor.getInt(cursor.getColumnIndex("HISTORY_NO"));
				showSubmenu(pos, sharedPref.getString("pref_hostory_submenu_type", "list"));
				getSupportLoaderManager().restartLoader(0, null, Activity_History.this);
			}
        });
        
        // Two seconds after creation, the button bar slides down by its own height. The view is
        // set GONE when the animation starts, and by then the layout pass has given it a real
        // height.
        new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
        		final LinearLayout layout_buttonbar = (LinearLayout) findViewById(R.id.layout_buttonbar);
				Animation animation = new TranslateAnimation(0, 0, 0, layout_buttonbar.getHeight());
				animation.setDuration(500);
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						layout_buttonbar.setVisibility(View.GONE);
					}
					@Override
					public void onAnimationRepeat(Animation animation) {
					} 
					@Override
					public void onAnimationEnd(Animation animation) {
					}});
				animation.setInterpolator(new DecelerateInterpolator());
				layout_buttonbar.setAnimation(animation);
				layout_buttonbar.startAnimation(animation);
			}
        }, 2000);
        
        // Reports a screen-view hit for this activity to the analytics tracker held by the
        // application.
        Tracker t = ((LiveSdkSampleApplication) getApplication()).getTracker(LiveSdkSampleApplication.TrackerName.APP_TRACKER);
    	t.setScreenName("Activity_History");
    	t.send(new HitBuilders.AppViewBuilder().build());
	}
	
	/**
	 * Shows the row action dialog as a list or a grid. pos is the cursor position of the tapped
	 * row, captured for every handler. The positive button saves the other layout type as the
	 * preference and reopens the dialog in that layout for the same row.
	 */
	public void showSubmenu(final int pos, final String submenu_type) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		ListView listview = null;
		GridView gridview = null;
		
		if (submenu_type.equals("list")) {
			listview = (ListView) inflater.inflate(R.layout.activity_history_menu_list, null); 
			// Before Honeycomb the inflated menu is given a white background explicitly.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) listview.setBackgroundColor(Color.WHITE);
		} else {
			gridview = (GridView) inflater.inflate(R.layout.activity_history_menu_grid, null);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) gridview.setBackgroundColor(Color.WHITE);
		}
		
		final AlertDialog dialog = new AlertDialog.Builder(ctx)
			.setTitle(CommonUtil.getRscString(ctx, R.string.history_dialog_title))
			.setView(submenu_type.equals("list")?listview:gridview)
			.setPositiveButton(sharedPref.getString("pref_hostory_submenu_type", "list").equals("list")?
				CommonUtil.getRscString(ctx, R.string.history_submenu_type_grid):
				CommonUtil.getRscString(ctx, R.string.history_submenu_type_list), 
			new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if (submenu_type.equals("list")) {
						SharedPreferences.Editor edit = sharedPref.edit();
		        		edit.putString("pref_hostory_submenu_type", "grid");
		        		edit.commit();	
		        		showSubmenu(pos, "grid");
					} else {
						SharedPreferences.Editor edit = sharedPref.edit();
		        		edit.putString("pref_hostory_submenu_type", "list");
		        		edit.commit();	
		        		showSubmenu(pos, "list");
					}
				}})
			.setNeutralButton(CommonUtil.getRscString(ctx, R.string.history_dialog_close) , null) 
			.create();
		
		// Each handler moves the adapter's current cursor to pos, closes the menu, and acts on the
		// chosen index: 0 chat view, 1 details, 2 important, 3 play, 4 call, 5 send, 6 block, 7
		// delete, 8 memo.
		AdapterView.OnItemClickListener listner = new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final Cursor cursor = adapter.getCursor(); 
                cursor.moveToPosition(pos);
                
                dialog.dismiss();
                // 채팅형태
                if (position == 0) {
                	Intent i = new Intent(ctx, Activity_History_ChatStyle.class);
                	// Records with several parties store newline-separated numbers and names. Only
                	// the first entry goes to the chat screen; split with -1 keeps empty trailing
                	// parts, so index 0 always exists.
                	i.putExtra("selected_phone_number", cursor.getString(cursor.getColumnIndex("PHONE_NUMBER")).split("\n", -1)[0]);
                	i.putExtra("selected_contacts_name", cursor.getString(cursor.getColumnIndex("CONTACTS_NAME")).split("\n", -1)[0]);
                	i.putExtra("selected_history_no", cursor.getInt(cursor.getColumnIndex("HISTORY_NO")));
					i.putExtra("S_IMPORTANT_YN", S_IMPORTANT_YN);
					i.putExtra("S_IMPORTANT_FOLDER_NO", S_IMPORTANT_FOLDER_NO);
                	startActivity(i);
                	
                	overridePendingTransition(R.anim.left_enter, R.anim.right_exit);
    	        }
                
                // 상세정보
                if (position == 1) {
                	String CALL_TYPE = cursor.getString(cursor.getColumnIndex("CALL_TYPE"));
                	// AUDIO_SOURCE is stored as an index into the array returned by
                	// CommonUtil.getAudioSource, and the entry's text is shown.
                	String AUDIO_SOURCE = CommonUtil.getAudioSource()[cursor.getInt(cursor.getColumnIndex("AUDIO_SOURCE"))].toString();
                	String SAMPLING_RATE = cursor.getString(cursor.getColumnIndex("SAMPLING_RATE"));
                	String PHONE_NUMBER = cursor.getString(cursor.getColumnIndex("PHONE_NUMBER"));
                	String CONTACTS_NAME = cursor.getString(cursor.getColumnIndex("CONTACTS_NAME"));
                	int CALL_LENGTH = cursor.getInt(cursor.getColumnIndex("CALL_LENGTH"));
                	// A null FILE_SIZE is replaced with "0" before parsing, so it is shown as a
                	// zero size.
                	String FILE_SIZE = CommonUtil.FormatSize(Long.parseLong(StringUtils.defaultString(cursor.getString(cursor.getColumnIndex("FILE_SIZE")), "0")));
                	String FILE_NAME = cursor.getString(cursor.getColumnIndex("FILE_NAME"));
                	String IMPORTANT_YN = cursor.getString(cursor.getColumnIndex("IMPORTANT_YN"));
                	String REG_DATE = cursor.getString(cursor.getColumnIndex("REG_DATE"));
                	// The extension is the text after the last dot; for "call.3gp" that is "3gp".
                	// A name with no dot gives index 0, which is the whole name.
                	String file_ext = FILE_NAME.substring(FILE_NAME.lastIndexOf(".") + 1, FILE_NAME.length());
                	
            		String msg_detail = "";
                	msg_detail += CommonUtil.getRscString(ctx, R.string.history_detail_5)+"\n";
                	
                	int min_length;
                	String contacts = "";
                	String call_type_lang = "";
                	// A newline in CALL_TYPE marks a multi-party record. One line is built per
                	// party, up to the shortest of the three lists: types "INCOMING\nOUTGOING",
                	// numbers "1\n2" and one name give a single line.
                	if (CALL_TYPE.indexOf("\n") != -1) {
                		min_length = Math.min(CALL_TYPE.split("\n", -1).length, Math.min(PHONE_NUMBER.split("\n", -1).length, CONTACTS_NAME.split("\n", -1).length));
                		for (int i=0; i<min_length; i++) {
                			if (i != 0) contacts += "\n";
                			contacts += "  "+CommonUtil.getCallType(ctx, CALL_TYPE.split("\n", -1)[i]) + " " + CONTACTS_NAME.split("\n", -1)[i] + " " + PHONE_NUMBER.split("\n", -1)[i];
                		}
                		
                		msg_detail += CommonUtil.getRscString(ctx, R.string.history_detail_8)+" : \n"+contacts+"\n";
                	} else {
                		// For a single call, the four known types map to localized labels; any
                		// other value leaves the type label empty.
                		if (CALL_TYPE.equals("OUTGOING")) call_type_lang = CommonUtil.getRscString(ctx, R.string.call_type_outgoing);
                 		else if (CALL_TYPE.equals("INCOMING")) call_type_lang = CommonUtil.getRscString(ctx, R.string.call_type_incoming);
                 		else if (CALL_TYPE.equals("INCOMING_INHERIT")) call_type_lang = CommonUtil.getRscString(ctx, R.string.call_type_incoming_inherit);
                 		else if (CALL_TYPE.equals("STAND_BY")) call_type_lang = CommonUtil.getRscString(ctx, R.string.call_type_stand_by);
                 		
                		if (!StringUtils.isEmpty(CONTACTS_NAME)) contacts = CONTACTS_NAME + " " + PhoneNumberUtils.formatNumber(PHONE_NUMBER);
                		else contacts = PhoneNumberUtils.formatNumber(PHONE_NUMBER);
                		msg_detail += CommonUtil.getRscString(ctx, R.string.history_detail_7)+" : "+call_type_lang+"\n";
                		msg_detail += CommonUtil.getRscString(ctx, R.string.history_detail_8)+" : "+contacts+"\n";
                	}
                	
                	String call_length;
                	// Lengths above 60 seconds show minutes and seconds, so 125 becomes "2min
                	// 5sec"; exactly 60 stays "60sec".
                	if (CALL_LENGTH>60) call_length = (CALL_LENGTH/60)+"min "+(CALL_LENGTH%60)+"sec";
    				else call_length = CALL_LENGTH+"sec";
                	msg_detail += CommonUtil.getRscString(ctx, R.string.history_detail_6)+" : "+call_length+"\n";
                	
                	// REG_DATE is stored as "yyyy.MM.dd HH:mm:ss". If parsing fails, the date line
                	// is left out of the details and the rest still shows.
                	SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
                	try {
						msg_detail += CommonUtil.getRscString(ctx, R.string.history_detail_9)+" : "+CommonUtil.getFormatDateTime(ctx, DateFormat.MEDIUM, DateFormat.MEDIUM, formatter.parse(REG_DATE))+"\n";
					} catch (ParseException e) {
						e.printStackTrace();
					}

                	msg_detail += CommonUtil.getRscString(ctx, R.string.history_detail_10)+" : "+IMPORTANT_YN+"\n";
                	msg_detail += "\n";
                	msg_detail += CommonUtil.getRscString(ctx, R.string.history_detail_1)+"\n";
                	msg_detail += CommonUtil.getRscString(ctx, R.string.history_detail_2)+" : "+file_ext.toUpperCase()+" ("+SAMPLING_RATE+")"+"\n";
                	msg_detail += CommonUtil.getRscString(ctx, R.string.history_detail_3)+" : "+FILE_SIZE+"\n";
                	msg_detail += CommonUtil.getRscString(ctx, R.string.history_detail_11)+" : "+AUDIO_SOURCE+"\n";
                	msg_detail += CommonUtil.getRscString(ctx, R.string.history_detail_4)+" : "+FILE_NAME;
                		
					LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
					RelativeLayout layout  = (RelativeLayout) inflater.inflate(R.layout.activity_history_detail, null);
					TextView txt_detail = (TextView) layout.findViewById(R.id.txt_detail);
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
						layout.setBackgroundColor(Color.WHITE);
						txt_detail.setTextColor(Color.BLACK);
					}
					txt_detail.setText(msg_detail);
					// Multi-party details use a smaller 12sp font so the extra lines fit.
					if (CALL_TYPE.indexOf("\n") == -1) {
						txt_detail.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
					} else {
						txt_detail.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
					}
					
					new AlertDialog.Builder(ctx)
						.setTitle(CommonUtil.getRscString(ctx, R.string.history_detail_confirm_1))
						.setView(layout)
						.setPositiveButton(CommonUtil.getRscString(ctx, R.string.history_detail_confirm_2), null)
						.create().show();
                }
                
                // 중요파일
                if (position == 2) {
                	// In normal mode this lists the folders and moves the record into the chosen
                	// one; with no folders it shows an alert. In folder mode it clears the flag
                	// and folder at once.
                	cursor.moveToPosition(pos);
	        		final String selectedHistoryNo = cursor.getString(cursor.getColumnIndex("HISTORY_NO"));

                	if (S_IMPORTANT_YN.equals("N")) {
                		final List<Map<String, String>> list_folder = new ArrayList<Map<String, String>>();
    	        		SQLiteDatabase db = dbHelper.getReadableDatabase();
                        // Each folder row becomes a map keyed by column name, so
                        // IMPORTANT_FOLDER_NO and IMPORTANT_FOLDER_NAME are read back by name.
                        Cursor cursor_folder = db.rawQuery("SELECT IMPORTANT_FOLDER_NO, IMPORTANT_FOLDER_NAME FROM IMPORTANT_FOLDER ORDER BY SEQ ASC", null);
                        cursor_folder.moveToFirst();
                        while (!cursor_folder.isAfterLast()) {
                        	Map<String, String> map = new HashMap<String, String>();
                        	for (int i = 0; i < cursor_folder.getColumnCount(); i++) {
                    			map.put(cursor_folder.getColumnName(i), cursor_folder.getString(i));
                    		}
                    		list_folder.add(map);
                    		cursor_folder.moveToNext();
                        }
                        cursor_folder.close();
                        db.close();
                        if (list_folder.size() > 0) {
                        	String[] arrListFolder = new String[list_folder.size()];
                        	for (int i=0; i<list_folder.size(); i++) {
                        		arrListFolder[i] = list_folder.get(i).get("IMPORTANT_FOLDER_NAME");
                        	}
    	                    new AlertDialog.Builder(ctx)
    	                        .setTitle(CommonUtil.getRscString(ctx, R.string.history_importantfile_confirm_3_title))
    	                        .setSingleChoiceItems(arrListFolder, -1, new DialogInterface.OnClickListener(){
									public void onClick(DialogInterface dialog, int which) {
		    	                        Map<String, String> map = list_folder.get(which);
		    	        	        	SQLiteDatabase db = dbHelper.getWritableDatabase();
		    	        	        	db.execSQL("UPDATE CALL_HISTORY SET IMPORTANT_YN='Y', IMPORTANT_FOLDER_NO=? WHERE HISTORY_NO=?", new String[]{ map.get("IMPORTANT_FOLDER_NO"), selectedHistoryNo });
		    	        	        	db.close();
		    	        	        	dialog.dismiss();
		    	        				getSupportLoaderManager().restartLoader(0, null, Activity_History.this);
									}})
								.setNegativeButton(CommonUtil.getRscString(ctx, R.string.history_importantfile_confirm_3_btn_cencel) , null)
	    	                    .create().show();
                        } else {
                        	CommonUtil.alertDialog(ctx, true, 
            						CommonUtil.getRscString(ctx, R.string.history_importantfile_confirm_4_title), 
            						CommonUtil.getRscString(ctx, R.string.history_importantfile_confirm_4_msg), 
            						CommonUtil.getRscString(ctx, R.string.history_importantfile_confirm_4_btn_1), null);
                        }
                	} else {
                		SQLiteDatabase db = dbHelper.getWritableDatabase();
        				// In folder mode the record returns to the normal list with an empty
        				// folder number.
        				db.execSQL("UPDATE CALL_HISTORY SET IMPORTANT_YN='N', IMPORTANT_FOLDER_NO='' WHERE HISTORY_NO=?", new String[]{ selectedHistoryNo });
        				db.close();
        	        	getSupportLoaderManager().restartLoader(0, null, Activity_History.this);
                	}
                }
                
                // 다시듣기
                if (position == 3) {
                	playHistory(pos);
                }
                
                // 전화걸기
                if (position == 4) {
                	// Asks for confirmation, then places the call with ACTION_CALL. For
                	// multi-party records the first non-empty number is used.
                	cursor.moveToPosition(pos);
                	final String phone_number = cursor.getString(cursor.getColumnIndex("PHONE_NUMBER"));
                	final String contacts_name = cursor.getString(cursor.getColumnIndex("CONTACTS_NAME"));
                	DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which) {
							Uri phone_uri = null;
							if (phone_number.indexOf("\n") != -1) {
								for (int i=0; i<phone_number.split("\n", -1).length; i++) {
									if (!StringUtils.isEmpty(phone_number.split("\n", -1)[i])) {
										phone_uri = Uri.parse("tel:" + phone_number.split("\n", -1)[i]);
										break;
									}
								}
							} else {
								phone_uri = Uri.parse("tel:" + phone_number);
							}
							
							Intent intent = new Intent(Intent.ACTION_CALL, phone_uri);
							startActivity(intent);
						}
					};
					
					// The prompt shows "name [number]" when a name exists, else just the number:
					// name "A" and number "123" give "A [123]". For multi-party records it uses
					// the first entry whose number is non-empty.
					String dial_info = "";
					if (phone_number.indexOf("\n") != -1) {
						int min_length = Math.min(phone_number.split("\n", -1).length, contacts_name.split("\n", -1).length);
						for (int i=0; i<min_length; i++) {
							if (!StringUtils.isEmpty(phone_number.split("\n", -1)[i])) {
								if (!StringUtils.isEmpty(contacts_name.split("\n", -1)[i])) dial_info = contacts_name.split("\n", -1)[i] + " ";
								
								if (dial_info.equals("")) dial_info += phone_number.split("\n", -1)[i];
								else dial_info += "[" + phone_number.split("\n", -1)[i] + "]";
								break;
							}
						}
						
					} else {
						if (!StringUtils.isEmpty(contacts_name)) dial_info = contacts_name + " ";
						if (dial_info.equals("")) dial_info += phone_number;
						else dial_info += "[" + phone_number + "]";
					}
						
					CommonUtil.alertDialog(ctx, true,
						CommonUtil.getRscString(ctx, R.string.history_dial_title), 
						CommonUtil.getRscString(ctx, R.string.history_dial_msg)+"\n"+dial_info,
						CommonUtil.getRscString(ctx, R.string.history_dial_btn_1), 
						CommonUtil.getRscString(ctx, R.string.history_dial_btn_2),  
						onClickListener, null);
                }
				
                // 전송
                if (position == 5) {
                	// Sharing needs the recording on disk; a missing file shows the file-not-found
                	// alert instead.
                	String file_path = cursor.getString(cursor.getColumnIndex("FILE_NAME"));
                	File file = new File(file_path);
        			if (file.exists()) {
        				if ("PLAY_STORE".equals("T_STORE") && !sharedPref.getString("history_send_tstore_alert_yn", "").equals("Y")) {
        					CommonUtil.alertDialog(ctx, true, 
        	        			CommonUtil.getRscString(ctx, R.string.history_send_alert_title), 
        	        			CommonUtil.getRscString(ctx, R.string.history_send_alert_msg), 
        	        			CommonUtil.getRscString(ctx, R.string.history_send_alert_btn_1), 
        	        			CommonUtil.getRscString(ctx, R.string.history_send_alert_btn_2), 
        	        			new DialogInterface.OnClickListener(){
									public void onClick(DialogInterface dialog, int which) {
										sendHistory(pos);
									}},
								new DialogInterface.OnClickListener(){
									public void onClick(DialogInterface dialog, int which) {
										SharedPreferences.Editor edit = sharedPref.edit();
										edit.putString("history_send_tstore_alert_yn", "Y");
										edit.commit();
										sendHistory(pos);
									}});
        				} else {
        					sendHistory(pos);
        				}
    				} else {
    					CommonUtil.alertDialog(ctx, true, 
    	    					CommonUtil.getRscString(ctx, R.string.history_listen_file_empty_1), 
    	    					CommonUtil.getRscString(ctx, R.string.history_listen_file_empty_2), 
    	    					CommonUtil.getRscString(ctx, R.string.history_listen_file_empty_3), null);
    				}
                }
                
                // 수신차단 추가
                if (position == 6) {
                	// When the ignore-type preference is 2, every number of the record is added to
                	// IGNORE_PERSON directly. Otherwise a toast is shown and the ignore list
                	// screen opens.
                	if (sharedPref.getInt("pref_ignore_type", 0) == 2) {
                		Calendar calendar = Calendar.getInstance();
                		// The month, day and time fields are zero-padded to two digits by addZero,
                		// and the three time parts are joined without separators.
                		String reg_date = String.format("%s.%s.%s %s%s%s",
                			calendar.get(Calendar.YEAR),
                			CommonUtil.addZero(calendar.get(Calendar.MONTH)+1+"", "0", 2),
                			CommonUtil.addZero(calendar.get(Calendar.DATE)+"", "0", 2), 
                			CommonUtil.addZero(calendar.get(Calendar.HOUR_OF_DAY)+"", "0", 2),
                			CommonUtil.addZero(calendar.get(Calendar.MINUTE)+"", "0", 2),
                			CommonUtil.addZero(calendar.get(Calendar.SECOND)+"", "0", 2));
                		
                		SQLiteDatabase db = dbHelper.getWritableDatabase();
                		// New keys continue from MAX(IGNORE_NO). IFNULL turns an empty table into
                		// 0, so the first insert gets key 1; the loop reads the single row and
                		// stops.
                		Cursor cursor_max = db.rawQuery("SELECT IFNULL(MAX(IGNORE_NO), 0) AS MAX_KEY FROM IGNORE_PERSON", null);
            			int max_key = 0;
            			cursor_max.moveToFirst();
            			while (!cursor_max.isAfterLast()) {
            				max_key = cursor_max.getInt(cursor_max.getColumnIndex("MAX_KEY"));
            				break;
            			}
            			cursor_max.close();
            			
                		String PHONE_NUMBER = cursor.getString(cursor.getColumnIndex("PHONE_NUMBER"));
                    	String CONTACTS_NAME = cursor.getString(cursor.getColumnIndex("CONTACTS_NAME"));
                    	// Each number is compared with the stored ones through
                    	// PhoneNumberUtils.compare, which allows format differences, and is
                    	// inserted only if no match is found. max_key rises once per insert, so
                    	// keys within the batch stay distinct.
                    	if (PHONE_NUMBER.indexOf("\n") > -1) {
                    		String[] arrPHONE_NUMBER = PHONE_NUMBER.split("\n", -1);
                    		String[] arrCONTACTS_NAME = CONTACTS_NAME.split("\n", -1);
                    		int min_length = Math.min(arrPHONE_NUMBER.length, arrCONTACTS_NAME.length);
                    		for (int i=0; i<min_length; i++) {
                    			boolean isExist = false;
                				// The stored numbers are queried again for every party, so a
                				// number inserted earlier in this loop counts as existing and a
                				// repeated number in one record is added once.
                				Cursor cursor_ignore = db.rawQuery("SELECT CONTACT_PHONE_NUMBER FROM IGNORE_PERSON", null);
                    			cursor_ignore.moveToFirst();
                    			while (!cursor_ignore.isAfterLast() && !isExist) {
                    				if (PhoneNumberUtils.compare(arrPHONE_NUMBER[i], cursor_ignore.getString(cursor_ignore.getColumnIndex("CONTACT_PHONE_NUMBER")))) isExist = true;
                    				cursor_ignore.moveToNext();
                    			}
                    			cursor_ignore.close();
                    	        
                    			if (!isExist) {
                    				max_key++;
                    				db.execSQL("	INSERT INTO IGNORE_PERSON (IGNORE_NO, CONTACT_NAME, CONTACT_PHONE_NUMBER, REG_DATE)"+
                            				"VALUES(?, ?, ?, ?)	",
                            				new Object[] { max_key, StringUtils.defaultString(arrCONTACTS_NAME[i]), StringUtils.defaultString(arrPHONE_NUMBER[i]), reg_date });
                    			}
                    		}
                    	} else {
                    		boolean isExist = false;
            				Cursor cursor_ignore = db.rawQuery("SELECT CONTACT_PHONE_NUMBER FROM IGNORE_PERSON", null);
                			cursor_ignore.moveToFirst();
                			while (!cursor_ignore.isAfterLast() && !isExist) {
                				if (PhoneNumberUtils.compare(PHONE_NUMBER, cursor_ignore.getString(cursor_ignore.getColumnIndex("CONTACT_PHONE_NUMBER")))) isExist = true;
                				cursor_ignore.moveToNext();
                			}
                			cursor_ignore.close();
                	        
                			if (!isExist) {
                				max_key++;
                				db.execSQL("	INSERT INTO IGNORE_PERSON (IGNORE_NO, CONTACT_NAME, CONTACT_PHONE_NUMBER, REG_DATE)"+
                        				"VALUES(?, ?, ?, ?)	",
                        				new Object[] { max_key, CONTACTS_NAME, PHONE_NUMBER, reg_date });
                			}
                    	}
        				db.close();
        				CommonUtil.alertDialog(ctx, true, 
	    						CommonUtil.getRscString(ctx, R.string.history_addignore_dialog_title), 
	    						CommonUtil.getRscString(ctx, R.string.history_addignore_dialog_msg), 
	    						CommonUtil.getRscString(ctx, R.string.history_addignore_dialog_btn), null);
                	} else {
                		Toast.makeText(ctx, CommonUtil.getRscString(ctx, R.string.setting_ignore_add_toast), Toast.LENGTH_LONG).show();
    		    		Intent intent = new Intent(ctx, Activity_Ignore_List.class);
    					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		            startActivity(intent);
    		            
    		            overridePendingTransition(R.anim.left_enter, R.anim.right_exit);
                	}
                }
                
                // 삭제
                if (position == 7) {
        			// On confirm, the recording file whose path is stored in the row is deleted
        			// first, then the record's rows in CALL_HISTORY, CALL_HISTORY_SPLIT and
        			// CALL_HISTORY_MARK_IMPORTANT.
        			cursor.moveToPosition(pos);
        			final String history_no = cursor.getString(cursor.getColumnIndex("HISTORY_NO"));
                	DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which) {
							SQLiteDatabase db = dbHelper.getWritableDatabase();
							// 파일삭제
            				Cursor cursor = db.rawQuery("SELECT FILE_NAME FROM CALL_HISTORY WHERE HISTORY_NO=?", new String[]{ history_no });
                        	if (cursor.moveToFirst()) {
                            	File file = new File(cursor.getString(cursor.getColumnIndex("FILE_NAME")));
                            	if(file.exists()) file.delete();
                        	}
                        	cursor.close();
                        	
                        	// 삭제
							db.execSQL("DELETE FROM CALL_HISTORY WHERE HISTORY_NO=?", new String[]{ history_no });
							db.execSQL("DELETE FROM CALL_HISTORY_SPLIT WHERE CALL_HISTORY_NO=?", new String[]{ history_no });
							db.execSQL("DELETE FROM CALL_HISTORY_MARK_IMPORTANT WHERE HISTORY_NO=?", new String[]{ history_no });
							db.close();
							
		        			getSupportLoaderManager().restartLoader(0, null, Activity_History.this);
						}
					};
					
					CommonUtil.alertDialog(ctx, true, 
						CommonUtil.getRscString(ctx, R.string.history_delete_title), 
						CommonUtil.getRscString(ctx, R.string.history_delete_msg), 
						CommonUtil.getRscString(ctx, R.string.history_delete_btn_1), 
						CommonUtil.getRscString(ctx, R.string.history_delete_btn_2),  
						onClickListener, null);
                }
                
                // 메모
                if (position == 8) {
                	// Opens an editor prefilled with the current memo. Save writes the edited text
                	// and delete stores an empty memo; both reload the list.
                	cursor.moveToPosition(pos);
                	final String history_no = cursor.getString(cursor.getColumnIndex("HISTORY_NO"));
                	String memo = cursor.getString(cursor.getColumnIndex("MEMO"));
                	LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
					RelativeLayout layout  = (RelativeLayout) inflater.inflate(R.layout.activity_history_memo, null);
					final EditText edit_memo = (EditText) layout.findViewById(R.id.edit_memo);
					edit_memo.setText(memo);
					new AlertDialog.Builder(ctx)
						.setTitle("Memo")
						.setView(layout)
						.setPositiveButton(CommonUtil.getRscString(ctx, R.string.history_memo_button_save), 
							new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog, int which) {
									SQLiteDatabase db = dbHelper.getWritableDatabase();
									db.execSQL("UPDATE CALL_HISTORY SET MEMO=? WHERE HISTORY_NO=?", new Object[]{ edit_memo.getText().toString(), history_no });
									db.close();
									getSupportLoaderManager().restartLoader(0, null, Activity_History.this);
		                			dialog.dismiss();
							}})
	                	.setNegativeButton(CommonUtil.getRscString(ctx, R.string.history_memo_button_delete), 
	                		new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog, int which) {
									SQLiteDatabase db = dbHelper.getWritableDatabase();
									db.execSQL("UPDATE CALL_HISTORY SET MEMO='' WHERE HISTORY_NO=?", new String[]{ history_no });
									db.close();
									getSupportLoaderManager().restartLoader(0, null, Activity_History.this);
		                			dialog.dismiss();
							}})
						.create().show();
                }
			}
        };

		// The same listener serves both layouts, since only the item index matters.
		ImageAdapter imageAdapter = new ImageAdapter(ctx, submenu_type);
		if (submenu_type.equals("list")) {
			listview.setAdapter(imageAdapter);
			listview.setOnItemClickListener(listner);
		} else {
			gridview.setAdapter(imageAdapter);
			gridview.setOnItemClickListener(listner);
		}
		
		dialog.show();
	}
	
	/**
	 * Supplies one icon-and-label cell per submenu entry from arrDialogMenu and arrDialogMenuIcon.
	 * The click listener uses only the position, so getItem returns null and every id is 0.
	 */
	public class ImageAdapter extends BaseAdapter {
		private Context mContextl;
		private int size;
		private int pad;
		private String submenu_type;
		
		public ImageAdapter(Context c, String submenu_type) {
			mContextl = c;
			size = CommonUtil.dp2px(c, 75);
			pad = 0;
			this.submenu_type = submenu_type;
		}

		public int getCount() {
			// The label array sets the count, so the icon array needs at least as many entries.
			return arrDialogMenu.length;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			RelativeLayout view;
			TextView txt_menuname;
			ImageView img_thumb;
			
			// Both branches reuse a recycled cell when one is given and inflate the layout
			// matching the submenu type otherwise, then look up the icon and label views inside
			// it.
			if (submenu_type.equals("list")) {
				if (convertView == null) { 
					view = (RelativeLayout) LayoutInflater.from(mContextl).inflate(R.layout.activity_history_menu_list_cell, parent, false);
				} else {
					view = (RelativeLayout) convertView;
				}
				
				img_thumb = (ImageView) view.findViewById(R.id.img_thumb);
				txt_menuname = (TextView) view.findViewById(R.id.txt_menuname);
			} else {
				if (convertView == null) { 
					view = (RelativeLayout) LayoutInflater.from(mContextl).inflate(R.layout.activity_history_menu_grid_cell, parent, false);
					img_thumb = (ImageView) view.findViewById(R.id.img_thumb);
					txt_menuname = (TextView) view.findViewById(R.id.txt_menuname);
				} else {
					view = (RelativeLayout) convertView;
					img_thumb = (ImageView) view.findViewById(R.id.img_thumb);
					txt_menuname = (TextView) view.findViewById(R.id.txt_menuname);
				}
			}
			
			final String menu_name = arrDialogMenu[position];
			// Icon and label come from the same index, keeping the two arrays in step.
			img_thumb.setImageResource(arrDialogMenuIcon[position]);
			txt_menuname.setText(menu_name);
			
			view.setGravity(Gravity.TOP);
			return view;
		}
	}
	
	/**
	 * Shares one recording with ACTION_SEND: the file as a stream, and the parties' call type,
	 * name and number as the subject and body text.
	 */
	public void sendHistory(int pos) {
		Cursor cursor = adapter.getCursor();
		cursor.moveToPosition(pos);
		
		String CALL_TYPE = cursor.getString(cursor.getColumnIndex("CALL_TYPE"));
		String PHONE_NUMBER = cursor.getString(cursor.getColumnIndex("PHONE_NUMBER"));
		String CONTACTS_NAME = cursor.getString(cursor.getColumnIndex("CONTACTS_NAME"));
		String FILE_NAME = cursor.getString(cursor.getColumnIndex("FILE_NAME"));
		String file_ext = FILE_NAME.substring(FILE_NAME.lastIndexOf(".") + 1, FILE_NAME.length());
		File file = new File(FILE_NAME);
		
		// sd카드 체크
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Toast.makeText(ctx, CommonUtil.getRscString(ctx, R.string.sdmemory_notfound_dialog_msg_share), Toast.LENGTH_LONG).show();
		}
		
		String send_text = "";
		int min_length;
		// A single call gives "type name number", or "type number" without a name. A multi-party
		// record gives one indented line per party, up to the shortest list.
		if (CALL_TYPE.indexOf("\n") == -1) {
			if (!StringUtils.isEmpty(CONTACTS_NAME)) send_text =  CommonUtil.getCallType(ctx, CALL_TYPE)+" "+CONTACTS_NAME+" "+PhoneNumberUtils.formatNumber(PHONE_NUMBER);
			else send_text =  CommonUtil.getCallType(ctx, CALL_TYPE)+" "+PhoneNumberUtils.formatNumber(PHONE_NUMBER);
		} else {
			min_length = Math.min(CALL_TYPE.split("\n", -1).length, Math.min(CONTACTS_NAME.split("\n", -1).length, PHONE_NUMBER.split("\n", -1).length));
			for (int i=0; i<min_length; i++) {
				if (i != 0) send_text += "\n";
				send_text += "  "+CommonUtil.getCallType(ctx, CALL_TYPE.split("\n", -1)[i]) + " " + CONTACTS_NAME.split("\n", -1)[i] + " " + PHONE_NUMBER.split("\n", -1)[i];
			}
		}
		
		// Uri.fromFile builds a file: URI from the stored path for the receiving app.
		Uri uri = Uri.fromFile(file);
		Intent it = new Intent(Intent.ACTION_SEND);
		it.putExtra(Intent.EXTRA_STREAM, uri);
		it.putExtra(Intent.EXTRA_SUBJECT, "[Automatic Call Recorder] '"+send_text+"'");
		// 전화번호, 이름
		it.putExtra(Intent.EXTRA_TEXT, send_text);
		
		// 3gp, mp3 and amr get an audio/ type and mp4 a video/ type; any other extension leaves
		// the type unset.
		if (file_ext.equals("3gp")) it.setType("audio/"+file_ext);
		else if (file_ext.equals("mp4")) it.setType("video/"+file_ext);
		else if (file_ext.equals("mp3")) it.setType("audio/"+file_ext);
		else if (file_ext.equals("amr")) it.setType("audio/"+file_ext);
		
		startActivity(Intent.createChooser(it, CommonUtil.getRscString(ctx, R.string.history_send_choose_program)));
	}
	
	/**
	 * Shares all selected recordings in one intent. It loads the selected rows in the list's sort
	 * order and keeps only files that exist, building a text block per record, and sends them only
	 * if they all have the same extension.
	 */
	public void sendHistoryMultiple() {
		List<String> list = getSelectedItem();
		if (list.size() != 0) {
			String strWhere = ""; 
	        // Builds a quoted IN list from the selected ids, for example ids 3 and 7 give
	        // "'3','7'".
	        for (int i=0; i<list.size(); i++) {
	        	if (!strWhere.equals("")) strWhere += ",";
	        	strWhere += "'"+list.get(i)+"'";
	        }
	        
	        String send_text = "";
	        int min_length;
	        ArrayList<Uri> list_file = new ArrayList<Uri>();
	        Cursor cursor = dbHelper.getReadableDatabase().rawQuery("SELECT A.FILE_NAME, A.CALL_TYPE, A.PHONE_NUMBER, A.CONTACTS_NAME FROM CALL_HISTORY A WHERE A.HISTORY_NO IN ("+strWhere+") "+sort, null);
			cursor.moveToFirst();
	        while (!cursor.isAfterLast()) {
	        	String CALL_TYPE = cursor.getString(cursor.getColumnIndex("CALL_TYPE"));
	        	String PHONE_NUMBER = cursor.getString(cursor.getColumnIndex("PHONE_NUMBER"));
	        	String CONTACTS_NAME = cursor.getString(cursor.getColumnIndex("CONTACTS_NAME"));
	        	String file_path = cursor.getString(cursor.getColumnIndex("FILE_NAME"));
	        	File file = new File(file_path);
				// Rows whose file is missing add neither text nor an attachment; the records that
				// remain are separated by a blank line.
				if (file.exists()) {	
					if (CALL_TYPE.indexOf("\n") == -1) {
						if (!send_text.equals("")) send_text += "\n\n";
						if (!StringUtils.isEmpty(CONTACTS_NAME)) send_text += CommonUtil.getCallType(ctx, CALL_TYPE)+" "+CONTACTS_NAME+" "+PhoneNumberUtils.formatNumber(PHONE_NUMBER);
						else send_text += CommonUtil.getCallType(ctx, CALL_TYPE)+" "+PhoneNumberUtils.formatNumber(PHONE_NUMBER);
					} else {
						if (!send_text.equals("")) send_text += "\n\n";
						min_length = Math.min(CALL_TYPE.split("\n", -1).length, Math.min(CONTACTS_NAME.split("\n", -1).length, PHONE_NUMBER.split("\n", -1).length));
						for (int i=0; i<min_length; i++) {
							if (i != 0) send_text += "\n";
							send_text += CommonUtil.getCallType(ctx, CALL_TYPE.split("\n", -1)[i])+ " " + CONTACTS_NAME.split("\n", -1)[i] + " " + PHONE_NUMBER.split("\n", -1)[i];
						}
					}
					
					Uri uri = Uri.fromFile(file);
					list_file.add(uri);
				}
				cursor.moveToNext();
	        } cursor.close();
	        
	        // If none of the selected files exist, an alert is shown and nothing is sent.
	        if(list_file.size() == 0) {
	        	CommonUtil.alertDialog(ctx, true, CommonUtil.getRscString(ctx, R.string.history_send_file_empty_1),
	        			CommonUtil.getRscString(ctx, R.string.history_send_file_empty_2), 
	   					 CommonUtil.getRscString(ctx, R.string.history_send_file_empty_3), null);
	    		return;
	        }
	        
	        // 확장자 모두 같은지 체크
	        String default_ext = list_file.get(0).getPath().substring(
	        		list_file.get(0).getPath().lastIndexOf(".") + 1, 
	        		list_file.get(0).getPath().length());
		    // Each attachment's extension is compared with the first one's; "a.3gp" with "b.mp3"
		    // sets isContain and ends in the same-extension toast instead of a share.
		    boolean isContain = false;
		    for (int i=0; i<list_file.size(); i++) {
		    	if (!default_ext.equals(list_file.get(i).getPath().substring(
		        			list_file.get(i).getPath().lastIndexOf(".") + 1, 
		        			list_file.get(i).getPath().length()))) {
		    		isContain = true;
		    		break;
		    	}
		    }

		    // 모든 확장자가 같으면
		    if (!isContain) {
				// ACTION_SEND_MULTIPLE carries the URI list as a parcelable ArrayList extra.
				Intent it = new Intent(Intent.ACTION_SEND_MULTIPLE);
				it.putParcelableArrayListExtra(Intent.EXTRA_STREAM, list_file);
				it.putExtra(Intent.EXTRA_SUBJECT, "[Automatic Call Recorder] " );
				// 전화번호, 이름
				it.putExtra(Intent.EXTRA_TEXT, send_text);
				
				if (default_ext.equals("3gp")) it.setType("audio/"+default_ext);
				else if (default_ext.equals("mp4")) it.setType("video/"+default_ext);
				else if (default_ext.equals("mp3")) it.setType("audio/"+default_ext);
				else if (default_ext.equals("amr")) it.setType("audio/"+default_ext);
		
				startActivity(Intent.createChooser(it, CommonUtil.getRscString(ctx, R.string.history_send_choose_program)));
		    } else {
		    	Toast.makeText(ctx, CommonUtil.getRscString(ctx, R.string.history_send_toast_msg_same_ext), Toast.LENGTH_SHORT).show();
		    }
		} else {
			String dialog_name = CommonUtil.getRscString(ctx, R.string.history_btn_2);
			CommonUtil.alertDialog(ctx, true, dialog_name, CommonUtil.getRscString(ctx, R.string.history_no_selected_file), 
					CommonUtil.getRscString(ctx, R.string.history_no_selected_file_btn_ok), null);
		}
	}
	
	/**
	 * Plays the recording at cursor position pos. Files under /data/, or a saved "my_player"
	 * choice, open the in-app player. A saved "default_player" choice opens a generic audio
	 * viewer, and otherwise a dialog asks which player to use. Every path that plays first marks
	 * the record as listened.
	 */
	public void playHistory(int pos) {
		Cursor c = adapter.getCursor();
		c.moveToPosition(pos);
		final File audioFile = new File(c.getString(c.getColumnIndex("FILE_NAME")));
		if (audioFile.exists()) {
        	Intent i;
        	final String history_no = c.getString(c.getColumnIndex("HISTORY_NO"));
        	String file_name = c.getString(c.getColumnIndex("FILE_NAME"));
        	
        	// 내부 저장소 파일이거나 내 재생기로 설정된 경우 내 재생기로 재생
        	if (file_name.toLowerCase().startsWith("/data/") || sharedPref.getString("selected_player", "").equals("my_player")) {
        		SQLiteDatabase db = dbHelper.getWritableDatabase();
        		// LISTEN_YN is set and LISTEN_COUNT incremented before launch, and the reload
        		// refreshes the row's shaded background and listened icon.
        		db.execSQL("UPDATE CALL_HISTORY SET LISTEN_YN='Y', LISTEN_COUNT=LISTEN_COUNT+1 WHERE HISTORY_NO=?", new String[]{ history_no });
        		db.close();
        		getSupportLoaderManager().restartLoader(0, null, Activity_History.this);
        		
        		i = new Intent(ctx, Activity_History_Player.class);
        		// The player gets the record number and the current list query string.
        		i.putExtra("history_no", c.getString(c.getColumnIndex("HISTORY_NO")));
    			i.putExtra("sql", sql);
        		startActivity(i);
        	}
        	// 기본 플레이어로 설정된 경우 기본 플레이어로 재생
        	else if (sharedPref.getString("selected_player", "").equals("default_player")) {
        		SQLiteDatabase db = dbHelper.getWritableDatabase();
        		db.execSQL("UPDATE CALL_HISTORY SET LISTEN_YN='Y', LISTEN_COUNT=LISTEN_COUNT+1 WHERE HISTORY_NO=?", new String[]{ history_no });
        		db.close();
        		getSupportLoaderManager().restartLoader(0, null, Activity_History.this);
            	
        		Intent intent = new Intent();
                intent.setAction(android.content.Intent.ACTION_VIEW);
                Uri uriFromAudioFile = Uri.fromFile(audioFile);
        		intent.setDataAndType(uriFromAudioFile, "audio/*");
        		startActivity(intent);
        	} 
        	// 선택 내 재생기, 기본 플레이어
        	else {
        		final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        		LinearLayout layout  = (LinearLayout) inflater.inflate(R.layout.activity_history_player_choice_dialog, null);
        		final RadioGroup rd = (RadioGroup) layout.findViewById(R.id.radiogroup1);
        		final CheckBox check_always = (CheckBox) layout.findViewById(R.id.check_always);
        		
        		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
        			layout.setBackgroundColor(Color.WHITE);
        			((RadioButton) layout.findViewById(R.id.radio_myplayer)).setTextColor(Color.BLACK);
        			((RadioButton) layout.findViewById(R.id.radio_defaultplayer)).setTextColor(Color.BLACK);
        			((CheckBox) layout.findViewById(R.id.check_always)).setTextColor(Color.BLACK);
				}
        		
        		View view_line1 = layout.findViewById(R.id.view_line1);
        		View view_line2 = layout.findViewById(R.id.view_line2);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					if (sharedPref.getInt("pref_app_theme", 1) == 0) {
						view_line1.setBackgroundColor(Color.parseColor("#484848"));
						view_line2.setBackgroundColor(Color.parseColor("#484848"));
					} else {
						view_line1.setBackgroundColor(Color.parseColor("#e1e1e1"));
						view_line2.setBackgroundColor(Color.parseColor("#e1e1e1"));
					}
				}
				
				new AlertDialog.Builder(ctx)
					.setTitle(CommonUtil.getRscString(ctx, R.string.history_choice_player_title))
					.setView(layout)
					.setPositiveButton(CommonUtil.getRscString(ctx, R.string.history_choice_player_btn_play), 
							new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog, int which) {
									
									// The choice is saved only when "always" is ticked and a radio
									// button is selected, so later plays skip this dialog.
									if (check_always.isChecked()) {
										SharedPreferences.Editor edit = sharedPref.edit();
				                		if (rd.getCheckedRadioButtonId() == R.id.radio_myplayer) {
											edit.putString("selected_player", "my_player");
										} else if (rd.getCheckedRadioButtonId() == R.id.radio_defaultplayer)  {
											edit.putString("selected_player", "default_player");
										}
										edit.commit();	
									}
									
									// With no player selected, an alert asks the user to choose
									// and nothing plays.
									if (rd.getCheckedRadioButtonId() != R.id.radio_myplayer && 
											rd.getCheckedRadioButtonId() != R.id.radio_defaultplayer) 
									{
										CommonUtil.alertDialog(ctx, true, 
												CommonUtil.getRscString(ctx, R.string.history_listen_file_select_player_title), 
												CommonUtil.getRscString(ctx, R.string.history_listen_file_select_player_msg), 
												CommonUtil.getRscString(ctx, R.string.history_listen_file_select_player_btn), null);
									} else if (rd.getCheckedRadioButtonId() == R.id.radio_myplayer) {
										SQLiteDatabase db = dbHelper.getWritableDatabase();
										db.execSQL("UPDATE CALL_HISTORY SET LISTEN_YN='Y', LISTEN_COUNT=LISTEN_COUNT+1 WHERE HISTORY_NO=?", new String[]{ history_no });
										db.close();
										getSupportLoaderManager().restartLoader(0, null, Activity_History.this);
										
				                		Intent i = new Intent(ctx, Activity_History_Player.class);
				                		i.putExtra("history_no", history_no);
				            			i.putExtra("sql", sql);
				                		startActivity(i);
									} else if (rd.getCheckedRadioButtonId() == R.id.radio_defaultplayer) {
										SQLiteDatabase db = dbHelper.getWritableDatabase();
										db.execSQL("UPDATE CALL_HISTORY SET LISTEN_YN='Y', LISTEN_COUNT=LISTEN_COUNT+1 WHERE HISTORY_NO=?", new String[]{ history_no });
										db.close();
										getSupportLoaderManager().restartLoader(0, null, Activity_History.this);
										
										Intent intent = new Intent();
						                intent.setAction(android.content.Intent.ACTION_VIEW);
						                Uri uriFromAudioFile = Uri.fromFile(audioFile);
										intent.setDataAndType(uriFromAudioFile, "audio/*");
										startActivity(intent);
									}
								}})
					.setNegativeButton(CommonUtil.getRscString(ctx, R.string.history_choice_player_btn_cancel) , null)
					.create().show();
        	}
		} else {
			// A recording whose file is gone shows the file-not-found alert.
			CommonUtil.alertDialog(ctx, true, CommonUtil.getRscString(ctx, R.string.history_listen_file_empty_1), 
					CommonUtil.getRscString(ctx, R.string.history_listen_file_empty_2), 
					 CommonUtil.getRscString(ctx, R.string.history_listen_file_empty_3), null);
		}
	}
	
	/**
	 * Rebuilds where, sql and sort from the mode, folder, search text, spinner and search_order
	 * fields. Single quotes are doubled so input stays inside the SQL literals. The search "o'k-1"
	 * becomes "o''k1" for the number and name checks, where hyphens are removed, and "o''k-1" for
	 * the memo check.
	 */
	public void generateQuery() {
		where = "";
		String important_yn = StringUtils.replace(S_IMPORTANT_YN, "'", "''");
		if (S_IMPORTANT_YN.equals("Y")) {
			where += "	AND A.IMPORTANT_FOLDER_NO='"+StringUtils.replace(S_IMPORTANT_FOLDER_NO, "'", "''")+"'	";
		}
		
		if (edit_search_text.getText() != null && !StringUtils.isEmpty(edit_search_text.getText()+"")) {
			where += "	AND (A.PHONE_NUMBER LIKE '%"+edit_search_text.getText().toString().replaceAll("-", "").replaceAll("'", "''")+"%' OR A.CONTACTS_NAME LIKE '%"+edit_search_text.getText().toString().replaceAll("-", "").replaceAll("'", "''")+"%' OR A.MEMO LIKE '%"+edit_search_text.getText().toString().replaceAll("'", "''")+"%')	";
		}
			
		// Spinner index 0 adds no type filter, 1 keeps outgoing calls, 2 incoming calls including
		// INCOMING_INHERIT, and 3 starred rows.
		if (spin_search.getSelectedItemPosition() == 1) where += "	AND A.CALL_TYPE LIKE 'OUTGOING%'	";
		else if (spin_search.getSelectedItemPosition() == 2) where += "	AND (A.CALL_TYPE LIKE 'INCOMING%' OR A.CALL_TYPE LIKE 'INCOMING_INHERIT%')	";
		else if (spin_search.getSelectedItemPosition() == 3) where += "	AND A.STAR_YN='Y'	";
		
		// The record number is aliased to _id because the cursor adapter requires that column.
		sql  = "		SELECT A.HISTORY_NO as _id,	";
	    // ISFIRSTDAY is "Y" for the row whose REG_DATE equals its day's latest time, and bindView
	    // draws the day header only there. search_order is added as a constant column for the same
	    // check.
	    sql += "		CASE WHEN A.REG_DATE=B.MAX_REG_DATE THEN 'Y' ELSE 'N' END ISFIRSTDAY, '"+search_order+"' SEARCH_ORDER,  	";
	    sql += "		B.DAILY_CNT DAILY_CNT,  	";
	    sql += "		C.CALL_CNT,  	";
	    sql += "		A.* 	";
	    sql += "	FROM CALL_HISTORY A 		";
	    sql += "	LEFT OUTER JOIN	";
	    // Subquery B groups the filtered rows by the first 10 characters of REG_DATE (the
	    // yyyy.MM.dd part), giving each day's count and latest time.
	    sql += "	(	";
	    sql += "		SELECT 	";
	    sql += "			MAX(A.REG_DATE) MAX_REG_DATE,	";
	    sql += "			COUNT(*) DAILY_CNT,	";
	    sql += "			SUBSTR(A.REG_DATE, 1, 10) REG_DATE	";
	    sql += "		FROM CALL_HISTORY A	";
	    sql += "		WHERE A.IMPORTANT_YN='"+important_yn+"'	";
	    sql += "		"+where+"	";
	    sql += "		GROUP BY SUBSTR(A.REG_DATE, 1, 10)	";
	    sql += "	) B	";
	    sql += "	ON SUBSTR(A.REG_DATE, 1, 10)=B.REG_DATE	";
	    // The inner join keeps only records with a CALL_SEQ=1 row in CALL_HISTORY_SPLIT, and that
	    // row's number links to C.
	    sql += "	INNER JOIN CALL_HISTORY_SPLIT D	";
	    sql += "	ON A.HISTORY_NO=D.CALL_HISTORY_NO AND D.CALL_SEQ=1	";
	    sql += "	LEFT OUTER JOIN	";
	    // Subquery C counts split rows per phone number across the whole table, ignoring filters.
	    // This count becomes CALL_CNT on each row's chat button.
	    sql += "	(	";
	    sql += "		SELECT 	";
	    sql += "			PHONE_NUMBER, COUNT(*) CALL_CNT 	";
	    sql += "		FROM 	";
	    sql += "		CALL_HISTORY_SPLIT	";
	    sql += "		GROUP BY PHONE_NUMBER	";
	    sql += "	) C	";
	    sql += "	ON D.PHONE_NUMBER=C.PHONE_NUMBER	";
	    // The outer filter repeats B's filter so the day counts and the rows shown agree.
	    sql += "	WHERE A.IMPORTANT_YN='"+important_yn+"'	";
	    sql += "		"+where+"	";
		
	    // A search_order outside 0 to 2 keeps the previous sort clause.
	    if (search_order == 0) sort = "	ORDER BY A.REG_DATE DESC	";
		else if (search_order == 1) sort = "	ORDER BY A.CONTACTS_NAME	";
		else if (search_order == 2) sort = "	ORDER BY A.CALL_LENGTH DESC	";
        sql += "	"+sort+"	";
	}
	
	
	///////////////////////////////////////////////////////////////////////////////////////////////////
    // onClick(Button)
    ///////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onClick(View v) {
		// All three buttons act on the checked ids. With none checked, an alert titled with the
		// pressed button's label is shown instead.
		final List<String> list = getSelectedItem();
		if (list.size() == 0) {
			String dialog_name = "";
			if (v.getId() == R.id.btn_important) {
				if (S_IMPORTANT_YN.equals("Y")) dialog_name = CommonUtil.getRscString(ctx, R.string.history_btn_1_2);
				else if (S_IMPORTANT_YN.equals("N")) dialog_name = CommonUtil.getRscString(ctx, R.string.history_btn_1_1);
			} else if (v.getId() == R.id.btn_send) {
				dialog_name = CommonUtil.getRscString(ctx, R.string.history_btn_2);
			} else if (v.getId() == R.id.btn_del) {
				dialog_name = CommonUtil.getRscString(ctx, R.string.history_btn_3);
			}
			
			CommonUtil.alertDialog(ctx, true, dialog_name, CommonUtil.getRscString(ctx, R.string.history_no_selected_file), 
					CommonUtil.getRscString(ctx, R.string.history_no_selected_file_btn_ok), null);
			
		} else {
			// 중요파일
			if (v.getId() == R.id.btn_important) {
				// On confirm, the selected ids are joined into an IN list and removed from the
				// selection map, then the list is moved into a chosen folder (normal mode) or back
				// out of the folders (folder mode).
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						String strWhereTemp = "";
				        for (int i=0; i<list.size(); i++) {
				        	if (!strWhereTemp.equals("")) strWhereTemp += ",";
				        	strWhereTemp += "'"+list.get(i)+"'";
				        	
				        	adapter.map_selectedHistory.remove(list.get(i));
				        }
				        final String strWhere = strWhereTemp;
						
						if (S_IMPORTANT_YN.equals("N")) {
							final List<Map<String, String>> list_folder = new ArrayList<Map<String, String>>();
	    	        		SQLiteDatabase db = dbHelper.getReadableDatabase();
	                        Cursor cursor_folder = db.rawQuery("SELECT IMPORTANT_FOLDER_NO, IMPORTANT_FOLDER_NAME FROM IMPORTANT_FOLDER ORDER BY SEQ ASC", null);
	                        cursor_folder.moveToFirst();
	                        while (!cursor_folder.isAfterLast()) {
	                        	Map<String, String> map = new HashMap<String, String>();
	                        	for (int i = 0; i < cursor_folder.getColumnCount(); i++) {
	                    			map.put(cursor_folder.getColumnName(i), cursor_folder.getString(i));
	                    		}
	                    		list_folder.add(map);
	                    		cursor_folder.moveToNext();
	                        }
	                        cursor_folder.close();
	                        db.close();
	                        if (list_folder.size() > 0) {
	                        	String[] arrListFolder = new String[list_folder.size()];
	                        	for (int i=0; i<list_folder.size(); i++) {
	                        		arrListFolder[i] = list_folder.get(i).get("IMPORTANT_FOLDER_NAME");
	                        	}
	    	                    // The folder is applied to every record in the IN list as soon as
	    	                    // one is picked.
	    	                    AlertDialog adb = new AlertDialog.Builder(ctx)
	    	                        .setTitle(CommonUtil.getRscString(ctx, R.string.history_importantfile_confirm_3_title))
	    	                        .setSingleChoiceItems(arrListFolder, -1, new DialogInterface.OnClickListener(){
										public void onClick(DialogInterface dialog, int which) {
				    	                    Map<String, String> map = list_folder.get(which);
				    	        	        	SQLiteDatabase db = dbHelper.getWritableDatabase();
				    	        	        	db.execSQL(
				    	        	        		"UPDATE CALL_HISTORY SET IMPORTANT_YN='Y', IMPORTANT_FOLDER_NO='"+map.get("IMPORTANT_FOLDER_NO")+"' WHERE HISTORY_NO IN("+strWhere+")");
				    	        	        	db.close();
				    	        	        	dialog.dismiss();
				    	        				getSupportLoaderManager().restartLoader(0, null, Activity_History.this);
										}})
									.setNegativeButton(CommonUtil.getRscString(ctx, R.string.history_importantfile_confirm_3_btn_cencel) , null)
	    	                    .create();
	    	                    adb.show();
	    	                    // The update runs from the folder dialog's handler, so this
	    	                    // handler ends here once that dialog is shown.
	    	                    return;
	                        } else {
	                        	CommonUtil.alertDialog(ctx, true, 
	            						CommonUtil.getRscString(ctx, R.string.history_importantfile_confirm_4_title), 
	            						CommonUtil.getRscString(ctx, R.string.history_importantfile_confirm_4_msg), 
	            						CommonUtil.getRscString(ctx, R.string.history_importantfile_confirm_4_btn_1), null);
	                        }
						} else {
							SQLiteDatabase db = dbHelper.getWritableDatabase();
							db.execSQL("UPDATE CALL_HISTORY SET IMPORTANT_YN='N', IMPORTANT_FOLDER_NO='' WHERE HISTORY_NO IN("+strWhere+")");
							db.close();
							getSupportLoaderManager().restartLoader(0, null, Activity_History.this);
						}
					}
				};
				
				// The confirmation text differs between adding to and removing from important
				// folders.
				if (S_IMPORTANT_YN.equals("N")) {
					CommonUtil.alertDialog(ctx, true, 
						CommonUtil.getRscString(ctx, R.string.history_importantfile_confirm_1_title), 
						CommonUtil.getRscString(ctx, R.string.history_importantfile_confirm_1_msg), 
						CommonUtil.getRscString(ctx, R.string.history_importantfile_confirm_1_btn_1), 
						CommonUtil.getRscString(ctx, R.string.history_importantfile_confirm_1_btn_2),
						onClickListener, null);
				} else if (S_IMPORTANT_YN.equals("Y")) {
					CommonUtil.alertDialog(ctx, true, 
						CommonUtil.getRscString(ctx, R.string.history_importantfile_confirm_2_title), 
						CommonUtil.getRscString(ctx, R.string.history_importantfile_confirm_2_msg), 
						CommonUtil.getRscString(ctx, R.string.history_importantfile_confirm_2_btn_1), 
						CommonUtil.getRscString(ctx, R.string.history_importantfile_confirm_2_btn_2),  
						onClickListener, null);
				}
			}
			
			// 전송
			else if (v.getId() == R.id.btn_send) {
				// After confirmation, sendHistoryMultiple gathers and shares the selected files.
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						sendHistoryMultiple();
					}
				};
				
				String dialog_msg = CommonUtil.getRscString(ctx, R.string.history_send_msg);
				
				CommonUtil.alertDialog(ctx, true, 
					CommonUtil.getRscString(ctx, R.string.history_send_title), 
					dialog_msg, 
					CommonUtil.getRscString(ctx, R.string.history_send_btn_1), 
					CommonUtil.getRscString(ctx, R.string.history_send_btn_2),  
					onClickListener, null);
			}
			
			// 삭제
			else if (v.getId() == R.id.btn_del) {
				// For each selected id, the recording file is deleted and the id leaves the
				// selection. The rows are then deleted from the three tables with one IN list
				// before the list reloads.
				final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						String strWhere = "";
						for (int i=0; i<list.size(); i++) {
							// 파일삭제
							Cursor cursor = dbHelper.getReadableDatabase().rawQuery("SELECT FILE_NAME FROM CALL_HISTORY WHERE HISTORY_NO=?", new String[]{ list.get(i) });
	                    	if (cursor.moveToFirst()) {
	                        	File file = new File(cursor.getString(cursor.getColumnIndex("FILE_NAME")));
	                        	if(file.exists()) file.delete();
	                    	}
	                    	cursor.close();
	                    	
	                    	// 화면 리스트에서 선택 제거
	                    	adapter.map_selectedHistory.remove(list.get(i));
				        	
				        	if (!strWhere.equals("")) strWhere += ",";
				        	strWhere += "'"+list.get(i)+"'";
				        	
				        }
				        
				        // 삭제
				        SQLiteDatabase db = dbHelper.getWritableDatabase();
				        db.execSQL("DELETE FROM CALL_HISTORY WHERE HISTORY_NO IN("+strWhere+") ");
    					db.execSQL("DELETE FROM CALL_HISTORY_SPLIT WHERE CALL_HISTORY_NO IN("+strWhere+") ");
    					db.execSQL("DELETE FROM CALL_HISTORY_MARK_IMPORTANT WHERE HISTORY_NO IN("+strWhere+") ");
        				db.close();
        				getSupportLoaderManager().restartLoader(0, null, Activity_History.this);
					}
				};
				
				CommonUtil.alertDialog(ctx, true, 
					CommonUtil.getRscString(ctx, R.string.history_delete_title), 
					CommonUtil.getRscString(ctx, R.string.history_delete_msg), 
					CommonUtil.getRscString(ctx, R.string.history_delete_btn_1), 
					CommonUtil.getRscString(ctx, R.string.history_delete_btn_2),  
					onClickListener, null);
			}
		}
	}
	
	/**
	 * Returns the ids whose stored value is true. Unchecking stores false rather than removing the
	 * key, so false entries are skipped here. The order follows HashMap iteration, not the list.
	 */
	public List<String> getSelectedItem() {
		List<String> list_res = new ArrayList<String>();
		Map<String, Boolean> map = adapter.map_selectedHistory;
		Iterator<String> iter = map.keySet().iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			if (map.get(key)) list_res.add(key);
		}
		return list_res;
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        
        System.out.println("onResume");
        
        // Reloading on resume shows changes made on other screens, such as listen counts, memos or
        // deleted records.
        getSupportLoaderManager().restartLoader(0, null, this);
        // Lets CommonUtil react to a language change, with the main activity class passed along.
        CommonUtil.activity_language_change(ctx, Activity_Main_V2.class);
    }

	
	@Override
	protected void onPause() {
        super.onPause();
        
        // The keyboard is hidden only while the search field has focus; failures are logged.
        if(edit_search_text.isFocused()) {
	        try {
	    		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(edit_search_text.getWindowToken(), 0);
			} catch(Exception e) {
				Log.i("TAG", ">hiddenKeyboard error : "+e.toString());
			}
        }

		System.out.println("onPause");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Start and stop are reported to analytics so screen sessions are tracked.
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
		// Closes the handle opened in onCreate, then the helper itself.
		if (db != null) {
			db.close();
			db= null;
		}
		
		if (dbHelper != null) {
			dbHelper.close();
		}
	}
	
	
	///////////////////////////////////////////////////////////////////////////////////////////////////
    // CursorLoader
    ///////////////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The loader id and arguments are ignored; the query comes from the static sql field.
		return new CursorLoader(ctx, dbHelper);
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Logs the time since the loader started its query.
		System.out.println("쿼리타임-데이터="+(System.currentTimeMillis()-start_time));
		
		int sum_call_length = 0;
		
		// When the first load, or any later one before the toast was shown, returns no rows, a
		// mode-specific hint toast appears once.
		if (!isShowEmftyHistoryToast && cursor.getCount() == 0) {
			if (S_IMPORTANT_YN.equals("N")) 
				Toast.makeText(ctx, CommonUtil.getRscString(ctx, R.string.history_init_msg_1), Toast.LENGTH_LONG).show();
			else
				Toast.makeText(ctx, CommonUtil.getRscString(ctx, R.string.history_init_msg_2), Toast.LENGTH_LONG).show();
			isShowEmftyHistoryToast = true;
		}
		
		// 전체 콜 길이
		DBHelper dbHelper = new DBHelper(ctx);
    	SQLiteDatabase db = dbHelper.getReadableDatabase();
		// The total length uses the list's IMPORTANT_YN filter and its where conditions, which hold
		// the folder, search and call-type filters.
		Cursor cursor_summary = db.rawQuery("SELECT IFNULL(SUM(CALL_LENGTH), 0) SUM_CALL_LENGTH FROM CALL_HISTORY A WHERE A.IMPORTANT_YN=? "+where, new String[] {S_IMPORTANT_YN});
		cursor_summary.moveToFirst();
		db.close();
		dbHelper.close();
    	while (!cursor_summary.isAfterLast()) {
    		sum_call_length = cursor_summary.getInt(cursor_summary.getColumnIndex("SUM_CALL_LENGTH"));
    		break;
    	}
    	cursor_summary.close();
		db.close();
    	// The total seconds split into hours, minutes and seconds: 3725 gives 1, 2 and 5, shown as
    	// "1hour 2min"; 125 gives "2min 5sec". Seconds are dropped when hours are present.
    	int hour = sum_call_length/3600;
   	    int min = (sum_call_length%3600)/60;
   	    int sec = (sum_call_length%3600)%60;
   	    
   	 	String call_length;
		if (hour>0) call_length = hour+"hour "+min+"min";
   	 	else if (min>0) call_length = min+"min "+sec+"sec";
   	 	else call_length = sec+"sec";
   	 	
   	 	// The summary template's #s1, #s2 and #s3 markers take the row count, the total length and
   	 	// the formatted free memory.
   	 	String history_summary  = CommonUtil.getRscString(ctx, R.string.history_summary)
				.replaceAll("#s1", cursor.getCount()+"")
				.replaceAll("#s2", call_length+"")
				.replaceAll("#s3", CommonUtil.FormatSize(CommonUtil.getAvailableMemorySize(ctx))+"");
		
		TextView txt_history_summary = (TextView)findViewById(R.id.txt_history_summary);
		txt_history_summary.setText(history_summary);
		txt_history_summary.setSelected(true);
		
		System.out.println("쿼리타임-요약정보="+(System.currentTimeMillis()-start_time));
		// The cursor is swapped in last, after the summary is built, so the list and header
		// refresh together.
		adapter.swapCursor(cursor);
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's cursor before the loader releases it.
		adapter.swapCursor(null);
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////////
    // CursorAdapter
    ///////////////////////////////////////////////////////////////////////////////////////////////////
	
	class CursorAdapter extends android.support.v4.widget.CursorAdapter {
		/**
		 * Renders each history row and owns the selection state. The adapter keeps its own context
		 * and preferences fields, separate from the activity's fields of the same names.
		 */
		Context ctx = null;
		SharedPreferences sharedPref = null;
		/**
		 * Maps each row's _id string to its checkbox state. The activity reads it through
		 * getSelectedItem and clears it when filters or order change.
		 */
		public Map<String, Boolean> map_selectedHistory;
		
		public CursorAdapter(Context context, Cursor c) {
			// Flag 0 turns off automatic requery, since the loader delivers new cursors.
			super(context, c, 0);
			this.ctx = context;
			sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
			map_selectedHistory = new HashMap<String, Boolean>();
		}
		
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = LayoutInflater.from(context).inflate(R.layout.activity_history_cell, parent, false);
			return view;
		}
		
		@Override
		public void bindView(View view, Context context, final Cursor cursor) {
			// A closed or missing cursor leaves the recycled view as it is.
			if (cursor == null || cursor.isClosed()) {
				return;
			}
			
			// 선택
			final String history_id = cursor.getString(cursor.getColumnIndex("_id"));
			CheckBox chk_select = (CheckBox) view.findViewById(R.id.chk_select);
			// The listener is attached before the checkbox state is restored, so restoring a
			// changed state also writes it to the map and updates the bar. Each change records the
			// state, then slides the bar out when nothing is selected or in when the first row is
			// selected.
			chk_select.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
					map_selectedHistory.put(history_id, isChecked);
					
					final LinearLayout layout_buttonbar = (LinearLayout) findViewById(R.id.layout_buttonbar);
					
					if (getSelectedItem().size() == 0) {
						if (layout_buttonbar.getVisibility() == View.VISIBLE) {
							Animation animation = new TranslateAnimation(0, 0, 0, layout_buttonbar.getHeight());
							animation.setDuration(500);
							animation.setAnimationListener(new Animation.AnimationListener() {
								@Override
								public void onAnimationStart(Animation animation) {
									layout_buttonbar.setVisibility(View.GONE);
								}
								@Override
								public void onAnimationRepeat(Animation animation) {
								} 
								@Override
								public void onAnimationEnd(Animation animation) {
								}});
							animation.setInterpolator(new OvershootInterpolator());
							layout_buttonbar.setAnimation(animation);
							layout_buttonbar.startAnimation(animation);
						}
					} 
					else {
						if (layout_buttonbar.getVisibility() == View.GONE) {
							// The bar starts one bar-height below its place and slides up; it
							// becomes visible as the animation starts.
							Animation animation = new TranslateAnimation(0, 0, layout_buttonbar.getHeight(), 0);
							animation.setDuration(500);
							animation.setAnimationListener(new Animation.AnimationListener() {
								@Override
								public void onAnimationStart(Animation animation) {
									layout_buttonbar.setVisibility(View.VISIBLE);
								}
								@Override
								public void onAnimationRepeat(Animation animation) {
								} 
								@Override
								public void onAnimationEnd(Animation animation) {
								}});
							animation.setInterpolator(new OvershootInterpolator());
							layout_buttonbar.setAnimation(animation);
							layout_buttonbar.startAnimation(animation);
						}
					}
				}
			});
			// Rows never touched show unchecked.
			if (map_selectedHistory.containsKey(history_id)) {
				chk_select.setChecked(map_selectedHistory.get(history_id));
			} else {
				chk_select.setChecked(false);
			}
			
			final int HISTORY_NO = cursor.getInt(cursor.getColumnIndex("HISTORY_NO"));
			final String CALL_TYPE = cursor.getString(cursor.getColumnIndex("CALL_TYPE"));
			CommonUtil.getAudioSource()[cursor.getInt(cursor.getColumnIndex("AUDIO_SOURCE"))].toString();
			String SAMPLING_RATE = cursor.getString(cursor.getColumnIndex("SAMPLING_RATE"));
			final String PHONE_NUMBER = cursor.getString(cursor.getColumnIndex("PHONE_NUMBER"));
			final String CONTACTS_NAME = cursor.getString(cursor.getColumnIndex("CONTACTS_NAME"));
			int CALL_LENGTH = cursor.getInt(cursor.getColumnIndex("CALL_LENGTH"));
			String FILE_SIZE = CommonUtil.FormatSize(Long.parseLong(StringUtils.defaultString(cursor.getString(cursor.getColumnIndex("FILE_SIZE")), "0")));
			String FILE_NAME = cursor.getString(cursor.getColumnIndex("FILE_NAME"));
			String LISTEN_YN = cursor.getString(cursor.getColumnIndex("LISTEN_YN"));
			String LISTEN_COUNT = cursor.getString(cursor.getColumnIndex("LISTEN_COUNT"));
			String MEMO = cursor.getString(cursor.getColumnIndex("MEMO"));
			final String STAR_YN = cursor.getString(cursor.getColumnIndex("STAR_YN"));
			final String REG_DATE = cursor.getString(cursor.getColumnIndex("REG_DATE"));
			
			String SEARCH_ORDER = cursor.getString(cursor.getColumnIndex("SEARCH_ORDER"));
			String ISFIRSTDAY = cursor.getString(cursor.getColumnIndex("ISFIRSTDAY"));
			String DAILY_CNT = cursor.getString(cursor.getColumnIndex("DAILY_CNT"));
			String CALL_CNT = cursor.getString(cursor.getColumnIndex("CALL_CNT"));
			
			
			LinearLayout layout_section = (LinearLayout) view.findViewById(R.id.layout_section);
			// Tapping a day header selects every row whose REG_DATE shares the header's first 10
			// characters, or clears them all if every one is already selected. It walks the shared
			// cursor, so the position is restored before redrawing.
			layout_section.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					int currPos = cursor.getPosition();
		
					boolean isAllChkYN = true;
					cursor.moveToFirst();
					while (!cursor.isAfterLast()){
						if (REG_DATE.substring(0, 10).equals(cursor.getString(cursor.getColumnIndex("REG_DATE")).substring(0, 10))) { 
							if (!map_selectedHistory.containsKey(cursor.getString(cursor.getColumnIndex("_id"))) ||
									map_selectedHistory.get(cursor.getString(cursor.getColumnIndex("_id"))) == false) {
								isAllChkYN = false;
							}
						}
						cursor.moveToNext();
					}
		
					if (isAllChkYN == true) {
						cursor.moveToFirst();
						while (!cursor.isAfterLast()){
							if (REG_DATE.substring(0, 10).equals(cursor.getString(cursor.getColumnIndex("REG_DATE")).substring(0, 10))) { 
								map_selectedHistory.put(cursor.getString(cursor.getColumnIndex("_id")), false);
							}
							cursor.moveToNext();
						}
					} else {
						cursor.moveToFirst();
						while (!cursor.isAfterLast()){
							if (REG_DATE.substring(0, 10).equals(cursor.getString(cursor.getColumnIndex("REG_DATE")).substring(0, 10))) {
								map_selectedHistory.put(cursor.getString(cursor.getColumnIndex("_id")), true);
							}
							cursor.moveToNext();
						}
					}
		
					cursor.moveToPosition(currPos);
					notifyDataSetChanged();
				}
			});
			
			
			CheckBox img_star = (CheckBox) view.findViewById(R.id.img_star);
			// The star is set from the STAR_YN value at bind time, and a tap writes the opposite
			// value, then reloads.
			if (StringUtils.defaultString(STAR_YN).equals("Y")) {
				img_star.setChecked(true);
			} else {
				img_star.setChecked(false);
			}
			img_star.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if (StringUtils.defaultString(STAR_YN).equals("Y")) {
						SQLiteDatabase db = dbHelper.getWritableDatabase();
						db.execSQL("UPDATE CALL_HISTORY SET STAR_YN='N' WHERE HISTORY_NO="+HISTORY_NO);
						db.close();
					} else {
						SQLiteDatabase db = dbHelper.getWritableDatabase();
						db.execSQL("UPDATE CALL_HISTORY SET STAR_YN='Y' WHERE HISTORY_NO="+HISTORY_NO);
						db.close();
					}
					
					getSupportLoaderManager().restartLoader(0, null, Activity_History.this);
				}
			});
			
			
			Button btn_chatstyle = (Button) view.findViewById(R.id.btn_chatstyle);
			// The button shows how many split rows share this record's first phone number.
			btn_chatstyle.setText(CALL_CNT);
			btn_chatstyle.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
                	// Opens the chat view for the first party, forwarding the current mode and
                	// folder.
                	Intent i = new Intent(ctx, Activity_History_ChatStyle.class);
                	i.putExtra("selected_phone_number", PHONE_NUMBER.split("\n", -1)[0]);
                	i.putExtra("selected_contacts_name", CONTACTS_NAME.split("\n", -1)[0]);
                	i.putExtra("selected_history_no", HISTORY_NO);
					i.putExtra("S_IMPORTANT_YN", S_IMPORTANT_YN);
					i.putExtra("S_IMPORTANT_FOLDER_NO", S_IMPORTANT_FOLDER_NO);
                	startActivity(i);
                	
                	overridePendingTransition(R.anim.left_enter, R.anim.right_exit);
				}
			});
									
			// 날짜정보
			TextView txt_section_left = (TextView)view.findViewById(R.id.txt_section_left);
			TextView txt_section_right = (TextView)view.findViewById(R.id.txt_section_right);
			// The date header appears only in date order and only on the newest row of each day,
			// with that day's record count.
			if (SEARCH_ORDER.equals("0") && ISFIRSTDAY.equals("Y")) {
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd");
				try {
					txt_section_left.setText(CommonUtil.getFormatDate(ctx, DateFormat.FULL, formatter.parse(REG_DATE.substring(0, 10))));
				} catch (ParseException e) {
					e.printStackTrace();
				}
				txt_section_right.setText(CommonUtil.getRscString(ctx, R.string.history_call_count).replaceAll("#s1", DAILY_CNT+""));
				layout_section.setVisibility(View.VISIBLE);
			} else {
				layout_section.setVisibility(View.GONE);
			}
			
			// 파일존재 유무
			File file = new File(FILE_NAME);
			// Type, format, length and size show only when the file exists and is non-empty;
			// otherwise the file-not-found text is shown.
			if (file.exists() && file.length() > 0) {
				String call_length;
		   	 	if (CALL_LENGTH>60) call_length = (CALL_LENGTH/60)+"min "+(CALL_LENGTH%60)+"sec";
		   	 	else call_length = CALL_LENGTH+"sec";
		   	 	
		   	 	String file_ext = FILE_NAME.substring(FILE_NAME.lastIndexOf(".") + 1, FILE_NAME.length());
		   	 	file_ext += "("+SAMPLING_RATE+")";
		   	 	
		   	 	String call_type_lang = "";
   		 		// INCOMING_INHERIT is tested before INCOMING because the shorter prefix also
   		 		// matches it.
   		 		if (CALL_TYPE.startsWith("OUTGOING")) call_type_lang = CommonUtil.getRscString(ctx, R.string.call_type_outgoing);
   		 		else if (CALL_TYPE.startsWith("INCOMING_INHERIT")) call_type_lang = CommonUtil.getRscString(ctx, R.string.call_type_incoming_inherit);
   		 		else if (CALL_TYPE.startsWith("INCOMING")) call_type_lang = CommonUtil.getRscString(ctx, R.string.call_type_incoming);
   		 		else if (CALL_TYPE.startsWith("STAND_BY")) call_type_lang = CommonUtil.getRscString(ctx, R.string.call_type_stand_by);
		   	 		
		   	 	TextView txt_top_right = (TextView)view.findViewById(R.id.txt_top_right);
				txt_top_right.setText(call_type_lang+"  "+file_ext+"  "+call_length+"/"+FILE_SIZE);
			} else {
				TextView txt_top_right = (TextView)view.findViewById(R.id.txt_top_right);
				txt_top_right.setText(CommonUtil.getRscString(context, R.string.history_cell_file_not_found)); 
			}
			
			// 선택한 Row 표시
			View view_current_position = view.findViewById(R.id.view_current_position);
			// The marker shows on the row last tapped or long-pressed, matched by record number.
			if (current_position == HISTORY_NO) view_current_position.setVisibility(View.VISIBLE);
			else view_current_position.setVisibility(View.INVISIBLE);
			
			// 다시듣기Row 배경색
			if (LISTEN_YN != null && LISTEN_YN.equals("Y")) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					if (sharedPref.getInt("pref_app_theme", 1) == 0) view.setBackgroundColor(Color.argb(100, 175, 175, 175));
					else view.setBackgroundColor(Color.argb(100, 195, 195, 195));
				} else {
					view.setBackgroundColor(Color.argb(100, 175, 175, 175));
				}
			} else {
				view.setBackgroundColor(Color.TRANSPARENT);
			}
				
			// 전화번호, 이름
			TextView txt_middle_right = (TextView)view.findViewById(R.id.txt_middle_right);
			String display_name = "";
			// A single call shows "name number" in 16sp, or "No Caller ID" when both are empty. A
			// multi-party record lists "type name number" per party in 12sp, up to the shortest
			// list.
			if (CALL_TYPE.indexOf("\n") == -1) {
				txt_middle_right.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				
				if (!StringUtils.isEmpty(CONTACTS_NAME)) {
					display_name =  CONTACTS_NAME+" "+PhoneNumberUtils.formatNumber(PHONE_NUMBER);
	        	} else {
	        		if (StringUtils.isEmpty(PHONE_NUMBER)) display_name = "No Caller ID";
	        		else display_name =  PhoneNumberUtils.formatNumber(PHONE_NUMBER);
	        	}
			} else {
				txt_middle_right.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
				
				int min_length = Math.min(Math.min(CALL_TYPE.split("\n", -1).length, PHONE_NUMBER.split("\n", -1).length), CONTACTS_NAME.split("\n", -1).length);
        		for (int i=0; i<min_length; i++) {
        			if (i != 0) display_name = display_name+"\n";
        			display_name = display_name+
        				CommonUtil.getCallType(ctx, CALL_TYPE.split("\n", -1)[i])+" "+
        				CONTACTS_NAME.split("\n", -1)[i]+" "+
        				PhoneNumberUtils.formatNumber(PHONE_NUMBER.split("\n", -1)[i]);
        		}
			}
			txt_middle_right.setTypeface(null, Typeface.BOLD);
			txt_middle_right.setText(display_name);
			
			// 다시듣기 체크, 다시듣기 횟수
			ImageView img_already_listened = (ImageView) view.findViewById(R.id.img_already_listened);
			TextView txt_bottom_left = (TextView) view.findViewById(R.id.txt_bottom_left);
			// Listened rows show the volume icon in the theme's variant and store the listen count
			// in the hidden text view.
			if (LISTEN_YN!=null && LISTEN_YN.equals("Y")) {
				img_already_listened.setVisibility(View.VISIBLE);
				if (sharedPref.getInt("pref_app_theme", 1) == 0) {
					img_already_listened.setImageResource(R.drawable.history_submenu_black_device_access_volume_on);
				} else if (sharedPref.getInt("pref_app_theme", 1) == 1 || sharedPref.getInt("pref_app_theme", 1) == 2) {
					img_already_listened.setImageResource(R.drawable.history_submenu_light_device_access_volume_on);
				}
				
				txt_bottom_left.setVisibility(View.GONE);
				txt_bottom_left.setText(LISTEN_COUNT);
			} else {
				img_already_listened.setVisibility(View.GONE);
				txt_bottom_left.setVisibility(View.GONE);
				txt_bottom_left.setText("");
			}
			
			// 메모
			if (!StringUtils.isEmpty(MEMO)) {
				TextView txt_memo = (TextView)view.findViewById(R.id.txt_memo);
				txt_memo.setText("memo : "+MEMO);
				txt_memo.setVisibility(View.VISIBLE);
			} else {
				TextView txt_memo = (TextView)view.findViewById(R.id.txt_memo);
				txt_memo.setText("");
				txt_memo.setVisibility(View.GONE);
			}
			
			// 날짜
			TextView txt_bottom_right = (TextView)view.findViewById(R.id.txt_bottom_right);
			// The stored "yyyy.MM.dd HH:mm:ss" time is shown in the medium date and time style; a
			// parse failure leaves the view unchanged.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
			try {
				txt_bottom_right.setText(CommonUtil.getFormatDateTime(ctx, DateFormat.MEDIUM, DateFormat.MEDIUM, formatter.parse(REG_DATE)));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			// 콜 타입 이미지
			ImageView img_bottom_left = (ImageView)view.findViewById(R.id.img_bottom_left);			
			// Incoming, outgoing and stand-by prefixes choose the call-type icon; any other type
			// keeps the recycled view's icon.
			if (CALL_TYPE.startsWith("INCOMING") || CALL_TYPE.startsWith("INCOMING_INHERIT")) {
				img_bottom_left.setImageResource(R.drawable.sym_call_incoming);
			} else if (CALL_TYPE.startsWith("OUTGOING")) {
				img_bottom_left.setImageResource(R.drawable.sym_call_outgoing);
			} else if (CALL_TYPE.startsWith("STAND_BY")) {
				img_bottom_left.setImageResource(R.drawable.sym_call_missed);
			}
		}
	}
	
	/**
	 * Static so it holds no activity reference, which is why the query lives in the static sql
	 * field. It notes the start time, and an SQLException returns a null cursor.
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
			
			try {
				start_time = System.currentTimeMillis();
				cursor = mHelper.getReadableDatabase().rawQuery(sql, null);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			return cursor;
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////////
    // Action Menu
    ///////////////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_history, menu);
		// The menu is kept so the sort dialog can reset the check-all icon.
		this.menu = menu;
		return true;
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
            	// Back navigation uses the same slide transition as the back key.
            	onBackPressed();
            	
            	overridePendingTransition(R.anim.left_enter, R.anim.right_exit);
                return true;
                
            case R.id.item_search:
            	// Toggles the search bar. Hiding it clears the text, which fires the text watcher
            	// and reloads the unfiltered list.
            	LinearLayout layout_search = (LinearLayout) findViewById(R.id.layout_search);
            	if (!search_mode) {
            		layout_search.setVisibility(View.VISIBLE);
            		edit_search_text.requestFocus();
            	}
            	else {
            		layout_search.setVisibility(View.GONE);
            		edit_search_text.setText("");
            	}
            	search_mode = !search_mode?true:false;
            	
            	return true;
            	
            case R.id.item_order:
				// The dialog opens with the current order checked. A new choice clears the
				// selection and resets the check-all icon, rebuilds the query, reloads and scrolls
				// to the top.
				AlertDialog dialog = new AlertDialog.Builder(ctx)
					.setTitle(CommonUtil.getRscString(ctx, R.string.history_order_title))
					.setSingleChoiceItems(R.array.array_history_order, search_order, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							search_order = which;
							check_all_yn = false;
							adapter.map_selectedHistory.clear();
							menu.findItem(R.id.item_check).setIcon(android.R.drawable.checkbox_off_background);
							generateQuery();
						 	getSupportLoaderManager().restartLoader(0, null, Activity_History.this);
						 	
						 	list.setSelectionFromTop(0, 0);
						 	
							dialog.dismiss();
						}})
					.setNegativeButton(CommonUtil.getRscString(ctx, R.string.setting_complete_dialog_button_cancel) , null) 
					.create();
				dialog.show();
            	return true;
            
            case R.id.item_check:
            	// Marks every row in the current cursor as selected by its _id, or clears the map
            	// on the second tap, then redraws the rows.
            	if(!check_all_yn) {
            		check_all_yn = true;
            		Cursor cursor = adapter.getCursor();
					cursor.moveToFirst();  
				    while (!cursor.isAfterLast()) {  
				    	String key = cursor.getString(cursor.getColumnIndex("_id"));
				    	adapter.map_selectedHistory.put(key, true);
				    	cursor.moveToNext();
					}
				    
				    item.setIcon(android.R.drawable.checkbox_on_background);
            	} else {
            		check_all_yn = false;
            		adapter.map_selectedHistory.clear();
            		item.setIcon(android.R.drawable.checkbox_off_background);
            	}
				
			    adapter.notifyDataSetChanged();
				return true;
				
            default:
                return false;
        }
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes an open search, clearing the text and consuming the key. Otherwise it
		// leaves the activity with the slide transition.
		res = false;
		switch(keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (search_mode) {
					LinearLayout layout_search = (LinearLayout) findViewById(R.id.layout_search);
					layout_search.setVisibility(View.GONE);
            		edit_search_text.setText("");
			    	search_mode = !search_mode?true:false;
			    	res = true;
				}
				else {
					onBackPressed();
					
					overridePendingTransition(R.anim.left_enter, R.anim.right_exit);
					res = false;
				}
				break;
		}
		return res;
    }
    
	
	///////////////////////////////////////////////////////////////////////////////////////////////////
    // Spinner Adapter
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    
    public class SpinnerAdapter extends ArrayAdapter<String> {
    	/**
    	 * Keeps the label array so both views can check for the special "star" entry.
    	 */
    	String[] items = new String[] {};
    	Context context;
    	
    	public SpinnerAdapter(final Context context, final int textViewResourceId, final String[] objects) {
    		super(context, textViewResourceId, objects);
    		items = objects;
    		this.context = context;
    	}
    	
    	@Override
    	public View getDropDownView(int position, View convertView, ViewGroup parent) {
    		if (convertView == null) {
    			convertView = LayoutInflater.from(context).inflate(R.layout.simple_spinner_dropdown_item, parent, false);
    		}
    		
    		TextView tv = (TextView) convertView.findViewById(R.id.text);
    		LinearLayout layout_img_star = (LinearLayout) convertView.findViewById(R.id.layout_img_star);
    		// Drop-down rows are coloured by theme: 0 uses the dark colours, 1 or 2 the light
    		// ones.
    		if (sharedPref.getInt("pref_app_theme", 1) == 0) {
    			tv.setTextColor(ctx.getResources().getColor(R.color.color_textcolor_dark));
    			tv.setBackgroundColor(Color.parseColor("#303030"));
    			layout_img_star.setBackgroundColor(Color.parseColor("#303030"));
    		} else if (sharedPref.getInt("pref_app_theme", 1) == 1 || sharedPref.getInt("pref_app_theme", 1) == 2) {
    			tv.setTextColor(ctx.getResources().getColor(R.color.color_textcolor_light));
    			tv.setBackgroundColor(Color.parseColor("#EFEFEF"));
    			layout_img_star.setBackgroundColor(Color.parseColor("#EFEFEF"));
    		}
    			
    		// The "star" entry shows a star layout instead of its text.
    		if (items[position].equals("star")) {
    			tv.setVisibility(View.GONE);
    			layout_img_star.setVisibility(View.VISIBLE);
    		} else { 
	    		tv.setVisibility(View.VISIBLE);
	    		layout_img_star.setVisibility(View.GONE);
	    		tv.setText(items[position]);
    		}
    		return convertView;
    	}
    	
    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		if (convertView == null) {
    			convertView = LayoutInflater.from(context).inflate(R.layout.simple_spinner_item, parent, false);
    		}
    		TextView tv = (TextView) convertView.findViewById(R.id.text);
    		// The closed spinner always shows white text, whatever the theme.
    		tv.setTextColor(Color.parseColor("#FFFFFF"));   
    		
    		LinearLayout layout_img_star = (LinearLayout) convertView.findViewById(R.id.layout_img_star);
    		if (items[position].equals("star")) {
    			tv.setVisibility(View.GONE);
    			layout_img_star.setVisibility(View.VISIBLE);
    		} else {
	    		tv.setVisibility(View.VISIBLE);
	    		layout_img_star.setVisibility(View.GONE);
	    		tv.setText(items[position]);
    		}
    		return convertView;
    	}
    }
	
}
