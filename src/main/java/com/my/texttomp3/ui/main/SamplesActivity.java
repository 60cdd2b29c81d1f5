/*
 * Lists the TtsData samples passed in through the intent. Tapping a sample opens its detail
 * screen, and pressing its share button uploads it.
 */
package com.my.texttomp3.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.my.texttomp3.R;
import com.my.texttomp3.base.upload.RecommendUploader;
import com.my.texttomp3.base.ui.BaseActivity;
import com.my.texttomp3.bl.database.TtsData;
import com.my.texttomp3.ui.play.WorkDetailActivity;

import java.util.ArrayList;

public class SamplesActivity extends BaseActivity implements AdapterView.OnItemClickListener, SampleListAdapter.ShareItemListener {

    private ArrayList<TtsData> samples;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_samples);
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        // The list comes only from the key_data_list extra and is never reloaded. The adapter and
        // the click handler share this same list, so list positions line up with it.
        samples = (ArrayList<TtsData>) intent.getSerializableExtra("key_data_list");
        ListView listView = (ListView) findViewById(R.id.work_list);
        listView.setOnItemClickListener(this);
        listView.setAdapter(new SampleListAdapter(samples, this));
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The whole list and the index are both passed, so the detail screen receives every sample
        // along with the chosen one.
        WorkDetailActivity.start(samples, position, this);
    }

    @Override
    public void onShareClick(TtsData item) {
        // The upload starts with both extra arguments set to null, and no result is handled here.
        RecommendUploader.getInstance(this).upload(item, null, null);
    }
}
