package com.ralnerio.callrecord.setting.cloud.ucloud;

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

public class Activity_Setting_Cloud_Ucloud_Intro extends ActionBarActivity  {

	Context ctx = this;
	SharedPreferences sharedPref                     = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
		CommonUtil.setLocale(ctx);
        setContentView(R.layout.activity_setting_cloud_ucloud_intro);


        // The settings screen opens automatically after 1500 ms.
        handler.postDelayed(doUpdateTimer, 1500);
	}
	
	@Override
	  protected void onResume()
	  {
	    super.onResume();
		CommonUtil.activity_language_change(ctx, Activity_Main_V2.class);
		// The delay that onPause stopped starts again; run() drops a second post.
        handler.postDelayed(doUpdateTimer, 1500);
	  }

	@Override
	  protected void onPause()
	  {
	    super.onPause();
        handler.removeCallbacks(doUpdateTimer);
	  }



	private Handler handler = new Handler();

    /* Opens the uCloud settings screen after the intro delay unless back was pressed */
	boolean isBackbutton_press = false;
    private Runnable doUpdateTimer = new Runnable ()
	    {
	        public void run()
	        {
	            // Any other pending posts of this runnable are removed, so the launch happens at
	            // most once from the queue.
	            handler.removeCallbacks(doUpdateTimer);
	        	// Should the runnable still run after back is pressed, this flag stops the
	        	// launch.
	        	if(!isBackbutton_press)
	        	{
	        		launch_setting_activity();
	        	}
	        }
	    };
	
		private void launch_setting_activity()
		{
			
			Intent intent                       = new Intent(ctx, Activity_Setting_Cloud_Ucloud.class);
			startActivity(intent);
			overridePendingTransition(R.anim.left_enter, R.anim.right_exit);
			// The intro closes itself after launching, so back from settings does not return here.
			onBackPressed();
		}
		boolean res = false;
	    @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event)
	    {
	    	switch(keyCode)
	    	{
	    	
	    		case KeyEvent.KEYCODE_BACK:
	    			// The flag is set before closing, in case the delayed runnable still
	    			// runs.
	    			isBackbutton_press = true;
			    	onBackPressed();
			    	overridePendingTransition(R.anim.left_enter, R.anim.right_exit);
	    			break;
	    	}
	    	return res;
	    }

}
