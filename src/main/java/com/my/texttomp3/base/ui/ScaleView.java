/*
 * A SeekBar fixed to the range 0 to 100 whose listener hook passes each progress change on as a
 * float speed.
 */
package com.my.texttomp3.base.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/** Speed scale from 0 to 100; every change is reported to the ProgressListener. */
public class ScaleView extends SeekBar {

    public interface ProgressListener {
        void onSpeedChanged(float speed);
    }

    public ScaleView(Context context) {
        this(context, null);
    }

    public ScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Progress can only run from 0 to 100, so the speed the listener gets also stays in that
        // range.
        setMax(100);
    }

    public void setProgressListener(final ProgressListener listener) {
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The int progress is passed on unscaled, so 37 arrives as 37.0f. fromUser is
                // ignored, so changes made by setProgress in code reach the listener too. The
                // listener must not be null, because it is called on every change.
                listener.onSpeedChanged(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
    }
}
