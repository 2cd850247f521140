/*
 * Exercises GCMIntentService directly: the first test follows the app's registration from the
 * intro through to the server's record, and the others feed it RECEIVE intents shaped like push
 * messages. The server is started once per class and a fresh English phone is set up per test,
 * both by OnServer. The notice helpers snapshot the posted notifications, run the message through
 * a new service instance, then poll with until, which idles the main looper between checks, until
 * a notification not in the snapshot shows up. Assertions then follow each notification's content
 * intent to the screen, store link or dialog it opens, or check that wake locks are released.
 */
package com.ralnerio.callrecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.ralnerio.callrecord.common.Activity_Dialog;
import com.ralnerio.callrecord.service.CallRecordService;

import callrecord.server.Server;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

/** Push notices through the GCM stand-in; the registration reaches the app's server (stubs/server). */
@RunWith(RobolectricTestRunner.class)
public class GcmTest extends OnServer {

	@Test
	public void registrationAtTheStartIsSentWithTheAppid() throws Exception {
		Activity_Intro intro = StartTest.startIntro();	// the first run makes the appid
		// Building the main screen from the intent the intro started is the step after which a
		// start of GCMIntentService is expected among the started services.
		Robolectric.buildActivity(Activity_Main_V2.class, shadowOf(intro).getNextStartedActivity()).setup();
		Intent registration;
		// Other services may have been started before the registration one, so the queue is
		// drained until the GCMIntentService component comes up.
		do {
			registration = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (!registration.getComponent().getClassName().equals(GCMIntentService.class.getName()));
		// Running the captured intent through the service is what lets the registration result be
		// handled and sent on to the server.
		Robolectric.buildService(GCMIntentService.class, registration).create().startCommand(0, 1);

		String appid = pref.getString("appid", "");
		// Returns null, so until keeps polling, until the server has kept a response_regist_gcmid
		// request with this run's appid; records with other appids are ignored.
		Map<String, String> sent = until(() -> {
			for (Map<String, String> kept : Server.kept("response_regist_gcmid")) {
				if (appid.equals(kept.get("appid"))) return kept;
			}
			return null;
		});
		// The id the server received must match the one the registrar stores on the device.
		assertEquals(GCMRegistrar.getRegistrationId(ctx), sent.get("gcm_regid"));
	}

	/** The notification that the message with this target posts. */
	Notification notice(String target) throws Exception {
		return notice(target, "New version");
	}

	/**
	 * Sends a message with a fixed notice text, the given target and dialog title, and two buttons
	 * (btn_1 GO_MARKET named Update, btn_2 CLOSE), then returns the first notification that was
	 * not posted before the call.
	 */
	Notification notice(String target, String dialogTitle) throws Exception {
		NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// The snapshot lets earlier notifications stay posted without being mistaken for this
		// message's.
		List<Notification> before = shadowOf(manager).getAllNotifications();
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("ticker_text", "News")
				.putExtra("noti_title", "News").putExtra("noti_msg", "A new version is out").putExtra("noti_target", target)
				.putExtra("dialog_title", dialogTitle).putExtra("dialog_text", "Update  now?")
				.putExtra("btn_1_type", "GO_MARKET").putExtra("btn_1_name", "Update").putExtra("btn_2_type", "CLOSE").putExtra("btn_2_name", "Later");
		// Each call builds a new service instance and passes startId 1.
		Robolectric.buildService(GCMIntentService.class, message).create().startCommand(0, 1);
		return until(() -> {
			for (Notification n : shadowOf(manager).getAllNotifications()) {
				if (!before.contains(n)) return n;
			}
			return null;
		});
	}

	/** The phone's store app, which opens market: links. */
	void store() {
		// Registers an activity that resolves the market: details intent, so the app finds a store
		// app installed; without it the GO_MARKET target falls back to the http page (see the test
		// that skips this).
		ResolveInfo store = new ResolveInfo();
		store.activityInfo = new ActivityInfo();
		store.activityInfo.applicationInfo = new ApplicationInfo();
		store.activityInfo.packageName = store.activityInfo.applicationInfo.packageName = "com.android.vending";
		store.activityInfo.name = "com.android.vending.AssetBrowserActivity";
		shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ralnerio.callrecord")), store);
	}

	@Test
	public void messagesNotifyToOpenIntroStoreOrDialog() throws Exception {
		Notification start = notice("APP_START");
		assertEquals(CallRecordService.CHANNEL_ID, start.getChannelId()); // Android 8+ shows it only on a channel
		assertEquals(Activity_Intro.class.getName(), shadowOf(start.contentIntent).getSavedIntent().getComponent().getClassName());
		store();
		// store() runs before this notice is built, so the market: link resolves and the content
		// intent carries it.
		assertEquals("market://details?id=com.ralnerio.callrecord", shadowOf(notice("GO_MARKET").contentIntent).getSavedIntent().getDataString());

		// A SHOW_DIALOG notice opens Activity_Dialog with the message's dialog extras.
		Intent open = shadowOf(notice("SHOW_DIALOG").contentIntent).getSavedIntent();
		Activity_Dialog dialog = Robolectric.buildActivity(Activity_Dialog.class, open).setup().get();
		assertEquals("Update", ((android.widget.Button) dialog.findViewById(R.id.btn_1)).getText().toString());
		// The message names only two buttons, so the third one is hidden.
		assertEquals(View.GONE, dialog.findViewById(R.id.btn_3).getVisibility());
		// Button 1 is typed GO_MARKET, so clicking it opens the same market link as the GO_MARKET
		// notice.
		dialog.findViewById(R.id.btn_1).performClick();
		assertEquals("market://details?id=com.ralnerio.callrecord", shadowOf(dialog).getNextStartedActivity().getDataString());
	}

	/**
	 * Fires the notification's pending intent, takes the activity the application then started,
	 * builds that dialog and returns the title it shows.
	 */
	String openedTitle(Notification notice) throws Exception {
		notice.contentIntent.send();
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Activity_Dialog dialog = Robolectric.buildActivity(Activity_Dialog.class, open).setup().get();
		return ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString();
	}

	@Test
	public void eachDialogNoticeOpensItsOwnContent() throws Exception {
		Notification survey = notice("SHOW_DIALOG", "Quick survey");
		// Under Robolectric this advances the simulated clock, so the two notices are posted at
		// different times.
		SystemClock.sleep(60000);	// the second push comes a minute later
		Notification maintenance = notice("SHOW_DIALOG", "Maintenance tonight");
		// Opening the later notice first and then the earlier one checks that each pending intent
		// kept its own dialog title instead of both showing one message's.
		assertEquals("Maintenance tonight", openedTitle(maintenance));
		assertEquals("Quick survey", openedTitle(survey));
	}

	@Test
	public void storeNoticeWithoutTheStoreAppOpensTheStorePage() throws Exception {
		// No store app is registered here, so the notice links to the web store page.
		assertEquals("http://play.google.com/store/apps/details?id=com.ralnerio.callrecord", shadowOf(notice("GO_MARKET").contentIntent).getSavedIntent().getDataString());
	}

	@Test
	public void twoNoticesReleaseBothWakeLocks() throws Exception {
		NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("noti_title", "News")
				.putExtra("noti_msg", "A new version is out").putExtra("noti_target", "APP_START");
		// One service instance receives both messages, with startIds 1 and 2.
		ServiceController<GCMIntentService> service = Robolectric.buildService(GCMIntentService.class, message).create();
		service.startCommand(0, 1);
		// until treats Boolean.FALSE as not done, so this waits for the first notification.
		until(() -> shadowOf(manager).size() == 1);
		// The wake lock taken for the first message, kept so it can be checked after the second
		// one replaces it as the latest.
		PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
		SystemClock.sleep(5000);	// the second push comes five seconds later
		service.startCommand(0, 2);
		until(() -> shadowOf(manager).size() == 2);
		// Running fifteen simulated seconds of main-looper work lets any delayed wake-lock
		// releases happen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		assertFalse(first.isHeld());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}
}
