/*
 * Shows a cloud console screen with two panels, chosen by whether the default shared preferences
 * hold a non-empty "acrcloud_login_account". Login starts the credential's account chooser.
 * onActivityResult then sends the chosen name, encoded with Seed.encode, to a server through an
 * asynchronous AQuery request. On a "login_ok" reply it stores the account, "subscription_status"
 * and "remain_delete_period_second", then refreshes the panels. Logout blanks the same three keys.
 * The history and setting buttons open their screens only while an account is stored, and onResume
 * re-reads the preferences so the panels match them after any return.
 */
package com.ralnerio.callrecord.setting.cloud.acrcloud;

import android.accounts.AccountManager;
import android.app.Activity;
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.ralnerio.callrecord.R;
import com.ralnerio.callrecord.common.CommonUtil;
import com.ralnerio.callrecord.common.NetworkCallBack;
import com.ralnerio.callrecord.common.crypto.seed.Seed;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class Activity_Setting_Cloud_ACRCloud_Consol extends ActionBarActivity implements View.OnClickListener {
	Context ctx = this;

	/**
	 * Default preferences; the three login keys written in this class are the only state the
	 * panels are built from.
	 */
	SharedPreferences sharedPref;

	LinearLayout layout_login, layout_login_complete;
	Button btn_login, btn_logout, btn_confirm_account;
	TextView txt_account;

	/**
	 * Non-cancelable spinner shown for the login request and cancelled at the start of its
	 * callback, whatever the reply.
	 */
	ProgressDialog mProgress;
	GoogleAccountCredential credential;
	/**
	 * Request code passed with the chooser intent and matched again in onActivityResult.
	 */
	final int REQUEST_ACCOUNT_PICKER = 1;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);

		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_setting_cloud_acrcloud_consol);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// From Lollipop on, the action bar gets a 5 dp elevation shadow, so the separate
		// bottom-line view is hidden; older versions keep the line.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getSupportActionBar().setElevation(CommonUtil.dp2px(ctx, 5));
			findViewById(R.id.toolbar_bootom_line).setVisibility(View.INVISIBLE);
		}
		
		layout_login = (LinearLayout) findViewById(R.id.layout_login);
		btn_login = (Button) findViewById(R.id.btn_login);
		btn_login.setOnClickListener(this);
		
		layout_login_complete = (LinearLayout) findViewById(R.id.layout_login_complete);
		txt_account = (TextView) findViewById(R.id.txt_account);
		btn_logout = (Button) findViewById(R.id.btn_logout);
		btn_logout.setOnClickListener(this);
		
		btn_confirm_account = (Button) findViewById(R.id.btn_confirm_account);
		btn_confirm_account.setOnClickListener(this);
		
		Button btn_consol_history = (Button) findViewById(R.id.btn_consol_history);
		btn_consol_history.setOnClickListener(this);
		
		Button btn_consol_setting = (Button) findViewById(R.id.btn_consol_setting);
		btn_consol_setting.setOnClickListener(this);

		mProgress = new ProgressDialog(ctx);
		mProgress.setMessage(CommonUtil.getRscString(ctx, R.string.setting_loading_msg));
		mProgress.setCancelable(false);
		
		// Credential scoped to read/write storage access; only its account chooser and its
		// selected account name are used here.
		credential = GoogleAccountCredential.usingOAuth2(this, Arrays.asList("https://www.googleapis.com/auth/devstorage.read_write"));
	}

	/**
	 * Runs after onCreate and after every return, including from the account chooser, so the
	 * panels always follow the stored login keys.
	 */
	protected void onResume() {
		super.onResume();
		changeLoginLayout();
	}
	
	private void changeLoginLayout() {
		// A missing key yields the default "", so a user who never logged in and one who logged
		// out (blank value) both see the login panel.
		if(StringUtils.isEmpty(sharedPref.getString("acrcloud_login_account", ""))) {
			layout_login.setVisibility(LinearLayout.VISIBLE);
			layout_login_complete.setVisibility(LinearLayout.GONE);
		} else {
			
			// 로그인 완료 화면 표시
			layout_login.setVisibility(LinearLayout.GONE);
			layout_login_complete.setVisibility(LinearLayout.VISIBLE);
			txt_account.setText(sharedPref.getString("acrcloud_login_account", ""));
			
			// 구독 해지 확인 후 
			if(sharedPref.getString("subscription_status", "").equals("subscription_cancel")) {
				CommonUtil.alertDialog(ctx, true,
						"알림", "회원님의 요청에 의해 ACR Cloud의 구독이 취소되었으며, 더이상 요금이 청구되지 않습니다.\n" +
								"남은 구독기간(2015년 01월 23일)까지는 제공되는 기능을 정상적으로 이용하실 수 있으며, 구독기간이 만료되면 회원님의 가입상태는 [탈퇴 대기중]으로 변경되며, 3일간의 대기기간을 거친 후 계정과 저장된 모든 통화내역이 삭제됩니다.\n" +
								"**3일간 제공되는 [탈퇴 대기중]상태에서는 구독 만료일자(2015년 01월 23일)로 부터 3일간 저장된 통화내역의 다운로드기능만 제공되며, 다른기능의 제공은 중단됩니다.\n" +
								"**계정과 저장된 통화내역이 삭제되기 전에 재가입하시면, 이전과 같이 사용하실 수 있습니다.",
						"확인", null);
			} else if(sharedPref.getString("subscription_status", "").equals("subscription_expired")) {
				CommonUtil.alertDialog(ctx, true,
						"알림",
						"회원님의 ACR Cloud 구독이 취소되었으며, 결제된 구독기간이 만료되어, 회원님의 가입상태는 [탈퇴 대기중]으로 변경되었습니다 .\n" +
								"[탈퇴 대기중]상태에서는 구독 만료일자(2015년 01월 23)로 부터 3일간 저장된 통화내역의 다운로드기능만 제공되며, 다른 기능의 제공은 중단됩니다.\n" +
								"**계정과 저장된 통화내역이 삭제되기 전에 재가입하시면, 이전과 같이 사용하실 수 있습니다.",
						"확인", null);
			}
		}
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		// The history and setting buttons share the same guard: with no stored account they only
		// show a login-required alert.
		if (v.getId() == R.id.btn_consol_history) {
			if(StringUtils.isEmpty(sharedPref.getString("acrcloud_login_account", ""))) {
				CommonUtil.alertDialog(ctx, true,
						"로그인",
						"로그인이 필요한 서비스 입니다.",
						"확인", null);
			} else {
				intent = new Intent(ctx, Activity_Setting_Cloud_ACRCloud_Consol_History.class);
				startActivity(intent);
			}
		} else if (v.getId() == R.id.btn_consol_setting) {
			if(StringUtils.isEmpty(sharedPref.getString("acrcloud_login_account", ""))) {
				CommonUtil.alertDialog(ctx, true,
						"로그인",
						"로그인이 필요한 서비스 입니다.",
						"확인", null);
			} else {
				intent = new Intent(ctx, Activity_Setting_Cloud_ACRCloud_Consol_Setting.class);
				startActivity(intent);
			}
		} else if (v.getId() == R.id.btn_login) {
			// The chosen account comes back in onActivityResult under REQUEST_ACCOUNT_PICKER.
			startActivityForResult(credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
		} else if (v.getId() == R.id.btn_logout) {
			// Writing "" instead of removing the keys is enough because changeLoginLayout treats
			// empty as logged out; commit writes synchronously, so the refresh below already sees
			// the blank values.
			SharedPreferences.Editor edit = sharedPref.edit();
			edit.putString("acrcloud_login_account", "");
			edit.putString("subscription_status", "");
			edit.putString("remain_delete_period_second", "");
			edit.commit();
			changeLoginLayout();
		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_ACCOUNT_PICKER) {
			System.out.println("onActivityResult REQUEST_ACCOUNT_PICKER");
			// A cancelled chooser or a result without extras leaves preferences and panels
			// unchanged.
			if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
				String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				// The name is set on the credential before the null check, and the callback later
				// reads it back from there to store it.
				credential.setSelectedAccountName(accountName);
				if (accountName != null) {
					System.out.println("onActivityResult account_name="+accountName);

					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("act", Seed.encode("acrcloud_login"));
					params.put("user_id", Seed.encode(credential.getSelectedAccountName()));

					// Shown before the request; the ajax call returns at once and the reply is
					// handled in the callback.
					mProgress.show();
					AQuery aQuery = new AQuery(this);
					aQuery.ajax("http://callrecord.example/response/acrcloud.jsp", params, XmlPullParser.class, new AjaxCallback<XmlPullParser>() {
						@Override
						public void callback(String url, XmlPullParser xml, AjaxStatus status) {
							Map<String, String> res_map = NetworkCallBack.xmlParse_1row(xml);
							if (mProgress != null && mProgress.isShowing()) mProgress.cancel();
							// A reply counts only if its "act" equals the same encoded action that
							// was sent; defaultString turns a missing "act" into "", which fails
							// the match and, like a null map, leads to the generic error alert.
							if (res_map != null && StringUtils.defaultString(res_map.get("act")).equals(Seed.encode("acrcloud_login"))) {
								// Only "login_ok" changes state; "id_not_found" shows an
								// unregistered-account alert, and any other rtn_msg leaves the
								// screen as it was.
								if(res_map.get("rtn_msg").equals("login_ok")) {
									SharedPreferences.Editor edit = sharedPref.edit();
									// The stored account is the locally chosen name, while both
									// subscription values come from the reply.
									edit.putString("acrcloud_login_account", credential.getSelectedAccountName());
									edit.putString("subscription_status", res_map.get("subscription_status"));
									edit.putString("remain_delete_period_second", res_map.get("remain_delete_period_second"));
									edit.commit();
									changeLoginLayout();
								} else if (res_map.get("rtn_msg").equals("id_not_found")) {
									CommonUtil.alertDialog(ctx, false,
											"로그인",
											"가입되지 않은 계정입니다.\n\n가입한 계정을 정확히 선택해주시기 바랍니다.",
											"확인", null);
								}
							} else {
								CommonUtil.alertDialog(ctx, true, "로그인", CommonUtil.getRscString(ctx, R.string.setting_purchase_account_create_email_input_dialog_msg7), "확인", null);
							}
						}
					});
					
				}
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_acrcloud_consol, menu);
		return true;
	}

	/**
	 * Home and the info item both return super's result after acting; any other item returns
	 * false, so it is not consumed here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			overridePendingTransition(R.anim.left_enter, R.anim.right_exit);
			return super.onOptionsItemSelected(item);

		// Opens the product info screen with the same slide transition used when leaving.
		case R.id.item_consol_info:
			intent = new Intent(ctx, Activity_Setting_Cloud_ACRCloud_Product_Info.class);
			startActivity(intent);
			overridePendingTransition(R.anim.left_enter, R.anim.right_exit);
			return super.onOptionsItemSelected(item);
			
			
		default:
			return false;
		}
	}

	/**
	 * Always false; it is the value onKeyDown returns for every key.
	 */
	boolean res = false;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			onBackPressed();
			overridePendingTransition(R.anim.left_enter, R.anim.right_exit);
			return res;
		default:
			break;
		}
		return res;
	}

}
