// Stand-in for the T store in-app purchase library (com.feelingk.iap, not served on Maven
// Central): the listener the library reports to.
package com.feelingk.iap;

import com.feelingk.iap.net.ItemAuth;
import com.feelingk.iap.net.ItemAuthInfo;
import com.feelingk.iap.net.ItemUse;

public class IAPLib {

	/** Error type reported when no T store is there to take the payment. */
	public static final int ERROR_STORE_NOT_AVAILABLE = 1;

	public interface OnClientListener {
		void onWholeQuery(ItemAuth[] list);

		void onItemUseQuery(ItemUse reuse);

		Boolean onItemQueryComplete();

		void onItemPurchaseComplete();

		void onItemAuthInfo(ItemAuthInfo auth);

		void onError(int eType, int detail);

		void onDlgPurchaseCancel();

		void onDlgError();

		void onDlgAutoPurchaseInfoCancel();

		void onJoinDialogCancel();

		void onPurchaseDismiss();
	}
}
