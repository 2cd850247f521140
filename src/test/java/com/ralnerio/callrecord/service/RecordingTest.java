/*
 * Robolectric tests that play Android's part in a call. They send phone-state and outgoing-call
 * broadcasts; host then runs the services the receiver stopped or started, building
 * CallRecordService once and destroying it when it is stopped. The CALL_HISTORY rows, files,
 * services and notifications that result are checked: recording formats, the ignore list, the
 * on/off switch and trial, save range and deletion of old files, a call handed over to a second
 * number, the after-call popup and the notification actions. Across a test, service holds the live
 * controller or null, and started lists every service class started. setUp picks English, MP3 and
 * no recording delay.
 */
package com.ralnerio.callrecord.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnerio.callrecord.R;
import com.ralnerio.callrecord.common.CommonUtil;
import com.ralnerio.callrecord.common.dataaccess.DBHelper;
import com.ralnerio.callrecord.history.Activity_History;
import com.ralnerio.callrecord.history.Activity_History_Player;
import com.ralnerio.callrecord.setting.Activity_Setting_V2;

import java.io.File;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;

/** Calls recorded from the phone's broadcasts through BR_CallState, and what follows them. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

	Application app;
	SharedPreferences pref;
	SQLiteDatabase db;
	ServiceController<CallRecordService> service;
	List<String> started = new ArrayList<String>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// External storage is reported as mounted, so recordings get a place to be written.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		pref = PreferenceManager.getDefaultSharedPreferences(app);
		// MP3: Robolectric's MediaRecorder writes no file, its AudioRecord gives PCM
		pref.edit().putString("pref_language_code", "en").putInt("pref_audio_format", 2).putInt("pref_recording_delay", 0).commit();
		// A separate handle on the app's database, used only to read and seed rows; tearDown
		// closes it.
		db = new DBHelper(app).getWritableDatabase();
	}

	@After
	public void tearDown() {
		db.close();
	}

	/** Android's part: the broadcast reaches BR_CallState, then the services it stops and starts run. */
	void host() {
		// Idling first lets the receiver's posted work run, so its service starts and stops are
		// already recorded.
		shadowOf(Looper.getMainLooper()).idle();
		// Stops are handled before starts, so a stop and a restart in the same step end the old
		// service before a new one is built.
		for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null;) {
			if (i.getComponent().getClassName().equals(CallRecordService.class.getName()) && service != null) {
				service.destroy();
				service = null;
			}
		}
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			started.add(i.getComponent().getClassName());
			if (i.getComponent().getClassName().equals(CallRecordService.class.getName())) {
				// The controller is built only once while the service lives; later starts send it
				// more commands, as Android does with a running service.
				if (service == null) service = Robolectric.buildService(CallRecordService.class, i).create();
				service.startCommand(0, 1);
			}
		}
		// A second idle runs the work the service posted from its start command.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void send(Intent intent) {
		app.sendBroadcast(intent);
		host();
	}

	void state(String state, String number) {
		send(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state)
				.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
	}

	void talk(long ms) throws InterruptedException {
		// The sleep is real time, because the recorded CALL_LENGTH is measured in real time; 1000
		// ms gives a length of at least 1.
		Thread.sleep(ms);
		host();
	}

	/**
	 * Ringing carries the caller's number, off-hook answers, one second of talk passes, and idle
	 * hangs up.
	 */
	void incomingCall(String number) throws InterruptedException {
		state(TelephonyManager.EXTRA_STATE_RINGING, number);
		state(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
		talk(1000);
		state(TelephonyManager.EXTRA_STATE_IDLE, null);
	}

	/**
	 * Gives null when no row has this history number, or when the column itself is null.
	 */
	String column(String column, int history_no) {
		Cursor c = db.rawQuery("SELECT " + column + " FROM CALL_HISTORY WHERE HISTORY_NO=?", new String[] { history_no + "" });
		String value = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return value;
	}

	/**
	 * Expects a query that returns one row with one numeric column, such as COUNT(*).
	 */
	int count(String sql) {
		Cursor c = db.rawQuery(sql, null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	@Test
	public void incomingAndOutgoingCallsGiveFilesAndListedRows() throws Exception {
		incomingCall("01012345678");

		// An outgoing call announces its number before going off-hook; the number is recorded as
		// OUTGOING.
		send(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "0212345678"));
		long offhook = System.currentTimeMillis();
		state(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
		while (service == null && System.currentTimeMillis() - offhook < 10000) talk(100);
		// an outgoing call is recorded after pref_recording_delay (0: one second)
		assertTrue(service != null && System.currentTimeMillis() - offhook >= 1000);
		// The service has started, so one more second is recorded before hanging up.
		talk(1000);
		state(TelephonyManager.EXTRA_STATE_IDLE, null);

		// These are the expected rows in call order, so history numbers 1 and 2.
		String[] types = { "INCOMING", "OUTGOING" }, numbers = { "01012345678", "0212345678" };
		for (int no = 1; no <= 2; no++) {
			// The columns are joined with |, so one comparison checks them all; the trailing | is
			// followed by an empty MEMO.
			assertEquals(types[no - 1] + "|" + numbers[no - 1] + "|4|11Khz|N|N|N|", column("CALL_TYPE||'|'||PHONE_NUMBER||'|'||AUDIO_SOURCE||'|'"
					+ "||SAMPLING_RATE||'|'||LISTEN_YN||'|'||STAR_YN||'|'||IMPORTANT_YN||'|'||MEMO", no));
			assertTrue(Integer.parseInt(column("CALL_LENGTH", no)) >= 1);
			File file = new File(column("FILE_NAME", no));
			assertEquals(CommonUtil.getPath(app), file.getParent());
			// The file name begins with CallLog_ and is stored again unchanged as
			// FILE_NAME_ORIGINAL.
			assertTrue(file.getName().startsWith("CallLog_") && file.getName().equals(column("FILE_NAME_ORIGINAL", no)));
			assertTrue(file.length() > 0);
			assertEquals(file.length() + "", column("FILE_SIZE", no));
			// REG_DATE is written as yyyy.MM.dd HH:mm:ss, like 2020.01.01 10:00:00.
			assertTrue(column("REG_DATE", no).matches("\\d{4}\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		}
		assertTrue(new File(CommonUtil.getPath(app), ".nomedia").exists()); // pref_nomedia 0
		// CloudSyncService is started once for each recorded call, so twice here.
		assertEquals(2, started.stream().filter(CloudSyncService.class.getName()::equals).count());

		// The list opened from the drawer shows both calls.
		assertEquals(2, history("N", "").getCount());
	}

	/** The list of recordings as the drawer (N) or an important folder (Y) opens it. */
	ListView history(String important_yn, String folder_no) {
		Activity_History history = Robolectric.buildActivity(Activity_History.class, new Intent(app, Activity_History.class)
				.putExtra("S_IMPORTANT_YN", important_yn).putExtra("S_IMPORTANT_FOLDER_NO", folder_no)).setup().get();
		// Two seconds let the list's rows load before the count is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		return (ListView) history.findViewById(R.id.list);
	}

	@Test
	public void mediaRecorderTakesSourceAndFormat() throws Exception {
		// Format values 0, 1 and 3 pick 3GP, MPEG-4 and AMR-NB with matching extensions; setUp's 2
		// is the MP3 path, which leaves MediaRecorder out.
		int[] formats = { 0, 1, 3 }, outputs = { MediaRecorder.OutputFormat.THREE_GPP, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.OutputFormat.AMR_NB };
		String[] ext = { ".3gp", ".mp4", ".amr" };
		for (int i = 0; i < formats.length; i++) {
			// Source 1 makes the service record from the microphone.
			pref.edit().putInt("pref_audio_source", 1).putInt("pref_audio_format", formats[i]).commit();
			state(TelephonyManager.EXTRA_STATE_RINGING, "01012345678");
			state(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
			// The incoming call starts the service at off-hook with no delay, so its recorder can
			// be inspected straight away.
			ShadowMediaRecorder recorder = shadowOf(service.get().recorder);
			assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
			assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
			assertEquals(outputs[i], recorder.getOutputFormat());
			state(TelephonyManager.EXTRA_STATE_IDLE, null);
			// Each pass adds one row, so pass i is row i + 1.
			assertEquals(recorder.getOutputPath(), column("FILE_NAME", i + 1));
			assertTrue(recorder.getOutputPath().endsWith(ext[i]));
			assertEquals("1|8Khz", column("AUDIO_SOURCE||'|'||SAMPLING_RATE", i + 1));
		}
	}

	@Test
	public void ignoreListSkipsOrKeepsNumbers() throws Exception {
		// The listed number has dashes and the call's number has none, so the results below hold
		// only if matching ignores them.
		db.execSQL("INSERT INTO IGNORE_PERSON (IGNORE_NO, CONTACT_NAME, CONTACT_PHONE_NUMBER, REG_DATE) VALUES (1, '', ?, '')", new Object[] { "010-1111-2222" });
		// Type 2 skips numbers on the list, so this call leaves no row.
		pref.edit().putInt("pref_ignore_type", 2).commit();
		incomingCall("01011112222");
		assertEquals(0, count("SELECT COUNT(*) FROM CALL_HISTORY"));

		// type 1 records listed numbers only
		pref.edit().putInt("pref_ignore_type", 1).commit();
		// An unlisted number is not recorded under type 1.
		incomingCall("01033334444");
		assertEquals(0, count("SELECT COUNT(*) FROM CALL_HISTORY"));
		incomingCall("01011112222");
		// The earlier calls made no rows, so this one is row 1.
		assertEquals("01011112222", column("PHONE_NUMBER", 1));
	}

	@Test
	public void noRecordingWhenSwitchedOffOrTrialOver() throws Exception {
		pref.edit().putBoolean("pref_service_onoff", false).commit();
		incomingCall("01012345678");
		// A create date 20 days back is the trial-over case; together with the switched-off call,
		// no row results and the service never starts.
		pref.edit().putBoolean("pref_service_onoff", true).putString("create_date", LocalDate.now().minusDays(20).toString()).commit();
		incomingCall("01012345678");
		assertEquals(0, count("SELECT COUNT(*) FROM CALL_HISTORY"));
		assertFalse(started.contains(CallRecordService.class.getName()));
	}

	@Test
	public void saveRangeSkipsOtherCallsAndMemoryManagementDeletesOldOnes() throws Exception {
		pref.edit().putInt("pref_save_range", 2).commit(); // outgoing calls only
		incomingCall("01012345678");
		assertEquals(0, count("SELECT COUNT(*) FROM CALL_HISTORY"));

		// An old row and its real file, dated 2020, which saving the next call must clear under
		// the 7-day rule.
		File old = new File(CommonUtil.getPath(app), "CallLog_old.mp3");
		old.createNewFile();
		db.execSQL("INSERT INTO CALL_HISTORY (FILE_NAME, REG_DATE) VALUES (?, ?)", new Object[] { old.getPath(), "2020.01.01 10:00:00" });
		pref.edit().putInt("pref_save_range", 1).putInt("pref_memory_manage2", 1).commit(); // incoming only, 7 days
		incomingCall("01012345678");
		assertFalse(old.exists());
		// The old row took number 1, so the new call is row 2, and it is the only row left.
		assertEquals("01012345678", column("PHONE_NUMBER", 2));
		assertEquals(1, count("SELECT COUNT(*) FROM CALL_HISTORY"));
	}

	@Test
	public void trialReminderOpensTicketRowOfSettings() throws Exception {
		pref.edit().putString("create_date", LocalDate.now().minusDays(5).toString()).commit();
		incomingCall("01012345678");
		// 16 seconds let the reminder posted after the call appear.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
		NotificationManager nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(5457);
		assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("9"));
		// Android 8+ shows it on a channel only, 12+ refuses a PendingIntent that is neither mutable nor immutable
		assertNotNull(nm.getNotificationChannel(n.getChannelId()));
		// The PendingIntent must be marked immutable and must open settings with these scroll
		// extras.
		assertTrue(shadowOf(n.contentIntent).isImmutable());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(Activity_Setting_V2.class.getName(), open.getComponent().getClassName());
		// The extras tell the settings screen where to scroll: screen 0, location 10.
		assertEquals(0, open.getIntExtra("scroll_target_screen", -1));
		assertEquals(10, open.getIntExtra("scroll_location", -1));
	}

	@Test
	public void handedOverCallLandsInOneRecordingFiledByAutosave() throws Exception {
		// Folder 2 is an autosave folder, and the number below is filed into it.
		db.execSQL("INSERT INTO IMPORTANT_FOLDER (IMPORTANT_FOLDER_NO, IMPORTANT_FOLDER_TYPE, IMPORTANT_FOLDER_NAME, IMPORTANT_FOLDER_COLOR, SEQ) VALUES (2, 'autosave', 'team', 'red', 2)");
		db.execSQL("INSERT INTO IMPORTANT_FOLDER_SELECTED_NUMBER (IMPORTANT_FOLDER_NO, SELECTED_CONTACT_TYPE, CONTACT_ID, CONTACT_PHONE_NUMBER, CONTACT_NAME) VALUES (2, 'CONTACT_PHONE_NUMBER', '', '01099998888', '')");
		state(TelephonyManager.EXTRA_STATE_RINGING, "01012345678");
		state(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
		talk(1000);
		// A second call rings and is taken while the first is still off-hook, which the service
		// treats as a handed-over call.
		state(TelephonyManager.EXTRA_STATE_RINGING, "01099998888");
		state(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
		talk(1000);
		state(TelephonyManager.EXTRA_STATE_IDLE, null);

		assertEquals(1, count("SELECT COUNT(*) FROM CALL_HISTORY"));
		// One row holds both numbers, joined by a newline; the second is typed INCOMING_INHERIT,
		// the two empty contact names leave a lone newline, and the folder number in the row is 2.
		assertEquals("INCOMING\nINCOMING_INHERIT|01012345678\n01099998888|\n|Y|2", column("CALL_TYPE||'|'||PHONE_NUMBER||'|'||CONTACTS_NAME||'|'||IMPORTANT_YN||'|'||IMPORTANT_FOLDER_NO", 1));
		// Two one-second stretches give a length of at least 2 in one file.
		assertTrue(Integer.parseInt(column("CALL_LENGTH", 1)) >= 2);
		assertEquals(1, new File(CommonUtil.getPath(app)).list((dir, name) -> name.startsWith("CallLog_")).length);
		// CALL_HISTORY_SPLIT keeps one row for each part of the call, numbered by CALL_SEQ.
		assertEquals(2, count("SELECT COUNT(*) FROM CALL_HISTORY_SPLIT WHERE CALL_HISTORY_NO=1 AND "
				+ "((CALL_SEQ=1 AND PHONE_NUMBER='01012345678') OR (CALL_SEQ=2 AND PHONE_NUMBER='01099998888' AND CALL_TYPE='INCOMING_INHERIT'))"));
		ListView folder = history("Y", "2");
		assertEquals(1, folder.getCount());
		View row = folder.getAdapter().getView(0, null, folder);
		// The folder's row shows one line for each number.
		assertEquals(2, ((TextView) row.findViewById(R.id.txt_middle_right)).getText().toString().split("\n").length);
	}

	Activity_AfterCallEnd popup(String number) throws Exception {
		// With the default settings, the end of a call starts Activity_AfterCallEnd.
		incomingCall(number);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Activity_AfterCallEnd.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(Activity_AfterCallEnd.class, intent).setup().get();
	}

	/** The popup closes when its slide-out ends; animations advance while the window is drawn. */
	void frames(Activity_AfterCallEnd popup) {
		View decor = popup.getWindow().getDecorView();
		// The bitmap is at least 1 by 1, since the decor may still measure 0 before layout; 60
		// frames of 16 ms give the animation about a second.
		Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			decor.draw(canvas);
		}
	}

	@Test
	public void afterCallPopupSavesMemoDeletesAndClosesByItself() throws Exception {
		Activity_AfterCallEnd popup = popup("01012345678");
		assertEquals(column("REG_DATE", 1), ((TextView) popup.findViewById(R.id.txt_bottom_right)).getText().toString());
		((EditText) popup.findViewById(R.id.edit_memo)).setText("call back");
		// Cleared so that only services started by the save are counted.
		started.clear();
		popup.findViewById(R.id.btn_save).performClick();
		frames(popup);
		// host runs the sync service that the save started.
		host();
		assertEquals("call back", column("MEMO", 1));
		assertTrue(started.contains(CloudSyncService.class.getName()));
		assertTrue(popup.isFinishing());

		popup = popup("01099998888");
		File file = new File(column("FILE_NAME", 2));
		popup.findViewById(R.id.btn_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		frames(popup);
		// Deleting removes the row, its split rows and the file.
		assertEquals(0, count("SELECT (SELECT COUNT(*) FROM CALL_HISTORY WHERE HISTORY_NO=2) + (SELECT COUNT(*) FROM CALL_HISTORY_SPLIT WHERE CALL_HISTORY_NO=2)"));
		assertFalse(file.exists());
		assertTrue(popup.isFinishing());

		popup = popup("01055556666");
		((EditText) popup.findViewById(R.id.edit_memo)).setText("no answer");
		// The popup counts autosave_second down; waiting at most 150 × 100 ms covers it, and the
		// loop stops as soon as it reaches 0.
		for (int i = 0; i < 150 && popup.autosave_second > 0; i++) talk(100); // five seconds' countdown
		frames(popup);
		assertTrue(popup.isFinishing());
		assertEquals("no answer", column("MEMO", popup.k_history_no));	// the autosave keeps the typed memo
	}

	@Test
	public void notificationActionsPlayAndDelete() throws Exception {
		// With this value the end of a call posts a notification, whose actions are used below.
		pref.edit().putInt("pref_confirm_after_callend", 2).commit();
		NotificationManager nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
		incomingCall("01012345678");
		// Notification 1 belongs to row 1; its first action opens the player, marks the call
		// listened and removes the notification.
		shadowOf(nm).getNotification(1).actions[0].actionIntent.send();
		host();
		Intent player = shadowOf(app).getNextStartedActivity();
		assertEquals(Activity_History_Player.class.getName(), player.getComponent().getClassName());
		assertEquals("1", player.getStringExtra("history_no"));
		assertEquals("Y", column("LISTEN_YN", 1));
		assertNull(shadowOf(nm).getNotification(1));

		incomingCall("01099998888");
		File file = new File(column("FILE_NAME", 2));
		// The second action deletes; column gives null whether the row or only its FILE_NAME is
		// gone, and the file no longer exists.
		shadowOf(nm).getNotification(2).actions[1].actionIntent.send();
		host();
		assertNull(column("FILE_NAME", 2));
		assertFalse(file.exists());
		assertNull(shadowOf(nm).getNotification(2));
	}
}
