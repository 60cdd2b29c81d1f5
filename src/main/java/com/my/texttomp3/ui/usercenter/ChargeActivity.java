/*
 * Hosts three paged tabs (VIP, coins, coupons) in a ViewPager linked to a SlidingTabLayout. It
 * opens at the tab given by the "index" intent extra. onCreate sets the layout before initViews,
 * which fills the tab titles, reads the start index, finds the views and then calls setupPager.
 * The titles and the fragment list follow the same order, so each tab's title matches its page.
 * The back image finishes the activity.
 */
package com.my.texttomp3.ui.usercenter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.flyco.tablayout.SlidingTabLayout;
import com.my.texttomp3.R;
import com.my.texttomp3.ui.usercenter.fragment.CoinFragment;
import com.my.texttomp3.ui.usercenter.fragment.CouponFragment;
import com.my.texttomp3.ui.usercenter.fragment.VipFragment;

import java.util.ArrayList;
import java.util.List;

public class ChargeActivity extends FragmentActivity implements View.OnClickListener{
    ImageView backView;
    SlidingTabLayout tabLayout;
    ViewPager viewPager;
    List<Fragment> fragments = new ArrayList<>();
    String[] tabTitles = new String[3];
    int startIndex;

    /**
     * Serves pages straight from the list it is given, and getCount follows that list's size.
     * setupPager therefore fills the list before attaching the adapter.
     */
    public class PagerAdapter extends FragmentPagerAdapter {
        List<Fragment> fragments;
        private PagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int pos) {
            return fragments.get(pos);
        }

    }

    private void setupPager(){
        fragments.add(new VipFragment());
        fragments.add(new CoinFragment());
        fragments.add(new CouponFragment());
        viewPager.setAdapter(new PagerAdapter(getSupportFragmentManager(), fragments));
        // The current item is set only after the adapter is attached, so the index (0 by default)
        // refers to an existing page. With three pages the meaningful values are 0 to 2.
        viewPager.setCurrentItem(startIndex);
        // A limit of 3 keeps every page's view alive while another tab is showing, so switching
        // tabs does not rebuild the fragments' views.
        viewPager.setOffscreenPageLimit(3);

        // setViewPager pairs each title with the page at the same index, so tabTitles needs one
        // entry per fragment. setCurrentTab and notifyDataSetChanged then bring the tab highlight
        // in line with the start page.
        tabLayout.setViewPager(viewPager, tabTitles);
        tabLayout.setCurrentTab(startIndex);
        tabLayout.notifyDataSetChanged();
        //监听ViewPaper
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    void initViews() {
        tabTitles[0] = getString(R.string.vip);
        tabTitles[1] = getString(R.string.charge_coins);
        tabTitles[2] = getString(R.string.coupon);
        startIndex = getIntent().getIntExtra("index",0);

        backView = (ImageView)findViewById(R.id.back);
        tabLayout = (SlidingTabLayout)findViewById(R.id.slidetab);
        viewPager = (ViewPager)findViewById(R.id.viewpager);

        backView.setOnClickListener(this);
        setupPager();
    }

    @Override
    public void onClick(View v) {
        // Only the back image registers this listener, so any click here finishes the activity.
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge);
        initViews();
    }
}
