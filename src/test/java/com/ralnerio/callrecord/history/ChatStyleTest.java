/*
 * Covers the chat-style screen for one number. setUp stores one call from Lee and 22 calls from
 * Kim, opens the normal list and taps the chat button on the top row. It then builds
 * Activity_History_ChatStyle from the intent that the list started. Only 20 of the 22 bubbles show
 * at first, so scrolling to the end must load the rest. Each bubble view's id is its HISTORY_NO,
 * which lets the tests query the rows behind a bubble.
 */
package com.ralnerio.callrecord.history;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralnerio.callrecord.R;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** One number's recordings as bubbles, opened from the list's chat button. */
public class ChatStyleTest extends Calls {
	Activity_History_ChatStyle chat;
	LinearLayout bubbles;

	@Before
	public void setUp() throws Exception {
		// The player test builds Activity_History_Player from whatever the play button starts,
		// with this player choice in place.
		pref.edit().putString("selected_player", "my_player").commit();
		record(ctx, "INCOMING", "01033334444", "Lee", 50, "2026.12.01 09:00:00");
		// Kim's calls alternate between OUTGOING and INCOMING from 10:00 to 10:21, a day after
		// Lee's call, and last 10 to 31 seconds. The newest call, i=21, lasts 31 s.
		for (int i = 0; i < 22; i++) {
			record(ctx, i % 2 == 0 ? "OUTGOING" : "INCOMING", "01011112222", "Kim", 10 + i, String.format("2026.12.02 10:%02d:00", i));
		}
		Activity_History history = normalList();
		ListView list = (ListView) history.findViewById(R.id.list);
		// 23 rows in all. Kim's later day sorts first, so row 0 is one of Kim's calls and its chat
		// button counts 22.
		until(() -> list.getCount() == 23 && list.getChildCount() > 0);
		Button count = (Button) list.getChildAt(0).findViewById(R.id.btn_chatstyle);
		assertEquals("22", count.getText().toString());
		count.performClick();
		chat = Robolectric.buildActivity(Activity_History_ChatStyle.class, shadowOf(history).getNextStartedActivity()).setup().get();
		bubbles = (LinearLayout) chat.findViewById(R.id.layout_chat);
		// Waits for the first page of 20 bubbles and for the progress dialog to close, so each
		// test starts from a settled screen.
		until(() -> bubbles.getChildCount() == 20 && !chat.mProgress.isShowing());
	}

	String summary() {
		return ((TextView) chat.findViewById(R.id.txt_chatstyle_summary)).getText().toString();
	}

	/** Scrolls to the end of the bubbles, which loads the next page. */
	void scrollToEnd(int bubbles_then) throws Exception {
		ScrollView scroll = (ScrollView) chat.findViewById(R.id.layout_scroll);
		// Until the bubbles are taller than the viewport, scrollTo is clamped and cannot reach the
		// end that triggers the next page.
		until(() -> bubbles.getHeight() > scroll.getHeight());
		scroll.scrollTo(0, bubbles.getHeight());
		until(() -> bubbles.getChildCount() == bubbles_then && !chat.mProgress.isShowing());
	}

	/** The entry of a bubble's more menu. */
	void more(int bubble, int entry) {
		bubbles.getChildAt(bubble).findViewById(R.id.btn_more).performClick();
		menuEntry(entry);
	}

	@Test
	public void showsPagesOfBubblesWithDetailsMemoAndDelete() throws Exception {
		// The summary counts all 22 recordings, not only the 20 bubbles shown.
		assertTrue(summary(), summary().startsWith("22 recordings"));
		scrollToEnd(22);

		bubbles.getChildAt(0).findViewById(R.id.btn_detail).performClick();
		String detail = ((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().findViewById(R.id.txt_detail)).getText().toString();
		// Bubble 0 is the newest call, i=21, which lasts 10+21 = 31 seconds.
		assertTrue(detail, detail.contains("Kim") && detail.contains("31sec"));

		// a waiting call that Kim handed over to Choi; the memo rebuilds the bubble from its row
		value(ctx, "UPDATE CALL_HISTORY SET CALL_TYPE='INCOMING_INHERIT'||char(10)||'OUTGOING', PHONE_NUMBER='01011112222'||char(10)||'01099998888', "
				+ "CONTACTS_NAME='Kim'||char(10)||'Choi' WHERE HISTORY_NO=?", bubbles.getChildAt(0).getId());
		// Entry 3 of the more menu is the memo. Saving it rebuilds bubble 0 from the row just
		// rewritten, so its newline-joined type, number and name fields now show a waiting call
		// with both parties.
		more(0, 3);
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.edit_memo)).setText("hello");
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Memo\nhello", ((TextView) bubbles.getChildAt(0).findViewById(R.id.txt_memo)).getText().toString());
		String msg = ((TextView) bubbles.getChildAt(0).findViewById(R.id.txt_msg)).getText().toString();
		assertTrue(msg, msg.startsWith("Incoming (call waiting)\n"));
		bubbles.getChildAt(0).findViewById(R.id.btn_detail).performClick();
		detail = ((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().findViewById(R.id.txt_detail)).getText().toString();
		assertTrue(detail, detail.contains("Kim 01011112222") && detail.contains("Choi 01099998888"));

		int history_no = bubbles.getChildAt(1).getId();
		File file = new File(value(ctx, "SELECT FILE_NAME FROM CALL_HISTORY WHERE HISTORY_NO=?", history_no));
		// Entry 2 deletes. Confirming removes the audio file, the split rows and the bubble, and
		// the summary drops to 21.
		more(1, 2);
		press(AlertDialog.BUTTON_POSITIVE);
		assertFalse(file.exists());
		assertEquals("0", value(ctx, "SELECT COUNT(*) FROM CALL_HISTORY_SPLIT WHERE CALL_HISTORY_NO=?", history_no));
		assertEquals(21, bubbles.getChildCount());
		assertTrue(summary(), summary().startsWith("21 recordings"));
	}

	@Test
	public void nextPageAfterADeleteMissesNoRecording() throws Exception {
		// A bubble is deleted before the second page loads. The next page must still bring both
		// remaining calls, for 21 bubbles in total.
		more(1, 2);
		press(AlertDialog.BUTTON_POSITIVE);
		scrollToEnd(21);
		assertTrue(summary(), summary().startsWith("21 recordings"));
	}

	@Test
	public void playerStepsThroughTheBubblesAfterPagingAndChanges() throws Exception {
		scrollToEnd(22);
		// Entry 0 offers the folders. Picking the first files bubble 0 away, and it leaves this
		// screen.
		more(0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(21, bubbles.getChildCount());
		// Kim's 22 calls total 10+11+…+31 = (10+31)×22/2 = 451 s. Without the filed 31 s call that
		// leaves 420 s, shown as 7min 0sec.
		assertTrue(summary(), summary().startsWith("21 recordings, total 7min 0sec"));	// without the filed 31 s

		bubbles.getChildAt(5).findViewById(R.id.btn_play).performClick();
		ActivityController<Activity_History_Player> controller = Robolectric.buildActivity(Activity_History_Player.class,
				shadowOf(chat).getNextStartedActivity()).setup();
		Activity_History_Player player = controller.get();
		// The player is handed the tapped bubble's HISTORY_NO as a string.
		assertEquals(bubbles.getChildAt(5).getId() + "", player.history_no);
		player.btn_prev.performClick();
		assertEquals(bubbles.getChildAt(4).getId() + "", player.history_no);
		// From bubble 4, two steps forward land on bubble 6, so the player follows the on-screen
		// order that remains after paging and filing.
		player.btn_next.performClick();
		player.btn_next.performClick();
		assertEquals(bubbles.getChildAt(6).getId() + "", player.history_no);
		PlayerTest.close(controller);
	}
}
