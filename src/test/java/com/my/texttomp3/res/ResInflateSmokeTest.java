package com.my.texttomp3.res;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.my.texttomp3.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Smoke check: every layout inflates and every drawable loads. */
@RunWith(RobolectricTestRunner.class)
public class ResInflateSmokeTest {
    @Test
    public void everyLayoutInflatesAndEveryDrawableLoads() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LayoutInflater inflater = LayoutInflater.from(activity);
        List<String> failures = new ArrayList<>();
        for (Field f : R.layout.class.getFields()) {
            try {
                System.err.println("L " + f.getName()); inflater.inflate(f.getInt(null), new FrameLayout(activity), false);
            } catch (Throwable t) {
                failures.add("layout " + f.getName() + ": " + t);
            }
        }
        for (Field f : R.drawable.class.getFields()) {
            try {
                System.err.println("D " + f.getName()); if (activity.getResources().getDrawable(f.getInt(null), null) == null) failures.add("drawable " + f.getName() + ": null");
            } catch (Throwable t) {
                failures.add("drawable " + f.getName() + ": " + t);
            }
        }
        assertTrue(String.join("\n", failures), failures.isEmpty());
    }
}
