/*
 * Shows the languages from VoicePersonManage as an expandable list of groups and their anchors,
 * and returns the chosen anchor's name to the caller. Tapping an anchor row or its make button
 * ends the activity with result code 1000. The result carries "name" and a "makeclick" flag, true
 * for the make button and false for a row tap. The back button returns RESULT_CANCELED with no
 * extras.
 */
package com.my.texttomp3.ui.tts;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import com.my.texttomp3.R;
import com.my.texttomp3.base.ui.BaseActivity;
import com.my.texttomp3.bl.tts.VoicePersonManage;

public class LanguageChooseActivity extends BaseActivity implements ExpandableListView.OnChildClickListener, VoiceListAdapter2.OnMakeClickListener {
    private final static String TAG = "LanguageChooseActivity";
    private VoiceListAdapter2 adapter;
    private ExpandableListView listView;

    @Override
    public void onMakeClick(String name) {
        // Playback is paused through the adapter before finishing, on both selection paths.
        adapter.pausePlayback();
        Intent intent = new Intent();
        intent.putExtra("name", name);
        intent.putExtra("makeclick", true);
        setResult(1000, intent);
        finish();
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        adapter.pausePlayback();
        Intent intent = new Intent();
        // Positions index the same getLanguageAll() list the adapter was built from, so group and
        // child positions map straight to a language and its anchor.
        intent.putExtra("name", VoicePersonManage.instance(this).getLanguageAll().get(groupPosition).getAnchors().get(childPosition).mName);
        intent.putExtra("makeclick", false);
        setResult(1000, intent);
        finish();
        // Returning true marks the click as handled by this listener.
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language_choose);
        listView = (ExpandableListView) findViewById(R.id.language_listview);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        });
        // The next button is hidden because any selection returns at once.
        findViewById(R.id.next).setVisibility(View.GONE);
        adapter = new VoiceListAdapter2(VoicePersonManage.instance(this).getLanguageAll(), this);
        adapter.setListener(this);
        adapter.setHideMake(true);
        listView.setAdapter(adapter);
        listView.setOnChildClickListener(this);
    }
}
