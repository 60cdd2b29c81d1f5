/*
 * Drives coin spending against the local TestServer under Robolectric. Each test first resets the
 * app through PayTestSupport.fresh and registers a new account with a known balance. It then
 * spends either through the settings screen's next button or straight through CoinManager.consume.
 * The result is checked by reading the server's balance back with PayTestSupport.serverCoins.
 * Callbacks land in AtomicReferences, and PayTestSupport.waitFor polls these while it runs the
 * main looper, so every asynchronous step finishes before its assertion.
 */
package com.my.texttomp3.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.my.texttomp3.R;
import com.my.texttomp3.TestServer;
import com.my.texttomp3.bl.charge.CoinManager;
import com.my.texttomp3.bl.charge.ConsumeCallback;
import com.my.texttomp3.bl.charge.SessionChecker;
import com.my.texttomp3.bl.database.LocalUserInfoManager;
import com.my.texttomp3.bl.database.TtsData;
import com.my.texttomp3.bl.database.UserInfo;
import com.my.texttomp3.bl.remote.RemoteConfig;
import com.my.texttomp3.bl.settings.AppPreferences;
import com.my.texttomp3.bl.storage.AppDirs;
import com.my.texttomp3.bl.tts.VoicePersonManage;
import com.my.texttomp3.ui.main.ChargePopActivty;
import com.my.texttomp3.ui.tts.TTsSettingsActivity;
import com.my.utils.DateUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

/** Spending coins (CoinManager.consume, as saving a work for export and priced music call it) through 1043, the pop-up and the replay queue. */
@RunWith(RobolectricTestRunner.class)
public class PaySpendTest {

	@BeforeClass
	public static void server() {
		TestServer.start(); // before the first test's application loads the voices' prices
	}

	/**
	 * Spends cost coins as an export of a work titled "My work" and records "success" or "failure"
	 * from whichever callback runs. The reference is returned at once, so it stays null until a
	 * callback has run. tooFewCoinsOpenTheChargePopup reads it directly because it expects the
	 * failure before consume returns, while the other tests wait for it.
	 */
	private static AtomicReference<String> consume(Activity activity, int cost) {
		final AtomicReference<String> result = new AtomicReference<>();
		CoinManager.getInstance(activity).consume(cost, "My work", CoinManager.exportType, new ConsumeCallback() {
			public void onSuccess() {
				result.set("success");
			}

			public void onFailure() {
				result.set("failure");
			}
		});
		return result;
	}

	@Test
	public void savingALongWorkForExportLowersTheBalanceByItsPriceOnce() throws Exception {
		Context context = PayTestSupport.fresh();
		PayTestSupport.newUser(context, 100); // enough for two charges, so a second one would show
		AppPreferences.getInstance(context).setBackgroundMusic(false);
		// a synthesized text over the free length (1000), as TTSActivity hands it on
		TtsData work = longWork(context);
		// The first element of the returned array is the price for this voice and this text
		// length, so the test uses the same figure the app charges.
		int price = VoicePersonManage.instance(context).getAnchorPriceByName("Joanna", work.text.length())[0];

		TTsSettingsActivity settings = Robolectric.buildActivity(TTsSettingsActivity.class,
				new Intent().putExtra("key_tts_data", work)).setup().get();
		settings.findViewById(R.id.next).performClick();
		PayTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.okBtn) != null);
		ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();
		PayTestSupport.waitFor(settings::isFinishing);
		PayTestSupport.settle(1000); // the balance refresh the spend started
		// A price of zero would make the balance check below pass without any spend.
		assertTrue(price > 0);
		// Starting from 100, one charge leaves 100 - price, and a double charge would leave 100 -
		// 2 × price, so the two outcomes can be told apart.
		assertEquals(100 - price, PayTestSupport.serverCoins(context));
	}

	/** A synthesized text over the free length (1000), as TTSActivity hands it on, with the voice prices loaded. */
	private static TtsData longWork(Context context) throws Exception {
		new File(AppDirs.getVoiceDataDir()).mkdirs();
		TtsData work = new TtsData();
		work.type = 1;
		work.voiceName = "Joanna";
		// Sixty copies of the 20-character sentence make 1200 characters, which is above the free
		// length of 1000.
		work.text = new String(new char[60]).replace("\0", "A sentence to read. ");
		work.textLength = work.text.length();
		// Adding System.nanoTime makes the value differ between calls, even within the same clock
		// tick.
		work.time = DateUtils.getCurrentTime() + System.nanoTime();
		work.filetime = DateUtils.getFileTime();
		work.rawPcmFileName = AppDirs.getVoiceDataDir() + work.filetime + "raw.pcm";
		work.lrcFileName = AppDirs.getVoiceDataDir() + work.filetime + "lrc.lrc";
		// Writes 32000 zero bytes as the work's raw PCM, so the save path finds an existing audio
		// file.
		Files.write(new File(work.rawPcmFileName).toPath(), new byte[32000]);
		// A first lookup starts loading the voice details, and the wait below holds until they
		// exist, so the caller's later price lookup uses loaded prices.
		VoicePersonManage.instance(context).getAnchorPriceByName("Joanna", 1);
		PayTestSupport.waitFor(() -> VoicePersonManage.instance(context).getAnchorsDetail() != null);
		return work;
	}

	@Test
	public void chargedOnSaveThenNoteCancelledSavingAgainChargesNoMore() throws Exception {
		Context context = PayTestSupport.fresh();
		PayTestSupport.newUser(context, 100);
		AppPreferences.getInstance(context).setBackgroundMusic(false);
		TtsData work = longWork(context);
		int price = VoicePersonManage.instance(context).getAnchorPriceByName("Joanna", work.text.length())[0];
		// RemoteConfig is not among the singletons that fresh() resets, so its cached value
		// carries over into later tests; the finally block must undo the change and wait for it.
		RemoteConfig config = RemoteConfig.getInstance(context);
		TestServer.start().config().put("ChargeWhenSave", "1");
		try {
			PayTestSupport.waitFor(() -> {
				// Refreshes on every poll until the app's copy of the server config shows the new
				// flag.
				config.refresh();
				return config.isChargeWhenSave();
			});
			TTsSettingsActivity settings = Robolectric.buildActivity(TTsSettingsActivity.class,
					new Intent().putExtra("key_tts_data", work)).setup().get();
			settings.findViewById(R.id.next).performClick();
			// With ChargeWhenSave on, tapping next first shows an alert, and accepting it takes
			// the charge.
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			PayTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.cancelBtn) != null);
			ShadowDialog.getLatestDialog().findViewById(R.id.cancelBtn).performClick();

			// Tapping next a second time must reach the note dialog without spending again.
			settings.findViewById(R.id.next).performClick();
			PayTestSupport.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.okBtn) != null); // the note dialog, no second charge
			ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();
			PayTestSupport.waitFor(settings::isFinishing);
			PayTestSupport.settle(1000);
			// The balance has dropped by one price even though next was tapped twice.
			assertEquals(100 - price, PayTestSupport.serverCoins(context));
		} finally {
			TestServer.start().config().remove("ChargeWhenSave");
			// Waits until the app sees the flag as off again, so the next test starts with the
			// default behaviour.
			PayTestSupport.waitFor(() -> {
				config.refresh();
				return !config.isChargeWhenSave();
			});
		}
	}

	@Test
	public void tooFewCoinsOpenTheChargePopup() throws Exception {
		Context context = PayTestSupport.fresh();
		// Ten coins are fewer than the 30 spent below.
		PayTestSupport.newUser(context, 10);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The failure arrives before consume returns, with no wait, because the local balance
		// already falls short.
		assertEquals("failure", consume(activity, 30).get());
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ChargePopActivty.class.getName(), next.getComponent().getClassName());
		ChargePopActivty pop = Robolectric.buildActivity(ChargePopActivty.class, next).setup().get();
		// The pop-up closes itself when the balance is refreshed (RxBus "refresh" "coin").
		assertEquals(10, PayTestSupport.serverCoins(context));
		PayTestSupport.waitFor(pop::isFinishing);
	}

	@Test
	public void unansweredSpendIsQueuedAndReplayed() throws Exception {
		Context context = PayTestSupport.fresh();
		PayTestSupport.newUser(context, 50);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		String port = System.getProperty("http.proxyPort");
		int dead;
		// Port 0 asks the OS for a free port; closing the socket leaves a port where nothing
		// listens.
		try (ServerSocket s = new ServerSocket(0)) {
			dead = s.getLocalPort();
		}
		// HTTP calls that go through the JVM proxy properties now cannot connect, so the spend
		// gets no answer from the server.
		System.setProperty("http.proxyPort", String.valueOf(dead));
		AtomicReference<String> result;
		try {
			result = consume(activity, 30);
			PayTestSupport.waitFor(() -> result.get() != null);
		} finally {
			// Restores the port even if the wait times out, so later tests reach the server again.
			System.setProperty("http.proxyPort", port);
		}
		// An unanswered spend still reports success to the caller.
		assertEquals("success", result.get());
		// The spend is queued in the consume cache file, and the local balance drops from 50 to
		// 20.
		assertTrue(new File(AppDirs.getConsumeCacheFile()).exists());
		assertEquals(20, LocalUserInfoManager.getInstance(context).getLocalCoinCount());

		// Replays the queued spend while the server can be reached again; the wait ends once the
		// refreshed net balance shows 20.
		SessionChecker.getInstance(context).restoreCache();
		PayTestSupport.waitFor(() -> UserInfo.getInstance(context).netCoins == 20);
		// A replayed spend leaves the queue file removed, and the server balance matches the local
		// one.
		assertFalse(new File(AppDirs.getConsumeCacheFile()).exists());
		assertEquals(20, PayTestSupport.serverCoins(context));
	}

	@Test
	public void refusedSpendIsNeitherTakenNorQueued() throws Exception {
		Context context = PayTestSupport.fresh();
		PayTestSupport.newUser(context, 10);
		// The local count claims 100 while the server holds 10, so only the server can refuse the
		// 30-coin spend.
		LocalUserInfoManager.getInstance(context).setLocalCoinCount(100);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AtomicReference<String> result = consume(activity, 30);
		PayTestSupport.waitFor(() -> result.get() != null);
		assertEquals("failure", result.get());
		// A spend the server answered with a refusal is not queued for replay, unlike an
		// unanswered one.
		assertFalse(new File(AppDirs.getConsumeCacheFile()).exists());
		assertEquals(10, PayTestSupport.serverCoins(context));
	}
}
