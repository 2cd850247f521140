/*
 * Checks the small home-screen widget through Robolectric's widget manager; before each test a
 * widget of AppWidgetProvider with layout widget_small is created, with English set as the
 * language. tap clicks the widget's layout, idles the main looper and requires the last broadcast
 * to name the app's package, and shown reads the on/off label. The tests toggle pref_service_onoff
 * both from the widget and from the settings list, and move create_date back past the trial to see
 * the widget refuse.
 */
package com.ralnerio.callrecord.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnerio.callrecord.R;
import com.ralnerio.callrecord.setting.Activity_Setting_Section1;
import com.ralnerio.callrecord.setting.Activity_Setting_V2;

import java.time.LocalDate;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

/** The home-screen widget shows and toggles recording; after the trial it refuses. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	Application app;
	SharedPreferences pref;
	ShadowAppWidgetManager widgets;
	int id;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		pref = PreferenceManager.getDefaultSharedPreferences(app);
		// English, so the label reads On or Off as the assertions expect.
		pref.edit().putString("pref_language_code", "en").commit();
		widgets = shadowOf(AppWidgetManager.getInstance(app));
		// shown and tap look the widget up by this id.
		id = widgets.createWidget(AppWidgetProvider.class, R.layout.widget_small);
	}

	String shown() {
		return ((TextView) widgets.getViewFor(id).findViewById(R.id.txt_swich)).getText().toString();
	}

	void tap() {
		widgets.getViewFor(id).findViewById(R.id.layout_widget).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		explicit();
	}

	/** Android 8+ delivers to manifest receivers only the broadcasts that name their package. */
	void explicit() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Only the latest broadcast is checked; an empty list fails here with an index error.
		assertEquals(app.getPackageName(), sent.get(sent.size() - 1).getPackage());
	}

	@Test
	public void tapTogglesRecordingAndIsRefusedAfterTrial() {
		// Recording starts on, and each tap flips both the label and the preference; turning it
		// off shows setting_list_subtitle_1_2.
		assertEquals("On", shown());
		tap();
		assertEquals("Off", shown());
		assertFalse(pref.getBoolean("pref_service_onoff", true));
		assertEquals(app.getString(R.string.setting_list_subtitle_1_2), ShadowToast.getTextOfLatestToast());
		tap();
		assertEquals("On", shown());
		assertTrue(pref.getBoolean("pref_service_onoff", false));

		// A create date 20 days back; the refusal toast must name that day D and D plus 13 days.
		LocalDate created = LocalDate.now().minusDays(20);
		pref.edit().putString("create_date", created.toString()).commit();
		// From On, the first tap turns recording off; the second would turn it back on but is
		// refused, leaving Off and the preference false.
		tap();
		tap();
		assertEquals("Off", shown());
		assertFalse(pref.getBoolean("pref_service_onoff", true));
		String toast = ShadowToast.getTextOfLatestToast();
		assertTrue(toast, toast.contains(created.toString()) && toast.contains(created.plusDays(13).toString()));
	}

	@Test
	public void settingsSwitchRefreshesWidget() {
		Activity_Setting_V2 setting = Robolectric.buildActivity(Activity_Setting_V2.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		for (Fragment f : setting.getSupportFragmentManager().getFragments()) {
			// Row 1 of Section1 is the recording switch; clicking it must broadcast to the package
			// and refresh the widget to Off.
			if (f instanceof Activity_Setting_Section1) shadowOf((ListView) f.getView().findViewById(R.id.list)).performItemClick(1);
		}
		shadowOf(Looper.getMainLooper()).idle();
		explicit();
		assertFalse(pref.getBoolean("pref_service_onoff", true));
		assertEquals("Off", shown());
	}
}
