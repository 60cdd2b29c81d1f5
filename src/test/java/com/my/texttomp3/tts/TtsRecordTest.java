/*
 * Exercises RecordActivity together with RecordService under Robolectric, with ShadowAudioRecord
 * fed a generated 440 Hz tone at 16 kHz. Setup grants the permissions and installs the tone,
 * mounts storage, builds the activity, then builds the service from the intent the activity
 * started. Teardown destroys both and clears the audio source. Each tap of record writes a
 * numbered segment file in the tmp dir, and recordSegment measures it without its 44-byte header.
 * The tests play the segments back, save them as a work, send them to the settings screen, or
 * delete them.
 */
package com.my.texttomp3.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.my.texttomp3.R;
import com.my.texttomp3.bl.database.TtsData;
import com.my.texttomp3.bl.database.TtsDatabaseHelper;
import com.my.texttomp3.bl.rxbus.RecordService;
import com.my.texttomp3.bl.storage.AppDirs;
import com.my.texttomp3.ui.main.WorkListActivity;
import com.my.texttomp3.ui.tts.RecordActivity;
import com.my.texttomp3.ui.tts.TTsSettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** Recording job: segments recorded through RecordService from a tone, played back, deleted, saved or sent on. */
@RunWith(RobolectricTestRunner.class)
public class TtsRecordTest {

	private ActivityController<RecordActivity> activity;
	private ServiceController<RecordService> service;

	@Before
	public void open() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			// Counts samples across reads, so the sine continues without a jump from one buffer to
			// the next.
			private long sample;

			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++, sample++) {
					data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 16000.0));
				}
				try {
					// At 16000 samples per second, size samples last size / 16 ms; 1600 samples
					// take 100 ms, so recording runs at real speed.
					Thread.sleep(size / 16);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return size;
			}
		});
		TtsWait.mountStorage();
		new File(AppDirs.getVoiceDataDir()).mkdirs(); // as HomeActivity does at start
		activity = Robolectric.buildActivity(RecordActivity.class).setup();
		// The activity only sends the start intent, so the service is built from that intent and
		// started here.
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(RecordService.class.getName(), start.getComponent().getClassName());
		service = Robolectric.buildService(RecordService.class, start).create().startCommand(0, 1);
	}

	@After
	public void close() {
		activity.pause().stop().destroy();
		service.destroy();
		ShadowAudioRecord.clearSource();
	}

	/**
	 * Segment index n is stored as n.pcm in the tmp dir.
	 */
	private File segment(int index) {
		return new File(AppDirs.getTmpDir() + index + ".pcm");
	}

	/** Taps record, lets the tone run for ms, taps pause; returns the segment's sample bytes. */
	private long recordSegment(int index, long ms) throws InterruptedException {
		activity.get().findViewById(R.id.record_btn).performClick();
		// A length above the 44-byte header means samples have started to arrive.
		TtsWait.until(() -> segment(index).length() > 44, 5000);
		long end = System.currentTimeMillis() + ms;
		TtsWait.until(() -> System.currentTimeMillis() > end, ms + 1000);
		activity.get().findViewById(R.id.record_btn).performClick();
		TtsWait.until(() -> true, 100);
		// Drops the header, so the result counts sample bytes only.
		return segment(index).length() - 44;
	}

	private void saveDialogButton(int id) {
		// Yes opens the save dialog, and the button with the given id is clicked in its window.
		activity.get().findViewById(R.id.yes).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getWindow().findViewById(id).performClick();
	}

	@Test
	public void recordTwoSegmentsPlayThemBackAndSaveAsAWork() throws Exception {
		long first = recordSegment(0, 600);
		long second = recordSegment(1, 400);
		// At 32 bytes per ms, 600 ms is 19200 bytes and 400 ms is 12800, so the thresholds of
		// 16000 and 8000 leave room for start and stop delay.
		assertTrue(first > 16000 && second > 8000);

		long[] played = new long[1];
		ShadowAudioTrack.OnAudioDataWrittenListener listener = TtsAudio.countPlayed(played);
		try {
			activity.get().findViewById(R.id.bot_layout).performClick();
			// Playback writes both segments with their headers, so two times 44 bytes are added to
			// the sample bytes.
			TtsWait.until(() -> played[0] == first + second + 88, 10000);
		} finally {
			ShadowAudioTrack.removeAudioDataListener(listener);
		}

		saveDialogButton(R.id.dialog_three_secondBtn);
		ShadowDialog.getLatestDialog().getWindow().findViewById(R.id.okBtn).performClick();
		Intent next = shadowOf(activity.get()).getNextStartedActivity();
		assertEquals(WorkListActivity.class.getName(), next.getComponent().getClassName());
		TtsData work = null;
		// The loop keeps the last record of type 3 that the query returns.
		for (TtsData data : TtsDatabaseHelper.getInstance(activity.get()).queryRecords()) {
			if (data.type == 3) {
				work = data;
			}
		}
		// The saved raw file holds the samples only, without any segment header.
		assertEquals(first + second, new File(work.rawPcmFileName).length());
		assertEquals((first + second) / 32, (long) work.duration);
	}

	@Test
	public void aRecordingGoesToTheSettingsScreenForMusic() throws Exception {
		long first = recordSegment(0, 400);
		// The first save-dialog button sends the recording to the settings screen instead of
		// saving it.
		saveDialogButton(R.id.dialog_three_firstBtn);
		Intent next = shadowOf(activity.get()).getNextStartedActivity();
		assertEquals(TTsSettingsActivity.class.getName(), next.getComponent().getClassName());
		TtsData work = (TtsData) next.getSerializableExtra("key_tts_data");
		assertEquals(3, work.type);
		assertEquals(first, new File(work.rawPcmFileName).length());
		assertEquals(first / 32, (long) work.duration);
	}

	@Test
	public void deletingTheRecordingRemovesItsSegments() throws Exception {
		recordSegment(0, 300);
		assertTrue(segment(0).exists());
		// No asks whether to delete, and the positive button confirms.
		activity.get().findViewById(R.id.no).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TtsWait.until(() -> true, 100);
		assertFalse(segment(0).exists());
		// With nothing recorded, the save button no longer responds.
		assertFalse(activity.get().findViewById(R.id.yes).isClickable());
	}
}
