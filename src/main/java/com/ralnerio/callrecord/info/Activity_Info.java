/*
 * Shows the app's info pages in a WebView. It first loads an index page with device and app query
 * parameters, then routes every link click through MyWebClient. Links on the info site's own host
 * are reloaded with tracking parameters (country, manufacturer, model, app id, version code)
 * appended, other http(s) links load unchanged, and store, mailto, devicesurvey and other schemes
 * leave the view. One ProgressDialog is shown when each page starts and dismissed when it finishes
 * or fails. The Back key walks WebView history before leaving, and the screen view and activity
 * start/stop are reported to analytics.
 */
package com.ralnerio.callrecord.info;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.ralnerio.callrecord.Activity_Main_V2;
import com.ralnerio.callrecord.R;
import com.ralnerio.callrecord.common.CommonUtil;
import com.ralnerio.callrecord.setting.cloud.skydrive.LiveSdkSampleApplication;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Locale;

public class Activity_Info extends ActionBarActivity {
	final Context ctx = this;
	WebView web_view = null; 
	SharedPreferences sharedPref = null;

	/**
	 * Uses the outer progressDialog and web_view. Both are assigned in onCreate before this client
	 * is installed.
	 */
	public class MyWebClient extends WebViewClient {		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
		    // Fires for every navigation, including the explicit view.loadUrl calls below, so the
		    // dialog reappears on each page.
		    super.onPageStarted(view, url, favicon); 
	
		    // show loading
		    progressDialog.show();
									
		}
		
		/**
		 * Both the error path and onPageFinished reveal the view and dismiss the dialog, so
		 * loading ends either way.
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode, String description,
				String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// show web view
			web_view.setVisibility(View.VISIBLE);
			// hidden loading
			progressDialog.dismiss();
		}
		public void onPageFinished(WebView view, String url)
		{
			super.onPageFinished(view, url);
			// show web view
			web_view.setVisibility(View.VISIBLE);
			// hidden loading
			progressDialog.dismiss();
		}
		
		/**
		 * Returns true for every URL, so the WebView never follows a link on its own. Each branch
		 * either calls view.loadUrl itself or starts another activity.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			if (url.startsWith("http://play.google.com/store/apps/details?id=com.ralnerio.callrecord")) {  
				
				// the build's target store is fixed at PLAY_STORE
				if("PLAY_STORE".equals("T_STORE")){
					Intent intent = new Intent();
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent.setClassName("com.skt.skaf.A000Z00040","com.skt.skaf.A000Z00040.A000Z00040");					
					intent.setAction("COLLAB_ACTION");
					intent.putExtra("com.skt.skaf.COL.URI", "PRODUCT_VIEW/0000319561/0".getBytes());
					intent.putExtra("com.skt.skaf.COL.REQUESTER", "A000Z00040");
					startActivity(intent);
				}else if("PLAY_STORE".equals("SAMSUNG_APPS")){					
					Intent intent = new Intent();
					intent.setData(Uri.parse("samsungapps://ProductDetail/com.ralnerio.callrecord"));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				    startActivity(intent);
				}else if("PLAY_STORE".equals("NAVER_MARKET")){
					Intent intent = new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("http://m.nstore.naver.com/appstore/web/detail.nhn?productNo=1502982"));
					startActivity(intent);
				}else{			
					try{			
				  		startActivity(
				  			new Intent(Intent.ACTION_VIEW,
				   			Uri.parse("market://details?id=com.ralnerio.callrecord"))
				   		);
					}catch(ActivityNotFoundException e){
				  		startActivity(
				  			new Intent(Intent.ACTION_VIEW,
				  			Uri.parse("http://play.google.com/store/apps/details?id=com.ralnerio.callrecord"))
				  		);
					}
				}			
								
				overridePendingTransition(R.anim.left_enter, R.anim.right_exit);
			}
			else if((url.startsWith("http") || url.startsWith("https")) && url.indexOf("#") > -1 && url.indexOf("#") > -1 && url.indexOf("s_country") > -1 && url.indexOf("s_device_manufacturer") > -1 && url.indexOf("s_device_model") > -1 && url.indexOf("s_appid") > -1 && url.indexOf("s_app_version_code") > -1){
	    		view.loadUrl(url);
	    	}
			else if((url.startsWith("http") || url.startsWith("https")) && !"info.app.example".equalsIgnoreCase(Uri.parse(url).getHost())){
	    		view.loadUrl(url);
	    	}
			else if(url.startsWith("http") || url.startsWith("https")){	    	

		    	Locale systemLocale = getResources().getConfiguration().locale;
		   		String strCountry = systemLocale.getCountry();
		   		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
		  		// Unlike the first load in onCreate, s_selected_language is not included here.
		  		String params = "s_country=" + strCountry + "&s_device_manufacturer=" + Build.MANUFACTURER.toUpperCase() + "&s_device_model=" + Build.MODEL.toUpperCase() + "&s_appid=" + sharedPref.getString("appid", "") + "&s_app_version_code=" + CommonUtil.getVersionCode(ctx) ;
		    	// "…/faq.jsp" gets "?" + params. "…/list.jsp?p=2" does not end in .jsp and already
		    	// has '?', so it gets "&" + params. "…/page" gets "?" + params.
		    	if(url.endsWith(".jsp"))
		    	{
		    		view.loadUrl(url + "?" + params );
		    	}else
		    	{
		    		view.loadUrl(url + (url.indexOf("?") > -1 ? "&" : "?") + params );
		    	}
		    	
	    	}else if(url.startsWith("devicesurvey://")){
	    		// This scheme opens a dialog instead of navigating.
	    		CommonUtil.alertDeviceSurveyDialog(ctx);
	    	}else if (url.startsWith("mailto:")) {
	    		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);

	    		// The mail body is prefilled with the app id, manufacturer and model; the
	    		// recipient is fixed by setData.
	    		Intent intent = new Intent(Intent.ACTION_SENDTO);
	    		intent.setType("text/plain");
	    		intent.putExtra(Intent.EXTRA_SUBJECT, "");
	    		intent.putExtra(Intent.EXTRA_TEXT, "APPID:" + sharedPref.getString("appid", "") + "\nManufacturer:" + Build.MANUFACTURER + "\nModel:" + Build.MODEL);
	    		intent.setData(Uri.parse("mailto:support@app.example"));
	    		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

	    		// With no mail app installed, the exception is swallowed and only the transition
	    		// runs.
	    		try{
	    			startActivity(intent);    
	    		}catch(ActivityNotFoundException e){
	    		}
	    		
	    		overridePendingTransition(R.anim.left_enter, R.anim.right_exit);	
	    	} else {
	    		// Any other scheme goes to whichever app handles ACTION_VIEW. A missing handler is
	    		// ignored, as with mail.
	    		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	    		
	    		try{
	    			startActivity(intent);   		
	    		}catch(ActivityNotFoundException e){
	    		}
	    		
	    		overridePendingTransition(R.anim.left_enter, R.anim.right_exit);	
	    	}
		    return true;
		}
	}
	
	public ProgressDialog progressDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	  	// The theme is set before setContentView inflates the layout. Pref 0 gives MyTheme; 1, 2
	  	// or unset (default 1) gives MyTheme_Light; any other value keeps the manifest theme.
	  	sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
		if(sharedPref.getInt("pref_app_theme", 1) == 0){
			setTheme(R.style.MyTheme);
		}else if(sharedPref.getInt("pref_app_theme", 1) == 1 || sharedPref.getInt("pref_app_theme", 1) == 2){
			setTheme(R.style.MyTheme_Light);
		} 				  	
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);  
		CommonUtil.setLocale(ctx);
		setContentView(R.layout.activity_info);

		web_view = (WebView) findViewById(R.id.web_view);		
		
		// Shown at once, and dismissed by MyWebClient when the first load finishes or fails.
		progressDialog = new ProgressDialog(ctx);
		progressDialog.setMessage(CommonUtil.getRscString(ctx, R.string.setting_loading_msg));
		progressDialog.show();

		web_view.setWebViewClient(new MyWebClient()); 
		web_view.setWebChromeClient(new WebChromeClient() { 
	    	 public void onProgressChanged(WebView view, int progress) {  
	      	 } 
		}); 

		final Button btn_close = (Button)findViewById(R.id.btn_close);
		btn_close.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		

	    WebSettings set = web_view.getSettings();
	    set.setJavaScriptEnabled(true);
	    set.setJavaScriptCanOpenWindowsAutomatically(true);
	    set.setPluginState(WebSettings.PluginState.ON_DEMAND);
	    // LOAD_NO_CACHE makes every page come from the network, so the appended parameters always
	    // reach the server.
	    set.setCacheMode(WebSettings.LOAD_NO_CACHE);
	    set.setBuiltInZoomControls(false);
    	
	   	Locale systemLocale = getResources().getConfiguration().locale;
	   	String strCountry = systemLocale.getCountry();
	   
	   	// Country comes from the system locale (a ko_KR locale gives s_country=KR), and the
	   	// language from pref_language_code, defaulting to "en".
	   	String params = "s_selected_language=" + sharedPref.getString("pref_language_code", "en") + "&s_country=" + strCountry + "&s_device_manufacturer=" + Build.MANUFACTURER.toUpperCase() + "&s_device_model=" + Build.MODEL.toUpperCase() + "&s_appid=" + sharedPref.getString("appid", "") + "&s_app_version_code=" + CommonUtil.getVersionCode(ctx);
	   	
	   	web_view.loadUrl("http://info.app.example/info/index.jsp?" + params);	
				
		// The cast requires the Application to be LiveSdkSampleApplication. One screen view is
		// sent per onCreate.
		Tracker t = ((LiveSdkSampleApplication) this.getApplication()).getTracker(LiveSdkSampleApplication.TrackerName.APP_TRACKER);
		t.setScreenName("Activity_Info");
        t.send(new HitBuilders.AppViewBuilder().build());
	}
		
	@Override
	protected void onResume() {
	 	super.onResume();
	 	sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
		CommonUtil.activity_language_change(ctx, Activity_Main_V2.class);   	
	}
	
	@Override
	protected void onStart() {
	    super.onStart();
	    // Pairs with reportActivityStop in onStop so analytics sees when the activity is visible.
	    GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}
	
	@Override
	protected void onStop() {
	    super.onStop();
	    GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back consumes the key to step through WebView history. When there is no history left, it
		// leaves through onBackPressed with the slide transition and returns false.
		if( keyCode == KeyEvent.KEYCODE_BACK && web_view.canGoBack() )
		{
			web_view.goBack();
			return true;
		}
		else if( keyCode == KeyEvent.KEYCODE_BACK && !web_view.canGoBack() )
		{
			onBackPressed();
			overridePendingTransition(R.anim.left_enter, R.anim.right_exit);
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
}
