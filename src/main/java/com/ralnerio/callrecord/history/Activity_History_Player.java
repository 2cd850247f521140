/*
 * Plays one recorded call whose HISTORY_NO arrives in the launching intent, shows its stored
 * details, and lets the user move to the previous or next recording in the list query that arrives
 * with it. prepare() is the single entry point that reads the CALL_HISTORY row, builds the detail
 * text, picks the audio stream from the saved speaker preference and loads the file; the prepared
 * listener then starts playback and a PlayThread that keeps the seek bar and elapsed time current.
 * The shared MediaPlayer and history_no are reused across prepare() calls and released in
 * onDestroy. Timed memo marks are stored in CALL_HISTORY_MARK_IMPORTANT and drawn as up to ten
 * markers over the seek bar by displayMark().
 */
package com.ralnerio.callrecord.history;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.telephony.PhoneNumberUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.ralnerio.callrecord.Activity_Main_V2;
import com.ralnerio.callrecord.R;
import com.ralnerio.callrecord.common.CommonUtil;
import com.ralnerio.callrecord.common.VerticalSeekBar;
import com.ralnerio.callrecord.common.dataaccess.DBHelper;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Calendar;

import org.apache.commons.lang.StringUtils;

/**
 * The activity is its own listener for button clicks, the two check boxes, the playback seek bar
 * and the proximity sensor; each callback tells sources apart by view id or sensor type.
 */
public class Activity_History_Player extends ActionBarActivity implements OnClickListener, OnCheckedChangeListener, OnSeekBarChangeListener, SensorEventListener{
	Context ctx = this;
	MediaPlayer mediaPlayer = null;
	ToggleButton toggle_speaker;
	SeekBar seek_bar;
	ImageButton btn_next,btn_play,btn_prev;
	VerticalSeekBar seek_volume2;
	PowerManager mPm;
	PowerManager.WakeLock mWakeLock;
	TextView txt_call_data, txt_length_start, txt_length_end;
	/**
	 * Key of the recording now loaded; prepare() replaces it only after a file has loaded, so a
	 * failed load keeps the previous key for prev/next and marks.
	 */
	String history_no = "";
	/**
	 * A complete SELECT passed in by the caller; prev/next rerun it and walk its HISTORY_NO column
	 * to find neighbours, so its row order defines "previous" and "next".
	 */
	String sql = "";
	SharedPreferences sharedPref;
	CheckBox chk_sensor, chk_mark;
	TextView txt_blackbackground;
	Button btn_mark = null;
	Button btn_manage_mark = null;
	/**
	 * The ten marker views that displayMark() positions, one per saved mark row in query order.
	 */
	View[] arr_mark = null;
	SensorManager m_sensor_manager;
	Sensor m_sensor;
    AudioManager audio;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		sharedPref   = PreferenceManager.getDefaultSharedPreferences(ctx);
		// The theme has to be set before super.onCreate inflates anything; a value of 0 gives the
		// dark theme, 1 or 2 the light one, and any other value keeps the manifest default.
		if(sharedPref.getInt("pref_app_theme", 1) == 0) setTheme(R.style.MyTheme); else if(sharedPref.getInt("pref_app_theme", 1) == 1 || sharedPref.getInt("pref_app_theme", 1) == 2) setTheme(R.style.MyTheme_Light);
		super.onCreate(savedInstanceState);
		// Locked to portrait, so the activity is not recreated by rotation.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		CommonUtil.setLocale(ctx);
		setContentView(R.layout.activity_history_player);
		LinearLayout layout_controlbar = (LinearLayout)findViewById(R.id.layout_controlbar);
		if(sharedPref.getInt("pref_app_theme", 1) == 0) {
			layout_controlbar.setBackgroundColor(Color.parseColor("#505256"));
		}
		else if(sharedPref.getInt("pref_app_theme", 1) == 1 || sharedPref.getInt("pref_app_theme", 1) == 2) {
			layout_controlbar.setBackgroundColor(Color.parseColor("#DBDBDB"));
		}
	    mPm = (PowerManager)getSystemService(POWER_SERVICE);
	    // A full wake lock keeps the screen on while playing; it is acquired in onResume and
	    // released in onPause.
	    mWakeLock = mPm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "WakeAlways");
        audio = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        seek_volume2 = (VerticalSeekBar)findViewById(R.id.seek_volume2);
        seek_volume2.setMaximum(100);
        // The slider shows the current volume as a percentage of the chosen stream's maximum, e.g.
        // 7 of 15 gives (int)46.67 = 46.
        if(sharedPref.getBoolean("isSpekerPhoneMode", true)) {
        	seek_volume2.setProgressAndThumb((int)((float)audio.getStreamVolume(AudioManager.STREAM_MUSIC) / (float)audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 100));
        }
        else {
        	seek_volume2.setProgressAndThumb((int)((float)audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL) / (float)audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL) * 100));
        }
        seek_volume2.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
		        // This maps the 0..100 slider back onto the stream's own steps, truncating. For
		        // example, 50 with max 15 gives (int)7.5 = 7. It follows the saved speaker mode,
		        // not the player's current stream. Only the user's moves set the volume (a touch
		        // keeps the slider pressed); the slider's own updates after a volume key or the
		        // speaker toggle leave it.
		        if(!fromUser && !seekBar.isPressed()) return;
		        if(sharedPref.getBoolean("isSpekerPhoneMode", true)) audio.setStreamVolume(AudioManager.STREAM_MUSIC, (int)(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)*((float)progress / (float)100)), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE); else audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, (int)(audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)*((float)progress / (float)100)), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			}
			@Override public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });
		txt_call_data = (TextView) findViewById(R.id.txt_call_data);
		txt_length_start= (TextView) findViewById(R.id.txt_length_start);
		txt_length_end= (TextView) findViewById(R.id.txt_length_end);
		chk_sensor = (CheckBox) findViewById(R.id.chk_sensor);
		// The saved state is applied before the listener is attached, so this call does not write
		// the preference back.
		chk_sensor.setChecked(sharedPref.getBoolean("isProximitySensorMode", false));
		chk_sensor.setOnCheckedChangeListener(this);
		toggle_speaker = (ToggleButton) findViewById(R.id.toggle_speaker);
		toggle_speaker.setOnClickListener(this);
		seek_bar = (SeekBar) findViewById(R.id.seek_bar);
		seek_bar.setOnSeekBarChangeListener(this);
		btn_prev = (ImageButton) findViewById(R.id.btn_prev);
		btn_prev.setOnClickListener(this);
		btn_play = (ImageButton) findViewById(R.id.btn_play);
		btn_play.setOnClickListener(this);
		btn_next = (ImageButton) findViewById(R.id.btn_next);
		btn_next.setOnClickListener(this);
		txt_blackbackground = (TextView) findViewById(R.id.txt_blackbackground);

		// 프록시미 센서 설정
		m_sensor_manager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// May be null on devices without a proximity sensor; onStart registers this activity for
		// its events.
		m_sensor = m_sensor_manager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		
		Intent intent = getIntent();
		history_no = intent.getStringExtra("history_no");
		sql = intent.getStringExtra("sql");
		// Loads and starts the first recording before the mark controls are set up.
		prepare(history_no);
		chk_mark = (CheckBox) findViewById(R.id.chk_mark);
		// Set before its listener is attached, so mark editing always starts hidden and
		// isMarkSelect is not rewritten here.
		chk_mark.setChecked(false);
		chk_mark.setOnCheckedChangeListener(this);
		btn_mark = (Button) findViewById(R.id.btn_mark);
		btn_manage_mark = (Button) findViewById(R.id.btn_manage_mark);
		// The mark feature is only offered when the saved language code or the system locale
		// language is Korean; otherwise the check box, and with it both mark buttons, stay hidden.
		if(sharedPref.getString("pref_language_code", "en").equals("ko") || StringUtils.defaultString(getResources().getConfiguration().locale.getLanguage()).equals("ko")) {
			chk_mark.setVisibility(View.VISIBLE);
		}
		else {
			chk_mark.setVisibility(View.GONE);
		}
		btn_mark.setVisibility(View.GONE);
		btn_manage_mark.setVisibility(View.GONE);
		btn_mark.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				// 메모 등록 전 10개 초과 했는지 체크
				DBHelper dbHelper = new DBHelper(ctx);
				SQLiteDatabase db = dbHelper.getReadableDatabase();
				Cursor cursor = db.rawQuery("SELECT * FROM CALL_HISTORY_MARK_IMPORTANT WHERE HISTORY_NO=?", new String[]{history_no});
				cursor.moveToFirst();
				int mark_cnt = 0;
				while(!cursor.isAfterLast()) {
					mark_cnt = cursor.getCount();
					break;
				}
				cursor.close();
				db.close();
				
				// At most ten marks are allowed, matching the ten marker views; at ten or more the
				// click does nothing.
				if(mark_cnt < 10) {
					// pause
					if(mediaPlayer.isPlaying()) {
						mediaPlayer.pause();
						btn_play.setImageResource(android.R.drawable.ic_media_play);
					}
					
					String str_curr_position = "";
					// The current position in ms becomes HH:MM:SS for the dialog title, e.g.
					// 3725000 ms gives 01:02:05; hours wrap at 24.
					str_curr_position = CommonUtil.addZero(mediaPlayer.getCurrentPosition()/3600000%24+"", "0", 2);
					str_curr_position += ":";
					str_curr_position += CommonUtil.addZero(mediaPlayer.getCurrentPosition()/60000%60+"", "0", 2);
					str_curr_position += ":";
					str_curr_position += CommonUtil.addZero(mediaPlayer.getCurrentPosition()/1000%60+"", "0", 2);
					LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
					RelativeLayout layout = (RelativeLayout)layoutInflater.inflate(R.layout.activity_history_memo, null);
					final EditText edit_memo = (EditText)layout.findViewById(R.id.edit_memo);
					AlertDialog dialog_memo = new AlertDialog.Builder(ctx)
					.setTitle(str_curr_position)
					.setView(layout)
					.setPositiveButton(CommonUtil.getRscString(ctx, R.string.history_memo_button_save), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Calendar calendar = Calendar.getInstance();
							// Save time is formatted as yyyy.MM.dd HH:mm:ss, with the zero-based
							// month shifted by one.
							String reg_date = String.format("%s.%s.%s %s:%s:%s"
									, calendar.get(Calendar.YEAR)+""
									, CommonUtil.addZero((calendar.get(Calendar.MONTH)+1)+"", "0", 2)
									, CommonUtil.addZero((calendar.get(Calendar.DAY_OF_MONTH))+"", "0", 2)
									, CommonUtil.addZero((calendar.get(Calendar.HOUR_OF_DAY))+"", "0", 2)
									, CommonUtil.addZero((calendar.get(Calendar.MINUTE))+"", "0", 2)
									, CommonUtil.addZero((calendar.get(Calendar.SECOND))+"", "0", 2)
							);
							DBHelper dbHelper = new DBHelper(ctx);
							SQLiteDatabase db = dbHelper.getWritableDatabase();
							// MARK_POSITION is the player position in ms read when Save is
							// pressed; playback was paused above, so it matches the title unless
							// the user moved the seek bar meanwhile.
							db.execSQL("INSERT INTO CALL_HISTORY_MARK_IMPORTANT "
									+ "(HISTORY_NO, MARK_POSITION, MEMO, REG_DATE)"
									+ "VALUES(?, ?, ?, ?)", new String[]{
											history_no
											, mediaPlayer.getCurrentPosition()+""
											, edit_memo.getText()+""
											, reg_date
							});
							db.close();
							// Redraws every marker so the new mark appears at once.
							displayMark();
							dialog.dismiss();
						}
					})
					.setNegativeButton(CommonUtil.getRscString(ctx, R.string.setting_complete_dialog_button_cancel), null)
					.create();
					dialog_memo.show();
				}
			}
		});
		btn_manage_mark.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				// The mark manager receives the current key under its own extra name.
				Intent intent = new Intent(ctx, Activity_History_Player_MarkManage.class);
				intent.putExtra("k_history_no", history_no);
				startActivity(intent);
				overridePendingTransition(R.anim.left_enter, R.anim.right_exit);
			}
		});
		
		arr_mark = new View[] {
				findViewById(R.id.mark_important_1)
				, findViewById(R.id.mark_important_2)
				, findViewById(R.id.mark_important_3)
				, findViewById(R.id.mark_important_4)
				, findViewById(R.id.mark_important_5)
				, findViewById(R.id.mark_important_6)
				, findViewById(R.id.mark_important_7)
				, findViewById(R.id.mark_important_8)
				, findViewById(R.id.mark_important_9)
				, findViewById(R.id.mark_important_10)
		};
		// displayMark() places markers by the seek bar's measured width, which is zero before the
		// first layout pass; this background thread waits half a second and then redraws on the UI
		// thread.
		new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						displayMark();
					}
				});
			}
		}).start();
	}
	
	
	/**
	 * Hides all ten markers, then shows one per saved row; each marker's left margin maps
	 * MARK_POSITION onto the seek bar track.
	 */
	public void displayMark() {
		// 저장된 표시 위치를 seek bar 위의 해당 지점에 보이게 한다.
		for ( int i = 0 ; i < arr_mark.length ; i++) {
			arr_mark[i].setVisibility(View.GONE);
		}
		
		DBHelper dbHelper = new DBHelper(ctx);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT MARK_POSITION FROM CALL_HISTORY_MARK_IMPORTANT WHERE HISTORY_NO=?", new String[]{history_no});
		cursor.moveToFirst();
		int cnt = 0;
		while(!cursor.isAfterLast()) {
			int MARK_POSITION = cursor.getInt(cursor.getColumnIndex("MARK_POSITION"));
			System.out.println("MARK_POSITION="+MARK_POSITION);
			ViewGroup.MarginLayoutParams parmas =  (ViewGroup.MarginLayoutParams)arr_mark[cnt].getLayoutParams();
			// The track is the bar width less both paddings, shifted left by 2 dp; e.g. width
			// 1000, paddings 20 and 20, mark 30000 of 120000 ms gives 20 - 2 dp + (int)(960 *
			// 0.25) = 260 - 2 dp.
			parmas.leftMargin = seek_bar.getPaddingLeft()
					- CommonUtil.dp2px(ctx, 2)
					+ (int)((double)(seek_bar.getWidth() - seek_bar.getPaddingLeft() - seek_bar.getPaddingRight() )
					* ((double)MARK_POSITION/(double)mediaPlayer.getDuration()));
			arr_mark[cnt].setLayoutParams(parmas);
			arr_mark[cnt].setVisibility(View.VISIBLE);
			cnt++;
			cursor.moveToNext();
		}
		cursor.close();
		db.close();
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// 디바이스 온
		mWakeLock.acquire();
		// Redraws markers on every return, e.g. after marks are edited in the mark manager.
		displayMark();
		CommonUtil.activity_language_change(ctx, Activity_Main_V2.class);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// 디바이스 오프
		if( mWakeLock.isHeld() ){
			// isHeld guards the release so it only runs while this activity holds the lock.
			mWakeLock.release();
		}
		// Leaving the screen always pauses playback, and the icon is reset to "play" to match.
		btn_play.setImageResource(android.R.drawable.ic_media_play);
		if(mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		}
	}

	
	@Override
	protected void onStart() {
		// The proximity listener is registered only while the activity is visible and removed
		// again in onStop.
		super.onStart();
		// 프록시미 센서 설정
		m_sensor_manager.registerListener(this, m_sensor, SensorManager.SENSOR_DELAY_UI);
	}
	
	@Override
	protected void onStop() {
		super.onStop();	
		m_sensor_manager.unregisterListener(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops if needed and releases the player; nulling it ends any running PlayThread loop.
		if(mediaPlayer != null) {
			if(mediaPlayer.isPlaying()) mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
	
	/**
	 * Starts from the beginning of the recording.
	 */
	void prepare(String index) {
		prepare(index, 0);
	}
	
	/**
	 * Reads one CALL_HISTORY row, fills txt_call_data with its details, then resets and loads the
	 * shared player; pos is the millisecond offset that the prepared listener seeks to before
	 * starting.
	 */
	void prepare(String index, int pos) {
		String CALL_TYPE = "";
		String AUDIO_SOURCE = "";
		String SAMPLING_RATE = "";
		String PHONE_NUMBER = "";
		String CONTACTS_NAME = "";
		int CALL_LENGTH = 0;
		String FILE_SIZE = "";
		String FILE_NAME = "";
		String MEMO = "";
		String IMPORTANT_YN = "";
		String REG_DATE = "";
		String file_ext = "";
		DBHelper dbHelper = new DBHelper(ctx);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Only the first matching row is read; with no row every field stays empty and opening the
		// empty file name fails into the IOException toast.
		Cursor cursor = db.rawQuery("SELECT * FROM CALL_HISTORY WHERE HISTORY_NO=?", new String[]{String.valueOf(index)});
		cursor.moveToFirst();
		while(!cursor.isAfterLast()) {
			CALL_TYPE = cursor.getString(cursor.getColumnIndex("CALL_TYPE"));
			// A null AUDIO_SOURCE is read as index 0 of CommonUtil.getAudioSource().
			AUDIO_SOURCE = CommonUtil.getAudioSource()[Integer.parseInt(StringUtils.defaultString(cursor.getString(cursor.getColumnIndex("AUDIO_SOURCE")), "0"))].toString();
			SAMPLING_RATE = cursor.getString(cursor.getColumnIndex("SAMPLING_RATE"));
			PHONE_NUMBER = cursor.getString(cursor.getColumnIndex("PHONE_NUMBER"));
			CONTACTS_NAME = cursor.getString(cursor.getColumnIndex("CONTACTS_NAME"));
			CALL_LENGTH = Integer.parseInt(StringUtils.defaultString(cursor.getString(cursor.getColumnIndex("CALL_LENGTH")), "0"));
			FILE_SIZE = CommonUtil.FormatSize(Long.parseLong(StringUtils.defaultString(cursor.getString(cursor.getColumnIndex("FILE_SIZE")), "0")));
			FILE_NAME = cursor.getString(cursor.getColumnIndex("FILE_NAME"));
			MEMO = cursor.getString(cursor.getColumnIndex("MEMO"));
			IMPORTANT_YN = cursor.getString(cursor.getColumnIndex("IMPORTANT_YN"));
			REG_DATE = cursor.getString(cursor.getColumnIndex("REG_DATE"));
			// The extension is everything after the last dot; a name with no dot gives the whole
			// name.
			file_ext = FILE_NAME.substring(FILE_NAME.lastIndexOf(".")+1, FILE_NAME.length());
			break;
		}
		cursor.close();
		db.close();
		
		String msg_detail = "";
		msg_detail += CommonUtil.getRscString(ctx, R.string.history_detail_5) + "\n";
		String contacts = "";
		String call_type_lang = "";
		// 콜로 구분되어 있으면 구분하여 처리한다.
		if(CALL_TYPE.indexOf("\n") != -1) {
			// A CALL_TYPE holding line breaks lists several calls in one recording; each type is
			// paired with the phone number on the same line, one line of text per call, in smaller
			// type.
			txt_call_data.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			// Splitting with limit -1 keeps empty trailing parts; only as many pairs as the
			// shorter list are shown, e.g. three types and two numbers give two lines.
			int min_length = (Math.min(
					CALL_TYPE.split("\n", -1).length
					, PHONE_NUMBER.split("\n", -1).length
					)
			);
			for(int i = 0 ; i < min_length ; i++) {
				if(i != 0) contacts += "\n";
				contacts += "  " + CommonUtil.getCallType(ctx, CALL_TYPE.split("\n", -1)[i])+ " " + CommonUtil.getContactName(ctx, PHONE_NUMBER.split("\n", -1)[i]) + " " + PHONE_NUMBER.split("\n", -1)[i];
			}
			msg_detail += CommonUtil.getRscString(ctx, R.string.history_detail_8) + " : " + "\n";
			msg_detail += contacts + "\n";
		}
		else {
			txt_call_data.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			// Unknown call types leave the label empty.
			if(CALL_TYPE.equals("OUTGOING") ) {
				call_type_lang = CommonUtil.getRscString(ctx, R.string.call_type_outgoing);
			}
			else if(CALL_TYPE.equals("INCOMING")) {
				call_type_lang = CommonUtil.getRscString(ctx, R.string.call_type_incoming);
			}
			else if(CALL_TYPE.equals("INCOMING_INHERIT")) {
				call_type_lang = CommonUtil.getRscString(ctx, R.string.call_type_incoming_inherit);
			}
			else if(CALL_TYPE.equals("STAND_BY")) {
				call_type_lang = CommonUtil.getRscString(ctx, R.string.call_type_stand_by);
			}
	
			if(!StringUtils.isEmpty(CONTACTS_NAME)) {
				contacts = CONTACTS_NAME+" "+ PhoneNumberUtils.formatNumber(PHONE_NUMBER);
			}
			else {
				contacts = PhoneNumberUtils.formatNumber(PHONE_NUMBER);
			}
			msg_detail += CommonUtil.getRscString(ctx, R.string.history_detail_7) + " : " + call_type_lang + "\n";
			msg_detail += CommonUtil.getRscString(ctx, R.string.history_detail_8) + " : " + contacts + "\n";
		}
		
		String call_length = "";
		
		// Only lengths above 60 seconds are split, e.g. 125 gives "2min 5sec"; exactly 60 gives
		// "60sec".
		if(CALL_LENGTH > 60) {
			call_length = CALL_LENGTH/60 + "min " +CALL_LENGTH%60+"sec";
		}
		else {
			call_length = CALL_LENGTH + "sec";
		}
		msg_detail += CommonUtil.getRscString(ctx, R.string.history_detail_6) + " : " + call_length + "\n";
		msg_detail += CommonUtil.getRscString(ctx, R.string.history_detail_9) + " : " + REG_DATE + "\n";
		msg_detail += CommonUtil.getRscString(ctx, R.string.history_detail_10) + " : " + IMPORTANT_YN + "\n";
		msg_detail += "\n";
		msg_detail += CommonUtil.getRscString(ctx, R.string.history_detail_1) + "\n";
		msg_detail += CommonUtil.getRscString(ctx, R.string.history_detail_2) + " : " + file_ext.toUpperCase() + " (" +SAMPLING_RATE+ ")\n";
		msg_detail += CommonUtil.getRscString(ctx, R.string.history_detail_3) + " : " + FILE_SIZE + "\n";
		msg_detail += CommonUtil.getRscString(ctx, R.string.history_detail_11) + " : " + AUDIO_SOURCE + "\n";
		msg_detail += CommonUtil.getRscString(ctx, R.string.history_detail_4) + " : " + FILE_NAME;
		txt_call_data.setText(msg_detail);
		try {
			// The player is created once and reused: a playing track is stopped and reset before a
			// new source can be set.
			if(mediaPlayer == null) mediaPlayer = new MediaPlayer();
			if (mediaPlayer.isPlaying()) mediaPlayer.stop();
			mediaPlayer.reset();
			
			// At the end of a track the position, seek bar and elapsed label go back to zero and
			// the icon shows "play".
			mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					System.out.println("onCompletion");
					btn_play.setImageResource(android.R.drawable.ic_media_play);
					seek_bar.setProgress(0);
					mp.seekTo(0);
					txt_length_start.setText("00:00:00");
				}
			});
			
			// Playback starts here rather than in prepare(), so every successful load, including a
			// speaker switch, begins playing at once.
			mediaPlayer.setOnPreparedListener(new OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					System.out.println("onPrepared");
					String str_length_end = "";
					// Total length is formatted the same way as the position, e.g. 65000 ms gives
					// 00:01:05.
					str_length_end = CommonUtil.addZero(mp.getDuration()/3600000%24+"", "0", 2);
					str_length_end += ":";
					str_length_end += CommonUtil.addZero(mp.getDuration()/60000%60+"", "0", 2);
					str_length_end += ":";
					str_length_end += CommonUtil.addZero(mp.getDuration()/1000%60+"", "0", 2);
					if(Activity_History_Player.this.txt_length_end != null) Activity_History_Player.this.txt_length_end.setText(str_length_end);
					
					// The seek bar works in milliseconds, so its progress can be passed straight
					// to seekTo.
					seek_bar.setMax(mediaPlayer.getDuration());
					btn_play.setImageResource(android.R.drawable.ic_media_pause);
					seek_bar.setProgress(pos);
					System.out.println("pos="+pos);
					// Seeking is skipped at 0, since a freshly prepared player already starts
					// there.
					if(pos > 0) mediaPlayer.seekTo(pos);
					mediaPlayer.start();
					new PlayThread().start();
				}
			});

			File audioFile = new File(FILE_NAME);
			FileInputStream fis = new FileInputStream(audioFile);
			FileDescriptor fd = fis.getFD();
			mediaPlayer.setDataSource(fd);
			// The stream is closed as soon as setDataSource returns; the player keeps its own
			// handle to the file.
			fis.close();
			// The stream type must be set before prepare(); the toggle is also synced here with
			// the saved mode, speaker meaning the music stream and earpiece the voice-call stream.
			if(sharedPref.getBoolean("isSpekerPhoneMode", true)) {
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				toggle_speaker.setChecked(true);
			}
			else {
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
				toggle_speaker.setChecked(false);
			}
			mediaPlayer.prepare();
			// history_no changes only after a successful load.
			history_no = index;
		} catch (IOException e) {
			// Any load failure is only shown as a toast; playback state is left as it is.
			Toast.makeText(ctx, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.btn_play) {
			System.out.println("btn_play");
			// Play and pause share one button; each start creates a new PlayThread, because the
			// previous one ends once playback stops.
			if(mediaPlayer != null) {
				if (!mediaPlayer.isPlaying()) {
					btn_play.setImageResource(android.R.drawable.ic_media_pause);
					mediaPlayer.start();
					new PlayThread().start();
				}
				else {
					btn_play.setImageResource(android.R.drawable.ic_media_play);
					mediaPlayer.pause();
				}
			}
			else {
				prepare(history_no);
			}
		}
		else if(v.getId() == R.id.btn_prev) {
			System.out.println("btn_prev");
			DBHelper dbHelper = new DBHelper(ctx);
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// Finds the current key in the caller's query and takes the row before it; nothing is
			// found on the first row or when the key is missing from the results.
			Cursor cursor = db.rawQuery(sql, null);
			cursor.moveToFirst();
			String history_no_seek = null;
			for(int i = 0 ; i < cursor.getCount() ; i++) {
				cursor.moveToPosition(i);
				if(cursor.getString(cursor.getColumnIndex("HISTORY_NO")).equals(history_no)) {
					if(i > 0) {
						cursor.moveToPosition(i-1);
						history_no_seek = cursor.getString(cursor.getColumnIndex("HISTORY_NO"));
					}
					break;
				}
			}
			cursor.close();
			db.close();
			// An empty or null neighbour key gives the "no previous" message instead of loading.
			if(!StringUtils.isEmpty(history_no_seek)) {
				prepare(history_no_seek);
			}
			else {
				Toast.makeText(ctx, CommonUtil.getRscString(ctx, R.string.history_player_btn_prev_err), Toast.LENGTH_SHORT).show();
			}
		}
		else if(v.getId() == R.id.btn_next) {
			System.out.println("btn_next");
			DBHelper dbHelper = new DBHelper(ctx);
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			Cursor cursor = db.rawQuery(sql, null);
			cursor.moveToFirst();
			String history_no_seek = null;
			for(int i = 0 ; i < cursor.getCount() ; i++) {
				cursor.moveToPosition(i);
				if(cursor.getString(cursor.getColumnIndex("HISTORY_NO")).equals(history_no)) {
					// Mirrors prev: the row after the current one, or nothing on the last row.
					if(i < cursor.getCount()-1) {
						cursor.moveToPosition(i+1);
						history_no_seek = cursor.getString(cursor.getColumnIndex("HISTORY_NO"));
					}
					break;
				}
			}
			cursor.close();
			db.close();
			if(!StringUtils.isEmpty(history_no_seek)) {
				prepare(history_no_seek);
			}
			else {
				Toast.makeText(ctx, CommonUtil.getRscString(ctx, R.string.history_player_btn_next_err), Toast.LENGTH_SHORT).show();
			}
		}
		else if(v.getId() == R.id.toggle_speaker) {
			System.out.println("toggle_speaker "+toggle_speaker.isChecked());
			// 현재 타임 저장
			int currPos = mediaPlayer.getCurrentPosition();
			System.out.println("currPos="+currPos);
			// All controls are disabled until the switch finishes, so no second prepare can start
			// in between.
			chk_sensor.setEnabled(false);
			seek_bar.setEnabled(false);
			toggle_speaker.setEnabled(false);
			btn_next.setEnabled(false);
			btn_play.setEnabled(false);
			btn_prev.setEnabled(false);
			System.out.println("mediaPlayer.isPlaying()="+mediaPlayer.isPlaying());
			// A paused player is left as it is here, because prepare() resets it anyway.
			if(mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
				mediaPlayer.reset();
			}
			
			Handler handler = new Handler();
			// Half a second later the new mode is saved and the track is reloaded on the other
			// stream at the saved position, where playback resumes even if it had been paused.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// This posted Runnable already runs on the UI thread, so runOnUiThread
							// executes it at once. The preference is committed before the slider
							// moves and before prepare() reads it to pick the stream.
							SharedPreferences.Editor edit = sharedPref.edit();
							if(toggle_speaker.isChecked()) {
								edit.putBoolean("isSpekerPhoneMode", true).commit();
						        seek_volume2.setMaximum(100);
						        seek_volume2.setProgressAndThumb((int)((float)audio.getStreamVolume(AudioManager.STREAM_MUSIC) / (float)audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 100));
							}
							else  {
								edit.putBoolean("isSpekerPhoneMode", false).commit();
						        seek_volume2.setMaximum(100);
						        seek_volume2.setProgressAndThumb((int)((float)audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL) / (float)audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL) * 100));
							}
						}
					});
					// Runs after the commit above, so prepare() already sees the new speaker mode.
					prepare(history_no, currPos);
					
					Handler handler = new Handler();
					// Controls come back 200 ms after the reload starts.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							chk_sensor.setEnabled(true);
							seek_bar.setEnabled(true);
							toggle_speaker.setEnabled(true);
							btn_next.setEnabled(true);
							btn_play.setEnabled(true);
							btn_prev.setEnabled(true);
						}
					}, 200);
				}
			}, 500);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton v, boolean isChecked) {
		// Only stores the choice; onSensorChanged reads the check box itself.
		if(v.getId() == R.id.chk_sensor) {
			System.out.println("chk_sensor "+isChecked);
			SharedPreferences.Editor edit = sharedPref.edit();
			if(isChecked) {
				edit.putBoolean("isProximitySensorMode", true);
			}
			else  {
				edit.putBoolean("isProximitySensorMode", false);
			}
			edit.commit();
		}
		else if(v.getId() == R.id.chk_mark) {
			// Shows or hides both mark buttons and stores the choice; onCreate always restarts
			// unchecked.
			SharedPreferences.Editor edit = sharedPref.edit();
			if(isChecked) {
				edit.putBoolean("isMarkSelect", true);
				btn_mark.setVisibility(View.VISIBLE);
				btn_manage_mark.setVisibility(View.VISIBLE);
			}
			else  {
				edit.putBoolean("isMarkSelect", false);
				btn_mark.setVisibility(View.GONE);
				btn_manage_mark.setVisibility(View.GONE);
			}
			edit.commit();
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Only drags by the user seek; progress set by PlayThread arrives with fromUser false and
		// is ignored, so it does not feed back into the player.
		if(fromUser && mediaPlayer != null) {
			mediaPlayer.seekTo(progress);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// The black overlay is shown only when the sensor option is on and the reading is 0, i.e.
		// something is close; any positive reading or a disabled option hides it.
		if(event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
			if(chk_sensor.isChecked()) {
				if(event.values[0] > 0) {
					txt_blackbackground.setVisibility(View.GONE);
				}
				else {
					txt_blackbackground.setVisibility(View.VISIBLE);
				}
			}
			else {
				txt_blackbackground.setVisibility(View.GONE);
			}
		}
		else {
			txt_blackbackground.setVisibility(View.GONE);
		}
	}
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through onBackPressed; every other key only schedules a slider refresh.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
        }
        else {
            Handler handler = new Handler();
            // The slider is reread 100 ms after a volume key so that it shows the level the system
            // set; the toggle state decides which stream is read.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(audio == null) audio = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                    if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                        if(toggle_speaker.isChecked()) {
                            seek_volume2.setProgressAndThumb((int)((float)audio.getStreamVolume(AudioManager.STREAM_MUSIC) / (float)audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 100));
                        }
                        else  {
                            seek_volume2.setProgressAndThumb((int)((float)audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL) / (float)audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL) * 100));
                        }
                    }
                }
            }, 100);
        }
        // Returning false leaves the key unconsumed, so the system still changes the volume.
        return false;
    }

	
	/**
	 * Polls the shared player from a background thread and posts position updates to the UI
	 * thread.
	 */
	public class PlayThread extends Thread {
		public void run() {
			super.run();
			// The loop ends as soon as the player is paused, completes, or is released and set to
			// null.
			while (mediaPlayer != null && mediaPlayer.isPlaying() && seek_bar != null) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						seek_bar.setProgress(mediaPlayer.getCurrentPosition());
						String str_length_start = "";
						str_length_start = CommonUtil.addZero(mediaPlayer.getCurrentPosition()/3600000%24+"", "0", 2);
						str_length_start += ":";
						str_length_start += CommonUtil.addZero(mediaPlayer.getCurrentPosition()/60000%60+"", "0", 2);
						str_length_start += ":";
						str_length_start += CommonUtil.addZero(mediaPlayer.getCurrentPosition()/1000%60+"", "0", 2);
						if(Activity_History_Player.this.txt_length_start != null) Activity_History_Player.this.txt_length_start.setText(str_length_start);
					}
				});
				try {
					// Updates arrive about five times a second.
					sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
