/*
 * Adapts the support library's OnRefreshListener to the app's one-method RefreshListener; after a
 * pull the spinner stays visible until finishRefreshing() turns refreshing off.
 */
package com.my.texttomp3.base.ui;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/** Pull-to-refresh layout: a pull calls RefreshListener.scheduleRefreshStop; finishRefreshing hides the spinner. */
public class CircleRefreshLayout extends SwipeRefreshLayout {

    public interface RefreshListener {
        void scheduleRefreshStop();
    }

    public CircleRefreshLayout(Context context) {
        super(context);
    }

    public CircleRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Each call replaces the earlier listener, since the superclass holds only one.
     */
    public void setOnRefreshListener(final RefreshListener listener) {
        super.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                listener.scheduleRefreshStop();
            }
        });
    }

    public void finishRefreshing() {
        setRefreshing(false);
    }
}
