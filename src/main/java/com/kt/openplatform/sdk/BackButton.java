/*
 * Shows an OAuth page inside a WebView, with a BACK button that simply closes the activity. The
 * page address comes from the static KTOpenApiHandler.uri. The handler that finishes the flow is a
 * static field set beforehand through setCurrentKTOpenApiHandler. When the page redirects to the
 * callback scheme, the web client stores that URL as the activity's intent data, closes the
 * activity and asks the handler to fetch the access token, on a background task or inline. It then
 * notifies the handler's listener on success.
 */
package com.kt.openplatform.sdk;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

public class BackButton extends Activity{
	WebView Web;
	
	private static AndroidLogger logger = new AndroidLogger();
	
	View.OnClickListener mClickListener =  new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		LinearLayout linear = new LinearLayout(this);
		linear.setOrientation(LinearLayout.VERTICAL);
		linear.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		
		Button btnBack = new Button(this);
		btnBack.setText("BACK");
		btnBack.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		btnBack.setGravity(Gravity.CENTER);
		btnBack.setOnClickListener(mClickListener);
		
		final Activity activity = this; 
		// Window features must be requested before setContentView adds content, which is why this
		// comes ahead of it.
		getWindow().requestFeature(Window.FEATURE_PROGRESS); 

		Web = new WebView(this);
		Web.getSettings().setJavaScriptEnabled(true); 
		Web.setWebChromeClient(new WebChromeClient() {

		      public void onProgressChanged(WebView view, int progress) { 

		       // WebView reports 0 to 100 while the activity progress bar spans 0 to 10000, so 50
		       // percent becomes 5000.
		       activity.setProgress(progress * 100); 

		     } 

		   }); 
		Web.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		linear.addView(btnBack);
		linear.addView(Web);

		setContentView(linear);
		
		String viewUri = KTOpenApiHandler.uri.toString();

		Web.setWebViewClient(new MyWebClient(this));
		WebSettings set = Web.getSettings();
		set.setJavaScriptEnabled(true);
		set.setBuiltInZoomControls(true);
		set.setUseWideViewPort(true);
		Web.loadUrl(viewUri);
		
	}
	
	/**
	 * Static and shared by every instance of this activity, so it must be set before the callback
	 * URL is reached.
	 */
	private static KTOpenApiHandler currentHandler;
	
	public static void setCurrentKTOpenApiHandler(KTOpenApiHandler currentHandler) {
		BackButton.currentHandler = currentHandler;
	}
	
	class MyWebClient extends WebViewClient{
		
		BackButton parent;
		
		public MyWebClient(BackButton backButton) {
			parent = backButton;
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url){
			// Returning true for every URL keeps navigation in this WebView: other URLs are loaded
			// here by hand, and the callback URL is consumed instead of loaded.
			if(url.contains("ktopenapi://oauth")){
				Uri uri = Uri.parse(url);
				// retrieveAccessToken is given this intent, so the callback data is stored on it
				// before either call below.
				parent.getIntent().setData(uri);
				parent.finish();
				if(currentHandler.isAsyncTask()) {
					new retrieveAccessTokenTask().execute();
				} else {
				
					Boolean ret = currentHandler.retrieveAccessToken(parent.getIntent());
					if(ret && currentHandler.oauthListener != null) {
						currentHandler.oauthListener.oauthFinished();
					}
				}
			} else {
				view.loadUrl(url);
			}
			return true;
		}
		
		private class retrieveAccessTokenTask extends AsyncTask<Void, Void, Boolean> {

			@Override
			protected Boolean doInBackground(Void... params) {
				return currentHandler.retrieveAccessToken(parent.getIntent());
			}
			
			/**
			 * Runs on the UI thread after doInBackground, so the listener is notified there; a
			 * false result skips it.
			 */
			protected void onPostExecute(Boolean retrieved) {
				if(retrieved && currentHandler.oauthListener != null) {
					currentHandler.oauthListener.oauthFinished();
				}
			};
		}
	}
	
}
