/*
 * Exercises the premium account screens against the app's server: registering, logging in, looking
 * up the ID or password, and sending a restore request. Each test opens a screen either from the
 * settings list through settingItem, which clicks a Section1 row and builds the activity that row
 * starts, or directly with Robolectric. The form helpers fill EditText fields by id and press the
 * confirm buttons. dialog is given the expected text and returns an AlertDialog that the test then
 * presses or dismisses. The random id ties the server's records to one test instance.
 */
package com.ralnerio.callrecord.setting.purchase_account;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;

import com.ralnerio.callrecord.R;
import com.ralnerio.callrecord.OnServer;
import com.ralnerio.callrecord.common.CommonUtil;
import com.ralnerio.callrecord.setting.Activity_Setting_Section1;
import com.ralnerio.callrecord.setting.Activity_Setting_V2;

import callrecord.server.Server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The premium account on the app's server (its replacement, stubs/server). */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends OnServer {

	/**
	 * The UUID without dashes, cut to ten hex characters and prefixed with u, for example
	 * u1b4e28ba2f; the email reuses it.
	 */
	String id = "u" + UUID.randomUUID().toString().replace("-", "").substring(0, 10);
	String email = id + "@mail.example";

	@Before
	public void appid() {
		// Runs before each test; submit later requires the request's appid to equal the stored
		// appid preference.
		CommonUtil.getUserCOnfirm(ctx);
	}

	String text(int res) {
		return ctx.getString(res);
	}

	/** Settings > Section1's ticket item at this position, as the user taps it; the screen it opens. */
	<T extends Activity> T settingItem(int position, Class<T> screen) {
		// Idling attaches the fragments and fills their lists before a row is clicked.
		Activity_Setting_V2 setting = Robolectric.buildActivity(Activity_Setting_V2.class).setup().get();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		for (Fragment f : setting.getSupportFragmentManager().getFragments()) {
			// Only the Section1 fragment's list gets the click; position counts rows in that list,
			// with 9 for registration and 10 for login here.
			if (f instanceof Activity_Setting_Section1) shadowOf((ListView) f.getView().findViewById(R.id.list)).performItemClick(position);
		}
		Intent next = shadowOf(setting).getNextStartedActivity();
		// Fails unless the row started exactly the expected screen, which is then built from that
		// intent.
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	static void set(Activity a, int field, String value) {
		((EditText) a.findViewById(field)).setText(value);
	}

	/** Fills the registration form and confirms it; the dialog that answers. */
	AlertDialog register(Activity regist, String answer) throws Exception {
		set(regist, R.id.edit_id, id);
		set(regist, R.id.edit_passwd1, "secret1");
		set(regist, R.id.edit_passwd2, "secret1");
		set(regist, R.id.edit_hint, "my dog");
		set(regist, R.id.edit_email, email);
		regist.findViewById(R.id.btn_input_ok).performClick();
		// OK first asks for confirmation; its positive button sends the form, and answer is the
		// reply the dialog must then show.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return dialog(answer);
	}

	@Test
	public void registerAfterPurchaseKeepsTheAccountOnce() throws Exception {
		// Marks the app as purchased before registering from the settings row.
		pref.edit().putString("purchase_yn", "Y").commit();
		register(settingItem(9, Activity_Setting_Purchase_Account_Regist.class), text(R.string.setting_purchase_account_confirm_email_input_dialog_complete_msg));
		// Success must store the set flag and the id.
		assertEquals("Y", pref.getString("premium_account_set_yn", ""));
		assertEquals(id, pref.getString("premium_account_id", ""));

		// The same id registered again from a fresh screen must be answered with msg6, so the
		// server keeps the account once.
		register(Robolectric.buildActivity(Activity_Setting_Purchase_Account_Regist.class).setup().get(),
				text(R.string.setting_purchase_account_create_email_input_dialog_msg6));
	}

	@Test
	public void loginIsRefusedAndFindAnswersFromTheAccounts() throws Exception {
		// Registers directly from the screen, with purchase_yn not set first.
		register(Robolectric.buildActivity(Activity_Setting_Purchase_Account_Regist.class).setup().get(),
				text(R.string.setting_purchase_account_confirm_email_input_dialog_complete_msg));
		Activity login = settingItem(10, Activity_Setting_Purchase_Account_Login.class);
		set(login, R.id.edit_email, id);
		set(login, R.id.edit_passwd, "secret1");
		// Logging in with the right password must be answered with recover msg3 and leave
		// purchase_yn at N.
		login.findViewById(R.id.btn_login).performClick();
		dialog(text(R.string.setting_purchase_account_recover_dialog_msg3)).dismiss();
		assertEquals("N", pref.getString("purchase_yn", "N"));

		// the password hint, then an unknown ID, then the look-up limit
		String[] answers = { text(R.string.setting_purchase_account_passwd_find_dialog_msg4).replaceAll("#s1", "my dog"),
				text(R.string.setting_purchase_account_passwd_find_dialog_msg2), text(R.string.setting_purchase_account_passwd_find_dialog_msg2),
				text(R.string.setting_purchase_account_passwd_find_dialog_msg3) };
		// Four look-ups paired by index with answers: the real id gives the hint put into #s1, two
		// unknown ids give msg2, and the fourth, for the real id again, must hit the limit message
		// msg3.
		String[] ids = { id, "nobody", "nobody", id };
		for (int i = 0; i < ids.length; i++) {
			// Each round opens a fresh dialog, types the id into its edit_id and presses OK.
			login.findViewById(R.id.btn_passwd_find).performClick();
			AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) ask.findViewById(R.id.edit_id)).setText(ids[i]);
			ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			dialog(answers[i]).dismiss();
		}

		login.findViewById(R.id.btn_id_passwd_find).performClick();
		// The find screen is built from the intent that the login screen started.
		Activity find = Robolectric.buildActivity(Activity_Setting_Purchase_Account_Find_IdPasswd.class, shadowOf(login).getNextStartedActivity()).setup().get();
		set(find, R.id.edit_id_email, email);
		find.findViewById(R.id.btn_find_id).performClick();
		// The right email must reveal the id put into #s1; an unknown email gets msg3.
		dialog(text(R.string.setting_purchase_account_login_id_find_dialog_msg).replaceAll("#s1", id)).dismiss();
		set(find, R.id.edit_id_email, "nobody@mail.example");
		find.findViewById(R.id.btn_find_id).performClick();
		dialog(text(R.string.setting_purchase_account_login_id_find_dialog_msg3));

		set(find, R.id.edit_pw_id, id);
		set(find, R.id.edit_pw_email, email);
		find.findViewById(R.id.btn_find_passwd).performClick();
		// Matching id and email reveal secret1 in the message; the same id with another email gets
		// msg4.
		dialog(text(R.string.setting_purchase_account_login_pw_find_msg).replaceAll("#s1", "secret1")).dismiss();
		set(find, R.id.edit_pw_email, "other@mail.example");
		find.findViewById(R.id.btn_find_passwd).performClick();
		dialog(text(R.string.setting_purchase_account_login_pw_find_msg4));
	}

	static Activity restoreScreen(Activity login) {
		login.findViewById(R.id.btn_restore_account).performClick();
		// Each call builds a fresh restore screen from the intent started by the same login
		// activity.
		return Robolectric.buildActivity(Activity_Setting_Purchase_Account_Restore.class, shadowOf(login).getNextStartedActivity()).setup().get();
	}

	/** Fills the restore form and sends it; the request the server kept. */
	Map<String, String> submit(Activity restore) throws Exception {
		set(restore, R.id.edit_userid, id);
		set(restore, R.id.edit_passwd1, "secret2");
		set(restore, R.id.edit_passwd2, "secret2");
		set(restore, R.id.edit_hint, "my cat");
		set(restore, R.id.edit_email, email);
		restore.findViewById(R.id.btn_ok).performClick();
		// The confirm dialog and then the completion dialog must both appear before the request is
		// read.
		dialog(text(R.string.setting_restore_account_confirm_dialog_msg)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		dialog(text(R.string.setting_restore_account_complete_msg)).dismiss();
		// The last request kept under this name is the one just sent, and its appid must match the
		// stored one.
		List<Map<String, String>> requests = Server.kept("upload_restore_account_submit");
		assertEquals(pref.getString("appid", ""), requests.get(requests.size() - 1).get("appid"));
		return requests.get(requests.size() - 1);
	}

	@Test
	public void restoreRequestGoesWithTheOrderIdOrUploadsThePhoto() throws Exception {
		Activity login = settingItem(10, Activity_Setting_Purchase_Account_Login.class);
		Activity restore = restoreScreen(login);
		set(restore, R.id.edit_order_id, "GPA.1234-5678");
		// With an order id filled in, the request must carry it as order_id.
		assertEquals("GPA.1234-5678", submit(restore).get("order_id"));

		// the photo: picked from the album, then cut by the phone's crop app
		restore = restoreScreen(login);
		restore.findViewById(R.id.img_verification).performClick();
		// clickOnItem(1) chooses the second entry of the source dialog.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Uri picked = Uri.parse("content://media/external/images/1");
		Intent crop = new Intent("com.android.camera.action.CROP").setDataAndType(picked, "image/*");
		ResolveInfo cropApp = new ResolveInfo();
		cropApp.activityInfo = new ActivityInfo();
		cropApp.activityInfo.packageName = "com.android.gallery";
		cropApp.activityInfo.name = "CropImage";
		// Registers an activity for the CROP intent on the picked image, so a package manager
		// query for it resolves.
		shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(crop, cropApp);
		// Answers the album intent the screen started with RESULT_OK and the picked URI.
		shadowOf(restore).receiveResult(shadowOf(restore).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picked));
		Intent cropping = shadowOf(restore).getNextStartedActivity();
		// The crop intent names the output file under EXTRA_OUTPUT; the test writes the cropped
		// image there itself, creating its directory first.
		File photo = new File(((Uri) cropping.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		photo.getParentFile().mkdirs();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// An 8 by 8 ARGB bitmap, compressed to JPEG at quality 90, is the photo's content.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		Files.write(photo.toPath(), out.toByteArray());
		shadowOf(restore).receiveResult(cropping, Activity.RESULT_OK, new Intent().putExtra("data", 1));
		// img_verification in the request is a file path, and its bytes must equal the JPEG
		// written, so the photo is sent unchanged.
		assertArrayEquals(out.toByteArray(), Files.readAllBytes(new File(submit(restore).get("img_verification")).toPath()));
	}

	@Test
	public void failedReplyShowsTheErrorDialog() throws Exception {
		Activity login = settingItem(10, Activity_Setting_Purchase_Account_Login.class);
		login.findViewById(R.id.btn_id_passwd_find).performClick();
		Activity find = Robolectric.buildActivity(Activity_Setting_Purchase_Account_Find_IdPasswd.class, shadowOf(login).getNextStartedActivity()).setup().get();
		set(find, R.id.edit_id_email, email);
		// With the server stopped, the ID search must fail and show msg7; finally restarts the
		// server for the tests after.
		Server.stop();
		try {
			find.findViewById(R.id.btn_find_id).performClick();
			dialog(text(R.string.setting_purchase_account_create_email_input_dialog_msg7));
		} finally {
			Server.start();
		}
	}
}
