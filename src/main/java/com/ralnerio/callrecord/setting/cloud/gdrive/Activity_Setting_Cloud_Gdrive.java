/*
 * Lets the user link one device account to Drive for uploading recordings, and set the upload
 * options that are kept in preferences. Sign-in goes through the credential's account picker.
 * onActivityResult then stores the chosen name under "gdrive_account", finds or creates the app
 * folder on a background thread, and signs out the other cloud providers. screenUpdate runs from
 * onResume, after logout and after sign-in; it looks the stored name up among device accounts and
 * calls optionEnable to switch the controls between signed-in and signed-out states. Every option
 * change is committed to the default SharedPreferences at once, and Sync now restarts
 * CloudSyncService.
 */
package com.ralnerio.callrecord.setting.cloud.gdrive;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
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
import com.ralnerio.callrecord.setting.cloud.skydrive.Config;
import com.ralnerio.callrecord.setting.cloud.skydrive.LiveSdkSampleApplication;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.accounts.GoogleAccountManager;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.kt.openplatform.sdk.KTOpenApiHandler;
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveStatus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Activity_Setting_Cloud_Gdrive  extends ActionBarActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{
	Context ctx = this;

    /**
     * Built in onCreate with the full Drive scope. The picker and the Drive client both go through
     * it, so its selected account name must be set before any Drive call.
     */
    private GoogleAccountCredential credential;
	/**
	 * Result of the last screenUpdate lookup; null means the stored name matches no account on the
	 * device.
	 */
	private Account mAccount;

	TextView txt_cloud_data_communication_caution;
	CheckBox chk_wifi, chk_important;
	RadioButton radio_upload_allupload, radio_upload_sync;
	TextView txt_allupload_title, txt_allupload_subtitle, txt_sync_title, txt_sync_subtitle;
	Button btn_login,btn_logout, btn_syncnow;
	SharedPreferences sharedPref;


    ProgressDialog mProgress;

    /**
     * Request codes that onActivityResult switches on; REQUEST_AUTHORIZATION comes back from the
     * consent screen raised by a recoverable auth error.
     */
    static final int REQUEST_ACCOUNT_PICKER = 1;
    static final int REQUEST_AUTHORIZATION = 2;
    static final int CAPTURE_IMAGE = 3;

    
    private static Uri fileUri;
    /**
     * Static so the worker thread started in onActivityResult can reach it; it is rebuilt on each
     * pick that returns an account name.
     */
    private static Drive service;


	@SuppressLint("NewApi")
	  @Override
	  public void onCreate(Bundle savedInstanceState) {
	    
		
		sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);


		// The theme must be set before super.onCreate and setContentView to take effect. A missing
		// key defaults to 1, which gives the light theme, as does 2; any other value keeps the
		// theme declared for the activity.
		if(sharedPref.getInt("pref_app_theme", 1)==0){
			setTheme(R.style.MyTheme);

		}else 			
			if(sharedPref.getInt("pref_app_theme", 1)==1||sharedPref.getInt("pref_app_theme", 1)==2){
			setTheme(R.style.MyTheme_Light);
		}
		
		
	    super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		CommonUtil.setLocale(ctx);

	    setContentView(R.layout.activity_setting_cloud_gdrive);
	
	    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
	
	
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	
	
		// From Lollipop on, the toolbar casts a real 5 dp shadow, and the drawn bottom line is
		// hidden in its place.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
	    {
	        getSupportActionBar().setElevation(CommonUtil.dp2px(ctx, 5));

	        findViewById(R.id.toolbar_bootom_line).setVisibility(View.INVISIBLE);
	    }

		btn_login	= (Button)findViewById(R.id.btn_login);
		btn_login.setOnClickListener(this);
		btn_logout	= (Button)findViewById(R.id.btn_logout);
		btn_logout.setOnClickListener(this);

		chk_wifi	= (CheckBox)findViewById(R.id.chk_wifi);
		// Each control gets its stored state before its listener is attached, so restoring the
		// screen writes nothing back to preferences.
		chk_wifi.setChecked(sharedPref.getBoolean("pref_gdrive_sync_wifiupload", true));
		chk_wifi.setOnCheckedChangeListener(this);

		chk_important	= (CheckBox)findViewById(R.id.chk_important);		
		chk_important.setChecked(sharedPref.getBoolean("pref_gdrive_important", false));
		chk_important.setOnCheckedChangeListener(this);

		radio_upload_allupload	= (RadioButton)findViewById(R.id.radio_upload_allupload);
		radio_upload_sync	= (RadioButton)findViewById(R.id.radio_upload_sync);
		// The default type is "allupload". A stored value that is neither string leaves both
		// radios as the layout sets them.
		if(sharedPref.getString("pref_gdrive_sync_type", "allupload").equals("allupload")){
			radio_upload_allupload.setChecked(true);
			radio_upload_sync.setChecked(false);
		}
		if(sharedPref.getString("pref_gdrive_sync_type", "allupload").equals("sync")){
			radio_upload_allupload.setChecked(false);
			radio_upload_sync.setChecked(true);
		}
		radio_upload_allupload.setOnCheckedChangeListener(this);
		radio_upload_sync.setOnCheckedChangeListener(this);
		txt_allupload_title	= (TextView)findViewById(R.id.txt_allupload_title);
		txt_allupload_title.setOnClickListener(this);
		txt_allupload_subtitle	= (TextView)findViewById(R.id.txt_allupload_subtitle);
		txt_allupload_subtitle.setOnClickListener(this);
		txt_cloud_data_communication_caution	= (TextView)findViewById(R.id.txt_cloud_data_communication_caution);
		txt_sync_title	= (TextView)findViewById(R.id.txt_sync_title);
		txt_sync_title.setOnClickListener(this);
		txt_sync_subtitle	= (TextView)findViewById(R.id.txt_sync_subtitle);
		txt_sync_subtitle.setOnClickListener(this);
		btn_syncnow	= (Button)findViewById(R.id.btn_syncnow);
		btn_syncnow.setOnClickListener(this);

		// Starts in the signed-out state; onResume then calls screenUpdate, which enables the
		// options if the stored account still exists on the device.
		optionEnable(false);
		
        credential = GoogleAccountCredential.usingOAuth2(this, DriveScopes.DRIVE);

	  }
	
  
	  public void screenUpdate(){
			GoogleAccountManager accountManager = new GoogleAccountManager(this);
		    // A cleared or removed account name finds no device account, so mAccount becomes null
		    // and the options stay disabled.
		    mAccount = accountManager.getAccountByName(sharedPref.getString("gdrive_account", ""));
		    
		    if(mAccount==null){
		    	optionEnable(false);
		    }else{
		    	optionEnable(true);
		    }
	  }


	  @Override
	  protected void onResume() {
	  	super.onResume();	 
	  	screenUpdate();	  	
			CommonUtil.activity_language_change(ctx, Activity_Main_V2.class);
	  }
	
	  @Override
	  protected void onDestroy() {
		  super.onDestroy();
	
	  }
	
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
	
			switch (item.getItemId()) {
				// The Up arrow behaves like back, with the same slide-out animation as the back
				// key.
				case android.R.id.home:
				    onBackPressed();
				    overridePendingTransition(R.anim.left_enter, R.anim.right_exit);
			        return super.onOptionsItemSelected(item);
					default:
			        return false ;
			}
		}

		boolean res = false;
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				onBackPressed();
			    overridePendingTransition(R.anim.left_enter, R.anim.right_exit);
				break;
			default:
				break;
			}
			return res;
		}

		@Override
		public void onClick(View v) {
			if(v.getId()==R.id.btn_login){

		        // The picked account arrives in onActivityResult under REQUEST_ACCOUNT_PICKER.
		        startActivityForResult(credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);

			}else
			if(v.getId()==R.id.btn_logout){


				// Logout only clears the stored name; screenUpdate then finds no account and
				// disables the options.
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putString("gdrive_account", "");
				editor.commit();
				
				screenUpdate();

			}else
			if(v.getId()==R.id.btn_syncnow){

				Intent i = new Intent(ctx, CloudSyncService.class);
				
				// Stopping first makes the start begin a fresh run, even when the service is
				// already running.
				stopService(i);
				startService(i);

			}else
			if(v.getId()==R.id.txt_allupload_title 
				||
			   v.getId()==R.id.txt_allupload_subtitle
			){

				// The titles and subtitles act as larger tap targets for their radio buttons;
				// onCheckedChanged stores the choice.
				radio_upload_allupload.setChecked(true);
				radio_upload_sync.setChecked(false);

			}else
			if(v.getId()==R.id.txt_sync_title 
				||
			   v.getId()==R.id.txt_sync_subtitle
			){

				radio_upload_allupload.setChecked(false);
				radio_upload_sync.setChecked(true);

			}
		}

    
    /**
     * Collects every file visible to the service page by page: each response's next-page token is
     * fed back into the same request until it comes back null or empty. An IOException clears the
     * token, which ends the loop and keeps the pages already gathered.
     */
    private static List<File> retrieveAllFiles(Drive service) throws IOException {
        List<File> result = new ArrayList<File>();
        Drive.Files.List request = service.files().list();
        do {
            try {
                FileList files = request.execute();
                result.addAll(files.getItems());

                request.setPageToken(files.getNextPageToken());
            } catch (IOException e) {
                System.out.println("An error occurred: " + e);
                request.setPageToken(null);
            }
            
        } while (request.getPageToken() != null &&
                request.getPageToken().length() > 0);
        
        System.out.println(result.size());

        System.out.println(result.get(30).toPrettyString());
        
        return result;
    }
	
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
        switch (requestCode) {
        case REQUEST_ACCOUNT_PICKER:
        	System.out.println("onActivityResult REQUEST_ACCOUNT_PICKER");

            // A cancelled picker, or a result without extras or without an account name, changes
            // nothing.
            if (resultCode == RESULT_OK && data != null &&
                    data.getExtras() != null) {
                String account_name =
                        data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                if (account_name != null) {

                	System.out.println("onActivityResult account_name="+account_name);
                	credential.setSelectedAccountName(account_name);
                	// The account name must be on the credential before the Drive client is built
                	// from it.
                	service = getDriveService(credential);

                	// Find the app folder on Drive, creating it if it does not exist yet
                	Thread t = new Thread(new Runnable() {
                	  // Drive calls block on the network, so they run off the main thread; the
                	  // code below carries on without waiting for this thread to finish.
                	  public void run() {
                			try {

                	            // Matches by exact title among non-trashed files, so a folder the
                	            // user moved to the trash is not reused.
                	            FileList files = service.files().list()

                	// title is folder
                	                .setQ("title = 'Automatic Call Recorder' and trashed = false")

                	                .execute();


                			System.out.println("files.getItems().size()==0="+files.getItems().size());

                				// With no match the folder is created; otherwise the first match
                				// is taken, even if several files share the title.
                				if(files.getItems().size()==0){


		                	            File body = new File();
		                	            body.setTitle("Automatic Call Recorder");
		                	            body.setMimeType("application/vnd.google-apps.folder");
		                	            body.setDescription("Automatic Call Recorder app folder");
		                	
		                	            File directory = service.files().insert(body).execute();

		                	            String folder_id = directory.getId();


                				}else{

                									File curFile = files.getItems().get(0);

                	                				
                		            	            String folder_id = curFile.getId();
                					
                				}
					    } catch (UserRecoverableAuthIOException e) {
			                // Missing consent surfaces here; the consent screen's result comes
			                // back under REQUEST_AUTHORIZATION.
			                startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
					    } catch (IOException e) {

					        e.printStackTrace();
					    }

                	  }
                	});

                t.start();

                	
					// Stored without waiting for the folder lookup, so the account counts as
					// linked even if that lookup fails.
					SharedPreferences.Editor editor = sharedPref.edit();
					editor.putString("gdrive_account", account_name);
					editor.commit();
					
					

					// Linking Drive signs out the other providers. The Dropbox session is unlinked
					// and its stored key and secret are cleared.
					AppKeyPair appKeys = new AppKeyPair(CommonUtil.API_KEY_DROPBOX, CommonUtil.API_SECRET_DROPBOX);
					AndroidAuthSession session = new AndroidAuthSession(appKeys, Session.AccessType.APP_FOLDER);
					DropboxAPI<AndroidAuthSession> mDBApi = new DropboxAPI<AndroidAuthSession>(session);

					mDBApi.getSession().unlink();

				
					Editor dropboxEditor = sharedPref.edit();
					dropboxEditor.putString("dropbox_key", "");
					dropboxEditor.putString("dropbox_secret", "");
					dropboxEditor.commit();


					// The same happens for the KTOpenApiHandler token and its saved access token
					// and secret.
					KTOpenApiHandler m_apiHandler = KTOpenApiHandler.createHandler(CommonUtil.API_KEY_UCLUD, CommonUtil.API_SECRET_UCLUD);
					m_apiHandler.setAsyncTask(true);
		          m_apiHandler.clearToken(this);
		          
					Editor ucloudEditor = sharedPref.edit();
					ucloudEditor.putString("ucloud_access_token", "");
					ucloudEditor.putString("ucloud_token_secret", "");
					ucloudEditor.commit();

					
		          // The Live client is replaced with a fresh one and logged out. The application's
		          // session and connect client are cleared only when logout completes; an error is
		          // shown only as a toast.
		          LiveSdkSampleApplication mApp = (LiveSdkSampleApplication) getApplication();
		          LiveAuthClient mAuthClient = new LiveAuthClient(mApp, Config.CLIENT_ID);
		          mApp.setAuthClient(mAuthClient);
		          LiveAuthClient authClient = mApp.getAuthClient();
		          authClient.logout(new LiveAuthListener() {

		              @Override
		              public void onAuthComplete(LiveStatus status,
		                                         LiveConnectSession session,
		                                         Object userState) {
		                  mApp.setSession(null);
		                  mApp.setConnectClient(null);
		              }

		              @Override
		              public void onAuthError(LiveAuthException exception, Object userState) {
		                  Toast.makeText(ctx, exception.getMessage(), Toast.LENGTH_LONG).show();
		              }

		          });
		         

					// The stored name now matches a device account, so the options become enabled.
					screenUpdate();
        
                }
            }
            break;

        case REQUEST_AUTHORIZATION:
			// Declined consent reopens the account picker.
			if (resultCode != RESULT_OK) {
			        startActivityForResult(credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
			}
            break;

        default:
            break;
        }
    }
    
    

    /**
     * The system property "gdrive.root.url", when set, overrides the Drive endpoint; otherwise the
     * library's default root URL is used.
     */
    private Drive getDriveService(GoogleAccountCredential credential) {
        return new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
                .setRootUrl(System.getProperty("gdrive.root.url", Drive.DEFAULT_ROOT_URL))
                .build();
    }
    
    

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The two radios clear each other by hand. For example, tapping sync fires this with true:
		// "sync" is stored and allupload is unchecked. Allupload's callback then fires with false
		// and writes nothing, so only the newly checked choice is saved.
		if(buttonView.getId() == R.id.radio_upload_allupload){
			if(isChecked){
				radio_upload_sync.setChecked(false);

				Editor edit = sharedPref.edit();
				edit.putString("pref_gdrive_sync_type", "allupload");
				edit.commit();
			}
		}else
		if(buttonView.getId() == R.id.radio_upload_sync){
			if(isChecked){
				radio_upload_allupload.setChecked(false);

				Editor edit = sharedPref.edit();
				edit.putString("pref_gdrive_sync_type", "sync");
				edit.commit();
			}
			
		}else
		if(buttonView.getId() == R.id.chk_wifi){
			// Each check box commits its new state straight to its own preference key.
			if(isChecked){
				Editor edit = sharedPref.edit();
				edit.putBoolean("pref_gdrive_sync_wifiupload", true);
				edit.commit();
			}else{
				Editor edit = sharedPref.edit();
				edit.putBoolean("pref_gdrive_sync_wifiupload", false);
				edit.commit();
			}
			
		}else
		if(buttonView.getId() == R.id.chk_important){
			if(isChecked){

				Editor edit = sharedPref.edit();
				edit.putBoolean("pref_gdrive_important", true);
				edit.commit();
			}else{

				Editor edit = sharedPref.edit();
				edit.putBoolean("pref_gdrive_important", false);
				edit.commit();
			}
			
		}
	}
	
	public void optionEnable(boolean val){
		System.out.println("optionEnable="+val);
	
		if(val){
			
			// Login and logout are always in opposite enabled states.
			btn_login.setEnabled(false);
			btn_logout.setEnabled(true);
				
		}
		else{
			
			btn_login.setEnabled(true);
			btn_logout.setEnabled(false);
				
		}

		chk_important.setEnabled(val);
		chk_wifi.setEnabled(val);
		radio_upload_allupload.setEnabled(val);
		txt_allupload_title.setEnabled(val);
		txt_allupload_subtitle.setEnabled(val);
		txt_cloud_data_communication_caution.setEnabled(val);

		// The sync radio and its labels stay disabled whatever val is, so the user cannot pick
		// sync from this screen.
		radio_upload_sync.setEnabled(false);
		txt_sync_title.setEnabled(false);
		txt_sync_subtitle.setEnabled(false);
		
		btn_syncnow.setEnabled(val);
		
	}
	
}
