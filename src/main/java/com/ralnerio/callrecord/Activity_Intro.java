/*
 * Runs the launch screen: it prepares the recording folders and the database, fills in first-run
 * preferences, and after a one-second delay hands off to the main screen. permissionConfirmOk does
 * the setup and schedules runnable_select_language on the shared handler. That runnable asks for a
 * language when none is stored, then runs runnable_confirm, which calls launch_main_activity. When
 * a password preference is set, confirmPasswd must be passed before the hand-off. A back press
 * sets isBackbutton_press so a pending runnable_confirm does nothing, and a missing device ID
 * stops the flow with a dialog before anything is scheduled.
 */
package com.ralnerio.callrecord;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnerio.callrecord.common.CommonUtil;
import com.ralnerio.callrecord.common.StorageUtils;
import com.ralnerio.callrecord.common.dataaccess.DBHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class Activity_Intro extends Activity{

	/**
	 * Alias for this activity, used as the Context for preferences, dialogs and intents
	 * throughout.
	 */
	Context ctx = this;
	SharedPreferences sharedPref = null;
	/**
	 * Main-thread handler that runs both runnables; the same instance must post them and remove
	 * them.
	 */
	private Handler handler = new Handler();
	/**
	 * Set only by onKeyDown on back; runnable_confirm reads it and then skips opening the main
	 * screen.
	 */
	boolean isBackbutton_press = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    setContentView(R.layout.activity_intro);
	    
	    sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
	    
	    RelativeLayout layout_main = (RelativeLayout)findViewById(R.id.layout_main);
	    ImageView img_intro_bg_amazonstyle = (ImageView)findViewById(R.id.img_intro_bg_amazonstyle);
	    
	    layout_main.setBackgroundColor(Color.parseColor("#FFFFFF"));
		img_intro_bg_amazonstyle.setImageResource(R.drawable.bg_intro_amazonstyle_white);
	    
	    // Called straight from onCreate, so all the setup below runs on the main thread each time
	    // this activity is created.
	    permissionConfirmOk(); // 권한 체크 완료후 해야될것
	}
	
	public void permissionConfirmOk() {
		
		/////////////////////////////////////////////////////////////
		File[] files = ContextCompat.getExternalFilesDirs(ctx, null);
		
		// Collects one app-specific directory per volume; getExternalFilesDirs gives null entries
		// for volumes that are not available, so those are skipped.
		ArrayList<File> arrStorage = new ArrayList<File>();
		if(files != null) {
			for (int i=0; i < files.length; i++) { 			
				if (files[i] != null)
					arrStorage.add(files[i]);			
			}
		}
		else {
			// Fallback when the platform returns no array at all, so at least one folder is still
			// prepared.
			arrStorage.add(new File(CommonUtil.getDefaultPath()));
		}
		
		// The storage list is scanned only when exactly one app folder was found. Each readable,
		// writable, non-internal volume adds its own
		// Android/data/com.ralnerio.callrecord/files path, and duplicates are skipped.
		if(arrStorage.size() == 1) {
			List<StorageUtils.StorageInfo> list = StorageUtils.getStorageList();
			for (int i = 0; i < list.size(); i++) {		
				File file = new File(list.get(i).path);
				if (list.get(i) != null && !list.get(i).internal) {
					if (file.canWrite() && file.canRead()) {				
						if(!arrStorage.contains(new File(file.getAbsolutePath() + File.separator + "Android" + File.separator + "data" + File.separator + "com.ralnerio.callrecord" + File.separator + "files" ))) {
							arrStorage.add(new File(file.getAbsolutePath() + File.separator + "Android" + File.separator + "data" + File.separator + "com.ralnerio.callrecord" + File.separator + "files" ));
						}
					}
				}
			} // end for
		}
		
		// Creates each collected folder that does not exist yet; mkdirs also builds missing
		// parents, and its result is not checked.
		for(int i=0; i<arrStorage.size(); i++) {
			if(arrStorage.get(i) != null && !arrStorage.get(i).exists()) {
				arrStorage.get(i).mkdirs();
			}
		}
		/////////////////////////////////////////////////////////////
		
		DBHelper dbHelper = new DBHelper(ctx);
		// Opening a writable database and closing it at once makes DBHelper open the database
		// during launch, before other screens use it.
		dbHelper.getWritableDatabase().close();

		// 설정 처음 시작시 설정
		// 전체 동기화로 설정	
		SharedPreferences.Editor editor = sharedPref.edit();
		// All four cloud sync types are reset to allupload on every launch, not only the first.
		editor.putString("pref_gdrive_sync_type", "allupload");
		editor.putString("pref_dropbox_sync_type", "allupload");
		editor.putString("pref_ucloud_sync_type", "allupload");
		editor.putString("pref_skydrive_sync_type", "allupload");
		// The two reads differ only when the key is absent (defaults true vs false), so this
		// stores true on first launch and leaves a saved choice untouched.
		if(sharedPref.getBoolean("pref_service_onoff",true) != sharedPref.getBoolean("pref_service_onoff",false)) {
			editor.putBoolean("pref_service_onoff", true);
		}
		// A stored theme of 2 is turned back to 1; any other value stays.
		if(sharedPref.getInt("pref_app_theme",1) == 2) {
			editor.putInt("pref_app_theme", 1);
		}
		// commit writes synchronously, so these values are stored before the next step runs.
		editor.commit();
		
		
		CommonUtil.getUserCOnfirm(ctx);
		
		editor = sharedPref.edit();
		// pref_inherit_call is forced to 1 on every launch.
		editor.putInt("pref_inherit_call", 1);
		editor.commit();
		
		// 1111 marks an unset audio source, so the model defaults below apply only until the user
		// saves a choice.
		if(sharedPref.getInt("pref_audio_source",1111) == 1111) {
		
			// Model names starting with HTC ONE or NEXUS, compared in upper case with a null model
			// treated as empty, get source 1 and format 2.
			if(StringUtils.defaultString(Build.MODEL).toUpperCase().startsWith("HTC ONE")) {	
					
				editor = sharedPref.edit();              
				editor.putInt("pref_audio_source", 1);  // MIC - AMR 기본값
				editor.putInt("pref_audio_format", 2);
				editor.commit();                                       
			}	
			
			if(StringUtils.defaultString(Build.MODEL).toUpperCase().startsWith("NEXUS")) {	
					
				editor = sharedPref.edit();              
				editor.putInt("pref_audio_source", 1);  
				editor.putInt("pref_audio_format", 2);
				editor.commit();                                       
			}	
			
		}
		
		
		
		/////////////////////////////////////////////////////////////////////////////////////
		TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		
		String imei = mTelephonyMgr.getDeviceId();

		// Stops setup when the device ID is empty or the all-zero string, or the model is
		// GOOGLE_SDK. The dialog cannot be cancelled and its only button leaves the intro, and the
		// return skips the logo copy and the delayed launch.
		if(StringUtils.isEmpty(imei) || imei.equals("000000000000000") || StringUtils.defaultString(Build.MODEL).toUpperCase().equals("GOOGLE_SDK")) {
			AlertDialog.Builder adb = new AlertDialog.Builder(ctx);
			adb.setTitle(CommonUtil.getRscString(ctx, R.string.usim_notfound_dialog_header));
			adb.setMessage(CommonUtil.getRscString(ctx, R.string.usim_notfound_dialog_msg));
			adb.setPositiveButton(CommonUtil.getRscString(ctx, R.string.usim_notfound_dialog_btn_ok),
		            new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							onBackPressed();
						}
		            });
			adb.setCancelable(false);
			adb.show();			
			return;
		}
		/////////////////////////////////////////////////////////////////////////////////////		
		
		// copy the share logo image to the recording path
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			// The copy runs only if the file is missing. A failed write deletes its partial file,
			// so a later launch copies it again.
			File dst_save= new File(CommonUtil.getPath(ctx), "AutomaticCallRecorder.png");
			if(!dst_save.exists()) {
				FileOutputStream fos = null;
				InputStream is = null;		
				try {
					fos = new FileOutputStream(dst_save);
					is = ctx.getResources().openRawResource(R.drawable.logo_share);
					byte[] buffer = new byte[1024];
					int byte_read = 0;
					while( true ){
						byte_read = is.read( buffer );
						// read returns -1 at end of stream; each write uses only the bytes
						// actually read, so a short last chunk is not padded.
						if( byte_read == -1 ) break;
						fos.write( buffer, 0, byte_read );
					}
				} catch( FileNotFoundException fnfe ){
					System.out.println(fnfe.toString( ));
				} catch( IOException ioe ){ 
					System.out.println(ioe.toString( ));
					dst_save.delete();
				} finally{
					// Each stream is closed in its own try, so a failure closing one still closes
					// the other.
					if( is != null ){ try{ is.close( ); }catch ( IOException ignored){ } }
					if( fos != null ){ try{ fos.close( ); }catch ( IOException ignored){ } }
				}
			}
		}
		/////////////////////////////////////////////////////////////////////////////////////		
		
		handler.postDelayed(runnable_select_language, 1000);	
			
		System.out.println("PLAY_STORE");
	}	
	
	/**
	 * Runs one second after setup. When pref_language_code is empty it calls selectLanguage with
	 * runnable_confirm; otherwise it posts runnable_confirm to run next on the handler.
	 */
	private Runnable runnable_select_language = new Runnable() {
		
		@Override
		public void run() {
			// Drops any other queued copy of this runnable, so each post acts once.
			handler.removeCallbacks(runnable_select_language);
			// Back during the delay closes the intro; nothing is shown on it then.
			if(isFinishing()) return;
			if(sharedPref.getString("pref_language_code","").equals("")){
				CommonUtil.selectLanguage(ctx, runnable_confirm);
			}
			else {
				handler.post(runnable_confirm);
			}
		}
	};
	
	/**
	 * Proceeds only while back has not been pressed, so a back press during the delay does not
	 * open the main screen.
	 */
	private Runnable runnable_confirm = new Runnable() {
		
		@Override
		public void run() {
			if(!isBackbutton_press) {
				if("PLAY_STORE".equals("NAVER_MARKET") || "PLAY_STORE".equals("T_STORE")) {
					
					// Agreeing stores private_data_confirm, so once it is accepted the consent
					// dialog is skipped and the main screen opens directly; cancelling leaves the
					// intro.
					if(sharedPref.getBoolean("private_data_confirm",false)) {
						launch_main_activity();
					}
					else {
						CommonUtil.alertDialog(ctx, false, 
								CommonUtil.getRscString(ctx, R.string.private_data_confirm_dialog_title),
								CommonUtil.getRscString(ctx, R.string.private_data_confirm_dialog_msg),
								CommonUtil.getRscString(ctx, R.string.private_data_confirm_dialog_btn_ok),
								CommonUtil.getRscString(ctx, R.string.private_data_confirm_dialog_btn_cancel), 
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										SharedPreferences.Editor editor = sharedPref.edit();
										editor.putBoolean("private_data_confirm", true);
										editor.commit();
										launch_main_activity();
									}
								},
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										onBackPressed();
									}
								}
						);
					}
				}
				else {
					launch_main_activity();
				}
			}
		}
	};
	
	/**
	 * With a saved non-empty pref_passwd, the password dialog takes over. Otherwise it opens
	 * Activity_Main_V2 with CLEAR_TOP and SINGLE_TOP, reusing an instance already on top of the
	 * task, and finishes the intro so back does not return here.
	 */
	private void launch_main_activity() {
		if(!sharedPref.getString("pref_passwd","").equals("")) {
			confirmPasswd();
		}
		else {
			Intent intent = new Intent(ctx, Activity_Main_V2.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			overridePendingTransition(R.anim.left_enter, R.anim.right_exit);
			finish();
		}
	}

	/**
	 * Shows a non-cancelable password dialog, and the entered text must equal pref_passwd exactly.
	 * A wrong entry shows an alert whose button calls confirmPasswd again, so the user loops until
	 * the entry matches or they press Close, which leaves through onBackPressed.
	 */
	private void confirmPasswd() {
		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
		final LinearLayout linear = (LinearLayout) ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.activity_main_dialog_passwd, null);
		
		// Before Honeycomb the dialog view is set to white with black text so it stays readable.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			linear.setBackgroundColor(Color.WHITE);
			((TextView)linear.findViewById(R.id.txt_passwd)).setTextColor(Color.BLACK);
			((TextView)linear.findViewById(R.id.txt_password_dialog_msg)).setTextColor(Color.BLACK);
		}
		final EditText edit_passwd = (EditText)linear.findViewById(R.id.edit_passwd);
		
		AlertDialog dialog = new AlertDialog
		.Builder(ctx)
        .setTitle(CommonUtil.getRscString(ctx, R.string.init_msg_password_dialog_header))
        .setCancelable(false)
        .setView(linear)
        .setNegativeButton(CommonUtil.getRscString(ctx, R.string.init_msg_password_dialog_btn_close),
        		new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int whichButton) {
        		onBackPressed();
        	}
        })
        .setPositiveButton(CommonUtil.getRscString(ctx, R.string.init_msg_password_dialog_btn),
        		new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int whichButton) {
        		
        		
        		if(sharedPref.getString("pref_passwd","").equals(edit_passwd.getText().toString())) {
        			dialog.dismiss();
        			Intent intent = new Intent(ctx, Activity_Main_V2.class);
        			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        			startActivity(intent);
        			overridePendingTransition(R.anim.left_enter, R.anim.right_exit);
        			// On a match the intro is left through onBackPressed here, not through finish
        			// as in launch_main_activity.
        			onBackPressed();
        		}
        		else {
        			CommonUtil.alertDialog(ctx, false, CommonUtil.getRscString(ctx, R.string.init_msg_password_dialog_header),
        					CommonUtil.getRscString(ctx, R.string.init_msg_password_dialog_incollect),
        					CommonUtil.getRscString(ctx, R.string.init_msg_password_dialog_incollect_btn),
        					new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which) {
									confirmPasswd();									
								}
					});
        		}
        	}
        })
        .create();

        dialog.show();
        // Set after show, once the dialog has a window, so the keyboard opens together with the
        // password field.
        dialog.getWindow( ).setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE );
	}

	boolean res = false;
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
        	// The flag is set first so a pending runnable_confirm sees it. The method returns the
        	// res field, which nothing here sets to true.
        	isBackbutton_press = true;
        	onBackPressed();	
        	overridePendingTransition(R.anim.left_enter, R.anim.right_exit);
            break;
        }
        
        return res;
    }
}
