/*
 * Keeps the latest 200 samples in a ring buffer and redraws them as bars centred on the mid-line,
 * each bar as tall as its absolute amplitude. addSample uses postInvalidate, so it may be called
 * off the UI thread.
 */
package com.my.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** Recording level view: draws the most recent samples as vertical bars, newest on the right. */
public class WaveView extends View {

    private final short[] samples = new short[200];
    private int count;
    private final Paint paint = new Paint();

    public WaveView(Context context) {
        this(context, null);
    }

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.parseColor("#FF6A3D"));
        paint.setStrokeWidth(2);
    }

    public void addSample(short sample) {
        // count is the total number of samples ever added, so count % 200 is the next slot and the
        // 201st sample overwrites the first.
        samples[count % samples.length] = sample;
        count++;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int n = Math.min(count, samples.length);
        float step = (float) getWidth() / samples.length;
        float mid = getHeight() / 2f;
        for (int i = 0; i < n; i++) {
            // The oldest kept sample comes first. With count 250, n is 200 and i = 0 reads slot
            // 50, the oldest sample still held.
            short s = samples[(count - n + i) % samples.length];
            // Full scale 32768 spans half the height, so -32768 reaches both top and bottom.
            float h = Math.abs(s) / 32768f * mid;
            // The newest sample (i = n-1) sits one step left of the right edge. With fewer than
            // 200 samples the left side stays empty.
            float x = getWidth() - (n - i) * step;
            canvas.drawLine(x, mid - h, x, mid + h, paint);
        }
    }
}
