/*
 * Shows a form for reporting recording faults, with eight symptom checkboxes and a description
 * field in each of two groups, and posts it to a server together with device details and recording
 * settings. When the screen is created, it builds the form and wires the save button. If the
 * network is up, it also asks the server for the user's earlier report, keyed by the stored appid.
 * Each server reply is parsed into a string map and posted to the handler: what 0 is a load reply
 * and what 1 is a save reply. The handler closes the shared progress dialog, then either fills the
 * form or shows a result dialog. The checkbox fields, the answer_x_y keys and the handler's field
 * updates use one numbering, so adding a symptom means changing all three together.
 */
package com.ralnerio.callrecord.info.truble;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.ralnerio.callrecord.Activity_Main_V2;
import com.ralnerio.callrecord.R;
import com.ralnerio.callrecord.common.CommonUtil;
import com.ralnerio.callrecord.common.NetworkCallBack;
import com.ralnerio.callrecord.common.dataaccess.DBHelper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class Activity_Truble2 extends ActionBarActivity {
    /**
     * The activity itself, kept as a field so the anonymous listeners and the handler can pass it
     * to dialogs and intents.
     */
    Context ctx = this;
    /**
     * Reused by both the load request and the save request; each shows a new dialog here, and the
     * handler dismisses whichever one is current.
     */
    ProgressDialog mProgress;
    SharedPreferences sharedPref=null;						// 옵션정보 변수
    DBHelper dbHelper=null;                                // DB변수
    SQLiteDatabase db=null;                                // DB변수

    // 화면 Object
    CheckBox chk_normal_1=null;
    CheckBox chk_normal_2=null;
    CheckBox chk_normal_3=null;
    CheckBox chk_normal_4=null;
    CheckBox chk_normal_5=null;
    CheckBox chk_normal_6=null;
    CheckBox chk_normal_7=null;
    CheckBox chk_normal_8=null;
    EditText edit_normal_desc=null;

    CheckBox chk_bluetooth_1=null;
    CheckBox chk_bluetooth_2=null;
    CheckBox chk_bluetooth_3=null;
    CheckBox chk_bluetooth_4=null;
    CheckBox chk_bluetooth_5=null;
    CheckBox chk_bluetooth_6=null;
    CheckBox chk_bluetooth_7=null;
    CheckBox chk_bluetooth_8=null;
    EditText edit_bluetooth_desc=null;

    Button btn_save=null;

    /**
     * Receives the parsed server replies, so the form fields and dialogs are only touched from
     * this handler and not from the network callbacks.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A what of 0 marks the reply to the getData request sent at the end of onCreate.
            if(msg.what==0)
            {
                if(mProgress!=null) mProgress.dismiss();
                @SuppressWarnings("unchecked")
                Map<String,String> map_res=((msg.obj==null)?(new HashMap<String,String>()):(Map<String,String>)msg.obj);

                // The form is filled only when the reply echoes act getData and data_empty is
                // exactly N; any other reply, an empty one included, leaves the form blank.
                if(StringUtils.defaultString(map_res.get("act")).equals("getData") && StringUtils.defaultString(map_res.get("data_empty")).equals("N"))
                {
                    // Only the exact value Y ticks a box, so N, a missing key or any other value
                    // leaves it unticked.
                    chk_normal_1.setChecked(StringUtils.defaultString(map_res.get("answer_1_1")).equals("Y"));
                    chk_normal_2.setChecked(StringUtils.defaultString(map_res.get("answer_1_2")).equals("Y"));
                    chk_normal_3.setChecked(StringUtils.defaultString(map_res.get("answer_1_3")).equals("Y"));
                    chk_normal_4.setChecked(StringUtils.defaultString(map_res.get("answer_1_4")).equals("Y"));
                    chk_normal_5.setChecked(StringUtils.defaultString(map_res.get("answer_1_5")).equals("Y"));
                    chk_normal_6.setChecked(StringUtils.defaultString(map_res.get("answer_1_6")).equals("Y"));
                    chk_normal_7.setChecked(StringUtils.defaultString(map_res.get("answer_1_7")).equals("Y"));
                    chk_normal_8.setChecked(StringUtils.defaultString(map_res.get("answer_1_8")).equals("Y"));
                    edit_normal_desc.setText(StringUtils.defaultString(map_res.get("answer_1_desc")));

                    chk_bluetooth_1.setChecked(StringUtils.defaultString(map_res.get("answer_2_1")).equals("Y"));
                    chk_bluetooth_2.setChecked(StringUtils.defaultString(map_res.get("answer_2_2")).equals("Y"));
                    chk_bluetooth_3.setChecked(StringUtils.defaultString(map_res.get("answer_2_3")).equals("Y"));
                    chk_bluetooth_4.setChecked(StringUtils.defaultString(map_res.get("answer_2_4")).equals("Y"));
                    chk_bluetooth_5.setChecked(StringUtils.defaultString(map_res.get("answer_2_5")).equals("Y"));
                    chk_bluetooth_6.setChecked(StringUtils.defaultString(map_res.get("answer_2_6")).equals("Y"));
                    chk_bluetooth_7.setChecked(StringUtils.defaultString(map_res.get("answer_2_7")).equals("Y"));
                    chk_bluetooth_8.setChecked(StringUtils.defaultString(map_res.get("answer_2_8")).equals("Y"));
                    edit_bluetooth_desc.setText(StringUtils.defaultString(map_res.get("answer_2_desc")));
                }
            }
            else if (msg.what == 1)
            {
                @SuppressWarnings("unchecked")
                Map<String, String> map_res = ((msg.obj == null) ? (new HashMap<String, String>()) : (Map<String, String>) msg.obj);
                // The progress dialog closes on any reply. The thank-you dialog shows only when
                // the reply echoes act "reg_truble", else the server error.
                if(mProgress!=null) mProgress.dismiss();
                if(StringUtils.defaultString(map_res.get("act")).equals("reg_truble")){
                    CommonUtil.alertDialog(ctx, true, "저장완료", "참여해주셔서 감사합니다.", "확인", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // SINGLE_TOP with CLEAR_TOP reuses an existing main screen in the task
                            // and closes the screens above it, this one included, instead of
                            // stacking a second main screen.
                            Intent intent = new Intent(ctx,Activity_Main_V2.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                    });
                } else {
                    CommonUtil.alertDialog(ctx, true, CommonUtil.getRscString(ctx, R.string.init_msg_network_not_response_dialog_header), CommonUtil.getRscString(ctx, R.string.init_msg_network_not_response_dialog_msg), CommonUtil.getRscString(ctx, R.string.init_msg_network_not_response_dialog_btn), null);
                }
            }
        }
    };
    /**
     * Only read by onKeyDown; nothing in this class assigns it after this.
     */
    boolean res = false;

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 옵션정보 활성화 및 테마 설정
        sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        // The theme must be set before super.onCreate and setContentView so the inflated views use
        // it. Value 0 picks the dark style, 1 or 2 (or no stored value, which defaults to 1) picks
        // the light style, and any other value keeps the manifest theme.
        if(sharedPref.getInt("pref_app_theme", 1)==0) setTheme(R.style.MyTheme);
        else if(sharedPref.getInt("pref_app_theme", 1)==1 || sharedPref.getInt("pref_app_theme", 1)==2) setTheme(R.style.MyTheme_Light);
        super.onCreate(savedInstanceState);
        // Locks the screen to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        CommonUtil.setLocale(ctx);		// 언어 변경

        setContentView(R.layout.activity_truble2);

        // 상단 액션바 추가
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);  // 액션바 뒤로가기 버튼 활성화
        getSupportActionBar().setTitle("작동오류 보고하기");
        // From Lollipop on, the toolbar's elevation shadow is used and the separate bottom line
        // view is hidden; older versions keep the line.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getSupportActionBar().setElevation(CommonUtil.dp2px(ctx, 5));
            findViewById(R.id.toolbar_bootom_line).setVisibility(View.INVISIBLE);
        }

        // 화면 Object Id 맵핑
        chk_normal_1 = (CheckBox)findViewById(R.id.chk_normal_1);
        chk_normal_2 = (CheckBox)findViewById(R.id.chk_normal_2);
        chk_normal_3 = (CheckBox)findViewById(R.id.chk_normal_3);
        chk_normal_4 = (CheckBox)findViewById(R.id.chk_normal_4);
        chk_normal_5 = (CheckBox)findViewById(R.id.chk_normal_5);
        chk_normal_6 = (CheckBox)findViewById(R.id.chk_normal_6);
        chk_normal_7 = (CheckBox)findViewById(R.id.chk_normal_7);
        chk_normal_8 = (CheckBox)findViewById(R.id.chk_normal_8);
        edit_normal_desc = (EditText)findViewById(R.id.edit_normal_desc);

        chk_bluetooth_1 = (CheckBox)findViewById(R.id.chk_bluetooth_1);
        chk_bluetooth_2 = (CheckBox)findViewById(R.id.chk_bluetooth_2);
        chk_bluetooth_3 = (CheckBox)findViewById(R.id.chk_bluetooth_3);
        chk_bluetooth_4 = (CheckBox)findViewById(R.id.chk_bluetooth_4);
        chk_bluetooth_5 = (CheckBox)findViewById(R.id.chk_bluetooth_5);
        chk_bluetooth_6 = (CheckBox)findViewById(R.id.chk_bluetooth_6);
        chk_bluetooth_7 = (CheckBox)findViewById(R.id.chk_bluetooth_7);
        chk_bluetooth_8 = (CheckBox)findViewById(R.id.chk_bluetooth_8);
        edit_bluetooth_desc = (EditText)findViewById(R.id.edit_bluetooth_desc);

        // 저장버튼 클릭
        btn_save = (Button)findViewById(R.id.btn_save);
        // Validates the form, then sends the whole report as one request with act reg_truble; the
        // reply comes back through the handler as what 1.
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 아무것도 체크하지 않았거나, 자세한 설명을 적지 않았을 경우 알림창 출력
                if((!chk_normal_1.isChecked() && !chk_normal_2.isChecked() && !chk_normal_3.isChecked() && !chk_normal_4.isChecked()  // 오류증상에 아무것도 선택하지 않았습니다.
                        && !chk_normal_5.isChecked() && !chk_normal_6.isChecked() && !chk_normal_7.isChecked() && !chk_normal_8.isChecked()
                        && !chk_bluetooth_1.isChecked() && !chk_bluetooth_2.isChecked() && !chk_bluetooth_3.isChecked() && !chk_bluetooth_4.isChecked()
                        && !chk_bluetooth_5.isChecked() && !chk_bluetooth_6.isChecked() && !chk_bluetooth_7.isChecked() && !chk_bluetooth_8.isChecked())
                        || (StringUtils.isEmpty(edit_normal_desc.getText().toString()) && StringUtils.isEmpty(edit_bluetooth_desc.getText().toString())))
                {
                    // Shown when no box in either group is ticked, or when both descriptions are
                    // empty. For example, one ticked box with both texts blank fails, and so does
                    // text with no ticked box; a save needs at least one tick and at least one
                    // description.
                    CommonUtil.alertDialog(ctx, true, "입력확인", "오류증상과 상세설명을 입력하여 주십시오.", "확인", null);
                }
                else {
                    // 네트워크 연결이 되어 있을 경우
                    if (CommonUtil.networkAvailable(ctx)) {
                        // 서버로 등록
                        // ProgressDialog 활성화
                        mProgress = ProgressDialog.show(ctx, "", CommonUtil.getRscString(ctx, R.string.setting_loading_msg));
                        // A dialog that can't be cancelled stays up until the handler dismisses
                        // it, which keeps the user from starting another request while one is
                        // pending.
                        mProgress.setCancelable(false);

                        // 오류 보고 저장을 위한 데이터 저장
                        final HashMap<String, Object> params = new HashMap<String, Object>();
                        params.put("act", "reg_truble");
                        // An empty appid is sent if none was stored; the request is still made.
                        String appid = sharedPref.getString("appid", "");
                        String device_manufacturer = StringUtils.defaultString(Build.MANUFACTURER);
                        String device_brand = StringUtils.defaultString(Build.BRAND);
                        String device_model = StringUtils.defaultString(Build.MODEL);
                        Locale systemLocale = getResources().getConfiguration().locale;
                        // Country is the country's English display name and language is the bare
                        // code, so a Korean locale gives "South Korea" and "ko".
                        String country = systemLocale.getDisplayCountry(Locale.US);
                        String language = systemLocale.getLanguage();
                        // Each box becomes Y or N, the same values the handler reads back when it
                        // fills the form from a load reply.
                        String answer_1_1 = ((chk_normal_1.isChecked()) ? "Y" : "N");
                        String answer_1_2 = ((chk_normal_2.isChecked()) ? "Y" : "N");
                        String answer_1_3 = ((chk_normal_3.isChecked()) ? "Y" : "N");
                        String answer_1_4 = ((chk_normal_4.isChecked()) ? "Y" : "N");
                        String answer_1_5 = ((chk_normal_5.isChecked()) ? "Y" : "N");
                        String answer_1_6 = ((chk_normal_6.isChecked()) ? "Y" : "N");
                        String answer_1_7 = ((chk_normal_7.isChecked()) ? "Y" : "N");
                        String answer_1_8 = ((chk_normal_8.isChecked()) ? "Y" : "N");
                        String answer_1_desc = edit_normal_desc.getText().toString();
                        String answer_2_1 = ((chk_bluetooth_1.isChecked()) ? "Y" : "N");
                        String answer_2_2 = ((chk_bluetooth_2.isChecked()) ? "Y" : "N");
                        String answer_2_3 = ((chk_bluetooth_3.isChecked()) ? "Y" : "N");
                        String answer_2_4 = ((chk_bluetooth_4.isChecked()) ? "Y" : "N");
                        String answer_2_5 = ((chk_bluetooth_5.isChecked()) ? "Y" : "N");
                        String answer_2_6 = ((chk_bluetooth_6.isChecked()) ? "Y" : "N");
                        String answer_2_7 = ((chk_bluetooth_7.isChecked()) ? "Y" : "N");
                        String answer_2_8 = ((chk_bluetooth_8.isChecked()) ? "Y" : "N");
                        String answer_2_desc = edit_bluetooth_desc.getText().toString();

                        params.put("appid", appid);
                        params.put("device_manufacturer", device_manufacturer);
                        params.put("device_brand", device_brand);
                        params.put("device_model", device_model);
                        params.put("country", country);
                        params.put("language", language);
                        params.put("answer_1_1", answer_1_1);
                        params.put("answer_1_2", answer_1_2);
                        params.put("answer_1_3", answer_1_3);
                        params.put("answer_1_4", answer_1_4);
                        params.put("answer_1_5", answer_1_5);
                        params.put("answer_1_6", answer_1_6);
                        params.put("answer_1_7", answer_1_7);
                        params.put("answer_1_8", answer_1_8);
                        params.put("answer_1_desc", answer_1_desc);
                        params.put("answer_2_1", answer_2_1);
                        params.put("answer_2_2", answer_2_2);
                        params.put("answer_2_3", answer_2_3);
                        params.put("answer_2_4", answer_2_4);
                        params.put("answer_2_5", answer_2_5);
                        params.put("answer_2_6", answer_2_6);
                        params.put("answer_2_7", answer_2_7);
                        params.put("answer_2_8", answer_2_8);
                        params.put("answer_2_desc", answer_2_desc);

                        // 스마트폰 상세정보 추가
                        params.put("board", Build.BOARD + "");
                        // Concatenating with an empty string turns a null Build field into the
                        // text "null" instead of a null parameter.
                        params.put("bootloader", "" + Build.BOOTLOADER);
                        params.put("cpu_abi", Build.CPU_ABI + "");
                        params.put("cpu_abi2", Build.CPU_ABI2 + "");
                        params.put("device", Build.DEVICE + "");
                        params.put("display", Build.DISPLAY + "");
                        params.put("fingerprint", Build.FINGERPRINT + "");
                        params.put("hardware", Build.HARDWARE + "");
                        params.put("host", Build.HOST + "");
                        params.put("id", "" + Build.ID);
                        params.put("product", "" + Build.PRODUCT);
                        params.put("version_codename", Build.VERSION.CODENAME + "");
                        params.put("version_incremental", Build.VERSION.INCREMENTAL + "");
                        params.put("version_release", Build.VERSION.RELEASE + "");
                        params.put("version_sdk_int", "" + Build.VERSION.SDK_INT);

                        // 녹음 설정값
                        params.put("pref_audio_source", sharedPref.getInt("pref_audio_source", -1) + "");
                        // Recording settings that were never saved are sent as "-1", the default
                        // given to getInt.
                        params.put("pref_sampling_rate", sharedPref.getInt("pref_sampling_rate", -1) + "");
                        params.put("pref_audio_format", sharedPref.getInt("pref_audio_format", -1) + "");

                        AQuery aQuery = new AQuery(Activity_Truble2.this);
                        // The save posts to the same endpoint as the load in onCreate; only act
                        // and the extra fields differ.
                        aQuery.ajax("http://app-backend.example/response/truble.jsp", params, XmlPullParser.class, new AjaxCallback<XmlPullParser>() {
                            @Override
                            public void callback(String url, XmlPullParser xml, AjaxStatus status) {
                                // The parsed map goes to the handler as what 1 whatever the
                                // status, so a failed request still closes the progress dialog and
                                // shows the error dialog.
                                Map<String, String> res_map = NetworkCallBack.xmlParse_1row(xml);
                                Message msg = new Message();
                                msg.what = 1;
                                msg.obj = res_map;
                                handler.sendMessage(msg);
                            }
                        });
                    } else {
                        CommonUtil.alertDialog(ctx, true, "네트워크 비활성", "네트워크가 활성화되어 있지 않습니다.\nWifi 또는 3G(LTE)를 활성화 시킨 후 다시 시도하여 주시기 바랍니다.", "확인", null);
                    }
                }
            }
        });

        // 서버에서 가져오기 (본인이 이전에 저장한 데이터가 있을 경우 가져온후 화면에 보여줌)
        // 네트워크 연결상태 체크
        if (CommonUtil.networkAvailable(ctx)) {
            // ProgressDialog 활성화
            mProgress = ProgressDialog.show(ctx, "", CommonUtil.getRscString(ctx, R.string.setting_loading_msg));
            // Non-cancellable for the same reason as in the save path; the save button can't be
            // used until the earlier report has loaded.
            mProgress.setCancelable(false);

            // The load sends only act getData and the appid, so the server can look up this user's
            // previous answers.
            final HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("act", "getData");

            String appid = sharedPref.getString("appid", "");
            params.put("appid", appid);

            AQuery aQuery = new AQuery(this);
            aQuery.ajax("http://app-backend.example/response/truble.jsp", params, XmlPullParser.class, new AjaxCallback<XmlPullParser>() {
                @Override
                public void callback(String url, XmlPullParser xml, AjaxStatus status) {
                    // Sent to the handler as what 0 even on failure, so the progress dialog is
                    // always dismissed and the form just stays empty.
                    Map<String, String> res_map = NetworkCallBack.xmlParse_1row(xml);
                    Message msg = new Message();
                    msg.what = 0;
                    msg.obj = res_map;
                    handler.sendMessage(msg);
                }
            });
        } else {
            // Without a network, no earlier report is loaded and no progress dialog opens, but the
            // form can still be filled; saving then gives the same network alert.
            CommonUtil.alertDialog(ctx, true, "네트워크 비활성", "네트워크가 활성화되어 있지 않습니다.\nWifi 또는 3G(LTE)를 활성화 시킨 후 다시 시도하여 주시기 바랍니다.", "확인", null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        System.out.println("onResume");
        // Rechecks the language setting each time the screen comes to the front, passing the main
        // screen's class.
        CommonUtil.activity_language_change(ctx, Activity_Main_V2.class);
    }

    @Override
    protected void onPause() {
        super.onPause();
        System.out.println("onPause");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.out.println("onDestroy");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar's home button is handled; any other item returns false.
        boolean res = false;
        switch(item.getItemId()) {
            case android.R.id.home:  // toolbar 아이콘 클릭시
                // The back action is run first and the slide animation is set right after it so it
                // applies to this screen's exit.
                onBackPressed();
                overridePendingTransition(R.anim.left_enter, R.anim.right_exit);
                res = super.onOptionsItemSelected(item);
                break;
        }
        return res;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // 뒤로가기 버튼 클릭
                onBackPressed();
                // The back key plays the same exit animation as the toolbar's home button.
                overridePendingTransition(R.anim.left_enter, R.anim.right_exit);
                break;
        }
        // Returns the res field, which stays false in this class, for every key, the back key
        // included.
        return res;
    }
}
