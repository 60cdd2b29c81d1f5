package com.my.texttomp3.res;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.my.texttomp3.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.lang.reflect.Field;

/** Scratch (not for commit): renders every layout to /tmp/res-work/shots. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResShotScratchTest {
    @Test
    public void shots() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        for (Field f : R.layout.class.getFields()) {
            try {
                FrameLayout parent = new FrameLayout(activity);
                View v = LayoutInflater.from(activity).inflate(f.getInt(null), parent, false);
                parent.addView(v);
                int w = 720, h = 1280;
                parent.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
                parent.layout(0, 0, w, h);
                Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                b.eraseColor(0xFF808080);
                parent.draw(new Canvas(b));
                try (FileOutputStream out = new FileOutputStream("/tmp/res-work/shots/" + f.getName() + ".png")) {
                    b.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            } catch (Throwable t) {
                System.err.println("SHOT " + f.getName() + " " + t);
            }
        }
    }
}
