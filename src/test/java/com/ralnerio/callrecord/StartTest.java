/*
 * Tests the app's start from Activity_Intro: the first-run language choice and the preferences,
 * files and database it prepares, the lock password prompt, Back pressed during the intro, and the
 * upgrade of a version-13 database. phone() is shared with the other test classes and gives the
 * device a device id, mounted external storage and a binder returned when the app binds to
 * InAppBillingService. startIntro builds the intro and runs two simulated seconds of main-looper
 * work, so its delayed steps happen before the checks; GcmTest uses it too.
 */
package com.ralnerio.callrecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.EditText;

import com.android.vending.billing.InAppBillingService;
import com.ralnerio.callrecord.common.CommonUtil;
import com.ralnerio.callrecord.common.dataaccess.DBHelper;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The app's start, from the launcher activity to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	Context ctx;
	SharedPreferences pref;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		pref = PreferenceManager.getDefaultSharedPreferences(ctx);
		// No language is preset here, so each test that needs to skip the language choice sets one
		// itself.
		phone(ctx);
	}

	/** What a phone has: a device id, mounted storage and the Play Store's billing (the stand-in, unpaid). */
	public static void phone(Context ctx) {
		shadowOf((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		// Mounted storage is needed for the files the app writes under CommonUtil.getPath, checked
		// below.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Binding to this component hands the app the binder from a new InAppBillingService.
		shadowOf((Application) ctx).setComponentNameAndServiceForBindService(new ComponentName(ctx, InAppBillingService.class),
				new InAppBillingService().onBind(null));
	}

	static Activity_Intro startIntro() {
		Activity_Intro intro = Robolectric.buildActivity(Activity_Intro.class).setup().get();
		// Two simulated seconds let the intro's delayed work run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		return intro;
	}

	@Test
	public void firstStartPreparesAppAndReachesMain() {
		Activity_Intro intro = startIntro();

		// first run: the language is chosen before the main screen opens
		AlertDialog language = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(language);
		// peekNextStartedActivity leaves the queue untouched, so the later getNextStartedActivity
		// still sees the main screen.
		assertNull(shadowOf(intro).peekNextStartedActivity());
		// Item 1 is the language the assertion below expects to be stored as ko.
		shadowOf(language).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();

		Intent next = shadowOf(intro).getNextStartedActivity();
		assertEquals(Activity_Main_V2.class.getName(), next.getComponent().getClassName());
		assertEquals("ko", pref.getString("pref_language_code", ""));
		// The creation date stored on first run is today's date in the app's own format.
		assertEquals(CommonUtil.dateString(), pref.getString("create_date", ""));
		assertFalse(pref.getString("appid", "").isEmpty());
		assertTrue(pref.getBoolean("pref_service_onoff", false));
		assertTrue(new File(CommonUtil.getPath(ctx), "AutomaticCallRecorder.png").exists());

		// the database holds its tables and the first important folder
		SQLiteDatabase db = new DBHelper(ctx).getReadableDatabase();
		// Each table is looked up by name in sqlite_master; a missing one fails with its name as
		// the message.
		for (String table : new String[] { "CALL_HISTORY", "CALL_HISTORY_SPLIT", "IGNORE_PERSON", "IMPORTANT_FOLDER",
				"IMPORTANT_FOLDER_SELECTED_NUMBER", "CALL_HISTORY_MARK_IMPORTANT", "CLOUD_UPLOAD_HISTORY" }) {
			Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[] { table });
			assertTrue(table, c.moveToFirst());
			c.close();
		}
		Cursor c = db.rawQuery("SELECT COUNT(*) FROM IMPORTANT_FOLDER", null);
		c.moveToFirst();
		// A new database starts with exactly one important folder.
		assertEquals(1, c.getInt(0));
		c.close();
		db.close();
	}

	@Test
	public void lockPasswordRefusesWrongAndOpensMainWithRight() {
		// English is preset so no language dialog comes first, and a password is set so the intro
		// asks for it.
		pref.edit().putString("pref_language_code", "en").putString("pref_passwd", "1234").commit();
		Activity_Intro intro = startIntro();

		AlertDialog passwd = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) passwd.findViewById(R.id.edit_passwd)).setText("9999");
		// A wrong password starts no activity and shows a refusal dialog instead.
		passwd.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(intro).getNextStartedActivity());

		// the refusal's button asks again
		AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(ctx.getString(R.string.init_msg_password_dialog_incollect), shadowOf(refused).getMessage().toString());
		// The refusal's positive button brings back the password prompt as the latest dialog.
		refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) again.findViewById(R.id.edit_passwd)).setText("1234");
		again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The right password moves on to the main screen.
		assertEquals(Activity_Main_V2.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backDuringTheIntroShowsNoLanguageChoice() {
		// Built without startIntro's idle, so Back arrives before the intro's delayed work runs.
		Activity_Intro intro = Robolectric.buildActivity(Activity_Intro.class).setup().get();
		intro.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// No dialog may appear even after the two seconds have passed.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void upgradeFromVersion13CountsListenedCalls() {
		// An old database under the app's name, with the version-13 tables, is written before the
		// app opens it, so DBHelper must upgrade it.
		SQLiteDatabase old = ctx.openOrCreateDatabase("callrecord.db", 0, null);
		old.execSQL("CREATE TABLE CALL_HISTORY (HISTORY_NO INTEGER PRIMARY KEY AUTOINCREMENT, CALL_TYPE VARCHAR, AUDIO_SOURCE INTEGER, SAMPLING_RATE VARCHAR, PHONE_NUMBER VARCHAR, CONTACTS_NAME VARCHAR, "
				+ "CALL_LENGTH INTEGER, FILE_SIZE VARCHAR, FILE_NAME VARCHAR, LISTEN_YN VARCHAR, LISTEN_COUNT INTEGER, MEMO VARCHAR, IMPORTANT_YN VARCHAR, IMPORTANT_FOLDER_NO INTEGER, REG_DATE VARCHAR)");
		old.execSQL("CREATE TABLE IMPORTANT_FOLDER (IMPORTANT_FOLDER_NO INTEGER PRIMARY KEY, IMPORTANT_FOLDER_TYPE VARCHAR, IMPORTANT_FOLDER_NAME VARCHAR, IMPORTANT_FOLDER_COLOR VARCHAR, SEQ INTEGER)");
		old.execSQL("CREATE TABLE IMPORTANT_FOLDER_SELECTED_NUMBER (IDX INTEGER PRIMARY KEY AUTOINCREMENT, IMPORTANT_FOLDER_NO INTEGER, CONTACT_ID VARCHAR, CONTACT_NAME VARCHAR, "
				+ "CONTACT_PHONE_NUMBER VARCHAR DEFAULT '', SELECTED_CONTACT_TYPE VARCHAR DEFAULT 'CONTACT_ID')");
		// two calls of version 13 without a listen count: one listened to, one not
		old.execSQL("INSERT INTO CALL_HISTORY (CALL_TYPE, PHONE_NUMBER, CONTACTS_NAME, FILE_NAME, LISTEN_YN, REG_DATE) VALUES ('INCOMING', '01012345678', '', '/sdcard/CallLog_1.amr', 'Y', '2013.09.01 10:00:00')");
		old.execSQL("INSERT INTO CALL_HISTORY (CALL_TYPE, PHONE_NUMBER, CONTACTS_NAME, FILE_NAME, LISTEN_YN, REG_DATE) VALUES ('OUTGOING', '01099998888', '', '/sdcard/CallLog_2.amr', 'N', '2013.09.01 11:00:00')");
		// Version 13 is what makes opening the database run the upgrade from that version.
		old.setVersion(13);
		old.close();

		// Starting the intro is what opens the database and runs the upgrade.
		startIntro();
		SQLiteDatabase db = new DBHelper(ctx).getReadableDatabase();
		// In insert order, the call marked Y must get a count of 1 and the call marked N a count
		// of 0.
		Cursor c = db.rawQuery("SELECT LISTEN_COUNT FROM CALL_HISTORY ORDER BY HISTORY_NO", null);
		c.moveToFirst();
		assertEquals("1", c.getString(0));
		c.moveToNext();
		assertEquals("0", c.getString(0));
		c.close();
		db.close();
	}
}
