/*
 * Drives the main screen's drawer and the settings language choice with Robolectric; native
 * graphics mode lets views really draw, which the drawer's slide needs. Each test starts from a
 * phone prepared by StartTest.phone with English chosen. The drawer test opens the drawer, draws
 * frames, clicks an item, checks which activity was started and builds it. The language test
 * pauses the main screen, picks another language in the settings, and checks that on resume the
 * main screen finishes and restarts itself with the new locale.
 */
package com.ralnerio.callrecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;

import com.ralnerio.callrecord.history.Activity_History;
import com.ralnerio.callrecord.history.important.Activity_Important_Folder;
import com.ralnerio.callrecord.info.Activity_Info;
import com.ralnerio.callrecord.setting.Activity_Setting_Section3;
import com.ralnerio.callrecord.setting.Activity_Setting_V2;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The drawer opens each top screen, and a language change restarts the main screen in it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NavigationTest {

	Context ctx;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		StartTest.phone(ctx);
		// English is preset, so picking item 1 later is a real change of language.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("pref_language_code", "en").commit();
	}

	/**
	 * Advances the simulated clock two seconds, running work posted with a delay.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	/** The screen's refresh: the drawer slides only while it is drawn. */
	static void frames(View view) {
		// The bitmap is sized from the view, so the view must already be laid out with a nonzero
		// size.
		Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
		// Sixty 16 ms steps come to 960 ms of simulated time, drawing after each step.
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			view.draw(canvas);
		}
	}

	@Test
	public void drawerItemsOpenTheirScreens() {
		Activity_Main_V2 main = Robolectric.buildActivity(Activity_Main_V2.class).setup().get();
		DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.dl_activity_main_drawer);
		int[] items = { R.id.btn_history, R.id.btn_imfortant_history, R.id.btn_info, R.id.btn_setting };
		Class<?>[] screens = { Activity_History.class, Activity_Important_Folder.class, Activity_Info.class, Activity_Setting_V2.class };
		for (int i = 0; i < items.length; i++) {
			// Each pass opens the drawer again from whatever state the previous click left it in.
			drawer.openDrawer(GravityCompat.START);
			frames(main.getWindow().getDecorView());
			assertTrue(drawer.isDrawerOpen(GravityCompat.START));
			main.findViewById(items[i]).performClick();
			frames(main.getWindow().getDecorView());
			Intent intent = shadowOf(main).getNextStartedActivity();
			assertEquals(screens[i].getName(), intent.getComponent().getClassName());
			// asSubclass turns the Class<?> entry into the Activity type buildActivity needs.
			Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), intent).setup().get();
			assertTrue(screen.getWindow().getDecorView().isShown());
		}
	}

	@Test
	public void languageChangeRestartsMainInThatLanguage() {
		ActivityController<Activity_Main_V2> main = Robolectric.buildActivity(Activity_Main_V2.class).setup();
		// Pausing lets the later resume run the main screen's onResume after the language has
		// changed.
		main.pause();

		Activity_Setting_V2 setting = Robolectric.buildActivity(Activity_Setting_V2.class).setup().get();
		idle();
		Fragment section3 = null;
		for (Fragment f : setting.getSupportFragmentManager().getFragments()) {
			if (f instanceof Activity_Setting_Section3) section3 = f;
		}
		ListView list = (ListView) section3.getView().findViewById(R.id.list);
		// Position 8 in section 3's list shows the alert dialog taken here as the language list.
		shadowOf(list).performItemClick(8);
		AlertDialog languages = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 is the choice that the final assertion expects to be Korean.
		shadowOf(languages).clickOnItem(1);
		idle();
		assertTrue(setting.isFinishing());

		// On resume the main screen notices the change, finishes and starts itself again.
		main.resume();
		assertTrue(main.get().isFinishing());
		Intent restart = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(Activity_Main_V2.class.getName(), restart.getComponent().getClassName());
		Activity_Main_V2 again = Robolectric.buildActivity(Activity_Main_V2.class, restart).setup().get();
		// The restarted instance's configuration carries the chosen locale.
		assertEquals("ko", again.getResources().getConfiguration().getLocales().get(0).getLanguage());
	}
}
