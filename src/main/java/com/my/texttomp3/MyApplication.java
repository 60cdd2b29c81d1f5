/*
 * Application subclass that fills the AppConfig singleton from device, locale, display and package
 * data, and caches two backend lists for listeners. Results from the request callbacks are posted
 * to a main-looper handler, stored, then fanned out over copies of the listener lists.
 * samplesLoading keeps a second sample request from starting while one is in flight, and a failed
 * sample load leaves the cache empty so the next listener to register triggers a retry.
 * initialized and configRefreshReady are plain flags for other screens; reset() clears initialized
 * and the sample listeners but keeps both caches.
 */
package com.my.texttomp3;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Process;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.my.texttomp3.bl.bizinterface.AnchorDetailRequest;
import com.my.texttomp3.bl.bizinterface.LanguageSamplesRequest;
import com.my.texttomp3.bl.bizinterface.model.AnchorDetail;
import com.my.texttomp3.bl.bizinterface.model.AnchorDetails;
import com.my.texttomp3.bl.bizinterface.model.LanguageSamples;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The application: fills AppConfig, tracks the activities, loads the anchor details (1025) at
 * start and the home samples (1027) when the first SamplesLoadListener registers. Listeners are
 * called on the main thread; one that registers after a load gets its result at once.
 */
public class MyApplication extends Application {
    private static MyApplication instance;
    /**
     * Cleared by onCreate and reset(); nothing in this class sets it true.
     */
    public static boolean initialized;

    public interface SamplesLoadListener {
        void onRequestStart();
        void onSamplesLoaded(List<LanguageSamples.ItemsBean> items);
    }

    public interface AnchorLoadListener {
        void onAnchorLoadComplete(List<AnchorDetail> list);
    }

    private final List<SamplesLoadListener> samplesLoadListeners = new ArrayList<SamplesLoadListener>();
    private final List<AnchorLoadListener> anchorLoadListeners = new ArrayList<AnchorLoadListener>();
    private List<LanguageSamples.ItemsBean> samples;
    private List<AnchorDetail> anchors;
    /**
     * True from loadSamples() until the success task runs or onFailure arrives.
     */
    private boolean samplesLoading;
    private boolean configRefreshReady;
    private Handler handler;

    public static MyApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so getInstance() and getAppContext() work for the requests started below.
        instance = this;
        initialized = false;
        // Callbacks are posted through this handler so the caches and listener lists change on the
        // main thread.
        handler = new Handler(getMainLooper());
        registerActivityLifecycleCallbacks(ActivityTracker.getInstance());

        AppConfig config = AppConfig.getInstance();
        config.deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        config.osId = "Android " + Build.VERSION.RELEASE;
        config.language = Locale.getDefault().getLanguage();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        config.screenSize = metrics.widthPixels + "x" + metrics.heightPixels;
        // The runtime's default HTTP user agent, or null if the property is unset.
        config.userAgent = System.getProperty("http.agent");
        config.endpoint = System.getProperty("texttomp3.endpoint");
        // If package lookup fails neither field is set; if the metadata bundle is null, the
        // NullPointerException comes after version is already set, leaving channel null.
        try {
            config.version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            config.channel = getPackageManager().getApplicationInfo(getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString("UMENG_CHANNEL");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Errors are ignored, so on failure anchors stays null and anchor listeners are never
        // called.
        new AnchorDetailRequest(this).getAnchorDetails(new AnchorDetailRequest.AnchorDetailsCallback() {
            @Override
            public void onSuccess(final AnchorDetails details) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        anchors = details.getAnchors();
                        // Iterating a copy lets a listener register others during the callback.
                        for (AnchorLoadListener listener : new ArrayList<AnchorLoadListener>(anchorLoadListeners)) {
                            listener.onAnchorLoadComplete(anchors);
                        }
                    }
                });
            }

            @Override
            public void onError(String error) {}
        });
    }

    public boolean isConfigRefreshReady() {
        return configRefreshReady;
    }

    public void setConfigRefreshReady(boolean ready) {
        configRefreshReady = ready;
    }

    public void addAnchorLoadListener(AnchorLoadListener listener) {
        anchorLoadListeners.add(listener);
        if (anchors != null) {
            listener.onAnchorLoadComplete(anchors);
        }
    }

    public void addSamplesLoadListener(SamplesLoadListener listener) {
        samplesLoadListeners.add(listener);
        // Three cases: cached samples are delivered now; with none and no request running a load
        // starts, and this listener, already added, gets onRequestStart; otherwise it waits for
        // the running load's fan-out.
        if (samples != null) {
            listener.onSamplesLoaded(samples);
        } else if (!samplesLoading) {
            loadSamples();
        }
    }

    public void removeSamplesLoadListener(SamplesLoadListener listener) {
        samplesLoadListeners.remove(listener);
    }

    private void loadSamples() {
        // Set before the listeners run, so one that registers from onRequestStart cannot start a
        // second request.
        samplesLoading = true;
        for (SamplesLoadListener listener : new ArrayList<SamplesLoadListener>(samplesLoadListeners)) {
            listener.onRequestStart();
        }
        new LanguageSamplesRequest(this).getLanguageSamples(new LanguageSamplesRequest.LanguageSamplesCallback() {
            @Override
            public void onSuccess(final LanguageSamples languageSamples) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        samplesLoading = false;
                        // Once cached, no further sample request is made for the life of the
                        // process.
                        samples = languageSamples.getItems();
                        for (SamplesLoadListener listener : new ArrayList<SamplesLoadListener>(samplesLoadListeners)) {
                            listener.onSamplesLoaded(samples);
                        }
                    }
                });
            }

            @Override
            public void onFailure(String error) {
                // Only the flag is cleared, not through the handler; waiting listeners get no
                // onSamplesLoaded and samples stays null.
                samplesLoading = false;
            }
        });
    }

    /** Back to the state of a fresh start: the next home screen initializes again. */
    public void reset() {
        initialized = false;
        // samples and anchors survive, so the next addSamplesLoadListener is served from the
        // cache.
        samplesLoadListeners.clear();
    }

    public void exitApp() {
        // Activities are asked to finish before the process is killed.
        ActivityTracker.getInstance().finishAll();
        Process.killProcess(Process.myPid());
    }
}
