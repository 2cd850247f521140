/*
 * Drives Section2's rows and the folder select screen. Rows 1, 2 and 7 are single-choice dialogs
 * whose picks land in preferences, rows 9 to 11 start the three cloud intro screens, row 4
 * rewrites contact names, and row 3 picks a storage folder. recording() seeds one file and its
 * CALL_HISTORY row, and moveTo() walks the folder screen up and into a named folder and confirms
 * it. The tests then check whether the file moved, whether FILE_NAME followed it, and which folder
 * CommonUtil.getPath reports, including when the target or the old folder cannot be used.
 */
package com.ralnerio.callrecord.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.ralnerio.callrecord.setting.Settings.*;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.ralnerio.callrecord.R;
import com.ralnerio.callrecord.common.CommonUtil;
import com.ralnerio.callrecord.setting.cloud.dropbox.Activity_Setting_Cloud_Dropbox_Intro;
import com.ralnerio.callrecord.setting.cloud.gdrive.Activity_Setting_Cloud_Gdrive_Intro;
import com.ralnerio.callrecord.setting.cloud.skydrive.Activity_Setting_Cloud_Skydrive_Intro;
import com.ralnerio.callrecord.setting.folderselect.Activity_Setting_FolderSelect;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Section2's storage and behaviour settings. */
@RunWith(RobolectricTestRunner.class)
public class StorageSettingsTest {

	Context ctx;
	SharedPreferences pref;
	Activity_Setting_V2 setting;
	ListView section2;

	@Before
	public void setUp() {
		ctx = phone();
		pref = PreferenceManager.getDefaultSharedPreferences(ctx);
		setting = open();
		section2 = page(setting, Activity_Setting_Section2.class);
	}

	@Test
	public void choicesAndCloudRows() {
		row(section2, 1);
		choose(2);
		row(section2, 2);
		choose(1);
		row(section2, 7);
		choose(2);
		// Each row stores the picked index unchanged: item 2 of row 1, item 1 of row 2 and item 2
		// of row 7.
		assertEquals(2, pref.getInt("pref_memory_manage2", 0));
		assertEquals(1, pref.getInt("pref_save_range", 0));
		assertEquals(2, pref.getInt("pref_confirm_after_callend", 1));
		Class<?>[] intros = { Activity_Setting_Cloud_Gdrive_Intro.class, Activity_Setting_Cloud_Dropbox_Intro.class, Activity_Setting_Cloud_Skydrive_Intro.class };
		for (int i = 0; i < intros.length; i++) {
			// Rows 9, 10 and 11 start the intro screens in the order of the intros array.
			row(section2, 9 + i);
			assertEquals(intros[i].getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void contactRefreshRewritesNames() {
		Contacts.install();
		// Both tables start with the name old for Contacts.NUMBER, and after row 4 both must hold
		// Contacts.NAME.
		exec(ctx, "INSERT INTO CALL_HISTORY (PHONE_NUMBER, CONTACTS_NAME) VALUES (?, 'old')", Contacts.NUMBER);
		exec(ctx, "INSERT INTO CALL_HISTORY_SPLIT (CALL_HISTORY_NO, CALL_SEQ, PHONE_NUMBER, CONTACT_NAME) VALUES (1, 1, ?, 'old')", Contacts.NUMBER);
		row(section2, 4);
		assertEquals(Contacts.NAME, one(ctx, "SELECT CONTACTS_NAME FROM CALL_HISTORY"));
		assertEquals(Contacts.NAME, one(ctx, "SELECT CONTACT_NAME FROM CALL_HISTORY_SPLIT"));
	}

	@Test
	public void pickerChangesTheFolder() {
		row(section2, 3);
		// Item 0 picks the app's external files folder; the storage path and row 3's caption then
		// both show that path.
		choose(0);
		String path = ctx.getExternalFilesDir(null).getPath();
		assertEquals(path, CommonUtil.getPath(ctx));
		assertTrue(((Map<?, ?>) section2.getAdapter().getItem(3)).get("caption").toString().endsWith(path));
	}

	@Test
	public void folderSelectMovesTheRecordings() throws Exception {
		File recording = recording();
		File old = recording.getParentFile();
		// sd2 is made beside the storage folder, which moveTo reaches with one step up.
		new File(old.getParentFile(), "sd2").mkdirs();
		moveTo(1, "sd2");

		// The recording keeps its file name inside an AutomaticCallRecorder folder created in sd2.
		File moved = new File(old.getParentFile(), "sd2/AutomaticCallRecorder/CallLog_1.3gp");
		assertTrue(moved.exists());
		assertFalse(old.exists());
		assertEquals(moved.getPath(), one(ctx, "SELECT FILE_NAME FROM CALL_HISTORY"));
		assertEquals(moved.getParent(), CommonUtil.getPath(ctx));
	}

	/** The folder screen: up `ups` times, into the folder `name`, and that folder's AutomaticCallRecorder confirmed. */
	void moveTo(int ups, String name) {
		Activity_Setting_FolderSelect select = Robolectric.buildActivity(Activity_Setting_FolderSelect.class).setup().get();
		// Each click moves the folder screen one level up.
		for (int i = 0; i < ups; i++) select.findViewById(R.id.btn_upfolder).performClick();
		ListView folders = (ListView) select.findViewById(R.id.list);
		for (int i = 0; i < folders.getAdapter().getCount(); i++) {
			// Entries are matched by the last segment of their path text, and the first match is
			// opened.
			if (new File(folders.getAdapter().getItem(i).toString()).getName().equals(name)) {
				shadowOf(folders).performItemClick(i);
				break;
			}
		}
		select.findViewById(R.id.btn_selectfolder).performClick();
		// The move only happens once the confirmation dialog's positive button is pressed.
		press(AlertDialog.BUTTON_POSITIVE);
	}

	/** A recording in the storage folder, with its row. */
	File recording() throws Exception {
		File recording = new File(CommonUtil.getPath(ctx), "CallLog_1.3gp");
		Files.write(recording.toPath(), new byte[] { 1, 2, 3 });
		exec(ctx, "INSERT INTO CALL_HISTORY (FILE_NAME) VALUES (?)", recording.getPath());
		return recording;
	}

	@Test
	public void folderSelectKeepsARecordingItCouldNotMoveAndSaysSo() throws Exception {
		File recording = recording();
		// the chosen folder's AutomaticCallRecorder is a plain file, so nothing can be copied there
		File sd3 = new File(recording.getParentFile().getParentFile(), "sd3");
		sd3.mkdirs();
		// A plain file takes the AutomaticCallRecorder name the move needs for its folder.
		Files.write(new File(sd3, "AutomaticCallRecorder").toPath(), new byte[0]);
		moveTo(1, "sd3");
		assertTrue(recording.exists());
		assertEquals(recording.getPath(), one(ctx, "SELECT FILE_NAME FROM CALL_HISTORY"));
		// Nothing moves: the file stays, its row keeps the old path, the storage folder is
		// unchanged, and save_path_error_5 is shown.
		assertEquals(ctx.getString(R.string.setting_save_path_error_5), shadowOf(dialog()).getMessage().toString());
		assertEquals(recording.getParent(), CommonUtil.getPath(ctx));
	}

	@Test
	public void folderSelectRepointsOnlyTheRowsOfTheMovedFile() throws Exception {
		File recording = recording();
		File old = recording.getParentFile();
		// Its name 1.3gp is a tail of CallLog_1.3gp, so the recording's row must still end up with
		// exactly the moved path.
		Files.write(new File(old, "1.3gp").toPath(), new byte[] { 4 }); // a file of the user's beside the recordings
		new File(old.getParentFile(), "sd2").mkdirs();
		moveTo(1, "sd2");
		assertEquals(new File(old.getParentFile(), "sd2/AutomaticCallRecorder/CallLog_1.3gp").getPath(), one(ctx, "SELECT FILE_NAME FROM CALL_HISTORY"));
	}

	@Test
	public void folderSelectMovesAwayFromAFolderThatIsGone() throws Exception {
		// the storage folder's card is gone: its path cannot be listed (here it lies under a plain file)
		File parent = new File(CommonUtil.getPath(ctx)).getParentFile();
		// An empty file named card means the saved path card/AutomaticCallRecorder can never be
		// listed.
		Files.write(new File(parent, "card").toPath(), new byte[0]);
		pref.edit().putString("save_path", parent + "/card/AutomaticCallRecorder").commit();
		new File(parent, "sd2").mkdirs();
		// Two steps up from the saved path reach the parent folder, where sd2 lies.
		moveTo(2, "sd2");
		// The new folder is taken even though nothing could be read from the old one.
		assertEquals(new File(parent, "sd2/AutomaticCallRecorder").getPath(), CommonUtil.getPath(ctx));
	}
}
