/*
 * Lets the user sign in to uCloud and choose how call recordings are uploaded, saving each choice
 * in the default shared preferences. onCreate applies the saved theme, restores the checkbox and
 * radio states from preferences, and then creates the KTOpenApiHandler; if that fails, the
 * activity finishes. The handler's token check decides, through optionEnable, which controls are
 * usable, both at creation and on every resume. Login runs uCloudgetUserInfoTask. On success, or
 * once the OAuth callback fires, it starts uCloudAfterOauthTask, which looks up the recording
 * folder id, stores the token in preferences and signs out the other cloud services. sharedPref
 * and m_apiHandler are the state that all of these steps share.
 */
package com.ralnerio.callrecord.setting.cloud.ucloud;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.ralnerio.callrecord.Activity_Main_V2;
import com.ralnerio.callrecord.R;
import com.ralnerio.callrecord.common.CommonUtil;
import com.ralnerio.callrecord.service.CloudSyncService;
import com.ralnerio.callrecord.setting.cloud.skydrive.LiveSdkSampleApplication;
import com.google.api.client.googleapis.extensions.android.accounts.GoogleAccountManager;
import com.kt.openplatform.sdk.KTOpenApiHandler;
import com.kt.openplatform.sdk.OAuthCallbackListener;
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveStatus;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance handles both click and check-change events, and tells sources apart by comparing
 * view ids against the layout's R.id values.
 */
public class Activity_Setting_Cloud_Ucloud extends ActionBarActivity implements View.OnClickListener,CompoundButton.OnCheckedChangeListener {
    public static String uCloudLogTitle = "uCloud";

	/**
	 * Context alias used for preferences, toasts, intents and the dp conversion throughout the
	 * activity.
	 */
	Context m_this = this;
	SharedPreferences sharedPref;
	
	Button											btn_login;
	Button											btn_logout;
	CheckBox                                        chk_wifi;
	CheckBox                                        chk_important;
	RadioButton										radio_upload_allupload;
	TextView 										txt_allupload_title;
	TextView 										txt_allupload_subtitle;
	TextView 										txt_cloud_data_communication_caution;
	RadioButton										radio_upload_sync;
	TextView 										txt_sync_title;
	TextView 										txt_sync_subtitle;
	
	Button											btn_syncnow;
	ProgressDialog mProgress;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {

        // The theme is chosen before super.onCreate so that the layout inflates with it. With the
        // default of 1, pref value 0 gives MyTheme, 1 or 2 give MyTheme_Light, and any other value
        // leaves the manifest theme.
        sharedPref = PreferenceManager.getDefaultSharedPreferences(m_this);
        if(sharedPref.getInt("pref_app_theme", 1)== 0)
            setTheme(R.style.MyTheme);
        else
        if(sharedPref.getInt("pref_app_theme", 1)== 1)
            setTheme(R.style.MyTheme_Light);
        else
        if(sharedPref.getInt("pref_app_theme", 1)== 2)
            setTheme(R.style.MyTheme_Light);

		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		CommonUtil.setLocale(m_this);
		setContentView(R.layout.activity_setting_cloud_ucloud);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // From Lollipop on, a 5dp elevation, converted to pixels, gives the toolbar its shadow, so
        // the separate bottom line view is hidden.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            getSupportActionBar().setElevation(CommonUtil.dp2px(m_this, 5));
            findViewById(R.id.toolbar_bootom_line).setVisibility(View.INVISIBLE);
        }


        btn_login                               = (Button)findViewById(R.id.btn_login);                             btn_login.setOnClickListener(this);
		btn_logout                              = (Button)findViewById(R.id.btn_logout);                            btn_logout.setOnClickListener(this);

        // Each checkbox gets its saved value (Wi-Fi defaults to true, important to false) before
        // its listener is attached, so restoring the state does not write back to preferences.
        chk_wifi						        = (CheckBox)findViewById(R.id.chk_wifi);                            chk_wifi.setChecked(sharedPref.getBoolean("pref_ucloud_sync_wifiupload", true));  chk_wifi.setOnCheckedChangeListener(this);
        chk_important				            = (CheckBox)findViewById(R.id.chk_important);                           chk_important.setChecked(sharedPref.getBoolean("pref_ucloud_important", false)); chk_important.setOnCheckedChangeListener(this);

        radio_upload_allupload			= (RadioButton)findViewById(R.id.radio_upload_allupload);
        radio_upload_sync			            = (RadioButton)findViewById(R.id.radio_upload_sync);

        // With no saved value, "allupload" is the default. A stored value other than "allupload"
        // or "sync" leaves both radios as the layout declares them.
        if(sharedPref.getString("pref_ucloud_sync_type", "allupload").equals("allupload"))
            {radio_upload_allupload.setChecked(true); radio_upload_sync.setChecked(false);}

        if(sharedPref.getString("pref_ucloud_sync_type", "allupload").equals("sync"))
            {radio_upload_allupload.setChecked(false); radio_upload_sync.setChecked(true);}

        // Listeners are attached only after the restore above, for the same reason as the
        // checkboxes.
        radio_upload_allupload			        .setOnCheckedChangeListener(this);
        radio_upload_sync                       .setOnCheckedChangeListener(this);

        // The title and subtitle texts act as larger tap targets; onClick turns a tap on them into
        // checking the matching radio.
        txt_allupload_title					    = (TextView)findViewById(R.id.txt_allupload_title);		            txt_allupload_title.setOnClickListener(this);
        txt_allupload_subtitle					= (TextView)findViewById(R.id.txt_allupload_subtitle);              txt_allupload_subtitle.setOnClickListener(this);
        txt_cloud_data_communication_caution                 = (TextView)findViewById(R.id.txt_cloud_data_communication_caution);

        txt_sync_title					        = (TextView)findViewById(R.id.txt_sync_title);		                txt_sync_title.setOnClickListener(this);
        txt_sync_subtitle					    = (TextView)findViewById(R.id.txt_sync_subtitle);                   txt_sync_subtitle.setOnClickListener(this);

        btn_syncnow                             = (Button)findViewById(R.id.btn_syncnow);	                        btn_syncnow.setOnClickListener(this);

		// Everything after this point uses m_apiHandler without a null check, so the activity
		// closes if the handler could not be created.
		createApiHandler();
		if( m_apiHandler == null ) { finish(); return; }
		m_apiHandler.permenantToken(this, true);
		// The token state alone decides whether login or the upload options are usable.
		boolean isTokenAvailable = m_apiHandler.checkToken();
		if(isTokenAvailable)
		{optionEnable(true);			
		} else 
		{optionEnable(false);}		

	}
	
	@Override
	  protected void onResume()
	  {
	    super.onResume();
		// This runs on every resume, so the enabled state follows the handler's current token
		// rather than the one seen in onCreate.
		boolean isTokenAvailable = m_apiHandler.checkToken();
		
		if(isTokenAvailable)
		{optionEnable(true);
		} else {optionEnable(false);}
		
		CommonUtil.activity_language_change(m_this, Activity_Main_V2.class);

	  }

	/**
	 * Returned by onKeyDown; no shown code assigns it, so it stays false.
	 */
	boolean res = false;
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			// The toolbar's up arrow behaves like the back key, with the same slide animation as
			// onKeyDown.
			case android.R.id.home:
				onBackPressed();
				overridePendingTransition(R.anim.left_enter, R.anim.right_exit);
				handled = super.onOptionsItemSelected(item);
				break;
		}

		return handled;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch(keyCode)
		{

			case KeyEvent.KEYCODE_BACK:
				onBackPressed();
				overridePendingTransition(R.anim.left_enter, R.anim.right_exit);
				break;
		}
		return res;
	}

	/************************************************************************************************
	 * @source OnClickListener
	************************************************************************************************/
	@Override
	public void onClick(View v) {

		if(v.getId()==R.id.btn_login)
		{
			// Login is disabled until the OAuth round trip ends, which stops repeated taps from
			// starting several login tasks. optionEnable, or a failed user-info call, turns it back on.
			btn_login.setEnabled(false);
			getUserInfo();
		}
		
		else if(v.getId()==R.id.btn_logout)
		{
			// Logout clears both the handler's token and the copies saved in preferences, so the
			// two stay in step.
			m_apiHandler.clearToken(this);
			optionEnable(false);
			SharedPreferences.Editor edit                        = sharedPref.edit();
			edit.putString("ucloud_access_token", "");
			edit.putString("ucloud_token_secret", "");
			edit.commit();           			
		}
		else if(v.getId()==R.id.btn_syncnow)
		{
            // Stopping before starting means the service goes through a fresh start even when it
            // is already running, which makes this act as an immediate sync.
            Intent i = new Intent(m_this, CloudSyncService.class);
            stopService(i);
            startService(i);
		}
        else if(v.getId()==R.id.txt_allupload_title || v.getId()==R.id.txt_allupload_subtitle)
        {
            // Checking the radio goes through onCheckedChanged, which saves the choice.
            radio_upload_allupload.setChecked(true);
            radio_upload_sync.setChecked(false);
        }
        else if(v.getId()==R.id.txt_sync_title || v.getId()==R.id.txt_sync_subtitle)
        {
            radio_upload_allupload.setChecked(false);
            radio_upload_sync.setChecked(true);
        }
	}

    // Saves the upload type and checkbox options to preferences.
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The two radios are made mutually exclusive by hand here. Only the checked event writes,
        // so the uncheck it causes on the other radio is ignored. For example, tapping sync checks
        // radio_upload_sync, which unchecks allupload (its false event is skipped), and then
        // "sync" is stored.
        if(buttonView.getId() == R.id.radio_upload_allupload)
        {
            if(isChecked)
            {
                radio_upload_sync.setChecked(false);

                SharedPreferences.Editor edit                        = sharedPref.edit();
                edit.putString("pref_ucloud_sync_type", "allupload");
                edit.commit();
            }
        }
        else
        if(buttonView.getId() == R.id.radio_upload_sync)
        {
            if(isChecked)
            {
                radio_upload_allupload.setChecked(false);

                SharedPreferences.Editor edit                        = sharedPref.edit();
                edit.putString("pref_ucloud_sync_type", "sync");
                edit.commit();
            }
        }
        else
        if(buttonView.getId() == R.id.chk_wifi)
        {
            // The checkbox state is written straight to preferences on every change, so no
            // separate save step is needed.
            if(isChecked)
            {
                SharedPreferences.Editor edit                        = sharedPref.edit();
                edit.putBoolean("pref_ucloud_sync_wifiupload", true);
                edit.commit();
            }
            else
            {
                SharedPreferences.Editor edit                        = sharedPref.edit();
                edit.putBoolean("pref_ucloud_sync_wifiupload", false);
                edit.commit();
            }
        }
        else
        if(buttonView.getId() == R.id.chk_important)
        {
            if(isChecked)
            {
                SharedPreferences.Editor edit                        = sharedPref.edit();
                edit.putBoolean("pref_ucloud_important", true);
                edit.commit();
            }
            else
            {
                SharedPreferences.Editor edit                        = sharedPref.edit();
                edit.putBoolean("pref_ucloud_important", false);
                edit.commit();
            }
        }
    }

	/**
	 * Login and logout are always enabled opposite to each other, while the upload options follow
	 * val.
	 */
	public void optionEnable(boolean val)
	{
		System.out.println("optionEnable="+val);
		if (val == true)
        {    btn_login.setEnabled(false); btn_logout.setEnabled(true); }
		else
        {    btn_login.setEnabled(true);  btn_logout.setEnabled(false); }
        chk_important           .setEnabled(val);
        chk_wifi                .setEnabled(val);
		radio_upload_allupload	.setEnabled(val);
		txt_allupload_title 	.setEnabled(val);
		txt_allupload_subtitle 	.setEnabled(val);
		txt_cloud_data_communication_caution 	.setEnabled(val);
        /*
            현재는 나누어 업로드 기능은 비활성화 한다.
         */
		radio_upload_sync	    .setEnabled(false);
		txt_sync_title 	        .setEnabled(false);
		txt_sync_subtitle 	    .setEnabled(false);
		btn_syncnow				.setEnabled(val);
	}

	/******************************************************************************************
	 * 5. ucloud oauth 
	 *******************************************************************************************/
	private KTOpenApiHandler 						m_apiHandler = null;
	/**
	 * Compared with each folder's folder_name in uCloudAfterOauthTask to find the folder id.
	 */
	private String 									m_ucloud_folder_name = "Automatic Call Recorder";
	/**
	 * Stays null until a folder named m_ucloud_folder_name is found after login.
	 */
	private String 									m_ucloud_folder_id=null;
	/**
	 * The handler is created at most once per activity, and only a non-null handler is switched to
	 * async mode. Failure is reported by toast, and onCreate then finishes.
	 */
	private void createApiHandler()
	{
		if( m_apiHandler == null)
		{
			m_apiHandler = KTOpenApiHandler.createHandler(CommonUtil.API_KEY_UCLUD, CommonUtil.API_SECRET_UCLUD);
			if( m_apiHandler == null )
			{Toast.makeText(m_this, "API Handler 생성 실패.", Toast.LENGTH_LONG).show();}
			else m_apiHandler.setAsyncTask(true);
		}
	}
	/**
	 * Calls the GETUSERINFO API with no parameters. A "CBWAIT" code means the OAuth flow is still
	 * pending, so a listener is registered to run after_oauth when it finishes. A "200" code runs
	 * after_oauth at once, and any other code does nothing here.
	 */
	private class uCloudgetUserInfoTask extends AsyncTask< HashMap<String, ?>, Void, HashMap<String, ?>>
	{
		@Override
			protected HashMap<String, ?> doInBackground( HashMap<String, ?> ...args)
			{
				String api_id = "1.0.UCLOUD.BASIC.GETUSERINFO";
				HashMap<String, String> params = new HashMap<String, String>();
				HashMap<String, ?> result = m_apiHandler.call( api_id, params, null,
					Activity_Setting_Cloud_Ucloud.this,  false);
				System.out.println(result.toString());
				// String.valueOf turns a missing code into the text "null", which is why that
				// string is tested along with null.
				String rc = String.valueOf(result.get(uCloudFileHandler.RESULT_CODE));
				if( rc == null || rc.equals("null")) { }
				else if( rc.equals("CBWAIT")) {
					m_apiHandler.setOauthCallbackListener(new OAuthCallbackListener()
					{@Override
					 public void oauthFinished()
					 {after_oauth();}});
				}
				else if( rc.equals("200"))
				{after_oauth();}			
				return result;
			}
		@Override
 			protected void onPostExecute( HashMap<String, ?> result)
			{super.onPostExecute(result);
			 // A code other than wait or success lets the user try to log in again.
			 String rc = String.valueOf(result.get(uCloudFileHandler.RESULT_CODE));
			 if( !rc.equals("CBWAIT") && !rc.equals("200")) btn_login.setEnabled(true);}
	}

	/**
	 * A new task instance is created on each call, because an AsyncTask instance can be executed
	 * only once.
	 */
	private void getUserInfo()
	{new uCloudgetUserInfoTask().execute();}
	private void after_oauth()
	{new uCloudAfterOauthTask().execute();}
	/**
	 * Finishes the login. It fetches the OAuth call's result off the UI thread, then updates views
	 * and preferences in onPostExecute.
	 */
	private class uCloudAfterOauthTask   extends AsyncTask<Void, Void, HashMap<String, ?>>
	{
		@Override
		protected HashMap<String, ?> doInBackground(Void ...args)
		{
			// The returned map is read in onPostExecute for "userId", "userName" and "Folders".
			return m_apiHandler.callAsOauth(false);
		}
		@Override
		protected void onPostExecute( HashMap<String, ?> result)
		{
			Log.d(uCloudLogTitle, "AfterOauthTask:onPostExecute >> result >> "+result);
			String 				userId 					= (String) result.get("userId");
			String 				userName 				= (String) result.get("userName");
			@SuppressWarnings("unchecked")
			ArrayList<JSONObject> folders 			= (ArrayList<JSONObject>) result.get("Folders");
			JSONObject 			folder_properties 		= null;
			Object 				obj = null;
			// Every folder is scanned, and the last one whose name equals
			// m_ucloud_folder_name sets the id. If none match, m_ucloud_folder_id keeps its
			// previous value, which starts as null.
			for(int i=0; folders != null && i < folders.size(); i++)
			{
				folder_properties = folders.get(i);
				try {
					System.out.println("2222222222222="+ folder_properties.get("folder_name"));
					obj = folder_properties.get("folder_name");
					// The match is exact, and the folder id is converted with toString whatever
					// type it has.
					if( obj.equals(m_ucloud_folder_name) ){
						obj = folder_properties.get(uCloudFileHandler.FOLDER_ID);
						m_ucloud_folder_id =  obj.toString();
					}
				} catch (JSONException e)
				{e.printStackTrace();}
			}
			// The token is checked again after OAuth; only a valid token leads to saving it and
			// signing out the other services.
			boolean isTokenAvailable = m_apiHandler.checkToken();
			if(isTokenAvailable)
			{
				optionEnable(true);
	            //
	            // Configure Access token
	            //
				final HashMap<String, String> token = m_apiHandler.getAccessToken();
				m_apiHandler.setAccessToken(token);
                //
                // 기존 AccountManager 를 clear 한다.
                SharedPreferences.Editor edit                        = sharedPref.edit();
                edit.putString("ucloud_access_token", token.get("access_token"));
                edit.putString("ucloud_token_secret", token.get("token_secret"));
                edit.commit();

                //For google drive
                GoogleAccountManager gam = new GoogleAccountManager(m_this);
                gam.getAccountByName(""); // 여기 값은 사용하지 않고 그냥 로그아웃 한다.
                edit                                    = sharedPref.edit();
                edit.putString("gdrive_account", "");
                edit.commit();

                //For Dropbox
                AppKeyPair appKeys = new AppKeyPair(CommonUtil.API_KEY_DROPBOX, CommonUtil.API_SECRET_DROPBOX);
                // A session is built from the app's Dropbox keys so that unlink can be called on
                // it. The saved key and secret are then emptied.
                AndroidAuthSession session = new AndroidAuthSession(appKeys, Session.AccessType.APP_FOLDER);
                DropboxAPI<AndroidAuthSession>  dropbox_session = new DropboxAPI<AndroidAuthSession>(session);
                dropbox_session.getSession().unlink();

                edit                            = sharedPref.edit();
                edit.putString("dropbox_key", "");
                edit.putString("dropbox_secret", "");
                edit.commit();

                //For onedrive
                final LiveSdkSampleApplication mApp = (LiveSdkSampleApplication) getApplication();
                LiveAuthClient mAuthClient = new LiveAuthClient(mApp, "YOUR_ONEDRIVE_CLIENT_ID");
                mApp.setAuthClient(mAuthClient);
                LiveAuthClient authClient = mApp.getAuthClient();
                authClient.logout(new LiveAuthListener() {
                    @Override
                    public void onAuthError(LiveAuthException exception, Object userState) {
                        Toast.makeText(Activity_Setting_Cloud_Ucloud.this, exception.getMessage(), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) {
                        mApp.setSession(null);
                        mApp.setConnectClient(null);
                    }
                });

			} else {
				// Without a token the saved copies are blanked, the same as on logout, except that
				// clearToken is not called.
				optionEnable(false);
                SharedPreferences.Editor edit           = sharedPref.edit();
                edit.putString("ucloud_access_token", "");
                edit.putString("ucloud_token_secret", "");
                edit.commit();
			}
			super.onPostExecute(result);
		}
	}
}
