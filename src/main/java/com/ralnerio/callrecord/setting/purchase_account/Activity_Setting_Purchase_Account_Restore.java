/*
 * Collects the details for restoring a purchased account and sends them to the app server in two
 * requests: an order id, memo, user id, password typed twice, hint, email and an optional cropped
 * verification photo. onClick validates the form and posts a same-id check; its AQuery callback
 * hands a parsed map to handler as what 0. On "chk_success" the user confirms, a background thread
 * builds the upload, and its callback posts what 1 carrying "success" or "fail". The photo goes
 * camera or album, then crop, through onActivityResult. The cropped file name is rebuilt from
 * appid, selected_image_view and activity_open_time in onActivityResult, onClick and the upload,
 * so those values must stay the same between picking and submitting.
 */
package com.ralnerio.callrecord.setting.purchase_account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.ralnerio.callrecord.Activity_Main_V2;
import com.ralnerio.callrecord.R;
import com.ralnerio.callrecord.common.CommonUtil;
import com.ralnerio.callrecord.common.NetworkCallBack;
import com.ralnerio.callrecord.common.crypto.seed.Seed;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * Both btn_ok and img_verification register this activity as their listener, so a single onClick
 * tells them apart by view id.
 */
public class Activity_Setting_Purchase_Account_Restore extends ActionBarActivity
    implements  View.OnClickListener{

    /**
     * Used as the Context for toasts, dialogs and AQuery, including from the handler and the
     * upload thread.
     */
    Context ctx = this;
    SharedPreferences sharedPref;
    Spinner spin_email;
    ImageView img_verification;
    EditText edit_order_id,edit_memo,edit_hint,edit_userid,edit_passwd1,edit_passwd2;
    /**
     * Set once in onCreate and built into every image file name, so each opening of the screen
     * writes its own camera and crop files, and a file from an earlier opening never counts as
     * this session's photo.
     */
    String activity_open_time = "";
    /**
     * Stays empty until the verification image is tapped, when it becomes "verification"; the same
     * value must be in place when the cropped file name is rebuilt for validation and upload.
     */
    String selected_image_view ="";
    /**
     * Read only when list_email is empty; otherwise the spinner supplies the address.
     */
    EditText edit_email = null;
    /**
     * Created once in onClick and again in the confirm dialog; the handler dismisses it for both
     * message kinds before showing any dialog.
     */
    ProgressDialog mProgress;
    /**
     * Device account names that look like email addresses, without duplicates; its size decides
     * whether the typed field or the spinner is validated and uploaded.
     */
    List<String> list_email = null;

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        //앱 테마 설정
        sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        // The theme is applied before super.onCreate and setContentView so the inflated views pick
        // it up; 0 selects the dark style, 1 or 2 the light one, and any other stored value keeps
        // the manifest theme.
        if( sharedPref.getInt("pref_app_theme",1) == 0 ){
            setTheme( R.style.MyTheme ); //흑색계열 테마
        }else if ( sharedPref.getInt("pref_app_theme",1) == 1
                || sharedPref.getInt("pref_app_theme",1) == 2 ){
            setTheme( R.style.MyTheme_Light ); //밝은계열 테마
        }
        super.onCreate(savedInstanceState);

        //세로 모드 고정
        setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );

        //로케일 설정
        CommonUtil.setLocale(ctx);

        // Must come before the findViewById calls below, which would otherwise return null.
        setContentView(R.layout.activity_setting_purchase_account_restore);

        LinearLayout card_layout = (LinearLayout)findViewById(R.id.card_layout);
        // The card background follows the same theme values as above, so dark and light screens
        // match; other values keep the layout's own background.
        if( sharedPref.getInt("pref_app_theme",1) == 0 ){
            card_layout.setBackgroundResource(R.drawable.style_summary_cardview_black ); //흑색계열
        }else if ( sharedPref.getInt("pref_app_theme",1) == 1
                || sharedPref.getInt("pref_app_theme",1) == 2 ){
            card_layout.setBackgroundResource(R.drawable.style_summary_cardview_light ); //밝은계열
        }

        //툴바설정
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The up arrow arrives as android.R.id.home and is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); //toolbar의 back키 눌렀을 때 동작

        //롤리팝이면 그림자 작성
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop the action bar draws its own shadow, so the separate bottom-line view
            // is hidden; on older versions that line stays visible in its place.
            getSupportActionBar().setElevation(CommonUtil.dp2px(ctx, 5) );
            findViewById(R.id.toolbar_bootom_line).setVisibility(View.INVISIBLE);
        }

        //입력값 필터(영문,숫자만)설정
        InputFilter filterAlphaNum = new InputFilter() {
            // Checks the whole inserted text: returning null keeps it unchanged, returning ""
            // drops all of it. Typing "ab1" passes, while pasting "ab-1" is rejected in full and
            // shows a toast.
            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend) {

                String result = null;
                // Anchored with ^ and $ and using +, so every character must be an ASCII letter or
                // digit.
                Pattern ps = Pattern.compile("^[a-zA-Z0-9]+$");
                if (!ps.matcher(source).matches()) {
                    Toast.makeText(ctx, CommonUtil.getRscString(ctx,R.string.setting_restore_account_validation_input_alphabet_number), Toast.LENGTH_SHORT ).show();
                    result = "";
                }
                return result;
            }
        };

        img_verification =(ImageView) findViewById(R.id.img_verification);
        img_verification.setOnClickListener(this);
        edit_order_id =(EditText) findViewById(R.id.edit_order_id);
        edit_memo =(EditText) findViewById(R.id.edit_memo);
        edit_userid =(EditText) findViewById(R.id.edit_userid);
        // This only hints the keyboard toward English; the character filter set next is what
        // actually restricts the input.
        edit_userid.setPrivateImeOptions("defaultInputmode=english;"); //키보드를 강제로 영문으로 설정
        // The same filter goes on the user id and both password fields; the hint and email fields
        // get the keyboard hint but no filter.
        edit_userid.setFilters(new InputFilter[]{filterAlphaNum}); //입력값 필터적용
        edit_passwd1 =(EditText) findViewById(R.id.edit_passwd1);
        edit_passwd1.setPrivateImeOptions("defaultInputmode=english;"); //키보드를 강제로 영문으로 설정
        edit_passwd1.setFilters(new InputFilter[]{filterAlphaNum}); //입력값 필터적용
        edit_passwd2 =(EditText) findViewById(R.id.edit_passwd2);
        edit_passwd2.setPrivateImeOptions("defaultInputmode=english;"); //키보드를 강제로 영문으로 설정
        edit_passwd2.setFilters(new InputFilter[]{filterAlphaNum}); //입력값 필터적용
        edit_hint =(EditText) findViewById(R.id.edit_hint);
        edit_hint.setPrivateImeOptions("defaultInputmode=english;"); //키보드를 강제로 영문으로 설정
        spin_email =(Spinner) findViewById(R.id.spin_email);
        edit_email = (EditText) findViewById(R.id.edit_email);
        edit_email.setPrivateImeOptions("defaultInputmode=english;"); //키보드를 강제로 영문으로 설정
        Button btn_ok = (Button) findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(this);

        //유저 이메일 주소 리스트에 붙이기
        list_email = new ArrayList<String>();
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        // Every account visible to AccountManager is checked; only names that match
        // Patterns.EMAIL_ADDRESS are kept.
        Account[] accounts = AccountManager.get(ctx).getAccounts();
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                boolean isExist = false;
                // A linear scan removes duplicates, so an address registered under two account
                // types appears in the spinner only once.
                for( int i=0; i<list_email.size(); i++){
                    if( list_email.get(i).equals(account.name) ){ isExist = true; }
                }
                if( ! isExist ){list_email.add(account.name);}
            }
        }

        // When no address was found, the user types one; otherwise the spinner shows list_email,
        // and its selected position later indexes back into that same list.
        if( list_email.size() == 0 ){
            edit_email.setVisibility(View.VISIBLE);
            spin_email.setVisibility(View.GONE);
        }else{
            edit_email.setVisibility(View.GONE);
            spin_email.setVisibility(View.VISIBLE);
            //스피너에 있는 값을 list_email의 리스트 값들로 설정
            ArrayAdapter<String> adapter_spinner = new ArrayAdapter<String>(ctx,android.R.layout.simple_spinner_item, list_email);
            adapter_spinner.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
            spin_email.setAdapter(adapter_spinner);
        }

        //화면이 열린 날짜와 시간을 YYYYMMDDhhmiss + 밀리초 타입으로 설정
        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH counts from zero, so March (2) is written as 3; each component except the
        // year passes through CommonUtil.addZero with "0" and 2.
        activity_open_time = String.format("%s%s%s%s%s%s%s",
                calendar.get(Calendar.YEAR) + "",
                CommonUtil.addZero( ( calendar.get(Calendar.MONTH)+1 ) + "", "0", 2),
                CommonUtil.addZero( calendar.get(Calendar.DATE) + "", "0", 2),
                CommonUtil.addZero( calendar.get(Calendar.HOUR_OF_DAY) + "", "0", 2),
                CommonUtil.addZero( calendar.get(Calendar.MINUTE) + "", "0", 2),
                CommonUtil.addZero( calendar.get(Calendar.SECOND) + "", "0", 2),
                CommonUtil.addZero( calendar.get(Calendar.MILLISECOND) + "", "0", 2) );
    }

    @Override
    protected void onResume() {
        // Runs on every return to the screen, so a language changed elsewhere is picked up through
        // CommonUtil.activity_language_change.
        super.onResume();
        //화면이 resume 되었을 때 언어정보를 갱신해준다.
        CommonUtil.activity_language_change(ctx, Activity_Main_V2.class );
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * onKeyDown returns this field, which nothing in this class assigns, so it stays false.
     */
    boolean res = false;
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Only the back key is handled: it goes back and then applies the slide animation; other
        // keys go straight to the return.
        switch (keyCode) {

            case KeyEvent.KEYCODE_BACK: //백키가 눌렸을 때 발생하는 이벤트
                //이전 화면으로 돌아가면서 화면 전환 애니메이션을 적용한다.
                onBackPressed();
                // Called after onBackPressed so the left-enter and right-exit animation replaces
                // the default transition.
                overridePendingTransition( R.anim.left_enter, R.anim.right_exit);
                break;
        }
        return res;
    }

    /**
     * Created with the activity, so it runs on the main thread; both network callbacks and the
     * upload thread post here, and all dialogs are shown from this point. what 0 carries the
     * same-id check map, what 1 the upload result string.
     */
    Handler handler = new Handler(){
        public void handleMessage (android.os.Message msg) {
            if( msg.what == 0 ){//동일 계정 확인 요청에 대한 서버 응답

                // An empty map stands in for a null result; with no "act" key it falls through to
                // the network error dialog.
                Map<String, String> map_res = new HashMap<String, String>();
                if( msg.obj == null ){
                }else{
                    map_res = (Map<String, String>) msg.obj;
                }
                System.out.println( map_res.toString() );

                //Progress바 닫기
                if(mProgress != null ) mProgress.dismiss();

                // The server echoes the request's act value; any other value, including a missing
                // one, is treated as no response.
                if( StringUtils.defaultString( map_res.get("act") ).equals("restore_account_chk_same_id") ){
                    // "chk_success" leads to a confirmation whose positive button starts the
                    // upload; "same_id_found" only shows a notice. Any other rtn_msg just
                    // dismisses the progress dialog and shows nothing.
                    if( StringUtils.defaultString( map_res.get("rtn_msg") ).equals("chk_success") ){
                        CommonUtil.alertDialog(ctx, true,
                                CommonUtil.getRscString(ctx, R.string.setting_restore_account_validation_same_id_fount_title),
                                CommonUtil.getRscString(ctx, R.string.setting_restore_account_confirm_dialog_msg),
                                CommonUtil.getRscString(ctx, R.string.setting_restore_account_confirm_dialog_btn_submit),
                                CommonUtil.getRscString(ctx, R.string.setting_restore_account_confirm_dialog_btn_cancel),
                                new DialogInterface.OnClickListener() {   public void onClick(DialogInterface dialog, int which) {

                                    //Progress바 열기
                                    mProgress = new ProgressDialog(ctx);
                                    mProgress.setMessage(CommonUtil.getRscString(ctx, R.string.setting_loading_msg) );
                                    mProgress.show();

                                    // The file check, Seed encoding and request setup run off the
                                    // main thread; the callback reports back through handler.
                                    Thread mThread = new Thread(new Runnable() { public void run() {

                                        try {

                                            AQuery aQuery = new AQuery(ctx);

                                            // This matches the crop target name set in
                                            // onActivityResult, so only the photo cropped during
                                            // this opening of the screen is found.
                                            String file_name = CommonUtil.getDefaultPath() + File.separator
                                                    + sharedPref.getString("appid", "") + "_" + selected_image_view + "_croped_" + activity_open_time + ".jpg";
                                            File file_img = new File(file_name);

                                            HashMap<String, Object> params = new HashMap<String, Object>();
                                            // The image is attached only if the crop file exists;
                                            // without it, onClick has already required an order
                                            // id.
                                            if (file_img.exists()) params.put("파일이름", file_img );
                                            params.put("act", "restore_account_submit");
                                            params.put("appid", sharedPref.getString("appid", ""));
                                            params.put("order_id", edit_order_id.getText().toString());
                                            params.put("memo", edit_memo.getText().toString());
                                            // The user id, password, hint and email are trimmed
                                            // and passed through Seed.encode, while order id and
                                            // memo are sent as typed. Only edit_passwd1 is sent,
                                            // since onClick has already required edit_passwd2 to
                                            // match it.
                                            params.put("userid", Seed.encode(edit_userid.getText().toString().trim()));
                                            params.put("passwd", Seed.encode(edit_passwd1.getText().toString().trim()));
                                            params.put("hint", Seed.encode(edit_hint.getText().toString().trim()));
                                            // The same condition as in onClick picks the source:
                                            // the typed field when no account address exists,
                                            // otherwise the spinner's selected entry. Both are
                                            // lowercased before encoding.
                                            if (list_email.size() == 0) {
                                                params.put("email", Seed.encode(edit_email.getText().toString().trim().toLowerCase()));
                                            } else {
                                                params.put("email", Seed.encode(list_email.get(spin_email.getSelectedItemPosition()).trim().toLowerCase()));
                                            }
                                            if (file_img.exists()) params.put("img_verification", file_img);

                                            // Sends the country's English display name (through
                                            // Locale.US) along with the raw country and language
                                            // codes of the current configuration.
                                            Locale systemLocale = ctx.getResources().getConfiguration().locale;
                                            String strDisplayCountry = systemLocale.getDisplayCountry(Locale.US);
                                            String strCountry = systemLocale.getCountry();
                                            String strLanguage = systemLocale.getLanguage();

                                            params.put("app_version_code", CommonUtil.getVersionCode(ctx) + "");
                                            params.put("display_country", strDisplayCountry);
                                            params.put("country", strCountry);
                                            params.put("language", strLanguage);

                                            // Only a trimmed response of exactly "upload_success"
                                            // counts as success; a null response becomes ""
                                            // through defaultString and is reported as fail.
                                            aQuery.ajax("http://app-server.example/response/file_upload.jsp", params, String.class, new AjaxCallback<String>() {
                                                public void callback(String url, String response, AjaxStatus status) {
                                                    Message msg = new Message();
                                                    msg.what = 1;
                                                    if (StringUtils.defaultString(response).trim().equals("upload_success")) {
                                                        msg.obj = "success";
                                                    } else {
                                                        msg.obj = "fail";
                                                    }
                                                    handler.sendMessage(msg);
                                                }
                                            });
                                        } catch (Exception e) {
                                            // Any exception while building the request is reported
                                            // as "fail" through the same what 1 path, so the
                                            // progress dialog is still dismissed.
                                            e.printStackTrace();
                                            Message msg = new Message();
                                            msg.what = 1;
                                            msg.obj = "fail";
                                            handler.sendMessage(msg);
                                        }
                                    }
                                    });
                                    mThread.start();

                                }},
                                null);
                    }else if( StringUtils.defaultString( map_res.get("rtn_msg") ).equals("same_id_found") ){
                        // A matching id already exists, so no upload is started; the dialog has
                        // only an OK button.
                        CommonUtil.alertDialog(ctx, true,
                                CommonUtil.getRscString(ctx, R.string.setting_restore_account_validation_same_id_fount_title),
                                CommonUtil.getRscString(ctx, R.string.setting_restore_account_validation_same_id_fount_msg),
                                CommonUtil.getRscString(ctx, R.string.setting_restore_account_validation_same_id_fount_btn_ok),
                                null );
                    }
                }else{
                    // Not cancelable, so the user must tap the button; the button only closes the
                    // dialog and leaves the form as it was.
                    AlertDialog.Builder adb = new AlertDialog.Builder(ctx);
                    adb.setPositiveButton(CommonUtil.getRscString(ctx, R.string.init_msg_network_not_response_dialog_btn),
                            new DialogInterface.OnClickListener() {    public void onClick(DialogInterface dialog, int which) {} });
                    adb.setCancelable(false);
                    adb.setTitle(CommonUtil.getRscString(ctx, R.string.init_msg_network_not_response_dialog_header ));
                    adb.setMessage(CommonUtil.getRscString(ctx, R.string.init_msg_network_not_response_dialog_msg));
                    adb.show();
                }

            }else if( msg.what == 1 ){//계정 복구 요청(파일 업로드) 결과

                // Defaults to "", so a null result shows the failure dialog.
                String msg_res = "";
                if( msg.obj == null ){
                }else{
                    msg_res = (String) msg.obj;
                }

                //Progress바 닫기
                if(mProgress != null ) mProgress.dismiss();

                if( msg_res.equals("success") ){
                    // On success, the dialog's button leaves the screen through onBackPressed.
                    CommonUtil.alertDialog(ctx, false,
                            CommonUtil.getRscString(ctx, R.string.setting_restore_account_validation_same_id_fount_title),
                            CommonUtil.getRscString(ctx, R.string.setting_restore_account_complete_msg),
                            CommonUtil.getRscString(ctx, R.string.setting_restore_account_validation_same_id_fount_btn_ok),
                            new DialogInterface.OnClickListener() {   public void onClick(DialogInterface dialog, int which) {

                                //이전 화면으로 돌아가기
                                onBackPressed();
                            }});

                }else{
                    // Same error dialog as for the same-id check, so a failed upload leaves the
                    // form filled in for another try.
                    AlertDialog.Builder adb = new AlertDialog.Builder(ctx);
                    adb.setPositiveButton(CommonUtil.getRscString(ctx, R.string.init_msg_network_not_response_dialog_btn),
                            new DialogInterface.OnClickListener() {    public void onClick(DialogInterface dialog, int which) {} });
                    adb.setCancelable(false);
                    adb.setTitle(CommonUtil.getRscString(ctx, R.string.init_msg_network_not_response_dialog_header ));
                    adb.setMessage(CommonUtil.getRscString(ctx, R.string.init_msg_network_not_response_dialog_msg));
                    adb.show();
                }
            }
        }
    };

    /**
     * 확인 버튼과 인증 이미지를 클릭했을 때 반응하는 함수
     */
    @Override
    public void onClick(View v) {
        // Checks run in order and stop at the first failure, which focuses the field and shows a
        // toast: user id, both passwords present, passwords equal, at least six characters,
        // password differs from hint, hint present, then email. For example, "abc12" typed twice
        // fails the six-character rule.
        if ( v.getId() == R.id.btn_ok ){
                if( StringUtils.isEmpty( edit_userid.getText().toString().trim() ) ){
                edit_userid.requestFocus();
                Toast.makeText(ctx, CommonUtil.getRscString(ctx,R.string.setting_restore_account_validation_no_userid), Toast.LENGTH_SHORT ).show();
            }else if(  StringUtils.isEmpty( edit_passwd1.getText().toString().trim() ) ||  StringUtils.isEmpty(  edit_passwd2.getText().toString().trim() )  ){
                edit_passwd1.requestFocus();
                Toast.makeText(ctx, CommonUtil.getRscString(ctx,R.string.setting_restore_account_validation_no_passwd), Toast.LENGTH_SHORT ).show();
            }else if( ! edit_passwd1.getText().toString().trim().equals(edit_passwd2.getText().toString().trim() ) ){
                edit_passwd1.requestFocus();
                Toast.makeText(ctx, CommonUtil.getRscString(ctx,R.string.setting_restore_account_validation_incorrect_passwd), Toast.LENGTH_SHORT ).show();
            }else if( edit_passwd1.getText().toString().trim().length() < 6 ){
                edit_passwd1.requestFocus();
                Toast.makeText(ctx, CommonUtil.getRscString(ctx,R.string.setting_restore_account_validation_6digit_passwd), Toast.LENGTH_SHORT ).show();
            }else if( edit_passwd1.getText().toString().equals(edit_hint.getText().toString()) ){
                edit_hint.requestFocus();
                Toast.makeText(ctx, CommonUtil.getRscString(ctx,R.string.setting_restore_account_validation_passwd_hint_equal), Toast.LENGTH_SHORT ).show();
            }else if( StringUtils.isEmpty( edit_hint.getText().toString().trim() ) ){
                edit_hint.requestFocus();
                Toast.makeText(ctx, CommonUtil.getRscString(ctx,R.string.setting_restore_account_validation_no_hint), Toast.LENGTH_SHORT ).show();
            }else if( list_email.size() == 0
                    && ( edit_email.getText().toString().indexOf("@") == -1
                    || edit_email.getText().toString().indexOf("@") >= edit_email.getText().toString().lastIndexOf(".") ) ){
                edit_email.requestFocus();
                Toast.makeText(ctx, CommonUtil.getRscString(ctx,R.string.setting_restore_account_validation_incollect_email), Toast.LENGTH_SHORT ).show();
            }else{
                //인증 사진도 없고 주문번호도 없을 경우, 다음 문장을 실행하지 않고 현재 화면에 머문다.
                String file_name = CommonUtil.getDefaultPath() + File.separator
                        + sharedPref.getString("appid", "") + "_" +selected_image_view+ "_croped_" +activity_open_time+ ".jpg";
                File file_img = new File( file_name );
                // At least one proof of purchase is needed, either an order id or the cropped
                // verification photo.
                if( StringUtils.isEmpty( edit_order_id.getText().toString().trim() ) && ! file_img.exists() ){
                    edit_order_id.requestFocus();
                    Toast.makeText(ctx, CommonUtil.getRscString(ctx,R.string.setting_restore_account_validation_no_orderid), Toast.LENGTH_SHORT ).show();
                }else{
                    //Progress바 열기
                    mProgress = new ProgressDialog(ctx);
                    mProgress.setMessage( CommonUtil.getRscString(ctx,R.string.setting_loading_msg) );
                    mProgress.show();
    //            동일한 계정이 이미 있는지 서버에 확인한다. 결과는 handleMessage() 에서 처리한다.
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("act", "restore_account_chk_same_id");
                    params.put("userid", Seed.encode( edit_userid.getText().toString().trim() ) );

                    AQuery aQuery = new AQuery(ctx);
                    aQuery.ajax( "http://app-server.example/response/response.jsp" , params,
                            XmlPullParser.class,
                            new AjaxCallback<XmlPullParser>() {
                                public void callback(String url, XmlPullParser parser, AjaxStatus status) {
                                    // The XML reply is reduced to a single-row map by
                                    // NetworkCallBack.xmlParse_1row and handed to handler as what
                                    // 0.
                                    Map<String, String> res_map = NetworkCallBack.xmlParse_1row(parser);
                                    Message msg = new Message();  msg.what = 0; msg.obj = res_map;  handler.sendMessage(msg);
                                }
                            });
                }
            }
        }else if ( v.getId() == R.id.img_verification ){
            // Set before the camera or album opens, so every file name built later in this flow
            // includes it.
            selected_image_view = "verification";
            // -1 leaves both choices unselected when the dialog opens.
            int selectedValue = -1;
            String[] arrMenu = {
                    CommonUtil.getRscString(ctx, R.string.setting_restore_account_photo_dialog_list_1),
                    CommonUtil.getRscString(ctx, R.string.setting_restore_account_photo_dialog_list_2) };
            AlertDialog dialog = new AlertDialog.Builder(ctx)
                    .setTitle( CommonUtil.getRscString(ctx, R.string.setting_restore_account_photo_dialog_save) )
                    .setSingleChoiceItems(arrMenu, selectedValue,
                            new android.content.DialogInterface.OnClickListener() {    public void onClick(DialogInterface dialog, int which) {
                                // Item 0 opens the camera and item 1 the album; the dialog closes
                                // after either choice.
                                if (which == 0) {
                                    doTakePhotoAction();
                                } else if (which == 1) {
                                    doTakeAlbumAction();
                                }
                                dialog.dismiss();
                            }}
                    )
                    .setNegativeButton( CommonUtil.getRscString(ctx, R.string.setting_restore_account_photo_dialog_cancel), null)
                    .create();
            dialog.show();
        }
    }

    /**
     * 사진을 찍었을 경우와, 앨범에서 선택을 했을 경우와, 크롭을 마친 경우에 호출된다.
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult(requestCode, resultCode, data);
        // The camera has already written to uri_camera (set in doTakePhotoAction), so that file
        // becomes the crop source and the "_croped_" file its target.
        if (requestCode == REQUEST_CODE_PICK_FROM_CAMERA) {

            if (resultCode == Activity.RESULT_OK) {
                String file_name = CommonUtil.getDefaultPath() + File.separator
                        + sharedPref.getString("appid", "") + "_" +selected_image_view+ "_croped_" +activity_open_time+ ".jpg";
                uri_crop = Uri.fromFile( new File(file_name) );
                doTakeCropAction(uri_camera, uri_crop);
            } else {
                Toast.makeText(getApplicationContext(), CommonUtil.getRscString(ctx,R.string.setting_restore_account_validation_photo_cencel), Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == REQUEST_CODE_PICK_FROM_ALBUM) {
            // A result other than RESULT_OK, such as backing out without picking, leaves any
            // earlier photo in place.
            if (resultCode != Activity.RESULT_OK) { //사용자가 이미지를 지정하지 않고 빽 버튼을 눌러버려서 이미지가 없는 경우!
                Toast.makeText(getApplicationContext(), CommonUtil.getRscString(ctx,R.string.setting_restore_account_validation_photo_cencel), Toast.LENGTH_LONG).show();
            }else {

                String file_name = CommonUtil.getDefaultPath() + File.separator
                        + sharedPref.getString("appid", "") + "_" +selected_image_view+ "_croped_" +activity_open_time+ ".jpg";
                uri_crop = Uri.fromFile( new File(file_name) );
                // For the album, the crop source is the content URI of the picked image rather
                // than a file of this app.
                uri_camera = data.getData();
                doTakeCropAction(uri_camera, uri_crop);
            }
        } else if (requestCode == REQUEST_CODE_CROP_FROM_CAMERA) {
            // With return-data false the crop is read from uri_crop on disk; the extras are
            // checked only as a sign of a result. A null data intent shows the image-size toast
            // instead.
            if (resultCode != Activity.RESULT_OK) {
                Toast.makeText(getApplicationContext(), CommonUtil.getRscString(ctx,R.string.setting_restore_account_validation_photo_cencel), Toast.LENGTH_LONG).show();
            } else {
                if (data != null) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        Bitmap photo = BitmapFactory.decodeFile(uri_crop.getPath());
                        img_verification.setImageBitmap( photo );
                    }
                } else {
                    Toast.makeText(getApplicationContext(), CommonUtil.getRscString(ctx,R.string.setting_restore_account_validation_photo_fail_image_size), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    //사진 촬영하기 위한 변수 설정
    private static final int REQUEST_CODE_PICK_FROM_CAMERA = 0;
    private static final int REQUEST_CODE_PICK_FROM_ALBUM = 1;
    private static final int REQUEST_CODE_CROP_FROM_CAMERA = 2;
    /**
     * The crop source: the camera output file, or the URI returned by the album picker.
     */
    private Uri uri_camera;
    /**
     * The crop destination, which is also decoded for the preview; its name is the one validation
     * and upload look for.
     */
    private Uri uri_crop;

    /**
     * 카메라에서 사진 촬영
     */
    private void doTakePhotoAction(){
        // The camera writes to a "_camera_" name, separate from the "_croped_" name that counts as
        // the verification photo.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        String file_name = CommonUtil.getDefaultPath() + File.separator
                + sharedPref.getString("appid", "") + "_"+selected_image_view+"_camera_" +activity_open_time+ ".jpg";
        uri_camera = Uri.fromFile( new File(file_name) );
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri_camera);
        startActivityForResult( intent , REQUEST_CODE_PICK_FROM_CAMERA );
    }

    /**
     * 앨범에서 이미지 가져오기
     */
    private void doTakeAlbumAction(){
        Intent intent = new Intent(Intent.ACTION_PICK);
        // Sets the image directory MIME type so ACTION_PICK offers images.
        intent.setType("vnd.android.cursor.dir/image");
        startActivityForResult(intent, REQUEST_CODE_PICK_FROM_ALBUM);
    }

    /**
     * 이미지 크롭
     */
    private void doTakeCropAction(Uri src_uri, Uri target_uri) {
        // The crop action is not guaranteed on every device, so the list of matching activities is
        // checked first; if it is empty, a toast appears and no cropped file is made, leaving the
        // order id as the only way to pass validation.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(src_uri, "image/*");
        List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);

        if (list.size() == 0) {
            Toast.makeText(ctx, CommonUtil.getRscString(ctx,R.string.setting_restore_account_validation_photo_not_available), Toast.LENGTH_LONG).show();
        } else {
            // These extras are read by the crop activity: no face detection, scaling on, the
            // result saved to target_uri as JPEG instead of returned in the intent.
            intent.putExtra("noFaceDetection", true);
            intent.putExtra("scale", true);
            intent.putExtra("return-data", false);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, target_uri);

            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString()); //저장 지정 file type 만들기

            startActivityForResult(intent, REQUEST_CODE_CROP_FROM_CAMERA);
        }
    }

    /**
     * Default Action bar item Menu 선택했을 때 반응을 위한 함수
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home button is handled; any other item returns false.
        boolean res = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                //이전 화면으로 돌아가기
                onBackPressed();
                //화면 전환 애니메이션 적용
                overridePendingTransition(R.anim.left_enter, R.anim.right_exit);
                // The result of super is returned after going back and applying the slide
                // animation.
                res = super.onOptionsItemSelected(item);
                break;
        }
        return res;
    }
}
