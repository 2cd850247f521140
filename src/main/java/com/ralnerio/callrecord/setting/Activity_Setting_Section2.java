/*
 * Shows the backup and storage settings as one scrolling list split into three titled sections,
 * and acts on each tap by its flat list position. initListView fills three lists of title/caption
 * maps and wraps each in a SimpleAdapter. It hands them to MenuListAdapter, which puts a header
 * row before each section and maps flat positions back to a section and row. onItemClick then
 * opens single-choice dialogs that save to the default SharedPreferences, starts other screens, or
 * runs Task_Contact_refresh, which rewrites stored contact names in the call-history tables.
 * onCreate must run before onCreateView because ctx is set there, and initListView must run before
 * onResume, which edits listMenu3 and the adapter.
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
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.ralnerio.callrecord.R;
import com.ralnerio.callrecord.common.CommonUtil;
import com.ralnerio.callrecord.common.StorageUtils;
import com.ralnerio.callrecord.common.dataaccess.DBHelper;
import com.ralnerio.callrecord.setting.cloud.dropbox.Activity_Setting_Cloud_Dropbox_Intro;
import com.ralnerio.callrecord.setting.cloud.gdrive.Activity_Setting_Cloud_Gdrive_Intro;
import com.ralnerio.callrecord.setting.cloud.skydrive.Activity_Setting_Cloud_Skydrive_Intro;
import com.ralnerio.callrecord.setting.cloud.ucloud.Activity_Setting_Cloud_Ucloud_Intro;
import com.ralnerio.callrecord.setting.folderselect.Activity_Setting_FolderSelect;
import com.ralnerio.callrecord.setting.ignore.Activity_Ignore_List;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

//백업/저장 설정
public class Activity_Setting_Section2 extends Fragment implements
		AdapterView.OnItemClickListener {
	/**
	 * Assigned in initListView and read later by the delayed scroll runnable in onCreateView.
	 */
	ListView list;
	public MenuListAdapter adapter;
	/**
	 * Backing lists for the three sections. SimpleAdapter keeps a reference to each list, so
	 * replacing an entry here and then calling adapter.notifyDataSetChanged updates a caption in
	 * place. Index 2 of listMenu3 is the save-path entry that onResume and the save-path dialog
	 * replace.
	 */
	public List<Map<String, ?>> listMenu3;
	public List<Map<String, ?>> listMenu9;
	public List<Map<String, ?>> listMenu7;
	SharedPreferences sharedPref;
	Context ctx = null;
	/**
	 * Map keys shared by createItem and the from-array of every SimpleAdapter; both must use the
	 * same keys for the title and caption text to be bound.
	 */
	public static final String ITEM_TITLE = "title";
	public static final String ITEM_CAPTION = "caption";

	/**
	 * Because the bundle is empty, onCreateView finds no scroll_location and does not scroll
	 * unless a caller adds that key before the fragment is shown.
	 */
	static Activity_Setting_Section2 newInstance() { // 빈 번들을 인자로 가진 프래그먼트를 반환한다.
		Activity_Setting_Section2 f = new Activity_Setting_Section2();
		Bundle args = new Bundle();
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// ctx was taken from getActivity in onCreate, which the framework calls before
		// onCreateView.
		sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
		View v = inflater.inflate(R.layout.activity_setting_section2,
				container, false);
		initListView(v);
		// A positive scroll_location is a flat list position that counts header rows, so 9 is the
		// first row of the third section. The list scrolls there after 500 ms, and the runnable
		// checks the list and its adapter again before scrolling. Zero, negative or missing values
		// leave the list at the top.
		final Bundle bundle = getArguments();
		if (bundle != null) {
			if (bundle.containsKey("scroll_location")) {
				if (bundle.getInt("scroll_location") > 0) {
					new Handler().postDelayed(new Runnable() {
						public void run() {
							if (list != null && list.getAdapter() != null) {
								list.smoothScrollToPosition(bundle
										.getInt("scroll_location"));
							}
						}
					}, 500);
				}
			}
		}
		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ctx = getActivity();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilds the third entry of the first section on every resume, so its caption ends with
		// whatever CommonUtil.getPath returns now.
		System.out.println("Setting2 onResume");
		listMenu3.set(2,
				createItem(
						CommonUtil.getRscString(ctx,
								R.string.setting_list_title_3_3),
						CommonUtil.getRscString(ctx,
								R.string.setting_list_subtitle_3_3)
								+ CommonUtil.getPath(ctx)));
		adapter.notifyDataSetChanged();
	}

	/**
	 * With the sections built here, the flat positions are: header 0, first section 1–4, header 5,
	 * second section 6–7, header 8, third section 9–11, plus 12 when the language-dependent entry
	 * is added. onItemClick and getView rely on these numbers, so adding or reordering entries
	 * shifts them.
	 */
	public void initListView(View v) {
		// 목록으로 사용할 리스트를 생성한다
		listMenu3 = new LinkedList<Map<String, ?>>();
		listMenu3.add(createItem(CommonUtil.getRscString(ctx,
				R.string.setting_list_title_3_1), CommonUtil.getRscString(ctx,
				R.string.setting_list_subtitle_3_1)));

		listMenu3.add(createItem(CommonUtil.getRscString(ctx,
				R.string.setting_list_title_3_2), CommonUtil.getRscString(ctx,
				R.string.setting_list_subtitle_3_2)));
		listMenu3.add(createItem(
				CommonUtil.getRscString(ctx, R.string.setting_list_title_3_3),
				CommonUtil.getRscString(ctx, R.string.setting_list_subtitle_3_3)
						+ CommonUtil.getPath(ctx)));
		listMenu3.add(createItem(CommonUtil.getRscString(ctx,
				R.string.setting_list_title_3_4), CommonUtil.getRscString(ctx,
				R.string.setting_list_subtitle_3_4)));


		// 목록으로 사용할 리스트를 생성한다
		listMenu9 = new LinkedList<Map<String, ?>>();
		listMenu9.add(createItem(CommonUtil.getRscString(ctx,
				R.string.setting_list_title_9_1), CommonUtil.getRscString(ctx,
				R.string.setting_list_subtitle_9_1)));

		listMenu9.add(createItem(CommonUtil.getRscString(ctx,
				R.string.setting_list_title_9_2), CommonUtil.getRscString(ctx,
				R.string.setting_list_subtitle_9_2)));

		// Entries go in the order 7_3, 7_1, 7_4, then the optional 7_2. getView gives the four
		// rows the icon_gdrive, icon_dropbox, icon_skydrive and icon_ucloud images in that order,
		// and onItemClick opens the matching intro screens for positions 9 to 12.
		listMenu7 = new LinkedList<Map<String, ?>>();

		listMenu7.add(createItem(CommonUtil.getRscString(ctx,
				R.string.setting_list_title_7_3), CommonUtil.getRscString(ctx,
				R.string.setting_list_subtitle_7_3)));
		listMenu7.add(createItem(CommonUtil.getRscString(ctx,
				R.string.setting_list_title_7_1), CommonUtil.getRscString(ctx,
				R.string.setting_list_subtitle_7_1)));
		listMenu7.add(createItem(CommonUtil.getRscString(ctx,
				R.string.setting_list_title_7_4), CommonUtil.getRscString(ctx,
				R.string.setting_list_subtitle_7_4)));
		
		

		// The fourth entry is added when the stored pref_language_code is "ko" (default "en") or
		// when the device locale's language is "ko". defaultString turns a null language into an
		// empty string, so equals cannot throw. Without this entry the list has 12 rows and
		// position 12 never occurs.
		if (sharedPref.getString("pref_language_code", "en").equals("ko")
						|| StringUtils.defaultString(
								this.getResources().getConfiguration().locale
										.getLanguage()).equals("ko")) {
			listMenu7.add(createItem(CommonUtil.getRscString(ctx,
					R.string.setting_list_title_7_2), CommonUtil
					.getRscString(ctx, R.string.setting_list_subtitle_7_2)));
		}


		// Sections are added in this order, and that order fixes every flat position used in
		// onItemClick.
		adapter = new MenuListAdapter(getActivity());

		adapter.addSection(CommonUtil.getRscString(ctx,
				R.string.setting_list_header_3), new SimpleAdapter(
				getActivity(), listMenu3, R.layout.menulist_cell_twoline,
				new String[] { ITEM_TITLE, ITEM_CAPTION }, new int[] {
						R.id.list_twoline_title, R.id.list_twoline_caption }));

		
		adapter.addSection(CommonUtil.getRscString(ctx,
				R.string.setting_list_header_9), new SimpleAdapter(
				getActivity(), listMenu9, R.layout.menulist_cell_twoline,
				new String[] { ITEM_TITLE, ITEM_CAPTION }, new int[] {
						R.id.list_twoline_title, R.id.list_twoline_caption }));

		adapter.addSection(CommonUtil.getRscString(ctx,
				R.string.setting_list_header_7), new SimpleAdapter(
				getActivity(), listMenu7, R.layout.menulist_cell_twoline,
				new String[] { ITEM_TITLE, ITEM_CAPTION }, new int[] {
						R.id.list_twoline_title, R.id.list_twoline_caption }));

		list = (ListView) v.findViewById(R.id.list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
	}

	// 리스트에 들어갈 항목을 생성한다
	public Map<String, ?> createItem(String title, String caption) {
		Map<String, String> item = new HashMap<String, String>();
		item.put(ITEM_TITLE, title);
		item.put(ITEM_CAPTION, caption);
		return item;
	}

	// 클릭한 아이템에 대해 다음 작업을 수행한다
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Positions include header rows, and isEnabled reports headers as disabled, so taps
		// reaching here are item rows. Position 4 is the fourth entry of the first section, and 6
		// and 7 are the second section.
		if (position == 1) {

			// The stored index, default 0, preselects a row of array_pref_memory_manage. Picking a
			// row saves its index immediately, shows a confirmation and closes the dialog. The
			// negative button has no listener, so it only closes the dialog without saving.
			int selectedIndex = sharedPref.getInt("pref_memory_manage2", 0);

			AlertDialog dialog = new AlertDialog.Builder(ctx)
					.setTitle(
							CommonUtil
									.getRscString(ctx,
											R.string.setting_memory_manage_dialog_title))
					.setSingleChoiceItems(R.array.array_pref_memory_manage,
							selectedIndex,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// commit writes synchronously, so the value is stored before
									// the confirmation alert appears.
									SharedPreferences.Editor e = sharedPref.edit();
									e.putInt("pref_memory_manage2", which);
									e.commit();

									CommonUtil
											.alertDialog(
													ctx,
													true,
													CommonUtil
															.getRscString(
																	ctx,
																	R.string.setting_memory_manage_dialog_title),
													CommonUtil
															.getRscString(
																	ctx,
																	R.string.setting_complete_dialog_msg),
													CommonUtil
															.getRscString(
																	ctx,
																	R.string.setting_complete_dialog_button_ok),
													null);

									dialog.dismiss();

								}
							})
					.setNegativeButton(
							CommonUtil.getRscString(ctx,
									R.string.setting_complete_dialog_button_cancel),
							null).create();
			dialog.show();

		} else if (position == 2) {

			// Same flow as position 1, but for pref_save_range and array_pref_save_range, also
			// defaulting to index 0.
			int selectedIndex = sharedPref.getInt("pref_save_range", 0);

			AlertDialog dialog = new AlertDialog.Builder(ctx)
					.setTitle(
							CommonUtil
									.getRscString(ctx,
											R.string.setting_save_range_dialog_title))
					.setSingleChoiceItems(R.array.array_pref_save_range,
							selectedIndex,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									SharedPreferences.Editor e = sharedPref.edit();
									e.putInt("pref_save_range", which);

									e.commit();

									CommonUtil
											.alertDialog(
													ctx,
													true,
													CommonUtil
															.getRscString(
																	ctx,
																	R.string.setting_save_range_dialog_title),
													CommonUtil
															.getRscString(
																	ctx,
																	R.string.setting_complete_dialog_msg),
													CommonUtil
															.getRscString(
																	ctx,
																	R.string.setting_complete_dialog_button_ok),
													null);

									dialog.dismiss();

								}
							})
					.setNegativeButton(
							CommonUtil.getRscString(ctx,
									R.string.setting_complete_dialog_button_cancel),
							null).create();
			dialog.show();

		}

		else if (position == 3) {
			
			// From KitKat on, this offers the app-specific directory on each available volume as
			// the save_path. Older versions open the folder-select screen instead.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

				File[] files = ContextCompat.getExternalFilesDirs(ctx, null);

				final ArrayList<File> arrStorage = new ArrayList<File>();
				
				
				// Null entries are dropped. When the array itself is null,
				// CommonUtil.getDefaultPath is used instead, so arrStorage always has at least one
				// entry.
				if (files != null) {
					for (int i = 0; i < files.length; i++) {
						if (files[i] != null) {
							arrStorage.add(files[i]);
						}
					}
				} else {
					arrStorage.add(new File(CommonUtil.getDefaultPath()));
				}

				// 저장소가 하나뿐이면 외장 저장소 목록에서 앱 폴더를 추가로 찾는다
				if (arrStorage.size() == 1) {
					
					// This local list shadows the ListView field within this block. Only
					// non-internal volumes that are readable and writable are added, as their
					// Android/data/com.ralnerio.callrecord/files path. File equality compares
					// paths, so a directory already found is not added twice.
					final List<StorageUtils.StorageInfo> list = StorageUtils
							.getStorageList();

					
					for (int i = 0; i < list.size(); i++) {
						File storageDir = new File(list.get(i).path);

						if (list.get(i) != null && !list.get(i).internal
								&& storageDir.canWrite() && storageDir.canRead()) {
							
							if (!arrStorage.contains(new File(storageDir
									.getAbsolutePath()
									+File.separator
									+"Android" + File.separator +"data" + File.separator +
									 "com.ralnerio.callrecord" + File.separator + "files" ))) {

								arrStorage
										.add(new File(
												storageDir.getAbsolutePath()
														+ File.separator
														+ "Android" + File.separator +"data" + File.separator +
														 "com.ralnerio.callrecord" + File.separator + "files" ));
							}
						}
					}
				}

				// Preselects the first entry whose absolute path equals the stored save_path. With
				// no stored value or no match, index 0 stays selected.
				int selectedIndex = 0;

				for (int i = 0; i < arrStorage.size(); i++) {
					if (arrStorage.get(i) != null
							&& sharedPref.getString("save_path", "").equals(
									arrStorage.get(i).getAbsolutePath())) {
						selectedIndex = i;
						break;
					}
				}

				
				
				// Labels: index 0 gets the internal tag. When there are exactly two entries, the
				// second gets the plain external tag. Otherwise each later entry gets the external
				// tag plus its index; with three entries, for example, they read "external 1" and
				// "external 2". Every label adds a newline and the full path.
				String[] arrStringStorage = new String[arrStorage.size()];
				
				
				for (int i = 0; i < arrStorage.size(); i++) {
					if (arrStorage.get(i) != null) {
						if (i == 0) {
							arrStringStorage[i] = 
									"[" +
									CommonUtil.getRscString(ctx,
											R.string.setting_change_save_path_list_internal)
									+ "] \n" + arrStorage.get(i).getAbsolutePath();
						} else if (arrStorage.size() == 2) {
							arrStringStorage[i] = 
									"[" +
									CommonUtil.getRscString(ctx,
											R.string.setting_change_save_path_list_external)
									+ "] \n" + arrStorage.get(i).getAbsolutePath();
						} else {
							arrStringStorage[i] = 
									"["+

									CommonUtil.getRscString(ctx,
									R.string.setting_change_save_path_list_external)
									+

									" "+ i +

									"] \n" + arrStorage.get(i)
													.getAbsolutePath();
						}

					}
				}

				AlertDialog dialog = new AlertDialog.Builder(ctx)
						.setTitle(
								CommonUtil
										.getRscString(ctx,
												R.string.setting_list_title_3_3))
						.setSingleChoiceItems(arrStringStorage,
								selectedIndex,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										// Stores the chosen directory's absolute path, then
										// rebuilds listMenu3 entry 2 and notifies the adapter so
										// the caption shows the new path without leaving the
										// screen.
										SharedPreferences.Editor e = sharedPref.edit();
										e.putString("save_path", arrStorage
												.get(which).getAbsolutePath());
										e.commit();

										CommonUtil
												.alertDialog(
														ctx,
														true,
														CommonUtil
																.getRscString(
																		ctx,
																		R.string.setting_list_title_3_3),
														CommonUtil
																.getRscString(
																		ctx,
																		R.string.setting_complete_dialog_msg),
														CommonUtil
																.getRscString(
																		ctx,
																		R.string.setting_complete_dialog_button_ok),
														null);

										listMenu3
												.set(2,
														createItem(
																CommonUtil
																		.getRscString(
																				ctx,
																				R.string.setting_list_title_3_3),
																CommonUtil
																		.getRscString(
																				ctx,
																				R.string.setting_list_subtitle_3_3)
																		+ CommonUtil
																				.getPath(ctx)));
										adapter.notifyDataSetChanged();

										dialog.dismiss();

									}
								})
						.setNegativeButton(
								CommonUtil.getRscString(ctx,
										R.string.setting_complete_dialog_button_cancel),
								null).create();
				dialog.show();
			} else {
				// Before KitKat, choosing the folder is left to a separate screen.
				Intent intent = new Intent(ctx,
						Activity_Setting_FolderSelect.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.left_enter,
						R.anim.right_exit);
			}

		} else if (position == 4) {

			// A fresh task is created on each tap because an AsyncTask instance can be executed
			// only once.
			new Task_Contact_refresh().execute();

		}else if (position == 6) {
			Intent intent = new Intent(ctx, Activity_Ignore_List.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.left_enter,
					R.anim.right_exit);

		} else if (position == 7) {
			// Unlike the other dialogs, this one defaults to index 1, so the second choice of
			// array_confirm_after_callend is preselected when nothing is stored.
			int selectedIndex = sharedPref.getInt(
					"pref_confirm_after_callend", 1);
			AlertDialog dialog = new AlertDialog.Builder(ctx)
					.setTitle(
							CommonUtil
									.getRscString(
											ctx,
											R.string.setting_confirm_after_callend))
					.setSingleChoiceItems(R.array.array_confirm_after_callend,
							selectedIndex,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									SharedPreferences.Editor e = sharedPref.edit();
									e.putInt("pref_confirm_after_callend",
											which);
									e.commit();

									CommonUtil
											.alertDialog(
													ctx,
													true,
													CommonUtil
															.getRscString(
																	ctx,
																	R.string.setting_confirm_after_callend),
													CommonUtil
															.getRscString(
																	ctx,
																	R.string.setting_complete_dialog_msg),
													CommonUtil
															.getRscString(
																	ctx,
																	R.string.setting_complete_dialog_button_ok),
													null);

									dialog.dismiss();

								}
							})
					.setNegativeButton(
							CommonUtil.getRscString(ctx,
									R.string.setting_complete_dialog_button_cancel),
							null).create();
			dialog.show();

		}		

		else if (position == 9) {
			// Positions 9 to 12 map to the third section's rows in insertion order; 12 exists only
			// when the language-dependent entry was added.
			Intent intent = new Intent(ctx,
					Activity_Setting_Cloud_Gdrive_Intro.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.left_enter,
					R.anim.right_exit);
		} else if (position == 10) {
			Intent intent = new Intent(ctx,
					Activity_Setting_Cloud_Dropbox_Intro.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.left_enter,
					R.anim.right_exit);
		} else if (position == 11) {
			Intent intent = new Intent(ctx,
					Activity_Setting_Cloud_Skydrive_Intro.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.left_enter,
					R.anim.right_exit);
		} else if (position == 12) {
			Intent intent = new Intent(ctx,
					Activity_Setting_Cloud_Ucloud_Intro.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.left_enter,
					R.anim.right_exit);
		} 

	}

	/**
	 * Flattens the sections into one list, with one header row followed by that section's rows.
	 * getItem, getItemViewType and getView each walk the sections in insertion order, subtracting
	 * each section's size until the position falls inside one.
	 */
	public class MenuListAdapter extends BaseAdapter {
		/**
		 * Keyed by header title. LinkedHashMap keeps insertion order, which every position walk
		 * depends on.
		 */
		public Map<String, Adapter> sections = new LinkedHashMap<String, Adapter>();
		/**
		 * Holds the header titles in the same order as the sections, so getView fetches a header
		 * by section number.
		 */
		public ArrayAdapter<String> headers;
		/**
		 * Type 0 is reserved for headers, and section rows get types numbered from 1 upward.
		 */
		public final static int TYPE_SECTION_HEADER = 0;

		public MenuListAdapter(Context context) {
			headers = new ArrayAdapter<String>(context,
					R.layout.menulist_section_header, R.id.list_header_title);
		}

		public void addSection(String section, Adapter adapter) {
			headers.add(section);
			sections.put(section, adapter);
		}

		/**
		 * Example: for position 6, the first section has size 5 (4 rows plus the header), so 6
		 * becomes 1. In the second section, 1 is below its size of 3, so the result is listMenu9
		 * item 0. A header position returns its title string, and a position past the end returns
		 * null.
		 */
		public Object getItem(int position) {
			for (Object section : this.sections.keySet()) {
				Adapter adapter = sections.get(section);
				int size = adapter.getCount() + 1;

				if (position == 0)
					return section;
				if (position < size)
					return adapter.getItem(position - 1);

				position -= size;
			}
			return null;
		}

		/**
		 * Each section counts its rows plus one header. With 4, 2 and 3 rows, this gives 5 + 3 + 4
		 * = 12.
		 */
		public int getCount() {
			int total = 0;
			for (Adapter adapter : this.sections.values())
				total += adapter.getCount() + 1;
			return total;
		}

		@Override
		public int getViewTypeCount() {
			// Starts at 1 for the header type and adds each adapter's own count. Three
			// SimpleAdapters reporting one type each give 4.
			int total = 1;
			for (Adapter adapter : this.sections.values())
				total += adapter.getViewTypeCount();
			return total;
		}

		@Override
		public int getItemViewType(int position) {
			// type is the first type number of the current section. With one-type adapters, rows
			// of the first, second and third sections get types 1, 2 and 3. A position past the
			// end yields -1.
			int type = 1;
			for (Object section : this.sections.keySet()) {
				Adapter adapter = sections.get(section);
				int size = adapter.getCount() + 1;

				if (position == 0)
					return TYPE_SECTION_HEADER;
				if (position < size)
					return type + adapter.getItemViewType(position - 1);

				position -= size;
				type += adapter.getViewTypeCount();
			}
			return -1;
		}

		public boolean areAllItemsSectable() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			// Only header rows (type 0) are disabled. Every other position is enabled, including
			// the -1 returned past the end.
			return (getItemViewType(position) != TYPE_SECTION_HEADER);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// sectionnum counts the sections already passed. It selects the header text and
			// decides which rows get icons.
			int sectionnum = 0;
			for (Object section : this.sections.keySet()) {
				Adapter adapter = sections.get(section);
				int size = adapter.getCount() + 1;

				if (position == 0) {
					View header = headers.getView(sectionnum, convertView,
							parent);
					View list_header_title = header
							.findViewById(R.id.list_header_title);
					// pref_app_theme defaults to 1. Theme 0 gets a dark grey header background and
					// themes 1 and 2 a light grey one. Any other value leaves the background
					// unchanged.
					if (sharedPref.getInt("pref_app_theme", 1) == 0) {
						list_header_title.setBackgroundColor(Color
								.parseColor("#444444"));
					} else if (sharedPref.getInt("pref_app_theme", 1) == 1
							|| sharedPref.getInt("pref_app_theme", 1) == 2) {
						list_header_title.setBackgroundColor(Color
								.parseColor("#E1E1E1"));
					}
					return header;

				}
				// Here position is relative to the section, so 1 is its first row.
				if (position < size) {
					View view = adapter.getView(position - 1, convertView,
							parent);
					// Every row layout must contain celll_img. Only the first four rows of the
					// third section show an icon, and every other row sets GONE explicitly, so a
					// reused view does not keep an icon.
					ImageView cell_img = (ImageView) view
							.findViewById(R.id.celll_img);
					// 세 번째 섹션의 클라우드 항목에만 아이콘을 표시한다
					if (sectionnum == 2 && position == 1) {
						cell_img.setImageResource(R.drawable.icon_gdrive);
						cell_img.setVisibility(View.VISIBLE);
					} else if (sectionnum == 2 && position == 2) {
						cell_img.setImageResource(R.drawable.icon_dropbox);
						cell_img.setVisibility(View.VISIBLE);
					} else if (sectionnum == 2 && position == 3) {
						cell_img.setImageResource(R.drawable.icon_skydrive);
						cell_img.setVisibility(View.VISIBLE);
					} else if (sectionnum == 2 && position == 4) {
						cell_img.setImageResource(R.drawable.icon_ucloud);
						cell_img.setVisibility(View.VISIBLE);
					} else {
						cell_img.setVisibility(View.GONE);
					}

					return view;
				}

				position -= size;
				sectionnum++;
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so onItemClick has to branch on position.
			return 0;
		}
	}

	/**
	 * Reads every distinct stored phone number and writes back the contact name currently found
	 * for it. A non-cancelable progress dialog shows while the work runs.
	 */
	private class Task_Contact_refresh extends AsyncTask<Void, Void, Void> {
		ProgressDialog mProgress;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgress = new ProgressDialog(ctx);
			mProgress.setTitle(CommonUtil.getRscString(ctx,
					R.string.contact_refresh_progress_title));
			mProgress.setMessage(CommonUtil.getRscString(ctx,
					R.string.contact_refresh_progress_msg));
			mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// The maximum stays 0 until the number count is known.
			mProgress.setMax(0);
			mProgress.setCancelable(false);
			mProgress.show();
		}

		@Override
		protected Void doInBackground(Void... param) {

			List<String> list_contacts = new ArrayList<String>();
			long start_time = System.currentTimeMillis();
			DBHelper dbHelper = new DBHelper(ctx);
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// DISTINCT means each number is looked up only once. Empty values and the literal
			// string "null" are skipped.
			Cursor cursor_history = db
					.rawQuery(
							" SELECT DISTINCT(PHONE_NUMBER) PHONE_NUMBER FROM CALL_HISTORY ",
							null);
			cursor_history.moveToFirst();
			while (!cursor_history.isAfterLast()) {
				String phone_number = cursor_history.getString(cursor_history
						.getColumnIndex("PHONE_NUMBER"));
				if (!StringUtils.isEmpty(phone_number)
						&& !phone_number.equalsIgnoreCase("null")) {
					list_contacts.add(phone_number);
				}
				cursor_history.moveToNext();
			}
			cursor_history.close();

			publishProgress(new Integer[] { list_contacts.size(), 0 });

			// data에 대한 트랜잭션 시작
			db.beginTransaction();
			try {
				for (int i = 0; i < list_contacts.size(); i++) {
					// A value holding several numbers separated by newlines gets one name per
					// part, joined the same way; for example, "A\nB" becomes name(A) + "\n" +
					// name(B). The -1 limit keeps trailing empty parts. This branch updates only
					// CALL_HISTORY.
					if (list_contacts.get(i).indexOf("\n") != -1) {
						String[] arrPhoneNumber = list_contacts.get(i).split(
								"\n", -1);
						String display_name = "";
						for (int j = 0; j < arrPhoneNumber.length; j++) {
							if (j != 0) {
								display_name += "\n";
							}
							display_name += CommonUtil.getContactName(ctx,
									arrPhoneNumber[j]);
						}

						db.execSQL(
								"UPDATE CALL_HISTORY SET CONTACTS_NAME=? WHERE PHONE_NUMBER=?",
								new Object[] { display_name,
										list_contacts.get(i) });
					} else {
						// A single number updates both tables; CALL_HISTORY_SPLIT names its column
						// CONTACT_NAME rather than CONTACTS_NAME.
						db.execSQL(
								"UPDATE CALL_HISTORY SET CONTACTS_NAME=? WHERE PHONE_NUMBER=?",
								new Object[] {
										CommonUtil.getContactName(ctx,
												list_contacts.get(i)),
										list_contacts.get(i) });
						db.execSQL(
								"UPDATE CALL_HISTORY_SPLIT SET CONTACT_NAME=? WHERE PHONE_NUMBER=?",
								new Object[] {
										CommonUtil.getContactName(ctx,
												list_contacts.get(i)),
										list_contacts.get(i) });
					}
					// Progress is the zero-based index, so the last value reported is the count
					// minus one.
					publishProgress(new Integer[] { list_contacts.size(), i });
				}
				db.setTransactionSuccessful();
				// Prints the elapsed milliseconds for the lookups and updates.
				System.out.println((System.currentTimeMillis() - start_time));
			} catch (SQLException e) {
				// 오류 시 커밋하지 않고 트랜잭션을 종료한다
			} finally {
				// Resets the timer so the next print measures endTransaction alone.
				start_time = System.currentTimeMillis();
				db.endTransaction();
				System.out.println((System.currentTimeMillis() - start_time));
				// Closing in finally runs whether the updates committed or rolled back.
				db.close();
				dbHelper.close();
			}

			System.out.println("연락처 정보 일괄수정");

			return null;
		}

		/**
		 * The first element sets the dialog's maximum and the second its progress, applied
		 * directly to mProgress rather than through AsyncTask's progress callback.
		 */
		private void publishProgress(Integer[] integers) {
			mProgress.setMax(integers[0]);
			mProgress.setProgress(integers[1]);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The completion alert is shown whether or not the updates were committed.
			if (mProgress != null && mProgress.isShowing()) {
				mProgress.dismiss();
			}
			CommonUtil.alertDialog(
					ctx,
					true,
					CommonUtil
							.getRscString(ctx,
									R.string.contact_refresh_progress_finish_title),
					CommonUtil
							.getRscString(ctx,
									R.string.contact_refresh_progress_finish_msg),
					CommonUtil
							.getRscString(ctx,
									R.string.contact_refresh_progress_finish_btn),
					null);
		}

	}

}
