/*
 * Shows the settings screen as one scrolling list with three titled sections: a service on/off
 * row, five usage rows that open recording-option dialogs, and one or two purchase/account rows.
 * The sections are built in initListView from SharedPreferences. MenuListAdapter joins them into
 * one flat sequence with a header row before each section. onItemClick works on that flat
 * numbering, headers included. onCreate must set ctx and sharedPref before onCreateView builds the
 * lists. onResume then rebuilds the rows that depend on purchase and service state, changing the
 * lists the section adapters already hold.
 */
package com.ralnerio.callrecord.setting;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnerio.callrecord.R;
import com.ralnerio.callrecord.common.CommonUtil;
import com.ralnerio.callrecord.service.CallRecordService;
import com.ralnerio.callrecord.setting.purchase_account.Activity_Setting_Purchase_Account_Login;
import com.ralnerio.callrecord.setting.purchase_account.Activity_Setting_Purchase_Account_Regist;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Each row click is sent to onItemClick, so the whole screen is this one fragment and its list.
 */
public class Activity_Setting_Section1 extends Fragment implements
		AdapterView.OnItemClickListener {

	/**
	 * Built in initListView and notified again by onResume and onItemClick after the lists below
	 * change.
	 */
	public MenuListAdapter adapter = null;
	/**
	 * Settings section, always exactly one row; index 0 is replaced in place to show whether the
	 * service is on or off.
	 */
	public List<Map<String, ?>> listMenu1 = null;
	/**
	 * Usage section of five rows; in the flat list they sit at positions 3 to 7, after the first
	 * header, the service row and the second header.
	 */
	public List<Map<String, ?>> listMenu2 = null;
	/**
	 * Ticket section: two rows (purchase, login) while purchase_yn is "N"; one account row after
	 * purchase; none if premium_account_set_yn is neither "N" nor "Y".
	 */
	public List<Map<String, ?>> listMenu6 = null;
	ListView list;
	ProgressDialog mProgress;
	Context ctx = null;
	SharedPreferences sharedPref;
	/**
	 * Map keys written by createItem and read by every section SimpleAdapter to fill the title and
	 * caption views.
	 */
	public static final String ITEM_TITLE = "title";
	public static final String ITEM_CAPTION = "caption";

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		// The list has to exist before the scroll below, because the delayed runnable reads the
		// list field that initListView assigns.
		View view = inflater.inflate(
				R.layout.activity_setting_section1, container, false);

		initListView(view);

		// newInstance supplies an empty Bundle, so a scroll only happens when a caller adds a
		// positive scroll_location.
		final Bundle bundle = getArguments();
		if (null != bundle) {
			if (bundle.containsKey("scroll_location")) {
				if (bundle.getInt("scroll_location") > 0) {
					// The 500 ms delay gives the ListView time to attach its adapter and lay out
					// before it scrolls; the null checks skip the scroll if neither is ready.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							if (((list != null)
									&& (list.getAdapter() != null))) {
								list.smoothScrollToPosition(bundle
										.getInt("scroll_location"));
							}
						}
					}, 500);
				}
			}
		}
		return view;
	}

	/**
	 * Arguments are always set, though empty, so getArguments in onCreateView returns a Bundle and
	 * not null.
	 */
	static Activity_Setting_Section1 newInstance() {
		Activity_Setting_Section1 f = new Activity_Setting_Section1();
		Bundle args = new Bundle();
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// ctx and sharedPref are read by initListView during onCreateView, which the Fragment
		// lifecycle calls after onCreate.
		ctx = getActivity();
		sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
	}

	/**
	 * 티켓 구매 및 계정 설정 상태를 반영하도록 티켓 메뉴를 매번 새로 구성
	 */
	@Override
	public void onResume() {
		super.onResume();

		System.out.println("Setting1 onResume");

		// 기존에 티켓 하위 메뉴 제거하고, 재구성
		for (int index = listMenu6.size() - 1; index >= 0; index--) {
			// The ticket SimpleAdapter was built over this same list object, so the rows are
			// removed in place and not by replacing the list; counting down from the last index
			// keeps each remaining index valid as items are removed.
			listMenu6.remove(index);
		}

		// Same rule as initListView: a missing purchase_yn counts as "N", which gives the two-row
		// purchase/login layout.
		if (sharedPref.getString("purchase_yn", "N").equals("N")) {
			listMenu6
					.add(createItem(
							CommonUtil
									.getRscString(ctx,
											R.string.setting_list_title_6_1),
							CommonUtil
									.getRscString(ctx,
											R.string.setting_list_subtitle_6_1)));
			listMenu6
					.add(createItem(
							CommonUtil
									.getRscString(ctx,
											R.string.setting_list_title_6_2),
							CommonUtil
									.getRscString(ctx,
											R.string.setting_list_subtitle_6_2)));
		} else { // 티켓 구매됨
			if (sharedPref.getString("premium_account_set_yn", "N").equals("N")) {
				listMenu6
						.add(createItem(
								CommonUtil
										.getRscString(ctx,
												R.string.setting_list_title_6_3),
								CommonUtil
										.getRscString(ctx,
												R.string.setting_list_subtitle_6_3_1)));
			} else if (sharedPref.getString("premium_account_set_yn", "N")
					.equals("Y")) {
				// The caption template holds a #s1 marker; it is replaced with the saved
				// premium_account_id, or with an empty string if none is stored.
				listMenu6
						.add(createItem(
								CommonUtil
										.getRscString(ctx,
												R.string.setting_list_title_6_3),
								CommonUtil
										.getRscString(ctx,
												R.string.setting_list_subtitle_6_3_2)
										.replaceAll(
												"#s1",
												sharedPref.getString(
														"premium_account_id",
														""))));
			}
		}

		// 티켓 구매 시, 업그레이드 메뉴 숨김
		if (sharedPref.getString("purchase_yn", "N").equals("Y")) {
			// menu may still be null if the options menu has not been created yet, and then the
			// item stays visible. This assumes the host activity is Activity_Setting_V2, or the
			// cast throws.
			Menu menu = ((Activity_Setting_V2) getActivity()).menu;
			if (null != menu) {
				if (null != menu.findItem(R.id.item_premium)) {
					menu.findItem(R.id.item_premium).setVisible(false);
				}
			}
		}

		// 서비스 동작 상태에 따라 메뉴명 변경
		if (sharedPref.getBoolean("pref_service_onoff", true)) {
			// Resets the service row on every resume so it matches pref_service_onoff even if
			// something else changed it; a missing key counts as on.
			listMenu1
					.set(0,
							createItem(
									CommonUtil
											.getRscString(
													ctx,
													R.string.setting_list_title_1_1),
									CommonUtil
											.getRscString(
													ctx,
													R.string.setting_list_subtitle_1_1)));
		} else {
			listMenu1
					.set(0,
							createItem(
									CommonUtil
											.getRscString(
													ctx,
													R.string.setting_list_title_1_2),
									CommonUtil
											.getRscString(
													ctx,
													R.string.setting_list_subtitle_1_2)));
		}

		// One notify is enough: MenuListAdapter reads each section's count live, so the removed
		// and added ticket rows and the new service row all show.
		adapter.notifyDataSetChanged();
	}

	/**
	 * Builds the three data lists and their SimpleAdapters, then adds them to MenuListAdapter in
	 * the order settings, usage, ticket. That order fixes the flat positions in onItemClick and
	 * the sectionnum == 2 styling in getView.
	 */
	public void initListView(View view) {
		// ############ 설정 영역
		listMenu1 = new LinkedList<Map<String, ?>>();

		// 서비스 실행 유무에 따라 메뉴명 변경
		if (sharedPref.getBoolean("pref_service_onoff", true)) {
			listMenu1
					.add(createItem(
							CommonUtil
									.getRscString(ctx,
											R.string.setting_list_title_1_1),
							CommonUtil
									.getRscString(ctx,
											R.string.setting_list_subtitle_1_1)));
		} else {
			listMenu1
					.add(createItem(
							CommonUtil
									.getRscString(ctx,
											R.string.setting_list_title_1_2),
							CommonUtil
									.getRscString(ctx,
											R.string.setting_list_subtitle_1_2)));
		}
		// ############ 설정 영역

		// ############ 사용안내 영역
		listMenu2 = new LinkedList<Map<String, ?>>();
		listMenu2
				.add(createItem(CommonUtil.getRscString(ctx,
						R.string.setting_list_title_2_3),
						CommonUtil.getRscString(ctx,
								R.string.setting_list_subtitle_2_3)));
		listMenu2
				.add(createItem(CommonUtil.getRscString(ctx,
						R.string.setting_list_title_2_1),
						CommonUtil.getRscString(ctx,
								R.string.setting_list_subtitle_2_1)));
		listMenu2
				.add(createItem(CommonUtil.getRscString(ctx,
						R.string.setting_list_title_2_2),
						CommonUtil.getRscString(ctx,
								R.string.setting_list_subtitle_2_2)));
		listMenu2
				.add(createItem(CommonUtil.getRscString(ctx,
						R.string.setting_list_title_2_4),
						CommonUtil.getRscString(ctx,
								R.string.setting_list_subtitle_2_4)));
		listMenu2
				.add(createItem(CommonUtil.getRscString(ctx,
						R.string.setting_list_title_2_5),
						CommonUtil.getRscString(ctx,
								R.string.setting_list_subtitle_2_5)));
		// ############ 사용안내 영역

		// ############ 티켓 영역
		listMenu6 = new LinkedList<Map<String, ?>>();
		// Here the account caption is added without the #s1 substitution; onResume runs after this
		// and rebuilds the section with the account id filled in.
		if (sharedPref.getString("purchase_yn", "N").equals("N")) {
			listMenu6
					.add(createItem(
							CommonUtil
									.getRscString(ctx,
											R.string.setting_list_title_6_1),
							CommonUtil
									.getRscString(ctx,
											R.string.setting_list_subtitle_6_1)));
			listMenu6
					.add(createItem(
							CommonUtil
									.getRscString(ctx,
											R.string.setting_list_title_6_2),
							CommonUtil
									.getRscString(ctx,
											R.string.setting_list_subtitle_6_2)));
		} else {
			if (sharedPref.getString("premium_account_set_yn", "N").equals("N")) {
				listMenu6
						.add(createItem(
								CommonUtil
										.getRscString(ctx,
												R.string.setting_list_title_6_3),
								CommonUtil
										.getRscString(ctx,
												R.string.setting_list_subtitle_6_3_1)));
			} else if (sharedPref.getString("premium_account_set_yn", "N")
					.equals("Y")) {
				listMenu6
						.add(createItem(
								CommonUtil
										.getRscString(ctx,
												R.string.setting_list_title_6_3),
								CommonUtil
										.getRscString(ctx,
												R.string.setting_list_subtitle_6_3_2)));
			}

		}
		// ############ 티켓 영역

		// ############ 리스트 구성
		adapter = new MenuListAdapter(getActivity());

		// 설정 영역
		adapter.addSection(CommonUtil.getRscString(ctx,
				R.string.setting_list_header_1), new SimpleAdapter(
				getActivity(), listMenu1, R.layout.menulist_cell_twoline,
				new String[] { ITEM_TITLE, ITEM_CAPTION }, new int[] {
						R.id.list_twoline_title, R.id.list_twoline_caption }));

		// 사용 안내 영역
		adapter.addSection(CommonUtil.getRscString(ctx,
				R.string.setting_list_header_2), new SimpleAdapter(
				getActivity(), listMenu2, R.layout.menulist_cell_twoline,
				new String[] { ITEM_TITLE, ITEM_CAPTION }, new int[] {
						R.id.list_twoline_title, R.id.list_twoline_caption }));

		// 프리미엄 티켓 영역
		adapter.addSection(CommonUtil.getRscString(ctx,
				R.string.setting_list_header_6), new SimpleAdapter(
				getActivity(), listMenu6, R.layout.menulist_cell_twoline,
				new String[] { ITEM_TITLE, ITEM_CAPTION }, new int[] {
						R.id.list_twoline_title, R.id.list_twoline_caption }));

		// Clicks on header rows do not reach onItemClick, because MenuListAdapter.isEnabled
		// returns false for them.
		list = (ListView) view.findViewById(R.id.list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);

		// ############ 리스트 구성
	}

	/**
	 * Returns a new two-entry map per row, so replacing a row with set() never changes another
	 * row's data.
	 */
	public Map<String, ?> createItem(String title, String caption) {
		Map<String, String> item = new HashMap<String, String>();
		item.put(ITEM_TITLE, title);
		item.put(ITEM_CAPTION, caption);
		return item;
	}

	/**
	 * Flattens named sections into one list where each section takes getCount() + 1 rows: a
	 * header, then that section's rows. Example with counts 1, 5, 2: positions 0 and 2 and 8 are
	 * headers, and the total is 2 + 6 + 3 = 11.
	 */
	public class MenuListAdapter extends BaseAdapter {
		/**
		 * A LinkedHashMap keeps insertion order, so the index of a section while iterating matches
		 * its index in headers.
		 */
		public Map<String, Adapter> sections = new LinkedHashMap<String, Adapter>();
		/**
		 * Supplies the header row views; getView asks it for the header at the section's index.
		 */
		public ArrayAdapter<String> headers;
		/**
		 * View type 0 is kept for headers; section rows get types starting at 1 (see
		 * getItemViewType).
		 */
		public final static int TYPE_SECTION_HEADER = 0;

		public MenuListAdapter(Context context) {
			headers = new ArrayAdapter<String>(context,
					R.layout.menulist_section_header, R.id.list_header_title);
		}

		/**
		 * Section titles must be distinct: a repeated title replaces the earlier adapter in
		 * sections, while headers still gains a second entry, so the two would no longer line up.
		 */
		public void addSection(String section, Adapter adapter) {
			headers.add(section);
			sections.put(section, adapter);
		}

		/**
		 * Walks the sections and subtracts each one's size until the position falls inside one.
		 * Example with counts 1, 5, 2 and position 4: the first section (size 2) leaves 2, then in
		 * the second section (size 6) 2 < 6 gives adapter.getItem(1). Position 0 of a section
		 * returns its title string.
		 */
		public Object getItem(int position) {
			for (Object section : sections.keySet()) {
				Adapter adapter = sections.get(section);
				// The +1 counts the header row before the section's rows.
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
		 * Computed on each call from the inner adapters, so changes to listMenu lists show up
		 * after notifyDataSetChanged without rebuilding anything.
		 */
		public int getCount() {
			int total = 0;
			for (Adapter adapter : sections.values())
				total += adapter.getCount() + 1;
			return total;
		}

		@Override
		public int getViewTypeCount() {
			// One type for headers plus each section's own types; three SimpleAdapters with one
			// type each give 4. ListView uses this to recycle header and row views separately.
			int total = 1;
			for (Adapter adapter : sections.values())
				total += adapter.getViewTypeCount();
			return total;
		}

		@Override
		public int getItemViewType(int position) {
			// Offsets each section's types by the types of the sections before it. Example with
			// counts 1, 5, 2 and position 9: after the first section the position is 7 and the
			// type is 2; after the second the position is 1 and the type is 3, so the call returns
			// 3 + 0 = 3. A position past the end returns -1.
			int type = 1;
			for (Object section : sections.keySet()) {
				Adapter adapter = sections.get(section);
				int size = adapter.getCount() + 1;

				if (position == 0)
					return TYPE_SECTION_HEADER;
				if (position < size)
					return type + adapter.getItemViewType(position - 1);

				position -= size;
				// Adding the type count after the position check keeps types 1..n for the first
				// section, n+1.. for the next, and so on.
				type += adapter.getViewTypeCount();
			}
			return -1;
		}

		public boolean areAllItemsSectable() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			// Headers return false, so they can't be selected and onItemClick never receives their
			// positions.
			return (getItemViewType(position) != TYPE_SECTION_HEADER);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Counts sections in iteration order so the header view can be fetched from headers by
			// index and the third section (index 2) can be styled differently.
			int sectionnum = 0;
			for (Object section : sections.keySet()) {
				Adapter adapter = sections.get(section);
				int size = adapter.getCount() + 1;

				if (position == 0) {
					// convertView can be passed on as it is, because ListView only offers a
					// recycled view of the same type and headers have their own type 0.
					View view = headers.getView(sectionnum, convertView,
							parent);
					View view_border_top = view
							.findViewById(R.id.view_border_top);
					View view_border_bottom = view
							.findViewById(R.id.view_border_bottom);
					TextView list_header_title = (TextView) view
							.findViewById(R.id.list_header_title);

					// 테마에 따른 타이틀 영역 배경색 변경
					if (sharedPref.getInt("pref_app_theme", 1) == 0) {
						// Theme 0 gives a dark header background and themes 1 and 2 a light one;
						// any other value leaves the layout's own background.
						list_header_title.setBackgroundColor(Color
								.parseColor("#444444"));
					} else if (sharedPref.getInt("pref_app_theme", 1) == 1 || 
							sharedPref.getInt("pref_app_theme", 1) == 2) {
						list_header_title.setBackgroundColor(Color
								.parseColor("#E1E1E1"));
					}

					// 티켓 영역 헤더 라인은 파란색으로 강조
					if (sectionnum == 2) {
						// The ticket header, the third section added in initListView, gets blue
						// borders 2 dp thick; every other header gets 1 px grey borders.
						view_border_top.setBackgroundColor(Color
								.parseColor("#33b5e5"));
						view_border_bottom.setBackgroundColor(Color
								.parseColor("#33b5e5"));
						// Both borders share this one LayoutParams object, so they always get the
						// same height.
						ViewGroup.LayoutParams layout_params = view_border_top
								.getLayoutParams();
						layout_params.height = CommonUtil.dp2px(ctx, 2);
						view_border_top.setLayoutParams(layout_params);
						view_border_bottom.setLayoutParams(layout_params);
					} else {
						view_border_top
								.setBackgroundColor(Color.parseColor("#D7D7D7"));
						view_border_bottom
								.setBackgroundColor(Color.parseColor("#D7D7D7"));
						ViewGroup.LayoutParams layout_params = view_border_top
								.getLayoutParams();
						// Set to 1 raw pixel, not through dp2px, so the line stays one pixel thick
						// at any density.
						layout_params.height = 1;
						view_border_top.setLayoutParams(layout_params);
						view_border_bottom.setLayoutParams(layout_params);
					}

					return view;
				}

				if (position < size) {
					// Rows are indexed inside their section, so position - 1 skips the header.
					return adapter.getView(position - 1, convertView, parent);
				}

				position -= size;
				sectionnum++;
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; onItemClick dispatches on position only.
			return 0;
		}

	}

	/**
	 * 설정 메뉴 클릭 이벤트
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Positions are flat indexes that include header rows: 1 is the service row; 3 to 7 are
		// the five usage rows; 9 and 10 are the ticket rows.
		if (position == 1) { // 기본 서비스 일시 중지/동작 설정
			// When this check fails, nothing is toggled; a dialog shows instead and its OK button
			// turns the service preference off.
			if (CommonUtil.getUserCOnfirm(ctx)) {
				SharedPreferences.Editor edit = sharedPref.edit();
				// The stored value is read before the flip, so true here means the service was
				// running and is now being turned off.
				boolean selected_value = sharedPref.getBoolean(
						"pref_service_onoff", true);
				edit.putBoolean("pref_service_onoff", !selected_value);
				edit.commit();
				if (selected_value) {
					listMenu1
							.set(0,
									createItem(
											CommonUtil
													.getRscString(
															ctx,
															R.string.setting_list_title_1_2),
											CommonUtil
													.getRscString(
															ctx,
															R.string.setting_list_subtitle_1_2)));
					// Only the stop case touches the service directly; turning it back on changes
					// just the preference and the row text.
					Intent stopIntent = new Intent(ctx,
							CallRecordService.class);
					ctx.stopService(stopIntent);

					CommonUtil
							.alertDialog(
									ctx,
									true,
									CommonUtil
											.getRscString(
													ctx,
													R.string.setting_recording_stop_dialog_title),
									CommonUtil
											.getRscString(
													ctx,
													R.string.setting_recording_stop_dialog_msg),
									CommonUtil
											.getRscString(
													ctx,
													R.string.history_detail_confirm_2),
									null);
				} else {
					listMenu1
							.set(0,
									createItem(
											CommonUtil
													.getRscString(
															ctx,
															R.string.setting_list_title_1_1),
											CommonUtil
													.getRscString(
															ctx,
															R.string.setting_list_subtitle_1_1)));

					CommonUtil
							.alertDialog(
									ctx,
									true,
									CommonUtil
											.getRscString(
													ctx,
													R.string.setting_recording_start_dialog_title),
									CommonUtil
											.getRscString(
													ctx,
													R.string.setting_recording_start_dialog_msg),
									CommonUtil
											.getRscString(
													ctx,
													R.string.history_detail_confirm_2),
									null);
				}
				adapter.notifyDataSetChanged();
			} else {
				CommonUtil
						.alertDialog(
								ctx,
								false,
								CommonUtil
										.getRscString(
												ctx,
												R.string.setting_expiration_dialog_title),
								CommonUtil
										.getRscString(
												ctx,
												R.string.setting_expiration_dialog_msg),
								CommonUtil.getRscString(ctx,
										R.string.history_detail_confirm_2),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Turning the preference off here keeps the saved state
										// matching the blocked toggle; the list then scrolls to
										// its last row, inside the ticket section.
										SharedPreferences.Editor edit = sharedPref.edit();
										edit.putBoolean("pref_service_onoff",
												false);
										edit.commit();

										// getCount() is one past the last index;
										// smoothScrollToPosition still brings the end of the list
										// into view.
										list.smoothScrollToPosition(list.getAdapter()
												.getCount());
									}
								});
			}

			/**********************************
			 * Update Widget
			 *********************************/
			Intent intentUpdateWidget = new Intent(
					"com.ralnerio.callrecord.widget.refresh").setPackage(ctx.getPackageName());
			// setPackage limits the broadcast to receivers in this app. It is sent after both the
			// toggle path and the blocked path, so a widget can refresh either way.
			ctx.sendBroadcast(intentUpdateWidget);

		} else if (position == 3) { // 녹음 오디오 소스 설정
			// The stored value is the index chosen in the list, not a constant from the list; a
			// missing key selects index 4.
			int selected_value = sharedPref.getInt("pref_audio_source", 4);

			AlertDialog dialog = new AlertDialog.Builder(ctx)
					.setTitle(
							CommonUtil
									.getRscString(
											ctx,
											R.string.setting_audio_source_dialog_title))
					.setSingleChoiceItems(
							CommonUtil.getAudioSource(),
							selected_value,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									SharedPreferences.Editor edit = sharedPref.edit();
									edit.putInt("pref_audio_source", which);
									edit.commit();

									System.out.println(which);

									CommonUtil
											.alertDialog(
													ctx,
													true,
													CommonUtil
															.getRscString(
																	ctx,
																	R.string.setting_complete_dialog_title),
													CommonUtil
															.getRscString(
																	ctx,
																	R.string.setting_complete_dialog_msg),
													CommonUtil
															.getRscString(
																	ctx,
																	R.string.setting_complete_dialog_button_ok),
													null);
									// The setting is saved on tap, before any confirm; Cancel only
									// closes the dialog and leaves the stored value as it was.
									dialog.dismiss();
								}
							})
					.setNegativeButton(
							CommonUtil
									.getRscString(
											ctx,
											R.string.setting_complete_dialog_button_cancel),
							null).create();
			dialog.show();

		} else if (position == 4) { // 녹음 파일 저장 타입 설정
			int selected_value = sharedPref.getInt("pref_audio_format", 0);
			final CharSequence[] array_file_format;
			// AMR is offered only on API level 10 and above, and it comes last, so indexes 0 to 2
			// mean the same formats on every device. Position 5 depends on that, treating index 2
			// as MP3.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
				array_file_format = new CharSequence[] { "3GP", "MP4", "MP3",
						"AMR" };
			} else {
				array_file_format = new CharSequence[] { "3GP", "MP4", "MP3" };
			}
			AlertDialog dialog = new AlertDialog.Builder(ctx)
					.setTitle(
							CommonUtil
									.getRscString(
											ctx,
											R.string.setting_recording_type_dialog_title))
					.setSingleChoiceItems(
							array_file_format,
							selected_value,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									SharedPreferences.Editor edit = sharedPref.edit();
									edit.putInt("pref_audio_format", which);
									edit.commit();

									CommonUtil
											.alertDialog(
													ctx,
													true,
													CommonUtil
															.getRscString(
																	ctx,
																	R.string.setting_complete_dialog_title),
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
							CommonUtil
									.getRscString(
											ctx,
											R.string.setting_complete_dialog_button_cancel),
							null).create();
			dialog.show();

		} else if (position == 5) { // 녹음 sampling rate
			// The sampling-rate list depends on the saved format index, so after a format change
			// the user sees the matching choices.
			if (sharedPref.getInt("pref_audio_format", 0) == 2) { // MP3인 경우
				int selected_value = sharedPref.getInt("pref_sampling_rate", 1);
				AlertDialog dialog = new AlertDialog.Builder(ctx)
						.setTitle(
								CommonUtil
										.getRscString(
												ctx,
												R.string.setting_recording_sampling_rate_dialog_title))
						.setSingleChoiceItems(
								R.array.array_pref_sampling_rate_mp3,
								selected_value,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										SharedPreferences.Editor edit = sharedPref.edit();
										edit.putInt("pref_sampling_rate", which);
										edit.commit();

										CommonUtil
												.alertDialog(
														ctx,
														true,
														CommonUtil
																.getRscString(
																		ctx,
																		R.string.setting_complete_dialog_title),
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
								CommonUtil
										.getRscString(
												ctx,
												R.string.setting_complete_dialog_button_cancel),
								null).create();
				dialog.show();

			} else { // MP3 이외의 경우
				int selected_value = 0;

				AlertDialog dialog = new AlertDialog.Builder(ctx)
						.setTitle(
								CommonUtil
										.getRscString(
												ctx,
												R.string.setting_recording_sampling_rate_dialog_title))
						.setSingleChoiceItems(
								R.array.array_pref_sampling_rate_amrnb,
								selected_value,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {

										CommonUtil
												.alertDialog(
														ctx,
														true,
														CommonUtil
																.getRscString(
																		ctx,
																		R.string.setting_complete_dialog_title),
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
								CommonUtil
										.getRscString(
												ctx,
												R.string.setting_complete_dialog_button_cancel),
								null).create();
				dialog.show();
			}

		} else if (position == 6) { // 녹음 지연 초
			// The stored value is an index into array_pref_recording_delay; a missing key selects
			// index 2.
			int selected_value = sharedPref.getInt("pref_recording_delay", 2);

			AlertDialog dialog = new AlertDialog.Builder(ctx)
					.setTitle(
							CommonUtil
									.getRscString(
											ctx,
											R.string.setting_recording_delay_dialog_title))
					.setSingleChoiceItems(
							R.array.array_pref_recording_delay,
							selected_value,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									SharedPreferences.Editor edit = sharedPref.edit();
									edit.putInt("pref_recording_delay", which);
									edit.commit();

									System.out.println(which);

									CommonUtil
											.alertDialog(
													ctx,
													true,
													CommonUtil
															.getRscString(
																	ctx,
																	R.string.setting_complete_dialog_title),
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
							CommonUtil
									.getRscString(
											ctx,
											R.string.setting_complete_dialog_button_cancel),
							null).create();
			dialog.show();

		} else if (position == 7) { // 녹음 볼륨 기본값
			final LinearLayout linear = (LinearLayout) ((LayoutInflater) getActivity()
					.getSystemService(getActivity().LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.activity_setting_dialog_volume, null);

			// Below API level 11 the dialog background and text colours are set to white and black
			// here instead of being left to the theme.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				linear.setBackgroundColor(Color.WHITE);
				CheckBox chk_volume_yn = (CheckBox) linear
						.findViewById(R.id.chk_volume_yn);
				chk_volume_yn.setTextColor(Color.BLACK);
				TextView txt_volume_percentage = (TextView) linear
						.findViewById(R.id.txt_volume_percentage);
				txt_volume_percentage.setTextColor(Color.BLACK);
				TextView txt_volume_dialog_memo = (TextView) linear
						.findViewById(R.id.txt_volume_dialog_memo);
				txt_volume_dialog_memo.setTextColor(Color.BLACK);
			}

			// The defaults, unchecked at 100, mean the slider starts disabled at 100% until a
			// volume is saved.
			boolean selected_volume_yn = sharedPref.getBoolean(
					"pref_volume_yn", false);
			int selected_volume = sharedPref.getInt("pref_volume", 100);

			final CheckBox chk_volume_yn = (CheckBox) linear
					.findViewById(R.id.chk_volume_yn);
			final TextView txt_volume_percentage = (TextView) linear
					.findViewById(R.id.txt_volume_percentage);
			final SeekBar seek_volume = (SeekBar) linear
					.findViewById(R.id.seek_volume);

			if (selected_volume_yn) {
				chk_volume_yn.setChecked(true);
				seek_volume.setEnabled(true);
			} else {
				chk_volume_yn.setChecked(false);
				seek_volume.setEnabled(false);
			}

			// The checkbox only enables or disables the slider live; nothing is saved until the
			// positive button.
			chk_volume_yn
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (isChecked) {
								seek_volume.setEnabled(true);
							} else {
								seek_volume.setEnabled(false);
							}
						}
					});

			// The label is set before the listener is attached, so it shows the stored value at
			// first even though setProgress does not go through the listener.
			txt_volume_percentage.setText(selected_volume + "%");
			seek_volume.setProgress(selected_volume);
			seek_volume
					.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
							txt_volume_percentage.setText(progress + "%");
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {

						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {

						}
					});

			AlertDialog dialog = new AlertDialog.Builder(ctx)
					.setTitle(
							CommonUtil
									.getRscString(
											ctx,
											R.string.setting_volume_dialog_title))
					.setView(linear)
					.setPositiveButton(
							CommonUtil
									.getRscString(
											ctx,
											R.string.setting_complete_dialog_button_save),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Both values are read from the dialog's controls when the
									// user saves. The neutral button has no listener, so closing
									// with it discards any change made in the dialog.
									SharedPreferences.Editor edit = sharedPref.edit();
									edit.putBoolean("pref_volume_yn",
											chk_volume_yn.isChecked());
									edit.putInt("pref_volume",
											seek_volume.getProgress());
									edit.commit();

									CommonUtil
											.alertDialog(
													ctx,
													true,
													CommonUtil
															.getRscString(
																	ctx,
																	R.string.setting_volume_dialog_title),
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
					.setNeutralButton(
							CommonUtil
									.getRscString(
											ctx,
											R.string.setting_complete_dialog_button_cancel),
							null).create();
			dialog.show();

		} else if (position == 9) { // 티켓 구매 또는 구매 후 프리미엄 계정 설정

			// Chooses by purchase and account state: not purchased starts the purchase in the host
			// activity, purchased without an account opens registration, and purchased with an
			// account only shows a toast.
			if (sharedPref.getString("purchase_yn", "N").equals("N")) {
				((Activity_Setting_V2) getActivity())
						.purchasePremiumVersion();
			} else if (sharedPref.getString("purchase_yn", "N").equals("Y")
					&& sharedPref.getString("premium_account_set_yn", "N")
							.equals("N")) {
				// left_enter and right_exit run as the transition animation when registration
				// opens.
				Intent intent = new Intent(ctx,
						Activity_Setting_Purchase_Account_Regist.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.left_enter,
						R.anim.right_exit);
			} else if (sharedPref.getString("purchase_yn", "N").equals("Y")
					&& sharedPref.getString("premium_account_set_yn", "N")
							.equals("Y")) {
				Toast.makeText(
						ctx,
						CommonUtil
								.getRscString(
										ctx,
										R.string.setting_purchase_account_create_email_input_dialog_msg5),
						Toast.LENGTH_LONG).show();
			}

		} else if (position == 10) { // 미구매 시 프리미엄 계정 로그인

			// Once purchase_yn is "Y" the ticket section has a single row, so position 10 holds no
			// row and the check here only passes in the two-row layout.
			if (sharedPref.getString("purchase_yn", "N").equals("N")) {
				Intent intent = new Intent(ctx,
						Activity_Setting_Purchase_Account_Login.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.left_enter,
						R.anim.right_exit);
			}

		}

	}

}
