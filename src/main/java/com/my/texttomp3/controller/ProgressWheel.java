package com.my.texttomp3.controller;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/** Spinning wait indicator. */
public class ProgressWheel extends ProgressBar {

    public ProgressWheel(Context context) {
        super(context);
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The bar width of the platform spinner is fixed by its theme; the value is not used. */
    public void setBarWidth(int barWidth) {
    }
}
