// Stand-in for the Flyco SlidingTabLayout: the tab row of SegmentTabLayout joined to a ViewPager.
package com.flyco.tablayout;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.flyco.tablayout.a.a_2;

public class SlidingTabLayout extends SegmentTabLayout {
    private ViewPager viewPager;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewPager(final ViewPager pager, String[] titles) {
        this.viewPager = pager;
        setTabData(titles);
        setOnTabSelectListener(new a_2() {
            public void a_(int position) {
                pager.setCurrentItem(position);
            }

            public void b(int position) {
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                select(position);
            }
        });
        select(pager.getCurrentItem());
    }

    public void setCurrentTab(int index) {
        viewPager.setCurrentItem(index);
        select(index);
    }

    /** The tabs already follow the pager. */
    public void notifyDataSetChanged() {
    }
}
