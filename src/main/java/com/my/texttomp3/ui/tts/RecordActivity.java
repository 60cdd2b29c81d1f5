/*
 * Records speech in numbered segments and lets the user play them back, discard them, or save them
 * as a work item. The record button steps through an enum state; each start, resume and pause
 * posts a RecordCommand on the RxBus "record" tag, and RecordData events from that tag draw the
 * waveform. Segment files are named by index in the tmp dir, from 0 up to segmentCount. Playback
 * walks them one by one through a Handler. Saving strips a 44-byte header from each segment,
 * concatenates them into raw.pcm, copies that under the work item's filetime, and passes the
 * TtsData to the database or to the TTS settings screen.
 */
package com.my.texttomp3.ui.tts;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hwangjr.rxbus.RxBus;
import com.hwangjr.rxbus.annotation.Subscribe;
import com.hwangjr.rxbus.annotation.Tag;
import com.hwangjr.rxbus.thread.EventThread;
import com.my.texttomp3.R;
import com.my.texttomp3.base.audio.PcmPlayer;
import com.my.texttomp3.base.ui.BaseActivity;
import com.my.texttomp3.base.ui.DialogHelper;
import com.my.texttomp3.bl.database.TtsData;
import com.my.texttomp3.bl.database.TtsDatabaseHelper;
import com.my.texttomp3.bl.database.UserInfo;
import com.my.texttomp3.bl.settings.AppPreferences;
import com.my.texttomp3.bl.rxbus.RecordData;
import com.my.texttomp3.bl.rxbus.RecordCommand;
import com.my.texttomp3.bl.rxbus.RecordService;
import com.my.texttomp3.bl.storage.AppDirs;
import com.my.texttomp3.ui.main.WorkListActivity;
import com.my.utils.DateUtils;
import com.my.utils.DensityUtils;
import com.my.utils.WaveView;
import com.my.utils.audio.PcmUtils;
import com.my.utils.text.StringUtils;
import com.my.utils.FileUtils2;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import tech.oom.idealrecorder.StatusListener;

public class RecordActivity extends BaseActivity implements View.OnClickListener, Chronometer.OnChronometerTickListener {
    /**
     * Each value names what the next record-button tap does: start begins the first segment, pause
     * ends the current one, and resume begins another segment after a pause.
     */
    private enum RecordState {
        start, resume, pause
    }
    private RecordState state;
    private TextView playButton;
    private Chronometer chronometer;
    private LinearLayout botLayout;
    private ImageView recordButton;
    private ImageView yesButton;
    private ImageView noButton;
    private ImageView playAnimView;
    private WaveView waveView;
    AnimationDrawable recordAnim;
    AnimationDrawable playAnim;
    private TtsData workItem = null;
    private String synthesizerName = "synthesizer";
    private PcmPlayer segmentPlayer;
    private PcmPlayer.PcmCallback pcmCallback;
    /**
     * This is the index of the current or last segment, not a count. Segments are numbered from 0,
     * so after three segments it is 2, and merging and playback loop up to and including it.
     */
    private int segmentCount = 0;
    /**
     * Holds the chronometer text captured at the last pause; onChronometerTick stops the clock
     * when playback time shows the same text.
     */
    private String stopTime;
    /**
     * True from start or resume until pause or stopRecording; onPlayStop reads it so that stopping
     * playback leaves the clock running during recording.
     */
    private boolean isRecording = false;
    /**
     * Total milliseconds of all finished segments, used to resume the chronometer from the
     * recorded total.
     */
    private long pausedElapsed = 0;
    private long segmentStartTime = 0;
    /**
     * Index of the segment file to play next; it is reset to 0 when playback finishes or is
     * stopped by the user, so the next play starts from segment 0.
     */
    private int playIndex = 0;
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Message 1 comes from onPlayComplete; message 2 carries one waveform sample in obj.
            switch (msg.what) {
                case 1://一段录音播放结束，接着播放下一段
                    playIndex++;
                    // With segmentCount 2, segments 0, 1 and 2 play in turn; after 2 completes,
                    // playIndex becomes 3, which exceeds 2, so the reset branch runs.
                    if (playIndex <= segmentCount) {
                        segmentPlayer.play(AppDirs.getTmpDir() + playIndex + ".pcm", pcmCallback);
                    } else {//说明播放完成
                        playIndex = 0;
                        playAnimView.setImageResource(R.drawable.voice2);
                        playButton.setText(R.string.click_play);
                        chronometer.stop();
                    }
                    break;
                case 2:
                    // obj must hold a boxed Short, or the cast fails.
                    waveView.addSample((short) msg.obj);
                    break;
            }
            return false;
        }
    });

    /**
     * Callbacks for a tech.oom idealrecorder recorder; only recording start, save failure and
     * incoming data change the UI here.
     */
    private StatusListener recorderListener = new StatusListener() {


        @Override
        public void onStartRecording() {
            waveView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onVoiceVolume(int volume) {

        }

        @Override
        public void onRecordError(int code, String errorMsg) {

        }

        @Override
        public void onFileSaveFailed(String error) {
            Toast.makeText(RecordActivity.this, "文件保存失败", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onRecordData(short[] data, int count) {
            // Only every 60th sample is drawn. For a count of 1024 that is indices 0 to 1020,
            // which is 18 points.
            for (int i = 0; i < count; i = i + 60) {
                waveView.addSample(data[i]);
            }

        }

        @Override
        public void onStopRecording() {

        }

        @Override
        public void onFileSaveSuccess(String filePath) {

        }
    };

    private void initViews() {
        chronometer = findViewById(R.id.chronometer);
        TextView textView = findViewById(R.id.title);
        textView.setText(R.string.title_record);
        chronometer.setOnChronometerTickListener(this);
        // The base is set to now so the clock starts at zero; the start case of record_btn reads
        // the age of this base to build its minutes prefix.
        chronometer.setBase(SystemClock.elapsedRealtime());
        ((TextView) findViewById(R.id.next)).setText(R.string.save);
        findViewById(R.id.next).setVisibility(View.GONE);
        findViewById(R.id.back).setOnClickListener(this);
        botLayout = findViewById(R.id.bot_layout);
        botLayout.setOnClickListener(this);
        waveView = findViewById(R.id.wave_view);
        recordButton = findViewById(R.id.record_btn);
        recordButton.setOnClickListener(this);
        yesButton = findViewById(R.id.yes);
        yesButton.setOnClickListener(this);
        // The yes and no buttons and the play area stay disabled until the first pause enables
        // them.
        yesButton.setClickable(false);
        noButton = findViewById(R.id.no);
        noButton.setOnClickListener(this);
        botLayout.setClickable(false);
        noButton.setClickable(false);
        recordAnim = (AnimationDrawable) getResources().getDrawable(R.drawable.record_anim);
        // Leftover segment files are deleted so that merging and playback see only this session's
        // segments.
        FileUtils2.clearDir(AppDirs.getTmpDir());
        state = RecordState.start;

        playAnim = (AnimationDrawable) getResources().getDrawable(R.drawable.tts_play_anim);
        playAnimView = findViewById(R.id.play_anim);
        playButton = findViewById(R.id.play_btn);
        playButton.setText(R.string.click_play);
        segmentPlayer = new PcmPlayer(this, new PcmPlayer.PlayListener() {
            @Override
            public void onPlayStart() {

            }

            @Override
            public void onPlayError(String error) {

            }

            @Override
            public void onPlayStop() {
                // runOnUiThread runs the block on the main thread, where the views may be changed.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        playAnimView.setImageResource(R.drawable.voice2);
                        playButton.setText(R.string.click_play);
                        // While recording, the chronometer tracks recording time, so a playback
                        // stop must not halt it.
                        if (!isRecording) {
                            chronometer.stop();
                        }
                    }
                });
            }

            @Override
            public void onPlayComplete() {
                // Handler message 1 advances to the next segment or ends the playback run.
                handler.sendEmptyMessage(1);
            }
        });
        pcmCallback = new PcmPlayer.PcmCallback() {
            @Override
            public void onPcmData(final byte[] data) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Bytes are decoded as little-endian 16-bit samples, with byte i low and
                        // byte i+1 high; for example, 0x34 then 0x12 give 0x1234. Stepping 120
                        // bytes keeps every 60th sample, the same thinning as the recording path,
                        // and the bound length-1 keeps i+1 inside the array.
                        for (int i = 0; i < data.length - 1; i = i + 120) {
                            short s = (short) (((data[i + 1] << 8) & 0xff00) + (data[i] & 0xff));
                            waveView.addSample(s);
                        }
                    }
                });

            }
        };
    }

    /**
     * Stops any playback, the record animation and the clock. It then posts command code 3 with
     * the current segmentCount, the same post the pause case makes. The back paths and both save
     * buttons use it.
     */
    private void stopRecording() {
        if (segmentPlayer.isPlaying()) {
            segmentPlayer.stop();
        }
        if (recordAnim != null) {
            recordAnim.stop();
        }
        if (chronometer != null) {
            chronometer.stop();
        }
        RxBus.get().post("record", new RecordCommand(3, segmentCount));
        isRecording = false;
    }

    /**
     * 合成分段的录音文件
     */
    private void mergeSegments() {
        String desDir = AppDirs.getTmpDir();
        String rawPath = rawPath();
        try {
            RandomAccessFile rawFile = new RandomAccessFile(rawPath, "rw");
            // The file is truncated first, so bytes from an earlier raw.pcm cannot remain past the
            // new data.
            rawFile.setLength(0);

            byte[] b = new byte[5 * 1024];
            int len;
            // The bound is inclusive because segmentCount is the last index, not a count.
            for (int i = 0; i <= segmentCount; i++) {
                String path = String.format("%s%d.pcm", desDir, i);
                RandomAccessFile segmentFile = new RandomAccessFile(path, "r");
                // The first 44 bytes of each segment are skipped as a header, so only sample data
                // is concatenated.
                segmentFile.seek(44);
                while ((len = segmentFile.read(b)) != -1) {
                    rawFile.write(b, 0, len);
                }
                segmentFile.close();
                // Each segment is deleted once it has been copied, so after a merge the tmp dir no
                // longer holds these files.
                FileUtils2.deleteFile(path);

            }
            rawFile.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存音频文件
     */
    public void saveAudioFiles() {
        // Without a work item there is no filetime to name the files, so nothing is copied.
        if (workItem == null) {
            return;
        }
        // The destination is the voice data dir plus filetime plus "raw.pcm", so each work gets
        // its own file, while rawPath is a shared scratch name.
        String filename = String.format("%s%sraw.pcm", AppDirs.getVoiceDataDir(), workItem.filetime);
        String tmpfname = rawPath();
        if (FileUtils2.exists(tmpfname)) {
            File tmpfile = new File(tmpfname);
            File file = new File(filename);
            try {
                FileUtils2.copyFile(tmpfile, file);
                workItem.rawPcmFileName = filename;
                // Duration is computed from the copied file's byte length, passed together with 16
                // and 16000.
                workItem.duration = PcmUtils.calcDuration(new File(filename).length(), 16, 16000);
                // The scratch file is deleted only after a successful copy.
                tmpfile.delete();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        // The mix file is copied only when the background-music preference is on and mixPath
        // exists.
        boolean isBackgroundMusic = AppPreferences.getInstance(this).isBackgroundMusic();
        if (isBackgroundMusic) {
            filename = String.format("%s%smix.pcm", AppDirs.getVoiceDataDir(), workItem.filetime);
            tmpfname = mixPath();
            if (FileUtils2.exists(tmpfname)) {
                File tmpfile = new File(tmpfname);
                File file = new File(filename);
                try {
                    FileUtils2.copyFile(tmpfile, file);
                    workItem.mixPcmFileName = filename;
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }


    }

    public String mixPath() {
        return AppDirs.getVoiceDataDir() + "mix.pcm";
    }

    public String rawPath() {
        return AppDirs.getVoiceDataDir() + "raw.pcm";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back-key handling also runs stopRecording, after the default back behaviour.
        stopRecording();
    }

    @Override
    public void onChronometerTick(Chronometer chronometer) {
        // The text includes the prefix set by setFormat and is compared as a whole string with
        // stopTime.
        String ctime = chronometer.getText().toString();
        if (stopTime != null) {
            if (ctime.equals(stopTime)) {
                chronometer.stop();
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back: {
                stopRecording();
                finish();
            }
            break;
            // The play area toggles playback. While playing, it stops and rewinds to segment 0;
            // otherwise it restarts the clock from zero and plays from playIndex.
            case R.id.bot_layout: {
                if (segmentPlayer.isPlaying()) {
                    if (segmentPlayer != null) {
                        segmentPlayer.stop();
                    }
                    if (playAnim != null) {
                        playAnim.stop();
                    }
                    playAnimView.setImageResource(R.drawable.voice2);
                    playButton.setText(R.string.click_play);
                    playIndex = 0;
                } else {
                    // During playback the clock shows the position; onChronometerTick stops it
                    // once the text matches stopTime.
                    chronometer.setBase(SystemClock.elapsedRealtime());
                    chronometer.start();
                    playAnimView.setImageDrawable(playAnim);
                    playAnim.start();
                    playAnimView.setVisibility(View.VISIBLE);
                    playButton.setText(R.string.click_pause);
                    botLayout.setBackgroundResource(R.drawable.tts_play_btn_bg_20);
                    segmentPlayer.play(AppDirs.getTmpDir() + playIndex + ".pcm", pcmCallback);
                }
            }
            break;
            case R.id.no: {
                if (recordAnim != null) {
                    recordAnim.stop();
                }
                new AlertDialog.Builder(this)
                        .setTitle("是否要删除此条录音？")
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        })
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Confirming the delete returns the screen to its fresh state:
                                // segment files are deleted, timers and counters are zeroed, the
                                // state goes back to start, and the controls are disabled.
                                chronometer.setBase(SystemClock.elapsedRealtime());
                                FileUtils2.clearDir(AppDirs.getTmpDir());
                                stopTime = null;
                                pausedElapsed = 0;
                                state = RecordState.start;
                                yesButton.setImageResource(R.drawable.icon_yes);
                                yesButton.setClickable(false);
                                noButton.setImageResource(R.drawable.icon_no);
                                noButton.setClickable(false);
                                botLayout.setClickable(false);
                                segmentCount = 0;
                                botLayout.setBackgroundResource(R.drawable.gray_play_btn_bg);
                                findViewById(R.id.next).setClickable(false);
                                recordButton.setImageResource(R.drawable.record);
                            }
                        })
                        .create().show();
            }
            break;
            case R.id.record_btn: {
                // This break leaves the outer switch, so a missing permission changes no recording
                // state.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {
                    DialogHelper.showInfoDialog(this, String.format(getString(R.string.open_record_permission), getString(R.string.app_name)));
                    break;
                }
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                    DialogHelper.showInfoDialog(this, String.format(getString(R.string.open_export_permission), getString(R.string.app_name)));
                    break;
                }
                switch (state) {
                    case start: {
                        // The first segment uses index segmentCount, which is 0 after creation or
                        // a discard.
                        RxBus.get().post("record", new RecordCommand(1, segmentCount));
                        segmentStartTime = SystemClock.elapsedRealtime();
                        // minutes is the whole number of minutes since the current base, placed
                        // before the clock's own text. For example, a base 90 s old gives 1 and
                        // the format "01:%s".
                        int minutes = (int) ((SystemClock.elapsedRealtime() - chronometer.getBase()) / 1000L / 60L);
                        chronometer.setBase(SystemClock.elapsedRealtime());
                        chronometer.setFormat("0" + String.valueOf(minutes) + ":%s");
                        chronometer.start();
                        state = RecordState.pause;
                        recordButton.setImageDrawable(recordAnim);
                        recordAnim.start();
                        isRecording = true;
                    }
                    break;
                    case resume: {
                        isRecording = true;
                        // Any segment playback is stopped and rewound before recording continues.
                        if (segmentPlayer != null && segmentPlayer.isPlaying()) {
                            if (segmentPlayer != null) {
                                segmentPlayer.stop();
                            }
                            if (playAnim != null) {
                                playAnim.stop();
                            }
                            playAnimView.setImageResource(R.drawable.voice2);
                            playButton.setText(R.string.click_play);
                            playIndex = 0;
                        }
                        if (recordAnim != null) {
                            recordAnim.stop();
                        }
                        // The new segment takes the next index, so its file does not overwrite
                        // earlier ones; the code 2 command carries this new index.
                        segmentCount++;
                        segmentStartTime = SystemClock.elapsedRealtime();
                        state = RecordState.pause;
                        // The base is moved back by pausedElapsed so the clock continues from the
                        // total. For example, after 5 s and 3 s segments the base is 8 s in the
                        // past, and the clock resumes at 8 s.
                        chronometer.setBase(SystemClock.elapsedRealtime() - pausedElapsed);
                        chronometer.start();
                        recordButton.setImageDrawable(recordAnim);
                        recordAnim.start();
                        RxBus.get().post("record", new RecordCommand(2, segmentCount));
                        botLayout.setClickable(false);
                        botLayout.setBackgroundResource(R.drawable.gray_play_btn_bg);
                        yesButton.setImageResource(R.drawable.icon_yes);
                        yesButton.setClickable(false);
                        noButton.setImageResource(R.drawable.icon_no);
                        noButton.setClickable(false);
                    }
                    break;
                    case pause: {
                        if (recordAnim != null) {
                            recordAnim.stop();
                        }
                        // The just-finished segment's length is added; a segment started 3000 ms
                        // ago adds 3000.
                        pausedElapsed += SystemClock.elapsedRealtime() - segmentStartTime;
                        yesButton.setImageResource(R.drawable.icon_yes_select);
                        yesButton.setClickable(true);
                        noButton.setImageResource(R.drawable.icon_no_select);
                        findViewById(R.id.next).setClickable(true);
                        botLayout.setBackgroundResource(R.drawable.tts_play_btn_bg_20);
                        botLayout.setClickable(true);
                        noButton.setClickable(true);
                        state = RecordState.resume;
                        recordButton.setImageResource(R.drawable.record_pause);
                        chronometer.stop();
                        RxBus.get().post("record", new RecordCommand(3, segmentCount));
                        isRecording = false;
                        // The reading is captured after the clock stops, so playback can stop at
                        // the same text.
                        stopTime = chronometer.getText().toString();
                    }
                    break;
                }
            }
            break;
            case R.id.yes: {
                if (recordAnim != null) {
                    recordAnim.stop();
                }
                // The dialog is sized to the device's real resolution and offers three buttons.
                final AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.DialogStyle).create();
                alertDialog.show();
                Window window = alertDialog.getWindow();
                int[] size = DensityUtils.getRealResolution(this);
                WindowManager.LayoutParams params = window.getAttributes();
                params.gravity = Gravity.CENTER;
                params.width = size[0];
                params.height = size[1];
                window.setAttributes(params);
                window.setContentView(R.layout.dialog_record_save_dialog);
                // The third button only closes the dialog.
                window.findViewById(R.id.dialog_three_thirdBtn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });
                // The second button builds a work item, stops recording and asks for a note.
                // Merging, saving, the database insert and opening the work list happen only on
                // confirm; a cancel leaves the segments in the tmp dir.
                window.findViewById(R.id.dialog_three_secondBtn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (recordAnim != null) {
                            recordAnim.stop();
                        }
                        workItem = new TtsData();
                        workItem.time = DateUtils.getCurrentTime();
                        workItem.filetime = DateUtils.getFileTime();
                        workItem.title = "" + StringUtils.formatTime(workItem.time);
                        workItem.desc = "培音-专业配音服务软件";
                        workItem.text = "";
                        // voiceName uses name unless it is empty or the literal "null", otherwise
                        // authName if it is non-empty, otherwise it is left unset.
                        if (StringUtils.isNotEmpty(UserInfo.getInstance(RecordActivity.this).name) && !UserInfo.getInstance(RecordActivity.this).name.equals("null")) {
                            workItem.voiceName = UserInfo.getInstance(RecordActivity.this).name;
                        } else if (StringUtils.isNotEmpty(UserInfo.getInstance(RecordActivity.this).authName)) {
                            workItem.voiceName = UserInfo.getInstance(RecordActivity.this).authName;
                        }
                        workItem.type = 3;

                        stopRecording();
                        DialogHelper.showNoteDialog(RecordActivity.this, workItem, new DialogHelper.ConfirmCallback() {
                            @Override
                            public void onConfirm() {
                                mergeSegments();
                                saveAudioFiles();
                                TtsDatabaseHelper.getInstance(getApplicationContext()).insertRecord(workItem);
                                Intent intent = new Intent(RecordActivity.this, WorkListActivity.class);
                                startActivity(intent);
                                finish();
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                    }
                });
                // The first button merges and saves at once, then opens the TTS settings screen
                // with the item and finishes.
                window.findViewById(R.id.dialog_three_firstBtn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        workItem = new TtsData();
                        workItem.text = "";
                        workItem.type = 3;
                        workItem.time = DateUtils.getCurrentTime();
                        workItem.filetime = DateUtils.getFileTime();
                        workItem.title = "" + StringUtils.formatTime(workItem.time);
                        workItem.desc = "培音-专业配音服务软件";
                        if (StringUtils.isNotEmpty(UserInfo.getInstance(RecordActivity.this).name) && !UserInfo.getInstance(RecordActivity.this).name.equals("null")) {
                            workItem.voiceName = UserInfo.getInstance(RecordActivity.this).name;
                        } else if (StringUtils.isNotEmpty(UserInfo.getInstance(RecordActivity.this).authName)) {
                            workItem.voiceName = UserInfo.getInstance(RecordActivity.this).authName;
                        }
                        mergeSegments();
                        saveAudioFiles();
                        // Duration is computed again from the saved raw file's size, with the same
                        // 16 and 16000 arguments.
                        long len = FileUtils2.getFileSize(workItem.rawPcmFileName);
                        workItem.duration = PcmUtils.calcDuration(len, 16, 16000);

                        stopRecording();
                        TTsSettingsActivity.start(RecordActivity.this, workItem);
                        finish();
                    }
                });
            }
            break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen is kept on for the whole time this activity's window is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_record);
        initViews();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //android 8.0以上通过startForegroundService启动service
            startForegroundService(new Intent(this, RecordService.class));
        } else {
            startService(new Intent(this, RecordService.class));
        }
        // Registering lets the @Subscribe onRecordData method receive "record" events; onDestroy
        // unregisters it.
        RxBus.get().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving the screen deletes any unsaved segment files and stops RecordService.
        FileUtils2.clearDir(AppDirs.getTmpDir());
        stopService(new Intent(this, RecordService.class));
        RxBus.get().unregister(this);
    }

    /**
     * 更新波形
     */
    @Subscribe(thread = EventThread.MAIN_THREAD, tags = {@Tag(value = "record")})
    public void onRecordData(RecordData recordData) {
        // This class also posts RecordCommand on the "record" tag. Only RecordData payloads match
        // this method's parameter type.
        short[] samples = recordData.getSamples();
        //波形太密，每60个采样取一个
        for (int i = 0; i < recordData.getCount(); i = i + 60) {
            // For a count of 1024, indices 0, 60, … 1020 are drawn, which is 18 points.
            waveView.addSample(samples[i]);
        }
    }

}
