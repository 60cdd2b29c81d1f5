/*
 * Builds the home tab: a banner of local images, shortcut buttons that open other screens, and a
 * list of language samples that sits inside a pull-to-refresh scroll view. Samples arrive by two
 * routes. MyApplication pushes a list through onSamplesLoaded, and a pull-to-refresh sends a
 * LanguageSamplesRequest that answers in onSuccess. Both routes swap in a new SampleAdapter on the
 * UI thread, stop the old adapter's playback first, and then resize the list with
 * updateListHeight. The views are inflated once in onCreate, so onCreateView only hands back that
 * same root.
 */
package com.my.texttomp3.ui.main.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;

import cn.bingoogolapple.bgabanner.BGABanner;
import cn.bingoogolapple.bgabanner.BGALocalImageSize;

import com.my.texttomp3.MyApplication;
import com.my.texttomp3.R;
import com.my.texttomp3.base.ui.CircleRefreshLayout;
import com.my.texttomp3.bl.bizinterface.LanguageSamplesRequest;
import com.my.texttomp3.bl.bizinterface.model.LanguageSamples;
import com.my.texttomp3.bl.remote.RemoteConfig;
import com.my.texttomp3.bl.storage.AppDirs;
import com.my.texttomp3.ui.main.DraftListActivity;
import com.my.texttomp3.ui.main.WorkListActivity;
import com.my.texttomp3.ui.main.fragment.adapter.SampleAdapter;
import com.my.texttomp3.ui.tts.RecordActivity;
import com.my.texttomp3.ui.tts.TTSActivity;
import com.my.texttomp3.ui.usercenter.HelpActivity;
import com.my.texttomp3.ui.usercenter.TaskCenterActivity;
import com.my.utils.FileUtils2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends Fragment implements
        View.OnClickListener,
        AdapterView.OnItemClickListener,
        MyApplication.SamplesLoadListener,
        CircleRefreshLayout.RefreshListener,
        LanguageSamplesRequest.LanguageSamplesCallback,
        SampleAdapter.OnSampleClickListener {
    /**
     * Inflated in onCreate rather than onCreateView, so one view tree lives as long as this
     * fragment instance.
     */
    View rootView;
    private BGABanner banner;

    /**
     * Holds the fragment only weakly, so a delayed message still in the queue does not keep a
     * destroyed fragment alive. If the fragment has already been collected, the message is
     * dropped.
     */
    private static class WeakSamplesHandler extends Handler {
        WeakReference<HomeFragment> fragmentRef;

        public WeakSamplesHandler(HomeFragment fragment) {
            fragmentRef = new WeakReference<HomeFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            HomeFragment fragment = fragmentRef.get();
            // Only what == 1 is acted on, which is the code scheduleRefreshStop posts.
            if (fragment != null && msg.what == 1) {
                fragment.refreshLayout.finishRefreshing();
            }
        }
    }
    WeakSamplesHandler handler;

    ListView samplesList;
    SampleAdapter adapter;
    /**
     * Set only by onSamplesLoaded; onSuccess builds its adapter straight from the response and
     * leaves this field as it was.
     */
    List<LanguageSamples.ItemsBean> samples;

    private CircleRefreshLayout refreshLayout;
    private ScrollView scrollView;
    /**
     * Builds a new adapter from the current list on every call, stopping the previous one's
     * playback first.
     */
    private void showSamples() {
        if (adapter != null) {
            adapter.stopPlaying();
        }
        adapter = new SampleAdapter(samples, this, 0);
        samplesList.setVisibility(View.VISIBLE);
        samplesList.setAdapter(adapter);
        updateListHeight();
    }

    private void setupBanner(List<String> values) {
        BGALocalImageSize config = new BGALocalImageSize(720, 1280,320, 640);
        banner.setData(config, ImageView.ScaleType.CENTER_CROP, R.mipmap.banner1,
                R.mipmap.banner2,R.mipmap.banner3);
    }

    @Override
    public void scheduleRefreshStop() {
        new LanguageSamplesRequest(getActivity()).getLanguageSamples(this);
        handler.sendEmptyMessageDelayed(1, 3000);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the activity's view pager only for layout parameters; passing false keeps the view
        // unattached until onCreateView returns it.
        rootView = getActivity().getLayoutInflater()
                .inflate(R.layout.fragment_home,((ViewGroup) getActivity().findViewById(R.id.viewpager)), false);

        banner = (BGABanner)rootView.findViewById(R.id.banner);

        List<String> bannerImages = new ArrayList<String>();
        setupBanner(bannerImages);

        rootView.findViewById(R.id.text_sync).setOnClickListener(this);
        rootView.findViewById(R.id.output).setOnClickListener(this);
        rootView.findViewById(R.id.draft).setOnClickListener(this);
        rootView.findViewById(R.id.help).setOnClickListener(this);
        rootView.findViewById(R.id.text_record).setOnClickListener(this);
        scrollView = (ScrollView) rootView.findViewById(R.id.scroll_view);

        // bit 0x10 of the remote flags enables the earn-coins entry
        int remoteFlags = RemoteConfig.getInstance(getActivity()).getStoreVerifyAd();
        // Tests a single bit. For example, flags 0x13 & 0x10 = 0x10 = 16 shows the entry and wires
        // its click, while 0x0F & 0x10 = 0 hides it with GONE.
        if ((remoteFlags & 0x10) == 16) {
            rootView.findViewById(R.id.earn_coins_home).setOnClickListener(this);
        } else {
            rootView.findViewById(R.id.earn_coins_home).setVisibility(View.GONE);
        }
        samplesList = ((ListView)rootView.findViewById(R.id.samples_list));
        samplesList.setOnItemClickListener(this);

        // Paired with the removal in onDestroy, so the application stops calling back into a
        // destroyed fragment.
        MyApplication.getInstance().addSamplesLoadListener(this);

        handler = new WeakSamplesHandler(this);

        refreshLayout = (CircleRefreshLayout) rootView.findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Auto-play runs only between onStart and onStop, so the banner does not cycle while the
        // fragment is off screen.
        banner.startAutoPlay();
    }

    @Override
    public void onStop() {
        super.onStop();
        banner.stopAutoPlay();
    }

    @Override
    public void onRequestStart() {}

    /**
     * Runs on the UI thread. The new items replace the list's adapter and are written to the file.
     */
    @Override
    public void onSuccess(final LanguageSamples samples) {
        // The callback may arrive off the main thread, so all adapter, view and file work is
        // posted to the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    adapter.stopPlaying();
                }
                adapter = new SampleAdapter(samples.getItems(), HomeFragment.this, 0);

                // Only this header write passes false as the last argument; each item block and
                // the closing tag pass true. Each field is HTML-encoded so that characters such as
                // < or & in a title stay valid inside the XML.
                FileUtils2.writeFile(AppDirs.getLanguageDemoFile(), "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                        "<sample>", false);

                for (LanguageSamples.ItemsBean item : samples.getItems()) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("<dict>\n");
                    sb.append(String.format("<id>%s</id>\n", TextUtils.htmlEncode(item.getId())));
                    sb.append(String.format("<anchorname>%s</anchorname>\n", TextUtils.htmlEncode(item.getAnchorName())));
                    sb.append(String.format("<title>%s</title>\n", TextUtils.htmlEncode(item.getTitle())));
                    sb.append(String.format("<url>%s</url>\n", TextUtils.htmlEncode(item.getUrl())));
                    sb.append("</dict>\n");
                    FileUtils2.writeFile(AppDirs.getLanguageDemoFile(), sb.toString(), true);
                }

                FileUtils2.writeFile(AppDirs.getLanguageDemoFile(), "</sample>", true);

                // The list is made visible and resized only after the whole file has been written.
                samplesList.setVisibility(View.VISIBLE);
                samplesList.setAdapter(adapter);
                updateListHeight();
            }
        });
    }

    @Override
    public void onSamplesLoaded(final List<LanguageSamples.ItemsBean> fetched) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null or empty list leaves the current samples and adapter in place.
                if (fetched != null && fetched.size() > 0) {
                    samples = fetched;
                    showSamples();
                }
            }
        });
    }

    @Override
    public void onFailure(String message) {}



    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.earn_coins_home:
                intent = new Intent(getActivity(), TaskCenterActivity.class);
                startActivity(intent);
                break;
            case R.id.draft:
                intent = new Intent(getActivity(), DraftListActivity.class);
                startActivity(intent);
                break;
            case R.id.help:
                HelpActivity.start(getActivity(),
                        RemoteConfig.getInstance(getActivity()).getHelpUrl());
                break;
            case R.id.text_sync:
                intent = new Intent(getActivity(), TTSActivity.class);
                startActivity(intent);
                break;
            case R.id.output:
                intent = new Intent(getActivity(), WorkListActivity.class);
                startActivity(intent);
                break;
            case R.id.text_record:
                intent = new Intent(getActivity(), RecordActivity.class);
                startActivity(intent);
                break;
        }
        // Runs after every click, including ids that match no case, so leaving the home screen by
        // any button silences a playing sample.
        stopSamplePlayback();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) { }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops playback here as well, so audio does not outlive the fragment.
        MyApplication.getInstance().removeSamplesLoadListener(this);
        if (adapter != null) {
            adapter.stopPlaying();
        }
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
    }

    // Sizes the list to the full height of its items so it fits inside the scroll view
    public void updateListHeight() {
        if (adapter == null) {
            return;
        }
        int totalHeight = 0;
        // Each row is built and measured on its own. measure(0, 0) passes UNSPECIFIED specs, so
        // every row reports its natural height.
        for (int i = 0, len = adapter.getCount(); i < len; i++) {
            View listItem = adapter.getView(i, null, samplesList);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = samplesList.getLayoutParams();
        // Adds one divider between each pair of rows. For example, 3 rows of 100 px with a 2 px
        // divider give 300 + 2 × 2 = 304.
        params.height = totalHeight
                + (samplesList.getDividerHeight() * (samplesList.getCount() - 1));
        samplesList.setLayoutParams(params);
    }

    public void stopSamplePlayback() {
        // Public so that callers outside the fragment can silence sample audio, for example when
        // the user switches tabs.
        if (adapter != null) {
            adapter.stopPlaying();
        }
    }
}
