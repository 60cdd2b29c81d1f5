/*
 * Drives the DownloadManager singleton against files served by the test server and checks the task
 * states it reports. It covers one download running at a time, how duplicate adds are answered,
 * and what DownloadQueue writes and reads back. The first test queues three tasks, pauses the
 * middle one and waits for the last one to finish. The second lets a missing file fail, and the
 * third saves a queue by hand with a task still downloading, then loads it into a new queue.
 */
package com.my.texttomp3.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.my.texttomp3.TestServer;
import com.my.texttomp3.bl.download.DownloadManager;
import com.my.texttomp3.bl.download.DownloadManager.DownloadResult;
import com.my.texttomp3.bl.download.DownloadQueue;
import com.my.texttomp3.bl.download.DownloadTask;
import com.my.texttomp3.bl.download.DownloadTask.DownloadState;
import com.my.texttomp3.bl.storage.AppDirs;
import com.my.texttomp3.home.HomeSamplesTest;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** DownloadManager / DownloadQueue states: one download at a time, waiting → downloading → finished, failure, pause, duplicates, persistence. */
@RunWith(RobolectricTestRunner.class)
public class MusicDownloadQueueTest {
	private DownloadManager manager;
	/**
	 * Shared by every task() call in the class, so ids and URLs stay distinct even though the
	 * singleton manager keeps the tasks of earlier tests.
	 */
	private static int n;

	@BeforeClass
	public static void server() {
		TestServer.start();
	}

	@Before
	public void setUp() {
		// The music directory receives each task's file at filePath.
		new File(AppDirs.getMusicDir()).mkdirs();
		new File(AppDirs.getConfDir()).mkdirs();
		manager = DownloadManager.getInstance(RuntimeEnvironment.getApplication());
	}

	private DownloadTask task(String file) {
		DownloadTask t = new DownloadTask();
		// Ids run q1, q2 and so on; the id is also the URL's query string, so two tasks for the
		// same file still have different URLs.
		t.id = "q" + (++n);
		t.name = t.id;
		t.url = "http://127.0.0.1:" + TestServer.start().port() + "/files/music/" + file + "?" + t.id;
		t.filePath = AppDirs.getMusicDir() + t.id;
		return t;
	}

	@Test
	public void oneRunsAtATimeAndTheNextWaitingStartsWhenItFinishes() throws Exception {
		final DownloadTask first = task("calm.wav");
		DownloadTask paused = task("deep.wav");
		final DownloadTask second = task("bright.wav");
		assertEquals(DownloadResult.DownloadSuccess, manager.addTask(first));
		manager.addTask(paused);
		manager.addTask(second);
		// The first task added starts at once, and the later ones wait.
		assertEquals(DownloadState.Downloading, first.state);
		assertEquals(DownloadState.Waiting, second.state);
		manager.pauseTask(paused);
		// Adding a task that is already queued is answered with TaskAlreadyExist.
		assertEquals(DownloadResult.TaskAlreadyExist, manager.addTask(second));

		// second can only finish after first does, with the paused task passed over.
		HomeSamplesTest.waitFor(() -> second.state == DownloadState.Finished);
		assertEquals(DownloadState.Finished, first.state);
		assertEquals(DownloadState.Paused, paused.state);
		assertTrue(manager.getDownloadedTasks().contains(first));
		assertFalse(manager.getDownloadingTasks().contains(first));
		assertTrue(manager.getStoreMusicTasks().contains(second));
		assertEquals(DownloadResult.TaskAlreadyDownloaded, manager.addTask(first));
		manager.listener = null;
		assertEquals(DownloadResult.TaskAlreadyDownloaded, manager.switchToTask(first));
		assertTrue(new File(second.filePath).length() > 44);

		// the queue is kept across starts
		DownloadQueue saved = new DownloadQueue();
		saved.load();
		// second finished after first, so first is the second-last entry of the loaded downloaded
		// list and the paused task is the last one still downloading.
		assertEquals(first.id, saved.getDownloadedTasks().get(saved.getDownloadedCount() - 2).id);
		assertEquals(DownloadState.Paused, saved.getDownloadingTasks().get(saved.getDownloadingCount() - 1).state);
	}

	@Test
	public void aMissingFileFailsAndFreesTheSlot() throws Exception {
		final DownloadTask missing = task("nothing.wav");
		manager.switchToTask(missing);
		HomeSamplesTest.waitFor(() -> missing.state == DownloadState.Failed);
		// A failed task no longer counts as running and is not moved to the downloaded list.
		assertEquals(0, manager.getRunningCount());
		assertFalse(manager.getDownloadedTasks().contains(missing));
	}

	@Test
	public void aDownloadCutOffByAnExitIsPausedAtTheNextStart() {
		DownloadQueue queue = new DownloadQueue();
		DownloadTask cut = task("calm.wav");
		// The state is set by hand, as if the app had exited mid-download, and the queue is saved
		// directly through DownloadQueue.
		cut.state = DownloadState.Downloading;
		queue.addDownloading(cut);
		queue.save();
		DownloadQueue loaded = new DownloadQueue();
		loaded.load();
		// Loading turns a saved Downloading task into Paused, so nothing counts as running after a
		// start.
		assertEquals(DownloadState.Paused, loaded.getDownloadingTasks().get(0).state);
		assertEquals(0, loaded.getRunningCount());
	}
}
