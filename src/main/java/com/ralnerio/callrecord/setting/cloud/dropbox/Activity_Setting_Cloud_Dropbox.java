/*
 * Lets the user link or unlink a Dropbox account and set Dropbox upload options, all kept in the
 * default SharedPreferences. onCreate applies the saved theme, wires the views and disables the
 * options; if a saved key and secret exist, it rebuilds the DropboxAPI session from them and
 * enables the options through screenUpdate. The login button starts Dropbox's auth flow. When the
 * user comes back, onResume finishes authentication, saves the token pair and clears the stored
 * credentials of the other cloud services. Checkbox and radio changes are written straight to
 * preferences, and the sync-now button restarts CloudSyncService.
 */
package com.ralnerio.callrecord.setting.cloud.dropbox;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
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
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.ralnerio.callrecord.Activity_Main_V2;
import com.ralnerio.callrecord.R;
import com.ralnerio.callrecord.common.CommonUtil;
import com.ralnerio.callrecord.service.CloudSyncService;
import com.ralnerio.callrecord.setting.cloud.skydrive.Config;
import com.ralnerio.callrecord.setting.cloud.skydrive.LiveSdkSampleApplication;
import com.google.api.client.googleapis.extensions.android.accounts.GoogleAccountManager;
import com.kt.openplatform.sdk.KTOpenApiHandler;
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveStatus;

public class Activity_Setting_Cloud_Dropbox extends ActionBarActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	/**
	 * The activity itself, used wherever a Context is needed.
	 */
	Context ctx = this;
	SharedPreferences sharedPref;
	
	Button btn_login, btn_logout, btn_syncnow;
	TextView txt_allupload_title,txt_allupload_subtitle;
	TextView txt_sync_title,txt_sync_subtitle;
	TextView txt_cloud_data_communication_caution;
	CheckBox chk_wifi, chk_important;
	RadioButton radio_upload_allupload, radio_upload_sync;

	/**
	 * Stays null until onCreate finds a saved token pair or login is pressed; onResume checks it
	 * for null before use.
	 */
	private DropboxAPI<AndroidAuthSession> mDBApi;

	
	/**
	 * Returned from onKeyDown; the shown code never assigns it, so it stays false.
	 */
	boolean res = false;
	
    ProgressDialog mProgress;

    
	@SuppressLint("NewApi")
	@Override
    public void onCreate(Bundle savedInstanceState) {

		// Preferences are read before super.onCreate so that setTheme takes effect before any view
		// is built. A value of 0 selects MyTheme; 1, 2 or a missing key selects MyTheme_Light; any
		// other value leaves the default theme.
		sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
		if (sharedPref.getInt("pref_app_theme", 1) == 0)
		{
			setTheme(R.style.MyTheme);
		}else if (sharedPref.getInt("pref_app_theme", 1) == 1 || sharedPref.getInt("pref_app_theme", 1) == 2)
		{
			setTheme(R.style.MyTheme_Light);
		}
		
		super.onCreate(savedInstanceState);
		
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
		
		CommonUtil.setLocale(ctx);

		setContentView(R.layout.activity_setting_cloud_dropbox);
		
		//툴바 영역		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// On Lollipop and later the action bar elevation draws the shadow, so the separate bottom
		// line view is hidden.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getSupportActionBar().setElevation(CommonUtil.dp2px(ctx, 5));
			findViewById(R.id.toolbar_bootom_line).setVisibility(View.INVISIBLE);
		}

		btn_login = (Button)findViewById(R.id.btn_login);
		btn_login.setOnClickListener(this);
		
		btn_logout = (Button)findViewById(R.id.btn_logout);
		btn_logout.setOnClickListener(this);
		
		chk_wifi = (CheckBox)findViewById(R.id.chk_wifi);
		// With no stored value, Wi-Fi-only upload defaults to on and the important option defaults
		// to off.
		chk_wifi.setChecked(sharedPref.getBoolean("pref_dropbox_sync_wifiupload", true));
		chk_wifi.setOnCheckedChangeListener(this);
		
		chk_important = (CheckBox)findViewById(R.id.chk_important);
		chk_important.setChecked(sharedPref.getBoolean("pref_dropbox_important", false));
		chk_important.setOnCheckedChangeListener(this);		
		
		radio_upload_allupload = (RadioButton)findViewById(R.id.radio_upload_allupload);
		radio_upload_sync = (RadioButton)findViewById(R.id.radio_upload_sync);
		
		// A missing value counts as "allupload"; a stored value other than "allupload" or "sync"
		// leaves both radios unchecked.
		if (sharedPref.getString("pref_dropbox_sync_type", "allupload").equals("allupload"))
		{
			radio_upload_allupload.setChecked(true);
			radio_upload_sync.setChecked(false);
		}
		if (sharedPref.getString("pref_dropbox_sync_type", "allupload").equals("sync"))
		{
			radio_upload_allupload.setChecked(false);
			radio_upload_sync.setChecked(true);
		}
		
		// Listeners are attached only after the stored state is loaded, so the initial setChecked
		// calls do not fire onCheckedChanged and rewrite preferences.
		radio_upload_allupload.setOnCheckedChangeListener(this);
		radio_upload_sync.setOnCheckedChangeListener(this);
		
		txt_allupload_title = (TextView)findViewById(R.id.txt_allupload_title);
		txt_allupload_title.setOnClickListener(this);
		txt_allupload_subtitle = (TextView)findViewById(R.id.txt_allupload_subtitle);
		txt_allupload_subtitle.setOnClickListener(this);
		
		txt_cloud_data_communication_caution = (TextView)findViewById(R.id.txt_cloud_data_communication_caution);
		
		txt_sync_title = (TextView)findViewById(R.id.txt_sync_title);
		txt_sync_title.setOnClickListener(this);
		
		txt_sync_subtitle = (TextView)findViewById(R.id.txt_sync_subtitle);
		txt_sync_subtitle.setOnClickListener(this);
		
		btn_syncnow = (Button)findViewById(R.id.btn_syncnow);
		btn_syncnow.setOnClickListener(this);
		
		// Options start disabled and are enabled only when a restored session reports it is
		// linked.
		optionEnable(false);
		
		String key =  sharedPref.getString("dropbox_key", "");
		String secret = sharedPref.getString("dropbox_secret", "");
		// Both strings must be non-empty; logout writes empty strings, so after a logout no
		// session is rebuilt here.
		if (key.length() > 0 && secret.length() > 0) {
			AccessTokenPair access = new AccessTokenPair(key, secret);

			AppKeyPair appKeys = new AppKeyPair(CommonUtil.API_KEY_DROPBOX,CommonUtil.API_SECRET_DROPBOX);
			// ACCESS_TYPE limits the session to the app's own Dropbox folder.
			AndroidAuthSession session = new AndroidAuthSession(appKeys, ACCESS_TYPE);
			mDBApi = new DropboxAPI<AndroidAuthSession>(session);
			
			mDBApi.getSession().setAccessTokenPair(access);
			
			screenUpdate();
			
		}

	}
	
	/**
	 * Needs mDBApi to be non-null; onCreate and onResume call it only on paths where mDBApi has
	 * been created.
	 */
	public void screenUpdate() {
		if (!mDBApi.getSession().isLinked()) {
			optionEnable(false);
		} else {
			optionEnable(true);
		}
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		
		if (mDBApi != null)
		{
			// authenticationSuccessful is true only after returning from the flow started by
			// startAuthentication in onClick.
			if (mDBApi.getSession().authenticationSuccessful()) {
				try {
					// finishAuthentication must run before getAccessTokenPair. If it throws
					// IllegalStateException, the catch below logs it and screenUpdate still runs,
					// leaving the options disabled when the session is not linked.
					mDBApi.getSession().finishAuthentication();
					
					AccessTokenPair tokens = mDBApi.getSession().getAccessTokenPair();
					Editor editor = sharedPref.edit();
					// Saving the pair lets the next onCreate restore the link without a new login.
					editor.putString("dropbox_key", tokens.key);
					editor.putString("dropbox_secret", tokens.secret);
					editor.commit();			
					

					///////////////
					//구글계정 해제
					GoogleAccountManager accountManager = new GoogleAccountManager(ctx);
					accountManager.getAccountByName("");
					 
					// Linking Dropbox signs the app out of the other clouds: the Google Drive
					// account name is blanked here, and the ucloud tokens and the SkyDrive session
					// are cleared below.
					editor = sharedPref.edit();
					editor.putString("gdrive_account", "");
					editor.commit();	
					

					///////////////
					//유캐스트 해제
			        KTOpenApiHandler m_apiHandler = KTOpenApiHandler.createHandler(CommonUtil.API_KEY_UCLUD, CommonUtil.API_SECRET_UCLUD);
			        m_apiHandler.setAsyncTask(true);
			        // The handler is set to async mode before clearToken is called on it.
			        m_apiHandler.clearToken(this);
			        
			        editor = sharedPref.edit();
					editor.putString("ucloud_access_token", "");
					editor.putString("ucloud_token_secret", "");
					editor.commit();	
					
					///////////////
					//SKYDRIVE
					final LiveSdkSampleApplication mApp = (LiveSdkSampleApplication)getApplication();
					// A new LiveAuthClient is stored on the application so that logout acts on the
					// shared app state. On completion the app's session and connect client are set
					// to null; on error the message is shown in a toast.
					final LiveAuthClient mAuthClient = new LiveAuthClient(mApp, Config.CLIENT_ID);
					mApp.setAuthClient(mAuthClient);
					
                    final LiveAuthClient authClient = mApp.getAuthClient();                                
                    authClient.logout(new LiveAuthListener() {
                        @Override
                        public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) {
                            mApp.setSession(null);
                            mApp.setConnectClient(null);
                        }                            

                        @Override
                        public void onAuthError(LiveAuthException exception, Object userState) {
                            Toast.makeText(ctx, exception.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });					

				} catch (IllegalStateException e) {
					Log.i("DbAuthLog", "Error authenticating", e);
				}
				
				screenUpdate();
				
				
			}
		}
		
		// Runs on every resume, whether or not authentication just happened.
		CommonUtil.activity_language_change(ctx, Activity_Main_V2.class);
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Home navigates back with the same slide animation as the back key; every other menu item
		// returns false.
		switch(item.getItemId())
		{
			case android.R.id.home:
				onBackPressed();
				overridePendingTransition(R.anim.left_enter,R.anim.right_exit);
				return super.onOptionsItemSelected(item);
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// The back key is handled here with a slide animation, and the method returns res.
		case KeyEvent.KEYCODE_BACK:
			onBackPressed();
			overridePendingTransition(R.anim.left_enter, R.anim.right_exit);
			break;
		}
		return res;
	}

	@Override
	public void onClick(View v) {
		// A fresh session is built on each press, but it is used only when mDBApi is still null;
		// an existing mDBApi keeps its own session.
		if (v.getId() == R.id.btn_login) {
			AppKeyPair appKeys = new AppKeyPair(CommonUtil.API_KEY_DROPBOX,CommonUtil.API_SECRET_DROPBOX);
			AndroidAuthSession session = new AndroidAuthSession(appKeys, ACCESS_TYPE);
			if (mDBApi == null) {
				mDBApi = new DropboxAPI<AndroidAuthSession>(session);
			}
			mDBApi.getSession().startAuthentication(ctx);

		} else if (v.getId() == R.id.btn_logout) {
			// After unlinking, the saved key and secret are blanked so that onCreate will not
			// restore the link next time.
			mDBApi.getSession().unlink();
			
			Editor editor = sharedPref.edit();
			editor.putString("dropbox_key", "");
			editor.putString("dropbox_secret", "");
			editor.commit();
			
			optionEnable(false);

		}else if (v.getId() == R.id.btn_syncnow) {
			// Stopping before starting destroys a running instance, so the service is created anew
			// instead of only receiving another start request.
			Intent  i = new Intent(ctx,CloudSyncService.class);
    		stopService(i);
    		startService(i);

		}else if (v.getId() == R.id.txt_allupload_title || v.getId() == R.id.txt_allupload_subtitle) {
			radio_upload_allupload.setChecked(true);
			radio_upload_sync.setChecked(false);
		}else if (v.getId() == R.id.txt_sync_title || v.getId() == R.id.txt_sync_subtitle) {
			radio_upload_allupload.setChecked(false);
			radio_upload_sync.setChecked(true);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The two radios are kept exclusive by hand. Checking one unchecks the other and stores
		// its type. The resulting uncheck event has isChecked false, so it matches no branch and
		// writes nothing.
		if(buttonView.getId() == R.id.radio_upload_allupload && isChecked) {
			radio_upload_sync.setChecked(false);
			
			Editor editor = sharedPref.edit();
			editor.putString("pref_dropbox_sync_type", "allupload");
			editor.commit();			
        }else if (buttonView.getId() == R.id.radio_upload_sync && isChecked) {
        	radio_upload_allupload.setChecked(false);
        	
        	Editor editor = sharedPref.edit();
			editor.putString("pref_dropbox_sync_type", "sync");
			editor.commit();	
        }else if (buttonView.getId() == R.id.chk_wifi) {
    		if (isChecked) {
    			Editor editor = sharedPref.edit();
    			editor.putBoolean("pref_dropbox_sync_wifiupload", true);
    			editor.commit();  
    
    		} else {
    			Editor editor = sharedPref.edit();
    			editor.putBoolean("pref_dropbox_sync_wifiupload", false);
    			editor.commit();  
    
    		}
    	}else if (buttonView.getId() == R.id.chk_important) {
    		if (isChecked) {
    			Editor editor = sharedPref.edit();
    			editor.putBoolean("pref_dropbox_important", true);
    			editor.commit();  
    
    		} else {
    			Editor editor = sharedPref.edit();
    			editor.putBoolean("pref_dropbox_important", false);
    			editor.commit();  
    
    		}
    	}        
	}	
	
	
	/**
	 * APP_FOLDER restricts access to the app's folder inside the user's Dropbox.
	 */
	static final Session.AccessType ACCESS_TYPE = Session.AccessType.APP_FOLDER;
	
	/**
	 * Login is enabled exactly when val is false and logout exactly when it is true; the other
	 * controls follow val, except the sync choice.
	 */
	public void optionEnable(boolean val) {
		System.out.println("optionEnable="+val);
		if (val) {
			btn_login.setEnabled(false);
			btn_logout.setEnabled(true);
		} else {
			btn_login.setEnabled(true);
			btn_logout.setEnabled(false);
		}
		chk_important.setEnabled(val);
		chk_wifi.setEnabled(val);
		
		radio_upload_allupload.setEnabled(val);
		txt_allupload_title.setEnabled(val);
		txt_allupload_subtitle.setEnabled(val);
		txt_cloud_data_communication_caution.setEnabled(val);
		

		//동기화 옵션은 항상 비활성화
		radio_upload_sync.setEnabled(false);
		txt_sync_title.setEnabled(false);
		txt_sync_subtitle.setEnabled(false);
		
		// Manual sync is possible only while the options are enabled, which happens after a linked
		// session is confirmed.
		btn_syncnow.setEnabled(val);
		
	}	
	
	
}
