/*
 * Binds each row of the call-recording history cursor to a list cell, showing call type, format,
 * length, size, contact, memo and date, plus a day header above the first call of each date. Check
 * states live in map_selectedHistory, keyed by the row's _id rather than held in the recycled
 * views, so they survive scrolling and the owning screen can read them. Tapping a day header walks
 * the same cursor to check or uncheck every call of that date, then restores the cursor position
 * and asks the list to rebind.
 */
package com.ralnerio.callrecord.history;

import android.content.Context;
import android.database.Cursor;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnerio.callrecord.R;
import com.ralnerio.callrecord.common.CommonUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

class CursorAdapter extends android.support.v4.widget.CursorAdapter {

	Context ctx = null;
	/**
	 * Selection state per history _id; an id with no entry counts as unchecked, and entries stay
	 * after their rows scroll away.
	 */
	public Map<String, Boolean> map_selectedHistory;

	public CursorAdapter(Context context, Cursor c) {
		super(context, c, 0);
		ctx = context;

		map_selectedHistory = new HashMap<String, Boolean>();
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(R.layout.activity_history_cell, parent, false);
		return view;
	}

	@Override
	public void bindView(View view, Context context, final Cursor cursor) {
		if (cursor == null) return;
		if(cursor.isClosed()) return;
		
		final String history_id = cursor.getString(cursor.getColumnIndex("_id"));
		
		CheckBox chk_select = (CheckBox) view.findViewById(R.id.chk_select);		
		// The listener is replaced before setChecked runs, so any change that setChecked makes
		// below is written to this row's id and not to the id of the row this view was bound to
		// before.
		chk_select.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				map_selectedHistory.put(history_id, isChecked);				
			}
		});
		if(map_selectedHistory.containsKey(history_id)){
			chk_select.setChecked(map_selectedHistory.get(history_id));
		} else {
			chk_select.setChecked(false);
		}


		//디비 실제 정보 처리
		String CALL_TYPE = cursor.getString(cursor.getColumnIndex("CALL_TYPE"));
		// The stored integer indexes CommonUtil.getAudioSource(), so it must lie within that
		// array's bounds.
		String AUDIO_SOURCE = CommonUtil.getAudioSource()[cursor.getInt(cursor.getColumnIndex("AUDIO_SOURCE"))].toString();
		String SAMPLING_RATE = cursor.getString(cursor.getColumnIndex("SAMPLING_RATE"));
		String PHONE_NUMBER = cursor.getString(cursor.getColumnIndex("PHONE_NUMBER"));
		String CONTACTS_NAME = cursor.getString(cursor.getColumnIndex("CONTACTS_NAME"));
		int CALL_LENGTH = cursor.getInt( cursor.getColumnIndex("CALL_LENGTH"));
		// A null FILE_SIZE column is read as "0" and formatted as zero bytes.
		String FILE_SIZE = CommonUtil.FormatSize(Long.parseLong(StringUtils.defaultString(cursor.getString(cursor.getColumnIndex("FILE_SIZE")),"0"))); 
		String FILE_NAME = cursor.getString(cursor.getColumnIndex("FILE_NAME"));
		String LISTEN_YN = cursor.getString(cursor.getColumnIndex("LISTEN_YN"));
		String MEMO = cursor.getString(cursor.getColumnIndex("MEMO"));
		String IMPORTANT_YN = cursor.getString(cursor.getColumnIndex("IMPORTANT_YN"));
		final String REG_DATE = cursor.getString(cursor.getColumnIndex("REG_DATE"));
		String SEARCH_ORDER = cursor.getString(cursor.getColumnIndex("SEARCH_ORDER"));
		String ISFIRSTDAY = cursor.getString(cursor.getColumnIndex("ISFIRSTDAY"));
		// A null day-of-week becomes 0; the value indexes array_history_dayofweek below.
		int REG_DATE_DAYOFWEEK = Integer.parseInt(StringUtils.defaultString(cursor.getString(cursor.getColumnIndex("REG_DATE_DAYOFWEEK")),"0"));
		String DAILY_CNT = cursor.getString(cursor.getColumnIndex("DAILY_CNT"));
		
		LinearLayout layout_section = (LinearLayout)view.findViewById(R.id.layout_section);
		layout_section.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener holds the adapter's shared cursor, which may sit on any row by
				// click time; the position is saved here and restored after the scans.
				int currPos = cursor.getPosition();
				
				//현재 이 Cursor에 이 날짜에 해당하는 모든 call이 체크가 되어 있는지에 대해서 검사
				boolean isAllChkYN = true;
				for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()){
					// Two rows belong to the same day when the first ten characters of their
					// REG_DATE match.
					if(REG_DATE.substring(0, 10).equals( cursor.getString(cursor.getColumnIndex("REG_DATE")).substring(0,10))){
						if (map_selectedHistory.containsKey(cursor.getString(cursor.getColumnIndex("_id"))) 
								&& map_selectedHistory.get(cursor.getString(cursor.getColumnIndex("_id")))){
						} else {
							isAllChkYN = false;
						}
					}
				}
				
				//모두 선택되어있으면 전부 해제시키고 그렇지 않으면 전부 체크한다.
				if(isAllChkYN == true){
					for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()){
						if(REG_DATE.substring(0, 10).equals( cursor.getString(cursor.getColumnIndex("REG_DATE")).substring(0,10))){
							map_selectedHistory.put(cursor.getString(cursor.getColumnIndex("_id")), false);
						}
					}
				} else {
					for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()){
						if(REG_DATE.substring(0, 10).equals( cursor.getString(cursor.getColumnIndex("REG_DATE")).substring(0,10))){
							map_selectedHistory.put(cursor.getString(cursor.getColumnIndex("_id")), true);
						}
					}
				}
				
				// Restoring the position leaves the cursor where the adapter expects it;
				// notifyDataSetChanged then rebinds visible cells so their checkboxes reflect the
				// map.
				cursor.moveToPosition(currPos);
				CursorAdapter.this.notifyDataSetChanged();
			}
		});
		TextView txt_section_left = (TextView)view.findViewById(R.id.txt_section_left); 
		TextView txt_section_right = (TextView)view.findViewById(R.id.txt_section_right); 
 
		// The header shows only on the row with SEARCH_ORDER "0" and ISFIRSTDAY "Y"; otherwise it
		// is hidden, so a recycled cell does not keep another day's header.
		if(SEARCH_ORDER.equals("0") && ISFIRSTDAY.equals("Y")){
			txt_section_left.setText(REG_DATE.substring(0,10) + "(" + ctx.getResources().getStringArray(R.array.array_history_dayofweek)[REG_DATE_DAYOFWEEK] + ")");
			txt_section_right.setText(CommonUtil.getRscString(ctx, R.string.history_call_count).replaceAll("#s1",DAILY_CNT + ""));
			layout_section.setVisibility(View.VISIBLE);
		} else {
			layout_section.setVisibility(View.GONE);
		}
		
		//파일이 존재하지 않으면
		File file = new File(FILE_NAME);
		// A missing or empty recording file replaces the whole info line with a not-found message.
		if(!file.exists() || file.length() <= 0){
			TextView txt_top_right = (TextView) view.findViewById(R.id.txt_top_right);
			txt_top_right.setText(CommonUtil.getRscString(context, R.string.history_cell_file_not_found));
		} else {
			String call_length = "";
			// Lengths over 60 seconds are split into minutes and seconds, so 125 gives "2min
			// 5sec", while exactly 60 stays "60sec".
			if(CALL_LENGTH > 60){
				call_length = (CALL_LENGTH / 60) + "min " + (CALL_LENGTH % 60 ) + "sec";
			} else {
				call_length = CALL_LENGTH + "sec";
			}
			
			// The text after the last dot gets the sampling rate appended, so "rec.amr" at 8000
			// gives "amr(8000)"; a name with no dot yields the whole path.
			String file_ext = FILE_NAME.substring(FILE_NAME.lastIndexOf(".")+1,FILE_NAME.length()) + "("+SAMPLING_RATE+")";
			
			// An unrecognised CALL_TYPE leaves this label empty.
			String call_type_lang = "";
			if(CALL_TYPE.equals("OUTGOING")){
				call_type_lang = CommonUtil.getRscString(ctx, R.string.call_type_outgoing);
			} else if(CALL_TYPE.equals("INCOMING")){
				call_type_lang = CommonUtil.getRscString(ctx, R.string.call_type_incoming);
			} else if(CALL_TYPE.equals("INCOMING_INHERIT")){
				call_type_lang = CommonUtil.getRscString(ctx, R.string.call_type_incoming_inherit);
			} else if(CALL_TYPE.equals("STAND_BY")){
				call_type_lang = CommonUtil.getRscString(ctx, R.string.call_type_stand_by);
			}

			TextView txt_top_right = (TextView) view.findViewById(R.id.txt_top_right);
			txt_top_right.setText(call_type_lang + "  "+ file_ext +"  "+ call_length + "/" + FILE_SIZE);
		}
		// This else branch and the memo's else branch set an empty string so that a recycled cell
		// does not keep the previous row's text.
		if(LISTEN_YN != null && LISTEN_YN.equals("Y")){
			TextView txt_bottom_left = (TextView) view.findViewById(R.id.txt_bottom_left);
			txt_bottom_left.setText(CommonUtil.getRscString(context, R.string.history_cell_alreadt_listen));
		} else {
			TextView txt_bottom_left = (TextView) view.findViewById(R.id.txt_bottom_left);
			txt_bottom_left.setText("");
		}
		
		String display_name = "";

		//가져온 이름이 있을때만
		if(!StringUtils.isEmpty(CONTACTS_NAME)){
			display_name = CONTACTS_NAME + " " + PhoneNumberUtils.formatNumber(PHONE_NUMBER);
		} else {
			display_name = PhoneNumberUtils.formatNumber(PHONE_NUMBER);
		}
		TextView txt_middle_right = (TextView) view.findViewById(R.id.txt_middle_right);
		txt_middle_right.setText(display_name);

		if(!StringUtils.isEmpty(MEMO)){
			TextView txt_top_left = (TextView) view.findViewById(R.id.txt_top_left);
			txt_top_left.setText(MEMO);
		} else {
			TextView txt_top_left = (TextView) view.findViewById(R.id.txt_top_left);
			txt_top_left.setText("");
		}
		TextView txt_bottom_right = (TextView) view.findViewById(R.id.txt_bottom_right);
		txt_bottom_right.setText(REG_DATE);
		
		ImageView img_bottom_left = (ImageView) view.findViewById(R.id.img_bottom_left);
		if(CALL_TYPE.equals("INCOMING") || CALL_TYPE.equals("INCOMING_INHERIT")){
			img_bottom_left.setImageResource(android.R.drawable.sym_call_incoming);
		} else if(CALL_TYPE.equals("OUTGOING")){
			img_bottom_left.setImageResource(android.R.drawable.sym_call_outgoing);
		} else if(CALL_TYPE.equals("STAND_BY")){
			img_bottom_left.setImageResource(android.R.drawable.sym_call_missed);
		}
	}
}
