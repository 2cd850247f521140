/*
 * Sets Section1's rows by position and checks both the stored preferences and what
 * CallRecordService records with them. The service is run directly after the previous call's type
 * and number are seeded, and its CALL_HISTORY row shows the source, rate and file type chosen. The
 * on/off row is checked to stop the service and broadcast a widget refresh, and to be refused once
 * create_date lies 30 days back.
 */
package com.ralnerio.callrecord.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.ralnerio.callrecord.setting.Settings.*;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;

import com.ralnerio.callrecord.R;
import com.ralnerio.callrecord.service.CallRecordService;

import java.time.LocalDate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Section1's recording settings, and the recording job using them. */
@RunWith(RobolectricTestRunner.class)
public class RecordingSettingsTest {

	Context ctx;
	SharedPreferences pref;
	Application app;

	@Before
	public void setUp() {
		ctx = phone();
		app = (Application) ctx;
		pref = PreferenceManager.getDefaultSharedPreferences(ctx);
	}

	@Test
	public void choicesAreWhatTheRecordingJobUses() {
		ListView section1 = page(open(), Activity_Setting_Section1.class);
		row(section1, 3);
		choose(1); // MIC
		row(section1, 4);
		choose(2); // MP3
		row(section1, 5);
		choose(4); // 44Khz
		row(section1, 6);
		choose(4); // 5 seconds
		row(section1, 7);
		((CheckBox) dialog().findViewById(R.id.chk_volume_yn)).setChecked(true);
		((SeekBar) dialog().findViewById(R.id.seek_volume)).setProgress(150);
		// The volume check and level reach the preferences only when the positive button is
		// pressed.
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(4, pref.getInt("pref_recording_delay", 2));
		assertTrue(pref.getBoolean("pref_volume_yn", false));
		assertEquals(150, pref.getInt("pref_volume", 100));

		// The service takes the call it records from these two preferences.
		pref.edit().putString("PREV_CALL_TYPE", "INCOMING").putString("PREV_PHONE_NUMBER", "01012345678").commit();
		// Create, one start command and destroy run a whole recording cycle, which writes the
		// CALL_HISTORY row.
		Robolectric.buildService(CallRecordService.class).create().startCommand(0, 1).destroy();
		// Item 1 of row 3 is stored as AUDIO_SOURCE 1, row 5's choice as 44Khz, and SUBSTR(...,
		// -3) keeps the file name's last three characters, the mp3 extension from row 4.
		assertEquals("1 44Khz mp3", one(ctx, "SELECT AUDIO_SOURCE||' '||SAMPLING_RATE||' '||SUBSTR(FILE_NAME, -3) FROM CALL_HISTORY"));
	}

	@Test
	public void switchOffStopsTheServiceAndRefreshesTheWidget() {
		ListView section1 = page(open(), Activity_Setting_Section1.class);
		// The first click turns the switch off, stops the service and sends the widget refresh as
		// the first broadcast; the second click turns it back on.
		row(section1, 1);
		assertFalse(pref.getBoolean("pref_service_onoff", true));
		assertEquals(CallRecordService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals("com.ralnerio.callrecord.widget.refresh", shadowOf(app).getBroadcastIntents().get(0).getAction());
		row(section1, 1);
		assertTrue(pref.getBoolean("pref_service_onoff", false));
	}

	@Test
	public void switchIsRefusedAfterTheTrial() {
		// With create_date 30 days back, the switch shows the expiration dialog instead, stays off
		// and stops no service.
		pref.edit().putString("create_date", LocalDate.now().minusDays(30).toString()).putBoolean("pref_service_onoff", false).commit();
		ListView section1 = page(open(), Activity_Setting_Section1.class);
		row(section1, 1);
		assertEquals(ctx.getString(R.string.setting_expiration_dialog_title), shadowOf(dialog()).getTitle().toString());
		press(AlertDialog.BUTTON_POSITIVE);
		assertFalse(pref.getBoolean("pref_service_onoff", true));
		assertNull(shadowOf(app).getNextStoppedService());
	}
}
