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

import com.android.billingclient.api.b_2;
import com.my.texttomp3.R;
import com.my.texttomp3.bl.database.LocalUserInfoManager;
import com.my.texttomp3.ui.usercenter.ChargeActivity;
import com.my.texttomp3.ui.usercenter.fragment.CoinFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Buying coins on the coin tab: Play billing and PayPal stand-ins end unpaid; only a test can make Play answer paid. */
@RunWith(RobolectricTestRunner.class)
public class PayPurchaseTest {

	@After
	public void unpaid() {
		b_2.testPaid = false;
	}

	private static View coinTab(Context context) {
		ChargeActivity charge = Robolectric.buildActivity(ChargeActivity.class, new Intent().putExtra("index", 1)).setup().get();
		for (Fragment f : charge.getSupportFragmentManager().getFragments()) {
			if (f instanceof CoinFragment) {
				return f.getView();
			}
		}
		throw new AssertionError("no coin tab");
	}

	@Test
	public void playPurchaseEndsUnpaidWithNothingCredited() throws Exception {
		Context context = PayTestSupport.fresh();
		PayTestSupport.newUser(context, 0);
		View tab = coinTab(context);
		tab.findViewById(R.id.m_pay_tv).performClick();
		PayTestSupport.settle(2000);
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(0, LocalUserInfoManager.getInstance(context).getLocalCoinCount());
		assertEquals(0, PayTestSupport.serverCoins(context));
	}

	@Test
	public void paypalPurchaseIsCancelledAndLeavesNoDialog() throws Exception {
		Context context = PayTestSupport.fresh();
		PayTestSupport.newUser(context, 0);
		View tab = coinTab(context);
		tab.findViewById(R.id.paypal).performClick();
		tab.findViewById(R.id.m_pay_tv).performClick();
		final Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		PayTestSupport.waitFor(() -> !progress.isShowing());
		assertEquals(0, PayTestSupport.serverCoins(context));
	}

	@Test
	public void paidPlayPurchaseCreditsTheCoinsOnTheServer() throws Exception {
		Context context = PayTestSupport.fresh();
		PayTestSupport.newUser(context, 0);
		b_2.testPaid = true;
		View tab = coinTab(context);
		tab.findViewById(R.id.m_pay_tv).performClick();
		// The preselected package is the second dearest of the bundled list: 1000 coins.
		PayTestSupport.waitFor(() -> LocalUserInfoManager.getInstance(context).getLocalCoinCount() == 1000);
		assertEquals(1000, PayTestSupport.serverCoins(context));
		assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
	}
}
