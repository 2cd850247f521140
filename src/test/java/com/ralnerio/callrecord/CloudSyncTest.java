/*
 * Drives cloud backup end to end under Robolectric: a test opens Settings, taps a provider row in
 * Section2, lets its intro open the provider's screen, and links an account there. It then presses
 * Sync now and runs the CloudSyncService that this starts until the service stops itself. Server
 * addresses reach the app through system properties, which tearDown clears, and the last server
 * started is kept in server so that tearDown can stop it. setUp writes two recordings with their
 * database rows. The tests check that each recording arrives once with its content, that a second
 * pass adds nothing, and that CLOUD_UPLOAD_HISTORY holds one row per file.
 */
package com.ralnerio.callrecord;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;

import callrecord.server.cloud.DriveServer;
import callrecord.server.cloud.DropboxServer;
import callrecord.server.cloud.LoopbackServer;
import callrecord.server.cloud.UcloudServer;

import com.dropbox.client2.android.AuthActivity;
import com.kt.openplatform.sdk.BackButton;
import com.kt.openplatform.sdk.KTOpenApiHandler;
import com.ralnerio.callrecord.common.CommonUtil;
import com.ralnerio.callrecord.common.dataaccess.DBHelper;
import com.ralnerio.callrecord.service.CloudSyncService;
import com.ralnerio.callrecord.setting.Activity_Setting_Section2;
import com.ralnerio.callrecord.setting.Activity_Setting_V2;
import com.ralnerio.callrecord.setting.cloud.dropbox.Activity_Setting_Cloud_Dropbox;
import com.ralnerio.callrecord.setting.cloud.dropbox.Activity_Setting_Cloud_Dropbox_Intro;
import com.ralnerio.callrecord.setting.cloud.gdrive.Activity_Setting_Cloud_Gdrive;
import com.ralnerio.callrecord.setting.cloud.gdrive.Activity_Setting_Cloud_Gdrive_Intro;
import com.ralnerio.callrecord.setting.cloud.skydrive.Activity_Setting_Cloud_Skydrive;
import com.ralnerio.callrecord.setting.cloud.skydrive.Activity_Setting_Cloud_Skydrive_Intro;
import com.ralnerio.callrecord.setting.cloud.skydrive.LiveSdkSampleApplication;
import com.ralnerio.callrecord.setting.cloud.ucloud.Activity_Setting_Cloud_Ucloud;
import com.ralnerio.callrecord.setting.cloud.ucloud.Activity_Setting_Cloud_Ucloud_Intro;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Cloud backup, linked from Settings and run by CloudSyncService against the replacements. */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {

	/**
	 * The folder name the tests look for on Drive, OneDrive and uCloud.
	 */
	static final String FOLDER = "Automatic Call Recorder";
	/**
	 * The preference keys that hold each provider's link; an empty string counts as unlinked in
	 * assertOnlyLinked.
	 */
	static final String[] LINKS = { "gdrive_account", "dropbox_key", "dropbox_secret", "ucloud_access_token", "ucloud_token_secret" };

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	Context ctx;
	SharedPreferences pref;
	LoopbackServer server;
	File one, two;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		pref = PreferenceManager.getDefaultSharedPreferences(ctx);
		StartTest.phone(ctx);
		// The service is on and the language is en, unless a test changes them.
		pref.edit().putString("pref_language_code", "en").putBoolean("pref_service_onoff", true).commit();
		// Wi-Fi is on, so a wifi-only option does not block a pass unless a test turns Wi-Fi off.
		wifi(true);
		// one is not important ("N") and two is important ("Y"); the important-only test relies on
		// only two passing that filter.
		one = record("CallLog_20240101_100000_01012345678.mp3", "N");
		two = record("CallLog_20240101_110000_01098765432.amr", "Y");
	}

	@After
	public void tearDown() {
		if (server != null) server.stop();
		// A leftover address would send the next test's app code to a stopped server.
		for (String p : new String[] { "gdrive.root.url", "dropbox.server", "kt.openapi.url", "live.drive.dir" }) System.clearProperty(p);
	}

	@Test
	public void gdriveLinkedFromSettingsGetsEachRecordingOnce() throws Exception {
		DriveServer drive = start(new DriveServer());
		System.setProperty("gdrive.root.url", drive.url() + "/");
		shadowOf(AccountManager.get(ctx)).addAccount(new Account("tester@gmail.com", "com.google"));
		// All five keys start non-empty; after the Google login only gdrive_account may stay
		// non-empty, so linking one provider clears the others' keys.
		linkOthers();
		Activity gdrive = open(9).get();
		click(gdrive, R.id.btn_login);
		// The login button opens an account picker for a result; the test answers it with the
		// account added above.
		Intent picker = shadowOf(gdrive).getNextStartedActivityForResult().intent;
		shadowOf(gdrive).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "tester@gmail.com"));
		assertOnlyLinked("gdrive_account");
		// The folder is made in the background after login, so the test polls until the server
		// holds exactly one.
		waitFor(() -> drive.folders(FOLDER) == 1);

		CloudSyncService service = sync(gdrive);
		// The pass ran in the foreground under this notification id and left the foreground before
		// stopping.
		assertEquals(3429, shadowOf(service).getLastForegroundNotificationId());
		assertTrue(shadowOf(service).isForegroundStopped());
		assertUploaded(drive.folder(FOLDER), "GDRIVE");
		// A second pass leaves the totals at 2 uploads and 1 folder: nothing is sent again and no
		// second folder is made.
		sync(gdrive);
		assertEquals(2, drive.uploads);
		assertEquals(1, drive.folders(FOLDER));

		click(gdrive, R.id.btn_logout);
		// Logout stores an empty string rather than removing the key.
		assertEquals("", pref.getString("gdrive_account", null));
	}

	@Test
	public void dropboxLinkedFromSettingsGetsEachRecordingOnce() throws Exception {
		DropboxServer dropbox = start(new DropboxServer());
		// The property takes host:port, so the scheme is cut off the URL.
		System.setProperty("dropbox.server", dropbox.url().substring("http://".length()));
		linkOthers("dropbox_key", "dropbox_secret");
		ActivityController<?> screen = open(10);
		click(screen.get(), R.id.btn_login);
		// Running AuthActivity from the intent the login started completes the Dropbox
		// authorisation.
		Robolectric.buildActivity(AuthActivity.class, shadowOf(screen.get()).getNextStartedActivity()).setup();
		// The screen reads the authorisation result when it resumes, so it is paused and resumed.
		screen.pause().resume();
		assertOnlyLinked("dropbox_key", "dropbox_secret");

		sync(screen.get());
		assertUploaded(dropbox.appFolder(), "DROPBOX");
		sync(screen.get());
		assertEquals(2, dropbox.uploads);

		click(screen.get(), R.id.btn_logout);
		assertOnlyLinked();
	}

	@Test
	public void onedriveLinkedFromSettingsGetsEachRecordingOnce() throws Exception {
		File drive = tmp.newFolder("live-drive");
		System.setProperty("live.drive.dir", drive.getPath());
		linkOthers();
		Activity skydrive = open(11).get();
		click(skydrive, R.id.btn_login);
		LiveSdkSampleApplication app = (LiveSdkSampleApplication) skydrive.getApplication();
		assertNotNull(app.getSession());
		// No LINKS key stays set, because the OneDrive link lives in the application's session,
		// not in a preference.
		assertOnlyLinked();

		sync(skydrive);
		File folder = new File(drive, FOLDER);
		Map<String, byte[]> onDrive = new HashMap<String, byte[]>();
		for (File f : folder.listFiles()) onDrive.put(f.getName(), Files.readAllBytes(f.toPath()));
		assertUploaded(onDrive, "SKYDRIVE");
		// Every file is stamped with time 1000 before the second pass; unchanged times and a count
		// of 2 afterwards show that nothing was rewritten.
		for (File f : folder.listFiles()) f.setLastModified(1000);
		sync(skydrive);
		assertEquals(2, folder.listFiles().length);
		for (File f : folder.listFiles()) assertEquals(1000, f.lastModified());

		click(skydrive, R.id.btn_logout);
		assertNull(app.getSession());
	}

	@Test
	public void ucloudLinkedFromSettingsGetsEachRecordingOnce() throws Exception {
		UcloudServer ucloud = start(new UcloudServer());
		System.setProperty("kt.openapi.url", ucloud.url());
		pref.edit().putString("pref_language_code", "ko").commit();
		linkOthers("ucloud_access_token", "ucloud_token_secret");
		Activity screen = open(12).get();
		signIn(screen);
		// waitFor treats null as "not yet", so the lambda returns null until the token is stored.
		waitFor(() -> pref.getString("ucloud_access_token", "").isEmpty() ? null : true);
		assertOnlyLinked("ucloud_access_token", "ucloud_token_secret");

		sync(screen);
		assertUploaded(ucloud.folder(FOLDER), "UCLOUD");
		sync(screen);
		assertEquals(2, ucloud.uploads);

		click(screen, R.id.btn_logout);
		assertOnlyLinked();
	}

	@Test
	public void gdriveGetsARowWithoutOriginalNameOnce() throws Exception {
		DriveServer drive = start(new DriveServer());
		System.setProperty("gdrive.root.url", drive.url() + "/");
		shadowOf(AccountManager.get(ctx)).addAccount(new Account("tester@gmail.com", "com.google"));
		pref.edit().putString("gdrive_account", "tester@gmail.com").commit();
		// a recording kept from an older version: the upgrade fills FILE_NAME_ORIGINAL only for CallLog_ names
		File old = record("20130101_100000.amr", "N");
		SQLiteDatabase db = new DBHelper(ctx).getWritableDatabase();
		// Blanking FILE_NAME_ORIGINAL makes this row look like an upgraded one that never got a
		// name.
		db.execSQL("UPDATE CALL_HISTORY SET FILE_NAME_ORIGINAL='' WHERE FILE_NAME=?", new Object[] { old.getPath() });
		db.close();
		pass(new Intent(ctx, CloudSyncService.class));
		pass(new Intent(ctx, CloudSyncService.class));
		// 3 = one + two + old, each sent once in the first pass; the second pass adds none.
		assertEquals(3, drive.uploads);
	}

	@Test
	public void onedriveFolderNameTakenEndsThePassWithItsMessage() throws Exception {
		File drive = tmp.newFolder("live-drive");
		System.setProperty("live.drive.dir", drive.getPath());
		// A plain file takes the folder's name, so the folder cannot be created.
		assertTrue(new File(drive, FOLDER).createNewFile());
		linkOthers();
		Activity skydrive = open(11).get();
		click(skydrive, R.id.btn_login);
		sync(skydrive);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("resource_already_exists:"));
		// No history row is written when the pass ends this way.
		assertEquals(0, uploads("SKYDRIVE"));
	}

	@Test
	public void ucloudLoginMayBeTriedAgainWhenTheServerIsNotReached() throws Exception {
		// An address the test expects to be unreachable, so the login attempt fails.
		System.setProperty("kt.openapi.url", "http://127.0.0.1:1");
		pref.edit().putString("pref_language_code", "ko").commit();
		Activity screen = open(12).get();
		click(screen, R.id.btn_login);
		// The button is disabled while the login runs and must come back enabled after the
		// failure.
		waitFor(() -> screen.findViewById(R.id.btn_login).isEnabled());
	}

	@Test
	public void ucloudSignInKeptWhenTheFolderListIsNotReached() throws Exception {
		UcloudServer ucloud = start(new UcloudServer());
		System.setProperty("kt.openapi.url", ucloud.url());
		pref.edit().putString("pref_language_code", "ko").commit();
		Activity screen = open(12).get();
		signIn(screen);
		// the network goes once the token is granted, before the user's folders are listed
		SharedPreferences kept = ctx.getSharedPreferences("kt_openapi_token", Context.MODE_PRIVATE);
		// Polls up to 600 × 50 ms = 30 s for the token store, then stops the server before the
		// folder list can be fetched.
		for (int i = 0; i < 600 && !kept.contains("access_token"); i++) Thread.sleep(50);
		ucloud.stop();
		waitFor(() -> pref.getString("ucloud_access_token", "").isEmpty() ? null : true);
		// The sign-in is kept, so Sync now stays usable.
		assertTrue(screen.findViewById(R.id.btn_syncnow).isEnabled());
	}

	@Test
	public void ucloudSignInPageGoesBackByItsButton() {
		// The page reads this static URI; nothing listens there, so only the button matters.
		KTOpenApiHandler.uri = Uri.parse("http://127.0.0.1:1/oauth/authorize");
		BackButton page = Robolectric.buildActivity(BackButton.class).setup().get();
		((Button) ((ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0)).performClick();
		assertTrue(page.isFinishing());
	}

	@Test
	public void syncStopsWithItsMessageWhenNoUcloudHandlerIsMade() {
		// A value that is not a URL, so no uCloud handler can be made and the service stops itself
		// on create with its message.
		System.setProperty("kt.openapi.url", "no url");
		CloudSyncService service = Robolectric.buildService(CloudSyncService.class).create().get();
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertEquals("API Handler 생성 실패.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void dropboxIntroLeftByHomeOpensTheScreenOnlyOnReturn() {
		introLeftByHome(Activity_Setting_Cloud_Dropbox_Intro.class, Activity_Setting_Cloud_Dropbox.class);
	}

	@Test
	public void gdriveIntroLeftByHomeOpensTheScreenOnlyOnReturn() {
		introLeftByHome(Activity_Setting_Cloud_Gdrive_Intro.class, Activity_Setting_Cloud_Gdrive.class);
	}

	@Test
	public void onedriveIntroLeftByHomeOpensTheScreenOnlyOnReturn() {
		introLeftByHome(Activity_Setting_Cloud_Skydrive_Intro.class, Activity_Setting_Cloud_Skydrive.class);
	}

	@Test
	public void ucloudIntroLeftByHomeOpensTheScreenOnlyOnReturn() {
		introLeftByHome(Activity_Setting_Cloud_Ucloud_Intro.class, Activity_Setting_Cloud_Ucloud.class);
	}

	@Test
	public void syncRefusedAfterTrialOrWhenServiceOff() throws Exception {
		DropboxServer dropbox = start(new DropboxServer());
		System.setProperty("dropbox.server", dropbox.url().substring("http://".length()));
		pref.edit().putString("dropbox_key", "k").putString("dropbox_secret", "s").commit();

		for (boolean trialOver : new boolean[] { false, true }) {
			// First round: service off and created today. Second round: service on but created in
			// 2000, so the trial is over. Neither round may start a foreground pass.
			pref.edit().putBoolean("pref_service_onoff", trialOver).putString("create_date", trialOver ? "2000-01-01" : CommonUtil.dateString()).commit();
			assertNull(shadowOf(pass(new Intent(ctx, CloudSyncService.class))).getLastForegroundNotification());
		}
		assertEquals(0, dropbox.uploads);
		assertEquals(0, uploads("DROPBOX"));
	}

	@Test
	public void importantOnlyAndWifiOnlyOptionsLimitTheUpload() throws Exception {
		DropboxServer dropbox = start(new DropboxServer());
		System.setProperty("dropbox.server", dropbox.url().substring("http://".length()));
		pref.edit().putString("dropbox_key", "k").putString("dropbox_secret", "s").commit();
		Activity screen = open(10).get();
		click(screen, R.id.chk_important);
		assertTrue(pref.getBoolean("pref_dropbox_important", false));

		wifi(false);
		sync(screen);
		assertEquals(0, dropbox.uploads);
		// This click lifts the wifi-only limit: with Wi-Fi still off, the next pass uploads.
		click(screen, R.id.chk_wifi);
		sync(screen);
		// Only two, the important recording, passes the filter, so 1 upload.
		assertEquals(1, dropbox.uploads);
		// Dropbox keys its paths with a leading slash.
		assertArrayEquals(Files.readAllBytes(two.toPath()), dropbox.appFolder().get("/" + two.getName()));
	}

	/** The intro left by Home within its 1.5 s opens nothing in the background, and goes on when the user returns. */
	public static void introLeftByHome(Class<? extends Activity> intro, Class<? extends Activity> next) {
		// The intro is left before its delay ends; 3 s of looper time covers the 1.5 s delay.
		ActivityController<? extends Activity> screen = Robolectric.buildActivity(intro).setup().pause().stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertNull(shadowOf(screen.get()).getNextStartedActivity());
		// On return, the delayed start runs, and it must open next.
		screen.restart().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(next.getName(), shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
	}

	/** Login on the uCloud screen: the user signs in on the page, which redirects to the app's callback. */
	void signIn(Activity screen) throws Exception {
		click(screen, R.id.btn_login);
		Intent signIn = waitFor(() -> shadowOf(screen).getNextStartedActivity());
		BackButton page = Robolectric.buildActivity(BackButton.class, signIn).setup().get();
		// The WebView is the second child of the page's root layout; the back button is the first.
		WebView web = (WebView) ((ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
		// The sign-in URL is fetched without following redirects, so its Location header, the
		// app's callback, can be read. That header is then handed to the WebViewClient as if the
		// WebView had navigated to it.
		HttpURLConnection signedIn = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		signedIn.setInstanceFollowRedirects(false);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, signedIn.getHeaderField("Location"));
	}

	/** A recording as CallRecordService leaves it: the file, its CALL_HISTORY row and its first split row. */
	File record(String name, String important) {
		// Each file holds its own name, so the byte comparisons can tell the two recordings apart.
		File file = new File(CommonUtil.getPath(ctx), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(("audio of " + name).getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		SQLiteDatabase db = new DBHelper(ctx).getWritableDatabase();
		// FILE_NAME holds the full path and FILE_NAME_ORIGINAL the bare name, which is what the
		// sync's upload name comes from.
		db.execSQL("INSERT INTO CALL_HISTORY (CALL_TYPE, AUDIO_SOURCE, SAMPLING_RATE, PHONE_NUMBER, CONTACTS_NAME, CALL_LENGTH, FILE_SIZE, "
				+ "FILE_NAME, FILE_NAME_ORIGINAL, LISTEN_YN, LISTEN_COUNT, MEMO, STAR_YN, IMPORTANT_YN, IMPORTANT_FOLDER_NO, REG_DATE)"
				+ "VALUES('OUTGOING', 4, '8Khz', '01012345678', '', 10, ?, ?, ?, 'N', 0, '', 'N', ?, '', '2024.01.01 10:00:00')",
				new Object[] { file.length() + "", file.getPath(), name, important });
		// last_insert_rowid() belongs to this connection, so the split row must be inserted on the
		// same db, right after the history row.
		db.execSQL("INSERT INTO CALL_HISTORY_SPLIT (CALL_HISTORY_NO, CALL_SEQ, CALL_TYPE, PHONE_NUMBER, CONTACT_NAME)"
				+ "VALUES(last_insert_rowid(), 1, 'OUTGOING', '01012345678', '')");
		db.close();
		return file;
	}

	void wifi(boolean connected) {
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, connected));
	}

	<T extends LoopbackServer> T start(T s) throws Exception {
		// Only one server per test is tracked, since a later call would overwrite server.
		s.start();
		server = s;
		return s;
	}

	/** Settings, Section2's cloud row, its intro, and the provider's screen the intro opens. */
	ActivityController<? extends Activity> open(int row) throws Exception {
		Activity_Setting_V2 setting = Robolectric.buildActivity(Activity_Setting_V2.class).setup().get();
		// Lets the settings fragments attach, so that the Section2 list exists.
		NavigationTest.idle();
		for (Fragment f : setting.getSupportFragmentManager().getFragments()) {
			// The row index chooses the provider: the tests use 9 for Drive, 10 for Dropbox, 11
			// for OneDrive and 12 for uCloud.
			if (f instanceof Activity_Setting_Section2) shadowOf((ListView) f.getView().findViewById(R.id.list)).performItemClick(row);
		}
		Intent intro = shadowOf(setting).getNextStartedActivity();
		Activity introScreen = Robolectric.buildActivity(Class.forName(intro.getComponent().getClassName()).asSubclass(Activity.class), intro).setup().get();
		NavigationTest.idle();
		// The intro starts the provider's screen only after its delay, hence the idle before
		// reading it.
		Intent next = shadowOf(introScreen).getNextStartedActivity();
		// The controller is returned already set up, so callers can pause and resume it.
		return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
	}

	void click(Activity screen, int id) {
		View v = screen.findViewById(id);
		// A disabled view fails the test here, rather than the click silently doing nothing.
		assertTrue(v.isEnabled());
		v.performClick();
		// Runs the work the click posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** "Sync now" on the screen: the service it starts runs one pass, as Android runs it. */
	CloudSyncService sync(Activity screen) {
		// Cleared so that getNextStartedService returns the service this click started.
		shadowOf(screen).clearStartedServices();
		click(screen, R.id.btn_syncnow);
		return pass(shadowOf(screen).getNextStartedService());
	}

	CloudSyncService pass(Intent intent) {
		assertEquals(CloudSyncService.class.getName(), intent.getComponent().getClassName());
		// Started with flags 0 and start id 1, as Android would start it once.
		ServiceController<CloudSyncService> service = Robolectric.buildService(CloudSyncService.class, intent).create().startCommand(0, 1);
		// The pass ends when the service calls stopSelf; destroy then runs its cleanup.
		waitFor(() -> shadowOf(service.get()).isStoppedBySelf() ? true : null);
		service.destroy();
		return service.get();
	}

	/** Runs the main looper until found answers something (a background task's result), at most 30 s. */
	static <T> T waitFor(Callable<T> found) {
		try {
			for (int i = 0; i < 600; i++) {
				T answer = found.call();
				if (answer != null && !Boolean.FALSE.equals(answer)) return answer;
				// Each round moves the looper clock 50 ms and also sleeps 50 ms of real time, so
				// that background threads can progress.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
				Thread.sleep(50);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		throw new AssertionError("timed out");
	}

	/** The other providers' links stored, as if linked before. */
	void linkOthers(String... not) {
		SharedPreferences.Editor edit = pref.edit();
		// Keys named in not are blanked; the rest are set to non-empty text.
		for (String key : LINKS) edit.putString(key, Arrays.asList(not).contains(key) ? "" : "linked before");
		edit.commit();
	}

	void assertOnlyLinked(String... kept) {
		for (String key : LINKS) {
			// The key is passed as the message so that a failure names which link was wrong.
			assertEquals(key, Arrays.asList(kept).contains(key), !pref.getString(key, "").isEmpty());
		}
	}

	/** Both recordings arrived with their content, and the history holds them once each. */
	void assertUploaded(Map<String, byte[]> folder, String serverType) throws Exception {
		assertEquals(2, folder.size());
		for (File f : new File[] { one, two }) {
			// A file may be keyed by its bare name or with a leading slash, depending on the
			// provider's map.
			byte[] content = folder.containsKey(f.getName()) ? folder.get(f.getName()) : folder.get("/" + f.getName());
			assertArrayEquals(Files.readAllBytes(f.toPath()), content);
		}
		// The history must hold exactly one row per recording for this provider.
		assertEquals(2, uploads(serverType));
	}

	int uploads(String serverType) {
		SQLiteDatabase db = new DBHelper(ctx).getReadableDatabase();
		long n = android.database.DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM CLOUD_UPLOAD_HISTORY WHERE SERVER_TYPE=?", new String[] { serverType });
		db.close();
		return (int) n;
	}
}
