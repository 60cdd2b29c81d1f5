/*
 * Shows the saved drafts from TtsDatabaseHelper in a list, reusing the work list layout with its
 * extra header buttons hidden. Tapping a draft removes it from the database, passes its text,
 * voice and background music to the TTS editor, and closes this screen. The delete button removes
 * one draft and reloads the list. The works field is the list that the adapter, both click
 * handlers and the empty-state toggle all read, so a new list must reach the adapter whenever
 * works is replaced.
 */
package com.my.texttomp3.ui.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.my.texttomp3.R;
import com.my.texttomp3.base.ui.BaseActivity;
import com.my.texttomp3.bl.database.TtsData;
import com.my.texttomp3.bl.database.TtsDatabaseHelper;
import com.my.texttomp3.bl.settings.AppPreferences;
import com.my.texttomp3.ui.tts.TTSActivity;
import com.my.utils.PrefsHelper;

import java.util.ArrayList;

public class DraftListActivity extends BaseActivity implements AdapterView.OnItemClickListener, DraftListAdapter.DraftItemListener {

    DraftListAdapter adapter;
    private ArrayList<TtsData> works;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work_list);
        findViewById(R.id.next).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.title)).setText(R.string.title_draft);
        findViewById(R.id.help).setVisibility(View.GONE);
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        TtsDatabaseHelper ttsDatabaseHelper = TtsDatabaseHelper.getInstance(this);
        // Loaded once here, and afterwards only onDeleteClick reloads it. Drafts saved elsewhere
        // therefore appear only when this screen is opened again.
        works = ttsDatabaseHelper.queryDrafts();
        ListView listView = (ListView) findViewById(R.id.work_list);
        listView.setOnItemClickListener(this);
        adapter = new DraftListAdapter(works, this);
        listView.setAdapter(adapter);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The draft is deleted from the database first, but works still holds it, so the
        // works.get(position) calls below keep working. Opening a draft consumes it.
        TtsDatabaseHelper.getInstance(getApplicationContext()).deleteRecord(works.get(position));
        Intent intent = new Intent(this, TTSActivity.class);
        String text = works.get(position).text.trim();
        // The editor picks the text up from the clipboard or from the stored preferences
        if (AppPreferences.getInstance(this).isClipboardEnable()) {
            android.content.ClipboardManager cmb = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            cmb.setText(text);
        } else {
            PrefsHelper.getInstance(this).putString("tts_text", text);
            // The position is stored as the text length in string form. For example, the text
            // "hello" stores "5", which is the end of the text.
            PrefsHelper.getInstance(this).putString("tts_position", String.valueOf(text.length()));
        }
        // A draft made with a different voice switches the stored voice and resets the speed to
        // 50. A draft made with the current voice keeps the speed the user already has.
        if(!AppPreferences.getInstance(this).getVoicePersonName().equals(works.get(position).voiceName)){
            AppPreferences.getInstance(this).setVoicePersonName(works.get(position).voiceName);
            AppPreferences.getInstance(this).setVoiceSpeed(50);
        }
        AppPreferences.getInstance(this).setBackgroundMusicName(works.get(position).bgMusicName);
        startActivity(intent);
        // Finishing here keeps this screen out of the back stack, so leaving the editor does not
        // return to a list that still shows the consumed draft.
        finish();
    }

    @Override
    public void onDeleteClick(TtsData item) {
        TtsDatabaseHelper.getInstance(getApplicationContext()).deleteRecord(item);
        // The list is queried again instead of being edited in place. The new list object is given
        // to the adapter before notifyDataSetChanged, so the adapter and works read the same data.
        works = TtsDatabaseHelper.getInstance(this).queryDrafts();
        if (adapter != null) {
            adapter.setWorks(works);
            adapter.notifyDataSetChanged();
        }

        // When the last draft is deleted, the list is hidden and the empty layout is shown.
        // onResume applies the same rule each time the screen comes back.
        if (works.size() == 0) {
            findViewById(R.id.work_list).setVisibility(View.GONE);
            findViewById(R.id.empty_layout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.work_list).setVisibility(View.VISIBLE);
            findViewById(R.id.empty_layout).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (works.size() == 0) {
            findViewById(R.id.work_list).setVisibility(View.GONE);
            findViewById(R.id.empty_layout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.work_list).setVisibility(View.VISIBLE);
            findViewById(R.id.empty_layout).setVisibility(View.GONE);
        }
    }
}
