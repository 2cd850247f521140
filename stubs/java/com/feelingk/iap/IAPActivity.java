// Stand-in for the T store in-app purchase library (not served): the activity the purchase
// screen extends. There is no T store on this machine, so a purchase never happens: the
// purchase dialog reports the error and then the dialog error to the listener, and nothing is paid.
package com.feelingk.iap;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class IAPActivity extends Activity {

	private IAPLibSetting mSetting;

	protected void IAPLibInit(IAPLibSetting setting) {
		mSetting = setting;
	}

	protected void popPurchaseDlg(String pId, String pName, String pTid, String pBpInfo) {
		final IAPLib.OnClientListener listener = mSetting == null ? null : mSetting.ClientListener;
		if (listener == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onError(IAPLib.ERROR_STORE_NOT_AVAILABLE, 0);
				listener.onDlgError();
			}
		});
	}
}
