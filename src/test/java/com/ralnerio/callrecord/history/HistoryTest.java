/*
 * Covers Activity_History with the three calls from threeCalls. It checks grouping by day, the
 * type and star filter, search over name, number and memo, sort orders, selection, each entry of
 * the row menu, and bulk delete, share and filing. The list reloads through loaders, so checks
 * wait through shows or until rather than asserting right after an action. Rows are identified by
 * item id, which equals HISTORY_NO.
 */
package com.ralnerio.callrecord.history;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralnerio.callrecord.R;
import com.ralnerio.callrecord.setting.ignore.Activity_Ignore_List;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The list and its row and bulk actions, on Activity_History as the drawer opens it. */
public class HistoryTest extends Calls {
	Activity_History history;
	ListView list;

	@Before
	public void setUp() throws Exception {
		threeCalls();
		history = normalList();
		list = (ListView) history.findViewById(R.id.list);
		until(() -> list.getCount() == 3);
	}

	/** Waits until the list shows these recordings, top to bottom. */
	void shows(int... history_no) throws Exception {
		// Builds the expected row string. Ids 3 and 1 give "3 1 ", and shows() with no ids expects
		// an empty list.
		String expected = "";
		for (int no : history_no) expected += no + " ";
		// A final copy of the string, so the lambda can capture it.
		String want = expected;
		until(() -> {
			String rows = "";
			for (int i = 0; i < list.getCount(); i++) rows += list.getItemIdAtPosition(i) + " ";
			return rows.equals(want);
		});
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Taps a row, then (once the list has been requeried, as a person is slower) an entry of its menu. */
	void rowMenu(int row, int entry) throws Exception {
		shadowOf(list).performItemClick(row);
		// Picking the entry only after the loaders stop keeps the click from racing the reload
		// that the tap starts.
		until(() -> !history.getSupportLoaderManager().hasRunningLoaders());
		menuEntry(entry);
	}

	@Test
	public void listsByDayAndFiltersSearchesSortsSelects() throws Exception {
		// Newest first: park (12.02), then Lee at 11:00 and Kim at 10:00 on 12.01.
		shows(park, lee, kim);
		// 30 + 90 + 10 = 130 s, shown as 2min 10sec.
		assertTrue(text(history.findViewById(android.R.id.content), R.id.txt_history_summary).startsWith("3 recordings, total 2min 10sec"));
		// Row 0 heads 12.02 with one call and row 1 heads 12.01 with two. Row 2 shares row 1's
		// day, so its header is hidden.
		assertEquals("1 calls", text(list.getChildAt(0), R.id.txt_section_right));
		assertEquals("2 calls", text(list.getChildAt(1), R.id.txt_section_right));
		assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.layout_section).getVisibility());

		Spinner spin = (Spinner) history.findViewById(R.id.spin_search);
		// Position 1 leaves only the outgoing call and position 2 only the incoming ones. Lee is
		// starred while the incoming filter shows him at row 1, so position 3 then shows Lee
		// alone.
		spin.setSelection(1);
		shows(kim);
		spin.setSelection(2);
		shows(park, lee);
		list.getChildAt(1).findViewById(R.id.img_star).performClick();
		spin.setSelection(3);
		shows(lee);
		spin.setSelection(0);
		shows(park, lee, kim);

		shadowOf(history).clickMenuItem(R.id.item_search);
		EditText search = (EditText) history.findViewById(R.id.edit_search_text);
		search.setText("Kim");
		shows(kim);
		// A dashed fragment still finds the number stored without dashes, 01055556666.
		search.setText("5555-6666");
		shows(park);
		value(ctx, "UPDATE CALL_HISTORY SET MEMO='contract' WHERE HISTORY_NO=?", lee); // as the memo dialogs save it
		search.setText("contr");
		shows(lee);
		shadowOf(history).clickMenuItem(R.id.item_search);
		shows(park, lee, kim);
		shadowOf(history).clickMenuItem(R.id.item_search);
		// The third click reopened the search box, and Back is consumed to close it.
		assertTrue(history.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));	// closes the search box
		assertFalse(history.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));	// left to the system

		shadowOf(history).clickMenuItem(R.id.item_order);
		// Order entry 1 sorts by length ascending (park 10 s, Kim 30 s, Lee 90 s). Entry 2
		// reverses that, and entry 0 at 410 restores the newest-first order.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shows(park, kim, lee);
		shadowOf(history).clickMenuItem(R.id.item_order);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		shows(lee, kim, park);

		// item_check toggles between selecting every row and none.
		shadowOf(history).clickMenuItem(R.id.item_check);
		assertEquals(3, history.getSelectedItem().size());
		shadowOf(history).clickMenuItem(R.id.item_check);
		assertEquals(0, history.getSelectedItem().size());
		shadowOf(history).clickMenuItem(R.id.item_order);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shows(park, lee, kim);
		// Tapping the 12.01 header selects that day's two calls only, leaving out park.
		list.getChildAt(1).findViewById(R.id.layout_section).performClick();
		assertEquals(2, history.getSelectedItem().size());
		assertFalse(history.getSelectedItem().contains(park + ""));
	}

	@Test
	public void rowMenuDetailsMemoShareCallBlockAndFile() throws Exception {
		// Row menu entries used here: 1 details, 8 memo, 5 share, 4 call, 6 block, 2 file into a
		// folder.
		rowMenu(1, 1);
		String detail = text(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView(), R.id.txt_detail);
		assertTrue(detail, detail.contains("Lee") && detail.contains("1min 30sec") && detail.contains(file(lee).getPath()));

		rowMenu(1, 8);
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.edit_memo)).setText("call back");
		press(AlertDialog.BUTTON_POSITIVE);
		// The row shows a saved memo with the prefix "memo : ".
		until(() -> text(list.getChildAt(1), R.id.txt_memo).equals("memo : call back"));
		rowMenu(1, 8);
		// The negative button of the memo dialog clears the saved memo, so MEMO is empty again.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("", value(ctx, "SELECT MEMO FROM CALL_HISTORY WHERE HISTORY_NO=?", lee));

		rowMenu(1, 5);
		// The share goes through a chooser. The ACTION_SEND carrying the file Uri is the chooser's
		// EXTRA_INTENT.
		Intent send = shadowOf(history).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("audio/3gp", send.getType());
		assertEquals(Uri.fromFile(file(lee)), send.getParcelableExtra(Intent.EXTRA_STREAM));

		rowMenu(1, 4);
		// Calling asks first. Nothing is started until the positive button.
		assertNull(shadowOf(history).getNextStartedActivity());
		press(AlertDialog.BUTTON_POSITIVE);
		Intent call = shadowOf(history).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:01033334444", call.getDataString());

		rowMenu(1, 6);
		// With the default block type the entry opens the ignore list. With type 2 it writes
		// IMPORTANT_FOLDER's sibling table IGNORE_PERSON directly, and blocking twice still leaves
		// one row.
		assertEquals(Activity_Ignore_List.class.getName(), shadowOf(history).getNextStartedActivity().getComponent().getClassName());
		pref.edit().putInt("pref_ignore_type", 2).commit();
		rowMenu(1, 6);
		rowMenu(1, 6);
		assertEquals("1", value(ctx, "SELECT COUNT(*) FROM IGNORE_PERSON WHERE CONTACT_PHONE_NUMBER='01033334444'"));

		rowMenu(1, 2);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Filing Lee into the first offered folder, number 1, takes him out of the normal list.
		shows(park, kim);
		assertEquals("Y 1", value(ctx, "SELECT IMPORTANT_YN||' '||IMPORTANT_FOLDER_NO FROM CALL_HISTORY WHERE HISTORY_NO=?", lee));
	}

	File file(int history_no) {
		return new File(value(ctx, "SELECT FILE_NAME FROM CALL_HISTORY WHERE HISTORY_NO=?", history_no));
	}

	String left(int history_no) {
		// Adds up Lee's rows left in the three tables. "0" means the call, its split row and any
		// marks are all gone.
		return value(ctx, "SELECT (SELECT COUNT(*) FROM CALL_HISTORY WHERE HISTORY_NO=?) + (SELECT COUNT(*) FROM CALL_HISTORY_SPLIT WHERE CALL_HISTORY_NO=?)"
				+ " + (SELECT COUNT(*) FROM CALL_HISTORY_MARK_IMPORTANT WHERE HISTORY_NO=?)", history_no, history_no, history_no);
	}

	@Test
	public void deleteRemovesFileAndRowsOfOneOrAllSelected() throws Exception {
		File lee_file = file(lee);
		// A mark row, so the delete must also clear CALL_HISTORY_MARK_IMPORTANT.
		value(ctx, "INSERT INTO CALL_HISTORY_MARK_IMPORTANT (HISTORY_NO, MARK_POSITION, MEMO) VALUES (?, 1000, 'm')", lee);
		rowMenu(1, 7);
		press(AlertDialog.BUTTON_POSITIVE);
		shows(park, kim);
		assertFalse(lee_file.exists());
		assertEquals("0", left(lee));

		File kim_file = file(kim);
		// Select all, then bulk delete the two calls that remain.
		shadowOf(history).clickMenuItem(R.id.item_check);
		history.findViewById(R.id.btn_del).performClick();
		press(AlertDialog.BUTTON_POSITIVE);
		shows();
		assertFalse(kim_file.exists());
		assertEquals("0", left(kim));
		assertEquals("0", left(park));
	}

	@Test
	public void selectedRowsAreSharedAndFiledTogether() throws Exception {
		// Selects park (row 0) and Kim (row 2).
		list.getChildAt(0).findViewById(R.id.chk_select).performClick();
		list.getChildAt(2).findViewById(R.id.chk_select).performClick();
		// After confirming, the chooser wraps one ACTION_SEND_MULTIPLE carrying both files.
		history.findViewById(R.id.btn_send).performClick();
		press(AlertDialog.BUTTON_POSITIVE);
		Intent send = shadowOf(history).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, files.size());
		assertTrue(files.contains(Uri.fromFile(file(kim))) && files.contains(Uri.fromFile(file(park))));

		// Filing asks for confirmation, then offers folders. Entry 0 is folder 1, and both
		// selected calls leave the list.
		history.findViewById(R.id.btn_important).performClick();
		press(AlertDialog.BUTTON_POSITIVE);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shows(lee);
		assertEquals("2", value(ctx, "SELECT COUNT(*) FROM CALL_HISTORY WHERE IMPORTANT_YN='Y' AND IMPORTANT_FOLDER_NO=1"));
		// Only Lee's 90 s call remains, shown as 1min 30sec.
		assertTrue(text(history.findViewById(android.R.id.content), R.id.txt_history_summary).startsWith("1 recordings, total 1min 30sec"));
	}

	@Test
	public void waitingCallHandedOverIsLabelledSo() throws Exception {
		value(ctx, "UPDATE CALL_HISTORY SET CALL_TYPE='INCOMING_INHERIT' WHERE HISTORY_NO=?", lee);
		// A fresh screen reads the changed CALL_TYPE when it is set up.
		ListView rows = (ListView) normalList().findViewById(R.id.list);
		until(() -> rows.getChildCount() == 3);
		assertTrue(text(rows.getChildAt(1), R.id.txt_top_right).startsWith("Incoming (call waiting)  "));
	}
}
