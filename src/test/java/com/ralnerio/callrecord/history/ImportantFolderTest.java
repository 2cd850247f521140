/*
 * Covers the important folders screen and its detail screen against a stub contacts provider. The
 * tests create folders, turn one into an autosave folder with typed and contact numbers, and
 * refuse a number that another folder holds. They also reorder folders by SEQ, delete a folder
 * together with its numbers and filings, check the long-press dialog, and unmark a call in a
 * folder's own list. One folder, number 1, exists before any is made, so new folders take numbers
 * and SEQ from 2. The folder list reloads on resume, which is why changes are followed by
 * controller.pause().resume().
 */
package com.ralnerio.callrecord.history;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralnerio.callrecord.R;
import com.ralnerio.callrecord.history.important.Activity_Important_Folder;
import com.ralnerio.callrecord.history.important.Activity_Important_Folder_Detail;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Important folders, as the drawer opens them, and a folder's own list. */
public class ImportantFolderTest extends Calls {
	ActivityController<Activity_Important_Folder> controller;
	ListView folders;

	/** The phone's contacts: contact 7, Choi, has two numbers. */
	public static class Contacts extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		/**
		 * Every query gets the same two columns. Only a first selection argument of "7" yields
		 * rows, so any other contact id gives an empty cursor.
		 */
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor cursor = new MatrixCursor(new String[] { Phone.DISPLAY_NAME, Phone.NUMBER });
			if (args != null && args[0].equals("7")) {
				cursor.addRow(new Object[] { "Choi", "010-7777-8888" });
				cursor.addRow(new Object[] { "Choi", "02-123-4567" });
			}
			return cursor;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Before
	public void setUp() throws Exception {
		// Registered under ContactsContract.AUTHORITY so that the detail screen's contact lookups
		// reach this stub.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		controller = Robolectric.buildActivity(Activity_Important_Folder.class,
				new Intent(ctx, Activity_Important_Folder.class).putExtra("S_IMPORTANT_YN", "Y")).setup();
		folders = (ListView) controller.get().findViewById(R.id.list);
		// Waits for the single folder that exists from the start.
		until(() -> folders.getChildCount() == 1);
	}

	/** The screen the folder list starts for what is chosen in a folder's menu. */
	Intent folderMenu(int folder, int entry) {
		shadowOf(folders).performItemClick(folder);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
		// Idling lets the menu's click start its activity, which is returned here, or null if none
		// was started.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(controller.get()).getNextStartedActivity();
	}

	/** Saves a folder in its detail screen and comes back to the folder list. */
	void save(Activity_Important_Folder_Detail detail) throws Exception {
		detail.findViewById(R.id.btn_save).performClick();
		press(AlertDialog.BUTTON_POSITIVE);
		// The detail screen finishes on a confirmed save, and the resume that follows makes the
		// folder list reload.
		assertTrue(detail.isFinishing());
		controller.pause().resume();
	}

	/** Adds a typed number in a folder's detail screen. */
	static void type(Activity_Important_Folder_Detail detail, String name, String number) {
		detail.findViewById(R.id.btn_add_contact).performClick();
		// In the add dialog, the negative button leads to typing a number by hand. The positive
		// button, used at 641, picks a contact from the phone instead.
		press(AlertDialog.BUTTON_NEGATIVE);
		AlertDialog typed = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) typed.findViewById(R.id.edit_contact_name)).setText(name);
		((EditText) typed.findViewById(R.id.edit_contact_phone_number)).setText(number);
		press(AlertDialog.BUTTON_POSITIVE);
	}

	String name(int row) {
		View cell = folders.getChildAt(row);
		// Returns "" for a row that is not laid out yet, so until can poll it without a null
		// check.
		return cell == null ? "" : ((TextView) cell.findViewById(R.id.txt_folder_name)).getText().toString();
	}

	String folder(int no) {
		// Joins name, colour, type and SEQ with spaces, so one string compares the whole row.
		return value(ctx, "SELECT IMPORTANT_FOLDER_NAME||' '||IMPORTANT_FOLDER_COLOR||' '||IMPORTANT_FOLDER_TYPE||' '||SEQ FROM IMPORTANT_FOLDER WHERE IMPORTANT_FOLDER_NO=?", no);
	}

	@Test
	public void foldersAreCreatedEditedReorderedAndDeleted() throws Exception {
		// The two folders are made in this order and get numbers and SEQ 2 and 3, after folder 1.
		for (String[] made : new String[][] { { "Work", "red" }, { "Family", "blue" } }) {
			controller.get().findViewById(R.id.btn_add).performClick();
			Activity_Important_Folder_Detail detail = Robolectric.buildActivity(Activity_Important_Folder_Detail.class,
					shadowOf(controller.get()).getNextStartedActivity()).setup().get();
			// Autosave cannot be switched on for a folder that is not saved yet.
			assertFalse(detail.findViewById(R.id.chk_autosave).isEnabled());
			((EditText) detail.findViewById(R.id.edit_folder_name)).setText(made[0]);
			((RadioButton) detail.findViewById(made[1].equals("red") ? R.id.radio_folder_color_red : R.id.radio_folder_color_blue)).setChecked(true);
			save(detail);
		}
		assertEquals("Work red manual 2", folder(2));
		assertEquals("Family blue manual 3", folder(3));
		until(() -> folders.getChildCount() == 3);

		// Work: autosave with a typed number and a contact's numbers
		Activity_Important_Folder_Detail detail = Robolectric.buildActivity(Activity_Important_Folder_Detail.class, folderMenu(1, 1)).setup().get();
		assertEquals("Work", ((TextView) detail.findViewById(R.id.edit_folder_name)).getText().toString());
		// Switching autosave on shows the list of numbers.
		detail.findViewById(R.id.chk_autosave).performClick();
		assertEquals(View.VISIBLE, detail.findViewById(R.id.layout_contact).getVisibility());
		type(detail, "Shop", "010-5555-6666");
		detail.findViewById(R.id.btn_add_contact).performClick();
		press(AlertDialog.BUTTON_POSITIVE);
		// The picker returns contact 7, and confirming adds both of Choi's numbers: 3 entries with
		// the typed one.
		shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(3, ((ListView) detail.findViewById(R.id.list)).getAdapter().getCount());
		// This call is stored before the save. Taking the offer afterwards (entry 1) files it into
		// folder 2.
		int call = record(ctx, "OUTGOING", "01055556666", "Shop", 20, "2026.12.03 10:00:00");
		detail.findViewById(R.id.btn_save).performClick();
		press(AlertDialog.BUTTON_POSITIVE);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);	// the offer: also file the earlier calls
		assertTrue(detail.isFinishing());
		controller.pause().resume();
		assertEquals("Y 2", value(ctx, "SELECT IMPORTANT_YN||' '||IMPORTANT_FOLDER_NO FROM CALL_HISTORY WHERE HISTORY_NO=?", call));
		assertEquals("Work red autosave 2", folder(2));
		// Numbers are stored without dashes and sorted here: 010-5555-6666 becomes 01055556666,
		// 010-7777-8888 becomes 01077778888 and 02-123-4567 becomes 021234567.
		assertEquals("01055556666 01077778888 021234567", value(ctx, "SELECT GROUP_CONCAT(CONTACT_PHONE_NUMBER, ' ') FROM "
				+ "(SELECT CONTACT_PHONE_NUMBER FROM IMPORTANT_FOLDER_SELECTED_NUMBER WHERE IMPORTANT_FOLDER_NO=2 ORDER BY 1)"));

		// Work's number, typed with dashes in Family, is refused
		until(() -> name(2).equals("Family"));
		Activity_Important_Folder_Detail family = Robolectric.buildActivity(Activity_Important_Folder_Detail.class, folderMenu(2, 1)).setup().get();
		// The same number typed with dashes is matched against Work's undashed one. The dialog
		// names the owning folder, and nothing is added.
		type(family, "Shop", "010-5555-6666");
		assertEquals("This number already belongs to another folder:\nWork", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(0, ((ListView) family.findViewById(R.id.list)).getAdapter().getCount());

		// Family goes up above Work, not above the first folder, and down again
		until(() -> name(2).equals("Family"));
		// Moving Family (row 2) up swaps its SEQ with Work's: Family gets 2 and Work gets 3.
		folders.getChildAt(2).findViewById(R.id.chk_select).performClick();
		controller.get().findViewById(R.id.btn_up).performClick();
		assertEquals("Family blue manual 2", folder(3));
		assertEquals("Work red autosave 3", folder(2));
		until(() -> name(1).equals("Family"));
		// Family now sits just below folder 1. A second move up is refused with dialog5, and down
		// brings it back to SEQ 3.
		controller.get().findViewById(R.id.btn_up).performClick();
		assertEquals(ctx.getString(R.string.history_importantfolder_dialog5_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		controller.get().findViewById(R.id.btn_down).performClick();
		assertEquals("Family blue manual 3", folder(3));

		// deleting Work takes its numbers and unfiles its calls
		until(() -> name(1).equals("Work"));
		// Entry 2 of the folder menu deletes the folder once confirmed.
		folderMenu(1, 2);
		press(AlertDialog.BUTTON_POSITIVE);
		until(() -> folders.getChildCount() == 2);
		// No folder row is left, so the lookup returns null.
		assertNull(folder(2));
		assertEquals("0", value(ctx, "SELECT COUNT(*) FROM IMPORTANT_FOLDER_SELECTED_NUMBER WHERE IMPORTANT_FOLDER_NO=2"));
		assertEquals("N", value(ctx, "SELECT IMPORTANT_YN FROM CALL_HISTORY WHERE HISTORY_NO=?", call));
	}

	@Test
	public void numberOfAFolderNamedWithADollarIsRefused() throws Exception {
		// A '$' in the folder name must reach the refusal message as typed.
		value(ctx, "INSERT INTO IMPORTANT_FOLDER (IMPORTANT_FOLDER_NO, IMPORTANT_FOLDER_TYPE, IMPORTANT_FOLDER_NAME, IMPORTANT_FOLDER_COLOR, SEQ) VALUES (2, 'autosave', 'Cost $5', 'red', 2)");
		// Stores 01055556666 in folder 2 the way a typed number is kept, with an empty CONTACT_ID.
		value(ctx, "INSERT INTO IMPORTANT_FOLDER_SELECTED_NUMBER (IMPORTANT_FOLDER_NO, SELECTED_CONTACT_TYPE, CONTACT_ID, CONTACT_PHONE_NUMBER, CONTACT_NAME) VALUES (2, 'CONTACT_PHONE_NUMBER', '', '01055556666', 'Shop')");
		controller.get().findViewById(R.id.btn_add).performClick();
		Activity_Important_Folder_Detail detail = Robolectric.buildActivity(Activity_Important_Folder_Detail.class,
				shadowOf(controller.get()).getNextStartedActivity()).setup().get();
		type(detail, "Shop", "01055556666");
		assertEquals("This number already belongs to another folder:\nCost $5", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void longPressOnAFolderAsksOnlyToOpenIt() throws Exception {
		View row = folders.getChildAt(0);
		// The touch lands 20 px inside the row's right edge, halfway down the row.
		float x = row.getWidth() - 20, y = row.getTop() + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		folders.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Holding past the tap timeout plus the long-press timeout, with 100 ms to spare, lets the
		// long click fire before the finger lifts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
		folders.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
		// A long press shows the dialog1 message rather than the folder menu.
		assertEquals(ctx.getString(R.string.history_importantfolder_dialog1_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void folderOpensItsOwnListAndUnmarksThere() throws Exception {
		int in_folder = record(ctx, "OUTGOING", "01011112222", "Kim", 30, "2026.12.01 10:00:00");
		int also = record(ctx, "INCOMING", "01033334444", "Lee", 90, "2026.12.01 11:00:00");
		int normal = record(ctx, "INCOMING", "01055556666", "", 10, "2026.12.02 09:00:00");
		// Two calls are filed straight into folder 1. The resume makes the folder list recount
		// them.
		value(ctx, "UPDATE CALL_HISTORY SET IMPORTANT_YN='Y', IMPORTANT_FOLDER_NO=1 WHERE HISTORY_NO IN (?, ?)", in_folder, also);
		controller.pause().resume();
		// Kim's call counts as outgoing and Lee's as incoming.
		until(() -> ((TextView) folders.getChildAt(0).findViewById(R.id.txt_folder_desc)).getText().toString()
				.equals("Total 2 (outgoing 1, incoming 1)"));

		// Entry 0 of the folder menu opens the folder's own Activity_History.
		Activity_History folder = Robolectric.buildActivity(Activity_History.class, folderMenu(0, 0)).setup().get();
		ListView list = (ListView) folder.findViewById(R.id.list);
		// Lee at 11:00 comes before Kim at 10:00.
		until(() -> list.getCount() == 2 && list.getItemIdAtPosition(0) == also && list.getItemIdAtPosition(1) == in_folder);
		// Inside a folder the bulk button reads "Not important".
		assertEquals("Not important", ((Button) folder.findViewById(R.id.btn_important)).getText().toString());
		shadowOf(list).performItemClick(0);
		until(() -> !folder.getSupportLoaderManager().hasRunningLoaders());
		// Here row entry 2 unmarks the call. The folder list drops to one row and IMPORTANT_YN
		// goes back to N.
		menuEntry(2);
		until(() -> list.getCount() == 1);
		assertEquals("N", value(ctx, "SELECT IMPORTANT_YN FROM CALL_HISTORY WHERE HISTORY_NO=?", also));

		Activity_History history = normalList();
		ListView normal_list = (ListView) history.findViewById(R.id.list);
		// The normal list shows the unfiled call and the unmarked one, newest first. Kim's call
		// stays filed and is left out.
		until(() -> normal_list.getCount() == 2 && normal_list.getItemIdAtPosition(0) == normal && normal_list.getItemIdAtPosition(1) == also);
	}
}
