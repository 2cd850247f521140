/*
 * Handles push messages and registration callbacks for the app. onMessage copies every extra of a
 * RECEIVE intent into map_msg as text. A process_msg of after_purchase_move wipes the default
 * shared preferences, while a message without process_msg becomes a notice through notify_msg.
 * notify_msg picks the tap target from noti_target and, for SHOW_DIALOG, reads further dialog
 * fields straight from map_msg, so it needs onMessage to have filled that field first.
 * onRegistered reports a new registration id to the server only when an appid is stored, parses
 * the XML reply with NetworkCallBack.xmlParse_1row and posts the result to handler.
 */
package com.ralnerio.callrecord;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.ralnerio.callrecord.common.Activity_Dialog;
import com.ralnerio.callrecord.common.NetworkCallBack;
import com.ralnerio.callrecord.service.CallRecordService;
import com.google.android.gcm.GCMBaseIntentService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class GCMIntentService extends GCMBaseIntentService	{
	static final String PROJECT_ID = "YOUR_GCM_SENDER_ID";
	private static final String tag = "GCMIntentService";
	Context ctx = this;
	Map<String, String> map_msg;
	final String ns = Context.NOTIFICATION_SERVICE;
	
	PowerManager pm;
    PowerManager.WakeLock wl;
	
	Handler handler = new Handler()	{
		@Override
		public void handleMessage(Message msg) {
		}
	};
	
	public GCMIntentService()	{
		this(PROJECT_ID);
	}

	public GCMIntentService(String project_id) {
		super(project_id);
	}
	
	@Override
	protected void onMessage(Context context, Intent message) {
		System.out.println(message.getAction());
		Iterator iterator = null;
		// GCMReceiver 에서 전송한 데이터를 분석하기 위해서 합니다. 
		if(message.getAction().equals("com.google.android.c2dm.intent.RECEIVE")){
			// 전송된 메세지 내용을 받아냅니다. 
			Bundle b = message.getExtras();
			// 전송한 메세지의 키 값을 하나씩 읽어오면서, 실제 전송된 메세지의 
			// 데이터를 읽어와서, 로그 메세지를 디버깅 메세지를 통해서 분석해 본다. 
			map_msg = new HashMap();
			// Each value is stored with toString, so numbers or other types arrive in map_msg as
			// text, and every new message replaces map_msg with a fresh map.
			iterator = b.keySet().iterator();
			while(iterator.hasNext()){
				String key = (String)iterator.next();
				String value = b.get(key).toString();
				Log.d(tag, "onMessage. " + key + " : " + value);
				map_msg.put(key, value);
			}
			//서버 내부적으로 처리하는 경우
			if(map_msg.containsKey("process_msg"))	{
				// Any other process_msg value falls through both branches, so nothing is cleared
				// and no notice is shown.
				if(map_msg.get("process_msg").equals("after_purchase_move"))	{
					//저장된 사용자 정보 날림
					SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
					SharedPreferences.Editor edit = sharedPref.edit();
					// clear removes every key of the default preferences, including appid, so a
					// later onRegistered skips the server update until an appid is saved again.
					edit.clear();
					edit.commit();
				}
			}
			else	{//일반적인 노티(공지사항등등..)
				// A missing key arrives here as null, and for SHOW_DIALOG the dialog fields are
				// read from map_msg inside notify_msg instead of being passed in.
				notify_msg(map_msg.get("ticker_text"),
						map_msg.get("noti_title"),
						map_msg.get("noti_msg"),
						map_msg.get("noti_target")
						);
			}
		}
		
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.d(tag, "onError. errorId : " + errorId);
	}

	@Override
	protected void onRegistered(final Context context, String regId) {
		//구글에서 할당받은 고유키를 등록한다. 
		Log.d(tag, "onRegistered. regId : " + regId);
		
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
		
		//계정이 생성되어 있는 경우에만 gcme_regid 업데이트 한다.
		if(!sharedPref.getString("appid","").equals(""))	{
			// The request carries the action name, the stored appid and the new registration id as
			// parameters.
			HashMap<String,Object> params=new HashMap<String, Object>();
			params.put("act", "regist_gcmid");
			params.put("appid",sharedPref.getString("appid",""));
			params.put("gcm_regid",regId);
			AQuery aQuery = new AQuery(this);
			
			String response_url = "http://api.example/response/response.jsp";
			aQuery.ajax(response_url, params, XmlPullParser.class, new AjaxCallback<XmlPullParser>(){
				@Override
				public void callback(String url, XmlPullParser parser,
						AjaxStatus status) {
					// The reply is reduced to the map of its last item element and handed to
					// handler under what 1000, so it is handled on the thread that created the
					// service.
					Map<String, String> res_map = NetworkCallBack.xmlParse_1row(parser);
					Message msg = new Message();
					msg.what = 1000;
					msg.obj = res_map;
					handler.sendMessage(msg);
				}
			});
			
		}

		
		
	}

	@Override
	protected void onUnregistered(Context context, String regId) {
		//고유키를 해지한다. 
		Log.d(tag, "onUnregistered. regId : " + regId);

	}
	
	private void notify_msg(String ticker_text, String noti_title, String noti_msg, String noti_target)	{

		// when serves as both the notification id and the PendingIntent request code, and the int
		// cast keeps only the low 32 bits, so the value may be negative but differs for notices
		// posted a few milliseconds apart.
		long when = System.currentTimeMillis();	
		Intent i = null;
		// APP_START opens the intro screen, GO_MARKET opens the store listing and SHOW_DIALOG
		// opens the in-app dialog.
		if(noti_target.equals("APP_START"))	{
			i = new Intent(this, Activity_Intro.class);
		}	else	if(noti_target.equals("GO_MARKET"))	{
			if("PLAY_STORE".equals("T_STORE"))	{
				i = new Intent();
				i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				i.setClassName("com.skt.skaf.A000Z00040", "com.skt.skaf.A000Z00040.A000Z00040");
				i.setAction("COLLAB_ACTION");
				i.putExtra("com.skt.skaf.COL.URI", "PRODUCT_VIEW/0000319561/0".getBytes());
				i.putExtra("com.skt.skaf.COL.REQUESTER", "A000Z00040");
			}	else	if("PLAY_STORE".equals("SAMSUNG_APPS"))	{
				Intent intent = new Intent();
				intent.setData(Uri.parse("samsungapps://ProductDetail/com.ralnerio.callrecord"));
				int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP;
				intent.addFlags(flags);
				startActivity(intent);
			}	else	{
				try {
		    			i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ralnerio.callrecord"));
		    			// The intent is only opened when the notice is tapped, so a device without the store is found here.
		    			if (i.resolveActivity(getPackageManager()) == null) throw new ActivityNotFoundException();
		    		} catch (ActivityNotFoundException e){
		    			// When no app handles market links, the same listing opens as a web page.
		    			i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.ralnerio.callrecord"));
				}
			}
		}	else	if(noti_target.equals("SHOW_DIALOG"))	{
			// These fields come from map_msg rather than from the parameters, and a key that is
			// missing is stored as null, which Activity_Dialog treats as a hidden button.
			Bundle bun = new Bundle();
			bun.putString("noti_title",map_msg.get("noti_title"));
			bun.putString("dialog_title",map_msg.get("dialog_title"));
			bun.putString("dialog_text",map_msg.get("dialog_text"));
			bun.putString("btn_1_type",map_msg.get("btn_1_type"));
			bun.putString("btn_1_name",map_msg.get("btn_1_name"));
			bun.putString("btn_2_type",map_msg.get("btn_2_type"));
			bun.putString("btn_2_name",map_msg.get("btn_2_name"));
			bun.putString("btn_3_type",map_msg.get("btn_3_type"));
			bun.putString("btn_3_name",map_msg.get("btn_3_name"));
			i = new Intent(getApplicationContext(), Activity_Dialog.class);
	        i.putExtras(bun);
	        // NEW_TASK lets the dialog be started from the notification even when no task of the
	        // app is running.
	        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		// Intents that are equal and share a request code get the same PendingIntent, and extras
		// don't count toward that equality, so the per-notice code keeps two SHOW_DIALOG notices
		// from opening the same dialog text.
		PendingIntent intent = PendingIntent.getActivity(this, (int)when, i, PendingIntent.FLAG_IMMUTABLE);
		// BigTextStyle lets the expanded notice show all of noti_msg, with noti_title as its
		// summary. DEFAULT_ALL adds the default sound, vibration and lights, and auto-cancel
		// removes the notice once it is tapped.
		Notification notification = new NotificationCompat.BigTextStyle( new NotificationCompat.Builder(ctx)  
	    .setContentTitle(noti_title)  
	    .setContentText(noti_msg)  
	    .setSmallIcon(R.drawable.ic_notification)  
	    .setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_launcher))
	    .setTicker(ticker_text)  
	    .setDefaults(Notification.DEFAULT_ALL)  
	    .setAutoCancel(true)
	    .setContentIntent(intent)).  
	    setSummaryText(noti_title).  
	    bigText(noti_msg).  
	    build();
		
		pm = ( PowerManager ) getSystemService( Context.POWER_SERVICE );
        // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired, so the notice
        // lights up a sleeping device. The lock has no timeout and is released only by the delayed
        // task below.
        wl = pm.newWakeLock( PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "hello" );
        wl.acquire();
        // Android 8+ shows a notification only on a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) notification = Notification.Builder.recoverBuilder(ctx, notification).setChannelId(CallRecordService.CHANNEL_ID).build();
        CallRecordService.showNotification(ctx, (int)when, notification);
        
        // Each notice releases its own lock; the field holds only the latest one.
        final PowerManager.WakeLock wl = this.wl;
        // After 15000 ms, which is 15 seconds, the lock is let go so the device can sleep again.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
            	System.out.println("wl.isHeld()="+wl.isHeld());
                // Releasing a counted lock that is no longer held throws, so the isHeld check
                // guards the release.
                if(wl.isHeld())
                    wl.release();
                System.out.println("화면잠금");
            }
        }, 15000);
        
		
	}


}
