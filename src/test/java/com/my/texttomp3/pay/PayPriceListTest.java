/*
 * Checks the price list that ChargeRepository splits into coin and VIP packages, first as loaded
 * from the server and then from the bundled charge.data when nothing has been loaded. The server
 * test waits for the remote config's charge version, refreshes twice, and waits for the data file
 * before reading the lists. It then checks the counts and the first price as shown by
 * ChargeActivity and ChargePopActivty.
 */
package com.my.texttomp3.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.my.texttomp3.R;
import com.my.texttomp3.bl.bizinterface.model.ChargeInfo;
import com.my.texttomp3.bl.charge.ChargeRepository;
import com.my.texttomp3.bl.remote.RemoteConfig;
import com.my.texttomp3.bl.storage.AppDirs;
import com.my.texttomp3.ui.main.ChargePopActivty;
import com.my.texttomp3.ui.usercenter.ChargeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/** The price list: 1041 from the replacement or the bundled charge.data, split into VIP and coin packages. */
@RunWith(RobolectricTestRunner.class)
public class PayPriceListTest {

	@Test
	public void serverPriceListIsSplitAndShownInTheChargeTabs() throws Exception {
		Context context = PayTestSupport.fresh();
		// The refresh is only meaningful once the remote config reports a charge version above 0.
		PayTestSupport.waitFor(() -> RemoteConfig.getInstance(context).getChargeVersion() > 0);
		// Home and the refresh manager both ask at start: each package is listed once all the same.
		ChargeRepository.getInstance(context).onRefresh("");
		ChargeRepository.getInstance(context).onRefresh("");
		// The file's existence marks the end of the load, and settle(1000) lets the lists be
		// rebuilt from it.
		PayTestSupport.waitFor(() -> new File(AppDirs.getChargeDataFile()).exists());
		PayTestSupport.settle(1000);

		List<ChargeInfo> coins = ChargeRepository.getInstance(context).getCoinCharges();
		assertEquals(4, coins.size());
		// Coin packages run from most to fewest coins, 3000 first and 100 fourth.
		assertEquals("3000", coins.get(0).getQuantity());
		assertEquals("100", coins.get(3).getQuantity());
		List<ChargeInfo> vip = ChargeRepository.getInstance(context).getVipCharges();
		assertEquals(3, vip.size());
		for (ChargeInfo info : vip) {
			assertEquals("1", info.getProductType());
		}

		// Index 1 opens the pager on its second page.
		ChargeActivity charge = Robolectric.buildActivity(ChargeActivity.class, new Intent().putExtra("index", 1)).setup().get();
		ViewPager pager = charge.findViewById(R.id.viewpager);
		assertEquals(1, pager.getCurrentItem());
		GridView coinGrid = charge.findViewById(R.id.m_coin_gv);
		assertEquals(4, coinGrid.getAdapter().getCount());
		// The price that is charged, cents and all.
		assertEquals("$15.99", ((TextView) coinGrid.getAdapter().getView(0, null, coinGrid).findViewById(R.id.m_price_tv)).getText().toString());
		assertEquals(3, ((GridView) charge.findViewById(R.id.m_vip_gv)).getAdapter().getCount());
		((ViewGroup) charge.findViewById(R.id.slidetab)).getChildAt(2).performClick();
		// Tapping the third tab moves the pager to page 2.
		assertEquals(2, pager.getCurrentItem());

		ChargePopActivty pop = Robolectric.buildActivity(ChargePopActivty.class).setup().get();
		assertEquals(3, ((GridView) pop.findViewById(R.id.m_vip_gv)).getAdapter().getCount());
		assertEquals(4, ((GridView) pop.findViewById(R.id.m_coins_gv)).getAdapter().getCount());
	}

	@Test
	public void bundledPriceListIsReadWhenNothingWasLoaded() throws Exception {
		Context context = PayTestSupport.fresh();
		// Without a server load, the bundled list gives 5 coin packages.
		List<ChargeInfo> coins = ChargeRepository.getInstance(context).getCoinCharges();
		assertEquals(5, coins.size());
		// Each price is compared with the one before it, so the order is non-increasing by price.
		for (int i = 1; i < coins.size(); i++) {
			assertTrue(Double.parseDouble(coins.get(i - 1).getPrice()) >= Double.parseDouble(coins.get(i).getPrice()));
		}
		List<ChargeInfo> vip = ChargeRepository.getInstance(context).getVipCharges();
		assertEquals(3, vip.size());
		// The first VIP package has a quantity of "12".
		assertEquals("12", vip.get(0).getQuantity());
	}
}
