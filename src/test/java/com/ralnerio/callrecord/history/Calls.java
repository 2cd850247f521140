package com.ralnerio.callrecord.history;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.ralnerio.callrecord.common.CommonUtil;
import com.ralnerio.callrecord.common.dataaccess.DBHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Recordings as CallRecordService leaves them after a call (the audio file and its rows), on a phone. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
class Calls {
	Context ctx;
	SharedPreferences pref;
	int kim, lee, park;

	/** Mounted storage, the English UI, and every recording plays for a minute in the host's player. */
	@Before
	public void phone() {
		ctx = RuntimeEnvironment.getApplication();
		pref = PreferenceManager.getDefaultSharedPreferences(ctx);
		pref.edit().putString("pref_language_code", "en").commit();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	/** One call (CallRecordService.saveHistory's row and split row); returns its HISTORY_NO. */
	static int record(Context ctx, String type, String number, String name, int seconds, String reg_date) throws Exception {
		File file = new File(CommonUtil.getPath(ctx), "CallLog_" + reg_date.replaceAll("\\D", "") + "_" + number + ".3gp");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[seconds * 100]);
		}
		SQLiteDatabase db = new DBHelper(ctx).getWritableDatabase();
		db.execSQL("INSERT INTO CALL_HISTORY (CALL_TYPE, AUDIO_SOURCE, SAMPLING_RATE, PHONE_NUMBER, CONTACTS_NAME, CALL_LENGTH, FILE_SIZE, "
				+ "FILE_NAME, FILE_NAME_ORIGINAL, LISTEN_YN, LISTEN_COUNT, MEMO, STAR_YN, IMPORTANT_YN, IMPORTANT_FOLDER_NO, REG_DATE)"
				+ "VALUES(?, 4, '8Khz', ?, ?, ?, ?, ?, ?, 'N', 0, '', 'N', 'N', '', ?)",
				new Object[] { type, number, name, seconds, file.length() + "", file.getPath(), file.getName(), reg_date });
		Cursor c = db.rawQuery("SELECT last_insert_rowid()", null);
		c.moveToFirst();
		int history_no = c.getInt(0);
		c.close();
		db.execSQL("INSERT INTO CALL_HISTORY_SPLIT (CALL_HISTORY_NO, CALL_SEQ, CALL_TYPE, PHONE_NUMBER, CONTACT_NAME)VALUES(?, 1, ?, ?, ?)",
				new Object[] { history_no, type, number, name });
		db.close();
		return history_no;
	}

	/** Kim's outgoing and Lee's incoming call of one day, then an unknown caller's of the next day. */
	void threeCalls() throws Exception {
		kim = record(ctx, "OUTGOING", "01011112222", "Kim", 30, "2026.12.01 10:00:00");
		lee = record(ctx, "INCOMING", "01033334444", "Lee", 90, "2026.12.01 11:00:00");
		park = record(ctx, "INCOMING", "01055556666", "", 10, "2026.12.02 09:00:00");
	}

	static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps an entry of the row menu on the screen (a list in a dialog). */
	static void menuEntry(int entry) {
		shadowOf((ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).performItemClick(entry);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The list as the drawer opens it. */
	Activity_History normalList() {
		return Robolectric.buildActivity(Activity_History.class,
				new Intent(ctx, Activity_History.class).putExtra("S_IMPORTANT_YN", "N")).setup().get();
	}

	static String value(Context ctx, String sql, Object... args) {
		SQLiteDatabase db = new DBHelper(ctx).getReadableDatabase();
		String[] params = new String[args.length];
		for (int i = 0; i < args.length; i++) params[i] = String.valueOf(args[i]);
		Cursor c = db.rawQuery(sql, params);
		String value = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		db.close();
		return value;
	}

	/** Runs the main looper (a frame at a time) until the screens' loaders and threads have brought about cond. */
	static void until(BooleanSupplier cond) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 30000; !cond.getAsBoolean() && System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		assertTrue(cond.getAsBoolean());
	}
}
