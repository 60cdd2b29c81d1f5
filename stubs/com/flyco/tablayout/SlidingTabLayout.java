// Stand-in for the Flyco SlidingTabLayout: a row of tab TextViews joined to a ViewPager.
package com.flyco.tablayout;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SlidingTabLayout extends LinearLayout {
    private ViewPager viewPager;
    private String[] titles = new String[0];
    private int current;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setViewPager(ViewPager pager, String[] titles) {
        this.viewPager = pager;
        this.titles = titles;
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                current = position;
                a();
            }
        });
        current = pager.getCurrentItem();
        a();
    }

    public void setCurrentTab(int index) {
        current = index;
        viewPager.setCurrentItem(index);
        a();
    }

    /** notifyDataSetChanged: rebuilds the tabs, the current one in bold. */
    public void a() {
        removeAllViews();
        for (int n = 0; n < titles.length; n++) {
            final int index = n;
            TextView tab = new TextView(getContext());
            tab.setText(titles[n]);
            tab.setGravity(Gravity.CENTER);
            tab.setSelected(n == current);
            tab.setTypeface(null, n == current ? Typeface.BOLD : Typeface.NORMAL);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setCurrentTab(index);
                }
            });
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
    }
}
