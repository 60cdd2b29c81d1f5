/*
 * Shows a swipeable gallery of voice anchors and, below it, the selected anchor's description,
 * price tiers and sample clips; Select stores that anchor as the voice and opens TTSActivity.
 * onCreate reads "voice_id", and initViews loads the details from VoicePersonManage, picks the
 * start page by name and calls showAnchorAt. showAnchorAt rebuilds the price rows, then posts
 * message 1 so the handler binds the lists. If the detail is not loaded yet, it retries through
 * message 2 once a second. The pager adapter and the sample adapter call back into this activity,
 * so starting one player pauses or stops the other.
 */
package com.my.texttomp3.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.my.texttomp3.R;
import com.my.texttomp3.base.ui.BaseActivity;
import com.my.texttomp3.bl.bizinterface.model.AnchorDetail;
import com.my.texttomp3.bl.settings.AppPreferences;
import com.my.texttomp3.bl.tts.VoicePersonManage;
import com.my.texttomp3.controller.ProgressWheel;
import com.my.texttomp3.ui.tts.TTSActivity;
import com.my.utils.DensityUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnchorDetailActivity extends BaseActivity implements ViewPager.OnPageChangeListener,
        View.OnClickListener, View.OnTouchListener, AnchorViewPagerAdapter.PlayCallback,SamplePlayerAdapter.PlaybackStateListener{

    private RelativeLayout viewPagerLayout;
    private ViewPager viewPager;

    private AnchorViewPagerAdapter pagerAdapter;
    private List<AnchorDetail> anchorDetails;

    private AnchorDetail currentDetail;
    private TextView introductionView;
    private ListView priceList;
    private ListView sampleList;

    private ScrollView scrollView;
    private ProgressWheel progressWheel;
    private RelativeLayout loadingLayout;

    /**
     * Name of the anchor on screen. It starts as the intent extra, showAnchorAt replaces it, and
     * Select saves it to preferences.
     */
    private String currentVoiceId = "";
    private boolean started = false;

    private SamplePlayerAdapter sampleAdapter;

    /**
     * Rows for the price SimpleAdapter, keyed "range" and "price" to match its from-array;
     * showAnchorAt clears and refills this before it sends message 1.
     */
    List<Map<String, Object>> priceItems = new ArrayList<>();
    /**
     * Message 1 binds the views for currentDetail; message 2 carries a page index in arg1 and
     * retries showAnchorAt for that page.
     */
    private Handler messageHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    introductionView.setText(currentDetail.getAnchor().getDesc());
                    // A new price adapter and a new sample adapter are built on every bind, so
                    // they always reflect the anchor chosen last.
                    priceList.setAdapter(new SimpleAdapter(AnchorDetailActivity.this, priceItems,
                            R.layout.price_item, new String[]{"range", "price"}, new int[]{R.id.range, R.id.price}));

                    sampleAdapter = new SamplePlayerAdapter(currentDetail.getSample(),AnchorDetailActivity.this);
                    sampleList.setAdapter(sampleAdapter);

                    // Only the introduction can take focus, so the lists cannot pull focus and
                    // scroll the ScrollView down to themselves.
                    priceList.setFocusable(false);
                    sampleList.setFocusable(false);

                    fitListHeight(priceList);
                    fitListHeight(sampleList);

                    introductionView.setFocusable(true);
                    introductionView.setFocusableInTouchMode(true);
                    introductionView.requestFocus();

                    // The scroll is posted so it runs after layout has applied the new list
                    // heights.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(ScrollView.FOCUS_UP);
                        }
                    });

                    loadingLayout.setVisibility(View.GONE);
                    break;
                case 2:
                    showAnchorAt(msg.arg1);
                    break;
            }
        }
    };

    /**
     * Loads the details lazily if needed. Returns the index of the first anchor whose name
     * matches, or 0 when the list is null or nothing matches, so an unknown name opens the first
     * page.
     */
    private int findAnchorIndex(String displayName) {
        if (anchorDetails == null) {
            anchorDetails = VoicePersonManage.instance(this).getAnchorsDetail();
        }

        if (anchorDetails != null) {
            for (int i = 0; i < anchorDetails.size(); i++) {
                if (displayName.equals(anchorDetails.get(i).getAnchor().getName())) {
                    return i;
                }
            }
        }

        return 0;
    }

    private void showAnchorAt(int index) {
        if (anchorDetails == null || anchorDetails.isEmpty()) {
            return;
        }

        currentDetail = anchorDetails.get(index);
        // A null entry means this anchor's detail is not loaded yet. The loading view is shown and
        // a retry is queued after 1000 ms; any older retry is removed first, so only one is
        // pending.
        if (currentDetail == null) {
            loadingLayout.setVisibility(View.VISIBLE);
            messageHandler.removeMessages(2);
            Message msg = messageHandler.obtainMessage(2);
            msg.arg1 = index;
            messageHandler.sendMessageDelayed(msg, 1000);
        } else {
            messageHandler.removeMessages(2);
            loadingLayout.setVisibility(View.GONE);

            currentVoiceId = currentDetail.getAnchor().getName();

            String format = currentDetail.getAnchor().getPrice();
            // The price string is a "|"-separated list of "end,price" pairs, and each range starts
            // one past the previous end. For example, "1000,5|5000,20" gives 1-1000 at 5 coins and
            // 1001-5000 at 20 coins.
            String[] prices = format.split("\\|");
            priceItems.clear();
            String lastEndChar = "0";
            for(String priceStr : prices){
                String[] fields = priceStr.split(",");
                String endChar = fields[0];
                Map<String, Object> dataItem = new HashMap<>();
                dataItem.put("range", Integer.parseInt(lastEndChar)+1 + "-" + endChar + " " + getString(R.string.words));
                dataItem.put("price", fields[1] + " " + getString(R.string.coins));
                priceItems.add(dataItem);
                lastEndChar = endChar;
            }
            // Dropping any queued bind first means fast swipes leave a single bind, which uses the
            // latest currentDetail.
            messageHandler.removeMessages(1);
            messageHandler.sendEmptyMessage(1);

            // Stops the previous anchor's sample from playing over the new page.
            if(sampleAdapter!=null){
                sampleAdapter.pausePlayback();
            }
        }
    }

    // Sizes the list to the sum of its rows so it can sit inside the ScrollView.
    public static void fitListHeight(ListView li) {
        ListAdapter vAdapter = li.getAdapter();
        if (null == vAdapter) {
            return;
        }
        int totalHeight = 0;
        for (int i = 0; i < vAdapter.getCount(); i++) {
            View itemView = vAdapter.getView(i, null, li);
            // Measuring with 0,0 leaves both dimensions unspecified, so each row reports its
            // natural height.
            itemView.measure(0, 0);
            totalHeight += itemView.getMeasuredHeight();
        }
        ViewGroup.LayoutParams vParams = li.getLayoutParams();
        // Adds the row heights plus one divider between each pair of rows; three 40px rows with a
        // 1px divider give 122px.
        vParams.height = totalHeight + li.getDividerHeight() * (vAdapter.getCount() - 1);
        li.setLayoutParams(vParams);
    }

    private void initViews(){
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.select).setOnClickListener(this);
        ((TextView)findViewById(R.id.title)).setText(R.string.title_anchor_detail);
        findViewById(R.id.next).setVisibility(View.GONE);

        viewPagerLayout = (RelativeLayout) findViewById(R.id.viewparge_layout);
        viewPager = (ViewPager) findViewById(R.id.vp_main_pager);

        anchorDetails = VoicePersonManage.instance(this).getAnchorsDetail();

        loadingLayout = (RelativeLayout) findViewById(R.id.loading_layout);
        progressWheel  = (ProgressWheel) findViewById(R.id.progress_wheel);
        progressWheel.setBarWidth(DensityUtils.dpToPx(1.5f));
        scrollView = (ScrollView)findViewById(R.id.scroll_view);

        // setCurrentItem runs before this activity is added as a page listener, so onPageSelected
        // does not fire for the start page; the explicit showAnchorAt at the end of initViews
        // covers it.
        int index = findAnchorIndex(currentVoiceId);
        pagerAdapter = new AnchorViewPagerAdapter(this, anchorDetails, AnchorDetailActivity.this);
        // Keeps four pages on each side alive, so short swipes do not re-inflate pages or repeat
        // their detail requests.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setPageTransformer(false, new GalleryTransformer());
        viewPager.setCurrentItem(index);
        viewPager.addOnPageChangeListener(this);

        introductionView = (TextView)findViewById(R.id.introduction);
        priceList = (ListView)findViewById(R.id.price);
        sampleList = (ListView)findViewById(R.id.sample_list);

        showAnchorAt(index);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        showAnchorAt(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Forwards every touch from the view this listener is attached to on to the pager, so
        // swipes there move the gallery.
        return viewPager.dispatchTouchEvent(event);
    }

    @Override
    public void onLoading() {
        // A sample is starting, so any anchor preview playing in the pager is stopped.
        pagerAdapter.stopPlayback();
    }

    @Override
    public void onPlayRequested() {
        // Called when the pager adapter starts loading a preview; pausing the samples leaves a
        // single audio source.
        if(sampleAdapter!=null){
            sampleAdapter.pausePlayback();
        }
    }

    @Override
    public void onItemReady() {
        if(!started){
            started = true;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.select:
                // The name is written and the speed reset to 50 only when a different anchor is
                // chosen; choosing the current one again keeps the user's speed.
                if(!AppPreferences.getInstance(this).getVoicePersonName().equals(currentVoiceId)){
                    AppPreferences.getInstance(this).setVoicePersonName(currentVoiceId);
                    AppPreferences.getInstance(this).setVoiceSpeed(50);
                }
                // Both players are silenced before leaving for the TTS screen.
                if(sampleAdapter!=null){
                    sampleAdapter.pausePlayback();
                }
                pagerAdapter.stopPlayback();

                Intent intent = new Intent(this,TTSActivity.class);
                startActivity(intent);
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_anchor_detail);

        currentVoiceId = getIntent().getStringExtra("voice_id");
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(sampleAdapter!=null){
            sampleAdapter.pausePlayback();
        }
    }
}
