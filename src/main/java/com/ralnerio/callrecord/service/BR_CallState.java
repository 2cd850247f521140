/*
 * Tracks phone call state from system broadcasts. It keeps the previous status, call type and
 * number in default shared preferences, so a later broadcast can tell a fresh call from one that
 * arrives while another is active. On off-hook it applies an ignore-list filter chosen by a
 * preference and appends a numbered transition entry. It then starts CallRecordService, at once
 * for incoming calls or after a delay through a background thread otherwise. On idle it stops the
 * service, resets the stored type and number, and may schedule a trial reminder. Two notification
 * actions play or delete a stored recording and cancel that notification.
 */
package com.ralnerio.callrecord.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;

import com.ralnerio.callrecord.R;
import com.ralnerio.callrecord.common.CommonUtil;
import com.ralnerio.callrecord.common.dataaccess.DBHelper;
import com.ralnerio.callrecord.history.Activity_History_Player;
import com.ralnerio.callrecord.setting.Activity_Setting_V2;

import java.io.File;

import org.apache.commons.lang.StringUtils;

public class BR_CallState extends BroadcastReceiver {

	/**
	 * Set on every onReceive so the inner thread and the delayed runnable can still reach a
	 * context after onReceive returns; whichever broadcast arrived last supplies it.
	 */
	static Context ctx = null; 
	
	@Override
	public void onReceive(Context context, Intent intent) {
		ctx = context;		
	
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
		
		// Values left by earlier broadcasts; before any call has been seen the defaults IDLE,
		// STAND_BY and an empty number apply.
		String PREV_CALL_STATUS = sharedPref.getString("PREV_CALL_STATUS", "IDLE");
		String PREV_CALL_TYPE = sharedPref.getString("PREV_CALL_TYPE", "STAND_BY");
		String PREV_PHONE_NUMBER = sharedPref.getString("PREV_PHONE_NUMBER", "");
		
		{
			// 호 상태 변화를 기록하자
			
			if(intent.getAction().toUpperCase().equals(Intent.ACTION_NEW_OUTGOING_CALL.toUpperCase()) ) {
				// 밖으로 걸기전
				System.out.println("BR=OUTGOING(" + intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER) + ")");
				
				PREV_CALL_TYPE = "OUTGOING"; 
				// A missing number extra becomes an empty string through defaultString, so later
				// replaceAll and SQL binding never see null.
				PREV_PHONE_NUMBER = StringUtils.defaultString(intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER));
				
				SharedPreferences.Editor edit = sharedPref.edit();
				edit.putString("PREV_CALL_TYPE",  "OUTGOING");
				edit.putString("PREV_PHONE_NUMBER",  StringUtils.defaultString(intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER))); 
				edit.commit();
				
			} else if(intent.getAction().toUpperCase().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED.toUpperCase())) {
				// ACTION_PHONE_STATE_CHANGED
				if(StringUtils.defaultString(intent.getStringExtra(TelephonyManager.EXTRA_STATE)).toUpperCase().equals(TelephonyManager.EXTRA_STATE_RINGING.toUpperCase())) {
					// 수신대기
					System.out.println("BR=RINGING(" + StringUtils.defaultString(intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)) + ")");
					
					// A RINGING broadcast while the stored status is still IDLE is a fresh
					// incoming call; if a call is already off-hook, the ring belongs to a second
					// call and is marked INCOMING_INHERIT.
					if(PREV_CALL_STATUS.equals("IDLE")) {
						// 최초 수신, 
						PREV_CALL_TYPE = "INCOMING"; 
						
						SharedPreferences.Editor edit = sharedPref.edit();
						edit.putString("PREV_CALL_TYPE",  "INCOMING");
						edit.commit();
					} else {
						// 두번째 수신
						PREV_CALL_TYPE = "INCOMING_INHERIT"; 
						
						SharedPreferences.Editor edit = sharedPref.edit();
						edit.putString("PREV_CALL_TYPE",  "INCOMING_INHERIT");
						edit.commit();
					}
					
					// Stored for both kinds of ring, so the off-hook branch of a later broadcast
					// checks the ringing number against the ignore list.
					PREV_PHONE_NUMBER = StringUtils.defaultString(intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER));
					
					SharedPreferences.Editor edit = sharedPref.edit();
					edit.putString("PREV_PHONE_NUMBER",  StringUtils.defaultString(intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)));
					edit.commit();					
				}
			}
		}
		
		 
		 System.out.println(intent.getAction());
		if(intent.getAction().toUpperCase().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED.toUpperCase()) ) {
			if( StringUtils.defaultString(intent.getStringExtra(TelephonyManager.EXTRA_STATE)).toUpperCase().equals(TelephonyManager.EXTRA_STATE_OFFHOOK.toUpperCase()) ) {			
				System.out.println("BR=OFFHOOK");
				DBHelper dbHelper = new DBHelper(ctx);
				SQLiteDatabase db = dbHelper.getReadableDatabase();
				// PHONE_NUMBERS_EQUAL is Android's SQLite function for loose phone-number
				// matching; dashes are removed from the stored number first.
				Cursor cursor = db.rawQuery("SELECT * FROM IGNORE_PERSON WHERE PHONE_NUMBERS_EQUAL(CONTACT_PHONE_NUMBER, ?)", new String[] {PREV_PHONE_NUMBER.replaceAll("-", "")});
				
				boolean isContain = false;
				// Any matching row at all marks the number as listed.
				cursor.moveToFirst();
	    		if (!cursor.isAfterLast()) {
	    			isContain = true;
	    		}
	    		cursor.close();
	    		
	    		// Mode 1 records only listed numbers, but only while the list is non-empty; mode 2
	    		// skips listed numbers; other values record everything. Example: mode 1, three
	    		// listed rows, unlisted caller, so the method returns here. PREV_CALL_STATUS then
	    		// stays unchanged, so a later ring still counts as a fresh call.
	    		if(sharedPref.getInt("pref_ignore_type", 0) == 1) {
	    			int count_all = 0;
	    			Cursor cursor_count_all = db.rawQuery("SELECT COUNT(*) CNT FROM IGNORE_PERSON", null);
		    		
	    			cursor_count_all.moveToFirst();
		    		if (!cursor_count_all.isAfterLast()) {
		    			count_all = cursor_count_all.getInt(cursor_count_all.getColumnIndex("CNT"));    			
		    		}
		    		cursor_count_all.close();
	    			
		    		if(count_all > 0) {
		    			if(!isContain) {
		    				db.close();
		    				return;			    				
		    			}
		    		}
	    			
	    			
	    		} else if(sharedPref.getInt("pref_ignore_type", 0) == 2) {
	    			
	    			if(isContain) {
	    				db.close();
	    				return;
	    			}
	    			
	    		}
				
				
				{
					// 이전상태
					if(PREV_CALL_STATUS.equals("IDLE")) {
						// 최초 접속이면 브리핑용이력을 리셋
						SharedPreferences.Editor edit = sharedPref.edit();
						// The first off-hook after idle starts a new transition history from zero.
						edit.putInt("inherit_call_data_count",  0);
						edit.commit();
					}
					
					// Entries are numbered from 1: with count 0 this writes count 1 and the keys
					// inherit_call_call_type_1 and inherit_call_phone_number_1; a second call in
					// the same session writes the _2 keys.
					if(sharedPref.getInt("pref_inherit_call", 1) == 1) {
						// 전환이력 기억		    			
		    			
		    			int inherit_call_data_count = sharedPref.getInt("inherit_call_data_count",  0);    			
		    			
		    			SharedPreferences.Editor edit = sharedPref.edit();
		    			edit.putInt("inherit_call_data_count",  inherit_call_data_count+1) ;// 개수증가
		    			edit.putString("inherit_call_call_type_" + (inherit_call_data_count+1),  PREV_CALL_TYPE);
		    			edit.putString("inherit_call_phone_number_" + (inherit_call_data_count+1), PREV_PHONE_NUMBER);
		    			edit.commit();						    		
								    			
					}
										
				}//이전상태 전환이력 남기기
				

				// With transitions turned off, a second off-hook (status already OFFHOOK) stops
				// the running recording service before the start logic below runs again.
				if(sharedPref.getInt("pref_inherit_call", 1) == 0 &&  !PREV_CALL_STATUS.equals("IDLE")) {
					// 전환기능이 없고, 두번째 접속이면 스타트된 것을 중지하도록
					Intent i = new Intent(context, CallRecordService.class);
					context.stopService( i  );
				}
					
				
				{
					
					 
					 // 호 상태체크...
					 SharedPreferences.Editor edit = sharedPref.edit();
					 // Written before any start, because RecordingStartThread reads this key after
					 // its delay and starts the service only if it says OFFHOOK.
					 edit.putString("PREV_CALL_STATUS", "OFFHOOK");
					 edit.commit();
					 
					 // Recording starts only while the service switch is on (default true) and
					 // CommonUtil.getUserCOnfirm returns true.
					 if(sharedPref.getBoolean("pref_service_onoff", true) && CommonUtil.getUserCOnfirm(ctx)) {
						 
						 // Both incoming types start the service at once; every other type goes
						 // through RecordingStartThread and its delay.
						 if(PREV_CALL_TYPE.equals("INCOMING") || PREV_CALL_TYPE.equals("INCOMING_INHERIT") ) {
							 // 수신이고, 수신후 통화상태로 진입할때는 바로 서비스 시작
							 Intent i = new Intent(ctx, CallRecordService.class);
							 ctx.startService( i  );
							 
						 } else {
							 new RecordingStartThread().start();		
						 }
						 
						 
					}
					 
										 
					
				}// 전화가 걸려오면 녹음서비스 or 스레드 돌리기...
				
			    // The two early returns above close the database themselves before leaving.
			    db.close();			    
			} else if(StringUtils.defaultString(intent.getStringExtra(TelephonyManager.EXTRA_STATE)).toUpperCase().equals(TelephonyManager.EXTRA_STATE_IDLE.toUpperCase())) {
				// 종료시..
				System.out.println("BR=IDLE");
				
				 {
					 // 호 상태체크...
					 SharedPreferences.Editor edit = sharedPref.edit();
					 // Resets the thread flag as well, whatever state RecordingStartThread left it
					 // in.
					 edit.putString("PREV_CALL_STATUS", "IDLE");
					 edit.putBoolean("threanRun", false);
					 edit.commit();
					 
					 Intent i = new Intent(context, CallRecordService.class);
					 context.stopService( i  );
					 
					 // 콜타입 복귀..
					 ctx.getResources().getString(R.string.call_type_stand_by);
					 
	    			 edit = sharedPref.edit();
					 edit.putString("PREV_CALL_TYPE",  "STAND_BY");
					 // The number is reset to the stand-by string resource, not to an empty
					 // string.
					 edit.putString("PREV_PHONE_NUMBER",  ctx.getResources().getString(R.string.call_type_stand_by));
					 edit.commit();
	    			 
				 }// 종료시 실행해야하는것 execute
				 
				 {
					 // The trial lasts 14 days: five days after create_date, remaining_day is 14 -
					 // 5 = 9, which falls inside the 0 to 10 window below.
					 int remaining_day = 14 - CommonUtil.diffOfDate(sharedPref.getString("create_date", ""), CommonUtil.dateString());  
					 
					    				 
					 // 정식구입이 아니면 하루에 1번씩만 10일남았을때 통보
					 if(!sharedPref.getString("purchase_yn", "N").equals("Y")
						&& !sharedPref.getString("10day_purchase_alram_date", "").equals(CommonUtil.dateString())  
						&& 	remaining_day <= 10 
						&& 	remaining_day >= 0
					 ) {
						 
		    			SharedPreferences.Editor edit = sharedPref.edit();
		    			// The date is stored before notifying, so any later idle broadcast on the
		    			// same day fails the date check.
		    			edit.putString("10day_purchase_alram_date", CommonUtil.dateString());
		    			edit.commit();
		    			
						notify_purchase_start();				
					 }
					 
				 }// 10일 남았을때 정식구매 유도
			}
		}else if(intent.getAction().equals("com.ralnerio.callrecord.action.aftercallend_play")
				||
			intent.getAction().equals("com.ralnerio.callrecord.action.aftercallend_delete")
		
		  ) {				
			
			// Also used as the notification id cancelled at the end; defaults to 0 when the extra
			// is absent.
			int history_no = intent.getIntExtra("history_no", 0);
			
			if(intent.getAction().equals("com.ralnerio.callrecord.action.aftercallend_play")) {
				SQLiteDatabase db = new DBHelper(ctx).getWritableDatabase();
				
				String file_path = "";
				
				// With no matching row file_path stays empty, and the player opens only when the
				// path names an existing file.
				Cursor cursor = db.rawQuery("SELECT FILE_NAME FROM CALL_HISTORY WHERE HISTORY_NO=?", new String[] {history_no+""});
	    		
	    		cursor.moveToFirst();
	    		if (!cursor.isAfterLast()) {
	    			file_path = cursor.getString(cursor.getColumnIndex("FILE_NAME"));        					    			
				}
	    		
	    		cursor.close();
	    		
	    		if(new File(file_path).exists()) {
		    		db.execSQL("UPDATE CALL_HISTORY SET LISTEN_YN='Y', LISTEN_COUNT=LISTEN_COUNT+1 WHERE HISTORY_NO=?", new String[] {history_no+""});
					
		    		
		    		String sql = "";
					// Query handed to the player: every history row with HISTORY_NO aliased as
					// _id, the weekday number from strftime %w (0 is Sunday) after turning dots
					// into dashes in the first ten characters of REG_DATE, and DAILY_CNT, the
					// number of rows sharing that day, newest first.
					sql += "		SELECT A.HISTORY_NO as _id,	";
					sql += "		strftime('%w', REPLACE(SUBSTR(A.REG_DATE, 1, 10), '.', '-')) REG_DATE_DAYOFWEEK,  	";
					sql += "		B.DAILY_CNT DAILY_CNT,  	";
					sql += "		A.* 	";
					sql += "	FROM CALL_HISTORY A 		";
					sql += "	LEFT OUTER JOIN	";
					sql += "	(	";
					sql += "		SELECT 	";
					sql += "			MAX(A.REG_DATE) MAX_REG_DATE,	";
					sql += "			COUNT(*) DAILY_CNT,	";
					sql += "			SUBSTR(A.REG_DATE, 1, 10) REG_DATE	";
					sql += "		FROM CALL_HISTORY A	";
					sql += "		GROUP BY SUBSTR(A.REG_DATE, 1, 10)	";
					sql += "	) B	";
					sql += "	ON SUBSTR(A.REG_DATE, 1, 10)=B.REG_DATE	";
					sql += "	ORDER BY A.REG_DATE DESC	";
					
						
							
					Intent i = new Intent(ctx, Activity_History_Player.class);
					// Needed because the activity is started from a receiver context rather than
					// from an activity.
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					
					i.putExtra("history_no", history_no+"");
					i.putExtra("sql", sql);
					
					ctx.startActivity(i);
	    		}
	    		db.close();
				
			} else if(intent.getAction().equals("com.ralnerio.callrecord.action.aftercallend_delete")) {
				
				SQLiteDatabase db = new DBHelper(ctx).getWritableDatabase();
				
				Cursor cursor = db.rawQuery("SELECT FILE_NAME FROM CALL_HISTORY WHERE HISTORY_NO=?", new String[] {history_no+""});
	    		
	    		cursor.moveToFirst();
	    		if (!cursor.isAfterLast()) {
	    			String file_path = cursor.getString(cursor.getColumnIndex("FILE_NAME"));
	    			
					File file = new File(file_path);
					// The file is removed first; the rows in all three tables are deleted even
					// when no history row matched.
					if(file.exists()) { file.delete(); }
				}
				cursor.close();
				
				db.execSQL("DELETE FROM CALL_HISTORY WHERE HISTORY_NO=?", new Object[] {history_no});
				db.execSQL("DELETE FROM CALL_HISTORY_SPLIT WHERE CALL_HISTORY_NO=?", new Object[] {history_no});
				db.execSQL("DELETE FROM CALL_HISTORY_MARK_IMPORTANT WHERE HISTORY_NO=?", new Object[] {history_no});
				
				db.close();
										
			}			
			
			NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Service.NOTIFICATION_SERVICE );
			// Dismisses the notification whose id equals the history number, for both play and
			// delete.
			mNotificationManager.cancel(history_no);
						
		} else {
			// Boot completion is only logged.
			if(intent.getAction().toUpperCase().equals(Intent.ACTION_BOOT_COMPLETED.toUpperCase())) {
				System.out.println("부트컴플릿! android.intent.action.BOOT_COMPLETED");
			}
		}
		
	}
	
	/**
	 * Waits for the configured delay, then starts CallRecordService if the stored status is
	 * OFFHOOK, and sets threanRun to true while it runs.
	 */
	public class RecordingStartThread extends Thread {
		
		@Override
		public void run() {
			 
			 super.run();
			 
			 SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
			 SharedPreferences.Editor edit = sharedPref.edit();
			 
			 edit.putBoolean("threanRun",  true);
			 edit.commit();
			 
			 // The 3000 ms default applies only when no context is set.
			 long pref_recording_delay=3000;
			 
			 if(ctx != null) {
				 
				 // The preference counts seconds minus one: the default 2 gives (2 + 1) * 1000 =
				 // 3000 ms.
				 pref_recording_delay = (sharedPref.getInt("pref_recording_delay", 2) + 1) * 1000;
				 // 입력값에 1을 더한후 1000을 곱한다 시간값임
				 
			 }
			 try {
				Thread.sleep(pref_recording_delay);
			 } catch (InterruptedException e) {
					e.printStackTrace();
			 }
			 
			 // The status is read once, here. On each pass the loop below rechecks this same
			 // value, sleeping 500 ms on passes 1 to 9 and stopping on pass 10.
			 String PREV_CALL_STATUS = sharedPref.getString("PREV_CALL_STATUS", "IDLE");
			 
			 // 최대 10회, 0.5초 간격으로 체크.. 무한루프 막기 위해
			 
			 int excuteCnt = 0;
			 
			 boolean isStart = false;
			 
			 while(!isStart) {
				 excuteCnt++;
				
				 if(StringUtils.defaultString(PREV_CALL_STATUS).equals("OFFHOOK")) {
					 
					isStart = true;
					
					if(ctx != null) {
						 Intent i = new Intent(ctx, CallRecordService.class);
						 
						 System.out.println("스타트");
						 ctx.startService( i  );
					}
					
				 } else {
					
					if(excuteCnt < 10) {
						try {
							Thread.sleep(500) ;
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} else {
						isStart = true;	
					}
				}
			 }
			 
			 // Cleared on every exit from the loop, whether or not the service was started.
			 edit = sharedPref.edit();
			 edit.putBoolean("threanRun",  false);
			 edit.commit();			
		}
	}
	
	/**
	 * Creates the Handler on the calling thread, the receiver's main thread, and posts the
	 * reminder 15000 ms after the call ends.
	 */
	private void notify_purchase_start() {
		new Handler().postDelayed(
			new Runnable() {
				
				@Override
				public void run() {
					
						SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
						
						// The #s1 placeholder gets the remaining trial days, computed again when
						// the runnable runs.
						CharSequence ticker_text = CommonUtil.getRscString(ctx, R.string.background_notify_msg).replaceAll("#s1", (14 - CommonUtil.diffOfDate(sharedPref.getString("create_date", ""), CommonUtil.dateString())) +"");
						
				    	Intent i = new Intent(ctx, Activity_Setting_V2.class);
						i.putExtra("scroll_target_screen", 0); 
				    	i.putExtra("scroll_location", 10);
					    
					    
						// Request code 0 with FLAG_IMMUTABLE; the extras open the settings screen
						// at the given scroll target and location.
						PendingIntent intent2 = PendingIntent.getActivity(ctx, 0, i, PendingIntent.FLAG_IMMUTABLE);
					     
						Notification notification = new NotificationCompat.BigTextStyle(
								new NotificationCompat.Builder(ctx)
						    	.setContentTitle(CommonUtil.getRscString(ctx, R.string.background_notify_title))
						        .setContentText(ticker_text)
						        .setSmallIcon(R.drawable.ic_notification)
						        .setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(),
					                R.drawable.ic_launcher))
						        .setTicker(CommonUtil.getRscString(ctx, R.string.background_notify_title))						        
						        .setDefaults(Notification.DEFAULT_ALL)
						        .setAutoCancel(true)
						        .setContentIntent(intent2)
						)
					    .setSummaryText(CommonUtil.getRscString(ctx, R.string.background_notify_title))
					    .bigText(ticker_text)
						.build();
					    
					    // Android 8+ shows a notification only on a channel.
					    if (Build.VERSION.SDK_INT >= 26) notification = Notification.Builder.recoverBuilder(ctx, notification).setChannelId(CallRecordService.CHANNEL_ID).build();
					    // The reminder always uses the fixed id 5457 and is handed to
					    // CallRecordService.showNotification.
					    CallRecordService.showNotification(ctx, 5457, notification);
					
				}
			}
		, 15000);
		
		// 전화를 끊은후 15초후에 노티나타나도록
	}
	
	
	
	
}
