/*
 * Exercises the home tab against the local test server: the samples list, in-place playback of a
 * sample, the pull-to-refresh that rewrites the cached sample file, and the rotating banner. It
 * also covers a home screen closed after a failed first load, and SamplesActivity handing a tapped
 * item to WorkDetailActivity. It provides waitFor, openHome and read, which the other home and
 * music tests reuse. waitFor drives Robolectric's main looper between polls, so callbacks posted
 * from background work run while the test waits.
 */
package com.my.texttomp3.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.my.texttomp3.R;
import com.my.texttomp3.TestServer;
import com.my.texttomp3.bl.database.TtsData;
import com.my.texttomp3.bl.storage.AppDirs;
import com.my.texttomp3.ui.main.HomeActivity;
import com.my.texttomp3.ui.main.SamplesActivity;
import com.my.texttomp3.ui.main.fragment.HomeFragment;
import com.my.texttomp3.ui.main.fragment.adapter.SampleAdapter;
import com.my.texttomp3.ui.play.WorkDetailActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import cn.bingoogolapple.bgabanner.BGABanner;

/** Home tab: the replacement's samples (1027) appear in the list and one plays in place; the banner runs.
 * SamplesActivity (nothing in the app starts it) opens a tapped sample in the work player, its PlayActivity. */
@RunWith(RobolectricTestRunner.class)
public class HomeSamplesTest {

	@BeforeClass
	public static void server() {
		TestServer.start();
	}

	/**
	 * Polls up to 500 times, idling the main looper and sleeping 20 ms each round, about ten
	 * seconds at most; the condition is checked once more afterwards, so a timeout fails with
	 * "timed out" instead of returning quietly.
	 */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	/**
	 * Grants the network, storage and audio permissions before HomeActivity is built, so it starts
	 * with them already held.
	 */
	static HomeActivity openHome() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
		return Robolectric.buildActivity(HomeActivity.class).setup().get();
	}

	/**
	 * Gives "" when the file cannot be read, so a poll on a file not yet written tries again
	 * instead of throwing.
	 */
	static String read(File f) {
		try {
			return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		} catch (java.io.IOException e) {
			return "";
		}
	}

	@Test
	public void samplesAppearAndOnePlays() throws Exception {
		HomeActivity home = openHome();
		final ListView list = home.findViewById(R.id.samples_list);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		SampleAdapter adapter = (SampleAdapter) list.getAdapter();
		// 6 is the number of samples the test server returns.
		assertEquals(6, adapter.getCount());

		View row = adapter.getView(0, null, list);
		assertEquals("Joanna", ((TextView) row.findViewById(R.id.anchor_name)).getText().toString());
		assertEquals("A bedtime story", ((TextView) row.findViewById(R.id.sample_title)).getText().toString());

		// a pull to refresh asks 1027 again and caches the list; the first url is served by the replacement
		final File cache = new File(AppDirs.getLanguageDemoFile());
		// Deleted first, so the wait below can only pass once the refresh has written the file
		// anew.
		cache.delete();
		((HomeFragment) home.getSupportFragmentManager().getFragments().get(0)).scheduleRefreshStop();
		// The closing sample tag shows the file has been written through, not merely created.
		waitFor(() -> cache.exists() && read(cache).contains("</sample>"));
		String xml = read(cache);
		// Adding 5 skips the "<url>" tag itself; the substring ends at the first "</url>", so this
		// is the first sample's URL.
		String url = xml.substring(xml.indexOf("<url>") + 5, xml.indexOf("</url>"));
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(200, conn.getResponseCode());
		assertTrue(conn.getContentLength() > 44);
		// Registers a 2000 ms media length with no preparation delay for that URL, so
		// ShadowMediaPlayer can prepare and play it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(2000, 0));
		// A fresh row is taken from the adapter after the refresh.
		row = list.getAdapter().getView(0, null, list);
		// The click starts the sample, and idling lets its playback callbacks run before the row
		// is checked.
		row.findViewById(R.id.work_info).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ImageView play = row.findViewById(R.id.play_btn);
		assertEquals(View.VISIBLE, play.getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.progress_wheel).getVisibility());
		// While the sample plays, the button shows the anchor_play drawable and the loading wheel
		// is hidden.
		assertEquals(R.drawable.anchor_play, shadowOf(play.getDrawable()).getCreatedFromResId());

		// leaving the tab stops it
		home.findViewById(R.id.tab_anchor).performClick();
		// The same row's button switches to anchor_pause as soon as the anchor tab is selected.
		assertEquals(R.drawable.anchor_pause, shadowOf(play.getDrawable()).getCreatedFromResId());

		BGABanner banner = home.findViewById(R.id.banner);
		int shown = banner.getCurrentItem();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// The banner has three pages and moves on one within three seconds, wrapping round: shown
		// 2 becomes 0.
		assertEquals((shown + 1) % 3, banner.getCurrentItem());
	}

	@Test
	public void aClosedHomeScreenIsNotToldOfSamplesLoadedLater() throws Exception {
		// no network at the first visit: the samples fail to load and the screen is closed
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
		String port = System.getProperty("http.proxyPort");
		// Points http.proxyPort at 1 for the first screen's load, which the test expects to fail,
		// and puts the old value back after 500 ms.
		System.setProperty("http.proxyPort", "1");
		ActivityController<HomeActivity> first = Robolectric.buildActivity(HomeActivity.class).setup();
		Thread.sleep(500);
		System.setProperty("http.proxyPort", port);
		first.pause().stop().destroy();

		final ListView list = openHome().findViewById(R.id.samples_list);
		// The new screen must still receive all 6 samples, although the destroyed one had its own
		// load under way.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 6);
	}

	@Test
	public void aSampleOfTheSamplesListOpensInTheWorkPlayer() {
		ArrayList<TtsData> samples = new ArrayList<>();
		for (String title : new String[]{"A bedtime story", "Morning news"}) {
			TtsData sample = new TtsData();
			sample.title = title;
			samples.add(sample);
		}
		// The TtsData list goes in under "key_data_list"; only titles are set, since the row shows
		// only the title.
		SamplesActivity list = Robolectric.buildActivity(SamplesActivity.class, new Intent().putExtra("key_data_list", samples)).setup().get();
		ListView view = list.findViewById(R.id.work_list);
		assertEquals("Morning news", ((TextView) view.getAdapter().getView(1, null, view).findViewById(R.id.work_name)).getText().toString());
		view.performItemClick(null, 1, 0);
		Intent play = shadowOf(list).getNextStartedActivity();
		assertEquals(WorkDetailActivity.class.getName(), play.getComponent().getClassName());
		// The tapped position and the whole list travel to WorkDetailActivity as "pos" and "data".
		assertEquals(1, play.getIntExtra("pos", -1));
		assertEquals(samples.size(), ((ArrayList<?>) play.getSerializableExtra("data")).size());
	}
}
