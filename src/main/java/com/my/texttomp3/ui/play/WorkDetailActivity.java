/*
 * Shows one text-to-speech work from a list handed over in the start intent, plays its audio and
 * keeps a lyric view, a seek bar and an elapsed-time label in step with playback. Audio goes one
 * of two ways: a local PCM file (mixed or raw) through the AudioPlayer, or a remote MP3 through a
 * MediaPlayer that streams the URL while a download fills a local cache. bindCurrentWork chooses
 * the engine for works.get(position). The start callbacks (onPrepared, onPlaybackStarted) then
 * seed three self-rescheduling handler messages, and the completion callbacks move position
 * according to playType and bind again. The state they share is position, playType and whichever
 * player is non-null.
 */
package com.my.texttomp3.ui.play;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.my.audio.AudioPlayer;
import com.my.audio.PlayState;
import com.my.audio.PlayerListener;
import com.my.audio.config.AudioConfig;
import com.my.texttomp3.MyApplication;
import com.my.texttomp3.R;
import com.my.texttomp3.base.upload.RecommendUploader;
import com.my.texttomp3.base.ui.BaseActivity;
import com.my.texttomp3.base.ui.DialogHelper;
import com.my.texttomp3.base.ui.PermissionDialogHost;
import com.my.texttomp3.base.ui.RoundImageView;
import com.my.texttomp3.bl.remote.EventLogger;
import com.my.texttomp3.bl.remote.RemoteConfig;
import com.my.texttomp3.bl.database.TtsData;
import com.my.texttomp3.bl.database.UserInfo;
import com.my.texttomp3.export.CloudExportManager;
import com.my.texttomp3.bl.settings.AppPreferences;
import com.my.texttomp3.bl.storage.AppDirs;
import com.my.texttomp3.bl.tts.VoicePerson;
import com.my.texttomp3.bl.tts.VoicePersonManage;
import com.my.texttomp3.controller.DownloadController;
import com.my.texttomp3.ui.tts.TTSActivity;
import com.my.utils.DeviceInfo;
import com.my.utils.FileUtils2;
import com.my.utils.PrefsHelper;
import com.my.utils.ToastUtils;
import com.my.utils.log.DebugLog;
import com.my.utils.text.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.wcy.lrcview.LrcView;

/**
 * Listens to MediaPlayer events, the AudioPlayer's PlayerListener callbacks, button clicks and
 * seek bar drags, so every engine and UI event lands on this one instance and reads or changes the
 * same player fields and position.
 */
public class WorkDetailActivity extends BaseActivity implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, View.OnClickListener,
        SeekBar.OnSeekBarChangeListener, PlayerListener {

    /**
     * Filled from the "data" extra written by start(). Every method indexes it with position, so
     * the list must be non-empty and position must stay within 0..size-1.
     */
    private ArrayList<TtsData> works;
    private TextView headText;
    private ImageView playIcon;
    private View preView;
    private ImageView orderIcon;
    /**
     * Created lazily on the first PCM playback and kept for the life of the screen, so it can stay
     * non-null while an MP3 work plays; the tick methods therefore test mediaPlayer first.
     */
    private AudioPlayer audioPlayer;
    /**
     * Built fresh for each MP3 work and released and nulled on completion, error, skip and
     * destroy. A non-null value means the MP3 path is active, and playWithMediaPlayer only sets up
     * a new player while this is null.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Handle of the MP3 cache download in flight; it is cancelled before the shared httpUtils
     * starts another one.
     */
    private HttpHandler downloadHandler;
    private HttpUtils httpUtils;
    private int position;
    // 0 single, 1 once, 2 order, 3 random
    private int playType = 2;
    private InterstitialAd interstitialAd;
    private SeekBar durBar;
    private TextView playedDur;
    private TextView totalDur;
    private TextView bgMusicText;
    private TextView anchorName;
    private RoundImageView anchorIcon;
    /**
     * Row 0 holds the male icons and row 1 the female icons. The index from getVoicePersonIcon
     * must be below 3 for a male voice and below 6 for a female one.
     */
    private int[][] iconRes = { { R.drawable.icon_man_1, R.drawable.icon_man_2, R.drawable.icon_man_3 },
            { R.drawable.icon_woman_1, R.drawable.icon_woman_2, R.drawable.icon_woman_3, R.drawable.icon_woman_4,
                    R.drawable.icon_woman_5, R.drawable.icon_woman_6 } };
    private LrcView lrcView;
    /**
     * Message codes for DetailHandler. The first three reschedule themselves while playback runs;
     * MSG_LOAD_LRC is posted once, after a lyric download.
     */
    private static final int MSG_LRC = 0;
    private static final int MSG_PLAY_DURATION = 1;
    private static final int MSG_TEXT_DURATION = 2;
    private static final int MSG_LOAD_LRC = 3;
    private DetailHandler handler;
    private Button editButton;

    /**
     * Holds the activity only weakly, so delayed messages still queued do not keep a closed screen
     * reachable. Each message code maps to one activity method.
     */
    private static class DetailHandler extends Handler {

        private WeakReference<WorkDetailActivity> activityRef;

        public DetailHandler(WorkDetailActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            WorkDetailActivity activity = activityRef.get();
            // Once the activity has been collected, the message is dropped and its loop ends here.
            if (activity == null) {
                return;
            }

            switch (msg.what) {
                case MSG_LRC: {
                    activity.syncLrc();
                    break;
                }
                case MSG_PLAY_DURATION: {
                    activity.updateSeekBar();
                    break;
                }

                case MSG_TEXT_DURATION: {
                    activity.updateTimeText();
                    break;
                }
                case MSG_LOAD_LRC: {
                    // The lyrics are loaded before syncing, so freshly downloaded lines jump
                    // straight to the current play time and the 100 ms lyric loop starts again.
                    activity.loadLrc();
                    activity.syncLrc();
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Splits whole seconds into hours, minutes and seconds, pads each part to two digits and fills
     * the du_format string. Example: 3725 gives seconds 5, totalMinutes 62, hours 1 and minutes 2,
     * so "01", "02" and "05" are passed. Hours of 100 or more print with three digits.
     */
    private String formatSeconds(int totalSeconds) {
        int seconds = totalSeconds % 60;
        int totalMinutes = totalSeconds / 60;
        int hours = totalMinutes / 60;
        int minutes = totalMinutes - hours * 60;
        String ss = seconds < 10 ? "0" + seconds : seconds + "";
        String mm = minutes < 10 ? "0" + minutes : minutes + "";
        String hh = hours < 10 ? "0" + hours : hours + "";
        return String.format(MyApplication.getInstance().getString(R.string.du_format), hh, mm, ss);
    }

    /**
     * Sends the whole list plus the selected index, so next, previous and random can move through
     * it. Each TtsData must be serializable for the extra, and onCreate reads it back under the
     * same keys.
     */
    public static final void start(ArrayList<TtsData> works, int pos, Context context) {
        Intent detailIntent = new Intent(context, WorkDetailActivity.class);
        detailIntent.putExtra("data", works);
        detailIntent.putExtra("pos", pos);
        context.startActivity(detailIntent);
    }

    /**
     * Truncates milliseconds to whole seconds. Anything under 1000 ms, zero or negative returns
     * the fixed "00:00:00" text without going through du_format; for example, 59999 becomes 59 and
     * is passed to formatSeconds.
     */
    private String formatMillis(int milli) {
        int seconds = milli / 1000;
        if (seconds <= 0) {
            return "00:00:00";
        }
        return formatSeconds(seconds);
    }

    /**
     * Runs only when the remote config flag checked in onCreate is set. The interstitial is shown
     * as soon as it finishes loading, over whatever playback is running.
     */
    private void initAds() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        interstitialAd.setImmersiveMode(false);
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdLoaded() {
                if (interstitialAd != null && interstitialAd.isLoaded()) {
                    interstitialAd.show();
                }
            }
        });
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
            playIcon.setImageResource(R.drawable.btn_play_black);
            if (playType != 1) {
                moveToNext();
                if (audioPlayer != null) {
                    // The next work may be a PCM work, so any AudioPlayer session is stopped
                    // before binding.
                    audioPlayer.stop();
                }
                // playWithAudioPlayer reads its start position from the seek bar, so the bar is
                // reset to begin the next work at its start.
                durBar.setProgress(0);
                bindCurrentWork();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works without an ossLrcUrl get no lyrics. The file is saved as the lyric directory followed
     * by "<id>lrc.lrc", with no separator added, which is the same path loadLrc falls back to.
     */
    private void downloadLrc(final TtsData data) {
        if (StringUtils.isEmpty(data.ossLrcUrl)) {
            return;
        }
        final String path = String.format("%s%slrc.lrc", AppDirs.getLrcDir(), data.id);
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.download(data.ossLrcUrl, path, new RequestCallBack<File>() {
            @Override
            public void onSuccess(ResponseInfo<File> responseInfo) {
                try {
                    FileInputStream is = new FileInputStream(path);
                    String lrcContent = readLrcStream(is);
                    // The timestamps are stripped, so data.text receives the plain lyric text and
                    // its length.
                    data.text = lrcContent;
                    data.textLength = lrcContent.length();
                    data.lrcFileName = path;
                    // MSG_LOAD_LRC makes the handler load this file into the lyric view and resync
                    // it 300 ms later on the main thread.
                    handler.sendEmptyMessageDelayed(MSG_LOAD_LRC, 300);
                    // Cached under "cache_lrc_key_" plus the id, so playWithMediaPlayer can skip
                    // the download the next time this work opens.
                    PrefsHelper.getInstance(WorkDetailActivity.this).putString("cache_lrc_key_" + data.id,
                            lrcContent);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {

            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work_detail);
        TextView titleView = (TextView) findViewById(R.id.title);
        titleView.setText(R.string.work_detail_title);
        findViewById(R.id.next).setVisibility(View.GONE);
        Intent startIntent = getIntent();
        if (startIntent == null) {
            finish();
        }
        // Unchecked cast of the list written by start().
        works = (ArrayList<TtsData>) startIntent.getSerializableExtra("data");
        position = startIntent.getIntExtra("pos", 0);
        findViewById(R.id.back).setOnClickListener(this);
        headText = (TextView) findViewById(R.id.head_tv);
        orderIcon = (ImageView) findViewById(R.id.play_order);
        preView = findViewById(R.id.play_pre);
        playIcon = (ImageView) findViewById(R.id.play_btn);
        editButton = (Button) findViewById(R.id.work_edit);
        editButton.setOnClickListener(this);
        findViewById(R.id.work_share).setOnClickListener(this);
        findViewById(R.id.play_next).setOnClickListener(this);
        orderIcon.setOnClickListener(this);
        preView.setOnClickListener(this);
        findViewById(R.id.download).setOnClickListener(this);
        playIcon.setOnClickListener(this);
        playedDur = (TextView) findViewById(R.id.played_dur);
        totalDur = (TextView) findViewById(R.id.total_dur);
        durBar = (SeekBar) findViewById(R.id.dur_bar);
        durBar.setOnSeekBarChangeListener(this);
        lrcView = (LrcView) findViewById(R.id.lrc_view);
        // Lyric tap-to-play: time is the offset in milliseconds of the tapped line. A PCM work
        // restarts the AudioPlayer at that offset; an MP3 work seeks the live MediaPlayer.
        lrcView.setOnPlayClickListener(new LrcView.OnPlayClickListener() {
            @Override
            public boolean onPlayClick(long time) {
                if (audioPlayer != null && StringUtils.isNotEmpty(works.get(position).rawPcmFileName)) {
                    audioPlayer.stop();
                    // 播放
                    TtsData data = works.get(position);
                    int pos = (int) time;
                    String target = null;
                    // The mixed file is used when its name is set and the file exists; the raw
                    // file is used only when no mix name is set.
                    if (StringUtils.isNotEmpty(data.mixPcmFileName)) {
                        File file = new File(data.mixPcmFileName);
                        if (file.exists()) {
                            target = data.mixPcmFileName;
                        }
                    } else {
                        target = data.rawPcmFileName;
                    }
                    try {
                        // Uses the same format values as every other AudioConfig in this class.
                        AudioConfig config = new AudioConfig(target, 16000, 1, 16);
                        config.setStartPosition(pos);
                        audioPlayer.play(config);
                        // At offset 0 the lyric file is loaded again.
                        if (pos == 0) {
                            loadLrc();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (mediaPlayer != null) {
                    mediaPlayer.seekTo((int) time);
                }
                // Returns true in every case, including when neither player exists.
                return true;
            }
        });
        bgMusicText = (TextView) findViewById(R.id.bg_music_tv);
        anchorName = (TextView) findViewById(R.id.anchor_name);
        anchorIcon = (RoundImageView) findViewById(R.id.anchor_icon);

        handler = new DetailHandler(this);

        // Needs a non-empty list and a valid "pos" extra.
        final TtsData data = works.get(position);
        // A known voice gets a bundled icon chosen by gender; an unknown voice gets the user's
        // photo fetched by loadAnchorIcon.
        VoicePerson curVoice = VoicePersonManage.instance(this).getVoicePersonByName(data.voiceName);
        if (curVoice != null) {
            int idx = VoicePersonManage.instance(this).getVoicePersonIcon(curVoice);
            if (curVoice.isMale()) {
                anchorIcon.setImageResource(iconRes[0][idx]);
            } else {
                anchorIcon.setImageResource(iconRes[1][idx]);
            }
        } else {
            loadAnchorIcon();
        }
        // The edit button only works when the work has text to hand to the editor.
        if (StringUtils.isEmpty(data.text)) {
            editButton.setClickable(false);
            editButton.setBackgroundResource(R.drawable.gray_btn_bg);
        } else {
            editButton.setBackgroundResource(R.drawable.blue_btn_bg);
            editButton.setClickable(true);
        }
        // The title is preferred, then the file name, then the raw text. The play methods may
        // later overwrite it with mp3worksName.
        if (StringUtils.isEmpty(data.title)) {
            if (StringUtils.isEmpty(data.mp3worksName)) {
                headText.setText(data.text);
            } else {
                headText.setText(data.mp3worksName);
            }
        } else {
            headText.setText(data.title);
        }
        anchorName.setText(data.voiceName);
        // When no background music name is set, the label keeps its layout text.
        if (data.bgMusicName != null) {
            bgMusicText.setText(data.bgMusicName);
        }
        playType = AppPreferences.getInstance(this).getPlayType();

        // Mode 1 has no case here, so the order icon keeps its layout image until switchPlayType
        // sets the "once" image.
        switch (playType) {
            case 0: {
                orderIcon.setImageResource(R.drawable.single);
                break;
            }
            case 2: {
                orderIcon.setImageResource(R.drawable.order);
                break;
            }
            case 3: {
                orderIcon.setImageResource(R.drawable.random);
                break;
            }
            default:
                break;
        }
        setupLrcClick();
        // Ads load only when bit value 2 is set in the remote flag.
        if ((RemoteConfig.getInstance(this).getStoreVerifyAd() & 2) == 2) {
            initAds();
        } else {
            DebugLog.info("CrashHandler", "PlayActivity ad close");
        }
        bindCurrentWork();
    }

    /**
     * Blocks on the network, so it runs only from loadAnchorIcon's background task. Returns null
     * for a malformed URL, on an I/O failure, or when the stream can't be decoded.
     */
    public Bitmap downloadBitmap(String url) {
        URL myFileUrl = null;
        Bitmap bitmap = null;
        try {
            myFileUrl = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream inputStream = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Main entry for playing: it refreshes the anchor icon and edit button for the current
     * position, then starts the engine that fits the work. It is called on open, on play taps, on
     * next and previous, and after each completion.
     */
    private void bindCurrentWork() {
        TtsData data = works.get(position);
        VoicePerson curVoice = VoicePersonManage.instance(this).getVoicePersonByName(data.voiceName);
        if (curVoice != null) {
            int idx = VoicePersonManage.instance(this).getVoicePersonIcon(curVoice);
            if (curVoice.isMale()) {
                anchorIcon.setImageResource(iconRes[0][idx]);
            } else {
                anchorIcon.setImageResource(iconRes[1][idx]);
            }
        } else {
            loadAnchorIcon();
        }
        if (data.text == null || StringUtils.isEmpty(data.text)) {
            editButton.setClickable(false);
            editButton.setBackgroundResource(R.drawable.gray_btn_bg);
        } else {
            editButton.setBackgroundResource(R.drawable.blue_btn_bg);
            editButton.setClickable(true);
        }
        // A non-empty rawPcmFileName takes priority over ossMp3Url. If both are empty, nothing plays.
        boolean playAudio = StringUtils.isNotEmpty(data.rawPcmFileName);
        if (playAudio) {
            playWithAudioPlayer();
        } else {
            boolean playMp3Audio = StringUtils.isNotEmpty(data.ossMp3Url);
            if (playMp3Audio) {
                playWithMediaPlayer();
            }
        }
    }

    /**
     * Acts as a toggle. With no player it builds one, sets its source and prepares it. With a
     * player that is playing, it stops, releases and nulls it. In either of the other cases it
     * only shows the play icon.
     */
    private void playWithMediaPlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            TtsData data = works.get(position);
            String fileName = data.mp3worksName;
            headText.setText(fileName);
            String mp3Url = data.ossMp3Url;
            // AppDirs maps the MP3 URL to its local cache path.
            final File fileOnSDcard = new File(AppDirs.getLocalPath(mp3Url));
            try {
                // Provisional maximum taken from the stored duration; onPrepared replaces it with
                // the player's real duration in milliseconds.
                durBar.setMax((int) data.duration);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                mediaPlayer.reset();
                mediaPlayer.setOnCompletionListener(this);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setOnErrorListener(this);
                mediaPlayer.setOnPreparedListener(this);
                // A cached copy is used only when it exists and is non-empty. Otherwise the URL is
                // streamed while a download fills the cache for next time; it goes to a ".tmp" file
                // that becomes the cached copy only once whole, so a cancelled one is never played.
                if (fileOnSDcard.exists() && fileOnSDcard.length() > 0) {
                    mediaPlayer.setDataSource(fileOnSDcard.getAbsolutePath());
                } else {
                    mediaPlayer.setDataSource(mp3Url);
                    // One HttpUtils is kept for the screen, and an earlier cache download is
                    // cancelled before a new one starts.
                    if (httpUtils == null) {
                        httpUtils = new HttpUtils();
                    } else {
                        if (downloadHandler != null) {
                            downloadHandler.cancel();
                        }
                    }
                    downloadHandler = httpUtils.download(mp3Url, fileOnSDcard.getAbsolutePath() + ".tmp", null,
                            true, true, new RequestCallBack<File>() {
                                @Override
                                public void onSuccess(ResponseInfo<File> responseInfo) {
                                    new File(fileOnSDcard.getAbsolutePath() + ".tmp").renameTo(fileOnSDcard);
                                }

                                @Override
                                public void onFailure(HttpException error, String msg) {

                                }
                            });
                }
                // Preparing is asynchronous; playback starts in onPrepared, or onError runs.
                mediaPlayer.prepareAsync();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Lyric source order: existing text, then the cached text in prefs, then a download.
            // loadLrc always reads the lyric file, so data.text only decides whether a download is
            // needed.
            String lrcContent = PrefsHelper.getInstance(this).getString("cache_lrc_key_" + data.id);
            if (StringUtils.isNotEmpty(data.text)) {
                loadLrc();
            } else {
                if (StringUtils.isNotEmpty(lrcContent)) {
                    data.text = lrcContent;
                    data.textLength = lrcContent.length();
                    loadLrc();
                } else {
                    // 下载lrc文件
                    downloadLrc(data);
                }
            }
        } else {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            playIcon.setImageResource(R.drawable.btn_play_black);
        }
    }

    /**
     * Starts or resumes a PCM work from the seek bar's progress. A pause leaves the bar at its
     * last position, so a second play tap resumes there; completion and skip reset it to 0.
     */
    private void playWithAudioPlayer() {
        if (audioPlayer == null) {
            audioPlayer = new AudioPlayer();
            audioPlayer.setPlayerListener(this);
        }
        TtsData data = works.get(position);
        if (StringUtils.isNotEmpty(data.mp3worksName)) {
            headText.setText(data.mp3worksName);
        }
        String filePath = null;
        // Unlike the lyric tap and seek handlers, this checks that the mixed file exists and falls
        // back to the raw file when it doesn't.
        if (StringUtils.isNotEmpty(data.mixPcmFileName) && FileUtils2.exists(data.mixPcmFileName)) {
            // 播放音频
            File wavFile = new File(data.mixPcmFileName);
            if (wavFile.exists()) {
                filePath = data.mixPcmFileName;
            }
        } else {
            filePath = data.rawPcmFileName;
        }
        try {
            AudioConfig config = new AudioConfig(filePath, 16000, 1, 16);
            int pos = durBar.getProgress();
            config.setStartPosition(pos);
            audioPlayer.play(config);
            // Only a start from the beginning reloads the lyric file.
            if (pos == 0) {
                loadLrc();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        if (lrcView != null) {
            lrcView.updateTime(mediaPlayer.getCurrentPosition());
            handler.sendEmptyMessageDelayed(MSG_LRC, 100);
        }
        Message playMessage = handler.obtainMessage(MSG_PLAY_DURATION);
        handler.sendMessageDelayed(playMessage, 200);
        Message textMessage = handler.obtainMessage(MSG_TEXT_DURATION);
        handler.sendMessageDelayed(textMessage, 500);
        durBar.setMax(mediaPlayer.getDuration());
        totalDur.setText(formatMillis(mediaPlayer.getDuration()));
        playIcon.setImageResource(R.drawable.btn_pause_black);
    }

    /**
     * Runs every 100 ms. For the MediaPlayer the loop ends as soon as it isn't playing, and
     * onPrepared seeds it again. For the AudioPlayer there is no playing check, so it runs until
     * the position passes the duration or the queue is cleared on pause, completion or destroy.
     */
    private void syncLrc() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                lrcView.updateTime(mediaPlayer.getCurrentPosition());
                if (mediaPlayer.getCurrentPosition() <= mediaPlayer.getDuration()) {
                    handler.sendEmptyMessageDelayed(MSG_LRC, 100);
                }
            }
        } else if (audioPlayer != null) {
            lrcView.updateTime(audioPlayer.getPosition());
            if (audioPlayer.getPosition() <= audioPlayer.getDuration()) {
                handler.sendEmptyMessageDelayed(MSG_LRC, 100);
            }
        }
    }

    /**
     * Same two-engine pattern on a 200 ms cycle, moving the seek bar to the current position in
     * milliseconds.
     */
    private void updateSeekBar() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                durBar.setProgress(mediaPlayer.getCurrentPosition());
                Message playMessage = handler.obtainMessage(MSG_PLAY_DURATION);
                handler.sendMessageDelayed(playMessage, 200);
            }
        } else if (audioPlayer != null) {
            durBar.setProgress(audioPlayer.getPosition());
            Message playMessage = handler.obtainMessage(MSG_PLAY_DURATION);
            handler.sendMessageDelayed(playMessage, 200);
        }
    }

    /**
     * Runs on a 500 ms cycle. The AudioPlayer branch runs only when no MediaPlayer exists, because
     * the AudioPlayer stays non-null after a PCM work.
     */
    private void updateTimeText() {
        if (mediaPlayer == null && audioPlayer != null) {
            // Milliseconds are cut to whole seconds before formatting, so 61500 shows as one
            // minute one second.
            playedDur.setText(formatSeconds(audioPlayer.getPosition() / 1000));
            Message textMessage = handler.obtainMessage(MSG_TEXT_DURATION);
            handler.sendMessageDelayed(textMessage, 500);
        } else if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                playedDur.setText(formatSeconds(mediaPlayer.getCurrentPosition() / 1000));
                Message textMessage = handler.obtainMessage(MSG_TEXT_DURATION);
                handler.sendMessageDelayed(textMessage, 500);
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // 更新进度
        if (audioPlayer != null && StringUtils.isNotEmpty(works.get(position).rawPcmFileName)) {
            audioPlayer.pause();
            TtsData data = works.get(position);
            int seekPosition = durBar.getProgress();
            String filePath = null;
            if (StringUtils.isNotEmpty(data.mixPcmFileName)) {
                // 播放音频
                File targetFile = new File(data.mixPcmFileName);
                if (targetFile.exists()) {
                    filePath = data.mixPcmFileName;
                }
            } else {
                filePath = data.rawPcmFileName;
            }
            try {
                AudioConfig config = new AudioConfig(filePath, 16000, 1, 16);
                config.setStartPosition(seekPosition);
                audioPlayer.play(config);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (mediaPlayer != null) {
            int progress = durBar.getProgress();
            mediaPlayer.seekTo(progress);
        }
    }

    /**
     * Sends taps on the lyric view to onClick.
     */
    private void setupLrcClick() {
        lrcView.setOnClickListener(this);
    }

    /**
     * A lyric file path stored on the work wins; otherwise the default path that downloadLrc
     * writes is used. Load failures are only printed.
     */
    private void loadLrc() {
        if (lrcView != null) {
            TtsData data = works.get(position);
            try {
                if (StringUtils.isEmpty(data.lrcFileName)) {
                    String lrcPath = String.format("%s%slrc.lrc", AppDirs.getLrcDir(), data.id);
                    lrcView.loadLrc(new File(lrcPath));
                } else {
                    lrcView.loadLrc(new File(data.lrcFileName));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Cycles 0 to 1 to 2 to 3 and back to 0, updates the icon, shows a toast and saves the mode,
     * so the next opening of this screen starts in it.
     */
    private void switchPlayType() {
        if (playType < 3) {
            ++playType;
        } else {
            playType = 0;
        }
        switch (playType) {
            case 0: {
                orderIcon.setImageResource(R.drawable.single);
                ToastUtils.show(this, R.string.single_play);
                break;
            }
            case 1: {
                orderIcon.setImageResource(R.drawable.once);
                ToastUtils.show(this, R.string.once_play);
                break;
            }
            case 2: {
                orderIcon.setImageResource(R.drawable.order);
                ToastUtils.show(this, R.string.order_play);
                break;
            }
            case 3: {
                orderIcon.setImageResource(R.drawable.random);
                ToastUtils.show(this, R.string.random_play);
                break;
            }
            default:
                break;
        }
        AppPreferences.getInstance(this).setPlayType(playType);
    }

    /**
     * Mode 2 wraps from the last item to the first; for example, size 5 and position 4 gives 0.
     * Mode 3 picks any index uniformly, possibly the current one. Modes 0 and 1 leave position
     * unchanged.
     */
    private void moveToNext() {
        switch (playType) {
            case 2: {
                if (position < works.size() - 1) {
                    ++position;
                } else {
                    position = 0;
                }
                break;
            }
            case 1: {
                break;
            }
            case 3: {
                int size = works.size();
                Random random = new Random();
                // nextInt needs a positive size, so the list must not be empty.
                position = random.nextInt(size);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Mirror of moveToNext: mode 2 wraps from the first item to the last, for example position 0
     * with size 5 gives 4.
     */
    private void moveToPrevious() {
        switch (playType) {
            case 2: {
                if (position > 0) {
                    --position;
                } else {
                    position = works.size() - 1;
                }
                break;
            }
            case 1: {
                break;
            }
            case 3: {
                int size = works.size();
                Random random = new Random();
                position = random.nextInt(size);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
            if (isNetworkConnected()) {
                Toast.makeText(this, R.string.play_error, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, R.string.network_error, Toast.LENGTH_LONG).show();
            }
            playIcon.setImageResource(R.drawable.btn_play_black);
            durBar.setProgress(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Matches tags of the form [mm:ss.xx], replaces them with a space and appends the result with
     * no line break. A line without such a tag adds nothing; "[00:12.34]Hello" appends " Hello".
     */
    public void appendLrcLine(String line, StringBuilder sb) {
        String regex = "\\[(\\d{2}:\\d{2}\\.\\d{2})\\]";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(line);
        while (m.find()) {
            line = m.replaceAll(" ");
            sb.append(line);
        }
    }

    /**
     * Reads with the platform default charset and joins the cleaned lines into one string, so the
     * lyric text has no line breaks between lines.
     */
    public String readLrcStream(InputStream inputStream) throws IOException {
        InputStreamReader reader = new InputStreamReader(inputStream);
        BufferedReader bufferedReader = new BufferedReader(reader);
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = bufferedReader.readLine()) != null) {
            appendLrcLine(line, sb);
        }
        return sb.toString();
    }

    /**
     * True when any network reported by ConnectivityManager is in the CONNECTED state.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo[] networkInfo = cm.getAllNetworkInfo();
            if (networkInfo != null) {
                for (int index = 0; index < networkInfo.length; index++) {
                    if (networkInfo[index].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.play_btn: {
                // 播放
                if (audioPlayer != null) {
                    PlayState state = audioPlayer.getState();
                    if (state == PlayState.PLAYING) {
                        audioPlayer.pause();
                        handler.removeCallbacksAndMessages(null);
                    } else {
                        bindCurrentWork();
                    }
                } else {
                    bindCurrentWork();
                }
                break;
            }
            case R.id.play_order: {
                switchPlayType();
                break;
            }
            case R.id.play_pre: {
                // 上一个
                moveToPrevious();
                int curPos = position;
                int oldPlayMode = playType;
                playType = 1;
                if (audioPlayer != null) {
                    audioPlayer.pause();
                    audioPlayer.stop();
                }
                durBar.setProgress(0);
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                position = curPos;
                bindCurrentWork();
                playType = oldPlayMode;
                break;
            }
            case R.id.play_next: {
                // Same advance as the completion path, but the MediaPlayer is also stopped and
                // released so playWithMediaPlayer builds a fresh one.
                moveToNext();
                if (audioPlayer != null) {
                    audioPlayer.stop();
                }
                durBar.setProgress(0);
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                bindCurrentWork();
                break;
            }
            case R.id.download: {
                if (works.size() > 0) {
                    new DownloadController(this, works.get(position)).start();
                }
                break;
            }
            case R.id.back: {
                finish();
                break;
            }
            case R.id.work_edit: {
                // Hands the trimmed text to the TTS editor, either through the clipboard or
                // through the "tts_text" and "tts_position" prefs, with the text length saved as a
                // string, and then closes this screen. The button is only clickable when the text
                // is non-empty.
                Intent intent = new Intent(this, TTSActivity.class);
                String content = works.get(position).text.trim();
                if (AppPreferences.getInstance(this).isClipboardEnable()) {
                    ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    cm.setText(content);
                } else {
                    PrefsHelper.getInstance(this).putString("tts_text", content);
                    PrefsHelper.getInstance(this).putString("tts_position", String.valueOf(content.length()));
                }
                startActivity(intent);
                finish();
                break;
            }
            case R.id.work_share: {
                // Exports the current work. Failure and success both show a dialog titled with the
                // share string and the returned message, and confirming it closes the screen;
                // onFinish closes it directly.
                CloudExportManager.getInstance(this).exportRecord(
                        works.get(position), WorkDetailActivity.this,
                        new RecommendUploader.RecommendUploadListener() {

                            @Override
                            public void onFailure(final String msg) {
                                DialogHelper.showMessageWithTitleDialog(WorkDetailActivity.this,
                                        new PermissionDialogHost.ConfirmCallback() {

                                            @Override
                                            public void onCancel() {

                                            }

                                            @Override
                                            public void onConfirm() {
                                                finish();
                                            }
                                        }, getString(R.string.share), msg);
                            }

                            @Override
                            public void onFinish() {
                                finish();
                            }

                            @Override
                            public void onSuccess(final String msg) {
                                DialogHelper.showMessageWithTitleDialog(WorkDetailActivity.this,
                                        new PermissionDialogHost.ConfirmCallback() {

                                            @Override
                                            public void onCancel() {

                                            }

                                            @Override
                                            public void onConfirm() {
                                                finish();
                                            }
                                        }, getString(R.string.share), msg);
                            }
                        });
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Both players are stopped and every queued message is cleared. The weak reference only
        // covers a collected activity, so without this a pending tick could still touch a released
        // player.
        super.onDestroy();
        if (audioPlayer != null) {
            audioPlayer.stop();
        }

        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Used when the voice is unknown. The user's photo is fetched on a background task and handed
     * back through a Handler made on the calling thread, which sets the icon or falls back to the
     * default avatar.
     */
    public void loadAnchorIcon() {
        Handler avatarHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        anchorIcon.setImageBitmap((Bitmap) msg.obj);
                        break;
                    case 1: // 读取失败
                        anchorIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(),
                                R.drawable.avatar_default));
                        break;
                }
            }
        };

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // A missing or malformed photo URL makes downloadBitmap return null, which leads
                // to the default avatar.
                UserInfo userInfo = UserInfo.getInstance(WorkDetailActivity.this);
                String url = userInfo.photo;
                Bitmap bitmap = downloadBitmap(url);
                if (bitmap != null) {
                    Message msg = new Message();
                    msg.what = 0;
                    msg.obj = bitmap;
                    avatarHandler.sendMessage(msg);
                } else {
                    avatarHandler.sendEmptyMessage(1);
                }
                return null;
            }
        };
        task.execute();
    }

    @Override
    public void onPlaybackPaused() {

    }

    @Override
    public void onPlaybackStarted() {
        EventLogger.logSelectContent(this, "detailPlay", DeviceInfo.getDeviceInfo());
        if (lrcView != null) {
            lrcView.updateTime(audioPlayer.getPosition());
            handler.sendEmptyMessageDelayed(MSG_LRC, 100);
        }
        Message playMessage = handler.obtainMessage(MSG_PLAY_DURATION);
        handler.sendMessageDelayed(playMessage, 200);
        Message textMessage = handler.obtainMessage(MSG_TEXT_DURATION);
        handler.sendMessageDelayed(textMessage, 500);
        durBar.setMax(audioPlayer.getDuration());
        totalDur.setText(formatMillis(audioPlayer.getDuration()));
        playIcon.setImageResource(R.drawable.btn_pause_black);
    }

    @Override
    public void onError(int errCode, int extra) {
        playIcon.setImageResource(R.drawable.btn_play_black);
    }

    @Override
    public void onPlaybackStopped() {
        playIcon.setImageResource(R.drawable.btn_play_black);
    }

    @Override
    public void onPlaybackCompleted() {
        playIcon.setImageResource(R.drawable.btn_play_black);
        handler.removeCallbacksAndMessages(null);
        lrcView.updateTime(audioPlayer.getDuration());
        if (playType != 1) {
            moveToNext();
            if (audioPlayer != null) {
                audioPlayer.stop();
            }
            durBar.setProgress(0);
            bindCurrentWork();
        }
    }
}
