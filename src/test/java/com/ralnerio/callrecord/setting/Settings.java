/*
 * Shared helpers for the settings tests: phone() prepares the application, open() builds the
 * settings screen, and page() finds a section's list. row, choose and press click a list row, a
 * dialog item or a dialog button, each followed by idle() so posted work runs before the test
 * looks. Contacts answers ContactsContract queries with one fixed contact, and exec and one run
 * SQL on the app's database through DBHelper.
 */
package com.ralnerio.callrecord.setting;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Looper;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.ralnerio.callrecord.R;
import com.ralnerio.callrecord.StartTest;
import com.ralnerio.callrecord.common.dataaccess.DBHelper;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The settings screen as the drawer's Settings item opens it, its pages' rows and their dialogs. */
class Settings {

	static Context phone() {
		Context ctx = RuntimeEnvironment.getApplication();
		StartTest.phone(ctx);
		// The language preference is fixed to en, so every test runs under the same language
		// setting.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("pref_language_code", "en").commit();
		// the settings' tasks run to their end before the test looks
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		return ctx;
	}

	static Activity_Setting_V2 open() {
		Activity_Setting_V2 setting = Robolectric.buildActivity(Activity_Setting_V2.class).setup().get();
		idle();
		return setting;
	}

	/** The list of the page (Section1..3); positions count the section headers. */
	static ListView page(Activity_Setting_V2 setting, Class<? extends Fragment> section) {
		for (Fragment f : setting.getSupportFragmentManager().getFragments()) {
			// The first attached fragment of the given class wins; null is returned when none is
			// attached.
			if (section.isInstance(f)) return (ListView) f.getView().findViewById(R.id.list);
		}
		return null;
	}

	static void row(ListView list, int position) {
		shadowOf(list).performItemClick(position);
		idle();
	}

	static AlertDialog dialog() {
		// Always the most recently shown dialog, so choose and press act on whatever the previous
		// step opened.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void choose(int item) {
		shadowOf(dialog()).clickOnItem(item);
		idle();
	}

	static void press(int button) {
		dialog().getButton(button).performClick();
		idle();
	}

	static void idle() {
		// Runs the main looper's tasks that fall due within the next two seconds, including
		// delayed posts up to that length.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	/** The phone's contacts: one person with one number. */
	static class Contacts extends ContentProvider {
		static final String NAME = "홍길동", NUMBER = "01055556666", ID = "7";

		static void install() {
			ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new Contacts());
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { Phone.DISPLAY_NAME, Phone.NUMBER });
			// Matches a phone lookup whose last path segment is NUMBER, or a query whose first
			// argument is ID; any other query gets an empty cursor with the same two columns.
			if (NUMBER.equals(uri.getLastPathSegment()) || args != null && ID.equals(args[0])) c.addRow(new Object[] { NAME, NUMBER });
			return c;
		}

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	static void exec(Context ctx, String sql, Object... args) {
		// A new helper for each call, closed afterwards, so no connection stays open between test
		// steps.
		DBHelper helper = new DBHelper(ctx);
		helper.getWritableDatabase().execSQL(sql, args);
		helper.close();
	}

	static String one(Context ctx, String sql, String... args) {
		DBHelper helper = new DBHelper(ctx);
		Cursor c = helper.getReadableDatabase().rawQuery(sql, args);
		// Reads only the first column of the first row as text, and returns null when the query
		// yields no rows.
		String value = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		helper.close();
		return value;
	}
}
