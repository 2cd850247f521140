/*
 * Lets a user recover a purchase-account ID from an email, or a password from an ID plus email, on
 * a single form screen. onClick checks the input, Seed-encodes the fields, shows a blocking
 * progress dialog and posts them with AQuery, expecting an XML reply. The AQuery callback turns
 * the reply into a one-row map and hands it to the handler as a Message, with what 0 for the ID
 * request and 1 for the password request. The handler closes the progress dialog and picks a
 * result dialog from the "act" and "rtn_msg" values. After a successful lookup, the dialog button
 * calls onBackPressed.
 */
package com.ralnerio.callrecord.setting.purchase_account;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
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
import android.widget.EditText;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.ralnerio.callrecord.Activity_Main_V2;
import com.ralnerio.callrecord.R;
import com.ralnerio.callrecord.common.CommonUtil;
import com.ralnerio.callrecord.common.NetworkCallBack;
import com.ralnerio.callrecord.common.crypto.seed.Seed;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class Activity_Setting_Purchase_Account_Find_IdPasswd extends ActionBarActivity implements View.OnClickListener{
	/**
	 * The activity itself, used as the Context for preferences, dialogs and resource strings.
	 */
	Context ctx = this;
	SharedPreferences sharedPref;
	
	EditText edit_id_email = null;
	EditText edit_pw_id = null;
	EditText edit_pw_email = null;
	Button btn_find_id = null;
	Button btn_find_passwd = null;
	
	//쓰레드 핸들러처리
	ProgressDialog mProgress;
	/**
	 * onKeyDown returns this value for every key it receives.
	 */
	boolean res = false;
	/**
	 * The Handler is created while the activity is constructed, so its messages are handled on the
	 * thread that built the activity. what selects the request type (0 is find ID, 1 is find
	 * password). obj carries the Map parsed from the server reply.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
				// mProgress is set in onClick just before the request, so it is closed here before
				// any result dialog is shown.
				if (mProgress != null) {
					mProgress.dismiss();
				}
				
				// An empty map stays in use when obj is null. Every lookup then yields null,
				// defaultString turns that into "", and the code falls through to the generic
				// error dialog.
				Map<String,String> map_res = new HashMap<String,String>();
				if(msg.obj == null){
					 
				} else {
					map_res = (Map<String,String>) msg.obj;
				}
				
				if(msg.what  == 0){
					// The "act" value in the reply has to match the request type. A reply with any
					// other act gets the generic error dialog.
					if(StringUtils.defaultString(map_res.get("act")).equals("find_id")){
						// When the server does not find the ID, a cancelable dialog is shown and
						// the user stays on the form to try again.
						if(StringUtils.defaultString(map_res.get("rtn_msg")).equals("id_not_found")){
							CommonUtil.alertDialog(ctx, true,  
				 					CommonUtil.getRscString(ctx, R.string.setting_purchase_account_login_id_find_dialog_title),
				 					CommonUtil.getRscString(ctx, R.string.setting_purchase_account_login_id_find_dialog_msg3),
				 					CommonUtil.getRscString(ctx, R.string.setting_purchase_account_login_id_find_dialog_btn),
				 					null);
						}else if(StringUtils.defaultString(map_res.get("rtn_msg")).equals("find_success")){
							// This dialog cannot be cancelled, so the user has to press its
							// button, and that button leaves the screen. The decoded ID replaces
							// the "#s1" marker in the resource message.
							CommonUtil.alertDialog(ctx, false,  
				 					CommonUtil.getRscString(ctx, R.string.setting_purchase_account_login_id_find_dialog_title),
				 					CommonUtil.getRscString(ctx, R.string.setting_purchase_account_login_id_find_dialog_msg).replaceAll("#s1", Seed.decode(map_res.get("id"))),
				 					CommonUtil.getRscString(ctx, R.string.setting_purchase_account_login_id_find_dialog_btn),
				 					new DialogInterface.OnClickListener() {
				 				
				 					@Override
				 					public void onClick(DialogInterface dialog, int which) {
				 						onBackPressed();
				 					}
				 				});
						}else{
							// Any rtn_msg other than the two known ones, including a missing one,
							// ends up here.
							CommonUtil.alertDialog(ctx, true,  
								CommonUtil.getRscString(ctx, R.string.setting_purchase_account_login_id_find_dialog_title),
								CommonUtil.getRscString(ctx, R.string.setting_purchase_account_create_email_input_dialog_msg7),
								CommonUtil.getRscString(ctx, R.string.setting_purchase_account_create_email_input_dialog_btn),
								null);
						}
					} else {
						CommonUtil.alertDialog(ctx, true,  
								CommonUtil.getRscString(ctx, R.string.setting_purchase_account_login_id_find_dialog_title),
								CommonUtil.getRscString(ctx, R.string.setting_purchase_account_create_email_input_dialog_msg7),
								CommonUtil.getRscString(ctx, R.string.setting_purchase_account_create_email_input_dialog_btn),
								null);
					}
				} else if(msg.what == 1) {
					// The password branch mirrors the ID branch. It checks for act "find_passwd"
					// and rtn_msg values "account_not_found" or "find_success".
					if(StringUtils.defaultString(map_res.get("act")).equals("find_passwd")){
						if(StringUtils.defaultString(map_res.get("rtn_msg")).equals("account_not_found")){
							CommonUtil.alertDialog(ctx, true,  
									CommonUtil.getRscString(ctx, R.string.setting_purchase_account_login_pw_find_title),
									CommonUtil.getRscString(ctx, R.string.setting_purchase_account_login_pw_find_msg4),
									CommonUtil.getRscString(ctx, R.string.setting_purchase_account_login_pw_find_btn),
									null);
						}else if(StringUtils.defaultString(map_res.get("rtn_msg")).equals("find_success")){
							// On success the decoded "passwd" value replaces "#s1" in the message,
							// and pressing the button leaves the screen, just as in the ID branch.
							CommonUtil.alertDialog(ctx, false,  
									CommonUtil.getRscString(ctx, R.string.setting_purchase_account_login_pw_find_title),
				 					CommonUtil.getRscString(ctx, R.string.setting_purchase_account_login_pw_find_msg).replaceAll("#s1", Seed.decode(map_res.get("passwd"))),
				 					CommonUtil.getRscString(ctx, R.string.setting_purchase_account_login_pw_find_btn),
				 					new DialogInterface.OnClickListener() {
				 				
				 					@Override
				 					public void onClick(DialogInterface dialog, int which) {
				 						onBackPressed();
				 					}
				 				});
						}else{
							CommonUtil.alertDialog(ctx, true,  
								CommonUtil.getRscString(ctx, R.string.setting_purchase_account_login_id_find_dialog_title),
								CommonUtil.getRscString(ctx, R.string.setting_purchase_account_create_email_input_dialog_msg7),
								CommonUtil.getRscString(ctx, R.string.setting_purchase_account_create_email_input_dialog_btn),
								null);
						}
					} else {
						// The reply's act did not match "find_passwd", so a generic error is shown
						// under the recover-dialog title.
						CommonUtil.alertDialog(ctx, true,  
								CommonUtil.getRscString(ctx, R.string.setting_purchase_account_recover_dialog_title),
								CommonUtil.getRscString(ctx, R.string.setting_purchase_account_create_email_input_dialog_msg7),
								CommonUtil.getRscString(ctx, R.string.setting_purchase_account_create_email_input_dialog_btn),
								null);
					}
				}
		};
	};
	
	/**
	 * The theme has to be set before super.onCreate so that the window and views pick it up.
	 * pref_app_theme defaults to 1. A value of 0 selects MyTheme, 1 or 2 select MyTheme_Light, and
	 * any other value leaves the theme unchanged.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		//환경설정 정보 로딩---------------------------------------
		sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx); 
		//액티비티 테마에 적용-----------------------------------
	    if(sharedPref.getInt("pref_app_theme", 1) == 0) {
    		//2.현재 테마를 적용 시켜준다.
	    	setTheme(R.style.MyTheme);
    	}else if(sharedPref.getInt("pref_app_theme", 1) == 1 || sharedPref.getInt("pref_app_theme", 1) == 2){
    		//2.현재 테마를 적용 시켜준다.
    		setTheme(R.style.MyTheme_Light);
    	}
		//---------------------------------------------
		super.onCreate(savedInstanceState);
		//다국어처리를 위해 xml전에 호출
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    CommonUtil.setLocale(ctx);
		setContentView(R.layout.activity_setting_purchase_account_find_idpasswd);
	        
		// The two card layouts follow the same pref_app_theme rule as the activity theme, so the
		// card backgrounds match it.
		LinearLayout card_layout1 = (LinearLayout) findViewById(R.id.card_layout1);
		LinearLayout card_layout2 = (LinearLayout) findViewById(R.id.card_layout2);
		//액티비티 테마에 적용-----------------------------------
	    if(sharedPref.getInt("pref_app_theme", 1) == 0) {
	    	card_layout1.setBackgroundResource(R.drawable.style_summary_cardview_black);
			card_layout2.setBackgroundResource(R.drawable.style_summary_cardview_black);
    	}else if(sharedPref.getInt("pref_app_theme", 1) == 1 || sharedPref.getInt("pref_app_theme", 1) == 2){
    		card_layout1.setBackgroundResource(R.drawable.style_summary_cardview_light);
    		card_layout2.setBackgroundResource(R.drawable.style_summary_cardview_light);
    	}
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// getSupportActionBar returns the toolbar that was just installed by setSupportActionBar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true); // back버튼 생성
		//region 버전 21이상은 elevation기능을 이용하여 shadow를 추가
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			// The 5dp elevation is converted to pixels for this call.
			getSupportActionBar().setElevation(CommonUtil.dp2px(ctx, 5));
			// On these versions the toolbar's bottom line view is hidden and the elevation draws
			// the shadow instead.
			findViewById(R.id.toolbar_bootom_line).setVisibility(View.INVISIBLE);
		}
		
		//컨트롤 정의 및 이벤트처리
		edit_id_email = (EditText)findViewById(R.id.edit_id_email);
		// The private IME option asks the keyboard to open in English input mode. A keyboard that
		// does not know this option ignores it.
		edit_id_email.setPrivateImeOptions("defaultInputmode=english;");
		edit_pw_id = (EditText)findViewById(R.id.edit_pw_id);
		edit_pw_id.setPrivateImeOptions("defaultInputmode=english;");
		edit_pw_email = (EditText)findViewById(R.id.edit_pw_email);
		edit_pw_email.setPrivateImeOptions("defaultInputmode=english;");
		btn_find_id = (Button)findViewById(R.id.btn_find_id);
		// Both buttons are handled by this activity's onClick, which tells them apart by view ID.
		btn_find_id.setOnClickListener(this);
		btn_find_passwd= (Button)findViewById(R.id.btn_find_passwd);
		btn_find_passwd.setOnClickListener(this);
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// This runs on every resume, including a return to this screen from another activity.
		CommonUtil.activity_language_change(ctx, Activity_Main_V2.class);
	}
	
	@Override
    protected void onDestroy() {
    	super.onDestroy();
	}
	
	//백버튼에 다른 back이벤트를 추가
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
			// The back key calls onBackPressed and then plays the left-enter/right-exit animation.
			// The method returns res for every key, so it never reports a key as consumed.
			switch(keyCode) {
				case KeyEvent.KEYCODE_BACK :
					onBackPressed();
					overridePendingTransition(R.anim.left_enter, R.anim.right_exit);
					break;
			}
		return res;
	}
	 
	@Override
	public void onClick(View v) {
		// Find ID: an empty email shows a prompt and puts focus back on the field. Otherwise the
		// format check, then the network check, must pass before the request is sent.
		if(v.getId() == R.id.btn_find_id) {
			// isEmpty is false for text made only of spaces, so that text passes on to the format
			// check.
			if (StringUtils.isEmpty(edit_id_email.getText().toString())) {
				CommonUtil.alertDialog(ctx, true,  
								CommonUtil.getRscString(ctx, R.string.setting_purchase_account_login_id_find_dialog_title),
								CommonUtil.getRscString(ctx, R.string.setting_purchase_account_login_id_find_dialog_msg1),
								CommonUtil.getRscString(ctx, R.string.setting_purchase_account_login_id_find_dialog_btn),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										edit_id_email.requestFocus();
									}
								});
			}else{
				if(edit_id_email.getText().toString().indexOf("@") != -1 && edit_id_email.getText().toString().indexOf("@") < edit_id_email.getText().toString().lastIndexOf(".")){
					if (CommonUtil.networkAvailable(ctx)) {
						// Both request types post to this one endpoint. The "act" parameter tells
						// them apart.
						String response_url = "http://callrecord.example/response/response.jsp";
		           
						//(1) 요청 변수 설정
						  HashMap<String, Object> params = new HashMap<String, Object>();
						  // appid comes from preferences and is "" if it was never stored. The
						  // email is trimmed and lowercased only in the value sent; the format
						  // check above used the raw text.
						  params.put("act", "find_id");
						  params.put("appid", sharedPref.getString("appid", ""));
						  params.put("email", Seed.encode(edit_id_email.getText().toString().trim().toLowerCase()));
						 
						  // The progress dialog cannot be cancelled, which blocks further taps
						  // until the handler closes it.
						  mProgress = ProgressDialog.show(ctx, "", CommonUtil.getRscString(ctx, R.string.setting_loading_msg));
					      mProgress.setCancelable(false);
				      
						  AQuery aq = new AQuery(this);
						    // The reply is handed over as an XmlPullParser. The AjaxStatus is not
						    // checked, so whatever map xmlParse_1row returns goes straight to the
						    // handler.
						    aq.ajax(response_url, params, XmlPullParser.class, new AjaxCallback<XmlPullParser>() {
						            @Override
						            public void callback(String url, XmlPullParser parser, AjaxStatus status) {
						            	Map<String,String> res_map = NetworkCallBack.xmlParse_1row(parser);    
									     
						            	//쓰레드 핸들러 호출
						 				Message msg = new Message();
						 				// what 0 sends the reply to the find-ID branch of the
						 				// handler.
						 				msg.what = 0;
						 				msg.obj = res_map;
						 				Activity_Setting_Purchase_Account_Find_IdPasswd.this.handler.sendMessage(msg);
						            }
						    });
					} else {
						// No network means no request and no progress dialog; the OK listener does
						// nothing.
						CommonUtil.alertDialog(ctx, true,
								CommonUtil.getRscString(ctx, R.string.init_msg_network_not_available_dialog_header),
								CommonUtil.getRscString(ctx, R.string.init_msg_network_not_available_dialog_msg1),
								CommonUtil.getRscString(ctx, R.string.init_msg_network_not_available_dialog_btn),
								new DialogInterface.OnClickListener() {
	                     			@Override
	                     			public void onClick(DialogInterface dialog, int which) {
	                     			
	                     			}
	                     		});
					}
				}else{
					// An email that fails the '@'/'.' rule gets its own message, and focus goes
					// back to the email field.
					CommonUtil.alertDialog(ctx, true,  
							CommonUtil.getRscString(ctx, R.string.setting_purchase_account_login_id_find_dialog_title),
							CommonUtil.getRscString(ctx, R.string.setting_purchase_account_login_id_find_dialog_msg2),
							CommonUtil.getRscString(ctx, R.string.setting_purchase_account_create_email_input_dialog_btn),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									edit_id_email.requestFocus();
								}
							});
				}
			}
		} else if(v.getId() == R.id.btn_find_passwd) {
			// Find password checks the ID first, then the email, then the email format. The first
			// check that fails shows its dialog and puts focus on the matching field.
			if (StringUtils.isEmpty(edit_pw_id.getText().toString())) {
				CommonUtil.alertDialog(ctx, true,  
								CommonUtil.getRscString(ctx, R.string.setting_purchase_account_login_pw_find_title),
								CommonUtil.getRscString(ctx, R.string.setting_purchase_account_login_pw_find_msg1),
								CommonUtil.getRscString(ctx, R.string.setting_purchase_account_login_pw_find_btn),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										edit_pw_id.requestFocus();
									}
								});
			}else if (StringUtils.isEmpty(edit_pw_email.getText().toString())) {
				CommonUtil.alertDialog(ctx, true,  
								CommonUtil.getRscString(ctx, R.string.setting_purchase_account_login_pw_find_title),
								CommonUtil.getRscString(ctx, R.string.setting_purchase_account_login_pw_find_msg2),
								CommonUtil.getRscString(ctx, R.string.setting_purchase_account_login_pw_find_btn),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										edit_pw_email.requestFocus();
									}
								});
			}else{
				// This is the same '@' before last '.' rule as the find-ID email check.
				if(edit_pw_email.getText().toString().indexOf("@") != -1 && edit_pw_email.getText().toString().indexOf("@") < edit_pw_email.getText().toString().lastIndexOf(".")){
					if (CommonUtil.networkAvailable(ctx)) {
						String response_url = "http://callrecord.example/response/response.jsp";
		           
						//(1) 요청 변수 설정
						  HashMap<String, Object> params = new HashMap<String, Object>();
						  params.put("act", "find_passwd");
						  params.put("appid", sharedPref.getString("appid", ""));
						  // The ID is trimmed but, unlike the email, keeps its letter case before
						  // it is Seed-encoded.
						  params.put("id", Seed.encode(edit_pw_id.getText().toString().trim()));
						  params.put("email", Seed.encode(edit_pw_email.getText().toString().trim().toLowerCase()));
						 
						  mProgress = ProgressDialog.show(ctx, "", CommonUtil.getRscString(ctx, R.string.setting_loading_msg));
					      mProgress.setCancelable(false);
				      
						  AQuery aq = new AQuery(this);
						    aq.ajax(response_url, params, XmlPullParser.class, new AjaxCallback<XmlPullParser>() {
						            @Override
						            public void callback(String url, XmlPullParser parser, AjaxStatus status) {
						            	Map<String,String> res_map = NetworkCallBack.xmlParse_1row(parser);    
									     
						            	//쓰레드 핸들러 호출
						 				Message msg = new Message();
						 				// what 1 sends the reply to the find-password branch of
						 				// the handler.
						 				msg.what = 1;
						 				msg.obj = res_map;
						 				Activity_Setting_Purchase_Account_Find_IdPasswd.this.handler.sendMessage(msg);
						            }
						    });
					} else {
						CommonUtil.alertDialog(ctx, true,
								CommonUtil.getRscString(ctx, R.string.init_msg_network_not_available_dialog_header),
								CommonUtil.getRscString(ctx, R.string.init_msg_network_not_available_dialog_msg1),
								CommonUtil.getRscString(ctx, R.string.init_msg_network_not_available_dialog_btn),
								new DialogInterface.OnClickListener() {
	                     			@Override
	                     			public void onClick(DialogInterface dialog, int which) {
	                     			
	                     			}
	                     		});
					}
				}else{
					// The password form's invalid-email message uses the pw_find strings instead
					// of the ID-dialog strings.
					CommonUtil.alertDialog(ctx, true,  
							CommonUtil.getRscString(ctx, R.string.setting_purchase_account_login_pw_find_title),
							CommonUtil.getRscString(ctx, R.string.setting_purchase_account_login_pw_find_msg3),
							CommonUtil.getRscString(ctx, R.string.setting_purchase_account_login_pw_find_btn),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									edit_pw_email.requestFocus();
								}
							});
				}
			}
		}
	}
	
	//액션바 아이템선택 이벤트
	@Override
	public boolean onOptionsItemSelected(MenuItem menu_item) {
		// Only the home/up item is handled. It leaves the screen with the same animation as the
		// back key and returns super's result; any other item returns false.
		boolean retval = false;
		switch (menu_item.getItemId()) {
			case android.R.id.home : //back버튼도 여기서 온다.
				onBackPressed();
				overridePendingTransition(R.anim.left_enter, R.anim.right_exit);
				retval = super.onOptionsItemSelected(menu_item);
				break;//back버튼
		}
	return retval;
	}
}
