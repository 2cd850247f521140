/*
 * Runs the screen where a user signs in to a premium purchase account. It also offers a
 * password-hint lookup and opens the find-ID and account-restore screens. Login and password-find
 * each check their input, encode the values with Seed and send them through AQuery to the response
 * endpoint. Each AQuery callback parses one XML row into a map and posts it to the shared handler,
 * with what 0 for login and 1 for password find. The handler closes the shared progress dialog and
 * picks a dialog from the "act" and "rtn_msg" values. A successful login stores premium flags in
 * the default SharedPreferences.
 */
package com.ralnerio.callrecord.setting.purchase_account;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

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

public class Activity_Setting_Purchase_Account_Login extends ActionBarActivity implements View.OnClickListener {
	/**
	 * The activity itself, kept as a Context so the anonymous listeners and the handler can use it
	 * without qualifying this.
	 */
	Context         ctx = this;
	SharedPreferences   sharedPref;
	/**
	 * Shared by the login and password-find requests; whichever request is in flight owns it until
	 * the handler dismisses it.
	 */
	ProgressDialog  mProgress;
	EditText        edit_email = null;
	EditText        edit_passwd = null;
	Button          btn_login = null;
	Button          btn_passwd_find = null;
	Button          btn_id_passwd_find = null;
	Button          btn_restore_account = null;

	/**
	 * Returned by onKeyDown; starts false, and the local res in onOptionsItemSelected shadows it
	 * rather than setting it.
	 */
	boolean         res = false;

	@Override
    @SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		// The theme must be applied before super.onCreate and setContentView. Value 0 selects
		// MyTheme, 1 or 2 selects MyTheme_Light, and any other value keeps the theme the activity
		// already has.
		sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
		if(sharedPref.getInt("pref_app_theme", 1) == 0) {
			setTheme(R.style.MyTheme);
		}
		else if(sharedPref.getInt("pref_app_theme", 1) == 1 || sharedPref.getInt("pref_app_theme", 1) == 2) {
			setTheme(R.style.MyTheme_Light);
		}

		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);  // 화면 고정
		CommonUtil.setLocale(ctx);              // 디바이스 로케일 변경

		setContentView(R.layout.activity_setting_purchase_account_login);

		LinearLayout card_layout1   = (LinearLayout) findViewById(R.id.card_layout1);
		LinearLayout card_layout2   = (LinearLayout) findViewById(R.id.card_layout2);

		// Card backgrounds follow the same mapping as the theme: 0 uses the black card, 1 or 2 the
		// light one, and anything else keeps the layout's own background.
		if(sharedPref.getInt("pref_app_theme", 1) == 0) {
			card_layout1.setBackgroundResource(R.drawable.style_summary_cardview_black);
			card_layout2.setBackgroundResource(R.drawable.style_summary_cardview_black);
		}
		else if(sharedPref.getInt("pref_app_theme", 1) == 1 || sharedPref.getInt("pref_app_theme", 1) == 2) {
			card_layout1.setBackgroundResource(R.drawable.style_summary_cardview_light);
			card_layout2.setBackgroundResource(R.drawable.style_summary_cardview_light);
		}

		// The second card is shown only for the "ko" language code; a missing code reads as "" and
		// leaves the card as the layout defines it.
		if(sharedPref.getString("pref_language_code", "").equals("ko")) {
			card_layout2.setVisibility(View.VISIBLE);
		}

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// From Lollipop on, the toolbar's elevation casts the shadow, so the separate bottom-line
		// view is hidden to avoid drawing two edges.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			getSupportActionBar().setElevation(CommonUtil.dp2px(ctx, 5));
			findViewById(R.id.toolbar_bootom_line).setVisibility(View.INVISIBLE);
		}

		edit_email = (EditText) findViewById(R.id.edit_email);
		// Asks the keyboard to open in English input mode, since the email is typed in Latin
		// characters.
		edit_email.setPrivateImeOptions("defaultInputmode=english;");

		edit_passwd = (EditText) findViewById(R.id.edit_passwd);
		edit_passwd.setPrivateImeOptions("defaultInputmode=english;");

		btn_login = (Button) findViewById(R.id.btn_login);
		btn_login.setOnClickListener(this);

		btn_passwd_find = (Button) findViewById(R.id.btn_passwd_find);
		btn_passwd_find.setOnClickListener(this);

		btn_id_passwd_find = (Button) findViewById(R.id.btn_id_passwd_find);
		btn_id_passwd_find.setOnClickListener(this);

		btn_restore_account = (Button) findViewById(R.id.btn_restore_account);
		btn_restore_account.setOnClickListener(this);

		// Only Korean users get the privacy-policy link; LinkMovementMethod is what makes the
		// anchor produced by Html.fromHtml respond to taps.
		if(sharedPref.getString("pref_language_code", "").equals("ko")) {
			TextView txt_private_term = (TextView) findViewById(R.id.txt_private_term);
			txt_private_term.setVisibility(View.VISIBLE);
			txt_private_term.setText(Html.fromHtml("<a href='http://site.example/private_term.htm'>개인정보 취급방침</a>"));
			txt_private_term.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		CommonUtil.activity_language_change(ctx, Activity_Main_V2.class);
	}
	
	@Override 
	protected void onDestroy() { 
		super.onDestroy(); 
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back runs the normal back handling and then plays the same slide animation used when
		// opening screens; any other key returns the res field without further handling.
		case KeyEvent.KEYCODE_BACK:
			onBackPressed();
			overridePendingTransition(R.anim.left_enter, R.anim.right_exit);
			break;

		default:
			break;
		}

		return res;
	}
	
	@Override
	public void onClick(View v) {
		// Checks run in a fixed order: email, then password, then network. Each failure shows a
		// dialog and returns before any request is built, so no request goes out with an empty
		// field.
		if (v.getId() == R.id.btn_login) {
			if(StringUtils.isEmpty(edit_email.getText().toString())) {
				CommonUtil.alertDialog(ctx, true,
						CommonUtil.getRscString(ctx, R.string.setting_purchase_account_recover_dialog_title),
						CommonUtil.getRscString(ctx, R.string.setting_purchase_account_recover_dialog_msg1),
						CommonUtil.getRscString(ctx, R.string.setting_purchase_account_create_email_input_dialog_btn),
						new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {
							// The dialog's button sends focus back to the empty email field so the
							// user can type straight away.
							edit_email.requestFocus();
						}});

				return;
			}
			else if(StringUtils.isEmpty(edit_passwd.getText().toString())) {
				CommonUtil.alertDialog(ctx, true,
						CommonUtil.getRscString(ctx, R.string.setting_purchase_account_recover_dialog_title),
						CommonUtil.getRscString(ctx, R.string.setting_purchase_account_recover_dialog_msg2),
						CommonUtil.getRscString(ctx, R.string.setting_purchase_account_create_email_input_dialog_btn),
						new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {
							edit_passwd.requestFocus();
						}});

				return;
			}
			else if(CommonUtil.networkAvailable(ctx)) {
				// "act" tells the server which operation to run, and the handler later matches the
				// same value in the reply. appid falls back to "" when it was never stored.
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("act", "login_account");
				params.put("appid", sharedPref.getString("appid", ""));
				params.put("email", Seed.encode(edit_email.getText().toString().trim()));
				params.put("passwd", Seed.encode(edit_passwd.getText().toString().trim()));

				// The progress dialog cannot be cancelled, which stops the user from starting a
				// second request while one is pending; only handleMessage closes it.
				mProgress = ProgressDialog.show(ctx, "", CommonUtil.getRscString(ctx, R.string.setting_loading_msg));
				mProgress.setCancelable(false);

				AQuery aQuery = new AQuery(this);
				// The callback runs on the main thread and does not touch the UI itself. It hands
				// the parsed map to the handler tagged what 0 so every login reply takes the same
				// path.
				aQuery.ajax("http://app.site.example/response/response.jsp", params, XmlPullParser.class, new AjaxCallback<XmlPullParser>() {
					@Override
					public void callback(String url, XmlPullParser parser, AjaxStatus status) {
						Map<String, String> res_map = NetworkCallBack.xmlParse_1row(parser);

						Message msg = new Message();
						msg.what = 0;
						msg.obj = res_map;

						handler.sendMessage(msg);
					}
				});
			}
			else {
				CommonUtil.alertDialog(ctx, true,
						CommonUtil.getRscString(ctx, R.string.init_msg_network_not_available_dialog_header),
						CommonUtil.getRscString(ctx, R.string.init_msg_network_not_available_dialog_msg1),
						CommonUtil.getRscString(ctx, R.string.init_msg_network_not_available_dialog_btn),
						new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {}});

				return;
			}
		}
		else if (v.getId() == R.id.btn_passwd_find) {
			showPasswdFindDialog();
		}
		else if (v.getId() == R.id.btn_id_passwd_find) {
			// SINGLE_TOP together with CLEAR_TOP reuses an existing find screen in the task and
			// removes any activities above it, rather than stacking a new copy.
			Intent intent = new Intent(ctx, Activity_Setting_Purchase_Account_Find_IdPasswd.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			overridePendingTransition(R.anim.left_enter, R.anim.right_exit);
		}
		else if (v.getId() == R.id.btn_restore_account) {
			Intent intent = new Intent(ctx, Activity_Setting_Purchase_Account_Restore.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			overridePendingTransition(R.anim.left_enter, R.anim.right_exit);
		}
	}
	
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and may show dialogs.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Dismissed first so that every reply closes the spinner, whichever branch follows.
			if (mProgress != null) mProgress.dismiss();

			Map<String, String> map_res = null;
			// A null payload becomes an empty map. Together with defaultString, missing keys read
			// as "", so an empty reply reaches the generic failure dialog instead of throwing.
			if(msg.obj == null) map_res = new HashMap<String, String>(); else map_res = (Map) msg.obj;

			// Example: {act=login_account, rtn_msg=login_success, email=<encoded>} stores the
			// premium flags and then shows the success dialog.
			if(msg.what == 0) {     // 로그인
				if(StringUtils.defaultString(map_res.get("act")).equals("login_account")) {
					// When act matches but rtn_msg is neither of the two values checked, no dialog
					// appears; only the spinner is closed.
					if (StringUtils.defaultString(map_res.get("rtn_msg")).equals("passwd_incollect")) {
						CommonUtil.alertDialog(ctx, true,
								CommonUtil.getRscString(ctx, R.string.setting_purchase_account_recover_dialog_title),
								CommonUtil.getRscString(ctx, R.string.setting_purchase_account_recover_dialog_msg3),
								CommonUtil.getRscString(ctx, R.string.setting_purchase_account_create_email_input_dialog_btn),
								null);

						return;
					} else if (StringUtils.defaultString(map_res.get("rtn_msg")).equals("login_success")) {
						// commit writes synchronously, so the flags are stored before the success
						// dialog appears. The account id is decoded from the server's reply, not
						// taken from the input field.
						SharedPreferences.Editor editor = sharedPref.edit();
						editor.putString("premium_account_set_yn", "Y");
						editor.putString("premium_account_id", Seed.decode(map_res.get("email")));
						editor.putString("purchase_yn", "Y");
						editor.putBoolean("pref_service_onoff", true);
						editor.commit();

						// This dialog is not cancelable, so the user has to press its button, and
						// that button leaves the screen through onBackPressed.
						CommonUtil.alertDialog(ctx, false,
								CommonUtil.getRscString(ctx, R.string.setting_purchase_account_recover_dialog_title),
								CommonUtil.getRscString(ctx, R.string.setting_purchase_account_recover_dialog_msg4),
								CommonUtil.getRscString(ctx, R.string.setting_purchase_account_create_email_input_dialog_btn),
								new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {
									onBackPressed();
								}});

						return;
					}
				}
				else {
					CommonUtil.alertDialog(ctx, true,
							CommonUtil.getRscString(ctx, R.string.setting_purchase_account_recover_dialog_title),
							CommonUtil.getRscString(ctx, R.string.setting_purchase_account_create_email_input_dialog_msg7),
							CommonUtil.getRscString(ctx, R.string.setting_purchase_account_create_email_input_dialog_btn),
							null);

					return;
				}
			}
			else if(msg.what == 1) {    // 패스워드 찾기
				// Password-find replies are told apart by rtn_msg: "limit", "find_success" or
				// "id_not_found". In find_success the decoded hint replaces the "#s1" marker in
				// the message string.
				if(StringUtils.defaultString(map_res.get("act")).equals("passwd_find")) {
					if (StringUtils.defaultString(map_res.get("rtn_msg")).equals("limit")) {
						CommonUtil.alertDialog(ctx, true,
								CommonUtil.getRscString(ctx, R.string.setting_purchase_account_recover_dialog_title),
								CommonUtil.getRscString(ctx, R.string.setting_purchase_account_passwd_find_dialog_msg3),
								CommonUtil.getRscString(ctx, R.string.setting_purchase_account_create_email_input_dialog_btn),
								null);

						return;
					}
					else if (StringUtils.defaultString(map_res.get("rtn_msg")).equals("find_success")) {
						CommonUtil.alertDialog(ctx, true,
								CommonUtil.getRscString(ctx, R.string.setting_purchase_account_recover_dialog_title),
								CommonUtil.getRscString(ctx, R.string.setting_purchase_account_passwd_find_dialog_msg4).replaceAll("#s1", Seed.decode(map_res.get("hint"))),
								CommonUtil.getRscString(ctx, R.string.setting_purchase_account_create_email_input_dialog_btn),
								null);

						return;
					}
					else if (StringUtils.defaultString(map_res.get("rtn_msg")).equals("id_not_found")) {
						CommonUtil.alertDialog(ctx, true,
								CommonUtil.getRscString(ctx, R.string.setting_purchase_account_recover_dialog_title),
								CommonUtil.getRscString(ctx, R.string.setting_purchase_account_passwd_find_dialog_msg2),
								CommonUtil.getRscString(ctx, R.string.setting_purchase_account_create_email_input_dialog_btn),
								null);

						return;
					}
				}
				else {
					CommonUtil.alertDialog(ctx, true,
							CommonUtil.getRscString(ctx, R.string.setting_purchase_account_recover_dialog_title),
							CommonUtil.getRscString(ctx, R.string.setting_purchase_account_create_email_input_dialog_msg7),
							CommonUtil.getRscString(ctx, R.string.setting_purchase_account_create_email_input_dialog_btn),
							null);

					return;
				}
			}
        }
    };

	/**
	 * Builds a fresh dialog from its layout on every call; the empty-id path calls this method
	 * again, so the user gets a new dialog rather than the old one.
	 */
	public void showPasswdFindDialog() {
		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout linear = (LinearLayout) inflater.inflate(R.layout.activity_setting_purchase_account_login_passwd_find, null);

		// Before Honeycomb the custom view is forced to a white background with black text so it
		// stays readable inside the old dialog frame.
		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
			linear.setBackgroundColor(Color.WHITE);
			((TextView) linear.findViewById(R.id.txt_id)).setTextColor(Color.BLACK);
			((TextView) linear.findViewById(R.id.txt_text)).setTextColor(Color.BLACK);
		}

		final EditText edit_id = (EditText) linear.findViewById(R.id.edit_id);
		edit_id.setPrivateImeOptions("defaultInputmode=english;");

		AlertDialog dialog = new AlertDialog.Builder(ctx)
				.setTitle(CommonUtil.getRscString(ctx, R.string.setting_purchase_account_passwd_find_dialog_title))
		        .setView(linear)
		        .setPositiveButton(CommonUtil.getRscString(ctx, R.string.setting_purchase_account_passwd_find_dialog_btn1), new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
						if(StringUtils.isEmpty(edit_id.getText().toString())) {
							// The alert cannot be cancelled, and its button reopens the
							// password-find dialog so the user can enter an id.
							CommonUtil.alertDialog(ctx, false,
									CommonUtil.getRscString(ctx, R.string.setting_purchase_account_passwd_find_dialog_title),
									CommonUtil.getRscString(ctx, R.string.setting_purchase_account_passwd_find_dialog_msg1),
									CommonUtil.getRscString(ctx, R.string.setting_purchase_account_passwd_find_dialog_btn1),
									new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {
										showPasswdFindDialog();
									}});
						}
						else {
							// Uses the same endpoint as login; only "act" and the Seed-encoded,
							// trimmed "id" differ, and the reply is tagged what 1.
							HashMap<String, Object> params = new HashMap<String, Object>();
							params.put("act", "passwd_find");
							params.put("appid", sharedPref.getString("appid", ""));
							params.put("id", Seed.encode(edit_id.getText().toString().trim()));

							mProgress = ProgressDialog.show(ctx, "", CommonUtil.getRscString(ctx, R.string.setting_loading_msg));
							mProgress.setCancelable(false);

							// Qualified with the activity class because a bare this inside the
							// listener would refer to the anonymous listener.
							AQuery aQuery = new AQuery(Activity_Setting_Purchase_Account_Login.this);
							aQuery.ajax("http://app.site.example/response/response.jsp", params, XmlPullParser.class, new AjaxCallback<XmlPullParser>() {
								@Override
								public void callback(String url, XmlPullParser parser, AjaxStatus status) {
									Map<String, String> res_map = NetworkCallBack.xmlParse_1row(parser);

									Message msg = new Message();
									msg.what = 1;
									msg.obj = res_map;

									handler.sendMessage(msg);
								}
							});
						}

						// The input dialog closes in both branches; on empty input the reopened
						// dialog takes its place.
						dialog.dismiss();
				    }
				})
				.setNegativeButton(CommonUtil.getRscString(ctx, R.string.setting_purchase_account_passwd_find_dialog_btn2), null)
				.create();
		dialog.show();
	}
	
	// 옵션메뉴 아이템 선택(톨바 아이템 포함)
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the toolbar's home item is handled; it goes back with the slide animation and
		// returns the superclass result. Every other item returns false.
		boolean res = false;

		switch(item.getItemId()){
		case android.R.id.home:
			onBackPressed();
			overridePendingTransition(R.anim.left_enter, R.anim.right_exit);

			res = super.onOptionsItemSelected(item);
			break;
		}

		return res;
	}
}
