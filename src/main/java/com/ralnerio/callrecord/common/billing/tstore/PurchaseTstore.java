/*
 * Runs one in-app purchase of a single fixed product: onCreate configures and initialises the
 * purchase library with mClientListener, then opens the purchase dialog right away. Library
 * callbacks arrive on mClientListener, and most of them just close the activity.
 * onItemPurchaseComplete marks the user as paid in the default SharedPreferences, shows a blocking
 * progress dialog and reports the purchase to the server on a NetworkThread. The server reply
 * reaches handler_purchase, which dismisses that dialog and updates the purchase flags again, so
 * sharedPref must be set in onCreate before any callback or reply uses it.
 */
package com.ralnerio.callrecord.common.billing.tstore;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.feelingk.iap.IAPActivity;
import com.feelingk.iap.IAPLib;
import com.feelingk.iap.IAPLibSetting;
import com.feelingk.iap.net.ItemAuth;
import com.feelingk.iap.net.ItemAuthInfo;
import com.feelingk.iap.net.ItemUse;
import com.ralnerio.callrecord.R;
import com.ralnerio.callrecord.common.CommonUtil;
import com.ralnerio.callrecord.common.NetworkThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PurchaseTstore extends IAPActivity {
	Context ctx = this;
	String AppID = "YOUR_TSTORE_APP_ID";				// 개발 개정 등록 시 발급 된 Appid
	String PID = "0901204761"; 						// 구매 상품 고정값 
	String BP_IP = null;								// 운영 비즈 IP 
	int BP_Port = 0; 										// 운영 비즈 PORT
	String pName = null;
	String pTid = null;
	String pBpInfo = null;
	
	Boolean bPaid = false;
	
	
	ProgressDialog mProgress;
	SharedPreferences sharedPref;


	/////////final 변수
	final int  nDlgBasic = 100 ;// 구매팝업
	final int nDlgPayment = 101 ;// 결제창




	/**
	 * Receives the server reply to the purchase report; what code 3 matches the code given to
	 * NetworkThread in onItemPurchaseComplete, and other codes are ignored. A null msg.obj becomes
	 * an empty map, so act is "" and no preference changes, though the progress dialog is still
	 * dismissed.
	 */
	Handler handler_purchase = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 3){
				if(mProgress != null)mProgress.dismiss();

				//구매후호출되면
				@SuppressWarnings("unchecked")
				Map<String, String> map_purchase = msg.obj==null?new HashMap<String, String>():(Map<String, String>)msg.obj;
				String act = StringUtils.defaultString(map_purchase.get("act"));



				// A confirmed change_purchase_yn reply clears the temporary flag set at purchase
				// time, while purchase_yn stays "Y".
				if( act.equals("change_purchase_yn")){ 	//구매여부변경
					SharedPreferences.Editor edit = sharedPref.edit();

					//tmp 구매여부 초기화
					edit.putString("temp_purchase_yn", "");

					//주문번호 반환받을수 있게 만듬
					edit.putString("orderid_send_yn", "Y");
					edit.commit();
				}
			}

		}
	};
	IAPLib.OnClientListener mClientListener = new IAPLib.OnClientListener() {
		
		// Builds one text block with an index line and fields for each returned item, shows it and
		// closes the activity; an empty list shows only the header.
		@Override
		public void onWholeQuery(ItemAuth[] list) {
			String res = "구매내역\n";
			for(int inx=0; inx < list.length; inx++){
				res += inx + "\n";
				res += "pId=" + list[inx].pId + "\n";
				res += "pId=" + list[inx].pName + "\n";
				res += "pId=" + list[inx].toString();
			}
			System.out.println("res="+res);
			Toast.makeText(PurchaseTstore.this, res, Toast.LENGTH_LONG).show();
			
			finish();
		}
		
		@Override
		public void onItemUseQuery(ItemUse reuse) {
			finish();
		}
		
		@Override
		public Boolean onItemQueryComplete() {
			Boolean bReturn = true;
			return bReturn;
		}
		
		// The paid flags are written locally before the server is contacted, so they hold whatever
		// the reply is; the reply only clears temp_purchase_yn.
		@Override
		public void onItemPurchaseComplete() {
			//setPurchseYN
			SharedPreferences.Editor edit = sharedPref.edit();

			//tmp 구매여부 Y
			edit.putString("purchase_yn", "Y");
			edit.putString("temp_purchase_yn", "Y");
			edit.putBoolean("pref_service_onoff", true);
			edit.commit();

			Toast.makeText(ctx, CommonUtil.getRscString(ctx, R.string.setting_premium_user), Toast.LENGTH_LONG).show();
			

			// The user cannot cancel this dialog; only handler_purchase dismisses it once the
			// reply arrives.
			mProgress = ProgressDialog.show(ctx,"", CommonUtil.getRscString(ctx, R.string.setting_loading_msg));
			mProgress.setCancelable(false);

			//서버에 전송
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("act", "change_purchase_yn"));
			nameValuePairs.add(new BasicNameValuePair("appid", sharedPref.getString("appid", "")));
			nameValuePairs.add(new BasicNameValuePair("purchase_yn", "Y"));
			nameValuePairs.add(new BasicNameValuePair("purchase_type_code", "purchase"));
			NetworkThread thread = new NetworkThread("http://callrecord-server.example:8088/response/response.jsp", nameValuePairs, "1row",handler_purchase,3);
			thread.start();
			
			

			// UI설정
			CommonUtil.alertDialog(ctx, true, CommonUtil.getRscString(ctx, R.string.setting_purchase_complete_title), CommonUtil.getRscString(ctx, R.string.setting_purchase_complete_msg),
					CommonUtil.getRscString(ctx, R.string.history_detail_confirm_2), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
		}
		
		@Override
		public void onItemAuthInfo(final ItemAuthInfo auth) {
			finish();
			return;
		}
		
		@Override
		public void onError(int eType, int detail) {
			switch (eType) {
			default:
				break;
			}
		}
		
		@Override
		public void onDlgPurchaseCancel() {
			finish();
		}
		
		@Override
		public void onDlgError() {
			finish();
			return;
		}
		
		@Override
		public void onDlgAutoPurchaseInfoCancel() {
			finish();
			return;
		}
		

		@Override
		public void onJoinDialogCancel() {
			finish();
			return;
		}
		
		@Override
		public void onPurchaseDismiss(){
			finish();
			return;
		}
	};
	
	/**
	 * The library is initialised before popPurchaseDlg opens the dialog; if IAPLibInit throws, the
	 * stack trace is printed and the dialog call still runs. pName, pTid and pBpInfo are null
	 * here, so only the product id is supplied.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.empty);

		sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);

		IAPLibSetting setting = new IAPLibSetting();
		
		setting.AppID = AppID;
		setting.BP_IP = BP_IP;
		setting.BP_Port = BP_Port;
		setting.ClientListener = mClientListener;
		
		try {
			IAPLibInit(setting);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		popPurchaseDlg(PID, pName, pTid, pBpInfo);
		
	}
}
