/*
 * Buys coins and VIP on ChargeActivity's tabs through Play billing and PayPal and checks that
 * nothing is credited unless a paid answer is handed in. The tab helper finds a fragment's view by
 * type, and paypalEndsCancelled runs a PayPal payment until its progress dialog closes. One test
 * calls PaypalManager directly and records its callbacks in order. Another swaps
 * ChargeRepository's static instance by reflection for one with no VIP list.
 */
package com.my.texttomp3.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import com.android.billingclient.api.PaidAnswer;
import com.my.texttomp3.R;
import com.my.texttomp3.bl.bizinterface.model.ChargeInfo;
import com.my.texttomp3.bl.charge.ChargeRepository;
import com.my.texttomp3.bl.database.LocalUserInfoManager;
import com.my.texttomp3.bl.pay.GooglePayManager;
import com.my.texttomp3.bl.pay.PaypalManager;
import com.my.texttomp3.bl.settings.AppPreferences;
import com.my.texttomp3.ui.usercenter.ChargeActivity;
import com.my.texttomp3.ui.usercenter.fragment.CoinFragment;
import com.my.texttomp3.ui.usercenter.fragment.VipFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Buying coins on the coin tab: Play billing and PayPal stand-ins end unpaid; only a test can make Play answer paid. */
@RunWith(RobolectricTestRunner.class)
public class PayPurchaseTest {

	/**
	 * Returns the view of the first attached fragment of the given type, and fails with the type's
	 * name if there is none.
	 */
	private static View tab(ChargeActivity charge, Class<?> type) {
		for (Fragment f : charge.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return f.getView();
			}
		}
		throw new AssertionError("no tab " + type);
	}

	/**
	 * The context argument is unused: the activity is built with index 1 and its CoinFragment view
	 * is returned.
	 */
	private static View coinTab(Context context) {
		return tab(Robolectric.buildActivity(ChargeActivity.class, new Intent().putExtra("index", 1)).setup().get(), CoinFragment.class);
	}

	/**
	 * Selects PayPal, taps pay, checks that a progress dialog opened, and waits until it closes.
	 */
	private static void paypalEndsCancelled(View tab) {
		tab.findViewById(R.id.paypal).performClick();
		tab.findViewById(R.id.m_pay_tv).performClick();
		final Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		PayTestSupport.waitFor(() -> !progress.isShowing());
	}

	@Test
	public void playPurchaseEndsUnpaidWithNothingCredited() throws Exception {
		Context context = PayTestSupport.fresh();
		PayTestSupport.newUser(context, 0);
		View tab = coinTab(context);
		// With no paid answer, 2000 ms later there is no dialog and neither the local nor the
		// server count has moved from 0.
		tab.findViewById(R.id.m_pay_tv).performClick();
		PayTestSupport.settle(2000);
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(0, LocalUserInfoManager.getInstance(context).getLocalCoinCount());
		assertEquals(0, PayTestSupport.serverCoins(context));
	}

	@Test
	public void paypalPurchasesOnBothTabsAreCancelledAndLeaveNoDialog() throws Exception {
		Context context = PayTestSupport.fresh();
		PayTestSupport.newUser(context, 0);
		// No index is passed, so both tabs are looked up on the same screen.
		ChargeActivity charge = Robolectric.buildActivity(ChargeActivity.class).setup().get();
		paypalEndsCancelled(tab(charge, VipFragment.class));
		// PaypalManager now answers the screen that pays, not the first one.
		paypalEndsCancelled(tab(charge, CoinFragment.class));
		// Neither cancelled payment changed the server coins or the VIP status, which stays "-1".
		assertEquals(0, PayTestSupport.serverCoins(context));
		assertEquals("-1", AppPreferences.getInstance(context).getVipStatus());
	}

	@Test
	public void paypalOrderAnswerGoesToSuccessAndRefusalToError() throws Exception {
		Context context = PayTestSupport.fresh();
		final List<String> answers = new ArrayList<>();
		PaypalManager.PaypalCallback screen = new PaypalManager.PaypalCallback() {
			public void onClientTokenReceived(String token) {
				answers.add("token " + token);
			}

			public void onPayError(String error) {
				answers.add("error");
			}

			public void onPaySuccess(String response) {
				answers.add("success");
			}
		};
		// Before newUser there is no account, so the first payment ends in onPayError. After
		// newUser the same call ends in onPaySuccess, and fetchClientToken then delivers the
		// token.
		PaypalManager.getInstance(context, screen).createPayment("nonce", 4.99);
		PayTestSupport.waitFor(() -> answers.size() == 1);
		PayTestSupport.newUser(context, 0);
		PaypalManager.getInstance(context, screen).createPayment("nonce", 4.99);
		PayTestSupport.waitFor(() -> answers.size() == 2);
		PaypalManager.getInstance(context, screen).fetchClientToken();
		PayTestSupport.waitFor(() -> answers.size() == 3);
		assertEquals("[error, success, token standin-client-token]", answers.toString());
	}

	@Test
	public void paidPlayPurchaseCreditsTheCoinsOnTheServer() throws Exception {
		Context context = PayTestSupport.fresh();
		PayTestSupport.newUser(context, 0);
		View tab = coinTab(context);
		tab.findViewById(R.id.m_pay_tv).performClick();
		// settle(100) lets the purchase reach billing before the paid answer for "ttm001" is
		// given.
		PayTestSupport.settle(100);
		// The preselected package (index 1) is the second dearest of the bundled list: 1000 coins.
		PaidAnswer.give(GooglePayManager.getInstance(context), "ttm001");
		PayTestSupport.waitFor(() -> LocalUserInfoManager.getInstance(context).getLocalCoinCount() == 1000);
		assertEquals(1000, PayTestSupport.serverCoins(context));
		// This passes both when no dialog was ever made and when the last one is closed.
		assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void payTapWithoutAVipPlanListStartsNoPayment() throws Exception {
		Context context = PayTestSupport.fresh();
		PayTestSupport.newUser(context, 0);
		// The static "instance" field is replaced by reflection with a repository whose
		// getVipCharges returns null.
		Field repository = ChargeRepository.class.getDeclaredField("instance");
		repository.setAccessible(true);
		repository.set(null, new ChargeRepository(context) {
			@Override
			public List<ChargeInfo> getVipCharges() {
				return null;
			}
		});
		View tab = tab(Robolectric.buildActivity(ChargeActivity.class).setup().get(), VipFragment.class);
		// Pay is tapped once with PayPal and once with Google Pay selected. After a second's
		// settle no dialog exists, so neither tap started a payment.
		tab.findViewById(R.id.paypal).performClick();
		tab.findViewById(R.id.m_pay_tv).performClick();
		tab.findViewById(R.id.google_pay).performClick();
		tab.findViewById(R.id.m_pay_tv).performClick();
		PayTestSupport.settle(1000);
		assertNull(ShadowDialog.getLatestDialog());
	}
}
