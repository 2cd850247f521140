package com.ralnerio.callrecord.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.util.TypedValue;

import com.ralnerio.callrecord.R;
import com.ralnerio.callrecord.info.truble.Activity_Truble1;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import org.apache.commons.lang.StringUtils;

/**
 * Helpers shared by every screen: strings and dialogs, the app language, the recording folder,
 * dates, network state, and the trial/purchase gate.
 */
public class CommonUtil {

	/** Key of the SEED cipher (common/crypto/seed/Seed). */
	public static final String SEED = "ralneriocallrec1";

	public static final String API_KEY_DROPBOX = "callrecord_dropbox_key";
	public static final String API_SECRET_DROPBOX = "callrecord_dropbox_secret";
	public static final String API_KEY_UCLUD = "callrecord_ucloud_key";
	public static final String API_SECRET_UCLUD = "callrecord_ucloud_secret";

	/** Days of the trial, counted from create_date (the widget's expiry day is create_date + 13). */
	static final int TRIAL_DAYS = 14;

	/** The language each live screen was built in, so a screen can tell that it must be rebuilt. */
	private static final Map<Context, String> screen_language = new WeakHashMap<Context, String>();

	public static String getRscString(Context ctx, int id) {
		return ctx.getResources().getString(id);
	}

	public static void alertDialog(Context ctx, boolean cancelable, String title, String msg, String btn,
			DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(ctx).setCancelable(cancelable).setTitle(title).setMessage(msg)
				.setPositiveButton(btn, listener).show();
	}

	public static void alertDialog(Context ctx, boolean cancelable, String title, String msg, String btn_pos,
			String btn_neg, DialogInterface.OnClickListener listener_pos, DialogInterface.OnClickListener listener_neg) {
		new AlertDialog.Builder(ctx).setCancelable(cancelable).setTitle(title).setMessage(msg)
				.setPositiveButton(btn_pos, listener_pos).setNegativeButton(btn_neg, listener_neg).show();
	}

	public static int dp2px(Context ctx, int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, ctx.getResources().getDisplayMetrics());
	}

	/** Pads value on the left with pad until it is width characters long. */
	public static String addZero(String value, String pad, int width) {
		return StringUtils.leftPad(value, width, pad);
	}

	/** Applies the stored language (pref_language_code) to the screen; none stored keeps the phone's. */
	public static void setLocale(Context ctx) {
		String code = PreferenceManager.getDefaultSharedPreferences(ctx).getString("pref_language_code", "");
		if (!code.equals("")) setLocale(ctx, code);
		screen_language.put(ctx, code);
	}

	public static void setLocale(Context ctx, String code) {
		Locale locale = new Locale(code);
		Locale.setDefault(locale);
		Resources res = ctx.getResources();
		Configuration config = new Configuration(res.getConfiguration());
		config.setLocale(locale);
		res.updateConfiguration(config, res.getDisplayMetrics());
		Resources app_res = ctx.getApplicationContext().getResources();
		app_res.updateConfiguration(config, app_res.getDisplayMetrics());
	}

	/** Called from onResume: a screen built in another language than the stored one restarts to cls. */
	public static void activity_language_change(Context ctx, Class<?> cls) {
		String code = PreferenceManager.getDefaultSharedPreferences(ctx).getString("pref_language_code", "");
		if (!screen_language.containsKey(ctx) || code.equals(screen_language.get(ctx))) return;
		screen_language.remove(ctx);
		Intent intent = new Intent(ctx, cls);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		ctx.startActivity(intent);
		if (ctx instanceof Activity) ((Activity) ctx).finish();
	}

	/** First-run language choice; after runs once a language is stored. */
	public static void selectLanguage(final Context ctx, final Runnable after) {
		final String[] codes = ctx.getResources().getStringArray(R.array.array_pref_change_language_code);
		new AlertDialog.Builder(ctx).setCancelable(false)
				.setTitle(getRscString(ctx, R.string.setting_change_language_title))
				.setItems(R.array.array_pref_change_language, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
						edit.putString("pref_language_code", codes[which]);
						edit.commit();
						setLocale(ctx, codes[which]);
						new Handler().post(after);
					}
				}).show();
	}

	public static String getDefaultPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "AutomaticCallRecorder";
	}

	/** The recording folder (pref save_path, else the default), created when absent. */
	public static String getPath(Context ctx) {
		String path = PreferenceManager.getDefaultSharedPreferences(ctx).getString("save_path", "");
		if (path.equals("")) path = getDefaultPath();
		File dir = new File(path);
		if (!dir.exists()) dir.mkdirs();
		return path;
	}

	public static String getCallType(Context ctx, String code) {
		if ("OUTGOING".equals(code)) return getRscString(ctx, R.string.call_type_outgoing);
		if ("INCOMING".equals(code)) return getRscString(ctx, R.string.call_type_incoming);
		if ("INCOMING_INHERIT".equals(code)) return getRscString(ctx, R.string.call_type_incoming_inherit);
		return getRscString(ctx, R.string.call_type_stand_by);
	}

	/** The contact's name for a number, or "" when it is not in the contacts. */
	public static String getContactName(Context ctx, String number) {
		if (StringUtils.isEmpty(number)) return "";
		Cursor cursor = null;
		try {
			Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
			cursor = ctx.getContentResolver().query(uri, new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) return StringUtils.defaultString(cursor.getString(0));
		} catch (Exception e) {
			System.out.println(e.toString());
		} finally {
			if (cursor != null) cursor.close();
		}
		return "";
	}

	public static boolean isWifiConnected(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return info != null && info.isConnected();
	}

	public static boolean networkAvailable(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** Names of the recording sources; the index is the MediaRecorder.AudioSource value. */
	public static CharSequence[] getAudioSource() {
		return new CharSequence[] { "DEFAULT", "MIC", "VOICE_UPLINK", "VOICE_DOWNLINK", "VOICE_CALL", "CAMCORDER",
				"VOICE_RECOGNITION", "VOICE_COMMUNICATION" };
	}

	/** Theme names; the index is pref_app_theme (0 dark, 1 light). */
	public static CharSequence[] getTheme() {
		return new CharSequence[] { "Dark", "Light" };
	}

	public static String FormatSize(long size) {
		if (size < 1024) return size + " B";
		if (size < 1024 * 1024) return String.format(Locale.US, "%.1f KB", size / 1024.0);
		if (size < 1024L * 1024 * 1024) return String.format(Locale.US, "%.1f MB", size / (1024.0 * 1024));
		return String.format(Locale.US, "%.1f GB", size / (1024.0 * 1024 * 1024));
	}

	/** Free bytes where the recordings are kept. */
	public static long getAvailableMemorySize(Context ctx) {
		StatFs stat = new StatFs(getPath(ctx));
		return stat.getAvailableBytes();
	}

	public static int getVersionCode(Context ctx) {
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			return 0;
		}
	}

	public static String getFormatDate(Context ctx, int style, Date date) {
		return DateFormat.getDateInstance(style, locale(ctx)).format(date);
	}

	public static String getFormatDateTime(Context ctx, int dateStyle, int timeStyle, Date date) {
		return DateFormat.getDateTimeInstance(dateStyle, timeStyle, locale(ctx)).format(date);
	}

	private static Locale locale(Context ctx) {
		return ctx.getResources().getConfiguration().locale;
	}

	/** Today as yyyy-MM-dd. */
	public static String dateString() {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
	}

	/** Whole days from from_date to to_date, both yyyy-MM-dd; 0 when either can't be read. */
	public static int diffOfDate(String from_date, String to_date) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
		try {
			long diff = format.parse(to_date).getTime() - format.parse(from_date).getTime();
			return (int) (diff / (24L * 60 * 60 * 1000));
		} catch (ParseException e) {
			return 0;
		}
	}

	/** Creates or deletes .nomedia in the recording folder, so media apps skip or list the recordings. */
	public static void controlNomediaFile(String action, Context ctx) {
		File nomedia = new File(getPath(ctx), ".nomedia");
		try {
			if (action.equals("create") && !nomedia.exists()) nomedia.createNewFile();
			else if (action.equals("delete") && nomedia.exists()) nomedia.delete();
		} catch (IOException e) {
			System.out.println(e.toString());
		}
	}

	/** Binds a purchase to this installation: the same value is sent at purchase and checked after it. */
	public static String getDeveloperPayload(Context ctx) {
		return "callrecord_" + PreferenceManager.getDefaultSharedPreferences(ctx).getString("appid", "");
	}

	/**
	 * The trial/purchase gate: true when the premium version was bought (purchase_yn Y) or while the
	 * trial lasts. The first run stores create_date, the trial's first day, and this installation's appid.
	 */
	public static boolean getUserCOnfirm(Context ctx) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
		if (sharedPref.getString("create_date", "").equals("")) {
			SharedPreferences.Editor edit = sharedPref.edit();
			edit.putString("create_date", dateString());
			if (sharedPref.getString("appid", "").equals("")) edit.putString("appid", UUID.randomUUID().toString().replace("-", ""));
			edit.commit();
		}
		if (sharedPref.getString("purchase_yn", "N").equals("Y")) return true;
		return diffOfDate(sharedPref.getString("create_date", ""), dateString()) < TRIAL_DAYS;
	}

	/** Offers the trouble report (info/truble) to a user who answered the device survey link. */
	public static void alertDeviceSurveyDialog(final Context ctx) {
		alertDialog(ctx, true, getRscString(ctx, R.string.device_survey_title), getRscString(ctx, R.string.device_survey_msg),
				getRscString(ctx, R.string.setting_complete_dialog_button_ok), getRscString(ctx, R.string.setting_complete_dialog_button_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ctx.startActivity(new Intent(ctx, Activity_Truble1.class));
					}
				}, null);
	}
}
