/*
 * Drives the online music picker through Robolectric against the shared test server, covering
 * listing, preview, download, picking and pricing of background music. Each test opens
 * SelectMusicActivity through openMusic and then polls until the list adapter is set, because the
 * list loads off the main thread. Downloads go through the DownloadManager singleton and are
 * looked up by the item's URL, so a task started on one screen is found again after that screen is
 * gone. One test writes its own cached list and raises the stored music version, then deletes the
 * file and restores the version in a finally block.
 */
package com.my.texttomp3.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.texttomp3.R;
import com.my.texttomp3.TestServer;
import com.my.texttomp3.bl.bizinterface.model.BgMusics;
import com.my.texttomp3.bl.database.TtsData;
import com.my.texttomp3.bl.download.DownloadManager;
import com.my.texttomp3.bl.download.DownloadTask;
import com.my.texttomp3.bl.settings.AppPreferences;
import com.my.texttomp3.bl.storage.AppDirs;
import com.my.texttomp3.home.HomeSamplesTest;
import com.my.texttomp3.ui.bgmusic.SelectMusicActivity;
import com.my.texttomp3.ui.main.ChargePopActivty;
import com.my.texttomp3.ui.tts.TTSActivity;
import com.my.texttomp3.ui.tts.TTsSettingsActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

/** Online tab: the replacement's musics (1018) are listed, one downloads into music/ and, picked, is found again by the TTS
 * screens; its price asks for coins. */
@RunWith(RobolectricTestRunner.class)
public class MusicOnlineTest {

	/**
	 * Runs once per class, before any test builds a screen that talks to the server.
	 */
	@BeforeClass
	public static void server() {
		TestServer.start();
	}

	/**
	 * The music and config directories are made before setup() runs the activity's create, start
	 * and resume. mkdirs on a directory that already exists does nothing, so repeated calls are
	 * harmless.
	 */
	static SelectMusicActivity openMusic() {
		new File(AppDirs.getMusicDir()).mkdirs();
		new File(AppDirs.getConfDir()).mkdirs();
		return Robolectric.buildActivity(SelectMusicActivity.class).setup().get();
	}

	@Test
	public void onlineMusicDownloadsAndIsPicked() throws Exception {
		SelectMusicActivity activity = openMusic();
		final ExpandableListView list = activity.findViewById(R.id.exp_list);
		// The adapter is only set once the music list has arrived, so reading it earlier would
		// give null.
		HomeSamplesTest.waitFor(() -> list.getExpandableListAdapter() != null);
		assertEquals("Calm", ((TextView) list.getExpandableListAdapter().getGroupView(0, false, null, list)
				.findViewById(R.id.music_name)).getText().toString());
		// The first child of the first group is the item used throughout this test: its URL keys
		// the preview, the download task and the size check, and its name is both the file name
		// and the picked music.
		final BgMusics.ItemsBean.ItemBean item = (BgMusics.ItemsBean.ItemBean) list.getExpandableListAdapter().getChild(0, 0);

		// its play button previews it
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item.getUrl()), new ShadowMediaPlayer.MediaInfo(3000, 0));
		// The media info registered for the item's URL, with a 3000 ms duration, lets the shadow
		// player prepare that source. Idling the main looper then runs the posted player callbacks
		// before the icon is read.
		list.getExpandableListAdapter().getChildView(0, 0, false, null, list).findViewById(R.id.play_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The row is rebuilt from the adapter so the icon reflects the playing state, which shows
		// the pause drawable.
		ImageView play = list.getExpandableListAdapter().getChildView(0, 0, false, null, list).findViewById(R.id.play_btn);
		assertEquals(R.drawable.btn_pause_black, shadowOf(play.getDrawable()).getCreatedFromResId());

		// tapping the row downloads it, with progress, into music/<name>
		list.expandGroup(0);
		// Once group 0 is expanded, flat position 0 is its header and position 1 is its first
		// child, so this taps the same item as above.
		list.performItemClick(null, 1, 0);
		final DownloadManager manager = DownloadManager.getInstance(activity);
		// The download runs in the background, so the test waits on the task's state rather than
		// on the screen.
		HomeSamplesTest.waitFor(() -> manager.findTaskByUrl(item.getUrl()).state == DownloadTask.DownloadState.Finished);
		DownloadTask task = manager.findTaskByUrl(item.getUrl());
		assertEquals(100f, task.progress, 0.01f);
		assertEquals("wav", task.format);
		HttpURLConnection conn = (HttpURLConnection) new URL(item.getUrl()).openConnection();
		// The file under the music directory must be exactly as long as the body the server
		// reports, so the whole body was written.
		assertEquals(conn.getContentLength(), new File(AppDirs.getMusicDir() + item.getName()).length());
		View row = list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
		assertEquals(activity.getString(R.string.music_downloaded), ((TextView) row.findViewById(R.id.music_state)).getText().toString());

		// tapping it again picks it; the music screens find it among the finished downloads
		list.performItemClick(null, 1, 0);
		// A second tap on a downloaded row picks it: the name goes into preferences, the result
		// code is set to 1001 and the screen finishes.
		assertEquals(item.getName(), AppPreferences.getInstance(activity).getBackgroundMusicName());
		assertEquals(1001, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
		// The task's price is the item's score string parsed as an int.
		assertEquals(Integer.parseInt(item.getScore()), task.price);
		// A newly built TTS screen already shows the picked name, so the choice outlives the music
		// screen.
		TTSActivity tts = Robolectric.buildActivity(TTSActivity.class).setup().get();
		assertEquals(item.getName(), ((TextView) tts.findViewById(R.id.tts_music_name)).getText().toString());

		// it costs coins: saving with it asks to unlock it, and paying with too few coins opens the charge popup
		TtsData data = new TtsData();
		// A minimal work of type 1 with a short text is passed to the settings screen under the
		// "key_tts_data" extra.
		data.type = 1;
		data.text = "Hello there.";
		TTsSettingsActivity settings = Robolectric.buildActivity(TTsSettingsActivity.class,
				new Intent().putExtra("key_tts_data", data)).setup().get();
		// Going on with a priced music opens a dialog whose first button carries unlock_music
		// formatted with 5.
		settings.findViewById(R.id.next).performClick();
		Dialog lock = ShadowDialog.getLatestDialog();
		Button pay = lock.findViewById(R.id.dialog_three_firstBtn);
		assertEquals(settings.getString(R.string.unlock_music, 5), pay.getText().toString());
		pay.performClick();
		// The looper is idled so that the start posted by the pay tap has happened before the next
		// started activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ChargePopActivty.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aCachedListKeepsItsNonAsciiNames() throws Exception {
		// 700 three-byte characters: some cross a 1024-byte boundary of the cached file
		String name = "\u97f3".repeat(700);
		// The cache is written by hand as UTF-8 JSON with one group and an empty item array, so
		// only the group name is under test.
		File cache = new File(AppDirs.getMusicDir() + "onlinemusic.data");
		new File(AppDirs.getMusicDir()).mkdirs();
		java.nio.file.Files.write(cache.toPath(),
				("{\"status\":\"0\",\"items\":[{\"name\":\"" + name + "\",\"item\":[]}]}").getBytes("UTF-8"));
		AppPreferences prefs = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
		// The old version is saved for the finally block, and Integer.MAX_VALUE is set so the
		// screen takes the cached list rather than asking the server.
		int version = prefs.getBackgroundMusicVersion();
		prefs.setBackgroundMusicVersion(Integer.MAX_VALUE);
		try {
			SelectMusicActivity activity = openMusic();
			final ExpandableListView list = activity.findViewById(R.id.exp_list);
			HomeSamplesTest.waitFor(() -> list.getExpandableListAdapter() != null);
			assertEquals(name, ((TextView) list.getExpandableListAdapter().getGroupView(0, false, null, list)
					.findViewById(R.id.music_name)).getText().toString());
		} finally {
			// These cleanup steps run whether or not the assertion passed.
			cache.delete();
			prefs.setBackgroundMusicVersion(version);
		}
	}

	@Test
	public void usedBeforeItsDownloadEndsItIsPickedWhenItEnds() throws Exception {
		final SelectMusicActivity activity = openMusic();
		final ExpandableListView list = activity.findViewById(R.id.exp_list);
		HomeSamplesTest.waitFor(() -> list.getExpandableListAdapter() != null);
		BgMusics.ItemsBean.ItemBean item = (BgMusics.ItemsBean.ItemBean) list.getExpandableListAdapter().getChild(0, 1);
		// Tapping use on the second item before it is downloaded must not close the screen.
		list.getExpandableListAdapter().getChildView(0, 1, false, null, list).findViewById(R.id.use_btn).performClick();
		assertFalse(activity.isFinishing());
		list.expandGroup(0);
		// With group 0 expanded, flat position 2 is its second child. This tap starts the item's
		// download, and the earlier use tap makes the screen pick the item and finish once the
		// download ends.
		list.performItemClick(null, 2, 0);
		// Finishing is the sign that the pending pick was applied, so the test polls on it.
		HomeSamplesTest.waitFor(activity::isFinishing);
		assertEquals(item.getName(), AppPreferences.getInstance(activity).getBackgroundMusicName());
		assertEquals(DownloadTask.DownloadState.Finished, DownloadManager.getInstance(activity).findTaskByUrl(item.getUrl()).state);
	}

	@Test
	public void aDownloadGoingOnAfterTheScreenIsLeftEndsWithoutIt() throws Exception {
		new File(AppDirs.getMusicDir()).mkdirs();
		new File(AppDirs.getConfDir()).mkdirs();
		ActivityController<SelectMusicActivity> screen = Robolectric.buildActivity(SelectMusicActivity.class).setup();
		final ExpandableListView list = screen.get().findViewById(R.id.exp_list);
		HomeSamplesTest.waitFor(() -> list.getExpandableListAdapter() != null);
		// The item comes from the second group this time.
		final BgMusics.ItemsBean.ItemBean item = (BgMusics.ItemsBean.ItemBean) list.getExpandableListAdapter().getChild(1, 0);
		list.expandGroup(1);
		// With only group 1 expanded, position 0 is group 0's header, 1 is group 1's header and 2
		// is group 1's first child, which is the item read above.
		list.performItemClick(null, 2, 0);
		// The screen is destroyed while the download is still running.
		screen.pause().stop().destroy();
		// The manager is fetched with the application context because the activity is gone.
		final DownloadManager manager = DownloadManager.getInstance(RuntimeEnvironment.getApplication());
		HomeSamplesTest.waitFor(() -> manager.findTaskByUrl(item.getUrl()).state == DownloadTask.DownloadState.Finished);
		// A file longer than 44 bytes shows that content was written after the screen was left.
		assertTrue(new File(AppDirs.getMusicDir() + item.getName()).length() > 44);
	}
}
