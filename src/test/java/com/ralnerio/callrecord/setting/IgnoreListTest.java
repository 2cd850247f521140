/*
 * Opens the ignore list through Section2's row 6, adds one entry picked from the fake contacts and
 * more typed by hand, switches the ignore type and deletes an entry, checking IGNORE_PERSON and
 * the list after each step. recorded() plays a call through phone-state broadcasts and reports
 * whether CallRecordService was started, so the type setting is checked against the recording job
 * itself.
 */
package com.ralnerio.callrecord.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.ralnerio.callrecord.setting.Settings.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.ralnerio.callrecord.R;
import com.ralnerio.callrecord.service.CallRecordService;
import com.ralnerio.callrecord.setting.ignore.Activity_Ignore_List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The ignore list, opened from Section2, and the recording job following it. */
@RunWith(RobolectricTestRunner.class)
public class IgnoreListTest {

	Context ctx;
	Activity_Ignore_List ignore;

	@Before
	public void setUp() {
		ctx = phone();
		Contacts.install();
		Activity_Setting_V2 setting = open();
		row(page(setting, Activity_Setting_Section2.class), 6);
		// The ignore screen is built from the intent the settings screen started, so it gets
		// whatever extras that row passes.
		ignore = Robolectric.buildActivity(Activity_Ignore_List.class, shadowOf(setting).getNextStartedActivity()).setup().get();
	}

	String count() {
		return one(ctx, "SELECT COUNT(*) FROM IGNORE_PERSON");
	}

	void typed(String number) {
		ignore.findViewById(R.id.btn_add_ignore).performClick();
		// In the add dialog the negative button leads to typing a name and number; the positive
		// button, used in the test, opens the contacts picker.
		press(AlertDialog.BUTTON_NEGATIVE);
		((EditText) dialog().findViewById(R.id.edit_contact_name)).setText("typed");
		((EditText) dialog().findViewById(R.id.edit_contact_phone_number)).setText(number);
		press(AlertDialog.BUTTON_POSITIVE);
	}

	/** A call from the number: whether the recording job starts. */
	boolean recorded(String number) {
		// Ringing then off-hook is the order in which the call reaches the recording decision for
		// its incoming number.
		String[] states = { TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_OFFHOOK };
		for (String state : states) {
			ctx.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state)
					.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
			idle();
		}
		boolean started = false;
		// Drains every started service so none carries over to the next call, counting only
		// CallRecordService.
		for (Intent i; (i = shadowOf((Application) ctx).getNextStartedService()) != null;) {
			started |= i.getComponent() != null && i.getComponent().getClassName().equals(CallRecordService.class.getName());
		}
		// IDLE ends the call so the next recorded() starts from a fresh call.
		ctx.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
		idle();
		return started;
	}

	@Test
	public void addFromContactsAndTypedDeleteAndTheJobFollows() {
		ignore.findViewById(R.id.btn_add_ignore).performClick();
		press(AlertDialog.BUTTON_POSITIVE);
		Intent pick = shadowOf(ignore).getNextStartedActivity();
		// The result points at contact ID 7, which Contacts.query answers with its one name and
		// number.
		shadowOf(ignore).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, Contacts.ID)));
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Contacts.NAME, one(ctx, "SELECT CONTACT_NAME FROM IGNORE_PERSON WHERE CONTACT_PHONE_NUMBER=?", Contacts.NUMBER));

		typed("010-5555-6666"); // the same number: refused
		assertEquals("1", count());
		typed("0299998888");
		assertEquals("2", count());

		((Spinner) ignore.findViewById(R.id.spin_ignore_type)).setSelection(2);
		// Selection 2 is saved as pref_ignore_type 2; under it the ignored contact's number is not
		// recorded while an unlisted number is.
		idle();
		assertEquals(2, PreferenceManager.getDefaultSharedPreferences(ctx).getInt("pref_ignore_type", 0));
		assertFalse(recorded(Contacts.NUMBER));
		assertTrue(recorded("0311112222"));

		ListView list = (ListView) ignore.findViewById(R.id.list);
		// Deleting the first entry must shrink the table and the shown list to one row each.
		list.getChildAt(0).findViewById(R.id.btn_del).performClick();
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("1", count());
		assertEquals(1, list.getAdapter().getCount());
	}
}
