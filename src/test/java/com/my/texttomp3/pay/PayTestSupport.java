package com.my.texttomp3.pay;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.my.texttomp3.AppConfig;
import com.my.texttomp3.TestServer;
import com.my.texttomp3.bl.bizinterface.UserRegisterApi;
import com.my.texttomp3.bl.bizinterface.EarnCoinsRequest;
import com.my.texttomp3.bl.charge.ChargeRepository;
import com.my.texttomp3.bl.charge.CoinManager;
import com.my.texttomp3.bl.charge.SessionChecker;
import com.my.texttomp3.bl.database.LocalUserInfoManager;
import com.my.texttomp3.bl.database.UserInfo;
import com.my.texttomp3.bl.pay.GooglePayManager;
import com.my.texttomp3.bl.pay.PayInfoManager;
import com.my.texttomp3.bl.pay.PaypalManager;
import com.my.texttomp3.bl.settings.AppPreferences;
import com.my.texttomp3.bl.storage.AppDirs;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** Shared steps of the pay tests: fresh singletons per test, a new logged-in account, waiting on async work. */
final class PayTestSupport {
	private static final AtomicInteger users = new AtomicInteger();

	private PayTestSupport() {
	}

	/** Starts the replacement and drops the app's singletons, which would keep the previous test's context and state. */
	static Context fresh() throws Exception {
		TestServer.start();
		// The application may have been made before the first test started the replacement.
		AppConfig.getInstance().endpoint = System.getProperty("texttomp3.endpoint");
		for (Class<?> c : new Class<?>[] { PayInfoManager.class, ChargeRepository.class, SessionChecker.class, CoinManager.class,
				GooglePayManager.class, PaypalManager.class, UserInfo.class, LocalUserInfoManager.class, AppPreferences.class }) {
			java.lang.reflect.Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		// The app's directory is fixed for the whole test JVM: start logged out, without cached prices or queued spends.
		Context context = RuntimeEnvironment.getApplication();
		UserInfo.getInstance(context).clear();
		new File(AppDirs.getChargeDataFile()).delete();
		new File(AppDirs.getConsumeCacheFile()).delete();
		return context;
	}

	/** Registers (and so logs in) a new account on the replacement; with coins > 0 it earns them there first. */
	static void newUser(Context context, int coins) {
		final AtomicReference<String> result = new AtomicReference<>();
		new UserRegisterApi(context).register(new UserRegisterApi.RegisterCallback() {
			public void onSuccess(String msg) {
				result.set("ok");
			}

			public void onFailure(String msg) {
				result.set(msg);
			}
		}, "email", "pay" + System.nanoTime() + "_" + users.incrementAndGet() + "@example.com", "secret");
		waitFor(() -> result.get() != null);
		assertTrue(result.get(), "ok".equals(result.get()));
		if (coins > 0) {
			final AtomicReference<String> earned = new AtomicReference<>();
			new EarnCoinsRequest(context).earnCoins(new EarnCoinsRequest.EarnCoinsCallback() {
				public void onSuccess(String content) {
					earned.set("ok");
				}

				public void onFailure(String error) {
					earned.set(error);
				}
			}, String.valueOf(coins), "test coins");
			waitFor(() -> earned.get() != null);
			assertTrue(earned.get(), "ok".equals(earned.get()));
		}
		LocalUserInfoManager.getInstance(context).setLocalCoinCount(coins);
	}

	/** The server's balance, read through the app's own 1042 refresh. */
	static int serverCoins(Context context) {
		LocalUserInfoManager.getInstance(context).setLocalCoinCount(-1);
		AppPreferences.getInstance(context).setVipStatus("");
		PayInfoManager.getInstance(context).queryPayOrders("", null);
		// The VIP status is the last value the refresh stores.
		waitFor(() -> !AppPreferences.getInstance(context).getVipStatus().isEmpty());
		return LocalUserInfoManager.getInstance(context).getLocalCoinCount();
	}

	/** Runs the main looper, its clock keeping pace with real time, until the condition holds; fails after 15 s. */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			step();
		}
	}

	/** Lets pending main-thread work and delays of up to the given milliseconds run. */
	static void settle(long millis) {
		for (long t = 0; t < millis; t += 10) {
			step();
		}
	}

	private static void step() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
