/*
 * Uploads call recordings in the background to a single cloud storage provider chosen at start-up.
 * onCreate checks the user-confirmation and on/off preferences, then restores saved Google Drive,
 * uCloud and Dropbox credentials and starts SkyDrive authorisation. The SkyDrive listener calls
 * launchCloud on both success and error. launchCloud picks the first provider, in fixed priority
 * order, whose login and Wi-Fi rules pass; it then shows a foreground notification and runs that
 * provider's AsyncTask. Each task finds recordings with no CLOUD_UPLOAD_HISTORY row for its server
 * type, uploads them, inserts that row and updates the shared NotificationHelper. onDestroy clears
 * serviceRunningFlag, which the tasks check between files.
 */
package com.ralnerio.callrecord.service;

import android.accounts.Account;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.ralnerio.callrecord.R;
import com.ralnerio.callrecord.common.CommonUtil;
import com.ralnerio.callrecord.common.dataaccess.DBHelper;
import com.ralnerio.callrecord.setting.cloud.skydrive.Config;
import com.ralnerio.callrecord.setting.cloud.skydrive.LiveSdkSampleApplication;
import com.ralnerio.callrecord.setting.cloud.skydrive.SkyDriveObject;
import com.ralnerio.callrecord.setting.cloud.ucloud.uCloudFileHandler;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.accounts.GoogleAccountManager;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.kt.openplatform.sdk.KTOpenApiHandler;
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveOperation;
import com.microsoft.live.LiveOperationException;
import com.microsoft.live.LiveStatus;
import com.microsoft.live.OverwriteOption;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 백그라운드로 동작하는 클라우드싱크 서비스
 */
public class CloudSyncService extends Service {
	/**
	 * The inner task classes use this reference to reach the service as a Context.
	 */
	Context ctx = this;

	/*
	 * 변수
	 */
	SharedPreferences sharedPref;
	
    /**
     * Static, so one Drive client is held per process; the Google Drive task rebuilds it on every
     * run.
     */
    private static Drive service;
    public static String uCloudLogTitle = "uCloud";
    /**
     * Assigned by the Google Drive task from the stored account name before the Drive client is
     * built.
     */
    private GoogleAccountCredential credential;
    private Account mAccount;
    /**
     * Stays null unless both stored Dropbox token parts are non-empty; launchCloud treats null as
     * "Dropbox not available".
     */
    private DropboxAPI<AndroidAuthSession> mDBApi;
    /**
     * The application object, cast to LiveSdkSampleApplication so the SkyDrive auth client,
     * session and connect client can be stored on it.
     */
    private LiveSdkSampleApplication mApp;
    private LiveAuthClient mAuthClient;
    /**
     * Set only when SkyDrive auth completes with CONNECTED; the SkyDrive task depends on it being
     * non-null.
     */
    private LiveConnectClient mClient;

	/****************************************
	********* onCreate Start *****************
	****************************************/
    public void onCreate(){
        super.onCreate();

        System.out.println("클라우드싱크 서비스 onCreate");
        
        // The field starts out null, so in practice the default preferences are loaded on every
        // creation.
        if(sharedPref == null)
        	sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        
	    // The service on/off preference defaults to false, so a fresh install stops here.
	    // Returning right after stopSelf means no provider is set up and launchCloud is never
	    // reached.
	    if(!CommonUtil.getUserCOnfirm(ctx) 
	    	|| sharedPref.getBoolean("pref_service_onoff", false)==false)
	    {
	    	this.stopSelf();
	    	return;
	    }
	    
	    /*
	     * GDrive
	     */
        final GoogleAccountManager accountManager = new GoogleAccountManager(this);    //구글계정 조회용
        // Only counts as logged in when the saved account name still matches an account on the
        // device.
        isGdriveLogin = false;
        
        if(!StringUtils.isEmpty(sharedPref.getString("gdrive_account", "")))
        {    
        	// This lookup only decides isGdriveLogin. The Drive task selects the account again by
        	// its saved name.
        	Account mAccount = accountManager.getAccountByName(sharedPref.getString("gdrive_account", ""));
        	if(mAccount != null)
        		isGdriveLogin = true;
        }
        
        /*
         * uCloud
         */
        createApiHandler();
        // If handler creation failed, createApiHandler has already shown a toast and called
        // stopSelf. Ending here also skips the Dropbox and SkyDrive setup, so launchCloud never
        // runs.
        if (m_apiHandler == null) return;
        ucloud_access_token = sharedPref.getString("ucloud_access_token", "");
        ucloud_token_secret = sharedPref.getString("ucloud_token_secret", "");
        HashMap<String, String> access_token = new HashMap<String, String>();
        access_token.put("access_token", ucloud_access_token);
        access_token.put("token_secret", ucloud_token_secret);
        m_apiHandler.setAccessToken(access_token);
        // The checkToken result is one of the conditions launchCloud needs before it picks uCloud.
        isTokenAvailable = m_apiHandler.checkToken();
        
        /*
         * Dropbox
         */
        String dropbox_key = sharedPref.getString("dropbox_key", "");
        String dropbox_secret = sharedPref.getString("dropbox_secret", "");
        // Both parts of the saved token pair must be non-empty; otherwise no Dropbox session is
        // built.
        if(dropbox_key.length() >0 && dropbox_secret.length() >0){
        	AccessTokenPair access = new AccessTokenPair(dropbox_key, dropbox_secret); 
    		AppKeyPair appKeys = new AppKeyPair(CommonUtil.API_KEY_DROPBOX, CommonUtil.API_SECRET_DROPBOX);
    		// ACCESS_TYPE is APP_FOLDER, so the "/name" paths used by the Dropbox task resolve
    		// inside the app's own folder.
    		AndroidAuthSession session = new AndroidAuthSession(appKeys, ACCESS_TYPE);
    		mDBApi = new DropboxAPI<AndroidAuthSession>(session);
    		mDBApi.getSession().setAccessTokenPair(access);
        }
       
        /*
         * SkyDrive
         */
		mApp = (LiveSdkSampleApplication)getApplication();
		
		mAuthClient = new LiveAuthClient(mApp, Config.CLIENT_ID);
		mApp.setAuthClient(mAuthClient);
		
		List<String> scopes = Arrays.asList(Config.SCOPES);
		// Initialisation completes asynchronously. Provider selection therefore waits for this
		// listener, and both callbacks end in launchCloud, so a SkyDrive failure still lets the
		// other providers run.
		mAuthClient.initialize(scopes, new LiveAuthListener() {
			//auth error
			@Override
			public void onAuthError(LiveAuthException exception, Object userState) {
				
	        	//현재 가능한 클라우드로 연동한다.
				launchCloud();
			}
			
			//auth success
			@Override
			public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) {
				// Any status other than CONNECTED leaves isSkydriveLogin false, so launchCloud
				// will not pick SkyDrive.
				if (status == LiveStatus.CONNECTED) {
					assert session != null;
					mApp.setSession(session);
					mClient = new LiveConnectClient(session);
					
					// Both the session and the client are stored on the application object as
					// well, so other screens can reach them.
					mApp.setConnectClient(mClient);
			        isSkydriveLogin = true;
				}
				
	        	//현재 가능한 클라우드로 연동한다.
				launchCloud();
			}});
    }
    
    /****************************************
    ********* onCreate End *****************
    ****************************************/

    private void createApiHandler() {
        // The handler is created once per service instance. setAsyncTask(true) is applied only
        // when creation succeeds.
        if (m_apiHandler == null) {
            m_apiHandler = KTOpenApiHandler.createHandler(CommonUtil.API_KEY_UCLUD, CommonUtil.API_SECRET_UCLUD);
            if (m_apiHandler == null) {
                Toast.makeText(ctx, "API Handler 생성 실패.", Toast.LENGTH_LONG).show();
                stopSelf();
            } else
                m_apiHandler.setAsyncTask(true);
        }
    }

	/****************************************
	********* 연동가능한 클라우드 실행 Start **
	****************************************/
    final int NOTI_SYNC_ID = 3429;
    /**
     * Static and final: every Dropbox session built in onCreate uses app-folder access.
     */
    final static Session.AccessType ACCESS_TYPE = Session.AccessType.APP_FOLDER;
    
    //연동가능한 클라우드 실행
    public void launchCloud(){
        /*
         * 클라우드 연동 선택
         * 
         * 1. G드라이브 (환경설정 G드라이브연동 + wifi조건)
         * 2. Dropbox
         * 3. U드라이브
         * 4. SkyDrive
         */
    	String selectedCloudService = "";
    	// Priority is Google Drive, Dropbox, uCloud, SkyDrive. For each one the Wi-Fi preference
    	// defaults to true, so the test means "preference off, or Wi-Fi connected". Example:
    	// preference never set and mobile data only, so this provider is skipped and the next is
    	// tried.
    	if(isGdriveLogin 
    			&& (sharedPref.getBoolean("pref_gdrive_sync_wifiupload", true)==false 
    			|| (sharedPref.getBoolean("pref_gdrive_sync_wifiupload", true)==true && CommonUtil.isWifiConnected(ctx)))
    	)
    	{
    		selectedCloudService = "gdrive";
    	}
    	else if(mDBApi != null 
    			&& mDBApi.getSession().isLinked() 
    			&& (sharedPref.getBoolean("pref_dropbox_sync_wifiupload", true)==false 
    					|| (sharedPref.getBoolean("pref_dropbox_sync_wifiupload", true)==true 
    							&& CommonUtil.isWifiConnected(ctx)))
    	)
    	{
    		selectedCloudService = "Dropbox";
    	}
    	else if(isTokenAvailable && !StringUtils.isEmpty(ucloud_access_token) 
    			&& (sharedPref.getBoolean("pref_ucloud_sync_wifiupload", true)==false 
					|| (sharedPref.getBoolean("pref_ucloud_sync_wifiupload", true)==true 
							&& CommonUtil.isWifiConnected(ctx)))
    	)
    	{
    		selectedCloudService = "ucloud";
    	}
    	else if(isSkydriveLogin 
    			&& (sharedPref.getBoolean("pref_skydrive_sync_wifiupload", true)==false 
					|| (sharedPref.getBoolean("pref_skydrive_sync_wifiupload", true)==true 
							&& CommonUtil.isWifiConnected(ctx)))
    	)
    	{
    		selectedCloudService = "skydrive";
    	}
    	else{
    		// With no provider eligible, the service stops before any notification is created.
    		this.stopSelf();
    		return;
    	}
    	
    	System.out.println("isGdriveLogin"+isGdriveLogin);
    	System.out.println("selectedCloudService="+selectedCloudService);
    	//NotificationHelper 생성
        mNotificationHelper = new NotificationHelper(ctx);
        mNotificationHelper.createNotification();

        //클라우드싱크 태스크 실행
        if(selectedCloudService.equals("gdrive"))
        	new CloudSyncTask_GDrive().execute();
        else if(selectedCloudService.equals("ucloud"))
        	new CloudSyncTask_Ucloud().execute();
        else if(selectedCloudService.equals("Dropbox"))
        	new CloudSyncTask_Dropbox().execute();
        else if(selectedCloudService.equals("skydrive"))
        	new CloudSyncTask_Skydrive().execute();
    }
    /****************************************
    ********* 연동가능한 클라우드 실행 End ****
    ****************************************/

	/****************************************
	********* Dropbox 클라우드싱크 Start ****
	****************************************/
    private class CloudSyncTask_Dropbox extends AsyncTask<Void, Void, Void> { 
        List<DropboxAPI.Entry> entrylist = new ArrayList<DropboxAPI.Entry>();	

        /**
         * Queries pending recordings, then for each existing local file checks the remote copy's
         * metadata. It uploads when the file is missing remotely or smaller there, and records
         * success in the history table.
         */
        protected Void doInBackground(Void... params) {
        	System.out.println("doInBackground");
        	
	 			DBHelper dbHelper = new DBHelper(ctx);
	 			SQLiteDatabase db = dbHelper.getReadableDatabase();
	 			String sql = "";
	 			sql += "\tSELECT \t";
	 			sql += "\tA.FILE_NAME, \t";
	 			sql += "\tA.FILE_NAME_ORIGINAL\t";
	 			sql += "\tFROM CALL_HISTORY A\t";
	 			// "WHERE 1=1" lets each optional filter be appended as a plain "AND" clause.
	 			sql += "\tWHERE 1=1 \t";
	 			
	 			//중요통화만 클라우드동기화일 경우
	 			if(sharedPref.getBoolean("pref_dropbox_important", false)==true)
	 				sql += "\tAND A.IMPORTANT_YN='Y' \t";
	 			
	 			// Excludes recordings already recorded for DROPBOX, keyed by FILE_NAME_ORIGINAL,
	 			// the same value inserted after an upload.
	 			sql += "\tAND FILE_NAME_ORIGINAL NOT IN (SELECT FILE_NAME FROM CLOUD_UPLOAD_HISTORY WHERE SERVER_TYPE='DROPBOX')\t";
	 			Cursor cursor = db.rawQuery(sql, null);
	 			
	 			//Service중지
        		if(serviceRunningFlag == false)
        		{
					mNotificationHelper.completed();
        			cursor.close(); db.close();
        			return null;
        		}
        		//wifi업로드만 허용일 경우
        		else if(sharedPref.getBoolean("pref_dropbox_sync_wifiupload", true)==true 
        			&& !CommonUtil.isWifiConnected(ctx)) 
        		{
        			mNotificationHelper.completed();
        			cursor.close(); db.close();
        			return null;        			
        		}
        		else
        		{
		        	int upload_cnt 		= 0;
		        	int total_upload_cnt = cursor.getCount();
		        	System.out.println("업로드 대상 건수 : "+total_upload_cnt+"건");
    				// This calls the class's own private publishProgress, which updates the
    				// notification directly. A total of zero makes progressUpdate return without
    				// change.
    				publishProgress(new Integer[]{total_upload_cnt, 0});

		            for( cursor.moveToFirst () ; cursor.isAfterLast () == false ; cursor.moveToNext () )
		            {
			        	//Service중지
		        		if(serviceRunningFlag == false)
		        		{
		        			mNotificationHelper.completed();
		        			cursor.close(); db.close();
		        			return null;
		        		}
		        		//wifi업로드만 허용일 경우
		        		else if(sharedPref.getBoolean("pref_dropbox_sync_wifiupload", true)==true 
		        		&& !CommonUtil.isWifiConnected(ctx)) 
		        		{
		        			mNotificationHelper.completed();
		        			cursor.close(); db.close();
		        			return null;        			
		        		}
		        		
		        		String FILE_NAME 			= cursor.getString(cursor.getColumnIndex("FILE_NAME")); 
		        		String FILE_NAME_ORIGINAL 	= cursor.getString(cursor.getColumnIndex("FILE_NAME_ORIGINAL")); 
						
		        		File file = new File(FILE_NAME);
		        		// Rows whose recording file is gone are skipped without being counted or
		        		// recorded.
		        		if(file.exists() == false) continue;
	
		        		// 1. 클라우드 업로드대상 가져오기
		        		DropboxAPI.Entry entry = null;
		        		try {
		        			// Any Dropbox error during lookup is swallowed and leaves entry null,
		        			// which is treated as "not on the server".
		        			entry = mDBApi.metadata("/"+FILE_NAME_ORIGINAL, 1, null, false, null);
					    } catch (DropboxException e) {
					    }
						
						// Upload happens when there is no remote entry, or when the entry has the
						// same name but fewer bytes than the local file. Any other existing entry
						// is skipped and gets no history row, so it is looked up again on the next
						// run.
						if (entry == null || (entry != null 
													&& entry.fileName().equals(FILE_NAME_ORIGINAL) 
													&& entry.bytes < file.length())
						) 
						{
							// 2. 클라우드 업로드대상 파일을 업로드
							FileInputStream inputStream = null;
							try {
								inputStream = new FileInputStream(file);
								// The remote path uses the local file's own name, while the lookup
								// above used FILE_NAME_ORIGINAL.
								DropboxAPI.Entry newEntry = mDBApi.putFile("/" + file.getName(),inputStream,
										file.length(), null, null);
								System.out.println("The uploaded file's rev is: "
										+ newEntry.rev);
								
								//업로드완료 데이터 저장
					 			SQLiteDatabase db_w = dbHelper.getWritableDatabase();
					 			// A separate writable handle is opened and closed for each
					 			// successful upload, while the read cursor stays open.
					 			db_w.execSQL("INSERT INTO CLOUD_UPLOAD_HISTORY (SERVER_TYPE, FILE_NAME)"
					 					+ "VALUES('DROPBOX', ?) ", new String[]{FILE_NAME_ORIGINAL});
					 			db_w.close();
					 			upload_cnt++;
	
					        	mNotificationHelper.progressUpdate(total_upload_cnt, upload_cnt);
							} catch (DropboxUnlinkedException e) {
								System.out.println("User has unlinked.");
								mNotificationHelper.completed();
							} catch (DropboxException e) {
								System.out.println("Something went wrong while uploading.");
								mNotificationHelper.completed();
							} catch (FileNotFoundException e) {
								System.out.println("File not found.");
								mNotificationHelper.completed();
							} finally {
								// The stream is closed whether or not the upload succeeded, and
								// close errors are ignored.
								if (inputStream != null) {
									try {
										inputStream.close();
									} catch (IOException e) {
									}
								}
							}
						}
		            }
		            System.out.println("업로드 끝");
		            
		            cursor.close();
		            db.close();	 	 
        		}	   
			return null;
        } 
 
    /**
     * Named like AsyncTask.publishProgress but takes Integer[]. It calls the helper directly on
     * the worker thread.
     */
    private void publishProgress(Integer[] integers) { 
    	mNotificationHelper.progressUpdate(integers);
    } 
 
    @Override 
    protected void onPostExecute(Void result) { 
    	super.onPostExecute(result); 
    	System.out.println("onPostExecute");
		mNotificationHelper.completed();
    	CloudSyncService.this.stopSelf();
    	} 
    }
    /****************************************
    ********* Dropbox 클라우드싱크 End ***************
    ****************************************/
    
	/****************************************
	********* GoogleDrive 클라우드싱크 Start ****
	****************************************/
	boolean isGdriveLogin = false;
	/**
	 * Google Drive upload task. It keeps all uploads in one "Automatic Call Recorder" folder and
	 * reports progress through the AsyncTask progress channel.
	 */
	private class CloudSyncTask_GDrive extends AsyncTask<Void, Integer, Void> 
	{ 
		/**
		 * The root URL can be overridden with the "gdrive.root.url" system property; otherwise the
		 * Drive default is used.
		 */
		private Drive getDriveService(GoogleAccountCredential credential) {
	        return new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
	            .setApplicationName("Automatic Call Recorder")
	            .setRootUrl(System.getProperty("gdrive.root.url", Drive.DEFAULT_ROOT_URL))
	            .build();
		} 
	
	    /**
	     * Finds or creates the app folder, then walks pending rows. For each file it uploads when
	     * no same-titled file exists in that folder, or when the first match is smaller than the
	     * local file.
	     */
	    protected Void doInBackground(Void... params) { 
        	System.out.println("doInBackground");
        	
	        // Requests the full Drive scope for the account name saved in preferences.
	        credential = GoogleAccountCredential.usingOAuth2(ctx, "https://www.googleapis.com/auth/drive");
	        credential.setSelectedAccountName(sharedPref.getString("gdrive_account", ""));
	        service = getDriveService(credential);

	        FileList files;
	        SQLiteDatabase db = null;
	        Cursor cursor = null;
            try {
    	        String directoryId;
            	
                // Matches the title anywhere in the user's Drive, skipping trashed items; if
                // several match, the first returned is used.
                files = service.files().list()
                        .setQ("title = 'Automatic Call Recorder' and trashed = false")
                        .execute();
                
        	    // No matching folder, so a folder-type item is created and its id is used as the
        	    // parent for every upload.
        	    if (files.getItems().size() == 0) {
        	        com.google.api.services.drive.model.File appDir = new com.google.api.services.drive.model.File();
        	        appDir.setTitle("Automatic Call Recorder");
        	        appDir.setMimeType("application/vnd.google-apps.folder");
        	        appDir.setDescription("Automatic Call Recorder app folder");
        	        com.google.api.services.drive.model.File directory = service.files().insert(appDir).execute();
        	        directoryId = directory.getId();
        	    } else {
            		directoryId = files.getItems().get(0).getId();
            	}
            
  			    DBHelper dbHelper = new DBHelper(ctx);
  			    db = dbHelper.getReadableDatabase();
  			    String sql = "";
  			    sql += "\tSELECT \t";
  			    sql += "\tA.FILE_NAME, \t";
  			    sql += "\tA.FILE_NAME_ORIGINAL\t";
  			    sql += "\tFROM CALL_HISTORY A\t";
  			    sql += "\tWHERE 1=1 \t";
	 			
	 			//중요통화만 클라우드동기화일 경우
	 			if(sharedPref.getBoolean("pref_gdrive_important", false)==true)
	 				sql += "\tAND A.IMPORTANT_YN='Y' \t";
	 			
	 			// Excludes recordings already recorded for GDRIVE.
	 			sql += "\tAND FILE_NAME_ORIGINAL NOT IN (SELECT FILE_NAME FROM CLOUD_UPLOAD_HISTORY WHERE SERVER_TYPE='GDRIVE')\t";
	 			cursor = db.rawQuery(sql, null);
	 			
	 			//Service중지

        		if ((serviceRunningFlag == true)
        				//WIFI 조건이 없을경우
	        		&& (!sharedPref.getBoolean("pref_gdrive_sync_wifiupload", true) 
	        			//WIFI 조건이 있을경우
	        			|| (sharedPref.getBoolean("pref_gdrive_sync_wifiupload", true) &&
	        			    CommonUtil.isWifiConnected(ctx))
	        		   )
        		   ) 
        		{
        			
		        	int upload_cnt 		= 0;
		        	int total_upload_cnt = cursor.getCount();
		        	System.out.println("업로드 대상 건수 : "+total_upload_cnt+"건");
    				// This is AsyncTask.publishProgress, so the values reach onProgressUpdate on
    				// the main thread as (total, done).
    				publishProgress(total_upload_cnt, 0);
	 		        
		            for( cursor.moveToFirst () ; cursor.isAfterLast () == false ; cursor.moveToNext () )
		            {
		        		//Service중지
		        		if((serviceRunningFlag == false)
		        			//Wifi동기화조건이 있을경우
		        			|| (sharedPref.getBoolean("pref_gdrive_sync_wifiupload", true)==true 
		        			&& CommonUtil.isWifiConnected(ctx)==false)
		        			//계정이 없는경우
		        			|| StringUtils.isEmpty(sharedPref.getString("gdrive_account", ""))
		        		) return null;
		        		
		        		//업로드대상 파일명
		        		String FILE_NAME 			= cursor.getString(cursor.getColumnIndex("FILE_NAME")); 
		        		String FILE_NAME_ORIGINAL 	= cursor.getString(cursor.getColumnIndex("FILE_NAME_ORIGINAL")); 
		        		Drive.Files.List request = service.files().list();
		        		// Backslashes are escaped before quotes so the backslash added for a quote
		        		// is not doubled. Example: O'Brien becomes 'O\'Brien' in the query.
		        		request.setQ("title ='"+FILE_NAME_ORIGINAL.replace("\\", "\\\\").replace("'", "\\'")+"' and '"+directoryId+"' in parents");

		        		FileList files_upload;
						// Errors here are outside the per-file try, so they end the whole run
						// through the outer catch.
						files_upload = request.execute();
		        		java.util.List<com.google.api.services.drive.model.File> list_files_upload = files_upload.getItems();
		        		File file = new File(FILE_NAME);
		        		
		        		if(file.exists()){
		        			if(list_files_upload.size() == 0
		        				|| (list_files_upload.size() > 0 && list_files_upload.get(0).getFileSize() < file.length())
		        			)
		        			{
			        			try {
			        				String mimetype = "";
			        				// The MIME type is chosen from the extension; any other
			        				// extension leaves it as an empty string.
			        				if(file.getName().toLowerCase().endsWith("mp3")) mimetype = "audio/mpeg";
			        				else if(file.getName().toLowerCase().endsWith("mp4")) mimetype = "video/mp4";
			        				else if(file.getName().toLowerCase().endsWith("3gp")) mimetype = "video/3gpp";
			        				else if(file.getName().toLowerCase().endsWith("amr")) mimetype = "audio/amr";
			        				
				        	        FileContent mediaContent = new FileContent(mimetype, file);
				        	        com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
				        	        body.setTitle(file.getName());
				        	        body.setMimeType(mimetype);
				        	        java.util.List<ParentReference> parents = new ArrayList<ParentReference>();
				        	        ParentReference fileParent = new ParentReference();
				        	        fileParent.setId(directoryId);
				        	        parents.add(fileParent);
				        	        body.setParents(parents);
				        	        // The new file is created with the app folder as its only
				        	        // parent.
				        	        com.google.api.services.drive.model.File file_created = service.files().insert(body, mediaContent).execute();
				        	        
				        	        // Only a returned file counts as uploaded and gets a GDRIVE
				        	        // history row.
				        	        if(file_created != null) 
				        	        {
							 			//업로드완료 데이터 저장
							 			db.execSQL("INSERT INTO CLOUD_UPLOAD_HISTORY (SERVER_TYPE, FILE_NAME)"
							 					+ "VALUES('GDRIVE', ?) ", new String[]{FILE_NAME_ORIGINAL});
				        	        }
			
			        			} catch (UserRecoverableAuthIOException e) {
			        				e.printStackTrace();
			        				mNotificationHelper.completed();
				        			CloudSyncService.this.stopSelf();
								} catch (IOException e) {
									e.printStackTrace();
			        				mNotificationHelper.completed();
				        			CloudSyncService.this.stopSelf();
								}
			
			        			// The counter goes up even when the insert above threw.
			        			upload_cnt++;
			
			        			publishProgress(total_upload_cnt, upload_cnt);
			        		}
		        		}

		        		//다음 row이동
		            }
		            
		        	//종료
		            System.out.println("업로드 끝");
		            
		            cursor.moveToFirst();
		            cursor.close();
		            db.close();	 	 
        		}
	        } catch (UserRecoverableAuthIOException e) {
	        	e.printStackTrace();
				NotificationManager mNotificationManager =
				    (NotificationManager) CloudSyncService.this.getSystemService(Context.NOTIFICATION_SERVICE);
				mNotificationManager.cancel(NOTI_SYNC_ID);

				CloudSyncService.this.stopSelf();
			} catch (IOException e) {
				e.printStackTrace();
				NotificationManager mNotificationManager =
				    (NotificationManager) CloudSyncService.this.getSystemService(Context.NOTIFICATION_SERVICE);
				mNotificationManager.cancel(NOTI_SYNC_ID);

				CloudSyncService.this.stopSelf();
			} finally {
				// Also runs after the normal path has already closed both; isOpen stops the
				// database from being closed twice.
				if (cursor != null) cursor.close();
				if (db != null && db.isOpen()) db.close();
			}			
			return null;
	    } 
     
	/**
	 * Runs on the main thread with the (total, done) pair passed to publishProgress.
	 */
	protected void onProgressUpdate(Integer... progress) { 
		super.onProgressUpdate(progress);
		mNotificationHelper.progressUpdate(progress);
	} 
	
	@Override 
	protected void onPostExecute(Void result) { 
		super.onPostExecute(result); 
		System.out.println("onPostExecute");
		mNotificationHelper.completed();
		// completed already calls stopForeground; this second call also covers any path on which
		// completed was skipped.
		stopForeground(true);
		CloudSyncService.this.stopSelf();
		} 
	}
	/****************************************
	********* GoogleDrive 클라우드싱크 End ****
	****************************************/

	/****************************************
	********* SkyDrive 클라우드싱크 Start ****
	****************************************/
	boolean isSkydriveLogin = false;
    /**
     * SkyDrive upload task. It finds or creates the app folder in the drive root, then uploads
     * pending recordings into it with overwrite enabled.
     */
    private class CloudSyncTask_Skydrive extends AsyncTask<Void, Integer, Void> { 
        List<DropboxAPI.Entry> entrylist = new ArrayList<DropboxAPI.Entry>();	

        /**
         * The folder is resolved first, and an error there ends the run. Each pending row is then
         * matched by a drive-wide name search, and the file is uploaded when nothing is found or
         * the first hit is smaller than the local file.
         */
        protected Void doInBackground(Void... params) { 
        	System.out.println("doInBackground");
        	String folderID = "";
        	
		 	try {
				// Lists only items directly in the drive root, so the app folder is looked for at
				// the top level only.
				LiveOperation operation = mClient.get("me/skydrive/files");
				JSONObject result = operation.getResult();
				// API errors come back as an "error" object in the result rather than as an
				// exception.
				if (result.has("error")) {
				    JSONObject error = result.optJSONObject("error");
				    String message = error.optString("message");
				    String code = error.optString("code");
				    // doInBackground runs on a worker thread, so the toast is posted to the main
				    // looper.
				    new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() { Toast.makeText(ctx, code+": "+message, Toast.LENGTH_LONG).show(); }});
        			mNotificationHelper.completed();
					return null;
				}

			    JSONArray data = result.optJSONArray("data");

			    /*
			     * 폴더 존재여부확인
			     */
				for (int i = 0; i < data.length(); i++) {
				    SkyDriveObject skyDriveObj = SkyDriveObject.create(data.optJSONObject(i));
				    if(skyDriveObj.getType().equals("folder")
				    	&& skyDriveObj.getName().equals("Automatic Call Recorder") 
				    	)
				    {
				        folderID = skyDriveObj.getId();
				        break;
				    }
				}
				
				// An empty id means no matching folder was found.
				boolean isFolderExist = folderID.length() > 0;
				if(!isFolderExist){
				    //마이폴더 생성
				    Map<String, String> folder = new HashMap<String, String>();
				    folder.put("name", "Automatic Call Recorder");
				    folder.put("description", "");

				    // Posts to the drive root, so the new folder is created at the top level.
				    LiveOperation operation_folder_create = mClient.post("me/skydrive", new JSONObject(folder));
				    JSONObject result_folder_create= operation_folder_create.getResult();
				    if (result_folder_create.has("error")) {
				        JSONObject error = result_folder_create.optJSONObject("error");
				        String message = error.optString("message");
				        String code = error.optString("code");
				        
				        new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() { Toast.makeText(ctx, code+":"+message, Toast.LENGTH_LONG).show(); }});
	        			mNotificationHelper.completed();
						return null;
				    }
				        

				    try {
				        // The created folder's id becomes the upload target for the rest of the
				        // run.
				        folderID = result_folder_create.getString("id");
				    } catch (JSONException e) {
		        		mNotificationHelper.completed();
		        		e.printStackTrace();
		        		return null;
					}
				}
			    
			} catch (LiveOperationException e) {
		        e.printStackTrace();
        		mNotificationHelper.completed();
        		return null;
			}
			
			
	 			DBHelper dbHelper = new DBHelper(ctx);
	 			SQLiteDatabase db = dbHelper.getReadableDatabase();
	 			String sql = "";
	 			sql += "\tSELECT \t";
	 			sql += "\tA.FILE_NAME, \t";
	 			sql += "\tA.FILE_NAME_ORIGINAL\t";
	 			sql += "\tFROM CALL_HISTORY A\t";
	 			sql += "\tWHERE 1=1 \t";
	 			
	 			//중요통화만 클라우드동기화일 경우
	 			if(sharedPref.getBoolean("pref_skydrive_important", false)==true)
	 				sql += "\tAND A.IMPORTANT_YN='Y' \t";
	 			
	 			// Excludes recordings already recorded for SKYDRIVE.
	 			sql += "\tAND FILE_NAME_ORIGINAL NOT IN (SELECT FILE_NAME FROM CLOUD_UPLOAD_HISTORY WHERE SERVER_TYPE='SKYDRIVE')\t";
	 			Cursor cursor = db.rawQuery(sql, null);
	 			
	 			//Service중지
        		if(serviceRunningFlag == false)
        		{
					mNotificationHelper.completed();
        			cursor.close(); db.close();
        			return null;
        		}
        		//wifi업로드만 허용일 경우
        		else if(sharedPref.getBoolean("pref_skydrive_sync_wifiupload", true)==true 
        			&& !CommonUtil.isWifiConnected(ctx)) 
        		{
        			mNotificationHelper.completed();
        			cursor.close(); db.close();
        			return null;        			
        		}
        		else
        		{
		        	int upload_cnt 		= 0;
		        	int total_upload_cnt = cursor.getCount();
		        	System.out.println("업로드 대상 건수 : "+total_upload_cnt+"건");
    				// This AsyncTask.publishProgress call goes to onProgressUpdate on the main
    				// thread. Later per-file updates call the helper directly from this thread.
    				publishProgress(total_upload_cnt, 0);

		            for( cursor.moveToFirst () ; cursor.isAfterLast () == false ; cursor.moveToNext () )
		            {
			        	//Service중지
		        		if(serviceRunningFlag == false)
		        		{
		        			mNotificationHelper.completed();
		        			cursor.close(); db.close();
		        			return null;
		        		}
		        		//wifi업로드만 허용일 경우
		        		else if(sharedPref.getBoolean("pref_skydrive_sync_wifiupload", true)==true 
		        		&& !CommonUtil.isWifiConnected(ctx)) 
		        		{
		        			mNotificationHelper.completed();
		        			cursor.close(); db.close();
		        			return null;        			
		        		}
		        		
		        		String FILE_NAME 			= cursor.getString(cursor.getColumnIndex("FILE_NAME")); 
		        		String FILE_NAME_ORIGINAL 	= cursor.getString(cursor.getColumnIndex("FILE_NAME_ORIGINAL")); 
						try {
							/*
							 * 클라우드 업로드대상 가져오기
							 */
		            			String searchUrl = "me/skydrive/search?q="+URLEncoder.encode(FILE_NAME_ORIGINAL, "UTF-8");
							    LiveOperation operation = mClient.get(searchUrl);
							    JSONObject result = operation.getResult();
							    // An error on any one search ends the whole run after closing the
							    // cursor and database.
							    if (result.has("error")) {
							        JSONObject error = result.optJSONObject("error");
							        String message = error.optString("message");
							        String code = error.optString("code");
							        
							        new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() { Toast.makeText(ctx, code+": "+message, Toast.LENGTH_LONG).show(); }});
				        			mNotificationHelper.completed();
									cursor.close(); db.close();
									return null;
							    }
							    
							    java.util.List<SkyDriveObject> list = new ArrayList<SkyDriveObject>();
							    JSONArray data = result.optJSONArray("data");
						        File file = new File(FILE_NAME);
						        
						        try {
					        		// The size check uses the first search hit, which may lie
					        		// outside the app folder, since the search covers the whole
					        		// drive.
					        		if(data == null || data.length() < 1
					        			|| (data != null && data.length() > 0 
					        			&& SkyDriveObject.create(data.optJSONObject(0)).toJson().getLong("size") < file.length()
					        		    )
					        		)
					        		{
					        			// A file missing on disk is skipped without a history row.
					        			if (file.exists()) {
	    							    	// Overwrite replaces any same-named file already in
	    							    	// the app folder.
	    							    	@SuppressWarnings("unused")
	    							        LiveOperation operationUpload = mClient.upload(folderID, file.getName(), file, OverwriteOption.Overwrite);
	    									//업로드완료 데이터 저장
	    						 			SQLiteDatabase db_w = dbHelper.getWritableDatabase();
	    						 			// The history row is written right after upload
	    						 			// returns; the operation result is not inspected.
	    						 			db_w.execSQL("INSERT INTO CLOUD_UPLOAD_HISTORY (SERVER_TYPE, FILE_NAME)"
	    						 					+ "VALUES('SKYDRIVE', ?) ", new String[]{FILE_NAME_ORIGINAL});
	    						 			db_w.close();
	
	    									upload_cnt++;
	
	    						        	mNotificationHelper.progressUpdate(total_upload_cnt, upload_cnt);
					        			}
					        		}
					            } catch (SQLException e) {
					        		mNotificationHelper.completed();
					        		e.printStackTrace();
								} catch (JSONException e) {
					        		mNotificationHelper.completed();
									e.printStackTrace();
						        } catch (LiveOperationException e) {
					        		mNotificationHelper.completed();
									e.printStackTrace();
						        }
				
        				}
		    		    catch ( Exception e ) {
		        			mNotificationHelper.completed();
			            	e.printStackTrace();
		    		    }

		        		//다음 row이동
		            }
	            
		        	//종료
		            System.out.println("업로드 끝");
		            
		            cursor.close();
		            db.close();	
		            
		            // Clears the notification at the end of a normal run; onPostExecute then stops
		            // the service.
		            mNotificationHelper.completed();
        		}	   
			return null;
		 	} 
        
		/**
		 * Receives the (total, done) pair from publishProgress on the main thread.
		 */
		protected void onProgressUpdate(Integer... progress) { 
			super.onProgressUpdate(progress);
			mNotificationHelper.progressUpdate(progress);
		} 
		
		@Override 
		protected void onPostExecute(Void result) { 
			super.onPostExecute(result); 
			System.out.println("onPostExecute");
			// Called here because this task's onPostExecute does not call completed.
			stopForeground(true);
			CloudSyncService.this.stopSelf();
		} 
	}
	/****************************************
	********* SkyDrive 클라우드싱크 End ****
	****************************************/

	/****************************************
	********* Ucloud 클라우드싱크 Start ****
	****************************************/
	private KTOpenApiHandler 		m_apiHandler = null;
	/**
	 * Loaded from preferences in onCreate and set on the handler; launchCloud also requires it to
	 * be non-empty.
	 */
	private String 					ucloud_access_token = "";
	private String 					ucloud_token_secret = "";
	private String 					m_ucloud_folder_name 		= "Automatic Call Recorder";
	/**
	 * Null until the task finds or creates the app folder; it is then reused as the parent for
	 * every file created.
	 */
	private String 					m_ucloud_folder_id 			= null;
    /**
     * Result of checkToken in onCreate; launchCloud will not pick uCloud while it is false.
     */
    boolean isTokenAvailable = false;
    
    /**
     * uCloud upload task. Unlike the other tasks, it compares the recording directory with the
     * remote folder listing instead of starting from CALL_HISTORY.
     */
    private class CloudSyncTask_Ucloud extends AsyncTask<Void, Void, Void> { 
        /**
         * Gathers the remote folder listing across all pages; the page offset is its current size.
         */
        ArrayList<JSONObject> list_files 	= new ArrayList<JSONObject>();	
        
        /**
         * Checks the account, finds or creates the app folder, and reads the full folder listing.
         * It then picks local recordings that are not yet remote and not in the history table, and
         * uploads each one with a create-file call, a file-token call and an HTTP upload.
         */
        protected Void doInBackground(Void... params) { 
        	System.out.println("doInBackground");
        	
		 	try {
				String api_id = "1.0.UCLOUD.BASIC.GETUSERINFO";
				HashMap<String, String> param = new HashMap<String, String>();
				HashMap<String, ?> result_userinfo = m_apiHandler.call(api_id, param, null, false);
				boolean isCompleteGetUserInfo = false;
	
				// String.valueOf turns a missing code into "null", so only an explicit 200
				// continues; any other code skips the rest of the run.
				if( String.valueOf(result_userinfo.get(uCloudFileHandler.RESULT_CODE)).equals("200")){
					isCompleteGetUserInfo = true;
				}
				if(isCompleteGetUserInfo){
					// Only the "folder_name" and folder id fields of each entry are read.
					ArrayList<JSONObject> folders = (ArrayList<JSONObject>)result_userinfo.get("Folders") ;
					for(int i=0; i < folders.size(); i++){
						JSONObject folder_properties = folders.get(i);
						try {
							// If no folder has this name, m_ucloud_folder_id stays null, and the
							// folder is created below.
							if(folder_properties.get("folder_name").equals(m_ucloud_folder_name)){
								m_ucloud_folder_id = folder_properties.get(uCloudFileHandler.FOLDER_ID).toString();
								System.out.println("m_ucloud_folder_id="+m_ucloud_folder_id);
								break;
							}
						} catch (JSONException e) {
		        			mNotificationHelper.completed();
							e.printStackTrace();
						}	    	
					}
					//폴더 생성
					if(m_ucloud_folder_id == null){
						param.put("folder_name", m_ucloud_folder_name);
						// The created folder's id is read from the call result; the name sent is
						// the same constant searched for above.
						m_ucloud_folder_id = (String)m_apiHandler.call("1.0.UCLOUD.BASIC.CREATEFOLDER", param, null, false).get(uCloudFileHandler.FOLDER_ID);
					}
	    				
	    				api_id = "1.0.UCLOUD.BASIC.GETCONTENTS";
	    				param.clear();
	    				param.put("folder_id", m_ucloud_folder_id);
	    				param.put("start", "0");
	    				// Asks for up to 500 entries per page.
	    				param.put("max", "500");
	    				boolean more_data = false;
	    				do{
	    					// The offset advances by what has been collected. Example: a first
	    					// call returns 500 with hasMore "Y", so the second call starts at 500.
	    					param.put("start", list_files.size()+"");
	    					HashMap<String, ?> result_getcontents = m_apiHandler.call(api_id, param, null, false);
	    					System.out.println(result_getcontents.toString());
	                                                                                                                    					
	                        ArrayList<JSONObject> files = (ArrayList<JSONObject>)result_getcontents.get("Files") ;
	                        System.out.println("files.size="+files.size());
	                        for(int i=0; i < files.size(); i++){
	                                JSONObject file_properties = files.get(i);
	                                list_files.add(file_properties);
	                        }
	    	                
	    	                // Concatenation turns a missing flag into "null", which is not "Y", so
	    	                // paging stops.
	    	                String has_more = "" + result_getcontents.get("hasMore");
	    	                //추가 데이터가 있으면 다시 조회
	    	                more_data = has_more.equals("Y");
	    				}while(more_data);
        				ArrayList<File> list_upload_to_cloude = new ArrayList<File>();
        				// Only non-empty regular files in the recording directory are considered.
        				File[] file_memory = new File(CommonUtil.getPath(ctx)).listFiles(new FileFilter(){
        					@Override
        					public boolean accept(File f) {
        						return f.isFile() && f.length() > 0;
        					}
        				});
        				for(int i=0; i< file_memory.length; i++){
        					boolean is_upload_file = true;
		    				// A local file counts as already on the server only when a remote
		    				// entry has the same name and its file_size string equals the local
		    				// length. A same-named file of a different size is uploaded again.
		    				for(int j=0; j< list_files.size(); j++){
		    					JSONObject file_properties = list_files.get(j);
		    					try {
		    						if(file_memory[i].getName().equals(file_properties.get("file_name"))
		    								&& (file_memory[i].length()+"").equals(file_properties.get("file_size")))
		    						{
		    							is_upload_file = false;
		    							break;
		    						}
								} catch (JSONException e) {
				        			mNotificationHelper.completed();
									e.printStackTrace();
								}
		    				}
		    				if(is_upload_file){
                                // Takes the text after the last dot; a name with no dot yields the
                                // whole name.
                                String ext = file_memory[i].getName().substring(file_memory[i].getName().lastIndexOf(".")+1, file_memory[i].getName().length());
                                // Only mp4, 3gp, mp3 and amr recordings are uploaded, in any
                                // letter case.
                                if(ext.toLowerCase().equals("mp4") || ext.toLowerCase().equals("3gp") || ext.toLowerCase().equals("mp3") || ext.toLowerCase().equals("amr")){
                                	//클라우드동기화 이력 확인
                    	  			DBHelper dbHelper = new DBHelper(ctx);
                    	  			SQLiteDatabase db = dbHelper.getReadableDatabase();
                    	  			// Skips files that already have a UCLOUD history row under
                    	  			// their local file name.
                    	  			Cursor cursor = db.rawQuery("SELECT COUNT(*) CNT FROM CLOUD_UPLOAD_HISTORY WHERE SERVER_TYPE=? AND FILE_NAME=?", new String[]{"UCLOUD", file_memory[i].getName()});
                    	  			cursor.moveToFirst();
                    	  			int cnt = 0;
                    	  			if(cursor.getCount() > 0 && !cursor.isAfterLast()){
                    	  				cnt = cursor.getInt(cursor.getColumnIndex("CNT"));
                    	  			}
                    	  			cursor.close();
                    	  			
                    	  			boolean isImportantUpload = true;
                    	  			/*
                    	  			 * 1. 중요상황만 업로드
                    	  			 */
                    	  			if(sharedPref.getBoolean("pref_ucloud_important", false)==true)
                    	  			{
                    	  				// Links the file to its call by substring match on
                    	  				// FILE_NAME. If no row matches, the file is not uploaded;
                    	  				// if several match, only the first decides.
                    	  				cursor = db.rawQuery("SELECT IMPORTANT_YN FROM CALL_HISTORY WHERE FILE_NAME LIKE '%'||?||'%'", new String[]{file_memory[i].getName()});
                    	  				cursor.moveToFirst();
                    	  				if(cursor.isAfterLast() || cursor.getCount() < 1){
                    	  					isImportantUpload = false;
                    	  				}
                    	  				else if(cursor.getString(cursor.getColumnIndex("IMPORTANT_YN")).equals("N")){
                    	  					isImportantUpload = false;
                    	  				}
                        	  			cursor.close();
                    	  			}
                    	  			db.close();
                    	  			dbHelper.close();
                    	  			
                    	  			//클라우드동기화를 안한경우
                    	  			if(cnt < 1 && isImportantUpload)
                    	  				list_upload_to_cloude.add(file_memory[i]);
                                }
		    				}
						}
        				
            			int total = list_upload_to_cloude.size();
            			int seq = 0;
            			System.out.println("업로드 대상파일 갯수 : "+list_upload_to_cloude.size());
        				// The private publishProgress updates the notification directly; a total
        				// of zero is ignored by progressUpdate.
        				publishProgress(new Integer[]{total, seq});
        				
        				for(int i=0; i< list_upload_to_cloude.size(); i++){

        		        	//Service중지
		        		    if(serviceRunningFlag == false) break;
		        		    //wifi업로드만 허용일 경우
       						if(sharedPref.getBoolean("pref_ucloud_sync_wifiupload", true)==true && !CommonUtil.isWifiConnected(ctx)) break;
        		    		
                            File file = list_upload_to_cloude.get(i);
                            api_id = "1.0.UCLOUD.BASIC.CREATEFILE";
                            param.clear();
                            param.put("folder_id", m_ucloud_folder_id);
                            String ext = file.getName().substring(file.getName().lastIndexOf(".")+1, file.getName().length());
                            // The comparison is case-sensitive. Example: "a.3gp" sends
                            // "audio/3gp", "a.mp4" sends "video/mp4", and "a.amr" sends just
                            // "amr".
                            if(ext.equals("3gp")){
                                    param.put("mediaType", "audio/"+ext);                            
                            }else if(ext.equals("mp4"))
                            {
                                    param.put("mediaType", "video/"+ext);
                            }else
                            {
                                    param.put("mediaType", ext);
                            }
                            param.put("file_name", file.getName());
                            // Step one creates an empty file entry in the app folder and returns
                            // its id.
                            HashMap<String, ?> result_create_file_step1 = m_apiHandler.call(api_id, param, null, false);
                            String result_code = String.valueOf(result_create_file_step1.get(uCloudFileHandler.RESULT_CODE));
                            // Only result code 200 means the file was created; String.valueOf
                            // turns a missing result code into the text "null".
                            if(result_code != null && result_code.equals("200")){
                                    String m_ucloud_file_id = (String)result_create_file_step1.get(uCloudFileHandler.FILE_ID);
                                            api_id = "1.0.UCLOUD.BASIC.CREATEFILETOKEN";
                                            param.clear();
                                            HashMap<String, String> xauth_params = new HashMap<String, String>();
                                            param.put("file_id", m_ucloud_file_id);
                                            param.put("transfer_mode", uCloudFileHandler.TRANSFERMODE_UP);

                                            // Step two asks for an upload token and the URL the
                                            // content must be sent to.
                                            HashMap<String, ?> result_create_file_step2 = m_apiHandler.call(api_id, param, xauth_params, false);
                                            
                                            String m_upload_file_token = (String)result_create_file_step2.get("file_token");
                                            String m_upload_redirect_url = (String)result_create_file_step2.get("redirect_url");
                                            
                                            URL server_url = null;
                                            String api_token = m_apiHandler.makeApiToken();
                                            // The upload URL joins the redirect URL with a fresh
                                            // API token and the file token as query parameters.
                                            String url = String.format("%s?api_token=%s&file_token=%s", m_upload_redirect_url, api_token, m_upload_file_token);
                                            try {
                                            		server_url = new URL(url);
                                            } catch (MalformedURLException e) {
                                            		mNotificationHelper.completed();
                                                    e.printStackTrace();
                                            }
                                            uCloudFileHandler m_fileHandler = new uCloudFileHandler();
                                            // Only a successful transfer writes a UCLOUD history
                                            // row, keyed by the local file name used in the check
                                            // above.
                                            if(m_fileHandler.upload_with_URL(server_url, file.getAbsolutePath(), ctx)){
                                            		System.out.println("업로드성공 "+file.getName());
                                            		
										 			DBHelper dbHelper = new DBHelper(ctx);
										 			SQLiteDatabase db = dbHelper.getWritableDatabase();
										 			db.execSQL("INSERT INTO CLOUD_UPLOAD_HISTORY (SERVER_TYPE, FILE_NAME)"
										 					+ "VALUES('UCLOUD', ?) ", new String[]{list_upload_to_cloude.get(i).getName()});
										 			db.close();
										 			dbHelper.close();
                                            }else{
                                            		System.out.println("업로드실패 "+file.getName());
                                            }
                                            // The counter advances only inside this branch, so
                                            // files whose entry creation failed do not move the
                                            // progress bar.
                                            seq++;
                                			publishProgress(new Integer[]{total, seq});
                            }
                    }
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
        
		/**
		 * Same direct-update approach as the Dropbox task: the helper is called on the worker
		 * thread.
		 */
		private void publishProgress(Integer[] integers) {
			mNotificationHelper.progressUpdate(integers);
		} 
    
    @Override 
    protected void onPostExecute(Void result) { 
    	super.onPostExecute(result); 
    	System.out.println("onPostExecute");
		mNotificationHelper.completed();
    	CloudSyncService.this.stopSelf();
        }
    }
    /****************************************
    ********* Ucloud 클라우드싱크 End ****
    ****************************************/
    
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// All sync work starts in onCreate, so a repeat start of a running instance does not begin
		// a second sync.
		super.onStartCommand(intent, flags, startId);
		System.out.println("클라우드싱크 서비스 onStartCommand");
		
        // START_NOT_STICKY: the system does not recreate the service after killing it, and no sync
        // resumes until it is started again.
        return  START_NOT_STICKY;
	} 
	
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is only started.
		return null;
	}
	
	/****************************************
	********* onDestroy Start *****************
	****************************************/
	public void onDestroy(){
		super.onDestroy();
		System.out.println("클라우드싱크 서비스 onDestory");
		// Tasks read this flag before each file, so a running upload finishes its current file and
		// then stops.
		serviceRunningFlag = false;
	}
	/****************************************
	********* onDestroy End *****************
	****************************************/
	
	final String ns = Context.NOTIFICATION_SERVICE;
	/**
	 * Volatile because onDestroy writes it on the main thread while tasks read it on worker
	 * threads.
	 */
	volatile boolean serviceRunningFlag = true;
	private NotificationHelper mNotificationHelper;
	
	/**
	 * Owns the single sync notification (id NOTI_SYNC_ID), which is both the foreground-service
	 * notification and the progress display.
	 */
	public class NotificationHelper {

		private Context mContext;
        private NotificationCompat.Builder mBuilder;
		private Notification mNotification;
		
		private NotificationManager mNotificationManager ;
		private CharSequence mContentTitle           ;
		   
	    /**
	     * Only stores the context; the manager and builder are set up in createNotification, which
	     * must run before progressUpdate or completed.
	     */
	    public NotificationHelper(Context context) {
	        mContext = context;
	    }
	    
	    public void createNotification() {
	    	
	        // ns is Context.NOTIFICATION_SERVICE.
	        mNotificationManager = (NotificationManager) mContext.getSystemService(ns);
	 
	        int icon = android.R.drawable.ic_popup_sync;
	        CharSequence tickerText = CommonUtil.getRscString(ctx, R.string.cloud_sync_ticker_text);
	        mContentTitle 			= CommonUtil.getRscString(ctx, R.string.cloud_sync_content_title);
	        CharSequence contentText= CommonUtil.getRscString(ctx, R.string.cloud_sync_content_text);
	 
	        mBuilder = new NotificationCompat.Builder(mContext);
	        mBuilder.setContentTitle(mContentTitle)
	                                  .setTicker(tickerText)
	                                  .setContentText(contentText)
	                                  .setSmallIcon(icon);
	 
	        // The notification is built before setProgress, so the first one shows no bar; the bar
	        // appears at the first progressUpdate rebuild.
	        mNotification = mBuilder.build();
            mBuilder.setProgress(100, 100, false);

	        // Promotes the service to the foreground under the same id that progressUpdate and
	        // completed later use.
	        startForeground(NOTI_SYNC_ID, mNotification);
	        mNotificationManager.notify(NOTI_SYNC_ID, mNotification);
	    }
	    
	    public void progressUpdate(Integer... integers) {
	    	// A zero total returns early, which also avoids division by zero. Example: a run with
	    	// nothing to upload leaves the notification text unchanged.
	    	if(integers[0] == 0) return;

	        // Appends done/total and a two-decimal percentage. Example: total 8 and done 3 give
	        // "3/8(37.50%)".
	        CharSequence contentText = CommonUtil.getRscString(ctx, R.string.cloud_sync_content_text)
	        						  +" "+integers[1]+"/"+integers[0]
	        						  +"("+String.format("%.2f",(float)integers[1]/(float)integers[0]*100)+"%)";
	    	
        	// The bar is scaled to 0–100 with truncation, so 3 of 8 sets it to 37.
        	mBuilder.setProgress(100, (int)((float)integers[1]/(float)integers[0]*100), false);
        	mBuilder.setContentText(contentText);
        	mNotificationManager.notify(NOTI_SYNC_ID, mBuilder.build());
        	System.out.println(integers[1]+" "+integers[0]+" "+(int)((float)integers[1]/(float)integers[0]*100));
	    }
	    
	    /**
	     * Can be called several times in one run; it cancels the notification and drops foreground
	     * status each time.
	     */
	    public void completed() {
	        mNotificationManager.cancel(NOTI_SYNC_ID);
    		stopForeground(true);
	    }
	}
}
