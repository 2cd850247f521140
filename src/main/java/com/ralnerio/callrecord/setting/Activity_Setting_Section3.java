/*
 * Builds the settings screen's three-section menu and runs the action for each tapped row:
 * preference dialogs, a database backup to a line-per-row file, a restore from that file or from a
 * copied SQLite file, sharing, and a full settings reset. MenuListAdapter flattens the per-section
 * SimpleAdapters into one list with a header row before each section. onItemClick maps the flat
 * position back to a menu entry. The two AsyncTasks do their database and file work off the UI
 * thread and report back through a ProgressDialog and an alert. Both tasks read ctx and
 * sharedPref, which onCreate and onCreateView must set before any row can be clicked.
 */
package com.ralnerio.callrecord.setting;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnerio.callrecord.R;
import com.ralnerio.callrecord.common.CommonUtil;
import com.ralnerio.callrecord.common.crypto.seed.Seed;
import com.ralnerio.callrecord.common.dataaccess.DBHelper;
import com.ralnerio.callrecord.service.CallRecordService;
import com.ralnerio.callrecord.service.CloudSyncService;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * 설정화면 (기초환경, 녹음관리, 기타 메뉴)
 */
public class Activity_Setting_Section3 extends Fragment implements AdapterView.OnItemClickListener {
	/** Context */
	Context ctx = null;
	/** 설정정보(기초환경) */
	SharedPreferences sharedPref;
	/** 리스트뷰의 항목 타이틀 */
	public static final String ITEM_TITLE = "title";
	/** 리스트뷰의 항목 상세 */
	public static final String ITEM_CAPTION = "caption";
	/** 복원시 중복되지 않는 통화기록 갯수 */
	int restore_cnt = 0;
	/** 리스트뷰 변수 */
	ListView list;
	/** 기초환경 메뉴 리스트 */
	public List<Map<String, ?>> listMenu4;
	/** 기타 메뉴 리스트 */
	public List<Map<String, ?>> listMenu5;
	/** 녹음관리 메뉴 리스트 */
	public List<Map<String, ?>> listMenu10;
	/** 리스트 어댑터 */
	public MenuListAdapter adapter;
	/** 백업파일의 INSERT 문 형식 */
	private static final Pattern BACKUP_INSERT_PATTERN = Pattern.compile("^\\s*INSERT INTO (\\w+)\\s*\\(\\s*(\\w+(?:\\s*,\\s*\\w+)*)\\s*\\)\\s*VALUES\\s*\\((.*)\\)\\s*;\\s*$", Pattern.DOTALL);
	/** 백업파일로 복원 가능한 임시테이블 */
	private static final List<String> BACKUP_TABLES = Arrays.asList("CALL_HISTORY_TMP", "CALL_HISTORY_SPLIT_TMP", "IGNORE_PERSON_TMP", "IMPORTANT_FOLDER_TMP", "IMPORTANT_FOLDER_SELECTED_NUMBER_TMP", "CALL_HISTORY_MARK_IMPORTANT_TMP", "CLOUD_UPLOAD_HISTORY_TMP");

	
	/**
	 * Fragment 기본 생성자
	 * @return
	 */
    static Activity_Setting_Section3 newInstance() {
    	// The arguments bundle is empty, so "scroll_location" is absent and onCreateView skips the
    	// delayed scroll unless a caller adds that key to the bundle before the fragment is
    	// attached.
    	Activity_Setting_Section3 f = new Activity_Setting_Section3();
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }
    
    /**
     * Runs after onCreate, so ctx is already set when the default SharedPreferences are fetched
     * here. sharedPref must be set before initListView, because the adapter's header rendering and
     * every click handler read it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /** 설정정보 초기화 */
        sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);

        /** 화면 로딩 */
        View view = inflater.inflate(R.layout.activity_setting_section3, container, false);
        
        /** 리스트뷰 초기화 */
        initListView(view);
		
		/** 리스트를 스크롤할 번호가 입력된 경우 해당 부분으로 화면 이동 */
		Bundle bundle = getArguments();
		// The scroll only happens when the arguments hold "scroll_location" with a value above
		// zero. Position 0 is the first section header, so scrolling to it would not move the
		// list.
		if (bundle != null) {
			if (bundle.containsKey("scroll_location")) {
				if (bundle.getInt("scroll_location") > 0) {
					// The half-second delay lets the ListView lay out its rows before
					// smoothScrollToPosition runs. The null checks cover the fragment's view being
					// replaced or its adapter cleared during that delay.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (list != null) {
								if (list.getAdapter() !=null) {
									list.smoothScrollToPosition(bundle.getInt("scroll_location"));
								}
							}
						}
					}, 500);
				}
			}
		}
        
        return view;
    }
    
	/**
	 * ctx is taken from getActivity() here and shared by every dialog, task and preference call in
	 * this class. Anything that runs before onCreate would see it as null.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment keeps this activity reference for its whole lifetime. The background tasks
		// use it again in onPostExecute to show their result dialogs.
		ctx = getActivity();
	}
    
    /**
     * 리스트뷰를 초기화한다.
     * @param view
     */
	@SuppressWarnings("deprecation")
    public void initListView(View view){
    	/** 기초환경 메뉴 리스트 */
		listMenu4 = new LinkedList<Map<String, ?>>();
		// Each row is a map built by createItem. Its title and caption come from string resources,
		// so the displayed text depends on the current locale.
		listMenu4.add(createItem(CommonUtil.getRscString(ctx, R.string.setting_list_title_4_1), CommonUtil.getRscString(ctx, R.string.setting_list_subtitle_4_1)));
		listMenu4.add(createItem(CommonUtil.getRscString(ctx, R.string.setting_list_title_4_2), CommonUtil.getRscString(ctx, R.string.setting_list_subtitle_4_2)));
		
		/** 녹음관리 메뉴 리스트 */
		listMenu10 = new LinkedList<Map<String, ?>>();
		listMenu10.add(createItem(CommonUtil.getRscString(ctx, R.string.setting_list_title_10_1), CommonUtil.getRscString(ctx, R.string.setting_list_subtitle_10_1)));
		listMenu10.add(createItem(CommonUtil.getRscString(ctx, R.string.setting_list_title_10_2), CommonUtil.getRscString(ctx, R.string.setting_list_subtitle_10_2)));
		
		/** 기타 메뉴 리스트 */
    	listMenu5 = new LinkedList<Map<String, ?>>();
    	// The theme row exists only on Honeycomb or later, and onItemClick's position arithmetic
    	// depends on this. Each section adds one header row, so the flat positions are: header 0,
    	// rows 1–2, header 3, rows 4–5, header 6, then theme 7, language 8, start-image 9, player
    	// 10, share 11, reset 12. Below Honeycomb every row after header 6 moves up by one, so
    	// language is 7 and reset is 11. Adding, removing or reordering a row here requires
    	// changing the position checks in onItemClick.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    		/** 테마설정 */
    		listMenu5.add(createItem(CommonUtil.getRscString(ctx, R.string.setting_list_title_5_1), CommonUtil.getRscString(ctx, R.string.setting_list_subtitle_5_1)));
    	}
		/** 언어설정 */
		listMenu5.add(createItem(CommonUtil.getRscString(ctx, R.string.setting_list_title_5_5), CommonUtil.getRscString(ctx, R.string.setting_list_subtitle_5_5)));
		/** "통화 녹음시작" 이미지 표시설정 */
		listMenu5.add(createItem(CommonUtil.getRscString(ctx, R.string.setting_list_title_5_6), CommonUtil.getRscString(ctx, R.string.setting_list_subtitle_5_6)));
		/** 레코드 플레이어 */
		listMenu5.add(createItem(CommonUtil.getRscString(ctx, R.string.setting_list_title_5_2), CommonUtil.getRscString(ctx, R.string.setting_list_subtitle_5_2)));
		/** 어플리케이션 공유 */
		listMenu5.add(createItem(CommonUtil.getRscString(ctx, R.string.setting_list_title_5_4), CommonUtil.getRscString(ctx, R.string.setting_list_subtitle_5_4)));
		/** 초기화 */
		listMenu5.add(createItem(CommonUtil.getRscString(ctx, R.string.setting_list_title_5_3), CommonUtil.getRscString(ctx, R.string.setting_list_subtitle_5_3)));
				
		/** 리스트 어댑터 초기화 */
		adapter = new MenuListAdapter(getActivity());
		/** 기초환경 섹션 추가 */
		adapter.addSection(CommonUtil.getRscString(ctx, R.string.setting_list_header_4), new SimpleAdapter(getActivity(), listMenu4, R.layout.menulist_cell_twoline, new String[] { ITEM_TITLE, ITEM_CAPTION }, new int[] { R.id.list_twoline_title, R.id.list_twoline_caption }));
		/** 녹음관리 섹션 추가 */
		adapter.addSection(CommonUtil.getRscString(ctx, R.string.setting_list_header_10), new SimpleAdapter(getActivity(), listMenu10, R.layout.menulist_cell_twoline, new String[] { ITEM_TITLE, ITEM_CAPTION }, new int[] { R.id.list_twoline_title, R.id.list_twoline_caption }));
		/** 기타 섹션 추가 */
		adapter.addSection(CommonUtil.getRscString(ctx, R.string.setting_list_header_5), new SimpleAdapter(getActivity(), listMenu5, R.layout.menulist_cell_twoline, new String[] { ITEM_TITLE, ITEM_CAPTION }, new int[] { R.id.list_twoline_title, R.id.list_twoline_caption }));
		
		// The fragment itself is registered as the click listener, so onItemClick receives flat
		// positions that include the header rows.
		list = (ListView) view.findViewById(R.id.list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
    }
    
	/**
	 * 각 항목별 타이틀, 상세설명을 설정한다.
	 *
	 * @param title
	 * @param caption
	 * @return
	 */
	public Map<String, ?> createItem(String title, String caption){
		// The keys must match the "from" array passed to each SimpleAdapter, which binds
		// ITEM_TITLE to the title view and ITEM_CAPTION to the caption view of
		// menulist_cell_twoline.
		Map<String, String> item = new HashMap<String, String>();
		item.put(ITEM_TITLE, title);
		item.put(ITEM_CAPTION, caption);
		return item;
	}
	
	
	
	///////////////////////////////////////////////////////////////////////////
	// 리스트뷰 어댑터
	///////////////////////////////////////////////////////////////////////////
	
	@SuppressWarnings("deprecation")
	public class MenuListAdapter extends BaseAdapter {
		/**
		 * Insertion order matters. LinkedHashMap keeps sections in the order addSection was
		 * called, and every position lookup below walks them in that order. Section titles are the
		 * keys, so adding two sections with the same title replaces the first adapter while adding
		 * a second header.
		 */
		public Map<String,Adapter> sections = new LinkedHashMap<String,Adapter>();
		/**
		 * Header titles are held in a separate ArrayAdapter, indexed by section number. getView
		 * counts sections as it walks the map to pick the matching header view.
		 */
		public ArrayAdapter<String> headers;
		/**
		 * View type 0 is reserved for headers. Item view types start at 1 and are offset per
		 * section in getItemViewType.
		 */
		public final static int TYPE_SECTION_HEADER = 0;
		
		/**
		 * The header ArrayAdapter inflates menulist_section_header and writes each section title
		 * into the TextView with id list_header_title.
		 */
		public MenuListAdapter(Context context) {
			headers = new ArrayAdapter<String>(context, R.layout.menulist_section_header, R.id.list_header_title);
		}
		
		/**
		 * Adds to both structures at once, so header index n and the n-th map entry stay aligned
		 * as long as section titles are distinct.
		 */
		public void addSection(String section, Adapter adapter) {
			headers.add(section);
			sections.put(section, adapter);
		}
		
		/**
		 * Each section contributes its item count plus one header row. With the menus built in
		 * initListView on Honeycomb or later, the total is (2+1)+(2+1)+(6+1)=13 rows. Below
		 * Honeycomb it is 12.
		 */
		public int getCount() {
			int total = 0;
			for (Adapter adapter : sections.values()) {
				total += adapter.getCount() + 1;
			}
			return total;
		}
		
		@Override
		public Object getItem(int position) {
			// Walks the sections, subtracting each section's size, until the position falls inside
			// one. Example for position 4: the first section has size 3, so 4 is not below 3 and
			// becomes 1. In the second section 1 is not 0 and is below 3, so item 0 of that
			// section is returned. A position past the end returns null.
			for (Object section : this.sections.keySet()) {
				Adapter adapter = sections.get(section);
				int size = adapter.getCount() + 1;
				
				if (position == 0) {
					return section;
				}
				if (position < size) {
					return adapter.getItem(position - 1);
				}
				// Moves the position so it is relative to the start of the next section. This also
				// removes the next section's header offset before the next comparison.
				position -= size;
			}
			return null;
		}
		
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		/**
		 * One type for headers plus the sum of the sections' type counts. A SimpleAdapter reports
		 * a single view type by default, so three sections give 4. The ListView uses this to size
		 * its view recycler, and every value returned by getItemViewType must be below it.
		 */
		public int getViewTypeCount() {
			int total = 1;
			for (Adapter adapter : this.sections.values()) {
				total += adapter.getViewTypeCount();
			}
			return total;
		}
		
		/**
		 * type starts at 1 so that item types never collide with header type 0. For example, with
		 * one type per section, items in the first, second and third sections get types 1, 2 and
		 * 3. Positions past the end return -1.
		 */
		public int getItemViewType(int position) {
			int type = 1;
			for (Object section: this.sections.keySet()) {
				Adapter adapter = sections.get(section);
				int size = adapter.getCount() + 1;
				if (position == 0) {
					return TYPE_SECTION_HEADER;
				}
				if (position < size) {
					return type + adapter.getItemViewType(position - 1);
				}
				position -= size;
				// Advances the base type past the types used by the section just skipped, so the
				// next section's item types do not overlap it.
				type += adapter.getViewTypeCount();
			}
			return -1;
		}
		
		/**
		 * Returns false unconditionally; isEnabled below is what marks header rows as not
		 * clickable.
		 */
		public boolean areAllItemsSectable() {
				return false;
		}
		
		@Override
		public boolean isEnabled(int position) {
			// Header rows report type 0 and are disabled, so the ListView does not deliver clicks
			// for positions 0, 3 and 6.
			return (getItemViewType(position) != TYPE_SECTION_HEADER);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// sectionnum counts the sections skipped so far and indexes the header ArrayAdapter,
			// which holds the titles in the same order as the section map.
			int sectionnum = 0;
			for (Object section : this.sections.keySet()) {
				Adapter adapter = sections.get(section);
				int size = adapter.getCount() + 1;
				
				if (position == 0) {
					// The header view comes from the headers ArrayAdapter at this section's index,
					// so the title text is the key passed to addSection.
					View header = headers.getView(sectionnum, convertView, parent);
					View list_header_title = header.findViewById(R.id.list_header_title);

					/** 테마에 따라 섹션 헤더 배경색을 설정한다. */
					if (sharedPref.getInt("pref_app_theme", 1) == 0) {
						// Theme value 0 gets the dark header background. Values 1 and 2 get the
						// light grey. Any other stored value leaves the layout's own background.
						// The default of 1 applies when the preference was never written.
						list_header_title.setBackgroundColor(Color.parseColor("#444444"));
					} else if (sharedPref.getInt("pref_app_theme", 1) == 1 || sharedPref.getInt("pref_app_theme", 1) == 2) {
						list_header_title.setBackgroundColor(Color.parseColor("#E1E1E1"));
					}
					// Header rows return immediately. Item rows fall through to the section's own
					// adapter, with the position shifted past the header.
					return header;
				}
				if (position < size) {
					return adapter.getView(position - 1, convertView, parent);
				}
				position -= size;
				sectionnum++;
			}
			// Reached only when the position is at or beyond getCount().
			return null;
		}
	}
	
	
	
	///////////////////////////////////////////////////////////////////////////
	// 리스트뷰 클릭 시 동작을 정의한다.
	///////////////////////////////////////////////////////////////////////////
	
	@SuppressWarnings({ "deprecation", "unused" })
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		/** 비밀번호 설정 */
		if (position == 1) {
			/** 비밀번호 입력 팝업 */
			LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The password dialog layout is inflated without a parent, so its root LinearLayout is
			// passed to setView.
			LinearLayout linearLayout = (LinearLayout)inflater.inflate(R.layout.activity_setting_dialog_passwd, null);
			
			/** 허니콤 미만 버전일 경우 화면색상을 조정한다. */
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				// Below Honeycomb the layout's background and label colours are replaced with
				// white and black.
				linearLayout.setBackgroundColor(Color.WHITE);
				((TextView) linearLayout.findViewById(R.id.txt_pw1)).setTextColor(Color.BLACK);
				((TextView) linearLayout.findViewById(R.id.txt_pw2)).setTextColor(Color.BLACK);
				((TextView) linearLayout.findViewById(R.id.txt_setting_password_dialog_txt)).setTextColor(Color.BLACK);
			}
			// Both fields are final so the positive button's anonymous listener can read them when
			// the button is pressed.
			final EditText edit_passwd1 = (EditText)linearLayout.findViewById(R.id.edit_passwd1);
			final EditText edit_passwd2 = (EditText)linearLayout.findViewById(R.id.edit_passwd2);
	
			AlertDialog dialog = new AlertDialog.Builder(ctx)
				.setTitle(CommonUtil.getRscString(ctx, R.string.setting_password_dialog_title))
				.setView(linearLayout)
				.setPositiveButton(CommonUtil.getRscString(ctx, R.string.setting_password_dialog_button_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The checks run in order: either field empty, then the two entries
						// differ, then fewer than 4 characters. For example, "123" entered twice
						// passes the first two checks and fails the third, so the short-password
						// message is shown and nothing is saved.
						if (edit_passwd1.getText().toString().equals("") || edit_passwd2.getText().toString().equals("")) {
							CommonUtil.alertDialog(ctx, true, CommonUtil.getRscString(ctx, R.string.setting_password_dialog_confirm_title), CommonUtil.getRscString(ctx, R.string.setting_password_dialog_msg_empty), CommonUtil.getRscString(ctx, R.string.history_detail_confirm_2), null);
						} else if (!edit_passwd1.getText().toString().equals(edit_passwd2.getText().toString())) {
							CommonUtil.alertDialog(ctx, true, CommonUtil.getRscString(ctx, R.string.setting_password_dialog_confirm_title), CommonUtil.getRscString(ctx, R.string.setting_password_dialog_msg_incorrect), CommonUtil.getRscString(ctx, R.string.history_detail_confirm_2), null);
						} else if (edit_passwd1.getText().toString().equals(edit_passwd2.getText().toString()) && edit_passwd1.getText().toString().length() < 4) {
							CommonUtil.alertDialog(ctx, true, CommonUtil.getRscString(ctx, R.string.setting_password_dialog_confirm_title), CommonUtil.getRscString(ctx, R.string.setting_password_dialog_msg_short), CommonUtil.getRscString(ctx, R.string.history_detail_confirm_2), null);
						} else {
							/** 입력값 저장 */
							SharedPreferences.Editor edit = sharedPref.edit();
							// The password is stored under "pref_passwd". The negative button and
							// the reset row write an empty string to the same key.
							edit.putString("pref_passwd", edit_passwd1.getText().toString());
							edit.commit();
							
							CommonUtil.alertDialog(ctx, true, CommonUtil.getRscString(ctx, R.string.setting_password_dialog_complete_title), CommonUtil.getRscString(ctx, R.string.setting_password_dialog_complete_msg), CommonUtil.getRscString(ctx, R.string.history_detail_confirm_2), null);
						}
						// The dialog is dismissed on every outcome, including a validation
						// failure, so after an error message the user must open the password row
						// again.
						dialog.dismiss();
					}
				})
				.setNeutralButton(CommonUtil.getRscString(ctx, R.string.setting_password_dialog_button_cancel), null)
				.setNegativeButton(CommonUtil.getRscString(ctx, R.string.setting_password_dialog_button_initialize), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						/** 비밀번호 초기화 */
						SharedPreferences.Editor edit = sharedPref.edit();
						edit.putString("pref_passwd", "");
						edit.commit();
						
						CommonUtil.alertDialog(ctx, true, CommonUtil.getRscString(ctx, R.string.setting_password_dialog_init_complete_title), CommonUtil.getRscString(ctx, R.string.setting_password_dialog_init_complete_msg), CommonUtil.getRscString(ctx, R.string.history_detail_confirm_2), null);
						dialog.dismiss();
					}
				})
				.create();
			dialog.show();
		}
		/** 미디어파일 생성여부 설정 */
		else if (position == 2) {
			// The stored choice preselects the radio item. The default of 0 matches the "create"
			// branch below.
			int selectedValue = sharedPref.getInt("pref_nomedia", 0);
			AlertDialog dialog = new AlertDialog.Builder(ctx)
				.setTitle(CommonUtil.getRscString(ctx, R.string.setting_hiddenfile_dialog_title))
				.setSingleChoiceItems(R.array.array_pref_nomedia, selectedValue, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences.Editor edit = sharedPref.edit();
						edit.putInt("pref_nomedia", which);
						edit.commit();
						
						// Choice 0 creates the .nomedia file and choice 1 deletes it. Any other
						// index from the array is saved but changes no file.
						if (which == 0) {
							/** .nomedia파일 생성 */
							CommonUtil.controlNomediaFile("create", ctx);
						} else if (which == 1) {
							/** .nomedia파일 삭제 */
							CommonUtil.controlNomediaFile("delete", ctx);
						}
						CommonUtil.alertDialog(ctx, true, CommonUtil.getRscString(ctx, R.string.setting_complete_dialog_title), CommonUtil.getRscString(ctx, R.string.setting_complete_dialog_msg), CommonUtil.getRscString(ctx, R.string.history_detail_confirm_2), null);
						dialog.dismiss();
					}
				})
				.setNegativeButton(CommonUtil.getRscString(ctx, R.string.setting_complete_dialog_button_cancel), null)
				.create();
			dialog.show();
		}
		/** DB 백업 */
		else if (position == 4) {
			// The backup-path placeholder #s1 in the message is replaced with the current backup
			// folder. The backup only starts from the confirm button's listener.
			CommonUtil.alertDialog(ctx, true
				, CommonUtil.getRscString(ctx, R.string.setting_backup_db_title)
				, CommonUtil.getRscString(ctx, R.string.setting_backup_db_msg).replaceAll("#s1", CommonUtil.getPath(ctx))
				, CommonUtil.getRscString(ctx, R.string.setting_backup_db_btn_ok)
				, CommonUtil.getRscString(ctx, R.string.setting_backup_db_btn_cancel)
				, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						/** DB 백업을 수행한다 */
						Task_DB_Backup task = new Task_DB_Backup();
						// Each confirmation creates a new task, because an AsyncTask instance can
						// be executed only once.
						task.execute();
					} 
				}
				, null);
		}
		/** DB 복원 */
		else if (position == 5) {
			CommonUtil.alertDialog(ctx, true
				, CommonUtil.getRscString(ctx, R.string.setting_restore_db_title)
				, CommonUtil.getRscString(ctx, R.string.setting_restore_db_msg).replaceAll("#s1", CommonUtil.getPath(ctx))
				, CommonUtil.getRscString(ctx, R.string.setting_restore_db_btn_ok)
				, CommonUtil.getRscString(ctx, R.string.setting_restore_db_btn_cancel)
				, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						/** DB 백업파일이 존재하는지 확인한다. */
						File db_file = new File(CommonUtil.getPath(ctx) + File.separator + "callrecord.db");
						/** Seed DB 백업파일이 존재하는지 확인한다. */
						File db_file2 = new File(CommonUtil.getPath(ctx) + File.separator + "callrecord.db2");

						// Either backup form is enough to start the restore. If both exist, the
						// task reads callrecord.db2 and ignores callrecord.db.
						if (db_file.exists() || db_file2.exists()) {
							/** DB 복원 */
							Task_DB_Restore task = new Task_DB_Restore();
							task.execute();
						} else {
							CommonUtil.alertDialog(ctx, true
								, CommonUtil.getRscString(ctx, R.string.setting_restore_db_exist_title)
								, CommonUtil.getRscString(ctx, R.string.setting_restore_db_exist_msg).replaceAll("#s1", CommonUtil.getPath(ctx))
								, CommonUtil.getRscString(ctx, R.string.setting_restore_db_exist_btn_ok)
								, null);
						}
					} 
				}
				, null);
		}
		/** 테마설정 */
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && position == 7) {
			// Preselects the stored theme index, defaulting to 1. This default matches the value
			// the reset row writes and the default used for header colours.
			int selectedValue = sharedPref.getInt("pref_app_theme", 1);
			AlertDialog dialog = new AlertDialog.Builder(ctx)
				.setTitle(CommonUtil.getRscString(ctx, R.string.setting_theme_dialog_title))
				.setSingleChoiceItems(CommonUtil.getTheme() , selectedValue, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences.Editor edit = sharedPref.edit();
						edit.putInt("pref_app_theme", which);
						edit.commit();
						
						Toast.makeText(ctx, CommonUtil.getRscString(ctx, R.string.setting_complete_dialog_msg), Toast.LENGTH_SHORT).show();
						dialog.dismiss();
						
						// The current screen is backed out of first. A new Activity_Setting_V2 is
						// then started with SINGLE_TOP and CLEAR_TOP, which reuse an existing
						// instance of it on the back stack and drop any activities above it.
						getActivity().onBackPressed();
						Intent intent = new Intent(ctx, Activity_Setting_V2.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
				})
				.setNegativeButton(CommonUtil.getRscString(ctx, R.string.setting_complete_dialog_button_cancel), null)
				.create();
			dialog.show();
		}
		/** 언어설정 */
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && position == 8 || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && position == 7) {
			// Defaults to "en" when no language has been chosen. The reset row stores an empty
			// string here, which selects index 0 unless the array contains an empty entry.
			final String pref_language_code = sharedPref.getString("pref_language_code", "en");
			final  String[] array_pref_change_language_code = getResources().getStringArray(R.array.array_pref_change_language_code);
			int selectedValue = 0;

			// Linear search for the stored code. If nothing matches, selectedValue stays 0 and the
			// first language is preselected. defaultString turns a null array entry into "" so
			// equals cannot throw.
			for (int i = 0; i < array_pref_change_language_code.length; i++){
				if (StringUtils.defaultString(array_pref_change_language_code[i]).equals(pref_language_code)) {
					selectedValue = i;
					break;
				}
			}
			
			AlertDialog dialog = new AlertDialog.Builder(ctx)
				.setTitle(CommonUtil.getRscString(ctx, R.string.setting_change_language_title))
				.setSingleChoiceItems(R.array.array_pref_change_language, selectedValue, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						SharedPreferences.Editor edit = sharedPref.edit();
						// Relies on array_pref_change_language (the labels) and
						// array_pref_change_language_code (the codes) having the same order and
						// length, because the label index "which" is used to index the code array.
						edit.putString("pref_language_code", array_pref_change_language_code[which]);
						edit.commit();
						
						// The locale is applied immediately, before the settings activity is
						// restarted below, so the reopened screen loads strings for the new
						// language.
						CommonUtil.setLocale(ctx, array_pref_change_language_code[which]);
						
						Toast.makeText(ctx, CommonUtil.getRscString(ctx, R.string.setting_complete_dialog_msg), Toast.LENGTH_SHORT).show();
						dialog.dismiss();
						
						getActivity().onBackPressed();
						Intent intent = new Intent(ctx, Activity_Setting_V2.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
				})
				.setNegativeButton(CommonUtil.getRscString(ctx, R.string.setting_complete_dialog_button_cancel), null)
				.create();
			dialog.show();
		}
		/** "통화 녹음시작" 이미지 표시설정 */
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && position == 9 || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && position == 8) {
			// Stores the chosen index from array_pref_display_recording_start_icon directly. The
			// default 0 preselects the first option.
			int selectedValue = sharedPref.getInt("pref_display_recording_start_icon", 0);
			AlertDialog dialog = new AlertDialog.Builder(ctx)
				.setTitle(CommonUtil.getRscString(ctx, R.string.setting_display_recording_start_icon_dialog_title))
				.setSingleChoiceItems(R.array.array_pref_display_recording_start_icon, selectedValue, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences.Editor edit = sharedPref.edit();
						edit.putInt("pref_display_recording_start_icon", which);
						edit.commit();
						
						System.out.println(which);
						CommonUtil.alertDialog(ctx, true, CommonUtil.getRscString(ctx, R.string.setting_complete_dialog_title), CommonUtil.getRscString(ctx, R.string.setting_complete_dialog_msg), CommonUtil.getRscString(ctx, R.string.setting_complete_dialog_button_ok), null);
						dialog.dismiss();
					}
				})
				.setNegativeButton(CommonUtil.getRscString(ctx, R.string.setting_complete_dialog_button_cancel), null)
				.create();
			dialog.show();
		}
		/** 레코드 플레이어 초기화 */
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && position == 10 || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && position == 9) {
			CommonUtil.alertDialog(ctx, true
				, CommonUtil.getRscString(ctx, R.string.setting_choice_player_reset_title)
				, CommonUtil.getRscString(ctx, R.string.setting_choice_player_reset_msg)
				, CommonUtil.getRscString(ctx, R.string.setting_choice_player_reset_btn_save)
				, CommonUtil.getRscString(ctx, R.string.setting_choice_player_reset_btn_cancel)
				, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						/** 레코드플레이어 초기화 */
						SharedPreferences.Editor edit = sharedPref.edit();
						// An empty "selected_player" clears the remembered player choice. The
						// reset row writes the same value.
						edit.putString("selected_player", "");
						edit.commit();
						
						CommonUtil.alertDialog(ctx, true
							, CommonUtil.getRscString(ctx, R.string.setting_complete_dialog_title)
							, CommonUtil.getRscString(ctx, R.string.setting_complete_dialog_msg)
							, CommonUtil.getRscString(ctx, R.string.setting_complete_dialog_button_ok), null);
					} 
				}
				, null);
		}
		/** 어플리케이션 공유 */
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && position == 11 || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && position == 10) {
			// Builds a share intent with subject, title and body text; the body is the shared
			// string resource followed by a store link on a new line.
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_SUBJECT, CommonUtil.getRscString(ctx, R.string.setting_share_sns_subject));
			intent.putExtra(Intent.EXTRA_TITLE, CommonUtil.getRscString(ctx, R.string.setting_share_sns_title));
			
			String market_link = "";
			if ("PLAY_STORE".equals("T_STORE")) {
				market_link = "\nhttp://m.tstore.co.kr/userpoc/mp.jsp?pid=0000319561";
			} else if ("PLAY_STORE".equals("NAVER_MARKET")) {
				market_link = "\nhttp://m.nstore.naver.com/appstore/web/detail.nhn?productNo=1502982";
			} else {
				market_link = "\nhttp://play.google.com/store/apps/details?id=com.ralnerio.callrecord";
			}
				
			intent.putExtra(Intent.EXTRA_TEXT, CommonUtil.getRscString(ctx, R.string.setting_share_sns_text) + market_link);
	
			File file_logo = new File(CommonUtil.getPath(ctx) + File.separator + "AutomaticCallRecorder.png");
			if (file_logo.exists()) {
				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file_logo));
			}
			// createChooser always shows the app picker, even when a default handler for
			// ACTION_SEND is set.
			intent.setType("image/*");
			startActivity(Intent.createChooser(intent, CommonUtil.getRscString(ctx, R.string.history_send_choose_program)));
		}
		/** 초기화 */
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && position == 12 || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && position == 11) {
			CommonUtil.alertDialog(ctx, true
					, CommonUtil.getRscString(ctx, R.string.setting_reset_title)
					, CommonUtil.getRscString(ctx, R.string.setting_reset_msg)
					, CommonUtil.getRscString(ctx, R.string.setting_reset_confirm_yes)
					, CommonUtil.getRscString(ctx, R.string.setting_reset_confirm_no)
					, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							/** 설정정보 초기화 */
							SharedPreferences.Editor edit = sharedPref.edit();
							// Writes fixed values for each listed preference rather than removing
							// the keys, so later reads get these values instead of each reader's
							// own default.
							edit.putString("selected_player", "");
							edit.putString("pref_passwd", "");
							edit.putInt("pref_audio_source", 4);
							edit.putInt("pref_app_theme", 1);
							edit.putInt("pref_recording_delay", 2);
							edit.putInt("pref_volume", 100);
							edit.putInt("pref_inherit_call", 1);
							edit.putInt("pref_save_range", 0);
							edit.putInt("pref_memory_manage2", 0);
							edit.putInt("pref_audio_format", 0);
							edit.putInt("pref_nomedia", 0);
							edit.putString("pref_language_code", "");
							edit.putBoolean("isProximitySensorMode", false);
							edit.putBoolean("isSpekerPhoneMode", true);

							// The service preference is set to true here, while the two services
							// are stopped just below, so the recorder stays stopped until
							// something restarts it.
							edit.putBoolean("pref_service_onoff", true);
							edit.putBoolean("pref_volume_yn", false);
							edit.commit();
							
							/** 서비스 중지 */
							Intent recordServiceIntent = new Intent(ctx, CallRecordService.class);
							// Both services are stopped after commit, so they stop with the reset
							// values already saved.
							ctx.stopService(recordServiceIntent);
							Intent syncServiceIntent = new Intent(ctx, CloudSyncService.class);
							ctx.stopService(syncServiceIntent);
							
							CommonUtil.alertDialog(ctx, true
								, CommonUtil.getRscString(ctx, R.string.setting_reset_title)
								, CommonUtil.getRscString(ctx, R.string.setting_reset_complete_msg)
								, CommonUtil.getRscString(ctx, R.string.setting_reset_complete_btn)
								, null);
						} 
					}
					, null);
		}
	}
	
	
	/////////////////////////////////////////////////////////////////////////
	// DB를 백업한다.
	/////////////////////////////////////////////////////////////////////////
	public class Task_DB_Backup extends AsyncTask<String, Integer, Void>{
		/**
		 * Created in onPreExecute and only touched on the UI thread, through onProgressUpdate and
		 * onPostExecute.
		 */
		ProgressDialog mProgress;
		/**
		 * Set in doInBackground when the table export throws. onPostExecute reads it afterwards;
		 * AsyncTask guarantees doInBackground's writes are visible there.
		 */
		boolean backup_failed = false;
		
		protected void onPreExecute() {
			super.onPreExecute();

			// The progress dialog cannot be cancelled, so the user cannot leave the screen through
			// it while the database and files are in use.
			mProgress = new ProgressDialog(ctx);
			mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);

			mProgress.setCancelable(false);
			mProgress.setMessage(CommonUtil.getRscString(ctx, R.string.setting_backup_db_title));
			mProgress.show();
		}
		
		@Override
		protected Void doInBackground(String... params) {
			// Eight steps: one for moving recordings, then one after each exported table group,
			// and a final step after the files are closed. The counter runs from 0 to 8.
			int total_max = 8;
			
			publishProgress(total_max, 0);
			
			DBHelper dbHelper = new DBHelper(ctx);
			SQLiteDatabase db = dbHelper.getWritableDatabase();

			/** 녹음파일이 백업경로 밖에 있고 여유공간이 충분한 경우 파일을 백업경로로 옮긴다. */
			boolean isFileCopy = false;
			// File.getFreeSpace is available only from API level 9, so on older devices isFileCopy
			// stays false and recordings are not moved.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				long file_size = 0;
				// Sums FILE_SIZE for every recording whose path does not start with the backup
				// folder. IFNULL makes the result 0 when no such row exists. For example, two
				// outside files of 3000 and 5000 bytes give 8000, and they are moved only if the
				// backup folder has more than 8000 bytes free.
				Cursor cursor_file_size = db.rawQuery("SELECT IFNULL(SUM(FILE_SIZE), 0) FILE_SIZE FROM CALL_HISTORY WHERE FILE_NAME NOT LIKE ?||'%'", new String[]{CommonUtil.getPath(ctx)});
				cursor_file_size.moveToFirst(); while(!cursor_file_size.isAfterLast()){
					file_size = cursor_file_size.getLong(cursor_file_size.getColumnIndex("FILE_SIZE"));
					cursor_file_size.moveToNext();
				} cursor_file_size.close();
	
				File extPath = new File(CommonUtil.getPath(ctx));
				// Strictly greater-than: if the free space exactly equals the required total, the
				// move is skipped.
				if (extPath.getFreeSpace() > file_size) {
					isFileCopy = true;
				}
			}
			
			/** 파일복사 */
			System.out.println("파일복사 시작");
			// Uses the same prefix condition as the size query, so the rows moved are the ones
			// counted above.
			if (isFileCopy){
				/** 통화기록 */
				Cursor cursor = db.rawQuery("SELECT * FROM CALL_HISTORY WHERE FILE_NAME NOT LIKE ?||'%'", new String[]{CommonUtil.getPath(ctx)});
				cursor.moveToFirst(); while(!cursor.isAfterLast()){
					String history_no = cursor.getString(cursor.getColumnIndex("HISTORY_NO"));
					String file_name = cursor.getString(cursor.getColumnIndex("FILE_NAME"));
					
					File f_from = new File(file_name);
					// The destination keeps only the file's base name, so two recordings with the
					// same name in different folders map to the same destination, and the second
					// one is skipped by the exists check.
					File f_dest = new File(CommonUtil.getPath(ctx) + File.separator + f_from.getName());
							
					// A missing source or an existing destination leaves both the file and the row
					// unchanged.
					if (f_from.exists() && !f_dest.exists()){
						FileInputStream inputStream = null;
						FileOutputStream outputStream = null;
						try {
							inputStream = new FileInputStream(f_from);
							outputStream = new FileOutputStream(CommonUtil.getPath(ctx) + File.separator + f_from.getName());
	
							FileChannel fc_in = inputStream.getChannel();
							FileChannel fc_out = outputStream.getChannel();

							long size = fc_in.size();
						    // transferTo copies the whole channel in one call. The source is
						    // deleted and the row updated only after the copy and the closes
						    // complete without an exception; if any of them throws, the catch
						    // blocks skip both steps.
						    fc_in.transferTo(0, size, fc_out);
						    fc_out.close();
						    fc_in.close();
						    
						    outputStream.close();
						    inputStream.close();
							
							/** 기존 파일 삭제 */
							f_from.delete();
							
							/** 디비 파일이름 업데이트 */
							db.execSQL("UPDATE CALL_HISTORY SET FILE_NAME=? WHERE HISTORY_NO=?", new String[]{CommonUtil.getPath(ctx) + File.separator + f_from.getName(), history_no});
						} 
						catch (FileNotFoundException e) { e.printStackTrace(); } 
						catch (IOException e) { e.printStackTrace(); }
						finally {
							// Closing the streams again in finally covers an exception thrown
							// after they were opened. Closing a stream that is already closed has
							// no effect.
							try { if (outputStream != null) outputStream.close(); } catch (IOException e) { e.printStackTrace(); }
							try { if (inputStream != null) inputStream.close(); } catch (IOException e) { e.printStackTrace(); }
						}
					}
					
					cursor.moveToNext();
				} cursor.close();
			}
			System.out.println("파일복사 끝");
			
			// Step 1 of 8 marks the end of the recording move. The table export follows with a
			// fresh writer.
			publishProgress(total_max, 1);

			/** 기초데이터들을 백업파일로 저장한다. */
			StringBuffer sbf = new StringBuffer();
			BufferedWriter writer = null;
			Cursor cursor = null;
			
			try{
				// An existing callrecord.db2 is deleted first, so the file written below holds
				// only this backup's rows.
				File db_new = new File(CommonUtil.getPath(ctx) + File.separator + "callrecord.db2");
				if (db_new.exists()) {
					db_new.delete();
				}
				writer = new BufferedWriter(new FileWriter(db_new));
			    
				/** 통화기록 테이블을 백업한다. */
				System.out.println("CALL_HISTORY_TMP");
				// Each exported table is also assigned to cursor, so the finally block can close
				// whichever cursor was open when an exception occurred.
				Cursor cursor_history = cursor = db.rawQuery("SELECT * FROM CALL_HISTORY", null);
				cursor_history.moveToFirst(); while(!cursor_history.isAfterLast()){
					sbf = new StringBuffer();
					sbf.append("INSERT INTO CALL_HISTORY_TMP(HISTORY_NO, CALL_TYPE, AUDIO_SOURCE, SAMPLING_RATE, PHONE_NUMBER, CONTACTS_NAME, CALL_LENGTH, FILE_SIZE, FILE_NAME, LISTEN_YN, LISTEN_COUNT, MEMO, STAR_YN, IMPORTANT_YN, IMPORTANT_FOLDER_NO, REG_DATE)");
					sbf.append("VALUES(");
					// Every column is written as a quoted string literal. A null value becomes ''
					// through defaultString, and each single quote is doubled. For example, a MEMO
					// of it's becomes 'it''s'. parseBackupValues in the restore task reverses this
					// quoting, so the column order written here must match the value order.
					sbf.append("'" + StringUtils.defaultString(cursor_history.getString(cursor_history.getColumnIndex("HISTORY_NO"))).replaceAll("'", "''") + "', ");
					sbf.append("'" + StringUtils.defaultString(cursor_history.getString(cursor_history.getColumnIndex("CALL_TYPE"))).replaceAll("'", "''") + "', ");
					sbf.append("'" + StringUtils.defaultString(cursor_history.getString(cursor_history.getColumnIndex("AUDIO_SOURCE"))).replaceAll("'", "''") + "', ");
					sbf.append("'" + StringUtils.defaultString(cursor_history.getString(cursor_history.getColumnIndex("SAMPLING_RATE"))).replaceAll("'", "''") + "', ");
					sbf.append("'" + StringUtils.defaultString(cursor_history.getString(cursor_history.getColumnIndex("PHONE_NUMBER"))).replaceAll("'", "''") + "', ");
					sbf.append("'" + StringUtils.defaultString(cursor_history.getString(cursor_history.getColumnIndex("CONTACTS_NAME"))).replaceAll("'", "''") + "', ");
					sbf.append("'" + StringUtils.defaultString(cursor_history.getString(cursor_history.getColumnIndex("CALL_LENGTH"))).replaceAll("'", "''") + "', ");
					sbf.append("'" + StringUtils.defaultString(cursor_history.getString(cursor_history.getColumnIndex("FILE_SIZE"))).replaceAll("'", "''") + "', ");
					sbf.append("'" + StringUtils.defaultString(cursor_history.getString(cursor_history.getColumnIndex("FILE_NAME"))).replaceAll("'", "''") + "', ");
					sbf.append("'" + StringUtils.defaultString(cursor_history.getString(cursor_history.getColumnIndex("LISTEN_YN"))).replaceAll("'", "''") + "', ");
					sbf.append("'" + StringUtils.defaultString(cursor_history.getString(cursor_history.getColumnIndex("LISTEN_COUNT"))).replaceAll("'", "''") + "', ");
					sbf.append("'" + StringUtils.defaultString(cursor_history.getString(cursor_history.getColumnIndex("MEMO"))).replaceAll("'", "''") + "', ");
					sbf.append("'" + StringUtils.defaultString(cursor_history.getString(cursor_history.getColumnIndex("STAR_YN"))).replaceAll("'", "''") + "', ");
					sbf.append("'" + StringUtils.defaultString(cursor_history.getString(cursor_history.getColumnIndex("IMPORTANT_YN"))).replaceAll("'", "''") + "', ");
					sbf.append("'" + StringUtils.defaultString(cursor_history.getString(cursor_history.getColumnIndex("IMPORTANT_FOLDER_NO"))).replaceAll("'", "''") + "', ");
					sbf.append("'" + StringUtils.defaultString(cursor_history.getString(cursor_history.getColumnIndex("REG_DATE"))).replaceAll("'", "''") + "' ");
					sbf.append("); ");
					
					// Each INSERT statement goes through Seed.encode and is written as one line.
					// The restore task reads the file line by line and passes each line to
					// Seed.decode, so one row per line is the file format.
					writer.write(Seed.encode(sbf.toString()) + "\n");
					
					cursor_history.moveToNext(); 
				} cursor_history.close();
				writer.flush();
				
				publishProgress(total_max, 2);
				
				/** 분할 통화기록 테이블을 백업한다. */
				System.out.println("CALL_HISTORY_SPLIT");
				// No progress step is published between the split-history and ignore-number
				// exports, so the counter jumps from 2 to 3 after both are written.
				Cursor cursor_history_split = cursor = db.rawQuery("SELECT * FROM CALL_HISTORY_SPLIT", null);
				cursor_history_split.moveToFirst(); while(!cursor_history_split.isAfterLast()){
					sbf = new StringBuffer();
					sbf.append("INSERT INTO CALL_HISTORY_SPLIT_TMP(SPLIT_NO, CALL_HISTORY_NO, CALL_SEQ, CALL_TYPE, PHONE_NUMBER, CONTACT_NAME)");
					sbf.append("VALUES(");
					sbf.append("'" + StringUtils.defaultString(cursor_history_split.getString(cursor_history_split.getColumnIndex("SPLIT_NO"))).replaceAll("'", "''") + "', ");
					sbf.append("'" + StringUtils.defaultString(cursor_history_split.getString(cursor_history_split.getColumnIndex("CALL_HISTORY_NO"))).replaceAll("'", "''") + "', ");
					sbf.append("'" + StringUtils.defaultString(cursor_history_split.getString(cursor_history_split.getColumnIndex("CALL_SEQ"))).replaceAll("'", "''") + "', ");
					sbf.append("'" + StringUtils.defaultString(cursor_history_split.getString(cursor_history_split.getColumnIndex("CALL_TYPE"))).replaceAll("'", "''") + "', ");
					sbf.append("'" + StringUtils.defaultString(cursor_history_split.getString(cursor_history_split.getColumnIndex("PHONE_NUMBER"))).replaceAll("'", "''") + "', ");
					sbf.append("'" + StringUtils.defaultString(cursor_history_split.getString(cursor_history_split.getColumnIndex("CONTACT_NAME"))).replaceAll("'", "''") + "' ");
					sbf.append("); ");
					
					writer.write(Seed.encode(sbf.toString()) + "\n");
					
					cursor_history_split.moveToNext(); 
				} cursor_history_split.close();
				writer.flush();
				
				/** 무시번호 테이블을 백업한다. */
				System.out.println("IGNORE_PERSON");
				// Ignore-list rows are exported with their original IGNORE_NO. The restore task
				// shifts these numbers past the current maximum before merging.
				Cursor cursor_ignore_person = cursor = db.rawQuery("SELECT * FROM IGNORE_PERSON ", null);
				cursor_ignore_person.moveToFirst(); while(!cursor_ignore_person.isAfterLast()){
					sbf = new StringBuffer();
					sbf.append("INSERT INTO IGNORE_PERSON_TMP(IGNORE_NO, CONTACT_NAME, CONTACT_PHONE_NUMBER, REG_DATE)");
					sbf.append("VALUES(");
					sbf.append("'" + StringUtils.defaultString(cursor_ignore_person.getString(cursor_ignore_person.getColumnIndex("IGNORE_NO"))).replaceAll("'", "''") + "', ");
					sbf.append("'" + StringUtils.defaultString(cursor_ignore_person.getString(cursor_ignore_person.getColumnIndex("CONTACT_NAME"))).replaceAll("'", "''") + "', ");
					sbf.append("'" + StringUtils.defaultString(cursor_ignore_person.getString(cursor_ignore_person.getColumnIndex("CONTACT_PHONE_NUMBER"))).replaceAll("'", "''") + "', ");
					sbf.append("'" + StringUtils.defaultString(cursor_ignore_person.getString(cursor_ignore_person.getColumnIndex("REG_DATE"))).replaceAll("'", "''") + "' ");
					sbf.append("); ");

					writer.write(Seed.encode(sbf.toString()) + "\n");
					
					cursor_ignore_person.moveToNext(); 
				} cursor_ignore_person.close();
				writer.flush();

				publishProgress(total_max, 3);
				
				/** 중요표시폴더 테이블을 백업한다 */
				System.out.println("IMPORTANT_FOLDER");
				Cursor cursor_important_folder = cursor = db.rawQuery("SELECT * FROM IMPORTANT_FOLDER ", null);
				cursor_important_folder.moveToFirst(); while(!cursor_important_folder.isAfterLast()){
					sbf = new StringBuffer();
					sbf.append("INSERT INTO IMPORTANT_FOLDER_TMP(IMPORTANT_FOLDER_NO, IMPORTANT_FOLDER_TYPE, IMPORTANT_FOLDER_NAME, IMPORTANT_FOLDER_COLOR, SEQ)");
					sbf.append("VALUES(");
					sbf.append("'" + StringUtils.defaultString(cursor_important_folder.getString(cursor_important_folder.getColumnIndex("IMPORTANT_FOLDER_NO"))).replaceAll("'", "''") + "', ");
					sbf.append("'" + StringUtils.defaultString(cursor_important_folder.getString(cursor_important_folder.getColumnIndex("IMPORTANT_FOLDER_TYPE"))).replaceAll("'", "''") + "', ");
					sbf.append("'" + StringUtils.defaultString(cursor_important_folder.getString(cursor_important_folder.getColumnIndex("IMPORTANT_FOLDER_NAME"))).replaceAll("'", "''") + "', ");
					sbf.append("'" + StringUtils.defaultString(cursor_important_folder.getString(cursor_important_folder.getColumnIndex("IMPORTANT_FOLDER_COLOR"))).replaceAll("'", "''") + "', ");
					sbf.append("'" + StringUtils.defaultString(cursor_important_folder.getString(cursor_important_folder.getColumnIndex("SEQ"))).replaceAll("'", "''") + "' ");
					sbf.append("); ");
					writer.write(Seed.encode(sbf.toString()) + "\n");
					
					cursor_important_folder.moveToNext(); 
				} cursor_important_folder.close();
				writer.flush();

				publishProgress(total_max, 4);
				
				/** 중요표시폴더번호 테이블을 백업한다 */
				System.out.println("IMPORTANT_FOLDER_SELECTED_NUMBER");
				Cursor cursor_important_folder_selected_number = cursor = db.rawQuery("SELECT * FROM IMPORTANT_FOLDER_SELECTED_NUMBER ", null);
				cursor_important_folder_selected_number.moveToFirst(); while(!cursor_important_folder_selected_number.isAfterLast()){
					sbf = new StringBuffer();
					sbf.append("INSERT INTO IMPORTANT_FOLDER_SELECTED_NUMBER_TMP(IMPORTANT_FOLDER_NO, SELECTED_CONTACT_TYPE, CONTACT_ID, CONTACT_PHONE_NUMBER, CONTACT_NAME)");
					sbf.append("VALUES(");
					sbf.append("'" + StringUtils.defaultString(cursor_important_folder_selected_number.getString(cursor_important_folder_selected_number.getColumnIndex("IMPORTANT_FOLDER_NO"))).replaceAll("'", "''") + "', ");
					sbf.append("'" + StringUtils.defaultString(cursor_important_folder_selected_number.getString(cursor_important_folder_selected_number.getColumnIndex("SELECTED_CONTACT_TYPE"))).replaceAll("'", "''") + "', ");
					sbf.append("'" + StringUtils.defaultString(cursor_important_folder_selected_number.getString(cursor_important_folder_selected_number.getColumnIndex("CONTACT_ID"))).replaceAll("'", "''") + "', ");
					sbf.append("'" + StringUtils.defaultString(cursor_important_folder_selected_number.getString(cursor_important_folder_selected_number.getColumnIndex("CONTACT_PHONE_NUMBER"))).replaceAll("'", "''") + "', ");
					sbf.append("'" + StringUtils.defaultString(cursor_important_folder_selected_number.getString(cursor_important_folder_selected_number.getColumnIndex("CONTACT_NAME"))).replaceAll("'", "''") + "' ");
					sbf.append("); ");
					writer.write(Seed.encode(sbf.toString()) + "\n");
					
					cursor_important_folder_selected_number.moveToNext(); 
				} cursor_important_folder_selected_number.close();
				writer.flush();

				publishProgress(total_max, 5);
				
				/** 통화상세 중요메모 테이블을 백업한다 */
				System.out.println("CALL_HISTORY_MARK_IMPORTANT");
				Cursor cursor_call_history_mark_important = cursor = db.rawQuery("SELECT * FROM CALL_HISTORY_MARK_IMPORTANT ", null);
				cursor_call_history_mark_important.moveToFirst(); while(!cursor_call_history_mark_important.isAfterLast()){
					sbf = new StringBuffer();
					sbf.append("INSERT INTO CALL_HISTORY_MARK_IMPORTANT_TMP(HISTORY_NO, MARK_POSITION, MEMO, REG_DATE)");
					sbf.append("VALUES(");
					sbf.append("'" + StringUtils.defaultString(cursor_call_history_mark_important.getString(cursor_call_history_mark_important.getColumnIndex("HISTORY_NO"))).replaceAll("'", "''") + "', ");
					sbf.append("'" + StringUtils.defaultString(cursor_call_history_mark_important.getString(cursor_call_history_mark_important.getColumnIndex("MARK_POSITION"))).replaceAll("'", "''") + "', ");
					sbf.append("'" + StringUtils.defaultString(cursor_call_history_mark_important.getString(cursor_call_history_mark_important.getColumnIndex("MEMO"))).replaceAll("'", "''") + "', ");
					sbf.append("'" + StringUtils.defaultString(cursor_call_history_mark_important.getString(cursor_call_history_mark_important.getColumnIndex("REG_DATE"))).replaceAll("'", "''") + "' ");
					sbf.append("); ");
					writer.write(Seed.encode(sbf.toString()) + "\n");
					
					cursor_call_history_mark_important.moveToNext(); 
				} cursor_call_history_mark_important.close();
				writer.flush();

				publishProgress(total_max, 6);
				
				/** 클라우드 업로드파일 테이블을 백업한다 */
				System.out.println("CLOUD_UPLOAD_HISTORY");
				Cursor cursor_cloud_upload_history = cursor = db.rawQuery("SELECT * FROM CLOUD_UPLOAD_HISTORY ", null);
				cursor_cloud_upload_history.moveToFirst(); while(!cursor_cloud_upload_history.isAfterLast()){
					sbf = new StringBuffer();
					sbf.append("INSERT INTO CLOUD_UPLOAD_HISTORY_TMP(SERVER_TYPE, FILE_NAME)");
					sbf.append("VALUES(");
					sbf.append("'" + StringUtils.defaultString(cursor_cloud_upload_history.getString(cursor_cloud_upload_history.getColumnIndex("SERVER_TYPE"))).replaceAll("'", "''") + "', ");
					sbf.append("'" + StringUtils.defaultString(cursor_cloud_upload_history.getString(cursor_cloud_upload_history.getColumnIndex("FILE_NAME"))).replaceAll("'", "''") + "' ");
					sbf.append("); ");
					writer.write(Seed.encode(sbf.toString()) + "\n");
					
					cursor_cloud_upload_history.moveToNext(); 
				} cursor_cloud_upload_history.close();
				writer.flush();
				
				publishProgress(total_max, 7);
				
				writer.close();
			} catch(Exception e){
				e.printStackTrace();
				// Any failure while opening or writing the file, or while reading a table, ends
				// the export here. Lines already written stay in callrecord.db2, and onPostExecute
				// shows the error text instead of the completion text.
				backup_failed = true;
			} finally {
				// The table being read, the file and the database are closed on every path.
				if (cursor != null) cursor.close();
				try { if (writer != null) writer.close(); } catch (IOException e) { e.printStackTrace(); }
				db.close();
				dbHelper.close();
			}
			
			// Published whether or not the export failed, so the progress reaches 8 of 8 before
			// onPostExecute runs.
			publishProgress(total_max, 8);
			
			return null;
		}
		
		@Override 
		protected void onProgressUpdate(Integer... values){
			super.onProgressUpdate(values);

			// Both values come from publishProgress as (max, current). In spinner style the dialog
			// shows only the spinner, so these values do not change what is displayed.
			mProgress.setMax(values[0]);
			mProgress.setProgress(values[1]);
			
		}
		    
	    @Override
	    protected void onPostExecute(Void result) {
	        super.onPostExecute(result);
	        
			if (mProgress != null && mProgress.isShowing()) {
				mProgress.dismiss();
			}
			
			/** .nomedia 파일을 생성한다. */
			CommonUtil.controlNomediaFile("create", ctx);
			
			// The completion message is shown only when the table export succeeded.
			CommonUtil.alertDialog(ctx, true
				, CommonUtil.getRscString(ctx, backup_failed ? R.string.setting_backup_db_title : R.string.setting_backuprestore_db_title1)
				, CommonUtil.getRscString(ctx, backup_failed ? R.string.setting_backup_db_error : R.string.setting_backuprestore_db_msg1)
				, CommonUtil.getRscString(ctx, R.string.setting_backuprestore_db_btn_ok)
				, null);
		}
	}
	
	
	/////////////////////////////////////////////////////////////////////////
	// DB 복원:: 통화기록
	/////////////////////////////////////////////////////////////////////////
	private class Task_DB_Restore extends AsyncTask<String, Integer, Void>{
		/**
		 * Built and shown in onPreExecute, then dismissed in onPostExecute once the restore has
		 * finished.
		 */
		ProgressDialog mProgress;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// The title and message use the same resource string. setMax(0) is replaced by the
			// first progress update.
			mProgress = new ProgressDialog(ctx);
			mProgress.setTitle(CommonUtil.getRscString(ctx, R.string.setting_backuprestore_db_title2));
			mProgress.setMessage(CommonUtil.getRscString(ctx, R.string.setting_backuprestore_db_title2));
			mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgress.setMax(0);
			mProgress.setCancelable(false);
			mProgress.show();
		}

	    @Override
	    protected Void doInBackground(String... params) {
	    	// Three checkpoints: staging tables loaded, folder and ignore numbers shifted, and
	    	// final merge done.
	    	int total_max = 3;
	    	
	    	publishProgress(total_max, 0);
	    	
			DBHelper dbHelper = new DBHelper(ctx);
			SQLiteDatabase db = dbHelper.getWritableDatabase();

			/** DB 백업파일 */
			File db_file = new File(CommonUtil.getPath(ctx) + File.separator + "callrecord.db");
			/** Seed DB 백업파일 */
			File db_file2 = new File(CommonUtil.getPath(ctx) + File.separator + "callrecord.db2");

			/** 임시테이블 초기화 */
			db.execSQL("DELETE FROM CALL_HISTORY_TMP");
			// All seven staging tables are emptied before loading, so rows from an earlier,
			// interrupted restore cannot be merged a second time.
			db.execSQL("DELETE FROM CALL_HISTORY_SPLIT_TMP");
			db.execSQL("DELETE FROM IGNORE_PERSON_TMP");
			db.execSQL("DELETE FROM IMPORTANT_FOLDER_TMP");
			db.execSQL("DELETE FROM IMPORTANT_FOLDER_SELECTED_NUMBER_TMP");
			db.execSQL("DELETE FROM CALL_HISTORY_MARK_IMPORTANT_TMP");
			db.execSQL("DELETE FROM CLOUD_UPLOAD_HISTORY_TMP");

			// The line-per-row file takes priority. The old SQLite backup is used only when
			// callrecord.db2 is absent.
			if (db_file2.exists()) {
   				BufferedReader inFile = null;
   				try {
					inFile = new BufferedReader(new FileReader(db_file2));
					String sLine;
					// Each decoded line is parsed and bound by execBackupStatement. The first line
					// it rejects throws an SQLException, which ends the loop, so later lines are
					// not loaded. Rows loaded before that line stay, and the restore continues
					// with them.
					while((sLine = inFile.readLine()) != null){
						execBackupStatement(db, Seed.decode(sLine));
					} 
				} 
				catch (FileNotFoundException e) { e.printStackTrace(); } 
				catch (SQLException e) { e.printStackTrace(); } 
				catch (IOException e) { e.printStackTrace(); }
				finally {
					try { if (inFile != null) inFile.close(); } catch (IOException e) { e.printStackTrace(); }
				}
   			} else if (db_file.exists()) {
				// The older backup is a complete SQLite file opened read-only. Its rows are copied
				// into the staging tables with the same quoting as the backup export.
				SQLiteDatabase db_external = SQLiteDatabase.openDatabase(CommonUtil.getPath(ctx) + File.separator + "callrecord.db", null, SQLiteDatabase.OPEN_READONLY);
				StringBuffer sbf = new StringBuffer();
				
				/** 통화기록 가져오기 */
				Cursor cursor_call_history = db_external.rawQuery(" SELECT * FROM CALL_HISTORY", null);
				cursor_call_history.moveToFirst(); while(!cursor_call_history.isAfterLast()){
					sbf = new StringBuffer();
					// This column list has no STAR_YN, and the old-file branch copies no
					// CALL_HISTORY_SPLIT rows. Split rows for these records are rebuilt later from
					// the multi-line fields.
					sbf.append("INSERT INTO CALL_HISTORY_TMP(HISTORY_NO, CALL_TYPE, AUDIO_SOURCE, SAMPLING_RATE, PHONE_NUMBER, CONTACTS_NAME, CALL_LENGTH, FILE_SIZE, FILE_NAME, LISTEN_YN, LISTEN_COUNT, MEMO, IMPORTANT_YN, IMPORTANT_FOLDER_NO, REG_DATE)");
					sbf.append("VALUES(");
					sbf.append("'" + StringUtils.defaultString(cursor_call_history.getString(cursor_call_history.getColumnIndex("HISTORY_NO"))).replaceAll("'", "''") + "', ");
					sbf.append("'" + StringUtils.defaultString(cursor_call_history.getString(cursor_call_history.getColumnIndex("CALL_TYPE"))).replaceAll("'", "''") + "', ");
					sbf.append("'" + StringUtils.defaultString(cursor_call_history.getString(cursor_call_history.getColumnIndex("AUDIO_SOURCE"))).replaceAll("'", "''") + "', ");
					sbf.append("'" + StringUtils.defaultString(cursor_call_history.getString(cursor_call_history.getColumnIndex("SAMPLING_RATE"))).replaceAll("'", "''") + "', ");
					sbf.append("'" + StringUtils.defaultString(cursor_call_history.getString(cursor_call_history.getColumnIndex("PHONE_NUMBER"))).replaceAll("'", "''") + "', ");
					sbf.append("'" + StringUtils.defaultString(cursor_call_history.getString(cursor_call_history.getColumnIndex("CONTACTS_NAME"))).replaceAll("'", "''") + "', ");
					sbf.append("'" + StringUtils.defaultString(cursor_call_history.getString(cursor_call_history.getColumnIndex("CALL_LENGTH"))).replaceAll("'", "''") + "', ");
					sbf.append("'" + StringUtils.defaultString(cursor_call_history.getString(cursor_call_history.getColumnIndex("FILE_SIZE"))).replaceAll("'", "''") + "', ");
					sbf.append("'" + StringUtils.defaultString(cursor_call_history.getString(cursor_call_history.getColumnIndex("FILE_NAME"))).replaceAll("'", "''") + "', ");
					sbf.append("'" + StringUtils.defaultString(cursor_call_history.getString(cursor_call_history.getColumnIndex("LISTEN_YN"))).replaceAll("'", "''") + "', ");
					sbf.append("'" + StringUtils.defaultString(cursor_call_history.getString(cursor_call_history.getColumnIndex("LISTEN_COUNT"))).replaceAll("'", "''") + "', ");
					sbf.append("'" + StringUtils.defaultString(cursor_call_history.getString(cursor_call_history.getColumnIndex("MEMO"))).replaceAll("'", "''") + "', ");
					sbf.append("'" + StringUtils.defaultString(cursor_call_history.getString(cursor_call_history.getColumnIndex("IMPORTANT_YN"))).replaceAll("'", "''") + "', ");
					sbf.append("'" + StringUtils.defaultString(cursor_call_history.getString(cursor_call_history.getColumnIndex("IMPORTANT_FOLDER_NO"))).replaceAll("'", "''") + "', ");
					sbf.append("'" + StringUtils.defaultString(cursor_call_history.getString(cursor_call_history.getColumnIndex("REG_DATE"))).replaceAll("'", "''") + "' ");
					sbf.append("); ");
					// Unlike the line-file branch, these statements are built from values read out
					// of the SQLite file and run as literal SQL, with each value quoted by
					// doubling its single quotes.
					db.execSQL(sbf.toString());
					cursor_call_history.moveToNext(); 
				} cursor_call_history.close();
				
				/** 무시번호 가져오기 */
				Cursor cursor_ignore_person = db_external.rawQuery(" SELECT * FROM IGNORE_PERSON", null);
				cursor_ignore_person.moveToFirst(); while(!cursor_ignore_person.isAfterLast()){
					sbf = new StringBuffer();
					sbf.append("INSERT INTO IGNORE_PERSON_TMP(IGNORE_NO, CONTACT_NAME, CONTACT_PHONE_NUMBER, REG_DATE)");
					sbf.append("VALUES(");
					sbf.append("'" + StringUtils.defaultString(cursor_ignore_person.getString(cursor_ignore_person.getColumnIndex("IGNORE_NO"))).replaceAll("'", "''") + "', ");
					sbf.append("'" + StringUtils.defaultString(cursor_ignore_person.getString(cursor_ignore_person.getColumnIndex("CONTACT_NAME"))).replaceAll("'", "''") + "', ");
					sbf.append("'" + StringUtils.defaultString(cursor_ignore_person.getString(cursor_ignore_person.getColumnIndex("CONTACT_PHONE_NUMBER"))).replaceAll("'", "''") + "', ");
					sbf.append("'" + StringUtils.defaultString(cursor_ignore_person.getString(cursor_ignore_person.getColumnIndex("REG_DATE"))).replaceAll("'", "''") + "' ");
					sbf.append("); ");
					db.execSQL(sbf.toString());
					cursor_ignore_person.moveToNext(); 
				} cursor_ignore_person.close();
				
				/** 중요표시폴더 가져오기 */
				Cursor cursor_important_folder = db_external.rawQuery(" SELECT * FROM IMPORTANT_FOLDER", null);
				cursor_important_folder.moveToFirst(); while(!cursor_important_folder.isAfterLast()){
					sbf = new StringBuffer();
					sbf.append("INSERT INTO IMPORTANT_FOLDER_TMP(IMPORTANT_FOLDER_NO, IMPORTANT_FOLDER_TYPE, IMPORTANT_FOLDER_NAME, IMPORTANT_FOLDER_COLOR, SEQ)");
					sbf.append("VALUES(");
					sbf.append("'" + StringUtils.defaultString(cursor_important_folder.getString(cursor_important_folder.getColumnIndex("IMPORTANT_FOLDER_NO"))).replaceAll("'", "''") + "', ");
					sbf.append("'" + StringUtils.defaultString(cursor_important_folder.getString(cursor_important_folder.getColumnIndex("IMPORTANT_FOLDER_TYPE"))).replaceAll("'", "''") + "', ");
					sbf.append("'" + StringUtils.defaultString(cursor_important_folder.getString(cursor_important_folder.getColumnIndex("IMPORTANT_FOLDER_NAME"))).replaceAll("'", "''") + "', ");
					sbf.append("'" + StringUtils.defaultString(cursor_important_folder.getString(cursor_important_folder.getColumnIndex("IMPORTANT_FOLDER_COLOR"))).replaceAll("'", "''") + "', ");
					sbf.append("'" + StringUtils.defaultString(cursor_important_folder.getString(cursor_important_folder.getColumnIndex("SEQ"))).replaceAll("'", "''") + "' ");
					sbf.append("); ");
					db.execSQL(sbf.toString());
					cursor_important_folder.moveToNext(); 
				} cursor_important_folder.close();
				
				/** 중요표시폴더번호 가져오기 */
				Cursor cursor_important_folder_selected_number = db_external.rawQuery(" SELECT * FROM IMPORTANT_FOLDER_SELECTED_NUMBER", null);
				cursor_important_folder_selected_number.moveToFirst(); while(!cursor_important_folder_selected_number.isAfterLast()){
					sbf = new StringBuffer();
					sbf.append("INSERT INTO IMPORTANT_FOLDER_SELECTED_NUMBER_TMP(IMPORTANT_FOLDER_NO, SELECTED_CONTACT_TYPE, CONTACT_ID, CONTACT_PHONE_NUMBER, CONTACT_NAME)");
					sbf.append("VALUES(");
					sbf.append("'" + StringUtils.defaultString(cursor_important_folder_selected_number.getString(cursor_important_folder_selected_number.getColumnIndex("IMPORTANT_FOLDER_NO"))).replaceAll("'", "''") + "', ");
					sbf.append("'" + StringUtils.defaultString(cursor_important_folder_selected_number.getString(cursor_important_folder_selected_number.getColumnIndex("SELECTED_CONTACT_TYPE"))).replaceAll("'", "''") + "', ");
					sbf.append("'" + StringUtils.defaultString(cursor_important_folder_selected_number.getString(cursor_important_folder_selected_number.getColumnIndex("CONTACT_ID"))).replaceAll("'", "''") + "', ");
					sbf.append("'" + StringUtils.defaultString(cursor_important_folder_selected_number.getString(cursor_important_folder_selected_number.getColumnIndex("CONTACT_PHONE_NUMBER"))).replaceAll("'", "''") + "', ");
					sbf.append("'" + StringUtils.defaultString(cursor_important_folder_selected_number.getString(cursor_important_folder_selected_number.getColumnIndex("CONTACT_NAME"))).replaceAll("'", "''") + "' ");
					sbf.append("); ");
					db.execSQL(sbf.toString());
					cursor_important_folder_selected_number.moveToNext(); 
				} cursor_important_folder_selected_number.close();
				
				/** 통화상세 중요메모 가져오기 */
				Cursor cursor_call_history_mark_important = db_external.rawQuery(" SELECT * FROM CALL_HISTORY_MARK_IMPORTANT", null);
				cursor_call_history_mark_important.moveToFirst(); while(!cursor_call_history_mark_important.isAfterLast()){
					sbf = new StringBuffer();
					sbf.append("INSERT INTO CALL_HISTORY_MARK_IMPORTANT_TMP(HISTORY_NO, MARK_POSITION, MEMO, REG_DATE)");
					sbf.append("VALUES(");
					sbf.append("'" + StringUtils.defaultString(cursor_call_history_mark_important.getString(cursor_call_history_mark_important.getColumnIndex("HISTORY_NO"))).replaceAll("'", "''") + "', ");
					sbf.append("'" + StringUtils.defaultString(cursor_call_history_mark_important.getString(cursor_call_history_mark_important.getColumnIndex("MARK_POSITION"))).replaceAll("'", "''") + "', ");
					sbf.append("'" + StringUtils.defaultString(cursor_call_history_mark_important.getString(cursor_call_history_mark_important.getColumnIndex("MEMO"))).replaceAll("'", "''") + "', ");
					sbf.append("'" + StringUtils.defaultString(cursor_call_history_mark_important.getString(cursor_call_history_mark_important.getColumnIndex("REG_DATE"))).replaceAll("'", "''") + "' ");
					sbf.append("); ");
					db.execSQL(sbf.toString());
					cursor_call_history_mark_important.moveToNext(); 
				} cursor_call_history_mark_important.close();
				
				/** 클라우드 업로드파일 가져오기 */
				Cursor cursor_cloud_upload_history = db_external.rawQuery(" SELECT * FROM CLOUD_UPLOAD_HISTORY", null);
				cursor_cloud_upload_history.moveToFirst(); while(!cursor_cloud_upload_history.isAfterLast()){
					sbf = new StringBuffer();
					sbf.append("INSERT INTO CLOUD_UPLOAD_HISTORY_TMP(SERVER_TYPE, FILE_NAME)");
					sbf.append("VALUES(");
					sbf.append("'" + StringUtils.defaultString(cursor_cloud_upload_history.getString(cursor_cloud_upload_history.getColumnIndex("SERVER_TYPE"))).replaceAll("'", "''") + "', ");
					sbf.append("'" + StringUtils.defaultString(cursor_cloud_upload_history.getString(cursor_cloud_upload_history.getColumnIndex("FILE_NAME"))).replaceAll("'", "''") + "' ");
					sbf.append("); ");
					db.execSQL(sbf.toString());
					cursor_cloud_upload_history.moveToNext(); 
				} cursor_cloud_upload_history.close();

				// Closed only on this branch; the line-file branch never opens an external
				// database.
				db_external.close();
   			}
	    	
	    	// Step 1 of 3: every staging table now holds the backup's rows with their original key
	    	// numbers.
	    	publishProgress(total_max, 1);  

			/** 백업 임시파일과 기존 데이터베이스 간의 중요표시폴더 번호를 변경시킨다. */
			int max_folder_no = 1;
			int max_folder_seq = 1;
			// Reads the current highest folder number and sequence in the live table. The
			// following UPDATEs shift the backup's folders past these values.
			Cursor cursor_max_folder_no = db.rawQuery(" SELECT MAX(IMPORTANT_FOLDER_NO) MAX_IMPORTANT_FOLDER_NO, MAX(SEQ) MAX_SEQ FROM IMPORTANT_FOLDER", null);
			cursor_max_folder_no.moveToFirst(); while(!cursor_max_folder_no.isAfterLast()){
				max_folder_no = cursor_max_folder_no.getInt(cursor_max_folder_no.getColumnIndex("MAX_IMPORTANT_FOLDER_NO"));
				max_folder_seq = cursor_max_folder_no.getInt(cursor_max_folder_no.getColumnIndex("MAX_SEQ"));
				cursor_max_folder_no.moveToNext(); 
			} cursor_max_folder_no.close();
			
			// Folder 1 is left as is in all three staging tables, so records filed under it stay
			// in the existing folder 1. Other folders move up by max_folder_no-1. For example, if
			// the live maximum is 5, backup folder 2 becomes 6 and folder 3 becomes 7, and folder
			// 6 is the next number after 5.
			db.execSQL("UPDATE CALL_HISTORY_TMP SET IMPORTANT_FOLDER_NO=IMPORTANT_FOLDER_NO+"+(max_folder_no-1)+" WHERE IMPORTANT_FOLDER_NO > 1");
			// SEQ is shifted by max_folder_seq-1 in the same statement, so restored folders sort
			// after the existing ones. For example, with a live maximum SEQ of 4, backup SEQ 2
			// becomes 5.
			db.execSQL("UPDATE IMPORTANT_FOLDER_TMP SET IMPORTANT_FOLDER_NO=IMPORTANT_FOLDER_NO+"+(max_folder_no-1)+", SEQ=SEQ+"+(max_folder_seq-1)+" WHERE IMPORTANT_FOLDER_NO > 1");
			db.execSQL("UPDATE IMPORTANT_FOLDER_SELECTED_NUMBER_TMP SET IMPORTANT_FOLDER_NO=IMPORTANT_FOLDER_NO+"+(max_folder_no-1)+" WHERE IMPORTANT_FOLDER_NO > 1");
			
			/** 백업 임시파일과 기존 데이터베이스 간의 무시번호 번호를 변경시킨다. */
			int max_ignore_no = 1;
			// IFNULL gives 0 on an empty ignore table, so the staged numbers stay unchanged in
			// that case.
			Cursor cursor_max_ignore_no = db.rawQuery(" SELECT IFNULL(MAX(IGNORE_NO), 0) MAX_IGNORE_NO FROM IGNORE_PERSON", null);
			cursor_max_ignore_no.moveToFirst(); while(!cursor_max_ignore_no.isAfterLast()){
				max_ignore_no = cursor_max_ignore_no.getInt(cursor_max_ignore_no.getColumnIndex("MAX_IGNORE_NO"));
				cursor_max_ignore_no.moveToNext(); 
			} cursor_max_ignore_no.close();
			
			// Every staged ignore number is shifted by the live maximum. For example, with a live
			// maximum of 3, backup numbers 1 and 2 become 4 and 5.
			db.execSQL("UPDATE IGNORE_PERSON_TMP SET IGNORE_NO=IGNORE_NO+"+max_ignore_no);

			publishProgress(total_max, 2);  
			
			/** 임시파일로부터 통화기록을 가져온다. */
			restore_cnt = 0;
			
			/** 백업 임시파일과 기존 데이터베이스 간의 중복되지 않는 번호(HISTORY_NO)를 재설정한다. */
			int max_history_no = 1;
			// Single aggregate row: the loop body runs once, setting max_history_no to the live
			// maximum plus one. An empty CALL_HISTORY gives 0+1=1.
			Cursor cursor_max_history_no = db.rawQuery(" SELECT IFNULL(MAX(HISTORY_NO), 0) MAX_HISTORY_NO FROM CALL_HISTORY", null);
			cursor_max_history_no.moveToFirst(); while(!cursor_max_history_no.isAfterLast()){
				max_history_no = cursor_max_history_no.getInt(cursor_max_history_no.getColumnIndex("MAX_HISTORY_NO"));
				cursor_max_history_no.moveToNext(); 
				// After this increment max_history_no is the first free number. It is assigned to
				// restored records in order and incremented after each one.
				max_history_no++;
			} cursor_max_history_no.close();
			
			// restore_cnt was reset just above and counts only records inserted by this loop.
			// onPostExecute shows that count.
			Cursor cursor_history_tmp = db.rawQuery(" SELECT * FROM CALL_HISTORY_TMP", null);
			cursor_history_tmp.moveToFirst(); while(!cursor_history_tmp.isAfterLast()){
				/** 중복여부 검사 */
				Cursor cursor_exist = db.rawQuery(" SELECT IFNULL(COUNT(*), 0) AS CNT FROM CALL_HISTORY WHERE REG_DATE=? ", new String[]{cursor_history_tmp.getString(cursor_history_tmp.getColumnIndex("REG_DATE"))});
				// REG_DATE alone decides whether a record is a duplicate. Any live row with the
				// same REG_DATE counts as existing, whatever its other columns hold.
				cursor_exist.moveToFirst(); if(!cursor_exist.isAfterLast()){
					int exist_cnt = cursor_exist.getInt(cursor_exist.getColumnIndex("CNT"));
					// Only the base name of the stored path is kept. It is rejoined with the
					// current backup folder, because backup moved recordings there.
					File file = new File(cursor_history_tmp.getString(cursor_history_tmp.getColumnIndex("FILE_NAME")));
					
					// A new record is inserted. A record whose REG_DATE already exists only has
					// its file path updated, in the else branch.
					if (exist_cnt == 0) {
						/** 통화기록 복원 */
						StringBuffer sbf = new StringBuffer();

						/** 버전코드 88 미만: HISTORY_NO는 자동으로 부여된다. */
						if (CommonUtil.getVersionCode(ctx) < 88){
							// In this branch the contact name is looked up again from the phone
							// number with hyphens removed. STAR_YN and FILE_NAME_ORIGINAL are not
							// written.
							sbf.append("\tINSERT INTO CALL_HISTORY (CALL_TYPE, AUDIO_SOURCE, SAMPLING_RATE, PHONE_NUMBER, CONTACTS_NAME, CALL_LENGTH, FILE_SIZE, FILE_NAME, LISTEN_YN, LISTEN_COUNT, MEMO, IMPORTANT_YN, IMPORTANT_FOLDER_NO, REG_DATE)VALUES(\t");
							sbf.append("\t?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? \t");
							sbf.append("\t)\t");
							
							db.execSQL(sbf.toString(), new Object[]{
									cursor_history_tmp.getString(cursor_history_tmp.getColumnIndex("CALL_TYPE")),
									cursor_history_tmp.getString(cursor_history_tmp.getColumnIndex("AUDIO_SOURCE")),
									cursor_history_tmp.getString(cursor_history_tmp.getColumnIndex("SAMPLING_RATE")),
									cursor_history_tmp.getString(cursor_history_tmp.getColumnIndex("PHONE_NUMBER")),
									CommonUtil.getContactName(ctx, cursor_history_tmp.getString(cursor_history_tmp.getColumnIndex("PHONE_NUMBER")).replaceAll("-", "")),
									cursor_history_tmp.getString(cursor_history_tmp.getColumnIndex("CALL_LENGTH")),
									cursor_history_tmp.getString(cursor_history_tmp.getColumnIndex("FILE_SIZE")),
									CommonUtil.getPath(ctx) + File.separator + StringUtils.defaultString(file.getName()),
									cursor_history_tmp.getString(cursor_history_tmp.getColumnIndex("LISTEN_YN")),
									cursor_history_tmp.getString(cursor_history_tmp.getColumnIndex("LISTEN_COUNT")),
									cursor_history_tmp.getString(cursor_history_tmp.getColumnIndex("MEMO")),
									cursor_history_tmp.getString(cursor_history_tmp.getColumnIndex("IMPORTANT_YN")),
									cursor_history_tmp.getString(cursor_history_tmp.getColumnIndex("IMPORTANT_FOLDER_NO")),
									cursor_history_tmp.getString(cursor_history_tmp.getColumnIndex("REG_DATE"))
								});
						}
						/** 버전코드 88 이상: 중복되지 않는 HISTORY_NO를 직접 지정한다. */
						else {
							// This branch sets HISTORY_NO explicitly to the next free number and
							// fills FILE_NAME_ORIGINAL with the bare file name.
							sbf.append("\tINSERT INTO CALL_HISTORY (HISTORY_NO, CALL_TYPE, AUDIO_SOURCE, SAMPLING_RATE, PHONE_NUMBER, CONTACTS_NAME, CALL_LENGTH, FILE_SIZE, FILE_NAME, FILE_NAME_ORIGINAL, LISTEN_YN, LISTEN_COUNT, MEMO, STAR_YN, IMPORTANT_YN, IMPORTANT_FOLDER_NO, REG_DATE)VALUES(\t");
							sbf.append("\t?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? \t");
							sbf.append("\t)\t");
							
							db.execSQL(sbf.toString(), new Object[]{
									max_history_no,
									cursor_history_tmp.getString(cursor_history_tmp.getColumnIndex("CALL_TYPE")),
									cursor_history_tmp.getString(cursor_history_tmp.getColumnIndex("AUDIO_SOURCE")),
									cursor_history_tmp.getString(cursor_history_tmp.getColumnIndex("SAMPLING_RATE")),
									cursor_history_tmp.getString(cursor_history_tmp.getColumnIndex("PHONE_NUMBER")),
									cursor_history_tmp.getString(cursor_history_tmp.getColumnIndex("CONTACTS_NAME")),
									cursor_history_tmp.getString(cursor_history_tmp.getColumnIndex("CALL_LENGTH")),
									cursor_history_tmp.getString(cursor_history_tmp.getColumnIndex("FILE_SIZE")),
									CommonUtil.getPath(ctx) + File.separator + StringUtils.defaultString(file.getName()),
									StringUtils.defaultString(file.getName()),
									cursor_history_tmp.getString(cursor_history_tmp.getColumnIndex("LISTEN_YN")),
									cursor_history_tmp.getString(cursor_history_tmp.getColumnIndex("LISTEN_COUNT")),
									cursor_history_tmp.getString(cursor_history_tmp.getColumnIndex("MEMO")),
									cursor_history_tmp.getString(cursor_history_tmp.getColumnIndex("STAR_YN")),
									cursor_history_tmp.getString(cursor_history_tmp.getColumnIndex("IMPORTANT_YN")),
									cursor_history_tmp.getString(cursor_history_tmp.getColumnIndex("IMPORTANT_FOLDER_NO")),
									cursor_history_tmp.getString(cursor_history_tmp.getColumnIndex("REG_DATE"))
								});
						}
						
						/** 버전과 상관없이 분할통화와 중요표시메모내역을 초기화하고 복원한다. */
						String sql = "\tDELETE FROM CALL_HISTORY_SPLIT WHERE CALL_HISTORY_NO='"+max_history_no+"'\t";
						// Any split rows already keyed by the new number are removed first, so the
						// copy below leaves exactly the backup's split rows for this record.
						db.execSQL(sql);
						
						sql = "\tINSERT INTO CALL_HISTORY_SPLIT(CALL_HISTORY_NO, CALL_SEQ, CALL_TYPE, PHONE_NUMBER, CONTACT_NAME)\t";
						// Copies the backup's split rows for this record's original HISTORY_NO and
						// renumbers them to max_history_no through the constant select column.
						sql += "\tSELECT "+max_history_no+" CALL_HISTORY_NO, CALL_SEQ, CALL_TYPE, PHONE_NUMBER, CONTACT_NAME FROM CALL_HISTORY_SPLIT_TMP WHERE CALL_HISTORY_NO=?\t";
						db.execSQL(sql, new Object[]{cursor_history_tmp.getString(cursor_history_tmp.getColumnIndex("HISTORY_NO"))});
						
						sql = "\tDELETE FROM CALL_HISTORY_MARK_IMPORTANT WHERE HISTORY_NO='"+max_history_no+"'\t";
						db.execSQL(sql);

						sql = "\tINSERT INTO CALL_HISTORY_MARK_IMPORTANT(HISTORY_NO, MARK_POSITION, MEMO, REG_DATE)\t";
						sql += "\tSELECT "+max_history_no+" HISTORY_NO, MARK_POSITION, MEMO, REG_DATE FROM CALL_HISTORY_MARK_IMPORTANT_TMP WHERE HISTORY_NO=?\t";
						db.execSQL(sql, new Object[]{cursor_history_tmp.getString(cursor_history_tmp.getColumnIndex("HISTORY_NO"))});
						
						/** 다음 통화기록의 HISTORY_NO */
						max_history_no++;
						
						// Counted only for inserted records; path updates on existing records are
						// not counted.
						restore_cnt++;
					} else {
						/** 이미 존재하는 통화기록은 파일경로를 현재 백업경로로 설정한다. */
						db.execSQL("UPDATE CALL_HISTORY SET FILE_NAME=? WHERE REG_DATE=?", new Object[]{
								CommonUtil.getPath(ctx) + File.separator + file.getName(),
								cursor_history_tmp.getString(cursor_history_tmp.getColumnIndex("REG_DATE"))
						});
					}
				} cursor_exist.close(); 
				cursor_history_tmp.moveToNext(); 
			} 
			cursor_history_tmp.close();
			
			/** 분할통화 내역이 없는 통화기록에 대해 분할처리를 해준다. */
			Cursor cursor_history = db.rawQuery(" SELECT * FROM CALL_HISTORY WHERE HISTORY_NO NOT IN (SELECT CALL_HISTORY_NO FROM CALL_HISTORY_SPLIT) ", null);
			// Selects every live record, old or restored, that has no split row at all, and
			// generates its split rows from its own fields.
			cursor_history.moveToFirst(); while(!cursor_history.isAfterLast()){
				String history_no = cursor_history.getString(cursor_history.getColumnIndex("HISTORY_NO"));
				String call_type = cursor_history.getString(cursor_history.getColumnIndex("CALL_TYPE"));
				String phone_number = cursor_history.getString(cursor_history.getColumnIndex("PHONE_NUMBER"));
				String contact_name = cursor_history.getString(cursor_history.getColumnIndex("CONTACTS_NAME"));
				
				// A phone number without a newline becomes a single split row with sequence 1. A
				// null phone number, call type or contact name makes these string calls throw,
				// which ends the task.
				if (phone_number.indexOf("\n") == -1){
					db.execSQL("\tINSERT INTO CALL_HISTORY_SPLIT (CALL_HISTORY_NO, CALL_SEQ, CALL_TYPE, PHONE_NUMBER, CONTACT_NAME)VALUES(?, ?, ?, ?, ?)\t", new Object[]{
							history_no,
							1,
							call_type,
							phone_number,
							contact_name
						});
				} else {
					// Multi-party records store one entry per line in each field. Only as many
					// rows as the shortest field has lines are created. For example, call types
					// "1\n2", numbers "a\nb" and names "X\nY\nZ" produce two rows with sequences 1
					// and 2. The -1 limit keeps trailing empty entries, so a trailing newline
					// counts as a line.
					int min_length = Math.min(call_type.split("\n", -1).length, Math.min(contact_name.split("\n", -1).length, phone_number.split("\n", -1).length));
					for (int i = 0; i < min_length; i ++){
						db.execSQL("\tINSERT INTO CALL_HISTORY_SPLIT (CALL_HISTORY_NO, CALL_SEQ, CALL_TYPE, PHONE_NUMBER, CONTACT_NAME)VALUES(?, ?, ?, ?, ?)\t", new Object[]{
								history_no,
								i+1,
								call_type.split("\n", -1)[i],
								phone_number.split("\n", -1)[i],
								contact_name.split("\n", -1)[i]
							});
					}
				}
				
				cursor_history.moveToNext(); 
			} cursor_history.close();
			
			/** 나머지 임시테이블 데이터를 가져온다 */
			/** 무시번호 가져오기 */
			String sql = "\tINSERT INTO IGNORE_PERSON(IGNORE_NO, CONTACT_NAME, CONTACT_PHONE_NUMBER, REG_DATE)\t";
			// Ignore numbers were already shifted past the live maximum, so these inserts take
			// numbers above the existing ones.
			sql += "\tSELECT IGNORE_NO, CONTACT_NAME, CONTACT_PHONE_NUMBER, REG_DATE FROM IGNORE_PERSON_TMP\t";
			db.execSQL(sql);
			
			/** 중요표시폴더 가져오기 */
			sql = "\tINSERT INTO IMPORTANT_FOLDER(IMPORTANT_FOLDER_NO, IMPORTANT_FOLDER_TYPE, IMPORTANT_FOLDER_NAME, IMPORTANT_FOLDER_COLOR, SEQ)\t";
			// Backup folder 1 is not copied; records that point to folder 1 use the existing live
			// folder 1.
			sql += "\tSELECT IMPORTANT_FOLDER_NO, IMPORTANT_FOLDER_TYPE, IMPORTANT_FOLDER_NAME, IMPORTANT_FOLDER_COLOR, SEQ FROM IMPORTANT_FOLDER_TMP WHERE IMPORTANT_FOLDER_NO!=1\t";
			db.execSQL(sql);
			
			/** 중요표시폴더번호 가져오기 */
			sql = "\tINSERT INTO IMPORTANT_FOLDER_SELECTED_NUMBER(IMPORTANT_FOLDER_NO, SELECTED_CONTACT_TYPE, CONTACT_ID, CONTACT_PHONE_NUMBER, CONTACT_NAME)\t";
			sql += "\tSELECT IMPORTANT_FOLDER_NO, SELECTED_CONTACT_TYPE, CONTACT_ID, CONTACT_PHONE_NUMBER, CONTACT_NAME FROM IMPORTANT_FOLDER_SELECTED_NUMBER_TMP\t";
			db.execSQL(sql);
			
			/** 클라우드 업로드 파일 가져오기 */
			sql = "\tINSERT INTO CLOUD_UPLOAD_HISTORY(SERVER_TYPE, FILE_NAME)\t";
			sql += "\tSELECT SERVER_TYPE, FILE_NAME FROM CLOUD_UPLOAD_HISTORY_TMP\t";
			db.execSQL(sql);

			/** 임시테이블 초기화 */
			db.execSQL("DELETE FROM CALL_HISTORY_TMP");
			// The staging tables are emptied again after the merge, so the next restore starts
			// from empty tables.
			db.execSQL("DELETE FROM CALL_HISTORY_SPLIT_TMP");
			db.execSQL("DELETE FROM IGNORE_PERSON_TMP");
			db.execSQL("DELETE FROM IMPORTANT_FOLDER_TMP");
			db.execSQL("DELETE FROM IMPORTANT_FOLDER_SELECTED_NUMBER_TMP");
			db.execSQL("DELETE FROM CALL_HISTORY_MARK_IMPORTANT_TMP");
			db.execSQL("DELETE FROM CLOUD_UPLOAD_HISTORY_TMP");

			// The database is closed before the final progress step and before onPostExecute reads
			// restore_cnt.
			db.close();
			
			publishProgress(total_max, 3);  
			
			System.out.println("DB복원 완료");
			
	        return null;
	    }
	    @Override	
	    protected void onProgressUpdate(Integer... values){
	    	super.onProgressUpdate(values);

			// Same (max, current) pair as in the backup task; the spinner style shows no numbers.
			mProgress.setMax(values[0]);
			mProgress.setProgress(values[1]);
	    }
	    @Override
	    protected void onPostExecute(Void result) {
	        super.onPostExecute(result);
	        
			if (mProgress != null && mProgress.isShowing()) {
				mProgress.dismiss();
			}
			
			// The #s1 placeholder becomes the number of records inserted, so a backup whose
			// records all exist already reports 0.
			CommonUtil.alertDialog(ctx, true
				, CommonUtil.getRscString(ctx, R.string.setting_backuprestore_db_title2)
				, CommonUtil.getRscString(ctx, R.string.setting_backuprestore_db_msg2).replaceAll("#s1", restore_cnt+"")
				, CommonUtil.getRscString(ctx, R.string.setting_backuprestore_db_btn_ok)
				, null);
	    }

	    /**
	     * 백업파일의 INSERT 문을 해석하여 임시테이블에 바인딩 값으로 입력한다.
	     */
	    private void execBackupStatement(SQLiteDatabase db, String statement) {
	    	// A null statement is matched as an empty string and rejected by the pattern, like any
	    	// other line that is not a single INSERT.
	    	Matcher m = BACKUP_INSERT_PATTERN.matcher(statement == null ? "" : statement);
	    	// Only INSERT statements into the seven staging tables are accepted. Group 1 is the
	    	// table name, group 2 the column list, and group 3 everything between VALUES( and the
	    	// last ) before the semicolon.
	    	if (!m.matches() || !BACKUP_TABLES.contains(m.group(1))) {
	    		throw new SQLException("Unsupported backup statement");
	    	}
	    	// The pattern only allows word characters separated by commas and spaces, so splitting
	    	// on commas gives bare column names.
	    	String[] columns = m.group(2).split("\\s*,\\s*");
	    	List<String> values = parseBackupValues(m.group(3));
	    	// The value count must equal the column count. For example, two columns with three
	    	// quoted values are rejected, and the SQLException ends the restore loop.
	    	if (values == null || values.size() != columns.length) {
	    		throw new SQLException("Unsupported backup statement");
	    	}
	    	// Only the table and column names, which matched \w+, go into the SQL text. Every
	    	// value is passed as a bound argument.
	    	StringBuilder sql = new StringBuilder("INSERT INTO ").append(m.group(1)).append("(");
	    	StringBuilder marks = new StringBuilder();
	    	for (int i = 0; i < columns.length; i++) {
	    		if (i > 0) { sql.append(", "); marks.append(", "); }
	    		sql.append(columns[i]);
	    		marks.append("?");
	    	}
	    	sql.append(")VALUES(").append(marks).append(")");
	    	// The values are bound as strings. For example, the columns A, B with values '7',
	    	// 'x''y' run as INSERT INTO T(A, B)VALUES(?, ?) with arguments 7 and x'y.
	    	db.execSQL(sql.toString(), values.toArray());
	    }

	    /**
	     * 'a', 'b', ... 형식의 값 목록을 해석한다. 형식이 맞지 않으면 null을 반환한다.
	     */
	    private List<String> parseBackupValues(String s) {
	    	// Parses a comma-separated list of single-quoted strings. Any unquoted token, a
	    	// missing closing quote, or text other than a comma between values returns null.
	    	List<String> values = new ArrayList<String>();
	    	int i = 0, n = s.length();
	    	while (true) {
	    		while (i < n && Character.isWhitespace(s.charAt(i))) i++;
	    		// Each value must start with a quote after optional whitespace. Because of this,
	    		// an empty list and a trailing comma both return null.
	    		if (i >= n || s.charAt(i) != '\'') return null;
	    		i++;
	    		StringBuilder v = new StringBuilder();
	    		while (true) {
	    			if (i >= n) return null;
	    			char c = s.charAt(i++);
	    			if (c == '\'') {
	    				// A doubled quote inside a value is one literal quote, and a single quote
	    				// ends the value. For example, 'it''s' gives it's.
	    				if (i < n && s.charAt(i) == '\'') { v.append('\''); i++; } else break;
	    			} else {
	    				v.append(c);
	    			}
	    		}
	    		values.add(v.toString());
	    		while (i < n && Character.isWhitespace(s.charAt(i))) i++;
	    		// Reaching the end of the text right after a value completes the list. For
	    		// example, "'1', 'a' " returns the two strings 1 and a.
	    		if (i >= n) return values;
	    		// Anything other than a comma after a value, such as a second quoted value with no
	    		// separator, makes the whole list invalid.
	    		if (s.charAt(i) != ',') return null;
	    		i++;
	    	}
	    }
	}
}
