/*
 * Checks buying premium from the settings menu. With the default billing setup, the ticket row
 * only shows a failure toast, the other purchase screen finishes at once, and purchase_yn stays
 * "N". With SellingStore bound for InAppBillingService, the buy intent carries the payload the app
 * sent, and a returned purchase is accepted only when its developerPayload equals that payload. An
 * accepted purchase sets purchase_yn to "Y", turns the service switch on and hides the premium
 * menu item.
 */
package com.ralnerio.callrecord.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.ralnerio.callrecord.setting.Settings.*;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.InAppBillingService;
import com.ralnerio.callrecord.R;
import com.ralnerio.callrecord.common.billing.tstore.PurchaseTstore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Buying premium from the settings screen through Google in-app billing. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

	Context ctx;
	SharedPreferences pref;

	@Before
	public void setUp() {
		ctx = phone();
		pref = PreferenceManager.getDefaultSharedPreferences(ctx);
	}

	/** A Play Store that sells: only this test makes billing answer "paid". Its buy screen carries the payload. */
	static class SellingStore extends IInAppBillingService.Stub {
		final Context ctx;

		SellingStore(Context ctx) {
			this.ctx = ctx;
		}

		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			Bundle bundle = new Bundle();
			bundle.putInt("RESPONSE_CODE", 0);
			// The payload the app passed is kept in the pending intent's extras, so the test can
			// read it back and echo it in the result.
			bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(ctx, 0,
					new Intent("buy").putExtra("payload", developerPayload), PendingIntent.FLAG_IMMUTABLE));
			return bundle;
		}

		public int isBillingSupported(int apiVersion, String packageName, String type) { return 0; }
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) { return null; }
		public Bundle getPurchases(int apiVersion, String packageName, String type, String token) { return null; }
	}

	@Test
	public void theStandInSellsNothing() {
		Activity_Setting_V2 setting = open();
		shadowOf(setting).clickMenuItem(R.id.item_premium);
		row(page(setting, Activity_Setting_Section1.class), 9); // the ticket row
		// The failure text has #s1 replaced by 4; exactly two toasts are shown in all.
		assertEquals(ctx.getString(R.string.setting_purchase_fail_msg).replace("#s1", "4"), ShadowToast.getTextOfLatestToast());
		assertEquals(2, ShadowToast.shownToastCount());
		assertTrue(setting.menu.findItem(R.id.item_premium).isVisible());

		// the T-store flavour's purchase screen: its stand-in sells nothing either
		PurchaseTstore tstore = Robolectric.buildActivity(PurchaseTstore.class).setup().get();
		idle();
		assertTrue(tstore.isFinishing());
		assertEquals("N", pref.getString("purchase_yn", "N"));
	}

	@Test
	public void paidOnlyWithThePayloadOfThisInstallation() {
		// From here, binding the InAppBillingService component returns SellingStore.
		shadowOf((Application) ctx).setComponentNameAndServiceForBindService(new ComponentName(ctx, InAppBillingService.class), new SellingStore(ctx));
		// Switched off first, so the check at the end shows the purchase turning it back on.
		pref.edit().putBoolean("pref_service_onoff", false).commit();
		Activity_Setting_V2 setting = open();
		// A foreign payload must leave purchase_yn at "N"; null means echoing the buy intent's own
		// payload, which must set it to "Y".
		for (String payload : new String[] { "another installation", null }) {
			shadowOf(setting).clickMenuItem(R.id.item_premium);
			Intent buy = shadowOf(setting).getNextStartedActivity();
			shadowOf(setting).receiveResult(buy, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA",
					"{\"developerPayload\":\"" + (payload != null ? payload : buy.getStringExtra("payload")) + "\"}"));
			assertEquals(payload == null ? "Y" : "N", pref.getString("purchase_yn", "N"));
		}
		assertTrue(pref.getBoolean("pref_service_onoff", false));
		assertFalse(setting.menu.findItem(R.id.item_premium).isVisible());
	}
}
