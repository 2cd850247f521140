/*
 * Robolectric tests of playing a recording from the history list and of marks made while it plays,
 * built on the fixtures inherited from Calls. A long-press on a row and a confirmation open a
 * choice of player; the saved choice then sends the play either to Activity_History_Player or to
 * an outside ACTION_VIEW intent. The in-app player is driven through its buttons, seek bar,
 * speaker toggle, volume slider and proximity sensor. In Korean the mark tools appear, and a mark
 * is added, edited and deleted. Each helper idles the main looper after acting so that posted work
 * has run before the asserts.
 */
package com.ralnerio.callrecord.history;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralnerio.callrecord.R;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

/** The player and the choice of player, and marks in the Korean UI. */
public class PlayerTest extends Calls {

	@Before
	public void setUp() throws Exception {
		// Each test starts from three call rows, which the list wait below expects as a count of
		// 3, with lee, kim and park as their history numbers.
		threeCalls();
	}

	/** Long-presses the list's second row (Lee) and confirms the play. */
	Activity_History playSecondRow() throws Exception {
		Activity_History history = normalList();
		ListView list = (ListView) history.findViewById(R.id.list);
		// The list may fill after the activity is set up, so the test waits for all three rows;
		// until then getChildAt(1) could be null.
		until(() -> list.getCount() == 3);
		// Rows run newest first (Park, Lee, Kim), so position 1 is Lee, and lee is passed as the
		// row id.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, lee);
		// This confirms the play; the dialog that follows is either the player choice or, with a
		// saved choice, nothing.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs what the click posted, so the next dialog or started activity exists when the
		// caller looks for it.
		shadowOf(Looper.getMainLooper()).idle();
		return history;
	}

	static void click(View view) {
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Leaves the player: it pauses, its progress thread ends, then the screen goes. */
	static void close(ActivityController<Activity_History_Player> controller) throws Exception {
		// Pausing comes first so the progress thread sees it and ends; the sleep gives it time,
		// and the idle runs anything it posted before the activity is destroyed.
		controller.pause();
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		controller.stop().destroy();
	}

	/** A drag of the seek bar's thumb to ms. */
	static void seek(Activity_History_Player player, int ms) throws Exception {
		// The listener is called directly with fromUser true, as a drag would call it; the wait
		// compares whole seconds, so 30000 and 30450 both pass.
		shadowOf(player.seek_bar).getOnSeekBarChangeListener().onProgressChanged(player.seek_bar, ms, true);
		until(() -> player.mediaPlayer.getCurrentPosition() / 1000 == ms / 1000);
	}

	@Test
	public void playsChosenRecordingAndStepsWithinItsList() throws Exception {
		// A proximity sensor is registered before the player starts, so getDefaultSensor finds one
		// later when the sensor box is checked.
		shadowOf((SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
		Activity_History history = playSecondRow();
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		((RadioButton) choice.findViewById(R.id.radio_myplayer)).setChecked(true);
		((CheckBox) choice.findViewById(R.id.check_always)).setChecked(true);
		// With "always" checked, confirming my player stores the choice, and the play adds one to
		// Lee's LISTEN_COUNT.
		click(choice.getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals("my_player", pref.getString("selected_player", ""));
		assertEquals("1", value(ctx, "SELECT LISTEN_COUNT FROM CALL_HISTORY WHERE HISTORY_NO=?", lee));

		AudioManager audio = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		// The music stream is set to a known 10 before the player opens, so the step to 11 below
		// can be told apart.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
		// The player is built from the very intent the history screen started, with its extras.
		ActivityController<Activity_History_Player> controller = Robolectric.buildActivity(Activity_History_Player.class,
				shadowOf(history).getNextStartedActivity()).setup();
		Activity_History_Player player = controller.get();
		until(() -> player.mediaPlayer.isPlaying());
		assertTrue(((TextView) player.findViewById(R.id.txt_call_data)).getText().toString().contains("Lee"));
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 11, 0);	// the system's step for the volume-up key
		player.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		// 200 ms lets any delayed slider update run before the volume is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(11, audio.getStreamVolume(AudioManager.STREAM_MUSIC));	// the slider shows the new level, and sets none
		// The same button pauses and then resumes.
		click(player.btn_play);
		assertFalse(player.mediaPlayer.isPlaying());
		click(player.btn_play);
		assertTrue(player.mediaPlayer.isPlaying());
		// The position is moved to 30 s, so the steps below begin in the middle of the recording.
		seek(player, 30000);

		// the list's order is newest first: Park, Lee, Kim
		click(player.btn_next);
		// From Lee, next goes to Kim; Kim is last, so a second next stays there.
		assertEquals(kim + "", player.history_no);
		click(player.btn_next);
		assertEquals(kim + "", player.history_no);
		// Two steps back from Kim pass Lee and reach Park, the first row.
		click(player.btn_prev);
		click(player.btn_prev);
		assertEquals(park + "", player.history_no);

		// earpiece, then the volume slider pulled to the top, then the hand over the sensor
		click(player.toggle_speaker);
		// The switch is written to preferences; the wait also needs the play button to be enabled
		// again before going on.
		until(() -> !pref.getBoolean("isSpekerPhoneMode", true) && player.btn_play.isEnabled());
		// In earpiece mode the player plays on the voice-call stream, and the music volume stays
		// at 11.
		assertEquals(AudioManager.STREAM_VOICE_CALL, shadowOf(player.mediaPlayer).getTheAudioStreamType());
		assertEquals(11, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		SeekBar volume = player.seek_volume2;
		long now = SystemClock.uptimeMillis();
		// A down and up at x 5 form the tap, which must leave the voice-call stream at its
		// maximum.
		volume.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 0, 0));
		volume.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 0, 0));
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
		player.chk_sensor.setChecked(true);
		SensorManager sensors = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
		// A reading of 0 is sent to every listener; with the sensor box checked, the player shows
		// its black cover.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_PROXIMITY)).setValues(new float[] { 0 }).build());
		assertEquals(View.VISIBLE, player.txt_blackbackground.getVisibility());
		close(controller);

		// the outside player, as the saved choice
		pref.edit().putString("selected_player", "default_player").commit();
		history = playSecondRow();
		Intent view = shadowOf(history).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("audio/*", view.getType());
		assertEquals(Uri.fromFile(new File(value(ctx, "SELECT FILE_NAME FROM CALL_HISTORY WHERE HISTORY_NO=?", lee))), view.getData());
		// The outside player also counts as a listen, so Lee's count goes from 1 to 2.
		assertEquals("2", value(ctx, "SELECT LISTEN_COUNT FROM CALL_HISTORY WHERE HISTORY_NO=?", lee));
	}

	/**
	 * The language is stored before the activity is built, so its setup reads it; Lee is opened
	 * directly through a history_no extra given as a string.
	 */
	ActivityController<Activity_History_Player> player(String language) throws Exception {
		pref.edit().putString("pref_language_code", language).commit();
		ActivityController<Activity_History_Player> controller = Robolectric.buildActivity(Activity_History_Player.class,
				new Intent(ctx, Activity_History_Player.class).putExtra("history_no", lee + "")).setup();
		until(() -> controller.get().mediaPlayer.isPlaying());
		return controller;
	}

	@Test
	public void marksAreAddedWhilePlayingInKoreanAndManaged() throws Exception {
		ActivityController<Activity_History_Player> english = player("en");
		// In English the mark checkbox is hidden.
		assertEquals(View.GONE, english.get().chk_mark.getVisibility());
		close(english);

		ActivityController<Activity_History_Player> controller = player("ko");
		Activity_History_Player player = controller.get();
		player.chk_mark.setChecked(true);
		seek(player, 30000);
		click(player.btn_mark);
		AlertDialog memo = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog title shows the seek position of 30000 ms as 00:00:30.
		assertEquals("00:00:30", shadowOf(memo).getTitle());
		((EditText) memo.findViewById(R.id.edit_memo)).setText("price");
		click(memo.getButton(AlertDialog.BUTTON_POSITIVE));
		// MARK_POSITION is held in milliseconds; 30000 / 1000 gives the 30.
		assertEquals("30 price", value(ctx, "SELECT (MARK_POSITION / 1000)||' '||MEMO FROM CALL_HISTORY_MARK_IMPORTANT WHERE HISTORY_NO=?", lee));
		View mark = player.findViewById(R.id.mark_important_1);
		assertEquals(View.VISIBLE, mark.getVisibility());
		// The track is the bar's width less its side paddings, and it must be laid out (non-zero)
		// for the check below.
		int track = player.seek_bar.getWidth() - player.seek_bar.getPaddingLeft() - player.seek_bar.getPaddingRight();
		assertTrue(track > 0);
		// At 30 s the mark sits halfway along the track, 2 dp to the left; with a 400 px track,
		// padding 16 and density 2, the margin must be 16 + 200 − 4 = 212, within one pixel.
		assertEquals(track / 2, ((ViewGroup.MarginLayoutParams) mark.getLayoutParams()).leftMargin
				- player.seek_bar.getPaddingLeft() + (int) (2 * ctx.getResources().getDisplayMetrics().density), 1);

		click(player.btn_manage_mark);
		// The manage screen is built from the intent the player started.
		Activity_History_Player_MarkManage manage = Robolectric.buildActivity(Activity_History_Player_MarkManage.class,
				shadowOf(player).getNextStartedActivity()).setup().get();
		ListView marks = (ListView) manage.findViewById(R.id.list);
		// Both the adapter count and the laid-out children are awaited, because getChildAt needs a
		// drawn row.
		until(() -> marks.getCount() == 1 && marks.getChildCount() == 1);
		assertEquals("00:00:30", ((TextView) marks.getChildAt(0).findViewById(R.id.txt_mark_position)).getText().toString());
		// A tap on the row opens the memo dialog; its positive button saves the new text.
		shadowOf(marks).performItemClick(0);
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.edit_memo)).setText("deal");
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
		until(() -> ((TextView) marks.getChildAt(0).findViewById(R.id.txt_mark_memo)).getText().toString().equals("deal"));
		// A second tap opens the same dialog, and here the negative button deletes the mark.
		shadowOf(marks).performItemClick(0);
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE));
		until(() -> marks.getCount() == 0);
		assertEquals("0", value(ctx, "SELECT COUNT(*) FROM CALL_HISTORY_MARK_IMPORTANT"));
		close(controller);
	}
}
