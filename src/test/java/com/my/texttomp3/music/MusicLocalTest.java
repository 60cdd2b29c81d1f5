/*
 * Puts a fake MP3 on the Robolectric device storage and registers MediaStoreFake under the "media"
 * authority, so the music picker's local tab lists it. The tests check how the list derives a
 * title from the file name, and that choosing a file copies it into the app's music directory and
 * registers it with DownloadManager. They also check that a second import of the same file reuses
 * the first, and that the preview player is released when the screen is destroyed.
 * MediaStoreFake.mp3 is the state that putMp3 and the provider share.
 */
package com.my.texttomp3.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.my.texttomp3.R;
import com.my.texttomp3.bl.download.DownloadManager;
import com.my.texttomp3.bl.download.DownloadTask;
import com.my.texttomp3.bl.settings.AppPreferences;
import com.my.texttomp3.bl.storage.AppDirs;
import com.my.texttomp3.ui.bgmusic.LocalMusicFragment;
import com.my.texttomp3.ui.bgmusic.SelectMusicActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

/** Local tab: an MP3 on the device storage (listed by the media store) is found, imported into music/ and picked. */
@RunWith(RobolectricTestRunner.class)
public class MusicLocalTest {

	/** The device's media store, listing the one MP3 the test puts on the storage. */
	public static class MediaStoreFake extends ContentProvider {
		/**
		 * Set by putMp3 before any query; query() reads it for the row it builds.
		 */
		static File mp3;

		@Override
		public boolean onCreate() {
			return true;
		}

		/**
		 * Answers every query with the same single row, whatever URI, projection or selection is
		 * asked for; the duration is 30000 and the size is the file's real length.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.ARTIST,
					MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.SIZE});
			c.addRow(new Object[]{mp3.getName(), "Band", mp3.getPath(), 30000, mp3.length()});
			return c;
		}

		@Override
		public String getType(Uri uri) {
			// Only query() has behaviour; the other operations return null or 0.
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	/** Puts an MP3 of the given name on the device storage and lists it in the media store. */
	static byte[] putMp3(String name) throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "Music");
		dir.mkdirs();
		MediaStoreFake.mp3 = new File(dir, name);
		// 500 * 1024 gives 512,000 bytes, each set to 7; the returned array lets the caller
		// compare the imported file's length.
		byte[] data = new byte[500 * 1024];
		Arrays.fill(data, (byte) 7);
		try (FileOutputStream out = new FileOutputStream(MediaStoreFake.mp3)) {
			out.write(data);
		}
		// "media" is the MediaStore authority, so the app's media-store queries reach
		// MediaStoreFake.
		Robolectric.setupContentProvider(MediaStoreFake.class, "media");
		return data;
	}

	@Test
	public void anArtistTitleNameWithMoreDashesKeepsTheRestOfTheTitle() throws Exception {
		putMp3("Band-Evening-Walk.mp3");
		SelectMusicActivity activity = MusicOnlineTest.openMusic();
		ListView list = activity.findViewById(R.id.localbgmusic_listview);
		assertEquals(1, list.getAdapter().getCount());
		// The expected title keeps everything after the first dash, with ".mp3" dropped, so
		// "Band-Evening-Walk.mp3" gives "Evening-Walk".
		assertEquals("Evening-Walk", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.music_name)).getText().toString());
	}

	@Test
	public void localMp3IsFoundImportedAndPicked() throws Exception {
		byte[] data = putMp3("Evening Walk.mp3");

		SelectMusicActivity activity = MusicOnlineTest.openMusic();
		ListView list = activity.findViewById(R.id.localbgmusic_listview);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		// With no dash in the name, the title is the whole name without ".mp3".
		assertEquals("Evening Walk", ((TextView) row.findViewById(R.id.music_name)).getText().toString());

		// use → the import dialog, prefilled with the name → OK copies it into music/
		row.findViewById(R.id.use_btn).performClick();
		// OK is pressed with the prefilled name, so the copy is named "Evening Walk.mp3".
		ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();
		File imported = new File(AppDirs.getMusicDir() + "Evening Walk.mp3");
		// An equal length, 512,000 bytes, shows that the whole file was copied.
		assertEquals(data.length, imported.length());
		assertEquals("Evening Walk", AppPreferences.getInstance(activity).getBackgroundMusicName());
		// The activity's result code is set to 1001 by the pick.
		assertEquals(1001, shadowOf(activity).getResultCode());
		DownloadTask task = null;
		for (DownloadTask t : DownloadManager.getInstance(activity).getLocalMusicTasks()) {
			// The loop keeps the last task named "Evening Walk"; if none matches, task stays null
			// and the next line throws.
			task = "Evening Walk".equals(t.name) ? t : task;
		}
		assertEquals(imported.getPath(), new File(task.filePath).getPath());
		assertEquals("mp3", task.format);
		// A local import appears among the local music tasks but not among the store music tasks.
		assertTrue(DownloadManager.getInstance(activity).getStoreMusicTasks().indexOf(task) < 0);

		// importing the same file again under another name reuses the first import
		int count = DownloadManager.getInstance(activity).getDownloadedCount();
		SelectMusicActivity again = MusicOnlineTest.openMusic();
		ListView list2 = again.findViewById(R.id.localbgmusic_listview);
		list2.getAdapter().getView(0, null, list2).findViewById(R.id.use_btn).performClick();
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.titleId)).setText("Other");
		ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();
		// The dialog's name was changed to "Other" before OK, yet the stored name, the unchanged
		// downloaded count and the absent Other.mp3 show that the first import was reused.
		assertEquals("Evening Walk", AppPreferences.getInstance(again).getBackgroundMusicName());
		assertEquals(count, DownloadManager.getInstance(again).getDownloadedCount());
		assertFalse(new File(AppDirs.getMusicDir() + "Other.mp3").exists());

		// a preview played to its end is let go when the screen closes
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MediaStoreFake.mp3.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		// The media info set just above gives the preview 1000 ms, so two seconds of idle time let
		// playback reach its end.
		ActivityController<SelectMusicActivity> screen = Robolectric.buildActivity(SelectMusicActivity.class).setup();
		ListView list3 = screen.get().findViewById(R.id.localbgmusic_listview);
		list3.getAdapter().getView(0, null, list3).findViewById(R.id.play_btn).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// The preview player is held in LocalMusicFragment's private "player" field, read by
		// reflection from the fragment at index 1 of the activity's fragment list.
		Field player = LocalMusicFragment.class.getDeclaredField("player");
		player.setAccessible(true);
		MediaPlayer preview = (MediaPlayer) player.get(screen.get().getSupportFragmentManager().getFragments().get(1));
		assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, shadowOf(preview).getState());
		screen.pause().stop().destroy();
		// Destroying the screen moves the player from PLAYBACK_COMPLETED to END, the state
		// ShadowMediaPlayer reports after release.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(preview).getState());
	}
}
