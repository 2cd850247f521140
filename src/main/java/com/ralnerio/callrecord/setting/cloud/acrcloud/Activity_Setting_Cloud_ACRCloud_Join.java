/*
 * Lets the user pick a Google account on the device, asks a remote server whether that account may
 * join the cloud subscription, obtains Cloud Storage authorization for it, then runs a Play in-app
 * subscription purchase and registers that purchase with the server. onCreate fills the account
 * spinner, builds the OAuth credential and starts binding the billing service. onClick drives the
 * server check and the authorization on a worker thread, and launchInAppBillingWindow starts the
 * purchase. onActivityResult receives account-picker, authorization and purchase results and
 * continues the chain. The steps share the credential's selected account, one progress dialog and
 * mService, which is set only once the billing binding connects.
 */
package com.ralnerio.callrecord.setting.cloud.acrcloud;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.ralnerio.callrecord.R;
import com.ralnerio.callrecord.common.CommonGCSUtil;
import com.ralnerio.callrecord.common.CommonUtil;
import com.ralnerio.callrecord.common.NetworkCallBack;
import com.ralnerio.callrecord.common.crypto.seed.Seed;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.services.storage.StorageScopes;
import com.google.api.services.storage.model.StorageObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class Activity_Setting_Cloud_ACRCloud_Join  extends ActionBarActivity implements View.OnClickListener{
	static final String TAG = "TAG_ACR_SUBS";
	/**
	 * Product id requested as a "subs" (subscription) item in getBuyIntent; the purchase result
	 * reports it back as productId.
	 */
	static final String SKU_SUBS = "acrcloud_personal";
	Context ctx = this;
	ProgressDialog mProgress;
	SharedPreferences sharedPref;

	/**
	 * Assigned by mServiceConn when the binding connects and cleared on disconnect; onDestroy
	 * unbinds only while it is non-null.
	 */
	IInAppBillingService mService;
	
	Spinner spin_user_account;
	/**
	 * The adapter wraps this list directly, so getUserAccount clears and refills the same instance
	 * and then notifies the adapter instead of replacing the list.
	 */
	List<String> list_user_account;
	ArrayAdapter<String> adapter_user_account;

	/**
	 * Carries the storage read-write scope; the join click stores the chosen account in it, and
	 * that name is reused as user_id when the purchase is registered.
	 */
	private GoogleAccountCredential credential;
	/**
	 * Request codes that onActivityResult uses to tell the account picker, the authorization
	 * consent screen and the purchase flow apart.
	 */
	static final int REQUEST_ACCOUNT_PICKER = 1;
	static final int REQUEST_AUTHORIZATION = 2;
	static final int REQUEST_PURCHASE_FLOW = 10001;
	
	Button btn_add_account;
	Button btn_acrcloud_join;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.out.println("onCreate");
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_setting_cloud_acrcloud_product_join);
		
		mProgress = new ProgressDialog(ctx);
		mProgress.setMessage(CommonUtil.getRscString(ctx, R.string.setting_loading_msg));
		// Not cancelable, so the user cannot dismiss it while a request runs; each callback
		// cancels it once the response or failure arrives.
		mProgress.setCancelable(false);
		
		sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
		
		String[] scopes = new String[]{StorageScopes.DEVSTORAGE_READ_WRITE};
		credential = GoogleAccountCredential.usingOAuth2(this, Arrays.asList(scopes));
		
		list_user_account = new ArrayList<String>();
		spin_user_account = (Spinner)findViewById(R.id.spin_user_account);
		adapter_user_account = new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_item, list_user_account);
		adapter_user_account.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spin_user_account.setAdapter(adapter_user_account);
		// A null selection fills the list without calling setSelection, so the spinner keeps its
		// default position.
		getUserAccount(null);
		
		btn_add_account = (Button)findViewById(R.id.btn_add_account);
		btn_add_account.setOnClickListener(this);
		
		btn_acrcloud_join = (Button)findViewById(R.id.btn_acrcloud_join);
		btn_acrcloud_join.setOnClickListener(this);
		
		// Binding is asynchronous: mService stays null until onServiceConnected runs.
		initInAppHelpher();
	}

	private void getUserAccount(String selected_account) {
		if(list_user_account==null){
			list_user_account = new ArrayList<String>();
		}
		
		list_user_account.clear();
		
		Pattern emailPattern = Patterns.EMAIL_ADDRESS;
		AccountManager manager = AccountManager.get(ctx);
		Account[] accounts = manager.getAccountsByType("com.google");
		for (Account account : accounts) {
			if (emailPattern.matcher(account.name).matches()) {
				String possibleEmail = account.name;
				boolean bool = false;
				for(int i=0; i<list_user_account.size(); i++){
					if(list_user_account.get(i).equals(possibleEmail)){
						bool = true;
						break;
					}
				}
				if(bool==false){
					list_user_account.add(possibleEmail);
				}
			}
		}
		adapter_user_account.notifyDataSetChanged();
		
		if(adapter_user_account.getCount()>0){
			for(int i=0; i<adapter_user_account.getCount(); i++){
				if(selected_account!=null && selected_account.equals(adapter_user_account.getItem(i))){
					spin_user_account.setSelection(i, true);
					break;
				}
			}
		}
	}

	public void onResume() {
		super.onResume();
	}

	protected void onDestroy() {
		super.onDestroy();

		if (mService != null) {
			unbindService(mServiceConn);
		}
	}

	
	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.btn_add_account){
			// The picker's result returns to onActivityResult under REQUEST_ACCOUNT_PICKER.
			startActivityForResult(credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
		}else if(v.getId()==R.id.btn_acrcloud_join){
			// Stops with an alert asking the user to choose or add an account when the spinner is
			// empty or has no selected item.
			if(spin_user_account.getCount()<1
					||( spin_user_account.getSelectedItemPosition()==-1
						&& StringUtils.isEmpty((String) spin_user_account.getSelectedItem())
						)
			){
				CommonUtil.alertDialog(ctx, true, "계정선택", "계정을 선택하거나, 추가하여 주십시오.", "확인", null);
				return;
			}
			
			credential.setSelectedAccountName((String) spin_user_account.getSelectedItem());
			
			// The action name and the user id are both Seed-encoded; the callback compares the
			// response's act field with the same encoded action.
			HashMap params = new HashMap<String, Object>();
			params.put("act", Seed.encode("find_same_id"));
			params.put("user_id", Seed.encode(credential.getSelectedAccountName()));
			
			mProgress.show();
			AQuery aQuery = new AQuery(this);
			aQuery.ajax("http://api.example/response/acrcloud.jsp", params, XmlPullParser.class, 
			new AjaxCallback<XmlPullParser>() {
				@Override
				public void callback(String url, XmlPullParser xml, AjaxStatus status) {
					// Flattens the single-row XML response into a map of field name to value.
					Map<String, String> res_map = NetworkCallBack.xmlParse_1row(xml);
					if (mProgress != null && mProgress.isShowing()) {
						mProgress.cancel();
					}
					// Reacts only when the response echoes the encoded action; any other response
					// just closes the progress dialog.
					if(StringUtils.defaultString(res_map.get("act")).equals(Seed.encode("find_same_id"))){
						// "joinable_id" shows a confirmation explaining that charges start after
						// the trial. Only its positive button continues to authorization and
						// billing.
						if(res_map.get("rtn_msg").equals("joinable_id")){
							CommonUtil.alertDialog(ctx, true, "ACR Cloud 가입", "'다음단계'버튼을 누르면, 구글 인앱 구독결제창이 나타납니다.\n\n구독결제를 하시더라도 요금은 체험기간이 종료된 이후부터 청구되며, 만족스럽지 않은 경우 즉시 해지가 가능합니다.\n\n체험기간 내 해지시 요금이 청구되지 않습니다.", "다음단계", "이전단계", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									mProgress.show();
									
									// The storage read runs off the UI thread. Only when it
									// succeeds does runOnUiThread hand control back to start the
									// purchase.
									new Thread(new Runnable() {
										@Override
										public void run() {
											try {
												// Reading a storage file makes the account grant storage access before billing starts
												StorageObject object = CommonGCSUtil.getFile(credential, "acrcloud_asia", "REQUEST_AUTHORIZATION.txt");
												System.out.println(object == null ? null : object.toPrettyString());
												
												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														launchInAppBillingWindow();
													}
												});
											} catch (UserRecoverableAuthIOException e) {
												if (mProgress != null && mProgress.isShowing()) {
													mProgress.cancel();
												}
												startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
											} catch (GoogleJsonResponseException e) {
												e.printStackTrace();
												if (mProgress != null && mProgress.isShowing()) {
													mProgress.cancel();
												}
											} catch (Exception e) {
												e.printStackTrace();
												if (mProgress != null && mProgress.isShowing()) {
													mProgress.cancel();
												}
											}
										}
									}).start();
								}
							}, null);
						}else if(res_map.get("rtn_msg").equals("same_id_found")){
							CommonUtil.alertDialog(ctx, false, "ACR Cloud 가입", "동일한 ID가 이미 가입되어 있습니다.\nCloud Consol로 이동하여 로그인 후 사용하여 주십시오.", "확인", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									onBackPressed();
								}
							});
						}
					}
				}
			});
		}
	}

	/**
	 * Asks the bound billing service (API version 3) for a subscription buy intent, passing the
	 * developer payload from CommonUtil. That same payload is checked again when the purchase
	 * result comes back. RESPONSE_CODE 0 launches the purchase screen, whose result arrives as
	 * REQUEST_PURCHASE_FLOW. Codes 2 to 8 map to a toast message, and any other non-zero code
	 * leaves the message empty.
	 */
	private void launchInAppBillingWindow() {
		if (mProgress != null && mProgress.isShowing()) {
			mProgress.cancel();
		}

		try {
			Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(), SKU_SUBS, "subs",
					CommonUtil.getDeveloperPayload(ctx));
			if (buyIntentBundle.getInt("RESPONSE_CODE") == 0) {
				try {
					PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
					// The fill-in intent is empty, and the flagsMask, flagsValues and extraFlags
					// arguments are all zero.
					startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_PURCHASE_FLOW, new Intent(),
							Integer.valueOf(0).intValue(), Integer.valueOf(0).intValue(), Integer.valueOf(0).intValue());
				} catch (IntentSender.SendIntentException e) {
					e.printStackTrace();
				}
			} else {
				String msg_error = "";
				if (buyIntentBundle.getInt("RESPONSE_CODE") == 2) {
					msg_error = "Error - 네트워크 연결이 원활하지 않습니다.\n네트워크(WIFI, 3G, LTE)를 연결하신 후, 다시 시도하여 주십시오.";
				} else if (buyIntentBundle.getInt("RESPONSE_CODE") == 3) {
					msg_error = "Error - Billing API version is not supported for the type requested";
				} else if (buyIntentBundle.getInt("RESPONSE_CODE") == 4) {
					msg_error = "Error - Requested product is not available for purchase";
				} else if (buyIntentBundle.getInt("RESPONSE_CODE") == 5) {
					msg_error = "Error - Invalid arguments provided to the API. This error can also indicate that the application was not correctly signed or properly set up for In-app Billing in Google Play, or does not have the necessary permissions in its manifest";
				} else if (buyIntentBundle.getInt("RESPONSE_CODE") == 6) {
					msg_error = "Error - Fatal error during the API action";
				} else if (buyIntentBundle.getInt("RESPONSE_CODE") == 7) {
					msg_error = "Error - 이미 가입을 완료하였습니다.\nCloud Consol을 실행하여 로그인하십시오.";
				} else if (buyIntentBundle.getInt("RESPONSE_CODE") == 8) {
					msg_error = "Error - Failure to consume since item is not owned";
				}
				Toast.makeText(ctx, msg_error, Toast.LENGTH_SHORT).show();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	
	
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
		// Dispatches on the request code: account picker, authorization consent, or purchase flow.
		if (requestCode == REQUEST_ACCOUNT_PICKER) {
			System.out.println("onActivityResult REQUEST_ACCOUNT_PICKER");
			if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
				String account_name = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				String account_type = data.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE);
				if (account_name != null) {
					System.out.println("onActivityResult account_name=" + account_name);
					// Rebuilds the list from the device accounts and selects the account just
					// picked, which now appears among them.
					getUserAccount(account_name);
				}
			}
		} else if (requestCode == REQUEST_AUTHORIZATION) {
			System.out.println("onActivityResult REQUEST_AUTHORIZATION");
			if (resultCode == Activity.RESULT_OK) {
				launchInAppBillingWindow();
			}
		} else if (requestCode == REQUEST_PURCHASE_FLOW) {
			// The billing result arrives in intent extras; a missing purchase-data or signature
			// string becomes "" through defaultString.
			int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
			String purchaseData = StringUtils.defaultString(data.getStringExtra("INAPP_PURCHASE_DATA"));
			String dataSignature = StringUtils.defaultString(data.getStringExtra("INAPP_DATA_SIGNATURE"));

			if (resultCode == Activity.RESULT_OK) {
				if (responseCode == 0) {
					try {
						// Each getString throws JSONException when its key is absent. That skips
						// registration, and the failure is only logged.
						JSONObject json_purchase_result = new JSONObject(purchaseData);
						String orderId = json_purchase_result.getString("orderId");
						String packageName = json_purchase_result.getString("packageName");
						String productId = json_purchase_result.getString("productId");
						String purchaseTime = json_purchase_result.getString("purchaseTime");
						String purchaseState = json_purchase_result.getString("purchaseState");
						String purchaseToken = json_purchase_result.getString("purchaseToken");
						String autoRenewing = json_purchase_result.getString("autoRenewing");
						
						String developerPayload = json_purchase_result.getString("developerPayload");
						// The returned payload must equal the one sent with getBuyIntent. On a
						// mismatch an error alert is shown and nothing is registered.
						if (developerPayload.equals(CommonUtil.getDeveloperPayload(ctx))) {
							// The registration request sends the user id from the credential,
							// encoded empty lock-password and bucket-name values, and the stored
							// "appid" (default ""). The purchase fields and the data signature
							// follow, each Seed-encoded.
							HashMap params = new HashMap<String, Object>();
							params.put("act", Seed.encode("regist_account"));
							params.put("user_id", Seed.encode(credential.getSelectedAccountName()));
							params.put("cloud_lock_passwd", Seed.encode(""));
							params.put("gcs_bucket_name", Seed.encode(""));
							params.put("current_appid", Seed.encode(sharedPref.getString("appid", "")));
							
							params.put("order_id", Seed.encode(orderId));
							params.put("package_name", Seed.encode(packageName));
							params.put("product_id", Seed.encode(productId));
							params.put("purchase_time", Seed.encode(purchaseTime));
							params.put("purchase_state", Seed.encode(purchaseState));
							params.put("purchase_token", Seed.encode(purchaseToken));
							params.put("inapp_data_signature", Seed.encode(dataSignature));
							
							mProgress.show();
							AQuery aQuery = new AQuery(this);
							aQuery.ajax("http://api.example/response/acrcloud.jsp", params, XmlPullParser.class, 
							new AjaxCallback<XmlPullParser>() {
								@Override
								public void callback(String url, XmlPullParser xml, AjaxStatus status) {
									Map<String, String> res_map = NetworkCallBack.xmlParse_1row(xml);
									if (mProgress != null && mProgress.isShowing()) {
										mProgress.cancel();
									}
									// The thank-you dialog appears only when the response echoes
									// the encoded "regist_account"; its OK button leaves the
									// screen.
									if(StringUtils.defaultString(res_map.get("act")).equals(Seed.encode("regist_account"))){
										CommonUtil.alertDialog(ctx, false, "가입완료",
											"ACR Cloud에 가입하여 주셔서 감사합니다.\n" +
											"Cloud Consol을 실행하여 각종 설정을 제어 할 수 있고, 업로드된 통화내역을 관리 할 수 있습니다.\n\n" +
											"지금 실행해 보세요!",
											"확인",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													onBackPressed();
												}
											});
									}
								}
							});
						}else {
							CommonUtil.alertDialog(ctx, false, "가입오류", "결제 처리결과가 정상적이지 않습니다. 관리자에게 문의하세요.\nsupport@vendor.example", "확인", null);
						}
					} catch (JSONException e) {
						System.out.println("Failed to parse purchase data.");
						e.printStackTrace();
					}
				} else {
					// Same code-to-message mapping as launchInAppBillingWindow, but shown as a
					// long toast.
					String msg_error = "";
					if (responseCode == 2) {
						msg_error = "Error - 네트워크 연결이 원활하지 않습니다.\n네트워크(WIFI, 3G, LTE)를 연결하신 후, 다시 시도하여 주십시오.";
					} else if (responseCode == 3) {
						msg_error = "Error - Billing API version is not supported for the type requested";
					} else if (responseCode == 4) {
						msg_error = "Error - Requested product is not available for purchase";
					} else if (responseCode == 5) {
						msg_error = "Error - Invalid arguments provided to the API. This error can also indicate that the application was not correctly signed or properly set up for In-app Billing in Google Play, or does not have the necessary permissions in its manifest";
					} else if (responseCode == 6) {
						msg_error = "Error - Fatal error during the API action";
					} else if (responseCode == 7) {
						msg_error = "Error - 이미 가입을 완료하였습니다.\nCloud Consol을 실행하여 로그인하십시오.";
					} else if (responseCode == 8) {
						msg_error = "Error - Failure to consume since item is not owned";
					}
					Toast.makeText(ctx, msg_error, Toast.LENGTH_LONG).show();
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				Toast.makeText(ctx, "ACR Cloud가입이 취소되었습니다."
					+ "", Toast.LENGTH_LONG).show();
			}
		}
	}

	
	/**
	 * Keeps mService in step with the binding state; launchInAppBillingWindow calls through
	 * whatever instance it holds at that moment.
	 */
	ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = IInAppBillingService.Stub.asInterface(service);
		}
	};
	
	private void initInAppHelpher() {
		// The explicit setPackage is needed because Android 5.0 and later reject implicit intents
		// for bindService.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
	}
	
	boolean res = false;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				onBackPressed();
				overridePendingTransition(R.anim.left_enter, R.anim.right_exit);
				break;
		}
		return res;
	}
}
