/*
 * Runs one export behind a progress dialog, then closes with RESULT_OK or RESULT_CANCELED.
 * onCreate reads the work from the intent, derives the MP3 name from the lyrics name and starts
 * the converter. Both converter callbacks end in done, which runs on the UI thread, saves the
 * record only on success, toasts the path or an error and finishes.
 */
package com.my.texttomp3.ui.exportshare;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.my.texttomp3.R;
import com.my.texttomp3.base.ui.BaseActivity;
import com.my.texttomp3.base.ui.DialogHelper;
import com.my.texttomp3.bl.database.TtsData;
import com.my.texttomp3.bl.database.TtsDatabaseHelper;
import com.my.texttomp3.bl.mp3.Mp3Converter;
import com.my.utils.FileUtils2;

import java.io.File;

/**
 * Exports a work as works/<title>.mp3 (converted from its mix, else its voice PCM) with its lyrics
 * as works/<title>.lrc, records the MP3 name on the work and closes.
 */
public class ExportActivity extends BaseActivity {
    private TtsData data;
    private AlertDialog progressDialog;

    /**
     * Puts the work under the key that onCreate reads back.
     */
    public static void start(Activity activity, TtsData data) {
        Intent intent = new Intent(activity, ExportActivity.class);
        intent.putExtra("key_tts_data", data);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        data = (TtsData) getIntent().getSerializableExtra("key_tts_data");
        progressDialog = DialogHelper.showProgressDialog(this, getString(R.string.encoding));
        String lrcName = data.getLrcFileName();
        // Replaces the last four characters with .mp3, e.g. "Song.lrc" gives "Song.mp3", so the
        // lyrics name must end in a four-character extension.
        final String name = lrcName.substring(0, lrcName.length() - 4) + ".mp3";
        String pcm = data.mixPcmFileName != null && new File(data.mixPcmFileName).isFile() ? data.mixPcmFileName : data.rawPcmFileName;
        // The MP3 is written in the same folder as the lyrics' export path.
        final String mp3 = new File(data.getLrcWorksPath()).getParent() + File.separator + name;
        new Mp3Converter().convert(pcm, mp3, new Mp3Converter.EncodeListener() {
            @Override
            public void onSuccess() {
                // The lyrics are copied only if their source file exists; the MP3 name is recorded
                // either way.
                if (data.lrcFileName != null && new File(data.lrcFileName).isFile()) {
                    FileUtils2.copyFile(data.lrcFileName, data.getLrcWorksPath());
                }
                data.mp3worksName = name;
                done(mp3);
            }

            @Override
            public void onError() {
                done(null);
            }
        });
    }

    /**
     * mp3 is null on failure; it then decides the record save, the toast text and the result code.
     */
    private void done(final String mp3) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
                if (mp3 != null) {
                    TtsDatabaseHelper.getInstance(ExportActivity.this).updateRecord(data);
                }
                Toast.makeText(ExportActivity.this, mp3 != null ? mp3 : getString(R.string.export_fail), Toast.LENGTH_LONG).show();
                setResult(mp3 != null ? RESULT_OK : RESULT_CANCELED);
                finish();
            }
        });
    }
}
