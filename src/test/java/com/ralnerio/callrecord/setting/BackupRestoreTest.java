/*
 * Seeds two calls, each with a CALL_HISTORY row and a linked CALL_HISTORY_SPLIT row, then drives
 * Section3's backup row (position 4) and restore row (position 5) by confirming their dialogs.
 * Backup is checked by decoding every line of the written file with Seed. Restore is checked after
 * both tables are emptied, by the row count, a stored memo and the count in the history screen's
 * list. Further cases cover a corrupt backup file, a plain database copy used when no
 * callrecord.db2 exists, and a storage folder that cannot be created.
 */
package com.ralnerio.callrecord.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.ralnerio.callrecord.setting.Settings.*;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.ralnerio.callrecord.R;
import com.ralnerio.callrecord.common.CommonUtil;
import com.ralnerio.callrecord.common.crypto.seed.Seed;
import com.ralnerio.callrecord.history.Activity_History;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Section3's backup writes callrecord.db2 (one SEED-encrypted statement a line) and its restore reads it back. */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {

	/**
	 * Non-ASCII text, so the backup and restore round trip is also checked on multibyte
	 * characters.
	 */
	static final String MEMO = "거래처 약속 확인";

	Context ctx;
	ListView section3;

	@Before
	public void setUp() {
		ctx = phone();
		for (String[] call : new String[][] { { "INCOMING", "01012345678", MEMO, "2026.03.01 10:00:00" },
				{ "OUTGOING", "0212345678", "it's done", "2026.03.02 11:30:00" } }) {
			// The placeholders take type, number, file path, memo and date in that order; the
			// second call's memo holds an apostrophe, so a backup line that quoted it wrongly
			// would fail on restore.
			exec(ctx, "INSERT INTO CALL_HISTORY (CALL_TYPE, AUDIO_SOURCE, SAMPLING_RATE, PHONE_NUMBER, CONTACTS_NAME, CALL_LENGTH, FILE_SIZE, "
					+ "FILE_NAME, LISTEN_YN, LISTEN_COUNT, MEMO, STAR_YN, IMPORTANT_YN, IMPORTANT_FOLDER_NO, REG_DATE)"
					+ "VALUES(?, 4, '8Khz', ?, '', 12, '100', ?, 'N', 0, ?, 'N', 'N', '', ?)",
					call[0], call[1], CommonUtil.getPath(ctx) + "/CallLog_" + call[1] + ".3gp", call[2], call[3]);
			// MAX(HISTORY_NO) links this split row to the call inserted just before it, since each
			// loop pass adds exactly one call first.
			exec(ctx, "INSERT INTO CALL_HISTORY_SPLIT (CALL_HISTORY_NO, CALL_SEQ, CALL_TYPE, PHONE_NUMBER, CONTACT_NAME)"
					+ "SELECT MAX(HISTORY_NO), 1, ?, ?, '' FROM CALL_HISTORY", call[0], call[1]);
		}
		section3 = page(open(), Activity_Setting_Section3.class);
	}

	void restoreIntoEmptiedDatabase() {
		// Both tables are emptied so that a count of 2 afterwards can only come from the restore.
		exec(ctx, "DELETE FROM CALL_HISTORY");
		exec(ctx, "DELETE FROM CALL_HISTORY_SPLIT");
		restore();
	}

	void restore() {
		// The restore row asks for confirmation, which the positive button gives.
		row(section3, 5);
		press(AlertDialog.BUTTON_POSITIVE);
	}

	void assertRowsThere() {
		assertEquals("2", one(ctx, "SELECT COUNT(*) FROM CALL_HISTORY"));
		assertEquals(MEMO, one(ctx, "SELECT MEMO FROM CALL_HISTORY WHERE PHONE_NUMBER='01012345678'"));
	}

	File db2() {
		return new File(CommonUtil.getPath(ctx), "callrecord.db2");
	}

	@Test
	public void backupThenRestoreIntoEmptiedDatabaseGivesTheRowsBack() throws Exception {
		row(section3, 4);
		press(AlertDialog.BUTTON_POSITIVE);
		List<String> lines = Files.readAllLines(db2().toPath());
		assertEquals(5, lines.size()); // 2 calls, their 2 split rows, the first important folder
		for (String line : lines) {
			assertTrue(Seed.decode(line).startsWith("INSERT INTO "));
		}

		restoreIntoEmptiedDatabase();
		assertRowsThere();
		assertEquals("it's done", one(ctx, "SELECT MEMO FROM CALL_HISTORY WHERE PHONE_NUMBER='0212345678'"));
		Activity_History history = Robolectric.buildActivity(Activity_History.class,
				new Intent(ctx, Activity_History.class).putExtra("S_IMPORTANT_YN", "N")).setup().get();
		idle();
		assertEquals(2, ((ListView) history.findViewById(R.id.list)).getAdapter().getCount());
	}

	@Test
	public void corruptLineIsRefusedWithoutLosingTheDatabase() throws Exception {
		// The first line is not Seed text at all; the second decodes but is a DELETE rather than
		// an INSERT, so in both cases the two seeded rows must survive.
		for (String corrupt : new String[] { "not a backup line", Seed.encode("DELETE FROM CALL_HISTORY;") }) {
			Files.write(db2().toPath(), (corrupt + "\n").getBytes());
			restore();
			assertRowsThere();
		}
	}

	@Test
	public void legacyPlainDatabaseIsRestoredWhenNoDb2IsThere() throws Exception {
		// The live database is copied into the storage folder as callrecord.db; with no
		// callrecord.db2 beside it, restore has to read this copy.
		Files.copy(ctx.getDatabasePath("callrecord.db").toPath(), new File(CommonUtil.getPath(ctx), "callrecord.db").toPath());
		restoreIntoEmptiedDatabase();
		assertRowsThere();
	}

	@Test
	public void backupToAFolderThatIsGoneIsNotReportedAsDone() throws Exception {
		// the storage folder's card is gone (here its path lies under a plain file)
		File card = new File(new File(CommonUtil.getPath(ctx)).getParentFile(), "card");
		// An empty file named card means card/AutomaticCallRecorder can never be created as a
		// folder.
		Files.write(card.toPath(), new byte[0]);
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("save_path", card + "/AutomaticCallRecorder").commit();
		row(section3, 4);
		press(AlertDialog.BUTTON_POSITIVE);
		// The shown message must be the backup error text, not a success report.
		assertEquals(ctx.getString(R.string.setting_backup_db_error), shadowOf(dialog()).getMessage().toString());
	}
}
