/*
 * A settings screen for uploading recordings to SkyDrive through the Live SDK, which keeps login
 * state in the application object and upload options in the default shared preferences. onCreate
 * reads the stored options into the widgets, greys them out and creates the auth client. onStart
 * initializes that client, and its callback either restores a connected session or leaves the
 * options disabled. The login and logout buttons drive the same client and call optionEnable with
 * the outcome. Every successful connection also blanks the saved credentials of the Google Drive,
 * ucloud and Dropbox settings. Each checkbox or radio change is committed to preferences as soon
 * as it happens.
 */
package com.ralnerio.callrecord.setting.cloud.skydrive;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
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
import com.google.api.client.googleapis.extensions.android.accounts.GoogleAccountManager;
import com.kt.openplatform.sdk.KTOpenApiHandler;
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveStatus;

import java.util.Arrays;

public class Activity_Setting_Cloud_Skydrive extends ActionBarActivity implements
        View.OnClickListener, CompoundButton.OnCheckedChangeListener

{


    /**
     * Holds the auth client, session and connect client; the client is stored here in onCreate and
     * read back by the logout handler.
     */
    private LiveSdkSampleApplication mApp;
    /**
     * Created and shown once in onCreate, dismissed by each auth callback, and shown again by the
     * login button.
     */
    private ProgressDialog mInitializeDialog;
    private LiveAuthClient mAuthClient;

    Button btn_login, btn_logout, btn_syncnow;
    CheckBox chk_wifi, chk_important;
    RadioButton radio_upload_allupload, radio_upload_sync;
    TextView txt_allupload_title, txt_allupload_subtitle, txt_sync_title, txt_sync_subtitle, txt_cloud_data_communication_caution;


    ProgressDialog mProgress;
    Context ctx = this;
    SharedPreferences sharedPref;

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Theme value 0 picks the dark style, and 1 or 2 (1 being the default) pick the light one;
        // any other value keeps the manifest theme. It is applied before super.onCreate so the
        // inflated views use it.
        if (sharedPref.getInt("pref_app_theme", 1) == 0) {
            setTheme(R.style.MyTheme);
        } else if (sharedPref.getInt("pref_app_theme", 1) == 1 || sharedPref.getInt("pref_app_theme", 1) == 2) {
            setTheme(R.style.MyTheme_Light);
        }


        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        CommonUtil.setLocale(ctx);
        setContentView(R.layout.activity_setting_cloud_skydrive);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // From Lollipop on, a 5 dp action bar elevation provides the shadow, so the drawn bottom
        // line is hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getSupportActionBar().setElevation(CommonUtil.dp2px(ctx, 5));
            findViewById(R.id.toolbar_bootom_line).setVisibility(View.INVISIBLE);
        }


        btn_login = (Button) findViewById(R.id.btn_login);
        btn_login.setOnClickListener(this);
        btn_logout = (Button) findViewById(R.id.btn_logout);
        btn_logout.setOnClickListener(this);

        chk_wifi = (CheckBox) findViewById(R.id.chk_wifi);
        // Wi-Fi-only upload defaults to on when the key has never been written.
        chk_wifi.setChecked(sharedPref.getBoolean("pref_skydrive_sync_wifiupload", true));
        chk_wifi.setOnCheckedChangeListener(this);

        chk_important = (CheckBox) findViewById(R.id.chk_important);
        chk_important.setChecked(sharedPref.getBoolean("pref_skydrive_important", false));
        chk_important.setOnCheckedChangeListener(this);


        radio_upload_allupload = (RadioButton) findViewById(R.id.radio_upload_allupload);
        radio_upload_sync = (RadioButton) findViewById(R.id.radio_upload_sync);
        // The sync type defaults to "allupload"; a stored value that is neither string leaves both
        // radios unchecked.
        if (sharedPref.getString("pref_skydrive_sync_type", "allupload").equals("allupload")) {
            radio_upload_allupload.setChecked(true);
            radio_upload_sync.setChecked(false);
        }
        if (sharedPref.getString("pref_skydrive_sync_type", "allupload").equals("sync")) {
            radio_upload_allupload.setChecked(false);
            radio_upload_sync.setChecked(true);

        }
        // Listeners are attached only after the initial setChecked calls, so restoring state does
        // not write the same values back.
        radio_upload_allupload.setOnCheckedChangeListener(this);
        radio_upload_sync.setOnCheckedChangeListener(this);


        txt_allupload_title = (TextView) findViewById(R.id.txt_allupload_title);
        txt_allupload_title.setOnClickListener(this);
        txt_allupload_subtitle = (TextView) findViewById(R.id.txt_allupload_subtitle);
        txt_allupload_subtitle.setOnClickListener(this);
        txt_cloud_data_communication_caution = (TextView) findViewById(R.id.txt_cloud_data_communication_caution);
        txt_sync_title = (TextView) findViewById(R.id.txt_sync_title);
        txt_sync_title.setOnClickListener(this);
        txt_sync_subtitle = (TextView) findViewById(R.id.txt_sync_subtitle);
        txt_sync_subtitle.setOnClickListener(this);


        btn_syncnow = (Button) findViewById(R.id.btn_syncnow);
        btn_syncnow.setOnClickListener(this);


        // Options stay disabled until the Live client reports a connected session.
        optionEnable(false);

        // The cast fails with ClassCastException unless the manifest declares
        // LiveSdkSampleApplication as the application class.
        mApp = (LiveSdkSampleApplication) getApplication();

        mAuthClient = new LiveAuthClient(mApp, Config.CLIENT_ID);
        mApp.setAuthClient(mAuthClient);
        // This indeterminate dialog stays up until the initialize callback started in onStart
        // dismisses it.
        mInitializeDialog = ProgressDialog.show(Activity_Setting_Cloud_Skydrive.this, "", "Initializing. Please wait...", true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every onStart, so returning to the screen checks the session again. The callback
        // dismisses the same dialog each time, even when it is no longer showing.
        mAuthClient.initialize(Arrays.asList(Config.SCOPES), new LiveAuthListener() {

            @Override
            public void onAuthError(LiveAuthException exception, Object userState) {
                mInitializeDialog.dismiss();
                optionEnable(false);
                Toast.makeText(ctx, exception.getMessage(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) {
                mInitializeDialog.dismiss();
                // Only CONNECTED stores the session and enables the options; every other status
                // leaves them disabled without a message.
                if (status == LiveStatus.CONNECTED) {
                    assert session != null;
                    mApp.setSession(session);
                    mApp.setConnectClient(new LiveConnectClient(session));
                    optionEnable(true);
                    // Reached on every successful initialize, so reopening this screen while
                    // signed in clears the other providers' credentials again.
                    anotherCloudLogout();
                } else {
                    optionEnable(false);
                }
            }
        });
    }


    /**
     * Overwrites the stored credentials of the other cloud providers with empty strings, using
     * three separate synchronous commits, and calls each provider library's own sign-out step.
     */
    public void anotherCloudLogout() {

        //구글 드라이브 아웃
        GoogleAccountManager gam = new GoogleAccountManager(ctx);
        gam.getAccountByName("");
        SharedPreferences.Editor gdriveEditor = sharedPref.edit();
        gdriveEditor.putString("gdrive_account", "");
        gdriveEditor.commit();


        // 유클라우드 아웃
        KTOpenApiHandler m_apiHandler = KTOpenApiHandler.createHandler(CommonUtil.API_KEY_UCLUD, CommonUtil.API_SECRET_UCLUD);
        m_apiHandler.setAsyncTask(true);
        // The handler's token is dropped here; the two token preferences are blanked separately
        // just below.
        m_apiHandler.clearToken(this);

        SharedPreferences.Editor edit = sharedPref.edit();
        edit.putString("ucloud_access_token", "");
        edit.putString("ucloud_token_secret", "");
        edit.commit();


        // dropbox
        AppKeyPair appKeys = new AppKeyPair(CommonUtil.API_KEY_DROPBOX, CommonUtil.API_SECRET_DROPBOX);
        // The session is built from the app key pair alone, and its unlink is followed by blanking
        // the saved key and secret preferences.
        AndroidAuthSession session_d = new AndroidAuthSession(appKeys, Session.AccessType.APP_FOLDER);
        DropboxAPI<AndroidAuthSession> mDBApi = new DropboxAPI<AndroidAuthSession>(session_d);
        mDBApi.getSession().unlink();


        SharedPreferences.Editor dropboxEditor = sharedPref.edit();
        dropboxEditor.putString("dropbox_key", "");
        dropboxEditor.putString("dropbox_secret", "");
        dropboxEditor.commit();
    }

    @Override
    protected void onResume()

    {
        super.onResume();
        CommonUtil.activity_language_change(ctx, Activity_Main_V2.class);
    }


    @Override
    protected void onDestroy()

    {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)

    {

        // The Up arrow behaves like Back with the slide-out animation; other menu items return
        // false as unhandled.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                overridePendingTransition(R.anim.left_enter, R.anim.right_exit);
                return super.onOptionsItemSelected(item);
        }
        return false;
    }

    /**
     * Returned by onKeyDown for every key, including Back after it has been handled.
     */
    boolean res = false;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)

    {

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                onBackPressed();
                overridePendingTransition(R.anim.left_enter, R.anim.right_exit);
                break;
        }

        return res;
    }


    @Override
    @SuppressWarnings({"UnnecessaryReturnStatement", "ConstantConditions"})
    public void onClick(View v)

    {

        // Login shows the initialization dialog again, and both login callbacks dismiss it.
        if (v.getId() == R.id.btn_login) {
            mInitializeDialog.show();
            // Mirrors the initialize callback in onStart, but a non-connected status is also
            // reported in a toast.
            mAuthClient.login(this, Arrays.asList(Config.SCOPES), new LiveAuthListener() {

                @Override
                public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) {

                    mInitializeDialog.dismiss();
                    if (status == LiveStatus.CONNECTED) {
                        assert session != null;
                        mApp.setSession(session);
                        mApp.setConnectClient(new LiveConnectClient(session));
                        optionEnable(true);
                        anotherCloudLogout();
                    } else {
                        optionEnable(false);
                        Toast.makeText(ctx, "Login did not connect. Status is " + status + ".", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onAuthError(LiveAuthException exception, Object userState) {
                    mInitializeDialog.dismiss();
                    optionEnable(false);
                    Toast.makeText(ctx, exception.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        } else if (v.getId() == R.id.btn_logout) {
            // This is the same client created in onCreate, fetched back from the application
            // object.
            LiveAuthClient authClient = mApp.getAuthClient();
            authClient.logout(new LiveAuthListener() {
                @Override
                public void onAuthError(LiveAuthException exception, Object userState) {
                    Toast.makeText(ctx, exception.getMessage(), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) {
                    // The session and client are cleared only on success; after an error the toast
                    // appears and the buttons keep their current state.
                    mApp.setSession(null);
                    mApp.setConnectClient(null);
                    optionEnable(false);
                }
            });
        } else if (v.getId() == R.id.btn_syncnow) {
            // Stopping before starting makes the service go through a fresh start even when it is
            // already running.
            Intent i = new Intent(ctx, CloudSyncService.class);
            stopService(i);
            startService(i);
        } else if (v.getId() == R.id.txt_allupload_title || v.getId() == R.id.txt_allupload_subtitle) {
            radio_upload_allupload.setChecked(true);
            radio_upload_sync.setChecked(false);
        } else if (v.getId() == R.id.txt_sync_title || v.getId() == R.id.txt_sync_subtitle) {
            radio_upload_allupload.setChecked(false);
            radio_upload_sync.setChecked(true);

        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {


        // Only the newly checked radio writes a value. For example, checking allupload writes
        // "allupload" and then unchecks sync; that triggers a callback with isChecked false, which
        // matches no branch, so nothing more is written.
        if (buttonView.getId() == R.id.radio_upload_allupload && isChecked == true) {
            radio_upload_sync.setChecked(false);
            SharedPreferences.Editor edit = sharedPref.edit();
            edit.putString("pref_skydrive_sync_type", "allupload");
            edit.commit();
        } else if (buttonView.getId() == R.id.radio_upload_sync && isChecked == true) {
            radio_upload_allupload.setChecked(false);
            SharedPreferences.Editor edit = sharedPref.edit();
            edit.putString("pref_skydrive_sync_type", "sync");
            edit.commit();
        } else if (buttonView.getId() == R.id.chk_wifi) {
            // The stored flag always equals the checkbox state after each change.
            if (isChecked == true) {
                SharedPreferences.Editor edit = sharedPref.edit();
                edit.putBoolean("pref_skydrive_sync_wifiupload", true);
                edit.commit();
            } else {
                SharedPreferences.Editor edit = sharedPref.edit();
                edit.putBoolean("pref_skydrive_sync_wifiupload", false);
                edit.commit();

            }
        } else if (buttonView.getId() == R.id.chk_important) {
            if (isChecked == true) {
                SharedPreferences.Editor edit = sharedPref.edit();
                edit.putBoolean("pref_skydrive_important", true);
                edit.commit();
            } else {
                SharedPreferences.Editor edit = sharedPref.edit();
                edit.putBoolean("pref_skydrive_important", false);
                edit.commit();

            }
        }


    }

    /**
     * Login and logout are always enabled in opposite states, and the remaining options follow
     * val.
     */
    public void optionEnable(boolean val) {
        System.out.println("optionEnable=" + val);

        if (val) {
            btn_login.setEnabled(false);
            btn_logout.setEnabled(true);
        } else {
            btn_login.setEnabled(true);
            btn_logout.setEnabled(false);

        }

        chk_wifi.setEnabled(val);
        chk_important.setEnabled(val);
        radio_upload_allupload.setEnabled(val);
        txt_allupload_title.setEnabled(val);
        txt_allupload_subtitle.setEnabled(val);
        txt_cloud_data_communication_caution.setEnabled(val);


        // The sync radio and its labels stay disabled for both values of val, so only allupload
        // can be chosen here.
        radio_upload_sync.setEnabled(false);
        txt_sync_title.setEnabled(false);
        txt_sync_subtitle.setEnabled(false);

        btn_syncnow.setEnabled(val);

    }

}
