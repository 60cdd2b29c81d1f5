// Stand-in for BGABanner (cn.bingoogolapple:bga-banner, not served): shows local images one at a
// time, with autoplay.
package cn.bingoogolapple.bgabanner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class BGABanner extends FrameLayout {
    private static final long AUTO_PLAY_INTERVAL = 3000;
    private final ImageView imageView;
    private int[] resIds = new int[0];
    private int current;

    private final Runnable autoPlayTask = new Runnable() {
        @Override
        public void run() {
            if (resIds.length > 0) {
                current = (current + 1) % resIds.length;
                imageView.setImageResource(resIds[current]);
            }
            postDelayed(this, AUTO_PLAY_INTERVAL);
        }
    };

    public BGABanner(Context context) {
        this(context, null);
    }

    public BGABanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * The size argument is ignored here, while the library uses it to bound the decoding of the
     * local images.
     */
    public void setData(BGALocalImageSize size, ImageView.ScaleType scaleType, int... resIds) {
        this.resIds = resIds;
        current = 0;
        imageView.setScaleType(scaleType);
        if (resIds.length > 0) {
            imageView.setImageResource(resIds[0]);
        }
    }

    /** The image shown now (index into the data). */
    public int getCurrentItem() {
        return current;
    }

    /** Starts the autoplay. */
    public void startAutoPlay() {
        stopAutoPlay();
        postDelayed(autoPlayTask, AUTO_PLAY_INTERVAL);
    }

    /** Stops the autoplay. */
    public void stopAutoPlay() {
        removeCallbacks(autoPlayTask);
    }
}
