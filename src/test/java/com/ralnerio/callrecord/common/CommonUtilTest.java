/*
 * Checks two helpers under Robolectric. The first is the trial gate in CommonUtil.getUserCOnfirm:
 * its first call stores today's date as create_date in the default shared preferences, it then
 * passes up to 13 days after that date and refuses at 14, and a purchase_yn of Y lets it pass
 * again. The second is the Seed cipher: its output must be repeatable, single-line and must decode
 * back to Korean and ASCII text unchanged.
 */
package com.ralnerio.callrecord.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ralnerio.callrecord.common.crypto.seed.Seed;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilTest {

	/**
	 * Formats the local date `days` days before now as yyyy-MM-dd with Locale.US so the digits
	 * stay ASCII. Calendar.add rolls across month ends, so daysAgo(14) on the 15th gives the 1st
	 * of that month.
	 */
	static String daysAgo(int days) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, -days);
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cal.getTime());
	}

	@Test
	public void trialGateHoldsFourteenDaysUnlessPurchased() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		assertTrue(CommonUtil.getUserCOnfirm(RuntimeEnvironment.getApplication()));
		assertEquals(CommonUtil.dateString(), pref.getString("create_date", ""));

		pref.edit().putString("create_date", daysAgo(13)).commit();
		assertTrue(CommonUtil.getUserCOnfirm(RuntimeEnvironment.getApplication()));
		// 13 days back still passes and 14 fails, so the limit lies exactly between them.
		pref.edit().putString("create_date", daysAgo(14)).commit();
		assertFalse(CommonUtil.getUserCOnfirm(RuntimeEnvironment.getApplication()));
		pref.edit().putString("purchase_yn", "Y").commit();
		assertTrue(CommonUtil.getUserCOnfirm(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void seedRoundTripsKoreanAndAsciiTheSameWayEachTime() {
		String korean = "통화 녹음 메모 테스트";
		String ascii = "INSERT INTO CALL_HISTORY VALUES ('010-1234-5678')";
		String enc = Seed.encode(korean);
		assertNotEquals(korean, enc);
		assertFalse(enc.contains("\n"));
		assertEquals(enc, Seed.encode(korean));
		assertEquals(korean, Seed.decode(enc));
		assertEquals(ascii, Seed.decode(Seed.encode(ascii)));
	}
}
