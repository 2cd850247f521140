/*
 * Drives a home-screen widget that shows whether a service is on and toggles it when tapped.
 * onUpdate reads the pref_service_onoff preference, which defaults to true, writes On or Off into
 * the layout and binds a tap on the widget to a broadcast with the click action. onReceive handles
 * that broadcast. If CommonUtil.getUserCOnfirm returns true the preference is flipped; otherwise a
 * stored create_date switches the service off and reports when it expired. Both the click and the
 * refresh actions end by redrawing every instance of this widget through onUpdate.
 */
package com.ralnerio.callrecord.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.ralnerio.callrecord.R;
import com.ralnerio.callrecord.common.CommonUtil;

import java.util.Calendar;

public class AppWidgetProvider extends android.appwidget.AppWidgetProvider{



	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) 
	{
		System.out.println("위젯프로바이더 onUpdate");

		RemoteViews remoteViews = new RemoteViews
				(context.getPackageName(), R.layout.widget_small);

		// 서비스 온오프 스위치 표시
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		remoteViews.setTextViewText(R.id.txt_swich,pref.getBoolean("pref_service_onoff", true)?"On":"Off");

		//태스크 관련지정
		Intent intent=new Intent("com.ralnerio.callrecord.widget.click").setPackage(context.getPackageName());
		// Request code 0 with FLAG_UPDATE_CURRENT means every update reuses one PendingIntent for
		// this action instead of adding a new one. Android 8+ delivers it to the package named, 12+ needs FLAG_IMMUTABLE.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
		remoteViews.setOnClickPendingIntent(R.id.layout_widget, pendingIntent); 


		// One RemoteViews is pushed to every id, so all instances show the same state.
		appWidgetManager.updateAppWidget(appWidgetIds,remoteViews);

	}

	public void onReceive(Context context, Intent intent) {

		// Only the two custom actions are handled here. Any other broadcast, including the system
		// widget update, goes to the superclass, which dispatches it to onUpdate.
		if (intent.getAction().equals("com.ralnerio.callrecord.widget.click"))
		{


			// 서비스 현재 상태 불러오기
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

			if(CommonUtil.getUserCOnfirm(context))
			{
				boolean isService = sharedPref.getBoolean("pref_service_onoff", true);

				SharedPreferences.Editor editor = sharedPref.edit(); 
				editor.putBoolean("pref_service_onoff", !isService);
				// commit writes synchronously, so the onUpdate call at the end already reads the
				// new value.
				editor.commit();


				// isService holds the old value. If it was off, the service has just been switched
				// on and the first message is shown; otherwise the second.
				if(!isService)
				{
					Toast.makeText(context, CommonUtil.getRscString(context,R.string.setting_list_subtitle_1_1), Toast.LENGTH_LONG).show();

				}else
				{
					Toast.makeText(context, CommonUtil.getRscString(context,R.string.setting_list_subtitle_1_2), Toast.LENGTH_LONG).show();
				}
			}else
			{
				String str_create_date = sharedPref.getString("create_date","");
				if(!str_create_date.equals(""))
				{
					
					Calendar cal_expire_date = Calendar.getInstance();
					// create_date is parsed as year-month-day. Calendar months count from zero,
					// hence the minus one here and the plus one when formatting.
					cal_expire_date.set(Integer.parseInt(sharedPref.getString("create_date","").split("-")[0]), Integer.parseInt(sharedPref.getString("create_date","").split("-")[1])-1, Integer.parseInt(sharedPref.getString("create_date","").split("-")[2]));
					// Adding to DAY_OF_MONTH rolls over month ends: day 25 of a 30-day month
					// becomes day 8 of the next month.
					cal_expire_date.add(Calendar.DAY_OF_MONTH, 13);				// 13일 뒤가 만료일임
					
					String str_expire_date = String.format("%s-%s-%s",
							cal_expire_date.get(Calendar.YEAR)+"",
							CommonUtil.addZero(cal_expire_date.get(Calendar.MONTH)+1+"","0",2),
							CommonUtil.addZero(cal_expire_date.get(Calendar.DAY_OF_MONTH)+"","0",2));
					
					
					SharedPreferences.Editor editor = sharedPref.edit(); 
					editor.putBoolean("pref_service_onoff", false);
					editor.commit();

					// #s1 and #s2 in the resource text are replaced by the creation and expiry
					// dates. The service is forced off whether or not it was on.
					Toast.makeText(context,CommonUtil.getRscString(context,R.string.init_msg_expired_dialog_msg).replaceAll("#s1", str_create_date).replaceAll("#s2",str_expire_date), Toast.LENGTH_LONG).show();
				}


			}
			
			AppWidgetManager mgr = AppWidgetManager.getInstance(context);
			// Fetches the ids of every placed instance of this provider so the redraw covers all
			// of them.
			int[] appWidgetIds = mgr.getAppWidgetIds(new ComponentName(context, AppWidgetProvider.class)); 
			onUpdate(context,mgr,appWidgetIds);
			
		}else if(intent.getAction().equals("com.ralnerio.callrecord.widget.refresh"))
		{
			AppWidgetManager mgr = AppWidgetManager.getInstance(context);
			int[] appWidgetIds = mgr.getAppWidgetIds(new ComponentName(context, AppWidgetProvider.class)); 
			onUpdate(context,mgr,appWidgetIds);

		}else
		{
			super.onReceive(context, intent);
		}
		
	}



}
