package com.ralnerio.callrecord;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import callrecord.server.Server;

import java.util.function.Supplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Base of the tests against the app's server replaced (stubs/server): the server started, a phone in English; and
 * waiting, bounded in time, for what the app's network calls (NetworkThread, AQuery) bring back to the main thread.
 */
public abstract class OnServer {

	protected Context ctx;
	protected SharedPreferences pref;

	@BeforeClass
	public static void server() throws Exception {
		Server.start();
	}

	@Before
	public void phone() {
		ctx = RuntimeEnvironment.getApplication();
		pref = PreferenceManager.getDefaultSharedPreferences(ctx);
		StartTest.phone(ctx);
		pref.edit().putString("pref_language_code", "en").commit();
	}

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
