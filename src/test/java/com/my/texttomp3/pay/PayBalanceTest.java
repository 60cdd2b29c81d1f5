/*
 * Checks how payment answers from the server set the local coin count, VIP status and VIP end
 * time, and how ChargeRepository reads these to mark a TtsData as available. Each test starts from
 * PayTestSupport.fresh, and newUser seeds a server account with coins. The tip test calls the
 * private applyPayResult by reflection, passing string arguments, and records the codes given to
 * its listener. The time helper turns an offset from now into the date string format that the VIP
 * end time uses.
 */
package com.my.texttomp3.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.PaidAnswer;
import com.my.texttomp3.bl.charge.ChargeRepository;
import com.my.texttomp3.bl.database.LocalUserInfoManager;
import com.my.texttomp3.bl.database.TtsData;
import com.my.texttomp3.bl.pay.GooglePayManager;
import com.my.texttomp3.bl.pay.PayInfoManager;
import com.my.texttomp3.bl.settings.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Balance and VIP state from 1042, the expiry tips and the VIP gate of free export. */
@RunWith(RobolectricTestRunner.class)
public class PayBalanceTest {

	@Test
	public void paymentInfoAppliesCoinsAndVipAndOpensTheGate() throws Exception {
		Context context = PayTestSupport.fresh();
		// The server holds 40 coins while the local count is forced to 0, so the test can show
		// which value the server reports.
		PayTestSupport.newUser(context, 40);
		LocalUserInfoManager.getInstance(context).setLocalCoinCount(0);
		assertEquals(40, PayTestSupport.serverCoins(context));
		assertEquals("-1", AppPreferences.getInstance(context).getVipStatus());
		TtsData work = new TtsData();
		// With no VIP, saving the work leaves it unavailable.
		ChargeRepository.getInstance(context).saveTtsData(work);
		assertFalse(work.available);

		// The stand-in answers the purchase unpaid; the test hands the app a paid one: 3 months of VIP through 1044, then 1042.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// settle(100) lets the purchase reach billing before PaidAnswer.give delivers a paid
		// purchase for "ttm_03m".
		GooglePayManager.getInstance(activity).startPurchase("_03m", 7.99, "0", "3", activity);
		PayTestSupport.settle(100);
		PaidAnswer.give(GooglePayManager.getInstance(activity), "ttm_03m");
		// The VIP status changes asynchronously to "1", and the end time it stores is a date
		// string of at least 10 characters.
		PayTestSupport.waitFor(() -> "1".equals(AppPreferences.getInstance(context).getVipStatus()));
		assertTrue(AppPreferences.getInstance(context).getVipEndTime().length() >= 10);
		// Saving the same work again now marks it available, because VIP is active.
		ChargeRepository.getInstance(context).saveTtsData(work);
		assertTrue(work.available);
	}

	@Test
	public void expiredOrMissingVipKeepsTheGateClosed() throws Exception {
		Context context = PayTestSupport.fresh();
		TtsData work = new TtsData();
		AppPreferences.getInstance(context).setVipStatus("1");
		// A status of "1" with an end time one hour in the past still keeps the work unavailable.
		AppPreferences.getInstance(context).setVipEndTime(time(-3600));
		ChargeRepository.getInstance(context).updateAvailable(work);
		assertFalse(work.available);
		AppPreferences.getInstance(context).setVipStatus("0");
		AppPreferences.getInstance(context).setVipEndTime(time(3600));
		// Available is set back to true first, so the assertion shows that updateAvailable clears
		// it when the status is "0", even with an end time one hour ahead.
		work.available = true;
		ChargeRepository.getInstance(context).updateAvailable(work);
		assertFalse(work.available);
	}

	@Test
	public void expiryTipsComeBeforeAndAfterTheEnd() throws Exception {
		Context context = PayTestSupport.fresh();
		final List<Integer> tips = new ArrayList<>();
		PayInfoManager.PayResultListener listener = new PayInfoManager.PayResultListener() {
			public void onResult(int i, String str) {
				tips.add(i);
			}
		};
		// applyPayResult is private, so it is looked up by its six parameter types and made
		// accessible.
		Method apply = PayInfoManager.class.getDeclaredMethod("applyPayResult", PayInfoManager.PayResultListener.class,
				String.class, String.class, String.class, String.class, String.class);
		apply.setAccessible(true);
		// An end time 2 days ahead yields tip 1, and 30 days ahead yields none, which gives the
		// list "[1]".
		apply.invoke(PayInfoManager.getInstance(context), listener, "0", "5", "1", time(2 * 86400), "1");
		apply.invoke(PayInfoManager.getInstance(context), listener, "0", "5", "1", time(30 * 86400), "1");
		assertEquals("[1]", tips.toString());
		tips.clear();
		// Four calls with an end time a day in the past yield only three tips of 2.
		for (int i = 0; i < 4; i++) {
			apply.invoke(PayInfoManager.getInstance(context), listener, "0", "5", "2", time(-86400), "0");
		}
		// An expired VIP is told at most three times.
		assertEquals("[2, 2, 2]", tips.toString());
		// The "5" argument ends up as the local coin count.
		assertEquals(5, LocalUserInfoManager.getInstance(context).getLocalCoinCount());
	}

	/**
	 * Formats now plus the offset in seconds as "yyyy-MM-dd HH:mm:ss" in the default time zone,
	 * using Locale.US for ASCII digits. For example, time(-3600) is one hour ago and time(2 *
	 * 86400) is two days ahead.
	 */
	private static String time(long secondsFromNow) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() + secondsFromNow * 1000));
	}
}
