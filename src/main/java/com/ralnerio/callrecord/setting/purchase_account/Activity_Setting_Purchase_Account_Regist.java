/*
 * Collects a new account's id, password, hint and email, checks them in a fixed order, and after a
 * confirmation dialog sends them as Seed-encoded parameters to a remote endpoint through AQuery.
 * The AQuery callback parses the XML reply into a map and passes it to the handler field as
 * message 0. The handler dismisses the progress dialog and branches on the reply's "act" and
 * "rtn_msg" entries. On success it stores the returned id in shared preferences, offers to open a
 * mail app prefilled with the entered details, then leaves the screen. list_email is built once in
 * onCreate from device accounts, and its size decides everywhere whether the email comes from the
 * free-text field or the spinner.
 */
package com.ralnerio.callrecord.setting.purchase_account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.ralnerio.callrecord.Activity_Main_V2;
import com.ralnerio.callrecord.R;
import com.ralnerio.callrecord.common.CommonUtil;
import com.ralnerio.callrecord.common.NetworkCallBack;
import com.ralnerio.callrecord.common.crypto.seed.Seed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class Activity_Setting_Purchase_Account_Regist extends ActionBarActivity implements View.OnClickListener{
	/**
	 * Holds the activity itself, so anonymous listeners and CommonUtil calls all use the same
	 * Context.
	 */
	Context ctx = this;
	/**
	 * Assigned at the start of onCreate. It is read for the theme, the language code and the
	 * appid, and written when registration succeeds.
	 */
	SharedPreferences sharedPref;
	/**
	 * Created just before the request and dismissed by the handler. It is null until the first
	 * request, which is why the handler checks it before dismissing.
	 */
	ProgressDialog mProgress;
	
	EditText edit_id = null;
	EditText edit_email = null; 
	Spinner spin_email = null;
	EditText edit_passwd1 = null; 
	EditText edit_passwd2 = null; 
	EditText edit_hint = null;
	Button btn_input_ok = null;
	
	/**
	 * Device account names that look like email addresses, without duplicates. Its size picks
	 * edit_email (0) or spin_email (otherwise) in onCreate, onClick and the handler, and a spinner
	 * position indexes into it, so it must not change after onCreate.
	 */
	List<String> list_email = null;
	
	/**
	 * Returned by onKeyDown for every key. Nothing in this class assigns it, so it stays false.
	 */
	boolean res = false;
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState){
		// Preferences are read before super.onCreate because setTheme must run before any views
		// are created. A theme value of 0 selects the dark style, and 1 or 2 select the light one.
		// A missing value defaults to 1, and any other value leaves the theme unchanged.
		sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
		if(sharedPref.getInt("pref_app_theme", 1) == 0){
			setTheme(R.style.MyTheme);
		}else if(sharedPref.getInt("pref_app_theme", 1) == 1 || 
				sharedPref.getInt("pref_app_theme", 1) == 2){
			setTheme(R.style.MyTheme_Light);
		}
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		CommonUtil.setLocale(ctx);
		setContentView(R.layout.activity_setting_purchase_account_regist);
		
		// The card background repeats the same theme branches as above, so a new theme value has
		// to be added in both places.
		LinearLayout card_layout = (LinearLayout)findViewById(R.id.card_layout);
		if(sharedPref.getInt("pref_app_theme", 1) == 0){
			card_layout.setBackgroundResource(R.drawable.style_summary_cardview_black);
		}else if(sharedPref.getInt("pref_app_theme", 1) == 1 || 
				sharedPref.getInt("pref_app_theme", 1) == 2){
			card_layout.setBackgroundResource(R.drawable.style_summary_cardview_light);
		}
		
		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// From Lollipop on, the toolbar gets a 5dp elevation and the separate bottom-line view is
		// made invisible.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			getSupportActionBar().setElevation(CommonUtil.dp2px(ctx, 5));
			findViewById(R.id.toolbar_bootom_line).setVisibility(View.INVISIBLE);
		}
		
		//영문과 숫자만 입력 가능
		InputFilter filterAlphaNum = new InputFilter() {  
	        // Runs on each insertion with the inserted chunk as source. Returning "" replaces the
	        // whole chunk with nothing and shows a toast, while null keeps it as typed. Example:
	        // pasting "ab-1" inserts none of its four characters, not just drops the "-".
	        @Override  
	        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
	        	Pattern ps = Pattern.compile("^[a-zA-Z0-9]+$");
	            if (!ps.matcher(source).matches()) {  
	            	Toast.makeText(ctx, "Alphabet and numbers only.", Toast.LENGTH_SHORT).show();
	                return "";
	            } 
	            return null;  
	        }  
	    };
		edit_id = (EditText)findViewById(R.id.edit_id);
		// The id and both password fields share the letters-and-digits filter. The hint and email
		// fields only get the IME option and accept any characters.
		edit_id.setPrivateImeOptions("defaultInputmode=english;");
		edit_id.setFilters(new InputFilter[]{filterAlphaNum});
		
		edit_passwd1 = (EditText)findViewById(R.id.edit_passwd1);
		edit_passwd1.setPrivateImeOptions("defaultInputmode=english;");
		edit_passwd1.setFilters(new InputFilter[]{filterAlphaNum});
		
		edit_passwd2 = (EditText)findViewById(R.id.edit_passwd2);
		edit_passwd2.setPrivateImeOptions("defaultInputmode=english;");
		edit_passwd2.setFilters(new InputFilter[]{filterAlphaNum});
		
		edit_hint = (EditText)findViewById(R.id.edit_hint);
		edit_hint.setPrivateImeOptions("defaultInputmode=english;");

		edit_email = (EditText)findViewById(R.id.edit_email);
		edit_email.setPrivateImeOptions("defaultInputmode=english;");
		spin_email = (Spinner)findViewById(R.id.spin_email);
		
		btn_input_ok = (Button)findViewById(R.id.btn_input_ok);
		btn_input_ok.setOnClickListener(this);
		
		//개인정보고지내용 (국내사용자인경우에만)
		if(sharedPref.getString("pref_language_code", "").equals("ko")){
			// The privacy-term row and its link appear only when the language code is "ko".
			// onClick checks the same preference before requiring the checkbox, so the two checks
			// must agree.
			RelativeLayout layout_private_term = (RelativeLayout)findViewById(R.id.layout_private_term);
			layout_private_term.setVisibility(View.VISIBLE);
			
			TextView txt_private_term = (TextView)findViewById(R.id.txt_private_term);
			// Html.fromHtml turns the anchor into a link span, and LinkMovementMethod makes that
			// span respond to taps.
			txt_private_term.setText(Html.fromHtml("<a href='http://app-service.example/private_term.htm'>개인정보 취급방침</a>"));
			txt_private_term.setMovementMethod(LinkMovementMethod.getInstance());
		}
		
		//스피너 생성
		list_email = new ArrayList<String>();
		Pattern emailPattern = Patterns.EMAIL_ADDRESS; 
		AccountManager accountManager = AccountManager.get(ctx);
		Account[] accounts = accountManager.getAccounts();
		for (Account account : accounts) { 
			if (emailPattern.matcher(account.name).matches()) {
				boolean isExist = false;
				for(int i=0;i<list_email.size();i++){
					if(list_email.get(i).equals(account.name)){
						isExist = true;
					}
				}
				if(!isExist){
					list_email.add(account.name);
				}
			} 
		}
		// With no matching account the user types the address. Otherwise the spinner offers the
		// collected addresses and the text field is hidden.
		if(list_email.size() == 0){
			edit_email.setVisibility(View.VISIBLE);
			spin_email.setVisibility(View.GONE);
		}else{
			edit_email.setVisibility(View.GONE);
			spin_email.setVisibility(View.VISIBLE);
	        // 어댑터 생성
	        ArrayAdapter<String> adapter_spinner = new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_item, list_email);
	        // 드랍다운 레이아웃 설정
	        adapter_spinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        // 어댑터 설정
	        spin_email.setAdapter(adapter_spinner);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		CommonUtil.activity_language_change(ctx,Activity_Main_V2.class);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        switch(keyCode){
        // Back runs onBackPressed and then the slide-out animation used throughout this screen.
        // The method returns res whether or not the key was back.
        case KeyEvent.KEYCODE_BACK:
        	this.onBackPressed();
        	this.overridePendingTransition(R.anim.left_enter, R.anim.right_exit);
        	break;
        }
        return res;
    }
    
	@Override
	public void onClick(View v) {
		switch(v.getId()){
	    case R.id.btn_input_ok:	
	    		// The checks run in this order: id empty, password empty, password under 6
	    		// characters, confirmation empty, mismatch, hint empty, hint equal to password,
	    		// then the typed email. Only the first failure shows a dialog, and that dialog's
	    		// button focuses the matching field. Example: password "abc12" (5 characters)
	    		// stops at msg9 before the confirmation is examined.
	    		if(StringUtils.isEmpty(edit_id.getText().toString())){
	            	CommonUtil.alertDialog(ctx, true,
							CommonUtil.getRscString(ctx, R.string.setting_purchase_account_create_email_input_dialog_title),
							CommonUtil.getRscString(ctx, R.string.setting_purchase_account_create_email_input_dialog_msg1), 
							CommonUtil.getRscString(ctx, R.string.setting_purchase_account_create_email_input_dialog_btn),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									edit_id.requestFocus();
								}
							});
	    		}else if(StringUtils.isEmpty(edit_passwd1.getText().toString())){
	            	CommonUtil.alertDialog(ctx, true,
							CommonUtil.getRscString(ctx, R.string.setting_purchase_account_create_email_input_dialog_title),
							CommonUtil.getRscString(ctx, R.string.setting_purchase_account_create_email_input_dialog_msg3), 
							CommonUtil.getRscString(ctx, R.string.setting_purchase_account_create_email_input_dialog_btn),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									edit_passwd1.requestFocus();
								}
							});
	    		}else if(edit_passwd1.getText().toString().length() < 6){
	    			CommonUtil.alertDialog(ctx, true,
							CommonUtil.getRscString(ctx, R.string.setting_purchase_account_create_email_input_dialog_title),
							CommonUtil.getRscString(ctx, R.string.setting_purchase_account_create_email_input_dialog_msg9), 
							CommonUtil.getRscString(ctx, R.string.setting_purchase_account_create_email_input_dialog_btn),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									edit_passwd1.requestFocus();
								}
							});
	    		}else if(StringUtils.isEmpty(edit_passwd2.getText().toString())){
	            	CommonUtil.alertDialog(ctx, true,
							CommonUtil.getRscString(ctx, R.string.setting_purchase_account_create_email_input_dialog_title),
							CommonUtil.getRscString(ctx, R.string.setting_purchase_account_create_email_input_dialog_msg3), 
							CommonUtil.getRscString(ctx, R.string.setting_purchase_account_create_email_input_dialog_btn),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									edit_passwd2.requestFocus();
								}
							});
	    		}else if(!edit_passwd1.getText().toString().equals(edit_passwd2.getText().toString())){
	    			CommonUtil.alertDialog(ctx, true,
							CommonUtil.getRscString(ctx, R.string.setting_purchase_account_create_email_input_dialog_title),
							CommonUtil.getRscString(ctx, R.string.setting_purchase_account_create_email_input_dialog_msg4), 
							CommonUtil.getRscString(ctx, R.string.setting_purchase_account_create_email_input_dialog_btn),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									edit_passwd1.requestFocus();
								}
							});
	    		}else if(StringUtils.isEmpty(edit_hint.getText().toString())){
	            	CommonUtil.alertDialog(ctx, true,
							CommonUtil.getRscString(ctx, R.string.setting_purchase_account_create_email_input_dialog_title),
							CommonUtil.getRscString(ctx, R.string.setting_purchase_account_create_email_input_dialog_msg10), 
							CommonUtil.getRscString(ctx, R.string.setting_purchase_account_create_email_input_dialog_btn),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									edit_hint.requestFocus();
								}
							});
	    		}else if(edit_passwd1.getText().toString().equals(edit_hint.getText().toString())){
	    			CommonUtil.alertDialog(ctx, true,
							CommonUtil.getRscString(ctx, R.string.setting_purchase_account_create_email_input_dialog_title),
							CommonUtil.getRscString(ctx, R.string.setting_purchase_account_create_email_input_dialog_msg11), 
							CommonUtil.getRscString(ctx, R.string.setting_purchase_account_create_email_input_dialog_btn),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									edit_hint.requestFocus();
								}
							});
	    		}else if(list_email.size() == 0 && (
	    				(edit_email.getText().toString().indexOf("@") == -1) || 
	    				(edit_email.getText().toString().indexOf("@") >= edit_email.getText().toString().lastIndexOf(".")))){
	    			CommonUtil.alertDialog(ctx, true,
							CommonUtil.getRscString(ctx, R.string.setting_purchase_account_create_email_input_dialog_title),
							CommonUtil.getRscString(ctx, R.string.setting_purchase_account_create_email_input_dialog_msg2), 
							CommonUtil.getRscString(ctx, R.string.setting_purchase_account_create_email_input_dialog_btn),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									edit_email.requestFocus();
								}
							});
	    		}else{
	    			//개인정보고지내용 (국내사용자인경우에만)
	    			if(sharedPref.getString("pref_language_code", "").equals("ko")){
	    				// For "ko" users the privacy checkbox must be ticked. The return ends
	    				// onClick before the confirmation dialog and any network call.
	    				final CheckBox chk_private_term = (CheckBox)findViewById(R.id.chk_private_term);
		    			if(!chk_private_term.isChecked()){
		    				CommonUtil.alertDialog(ctx, true,
									CommonUtil.getRscString(ctx, R.string.setting_purchase_account_create_email_input_dialog_title),
									"'개인정보취급방침'을 읽어보신 후, 동의를 선택하여 주십시오.", 
									CommonUtil.getRscString(ctx, R.string.setting_purchase_account_create_email_input_dialog_btn),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											chk_private_term.requestFocus();
										}
									});
		    				return;
		    			}
	    			}
	    			// Takes the typed text when no account was found, or else the spinner's
	    			// selected entry.
	    			String email = "";
	    			if(list_email.size() == 0){
		    			email = edit_email.getText().toString();
	    			}else{
	    				email = list_email.get(spin_email.getSelectedItemPosition());
	    			}
	    			// Holds the chosen address for the #s4 placeholder in the confirmation text.
	    			final String fianl_email = email;
            		
            		// The resource message carries the placeholders #s1 to #s4, which are replaced
            		// with the id, password, hint and email so the user can review them. The
            		// request is sent only from this dialog's first button, and the second button
            		// has no listener.
            		CommonUtil.alertDialog(ctx, true,
							CommonUtil.getRscString(ctx, R.string.setting_purchase_account_create_email_input_dialog_title),
							CommonUtil.getRscString(ctx, R.string.setting_purchase_account_confirm_email_input_dialog_msg)
							.replaceAll("#s1", edit_id.getText().toString())
							.replaceAll("#s2", edit_passwd1.getText().toString())
							.replaceAll("#s3", edit_hint.getText().toString())
							.replaceAll("#s4", fianl_email), 
							CommonUtil.getRscString(ctx, R.string.setting_purchase_account_confirm_email_input_dialog_btn1),
							CommonUtil.getRscString(ctx, R.string.setting_purchase_account_confirm_email_input_dialog_btn2),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Connectivity is checked first. Without it, a network dialog
									// is shown and nothing is sent.
									if(CommonUtil.networkAvailable(ctx)){       
						    			
						    			// "act" names the operation and appid comes from
						    			// preferences, with "" if it is unset. The id and password
						    			// are trimmed before Seed.encode, but the hint is not. The
						    			// email is re-read from the field or spinner, then trimmed
						    			// and lowercased, so it can differ in case from the
						    			// address shown in the dialog.
						    			Map<String,Object> params = new HashMap<String, Object>();
							        	params.put("act", "regist_account");
							        	params.put("appid", sharedPref.getString("appid", ""));
							        	params.put("id", Seed.encode(edit_id.getText().toString().trim()));
							        	params.put("passwd", Seed.encode(edit_passwd1.getText().toString().trim()));
										params.put("hint", Seed.encode(edit_hint.getText().toString()));
										if(list_email.size() == 0){
											params.put("email", Seed.encode(edit_email.getText().toString().trim().toLowerCase()));
										}else{
											params.put("email", Seed.encode(list_email.get(spin_email.getSelectedItemPosition()).trim().toLowerCase()));
										}
										
										// The progress dialog is not cancelable, so the screen
										// stays blocked until the handler dismisses it.
										mProgress = ProgressDialog.show(ctx, "", CommonUtil.getRscString(ctx, R.string.setting_loading_msg));
										mProgress.setCancelable(false);
										AQuery aQuery = new AQuery(Activity_Setting_Purchase_Account_Regist.this);
										String webURL = "http://api.app-service.example/response/response.jsp";
										
										// Given a params map, AQuery sends the values as a POST
										// form and hands the reply to the callback as an
										// XmlPullParser.
										aQuery.ajax(webURL, params, XmlPullParser.class, new AjaxCallback<XmlPullParser>(){          
							                 @Override          
							                 public void callback(String url, XmlPullParser parser, AjaxStatus status) {
							                	 	// The callback does not inspect status. Whatever
							                	 	// xmlParse_1row returns goes to the handler, which
							                	 	// treats a null map as empty.
							                	 	Map<String,String> res_map = NetworkCallBack.xmlParse_1row(parser);
							                	 	
							                	 	Message msg = new Message();
													msg.what = 0;
													msg.obj = res_map;
													handler.sendMessage(msg);
							                 }          
							            });			        	
						        	}else{		        		
						        		CommonUtil.alertDialog(ctx, true,
												CommonUtil.getRscString(ctx, R.string.init_msg_network_not_available_dialog_header),
												CommonUtil.getRscString(ctx, R.string.init_msg_network_not_available_dialog_msg1), 
												CommonUtil.getRscString(ctx, R.string.init_msg_network_not_available_dialog_btn),
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														//Nothing
													}
												});
						        	}
								}
							}, 
							null);
	    		}
	    		break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// This local shadows the field of the same name. It becomes true only if super reports the
		// home item as handled.
		boolean res = false;
		switch (item.getItemId()){
			case android.R.id.home:
				this.onBackPressed();
				this.overridePendingTransition(R.anim.left_enter, R.anim.right_exit);
				res = super.onOptionsItemSelected(item);
				break;
		}
		return res;
	}
	
    /**************************************************************************************************
     * 핸들러
     **************************************************************************************************/
    Handler handler = new Handler(){
    	@Override
		public void handleMessage(Message msg) {
	    	// The progress dialog is dismissed first for every message, including failed replies.
	    	if(mProgress != null){
	    		mProgress.dismiss();
	    	}
	        switch (msg.what) {
	        case 0:	        	
	        		Map<String,String> map_res;
	        		
	        		// A null payload becomes an empty map, so "act" is missing and the generic
	        		// msg7 failure dialog is shown.
	        		if (msg.obj == null) {
	        			map_res = new HashMap<String, String>();
	        		}else{
	        			map_res = (Map<String,String>)msg.obj;
	        		}
	        		// A reply whose act is not "regist_account" gives msg7. "same_id" gives msg6.
	        		// "ok" saves the account. Any other rtn_msg with the right act shows nothing
	        		// and leaves the form as it is.
	        		if(StringUtils.defaultString(map_res.get("act")).equals("regist_account")){
	        			if(StringUtils.defaultString(map_res.get("rtn_msg")).equals("same_id")){
	        				CommonUtil.alertDialog(ctx, true,
	        						CommonUtil.getRscString(ctx, R.string.setting_purchase_account_create_email_input_dialog_title),
	        						CommonUtil.getRscString(ctx, R.string.setting_purchase_account_create_email_input_dialog_msg6), 
	        						CommonUtil.getRscString(ctx, R.string.setting_purchase_account_create_email_input_dialog_btn),
									null);
	        			}else if(StringUtils.defaultString(map_res.get("rtn_msg")).equals("ok")){
	        				// Stores the flag "Y" and the id decoded from the reply, not the text
	        				// in edit_id. commit writes synchronously before the dialogs appear.
	        				SharedPreferences.Editor edit = sharedPref.edit();
			        		edit.putString("premium_account_set_yn", "Y");
			        		edit.putString("premium_account_id", Seed.decode(map_res.get("id")));
							edit.commit();
	        				
							// This dialog is not cancelable. Its button opens a second dialog
							// whose first button opens a prefilled mail and whose second button
							// just leaves.
							CommonUtil.alertDialog(ctx, false,
									CommonUtil.getRscString(ctx, R.string.setting_purchase_account_create_email_input_dialog_title),
									CommonUtil.getRscString(ctx, R.string.setting_purchase_account_confirm_email_input_dialog_complete_msg), 
									CommonUtil.getRscString(ctx, R.string.setting_purchase_account_create_email_input_dialog_btn),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											CommonUtil.alertDialog(ctx, false,
													CommonUtil.getRscString(ctx, R.string.setting_purchase_account_create_send_email_title),
													CommonUtil.getRscString(ctx, R.string.setting_purchase_account_create_send_email_msg),
													CommonUtil.getRscString(ctx, R.string.setting_purchase_account_create_send_email_btn1),
													CommonUtil.getRscString(ctx, R.string.setting_purchase_account_create_send_email_btn2), 
													new DialogInterface.OnClickListener() {//확인
														@Override
														public void onClick(DialogInterface dialog, int which) {
															// Recomputes the address the same way onClick did,
															// using the same list_email rule.
															String email = "";
															if(list_email.size() == 0){
																email = edit_email.getText().toString();
															}else{
																email = list_email.get(spin_email.getSelectedItemPosition());
															}
															
															//이메일
													        Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
													        emailIntent.setType("text/plain");
															emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, CommonUtil.getRscString(ctx, R.string.setting_purchase_account_create_send_email_mail_title));
															// The body placeholders #s1 to #s4 are filled the
															// same way as in the confirmation dialog.
															emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, CommonUtil.getRscString(ctx, R.string.setting_purchase_account_create_send_email_mail_body)
																	.replaceAll("#s1", edit_id.getText().toString())
																	.replaceAll("#s2", edit_passwd1.getText().toString())
																	.replaceAll("#s3", edit_hint.getText().toString())
																	.replaceAll("#s4", email));
															// Intent.setData clears the type set above, so the
															// ACTION_SENDTO intent is resolved by the mailto URI
															// alone.
															emailIntent.setData(Uri.parse("mailto:" + email));
															emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
															startActivity(emailIntent);
															
															// After the mail app is launched, this screen is
															// closed with the same slide animation as the back
															// key.
															Activity_Setting_Purchase_Account_Regist.this.onBackPressed();
															Activity_Setting_Purchase_Account_Regist.this.overridePendingTransition(R.anim.left_enter, R.anim.right_exit);
														}
													}, 
													new DialogInterface.OnClickListener() {//취소
														@Override
														public void onClick(DialogInterface dialog, int which) {
															// Declining the mail just closes the screen. The
															// account is already saved in preferences.
															Activity_Setting_Purchase_Account_Regist.this.onBackPressed();
															Activity_Setting_Purchase_Account_Regist.this.overridePendingTransition(R.anim.left_enter, R.anim.right_exit);
														}
													});
										}
									});
	        			}
	        		}else{
	        			// Shown when the reply has no "regist_account" act, including when the
	        			// parsed map was null.
	        			CommonUtil.alertDialog(ctx, true,
        						CommonUtil.getRscString(ctx, R.string.setting_purchase_account_create_email_input_dialog_title),
        						CommonUtil.getRscString(ctx, R.string.setting_purchase_account_create_email_input_dialog_msg7), 
        						CommonUtil.getRscString(ctx, R.string.setting_purchase_account_create_email_input_dialog_btn),
								null);
	        		}
	        		break;
	    	}
    	}
    };
    
}
