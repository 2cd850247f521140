/*
 * Shows a dialog-style screen built from intent extras, such as those GCMIntentService sends for
 * SHOW_DIALOG notices. onCreate fixes the orientation to portrait, applies the locale through
 * CommonUtil, fills in the title and text, and sets up to three buttons, hiding each one whose
 * name extra is null or empty. Each visible button gets a listener from getOnclickListner, chosen
 * by its type extra. CLOSE or NONE only closes the dialog, APP_START opens the intro screen and
 * then closes, and GO_MARKET opens the store listing and then closes. Touching outside the window
 * doesn't close it, so the buttons or the back key are the only ways out.
 */
package com.ralnerio.callrecord.common;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.ralnerio.callrecord.Activity_Intro;
import com.ralnerio.callrecord.Activity_Main_V2;
import com.ralnerio.callrecord.R;

import org.apache.commons.lang.StringUtils;

public class Activity_Dialog extends ActionBarActivity {
	
	SharedPreferences sharedPref;
	Context ctx = this;
	
	public void onCreate(Bundle savedInstanceState)	{
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
		
		CommonUtil.setLocale(ctx);
		
		Bundle bun = getIntent().getExtras();
		setContentView(R.layout.activity_dialog);
		
		//액티비티 터치영역 밖으로 나갔을 때 이벤트처리하는 경우 꺼준다.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)	{
			this.setFinishOnTouchOutside(false);
		}
				
		TextView dialog_title = (TextView) findViewById(R.id.dialog_title);
		dialog_title.setText(bun.getString("dialog_title"));
		
		TextView dialog_text = (TextView) findViewById(R.id.dialog_text);
		//공백 두칸을 개행으로 바꿔줌
		dialog_text.setText(bun.getString("dialog_text").replace("  ", "\n"));
		
		Button btn_1 = (Button) findViewById(R.id.btn_1);
		Button btn_2 = (Button) findViewById(R.id.btn_2);
		Button btn_3 = (Button) findViewById(R.id.btn_3);
		
		// StringUtils.isEmpty is true for both null and the empty string, so a button whose name
		// key was never sent is set to GONE and takes no room.
		if(StringUtils.isEmpty(bun.getString("btn_1_name")))	{
			btn_1.setVisibility(View.GONE);
		}	else	{
			btn_1.setText(bun.getString("btn_1_name"));
			btn_1.setOnClickListener(getOnclickListner(bun.getString("btn_1_type")));
		}
		
		if(StringUtils.isEmpty(bun.getString("btn_2_name")))	{
			btn_2.setVisibility(View.GONE);
		}	else	{
			btn_2.setText(bun.getString("btn_2_name"));
			btn_2.setOnClickListener(getOnclickListner(bun.getString("btn_2_type")));
		}
		
		if(StringUtils.isEmpty(bun.getString("btn_3_name")))	{
			btn_3.setVisibility(View.GONE);
		}	else	{
			btn_3.setText(bun.getString("btn_3_name"));
			btn_3.setOnClickListener(getOnclickListner(bun.getString("btn_3_type")));
		}

	}
	
	protected void onResume()	{
		super.onResume();
		CommonUtil.activity_language_change(ctx,Activity_Main_V2.class);
		
	}
	@Override
	protected void onNewIntent (Intent intent)	{
		super.onNewIntent(intent);
		
	}
	
	/**
	 * The returned listener keeps btn_type, and a type that matches none of the branches gives a
	 * button that does nothing when tapped.
	 */
	private OnClickListener getOnclickListner(final String btn_type)	{
		OnClickListener listner = new OnClickListener() {
			public void onClick(View v) {
				if(btn_type.equals("CLOSE") || btn_type.equals("NONE"))	{
					onBackPressed();
				}	else	if(btn_type.equals("APP_START"))	{
					// The intro screen starts first and onBackPressed then finishes this dialog,
					// so pressing back from the intro does not return to it.
					Intent intent = new Intent(Activity_Dialog.this,Activity_Intro.class);
					startActivity(intent);
					onBackPressed();
				}	else	if(btn_type.equals("GO_MARKET"))	{
					if("PLAY_STORE".equals("T_STORE"))	{
						Intent intent =  new Intent();
						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						intent.setClassName("com.skt.skaf.A000Z00040", "com.skt.skaf.A000Z00040.A000Z00040");
						intent.setAction("COLLAB_ACTION");
						intent.putExtra("com.skt.skaf.COL.URI", "PRODUCT_VIEW/0000319561/0".getBytes());
						intent.putExtra("com.skt.skaf.COL.REQUESTER", "A000Z00040");
						startActivity(intent);
					}	else	if("PLAY_STORE".equals("SAMSUNG_APPS"))	{
						Intent intent = new Intent();
						intent.setData(Uri.parse("samsungapps://ProductDetail/com.ralnerio.callrecord"));
						int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP;
						intent.addFlags(flags);
						startActivity(intent);
					}	else	if("PLAY_STORE".equals("NAVER_MARKET"))	{
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.nstore.naver.com/appstore/web/detail.nhn?productNo=1502982"));
						startActivity(intent);
					}	else	{
						try {
				    			// startActivity throws ActivityNotFoundException when no app
				    			// handles market links, and the catch then opens the same listing
				    			// as a web page.
				    			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ralnerio.callrecord"));
				    			startActivity(intent);
				    		} catch (ActivityNotFoundException e){
				    			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.ralnerio.callrecord"));
				    			startActivity(intent);
						}
					}
					// The dialog closes after the store listing opens, whichever branch opened it.
					onBackPressed();	
				}
			}
		};
		return listner;	
	}
	
}
