/*
 * Robolectric tests of the info screen's WebView and of the trouble-report forms, run against the
 * replacement server that OnServer provides, which serves the pages and keeps posted forms. The
 * WebView client decides what each link does: store and mail links start activities, a link to the
 * server's own page without a query is loaded again with parameters, and the survey link raises a
 * dialog that leads to Activity_Truble1. The report tests fill Activity_Truble2, save it, and open
 * it again to see the answers come back from the server. Before each test the appid is read from
 * preferences, so its place in URLs and mail can be checked.
 */
package com.ralnerio.callrecord.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.ralnerio.callrecord.Activity_Main_V2;
import com.ralnerio.callrecord.R;
import com.ralnerio.callrecord.OnServer;
import com.ralnerio.callrecord.common.CommonUtil;
import com.ralnerio.callrecord.info.truble.Activity_Truble1;
import com.ralnerio.callrecord.info.truble.Activity_Truble2;
import com.ralnerio.callrecord.info.truble.Activity_Truble3;

import callrecord.server.Server;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The info page and its links, and the trouble report, against the app's server replaced (stubs/server). */
@RunWith(RobolectricTestRunner.class)
public class InfoTest extends OnServer {

	String appid;

	@Before
	public void appid() {
		// Called first so that preferences hold the appid the assertions look for.
		CommonUtil.getUserCOnfirm(ctx);
		appid = pref.getString("appid", "");
	}

	@Test
	public void infoPageLoadsAndItsLinksOpenStoreMailAndTroubleReport() throws Exception {
		Activity_Info info = Robolectric.buildActivity(Activity_Info.class).setup().get();
		WebView web = (WebView) info.findViewById(R.id.web_view);
		String url = shadowOf(web).getLastLoadedUrl();
		// The appid must stand between & signs, so it counts as a whole parameter and not as the
		// start of a longer value.
		assertTrue(url, url.startsWith("http://info.app.example/info/index.jsp?") && url.contains("&s_appid=" + appid + "&"));

		// the page the server gives for that request; its links as the user taps them, in the page's order
		String page = new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
		for (Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(page); link.find();) {
			// True means the app handled the link itself instead of letting the WebView load it.
			assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1)));
		}
		Intent mail = shadowOf(info).getNextStartedActivity();	// the latest first
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:support@app.example", mail.getDataString());
		// The mail body begins with the appid, so a support message carries it.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("APPID:" + appid));
		assertEquals("market://details?id=com.ralnerio.callrecord", shadowOf(info).getNextStartedActivity().getDataString());
		// dialog finds the shown dialog that has this message; confirming it starts the first
		// trouble screen.
		dialog(ctx.getString(R.string.device_survey_msg)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Activity_Truble1.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void ownPageLinkWithoutQueryGetsItsParameters() {
		Activity_Info info = Robolectric.buildActivity(Activity_Info.class).setup().get();
		WebView web = (WebView) info.findViewById(R.id.web_view);
		// The link has no query, so the client must add the parameters and load it again; the new
		// URL starts with s_country.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://info.app.example/info/notice.html");
		String url = shadowOf(web).getLastLoadedUrl();
		assertTrue(url, url.startsWith("http://info.app.example/info/notice.html?s_country="));
	}

	@Test
	public void linkThatNoAppOpensLeavesTheInfoPage() {
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);	// startActivity fails where nothing resolves
		Activity_Info info = Robolectric.buildActivity(Activity_Info.class).setup().get();
		WebView web = (WebView) info.findViewById(R.id.web_view);
		// The link is still reported as handled even though no app resolves it, and the info
		// screen stays open.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "chatapp://open"));
		assertFalse(info.isFinishing());
	}

	@Test
	public void failedSaveClosesTheProgressAndSaysSo() throws Exception {
		Activity_Truble2 form = form(new Intent(ctx, Activity_Truble2.class));
		((CheckBox) form.findViewById(R.id.chk_normal_1)).setChecked(true);
		((EditText) form.findViewById(R.id.edit_normal_desc)).setText("녹음이 안 됩니다");
		// With the server stopped the save must fail; the finally block starts it again for later
		// tests.
		Server.stop();
		try {
			form.findViewById(R.id.btn_save).performClick();
			// The progress dialog is taken before the error appears, so it can be checked as
			// closed afterwards.
			AlertDialog saving = ShadowAlertDialog.getLatestAlertDialog();
			dialog(ctx.getString(R.string.init_msg_network_not_response_dialog_msg));
			assertFalse(saving.isShowing());
		} finally {
			Server.start();
		}
	}

	/** Truble2 once its earlier answers (act getData) are in. */
	static Activity_Truble2 form(Intent intent) throws Exception {
		// Building the form shows a loading dialog while earlier answers are fetched; waiting for
		// it to close makes sure the fields hold the loaded values.
		Activity_Truble2 form = Robolectric.buildActivity(Activity_Truble2.class, intent).setup().get();
		AlertDialog loading = ShadowAlertDialog.getLatestAlertDialog();
		until(() -> !loading.isShowing());
		return form;
	}

	@Test
	public void troubleReportIsSavedAndLoadedBack() throws Exception {
		Activity_Truble1 first = Robolectric.buildActivity(Activity_Truble1.class).setup().get();
		// This button starts Truble2; its intent is kept and used again to reopen the form.
		first.findViewById(R.id.layout_button).performClick();
		Intent next = shadowOf(first).getNextStartedActivity();
		Activity_Truble2 form = form(next);
		assertFalse(((CheckBox) form.findViewById(R.id.chk_normal_2)).isChecked());
		((CheckBox) form.findViewById(R.id.chk_normal_2)).setChecked(true);
		((CheckBox) form.findViewById(R.id.chk_bluetooth_5)).setChecked(true);
		((EditText) form.findViewById(R.id.edit_bluetooth_desc)).setText("잡음 <심함> & 끊김");
		// The description holds <, > and &, so reopening the form checks that they survive the
		// save and load unchanged.
		form.findViewById(R.id.btn_save).performClick();
		// Confirming the thanks dialog sends the user back to the main screen.
		dialog("참여해주셔서 감사합니다.").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Activity_Main_V2.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
		// The server keeps every form posted to this action; the last one is this save, and it
		// records the device model.
		List<Map<String, String>> saved = Server.kept("truble_reg_truble");
		assertEquals(Build.MODEL, saved.get(saved.size() - 1).get("device_model"));

		// Reopening with the same intent loads the saved answers: both boxes checked, chk_normal_1
		// still unchecked, and the text intact.
		Activity_Truble2 again = form(next);
		assertTrue(((CheckBox) again.findViewById(R.id.chk_normal_2)).isChecked());
		assertTrue(((CheckBox) again.findViewById(R.id.chk_bluetooth_5)).isChecked());
		assertFalse(((CheckBox) again.findViewById(R.id.chk_normal_1)).isChecked());
		assertEquals("잡음 <심함> & 끊김", ((EditText) again.findViewById(R.id.edit_bluetooth_desc)).getText().toString());

		Activity_Truble3 device = Robolectric.buildActivity(Activity_Truble3.class).setup().get();
		// The device screen lists properties one per line as KEY=value, so the model appears
		// between line breaks.
		assertTrue(((TextView) device.findViewById(R.id.edit_device_info)).getText().toString().contains("\nMODEL=" + Build.MODEL + "\n"));
	}
}
