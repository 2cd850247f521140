// Stand-in for the Play Store's in-app billing service (not on this machine): the app's manifest
// declares it for the action com.android.vending.billing.InAppBillingService.BIND. Nothing can
// be paid here, so it answers as an account that owns nothing: billing is supported, the owned
// list is empty, no product details are known, and a purchase request is refused with
// BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE and no BUY_INTENT.
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;

public class InAppBillingService extends Service {

	static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;

	private final IInAppBillingService.Stub mBinder = new IInAppBillingService.Stub() {

		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type) {
			return BILLING_RESPONSE_RESULT_OK;
		}

		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
			Bundle result = new Bundle();
			result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
			result.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
			return result;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
				String developerPayload) {
			Bundle result = new Bundle();
			result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE);
			return result;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			Bundle result = new Bundle();
			result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
			result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
			result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
			result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
			return result;
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
}
