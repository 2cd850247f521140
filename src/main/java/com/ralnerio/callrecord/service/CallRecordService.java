/*
 * Records a phone call to a file and files it in the call history. onStartCommand starts the
 * recording once, on the first start only: startRecording reads the call's type and number from
 * preferences, may skip the call, then records through MediaRecorder or, for MP3, through
 * Mp3RecordThread into file_path. onDestroy stops the recording and waits for the MP3 thread to
 * finish. It then calls saveHistory, which reads start_time, file_path, audio_source and
 * sampling_rate as startRecording left them, and then deleteOldRecordings. Last it shows the
 * after-call popup or notification and restarts CloudSyncService. isRecording ties the two halves
 * together: only a started recording is stopped and saved.
 */
package com.ralnerio.callrecord.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;

import com.ralnerio.callrecord.R;
import com.ralnerio.callrecord.common.CommonUtil;
import com.ralnerio.callrecord.common.dataaccess.DBHelper;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Records one call. BR_CallState starts it at OFFHOOK (again for a second, handed-over call) and
 * stops it at IDLE; onDestroy then writes the CALL_HISTORY and CALL_HISTORY_SPLIT rows and does what
 * follows the call (popup or notification, cloud sync).
 */
public class CallRecordService extends Service {

	/** pref_sampling_rate is an index into this list (array_pref_sampling_rate_mp3 shows it). */
	static final int[] MP3_SAMPLING_RATE = { 8000, 11025, 16000, 22050, 44100 };
	/** pref_audio_format 0=3GP 1=MP4 2=MP3 3=AMR. */
	static final String[] FILE_EXT = { "3gp", "mp4", "mp3", "amr" };

	/**
	 * Channel for both the ongoing recording icon and the after-call notification; newNotification
	 * uses it on Android O and later, and showNotification creates it before each notify.
	 */
	public static final String CHANNEL_ID = "callrecord";
	static final int RECORDING_NOTIFY_ID = 5458;

	/**
	 * Set in startRecording. onDestroy reads it only when isRecording is true, which happens only
	 * after startRecording has assigned it.
	 */
	SharedPreferences sharedPref;

	/** Taken at the first start only: BR_CallState overwrites the prefs at IDLE, before onDestroy. */
	long start_time = 0;
	String call_type = "";
	String phone_number = "";

	/**
	 * 4 is the index of VOICE_CALL in CommonUtil.getAudioSource, whose index is the
	 * MediaRecorder.AudioSource value.
	 */
	int audio_source = 4;
	String sampling_rate = "8Khz";
	String file_path = "";
	String file_name = "";

	MediaRecorder recorder = null;
	Mp3RecordThread mp3_thread = null;
	/**
	 * For MP3 this turns true as soon as the thread starts, while AudioRecord is opened later,
	 * inside the thread.
	 */
	boolean isRecording = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_NOT_STICKY: if the system kills the service, it is not restarted without a new
		// start.
		super.onStartCommand(intent, flags, startId);
		System.out.println("CallRecordService onStartCommand");

		// A second start (call waiting) keeps the running recorder.
		if (start_time == 0) {
			startRecording();
		}
		return START_NOT_STICKY;
	}

	private void startRecording() {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

		start_time = System.currentTimeMillis();
		call_type = sharedPref.getString("PREV_CALL_TYPE", "STAND_BY");
		phone_number = sharedPref.getString("PREV_PHONE_NUMBER", "");

		// pref_save_range 1 records incoming calls only, 2 outgoing calls only.
		int save_range = sharedPref.getInt("pref_save_range", 0);
		// For example, with save_range 1 and an OUTGOING call the method returns here. isRecording
		// stays false, so onDestroy saves nothing. start_time is already set, so a later start for
		// the same service does not try again.
		if ((save_range == 1 && call_type.equals("OUTGOING")) || (save_range == 2 && !call_type.equals("OUTGOING"))) {
			return;
		}

		audio_source = sharedPref.getInt("pref_audio_source", 4);
		int audio_format = sharedPref.getInt("pref_audio_format", 0);

		// Values other than 0 and 1 leave any existing .nomedia file as it is.
		if (sharedPref.getInt("pref_nomedia", 0) == 0) {
			CommonUtil.controlNomediaFile("create", this);
		} else if (sharedPref.getInt("pref_nomedia", 0) == 1) {
			CommonUtil.controlNomediaFile("delete", this);
		}

		// Only digits and plus signs of the number are kept: a number typed with dashes and spaces
		// becomes one run of digits. The extension comes from FILE_EXT by pref_audio_format, so
		// format 2 ends in .mp3.
		file_name = "CallLog_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(start_time))
				+ "_" + phone_number.replaceAll("[^0-9+]", "") + "." + FILE_EXT[audio_format];
		file_path = new File(CommonUtil.getPath(this), file_name).getPath();

		try {
			if (audio_format == 2) {
				// The default index 1 gives 11025 Hz, and the integer division makes the stored
				// label "11Khz".
				int rate = MP3_SAMPLING_RATE[sharedPref.getInt("pref_sampling_rate", 1)];
				sampling_rate = (rate / 1000) + "Khz";

				// pref_volume (percent) is a gain on the PCM samples, used while pref_volume_yn is set.
				float gain = 1f;
				if (sharedPref.getBoolean("pref_volume_yn", false)) {
					// For example, pref_volume 150 gives a gain of 1.5; 100 leaves the samples
					// untouched, and Mp3RecordThread then skips the gain loop.
					gain = sharedPref.getInt("pref_volume", 100) / 100f;
				}

				mp3_thread = new Mp3RecordThread(rate, gain);
				mp3_thread.start();
			} else {
				// 3GP, MP4 and AMR are AMR-NB at 8kHz (array_pref_sampling_rate_amrnb). MediaRecorder has
				// no gain control, so pref_volume does not apply to these formats.
				sampling_rate = "8Khz";

				recorder = new MediaRecorder();
				recorder.setAudioSource(audio_source);
				// MediaRecorder needs this order: source, output format, encoder, output file,
				// prepare, start. Setting them out of order throws, and the catch below then drops
				// the recording.
				if (audio_format == 0) recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				else if (audio_format == 1) recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
				else recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				recorder.setOutputFile(file_path);
				recorder.prepare();
				recorder.start();
			}
			isRecording = true;
			System.out.println("녹음시작 " + file_path);
		} catch (Exception e) {
			e.printStackTrace();
			// On any failure the recorder is released and isRecording stays false, so no icon is
			// shown and onDestroy writes no history.
			if (recorder != null) {
				recorder.release();
				recorder = null;
			}
			return;
		}

		// pref_display_recording_start_icon 0 shows an icon while recording.
		if (sharedPref.getInt("pref_display_recording_start_icon", 0) == 0) {
			showNotification(this, RECORDING_NOTIFY_ID, newNotification()
					.setContentTitle(CommonUtil.getCallType(this, call_type))
					.setContentText(PhoneNumberUtils.formatNumber(phone_number))
					.setOngoing(true)
					.build());
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		System.out.println("CallRecordService onDestroy");

		// Calls that were skipped by pref_save_range or failed to start end here with nothing
		// saved.
		if (!isRecording) return;
		isRecording = false;

		if (recorder != null) {
			try {
				// stop can throw when almost no audio was captured. release still runs below, so
				// the recorder is always freed.
				recorder.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
			recorder.release();
			recorder = null;
		}
		if (mp3_thread != null) {
			// Clearing running ends the read loop. join waits up to 5 s for encodeFinish and
			// close, so the file size that saveHistory reads is final.
			mp3_thread.running = false;
			try {
				mp3_thread.join(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(RECORDING_NOTIFY_ID);

		// The end time is taken after recording has stopped, so CALL_LENGTH includes the wait for
		// the MP3 thread.
		int history_no = saveHistory(System.currentTimeMillis());
		deleteOldRecordings();

		// 통화종료후 확인: 1 popup, 2 notification, other values nothing
		int confirm_after_callend = sharedPref.getInt("pref_confirm_after_callend", 1);
		if (confirm_after_callend == 1) {
			Intent i = new Intent(this, Activity_AfterCallEnd.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra("k_history_no", history_no);
			startActivity(i);
		} else if (confirm_after_callend == 2) {
			notifyAfterCallEnd(history_no);
		}

		// 서버와 동기화
		Intent i = new Intent(this, CloudSyncService.class);
		// Stopping first makes the sync start again from scratch, so it picks up the row just
		// written even if a sync was already running.
		stopService(i);
		startService(i);
	}

	/**
	 * Writes the call's CALL_HISTORY row and one CALL_HISTORY_SPLIT row a party, and returns its
	 * HISTORY_NO. With handover on (BR_CallState's inherit_call_* prefs, kept until the next call's
	 * first OFFHOOK) a call of several parties joins their types, numbers and names with newlines.
	 */
	private int saveHistory(long end_time) {
		List<String> types = new ArrayList<String>();
		List<String> numbers = new ArrayList<String>();
		int inherit_call_data_count = sharedPref.getInt("inherit_call_data_count", 0);
		// A count of 1 or 0 falls back to this service's own type and number. With a count of 2
		// the row reads, for example, INCOMING and OUTGOING joined with a newline.
		if (inherit_call_data_count > 1) {
			for (int i = 1; i <= inherit_call_data_count; i++) {
				types.add(sharedPref.getString("inherit_call_call_type_" + i, ""));
				numbers.add(sharedPref.getString("inherit_call_phone_number_" + i, ""));
			}
		} else {
			types.add(call_type);
			numbers.add(phone_number);
		}
		List<String> names = new ArrayList<String>();
		for (String number : numbers) {
			// Numbers missing from the contacts get an empty name, which keeps the names list the
			// same length as numbers.
			names.add(StringUtils.defaultString(CommonUtil.getContactName(this, number)));
		}

		DBHelper dbHelper = new DBHelper(this);
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		// 중요폴더 자동저장: the first party whose number an autosave folder holds files the call there.
		String important_folder_no = "";
		// The loop stops at the first party that matches. Dashes are removed on both sides of the
		// comparison, and ORDER BY B.SEQ picks the lowest-SEQ folder when several hold the number.
		for (int i = 0; i < numbers.size() && important_folder_no.equals(""); i++) {
			if (StringUtils.isEmpty(numbers.get(i))) continue;
			Cursor cursor = db.rawQuery(
					"SELECT A.IMPORTANT_FOLDER_NO FROM IMPORTANT_FOLDER_SELECTED_NUMBER A, IMPORTANT_FOLDER B "
					+ "WHERE A.IMPORTANT_FOLDER_NO=B.IMPORTANT_FOLDER_NO AND B.IMPORTANT_FOLDER_TYPE='autosave' "
					+ "AND A.SELECTED_CONTACT_TYPE='CONTACT_PHONE_NUMBER' AND REPLACE(A.CONTACT_PHONE_NUMBER, '-', '')=? ORDER BY B.SEQ",
					new String[] { numbers.get(i).replaceAll("-", "") });
			if (cursor.moveToFirst()) {
				important_folder_no = cursor.getString(0);
			}
			cursor.close();
		}

		// If the file was never written, length() is 0, so FILE_SIZE becomes "0".
		File file = new File(file_path);
		// CALL_LENGTH is whole seconds, cut down: 65,900 ms gives 65. FILE_NAME holds the full
		// path and FILE_NAME_ORIGINAL the bare name. REG_DATE's yyyy.MM.dd HH:mm:ss sorts as text
		// in time order, which deleteOldRecordings relies on.
		db.execSQL("INSERT INTO CALL_HISTORY (CALL_TYPE, AUDIO_SOURCE, SAMPLING_RATE, PHONE_NUMBER, CONTACTS_NAME, CALL_LENGTH, FILE_SIZE, "
				+ "FILE_NAME, FILE_NAME_ORIGINAL, LISTEN_YN, LISTEN_COUNT, MEMO, STAR_YN, IMPORTANT_YN, IMPORTANT_FOLDER_NO, REG_DATE)"
				+ "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, 'N', 0, '', 'N', ?, ?, ?)", new Object[] {
				StringUtils.join(types, "\n"),
				audio_source,
				sampling_rate,
				StringUtils.join(numbers, "\n"),
				StringUtils.join(names, "\n"),
				(end_time - start_time) / 1000,
				file.length() + "",
				file_path,
				file_name,
				important_folder_no.equals("") ? "N" : "Y",
				important_folder_no,
				new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(new Date(start_time))
		});

		int history_no = 0;
		// last_insert_rowid is read on the same connection right after the insert, so it is the
		// new row's HISTORY_NO.
		Cursor cursor = db.rawQuery("SELECT last_insert_rowid()", null);
		if (cursor.moveToFirst()) {
			history_no = cursor.getInt(0);
		}
		cursor.close();

		for (int i = 0; i < numbers.size(); i++) {
			// CALL_SEQ counts the parties from 1 in handover order.
			db.execSQL("INSERT INTO CALL_HISTORY_SPLIT (CALL_HISTORY_NO, CALL_SEQ, CALL_TYPE, PHONE_NUMBER, CONTACT_NAME)VALUES(?, ?, ?, ?, ?)", new Object[] {
					history_no, (i + 1), types.get(i), numbers.get(i), names.get(i)
			});
		}
		db.close();
		dbHelper.close();

		System.out.println("통화이력 저장 HISTORY_NO=" + history_no);
		return history_no;
	}

	/** pref_memory_manage2 1, 2, 3 delete the recordings older than 7, 30, 90 days. */
	private void deleteOldRecordings() {
		// For example, pref_memory_manage2 2 keeps 30 days of recordings.
		int days = new int[] { 0, 7, 30, 90 }[sharedPref.getInt("pref_memory_manage2", 0)];
		if (days == 0) return;
		// The cutoff uses the same text format as REG_DATE, so the < in the query compares text in
		// time order.
		String limit = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(new Date(System.currentTimeMillis() - days * 24L * 60 * 60 * 1000));

		DBHelper dbHelper = new DBHelper(this);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = db.rawQuery("SELECT HISTORY_NO, FILE_NAME FROM CALL_HISTORY WHERE REG_DATE < ?", new String[] { limit });
		while (cursor.moveToNext()) {
			// FILE_NAME holds the full path written by saveHistory, so it can be deleted directly.
			new File(StringUtils.defaultString(cursor.getString(1))).delete();
			String[] history_no = new String[] { cursor.getString(0) };
			db.execSQL("DELETE FROM CALL_HISTORY WHERE HISTORY_NO=?", history_no);
			db.execSQL("DELETE FROM CALL_HISTORY_SPLIT WHERE CALL_HISTORY_NO=?", history_no);
			db.execSQL("DELETE FROM CALL_HISTORY_MARK_IMPORTANT WHERE HISTORY_NO=?", history_no);
		}
		cursor.close();
		db.close();
		dbHelper.close();
	}

	/** The notification for a finished call: its id is history_no, which BR_CallState cancels. */
	private void notifyAfterCallEnd(int history_no) {
		// Only the number from the first start is shown here, not the other handed-over parties.
		String contacts = StringUtils.defaultString(CommonUtil.getContactName(this, phone_number));
		if (!contacts.equals("")) contacts += " ";

		showNotification(this, history_no, newNotification()
				.setContentTitle(CommonUtil.getCallType(this, call_type))
				.setContentText(contacts + PhoneNumberUtils.formatNumber(phone_number))
				.setAutoCancel(true)
				.setContentIntent(afterCallEndIntent("com.ralnerio.callrecord.action.aftercallend_play", history_no))
				.addAction(android.R.drawable.ic_media_play, CommonUtil.getRscString(this, R.string.history_choice_player_btn_play),
						afterCallEndIntent("com.ralnerio.callrecord.action.aftercallend_play", history_no))
				.addAction(android.R.drawable.ic_menu_delete, CommonUtil.getRscString(this, R.string.history_delete_title),
						afterCallEndIntent("com.ralnerio.callrecord.action.aftercallend_delete", history_no))
				.build());
	}

	private PendingIntent afterCallEndIntent(String action, int history_no) {
		Intent i = new Intent(this, BR_CallState.class);
		i.setAction(action);
		i.putExtra("history_no", history_no);
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags |= PendingIntent.FLAG_IMMUTABLE;
		// A request code per history and action keeps the two actions apart.
		return PendingIntent.getBroadcast(this, history_no * 2 + (action.endsWith("_delete") ? 1 : 0), i, flags);
	}

	@SuppressWarnings("deprecation")
	private Notification.Builder newNotification() {
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}
		return builder.setSmallIcon(R.drawable.ic_notification).setWhen(System.currentTimeMillis());
	}

	public static void showNotification(Context ctx, int id, Notification notification) {
		NotificationManager notifyManager = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Creating a channel that already exists only updates its name, so this can run before
			// every notification.
			notifyManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					CommonUtil.getRscString(ctx, R.string.setting_confirm_after_callend), NotificationManager.IMPORTANCE_LOW));
		}
		notifyManager.notify(id, notification);
	}

	/** Reads 16-bit mono PCM from AudioRecord and writes it to file_path as MP3 through jump3r. */
	class Mp3RecordThread extends Thread {
		/**
		 * volatile, so the running flag cleared by onDestroy on the main thread is seen by this
		 * loop.
		 */
		volatile boolean running = true;
		int rate;
		float gain;

		Mp3RecordThread(int rate, float gain) {
			this.rate = rate;
			this.gain = gain;
		}

		@Override
		public void run() {
			AudioRecord audioRecord = null;
			LameEncoder encoder = null;
			FileOutputStream out = null;
			try {
				// The buffer is at least rate/5 samples of 2 bytes each, that is 200 ms: at 11025
				// Hz, 2205 × 2 = 4410 bytes.
				int buffer_size = Math.max(AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), rate / 5 * 2);
				audioRecord = new AudioRecord(audio_source, rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, buffer_size);
				if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
					System.out.println("AudioRecord not initialized");
					return;
				}
				encoder = new LameEncoder(new javax.sound.sampled.AudioFormat(rate, 16, 1, true, false),
						LameEncoder.BITRATE_AUTO, LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_MIDDLE, false);
				// The buffer is capped at the encoder's PCM buffer size and rounded down to whole
				// 16-bit samples.
				byte[] pcm = new byte[Math.min(buffer_size, encoder.getPCMBufferSize()) / 2 * 2];
				byte[] mp3 = new byte[encoder.getMP3BufferSize()];
				out = new FileOutputStream(file_path);

				audioRecord.startRecording();
				long begin = System.currentTimeMillis();
				long total = 0;
				while (running) {
					int read = audioRecord.read(pcm, 0, pcm.length);
					if (read < 0) break;
					// An odd byte count is cut to whole samples before the gain loop and the
					// encoder.
					read -= read % 2;
					if (gain != 1f) {
						for (int i = 0; i < read; i += 2) {
							// Little-endian sample with the sign taken from the high byte. With
							// gain 1.5, a sample of 30000 becomes 45000 and is clamped to 32767.
							int sample = (int) ((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8)) * gain);
							sample = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sample));
							pcm[i] = (byte) sample;
							pcm[i + 1] = (byte) (sample >> 8);
						}
					}
					out.write(mp3, 0, encoder.encodeBuffer(pcm, 0, read, mp3));
					total += read;

					// read blocks at the call's pace; a source that answers at once is held to it.
					long ahead = total * 1000 / (rate * 2) - (System.currentTimeMillis() - begin);
					if (ahead > 0 || read == 0) {
						try {
							Thread.sleep(Math.max(ahead, 10));
						} catch (InterruptedException e) {
							break;
						}
					}
				}
				// encodeFinish flushes the frames the encoder still buffers, so the end of the
				// call is not lost.
				out.write(mp3, 0, encoder.encodeFinish(mp3));
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (audioRecord != null) {
					try {
						// stop can throw when recording never started; it is ignored so that
						// release still frees the device.
						audioRecord.stop();
					} catch (Exception e) {
					}
					audioRecord.release();
				}
				if (encoder != null) encoder.close();
				if (out != null) {
					try {
						out.close();
					} catch (Exception e) {
					}
				}
			}
		}
	}
}
