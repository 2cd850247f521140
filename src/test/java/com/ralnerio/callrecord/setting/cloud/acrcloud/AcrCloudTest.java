/*
 * Drives the cloud-backup screens through Robolectric, starting each one from the intro activity
 * and following the intents each screen starts. The helpers next, click and choose either build
 * the activity named by the last started intent or feed an account-picker result back, so each
 * test chains productInfo into the join or console screens. Before each test, billing binds the
 * app's billing connection in-process to InAppBillingService and registers a random account.
 * tearDown stops the GcsServer if a test started one and clears the property that test set.
 */
package com.ralnerio.callrecord.setting.cloud.acrcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import callrecord.server.Server;
import callrecord.server.cloud.GcsServer;

import com.android.vending.billing.InAppBillingService;
import com.ralnerio.callrecord.CloudSyncTest;
import com.ralnerio.callrecord.OnServer;
import com.ralnerio.callrecord.R;
import com.ralnerio.callrecord.common.crypto.seed.Seed;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** ACR Cloud from its intro (started by its intent): product info, join, console, against the replacements. */
@RunWith(RobolectricTestRunner.class)
public class AcrCloudTest extends OnServer {

	String account = "u" + UUID.randomUUID().toString().substring(0, 8) + "@gmail.com";
	/**
	 * Only the join test starts this server, so tearDown checks it for null.
	 */
	GcsServer gcs;

	/** Android hands the bind to the billing service (the stand-in, answering unpaid). */
	@Before
	public void billing() {
		// Any bind to this component gets the binder InAppBillingService.onBind returns, so
		// product info's billing query runs in-process; onBind ignores its intent, hence null.
		shadowOf((Application) ctx).setComponentNameAndServiceForBindService(new ComponentName(ctx, InAppBillingService.class),
				new InAppBillingService().onBind(null));
		// Registered with type com.google so the account manager can offer this address.
		shadowOf(AccountManager.get(ctx)).addAccount(new Account(account, "com.google"));
	}

	@After
	public void tearDown() {
		// Stopping the server and clearing the property keeps later tests in the same JVM from
		// reaching a stopped server.
		if (gcs != null) gcs.stop();
		System.clearProperty("gcs.root.url");
	}

	/** The screen that a started last, built as Android builds it. */
	static Activity next(Activity a) throws Exception {
		// Robolectric returns null when nothing was started, so the next line then fails with a
		// NullPointerException.
		Intent intent = shadowOf(a).getNextStartedActivity();
		// Builds the class named by the intent's component with that same intent, and setup runs
		// it through create, start and resume as a launch would.
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
	}

	static Activity click(Activity a, int id) throws Exception {
		a.findViewById(id).performClick();
		// Idling runs whatever the click posted to the main looper before the started intent is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		return next(a);
	}

	/** Product info, as the intro opens it a second after it is started. */
	Activity_Setting_Cloud_ACRCloud_Product_Info productInfo() throws Exception {
		Activity intro = Robolectric.buildActivity(Activity_Setting_Cloud_ACRCloud_Intro.class,
				new Intent(ctx, Activity_Setting_Cloud_ACRCloud_Intro.class)).setup().get();
		// Moves the main looper's clock one second ahead so the intro's delayed step runs; by then
		// the intro must be finishing and must have started product info.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(intro.isFinishing());
		return (Activity_Setting_Cloud_ACRCloud_Product_Info) next(intro);
	}

	/** The account chooser (button) answers with this account. */
	static void choose(Activity a, int button, String name) {
		// The click makes the activity start the picker for a result; receiveResult answers that
		// exact intent with RESULT_OK and the name under KEY_ACCOUNT_NAME.
		a.findViewById(button).performClick();
		Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
		shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, name));
	}

	@Test
	public void introLeftByHomeOpensProductInfoOnlyOnReturn() {
		// The shared check from CloudSyncTest, given this feature's intro and product info
		// classes.
		CloudSyncTest.introLeftByHome(Activity_Setting_Cloud_ACRCloud_Intro.class, Activity_Setting_Cloud_ACRCloud_Product_Info.class);
	}

	@Test
	public void productInfoShowsTheIntroPagesAndBannersAndOpensConsoleAndJoin() throws Exception {
		Activity_Setting_Cloud_ACRCloud_Product_Info info = productInfo();
		assertNotNull(info.mService);	// bound to billing for its subscription query
		ViewPager pages = (ViewPager) info.findViewById(R.id.pager);
		assertEquals(View.VISIBLE, info.findViewById(R.id.layout_intro).getVisibility());
		// Pages 0 to 2 must carry the image URLs ending 1.png to 3.png and page 3 none; btn_next
		// is pressed only three times, which leaves the pager on page 3.
		for (int i = 0; i < 4; i++) {
			String url = ((FragmentPagerAdapter) pages.getAdapter()).getItem(i).getArguments().getString("IMAGE_URL");
			assertEquals(i < 3 ? "https://images.example/acrcloud_intro/" + (i + 1) + ".png" : null, url);
			if (i < 3) info.findViewById(R.id.btn_next).performClick();
		}
		assertEquals(3, pages.getCurrentItem());
		// Reaching the last page must hide the intro, show the product layout and store
		// isViewIntro.
		assertEquals(View.INVISIBLE, info.findViewById(R.id.layout_intro).getVisibility());
		assertEquals(View.VISIBLE, info.findViewById(R.id.layout_product_info).getVisibility());
		assertTrue(pref.getBoolean("isViewIntro", false));

		ViewPager banners = (ViewPager) info.findViewById(R.id.pager_top_banner);
		// Idling lets the banner pager lay out its pages before its first child is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("평생 보관 서비스", ((TextView) banners.getChildAt(0).findViewById(R.id.tv_topbanner_title)).getText().toString());
		// Left from banner 0 must wrap to index 3, and right from 3 must wrap back to 0.
		info.findViewById(R.id.img_banner_arrow_left).performClick();
		assertEquals(3, banners.getCurrentItem());
		info.findViewById(R.id.img_banner_arrow_right).performClick();
		assertEquals(0, banners.getCurrentItem());

		assertTrue(click(info, R.id.btn_cloudconsol) instanceof Activity_Setting_Cloud_ACRCloud_Consol);
		assertTrue(click(info, R.id.btn_freetrial_top) instanceof Activity_Setting_Cloud_ACRCloud_Join);
	}

	@Test
	public void joinIsRefusedUnpaidAfterTheIdAndStorageChecks() throws Exception {
		// The GCS server's address plus a trailing slash goes in gcs.root.url, and the one-byte
		// object in acrcloud_asia gives the storage check something to find.
		gcs = new GcsServer();
		System.setProperty("gcs.root.url", gcs.start() + "/");
		gcs.put("acrcloud_asia", "REQUEST_AUTHORIZATION.txt", new byte[1]);
		Activity join = click(productInfo(), R.id.btn_freetrial_bottom);
		choose(join, R.id.btn_add_account, account);
		assertEquals(account, ((Spinner) join.findViewById(R.id.spin_user_account)).getSelectedItem());

		// Join first shows the text given below; its positive button leads on to the purchase
		// request.
		join.findViewById(R.id.btn_acrcloud_join).performClick();
		dialog("'다음단계'버튼을 누르면, 구글 인앱 구독결제창이 나타납니다.\n\n구독결제를 하시더라도 요금은 체험기간이 종료된 이후부터 청구되며, "
				+ "만족스럽지 않은 경우 즉시 해지가 가능합니다.\n\n체험기간 내 해지시 요금이 청구되지 않습니다.").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// InAppBillingService.getBuyIntent answers ITEM_UNAVAILABLE with no BUY_INTENT, and this
		// toast is what must follow; until waits because the request does not finish
		// synchronously.
		until(() -> "Error - Requested product is not available for purchase".equals(ShadowToast.getTextOfLatestToast()));
		// No kept registration may carry this account's encoded id, so a refused purchase leaves
		// nothing registered.
		for (Map<String, String> kept : Server.kept("acrcloud_regist_account")) assertFalse(kept.get("user_id").equals(Seed.encode(account)));
	}

	@Test
	public void consoleLogsInOpensHistorySettingsAndInfoAndLogsOut() throws Exception {
		// Registers the account directly with the server, posting act and user_id, each passed
		// through Seed.encode and then URL-encoded, so the console login below finds a joined
		// account.
		HttpURLConnection joined = (HttpURLConnection) new URL("http://api.example/response/acrcloud.jsp").openConnection();
		joined.setDoOutput(true);
		joined.getOutputStream().write(("act=" + URLEncoder.encode(Seed.encode("regist_account"), "UTF-8") + "&user_id="
				+ URLEncoder.encode(Seed.encode(account), "UTF-8")).getBytes(StandardCharsets.UTF_8));
		assertEquals(200, joined.getResponseCode());
		// A stale status that the login answer must remove, as checked after login.
		pref.edit().putString("subscription_status", "subscription_expired").commit();
		Activity consol = click(productInfo(), R.id.btn_cloudconsol);
		// Before login, history only brings up the login-required dialog.
		consol.findViewById(R.id.btn_consol_history).performClick();
		dialog("로그인이 필요한 서비스 입니다.").dismiss();

		choose(consol, R.id.btn_login, account);
		// Login completes asynchronously; waits until the account is stored.
		until(() -> account.equals(pref.getString("acrcloud_login_account", "")));
		assertNull(pref.getString("subscription_status", null));	// as the server answered
		assertEquals(account, ((TextView) consol.findViewById(R.id.txt_account)).getText().toString());
		assertEquals(View.VISIBLE, consol.findViewById(R.id.layout_login_complete).getVisibility());
		// After login, history and settings open their screens, and the info menu item opens
		// product info.
		assertTrue(click(consol, R.id.btn_consol_history) instanceof Activity_Setting_Cloud_ACRCloud_Consol_History);
		Activity setting = click(consol, R.id.btn_consol_setting);
		assertEquals(account, ((TextView) setting.findViewById(R.id.tv_consol_setting_account)).getText().toString());
		shadowOf(consol).clickMenuItem(R.id.item_consol_info);
		assertTrue(next(consol) instanceof Activity_Setting_Cloud_ACRCloud_Product_Info);

		consol.findViewById(R.id.btn_logout).performClick();
		// Logout must set each key to the empty string; a removed key would read as the null
		// default and fail.
		for (String key : new String[] { "acrcloud_login_account", "subscription_status", "remain_delete_period_second" }) assertEquals("", pref.getString(key, null));
		// The login layout is shown again.
		assertEquals(View.VISIBLE, consol.findViewById(R.id.layout_login).getVisibility());
	}

	@Test
	public void consoleLoginShowsAnUnknownIdAndANetworkFailure() throws Exception {
		Activity consol = click(productInfo(), R.id.btn_cloudconsol);
		choose(consol, R.id.btn_login, account);
		// A first login with an account the server never registered must get this dialog.
		dialog("가입되지 않은 계정입니다.\n\n가입한 계정을 정확히 선택해주시기 바랍니다.").dismiss();
		// With the server stopped, the second login fails on the network and shows msg7; finally
		// restarts the server even when that check fails, so later tests still have it.
		Server.stop();
		try {
			choose(consol, R.id.btn_login, account);
			dialog(ctx.getString(R.string.setting_purchase_account_create_email_input_dialog_msg7));
		} finally {
			Server.start();
		}
		// Neither failure may store a login account.
		assertEquals("", pref.getString("acrcloud_login_account", ""));
	}
}
