/*
 * A popup with two ViewPager tabs: a VIP fragment at page 0 and a coin fragment at page 1. Tapping
 * a tab header and swiping both go through selectTab, so the header look and the page stay
 * matched. The activity registers with RxBus in onCreate and unregisters in onDestroy, and it
 * closes itself when a "refresh" event arrives with the tag "vip" or "coin".
 */
package com.my.texttomp3.ui.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.hwangjr.rxbus.RxBus;
import com.hwangjr.rxbus.annotation.Subscribe;
import com.hwangjr.rxbus.annotation.Tag;
import com.hwangjr.rxbus.thread.EventThread;
import com.my.texttomp3.R;
import com.my.texttomp3.bl.rxbus.RecordEvent;
import com.my.texttomp3.ui.main.fragment.ChargeCoinFragment;
import com.my.texttomp3.ui.main.fragment.ChargeVipFragment;

import java.util.ArrayList;

public class ChargePopActivty extends FragmentActivity implements View.OnClickListener {

    TextView vipTab;
    TextView coinsTab;
    ImageView closeButton;
    ViewPager pager;

    ArrayList<Fragment> fragments = new ArrayList<>();

    /**
     * Serves a fixed list of fragments. Its titles are empty because the tab headers are separate
     * TextViews.
     */
    public class PagerAdapter extends FragmentPagerAdapter {

        /**
         * Replaced by setFragments before the adapter is attached to the pager.
         */
        ArrayList<Fragment> fragments = new ArrayList<>();

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void setFragments(ArrayList<Fragment> fragments) {
            this.fragments = fragments;
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }
    }

    /**
     * Index 0 highlights the VIP header and index 1 the coins header. The other header gets
     * background 0, which clears it, and the base text color. When a swipe calls this with the
     * page already shown, setCurrentItem leaves the page as it is and does not select it again, so
     * the listener does not loop.
     */
    private void selectTab(int index) {
        vipTab.setBackgroundResource(index == 0 ? R.drawable.rect_theme_15 : 0);
        vipTab.setTextColor(ContextCompat.getColor(this, index == 0 ? R.color.white : R.color.base_color));
        coinsTab.setBackgroundResource(index == 1 ? R.drawable.rect_theme_15 : 0);
        coinsTab.setTextColor(ContextCompat.getColor(this,index == 1 ? R.color.white : R.color.base_color));
        pager.setCurrentItem(index);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.m_vip_tv:
                selectTab(0);
                break;
            case R.id.m_coins_tv:
                selectTab(1);
                break;
            case R.id.m_close_iv:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_charge);
        // Registration here is balanced by the unregister in onDestroy, so the bus stops
        // delivering to this activity after it is gone.
        RxBus.get().register(this);
        vipTab = (TextView) findViewById(R.id.m_vip_tv);
        coinsTab = (TextView) findViewById(R.id.m_coins_tv);
        closeButton = (ImageView) findViewById(R.id.m_close_iv);
        pager = (ViewPager) findViewById(R.id.viewpager);

        fragments.add(new ChargeVipFragment());
        fragments.add(new ChargeCoinFragment());

        PagerAdapter adapter = new PagerAdapter(getSupportFragmentManager());
        adapter.setFragments(fragments);
        pager.setAdapter(adapter);
        // The listener is attached after this call, so selecting page 0 here does not run
        // selectTab; the first header look comes from the layout.
        pager.setCurrentItem(0);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        vipTab.setOnClickListener(this);
        coinsTab.setOnClickListener(this);
        closeButton.setOnClickListener(this);

    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        RxBus.get().unregister(this);
    }

    @Subscribe(
            thread = EventThread.MAIN_THREAD,
            tags = {
                    @Tag("refresh")
            }
    )
    public void onRefresh(RecordEvent event) {
        String action = event.tag;

        // A VIP or coin event on the "refresh" channel closes the popup; any other tag is ignored.
        if (action.equals("vip") || action.equals("coin")) {
            finish();
        }
    }
}
