/*
 * Shows an intro screen briefly, then forwards to the Drive settings activity. A 1500 ms delayed
 * runnable on a main-thread Handler does the forwarding. onCreate and onResume post it, onPause
 * cancels it, and the back key sets a flag that makes a late run do nothing.
 */
package com.ralnerio.callrecord.setting.cloud.gdrive;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;

import com.ralnerio.callrecord.Activity_Main_V2;
import com.ralnerio.callrecord.R;
import com.ralnerio.callrecord.common.CommonUtil;

public class Activity_Setting_Cloud_Gdrive_Intro  extends ActionBarActivity{
	Context ctx = this;
	SharedPreferences sharedPref = null;
	

    private Handler handler = new Handler();
    boolean isBackbutton_press = false;

    private Runnable doUpdateTimer = new Runnable(){
		public void run() {

			handler.removeCallbacks(doUpdateTimer);
			
            if(!isBackbutton_press)
               launch_setting_activity();
        }
    };
  	
	  @Override
	  public void onCreate(Bundle savedInstanceState) {
		    super.onCreate(savedInstanceState);
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);

			CommonUtil.setLocale(ctx);
		    setContentView(R.layout.activity_setting_cloud_gdrive_intro);
		    
		    
			
            handler.postDelayed(doUpdateTimer, 1500);
		    
	  }
	  
	  @Override
	  protected void onResume() {
	    super.onResume();	    
			CommonUtil.activity_language_change(ctx, Activity_Main_V2.class);
			// The delay that onPause stopped starts again; run() drops a second post.
            handler.postDelayed(doUpdateTimer, 1500);
	  }	  

	  @Override
	  protected void onPause() {
	    super.onPause();
            // Cancelling here keeps the intro from opening settings while it is in the background;
            // onResume posts a fresh full delay.
            handler.removeCallbacks(doUpdateTimer);
	  }

	  
	  /**
	   * Finishes the intro right after starting settings, so backing out of settings does not
	   * return to this screen.
	   */
	  private void launch_setting_activity(){
			Intent intent = new Intent(ctx, Activity_Setting_Cloud_Gdrive.class);
			startActivity(intent);
		    overridePendingTransition(R.anim.left_enter, R.anim.right_exit);
		    onBackPressed();
	  }
	  

		boolean res = false;
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// Set before finishing in case the delayed timer still fires; this flag makes it do
				// nothing.
				isBackbutton_press = true;
				onBackPressed();
			    overridePendingTransition(R.anim.left_enter, R.anim.right_exit);
				break;
			default:
				break;
			}
			return res;
		}
	  
	  
	}
