/*
 * Singleton lifecycle callback keeping each live activity once in a list ordered by its last
 * creation or resume, so the tail is the most recent. Creation and resume both move an activity to
 * the end; destruction removes it.
 */
package com.my.texttomp3;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Keeps the live activities, the last resumed one at the end. MyApplication registers it.
 */
public class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    private static final ActivityTracker instance = new ActivityTracker();
    private final ArrayList<Activity> activities = new ArrayList<Activity>();

    public static ActivityTracker getInstance() {
        return instance;
    }

    /** The foreground activity, or null when none is alive. */
    public Context getCurrentContext() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    public void finishAll() {
        // Iterates a copy so removals made by onActivityDestroyed cannot disturb the loop.
        for (Activity activity : new ArrayList<Activity>(activities)) {
            activity.finish();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Removing first keeps each activity listed once: with [A, B], A resuming gives [B, A].
        activities.remove(activity);
        activities.add(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Resume reorders exactly like creation.
        onActivityCreated(activity, null);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activities.remove(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
}
