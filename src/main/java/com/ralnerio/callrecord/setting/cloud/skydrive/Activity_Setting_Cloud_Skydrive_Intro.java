/*
 * An intro screen that waits 1.5 seconds, opens the SkyDrive settings screen and then finishes
 * itself. A Handler runnable is posted in onCreate and again in onResume and removed in onPause.
 * The back key sets a flag that stops a pending run from launching the settings screen.
 */
package com.ralnerio.callrecord.setting.cloud.skydrive;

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

public class Activity_Setting_Cloud_Skydrive_Intro extends ActionBarActivity

{


    Context ctx = this;
    SharedPreferences sharedPref = null;

    /**
     * Created on the main thread, so the delayed runnable runs on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Set only by the back key and checked by the runnable before it launches anything.
     */
    boolean isBackbutton_press = false;

    @Override
    public void onCreate(Bundle savedInstanceState)

    {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        CommonUtil.setLocale(ctx);


        setContentView(R.layout.activity_setting_cloud_skydrive_intro);


        // The posted runnable is removed in onPause and posted again in onResume; run also
        // checks the back-button flag.
        handler.postDelayed(doUpdateTimer, 1500);
    }

    @Override
    protected void onResume()

    {
        super.onResume();
        CommonUtil.activity_language_change(ctx, Activity_Main_V2.class);
        // On first start both onCreate and onResume post the runnable, so two runs are queued 1500
        // ms apart.
        handler.postDelayed(doUpdateTimer, 1500);
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(doUpdateTimer);
    }


    private Runnable doUpdateTimer = new Runnable() {

        public void run() {
            // Removing callbacks first discards the second queued copy, so the settings screen is
            // launched only once.
            handler.removeCallbacks(doUpdateTimer);
            if (!isBackbutton_press)
                launch_setting_activity();

        }
    };


    private void launch_setting_activity() {

        Intent intent = new Intent(ctx, Activity_Setting_Cloud_Skydrive.class);
        startActivity(intent);
        overridePendingTransition(R.anim.left_enter, R.anim.right_exit);
        // Finishing the intro here means Back from the settings screen does not return to it.
        onBackPressed();
    }


    boolean res = false;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)

    {

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // The flag is set before finishing, so a run that is still pending returns without
                // launching.
                isBackbutton_press = true;
                onBackPressed();
                overridePendingTransition(R.anim.left_enter, R.anim.right_exit);
                break;
        }

        return res;
    }


}
