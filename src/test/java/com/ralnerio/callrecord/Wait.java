package com.ralnerio.callrecord;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import java.util.function.Supplier;

import org.robolectric.shadows.ShadowAlertDialog;

/** Waits, bounded in time, for what the app's network calls (NetworkThread, AQuery) bring back to the main thread. */
public class Wait {

	public static <T> T until(Supplier<T> what) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		for (;;) {
			shadowOf(Looper.getMainLooper()).idle();
			T t = what.get();
			if (t != null && !Boolean.FALSE.equals(t)) return t;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** The dialog showing this message, once the app shows it. */
	public static AlertDialog dialog(String message) throws InterruptedException {
		return until(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage())) ? d : null;
		});
	}
}
