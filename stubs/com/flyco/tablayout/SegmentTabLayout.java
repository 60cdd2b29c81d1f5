// Stand-in for the Flyco SegmentTabLayout: a row of tab TextViews; a tap selects and reports the tab.
package com.flyco.tablayout;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flyco.tablayout.listener.OnTabSelectListener;

public class SegmentTabLayout extends LinearLayout {
    private OnTabSelectListener listener;
    private int current;

    public SegmentTabLayout(Context context) {
        this(context, null);
    }

    public SegmentTabLayout(Context context, AttributeSet attrs) {
        // Unlike the Flyco view, which reads its tl_ style attributes, this stub only sets the
        // orientation and applies none of them.
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setTabData(String[] titles) {
        removeAllViews();
        for (int n = 0; n < titles.length; n++) {
            final int index = n;
            TextView tab = new TextView(getContext());
            tab.setText(titles[n]);
            tab.setGravity(Gravity.CENTER);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (index == current) {
                        if (listener != null) listener.onTabReselect(index);
                        return;
                    }
                    select(index);
                    if (listener != null) listener.onTabSelect(index);
                }
            });
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        select(current);
    }

    public void setOnTabSelectListener(OnTabSelectListener listener) {
        this.listener = listener;
    }

    void select(int index) {
        current = index;
        for (int n = 0; n < getChildCount(); n++) {
            TextView tab = (TextView) getChildAt(n);
            tab.setSelected(n == index);
            tab.setTypeface(null, n == index ? Typeface.BOLD : Typeface.NORMAL);
        }
    }
}
