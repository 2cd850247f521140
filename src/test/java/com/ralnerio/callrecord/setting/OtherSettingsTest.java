/*
 * Drives Section3's rows by position: lock password (1), the .nomedia switch (2), theme (7),
 * recording start icon (9), player reset (10), share (11) and reset all (12). Each test checks the
 * preference, file or started and stopped component that the row's dialog leaves behind.
 */
package com.ralnerio.callrecord.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.ralnerio.callrecord.setting.Settings.*;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.ListView;

import com.ralnerio.callrecord.Activity_Intro;
import com.ralnerio.callrecord.R;
import com.ralnerio.callrecord.common.CommonUtil;
import com.ralnerio.callrecord.service.CallRecordService;
import com.ralnerio.callrecord.service.CloudSyncService;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Section3's other settings. */
@RunWith(RobolectricTestRunner.class)
public class OtherSettingsTest {

	Context ctx;
	SharedPreferences pref;
	Activity_Setting_V2 setting;
	ListView section3;

	@Before
	public void setUp() {
		ctx = phone();
		pref = PreferenceManager.getDefaultSharedPreferences(ctx);
		setting = open();
		section3 = page(setting, Activity_Setting_Section3.class);
	}

	void password(String one, String two) {
		row(section3, 1);
		((EditText) dialog().findViewById(R.id.edit_passwd1)).setText(one);
		((EditText) dialog().findViewById(R.id.edit_passwd2)).setText(two);
		press(AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void lockPasswordIsAskedAtTheNextStart() {
		// A mismatched pair and a short matching pair are both refused, so pref_passwd stays empty
		// until a matching four-digit pair is given.
		password("1234", "1243");
		password("12", "12");
		assertEquals("", pref.getString("pref_passwd", ""));
		password("1234", "1234");
		assertEquals("1234", pref.getString("pref_passwd", ""));
		// With pref_passwd set, starting the intro screen must show the dialog holding
		// edit_passwd.
		Robolectric.buildActivity(Activity_Intro.class).setup();
		idle();
		assertNotNull(dialog().findViewById(R.id.edit_passwd));
	}

	@Test
	public void themeRestartsTheScreenInIt() {
		row(section3, 7);
		// Item 0 finishes the screen and starts it again; the rebuilt screen must resolve
		// isLightTheme to 0.
		choose(0);
		assertTrue(setting.isFinishing());
		Intent restart = shadowOf(setting).getNextStartedActivity();
		Activity_Setting_V2 again = Robolectric.buildActivity(Activity_Setting_V2.class, restart).setup().get();
		TypedValue light = new TypedValue();
		again.getTheme().resolveAttribute(R.attr.isLightTheme, light, true);
		assertEquals(0, light.data);
	}

	@Test
	public void nomediaIconPlayerShareAndReset() {
		File nomedia = new File(CommonUtil.getPath(ctx), ".nomedia");
		row(section3, 2);
		// Item 0 creates .nomedia in the storage folder and item 1 removes it again.
		choose(0);
		assertTrue(nomedia.exists());
		row(section3, 2);
		choose(1);
		assertFalse(nomedia.exists());

		row(section3, 9);
		choose(1);
		assertEquals(1, pref.getInt("pref_display_recording_start_icon", 0));

		// Non-default values are set first so the reset rows below can be seen changing them.
		pref.edit().putString("selected_player", "com.example.player").putInt("pref_audio_format", 2).putBoolean("pref_service_onoff", false).commit();
		row(section3, 10);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("", pref.getString("selected_player", null));

		row(section3, 11);
		// The share row starts a chooser, and the text being shared sits in the chooser's
		// EXTRA_INTENT.
		Intent share = shadowOf(setting).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.ralnerio.callrecord"));

		row(section3, 12);
		press(AlertDialog.BUTTON_POSITIVE);
		// Reset all puts pref_audio_format back to 0 and the service switch on, and stops
		// CallRecordService and then CloudSyncService in that order.
		assertEquals(0, pref.getInt("pref_audio_format", 2));
		assertTrue(pref.getBoolean("pref_service_onoff", false));
		assertEquals(CallRecordService.class.getName(), shadowOf((Application) ctx).getNextStoppedService().getComponent().getClassName());
		assertEquals(CloudSyncService.class.getName(), shadowOf((Application) ctx).getNextStoppedService().getComponent().getClassName());
	}
}
