/*
 * Provides the screen where the user types or pastes text, picks a voice, a speed and background
 * music, previews the speech, and hands the synthesized result to a settings screen. Two modes
 * share one synthesizer singleton. In preview mode (stoppedByUser false), the first buffer
 * progress dismisses the progress dialog and starts playback. In save mode (stoppedByUser true),
 * the dialog stays up, and a successful end saves the PCM and opens settings. Player and
 * synthesizer callbacks start and stop audio through uiHandler messages, with music running three
 * seconds ahead of and after speech. Text edits and voice changes reset the buffer progress and
 * clear the PCM, and texts over the free limit pass a coin check first.
 */
package com.my.texttomp3.ui.tts;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.my.texttomp3.MyApplication;
import com.my.texttomp3.R;
import com.my.texttomp3.base.audio.AudioPlayer;
import com.my.texttomp3.base.audio.PcmPlayer;
import com.my.texttomp3.base.ui.BaseActivity;
import com.my.texttomp3.base.ui.DialogHelper;
import com.my.texttomp3.base.ui.PermissionDialogHost;
import com.my.texttomp3.bl.charge.ChargeRepository;
import com.my.texttomp3.bl.database.LocalUserInfoManager;
import com.my.texttomp3.bl.database.TtsData;
import com.my.texttomp3.bl.database.TtsDatabaseHelper;
import com.my.texttomp3.bl.database.UserInfo;
import com.my.texttomp3.bl.download.DownloadManager;
import com.my.texttomp3.bl.download.DownloadTask;
import com.my.texttomp3.bl.remote.EventLogger;
import com.my.texttomp3.bl.remote.RemoteConfig;
import com.my.texttomp3.bl.settings.AppPreferences;
import com.my.texttomp3.bl.storage.AppDirs;
import com.my.texttomp3.bl.tts.BaseSynthesizer;
import com.my.texttomp3.bl.tts.SynthesizerManage;
import com.my.texttomp3.bl.tts.VoicePerson;
import com.my.texttomp3.bl.tts.VoicePersonManage;
import com.my.texttomp3.controller.ConfirmDialog;
import com.my.texttomp3.ui.bgmusic.SelectMusicActivity;
import com.my.texttomp3.ui.usercenter.ChargeActivity;
import com.my.texttomp3.ui.usercenter.LoginActivity;
import com.my.texttomp3.ui.usercenter.PreLoginActivity;
import com.my.utils.AppUtils;
import com.my.utils.DateUtils;
import com.my.utils.DensityUtils;
import com.my.utils.DeviceInfo;
import com.my.utils.PrefsHelper;
import com.my.utils.ScreenUtils;
import com.my.utils.FileUtils2;
import com.my.utils.log.DebugLog;
import com.my.utils.text.StringUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class TTSActivity extends BaseActivity implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener, PcmPlayer.PlayListener, BaseSynthesizer.SynthesizerManageListener, VoiceListAdapter.OnItemSelectListener {

    private static final String TAG = TTSActivity.class.getSimpleName();

    /**
     * Defaults to false. Leaving by any path other than the two back-button branches that set it
     * therefore keeps the generated files on disk.
     */
    private boolean shouldDeleteTtsFiles;
    private EditText inputEditText;
    private VoicePersonManage voicePersonManage;
    private PermissionDialogHost helpDialog;

    private AppPreferences ttsSettings;



    /**
     * Voices for the quick-pick list, copied from the manager's list. The adapter and
     * onItemSelected index into it, and its last entry opens the full chooser instead of selecting
     * a voice.
     */
    ArrayList<VoicePerson> voicePersons;
    VoiceListAdapter anchorAdapter;

    /**
     * Adapter index of the selected voice. It starts at the value resetAnchorPosition returns, and
     * onItemSelected ignores taps on it.
     */
    private int currentPosition;

    private ImageView playButtonIcon;

    private TextView textSizeText;
    private ImageView anchorIcon;

    /**
     * Built lazily by showSynthesizingDialog and then reused. Result code 1008 sets it to null so
     * the next call builds a new one. Callbacks check it for null because they can arrive before
     * it exists.
     */
    private PermissionDialogHost progressDialog;
    /**
     * Plays the speech PCM and reports back through the PlayListener callbacks below, since
     * initData passes this activity as its listener.
     */
    private PcmPlayer audioPlayer;
    /**
     * Plays the background music track at the 0.3 volume set in initData, beneath the speech.
     */
    private AudioPlayer soundPlayer;

    private long synthesizeStartTime = 0;

    private long lastActionTime = 0;

    /**
     * While true, showSynthesizingDialog shows an indeterminate waiting state. The first save-mode
     * progress report switches the dialog to a bar and clears the flag. Pause and synthesis end
     * set it back to true.
     */
    private boolean firstProgressPending = true;

    /**
     * One request object reused across runs. It is created in initData, where charge availability
     * is fetched once if it is not free. Its text, length and voice name are refreshed from the
     * editor before each start.
     */
    private TtsData ttsRequest = null;
    private LinearLayout ttsPanel;
    private LinearLayout delayPanel;
    private TextView speedText;

    /**
     * Whichever of the dialog's callbacks fires, the synthesizer run is cancelled, so closing the
     * progress dialog also ends the save-mode synthesis behind it.
     */
    PermissionDialogHost.ConfirmCallback progressDialogListener = new PermissionDialogHost.ConfirmCallback() {

        @Override
        public void onConfirm() {
            SynthesizerManage.instance(TTSActivity.this).cancel();
        }

        @Override
        public void onCancel() {
            SynthesizerManage.instance(TTSActivity.this).cancel();
        }
    };

    /**
     * Clears isSynthesizing on the calling thread at once. Then, on the UI thread, it offers the
     * next-step dialog only in preview mode, only when complete is true and only when
     * mTotalBufferProgress is 100. onDestroy and voice switching pass false, so no dialog appears
     * from them.
     */
    private void notifyBufferReady(final boolean complete) {
        isSynthesizing = false;
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                if(!stoppedByUser) {
                    if(complete && 100 == SynthesizerManage.instance(TTSActivity.this).mTotalBufferProgress) {
                        DialogHelper.showCheckNextDialog(TTSActivity.this);
                    }
                }
            }
        });
    }

    /**
     * Logged-in users get a buy-coins button that opens the charge screen. Others get a login
     * prompt, routed to the pre-login screen when PreLoginActivity reports the Facebook app
     * installed and straight to login otherwise.
     */
    private void showCoinDialog(int neededCoins) {
        ConfirmDialog confirmDialog;
        if (UserInfo.getInstance(this).isLoggedIn()) {
            confirmDialog = new ConfirmDialog(this, this.getString(R.string.coin_not_enough), "",
                    this.getString(R.string.buy_coin), this.getString(R.string.cancel));
        } else {
            confirmDialog = new ConfirmDialog(this, this.getString(R.string.coin_not_enough), this.getString(R.string.login_remind),
                    this.getString(R.string.login), this.getString(R.string.cancel));
        }
        confirmDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onConfirm() {
                if (UserInfo.getInstance(TTSActivity.this).isLoggedIn()) {
                    Intent intent = new Intent(TTSActivity.this, ChargeActivity.class);
                    startActivity(intent);
                } else {
                    if (PreLoginActivity.isFacebookInstalled(TTSActivity.this)) {
                        PreLoginActivity.launch(TTSActivity.this);
                    } else {
                        LoginActivity.launch(TTSActivity.this);
                    }
                }
            }

            @Override
            public void onCancel() {

            }
        });
        confirmDialog.show();
    }

    /**
     * Looks the name view up on the calling thread but sets the text and language icon on the UI
     * thread, so synthesizer callbacks and activity results can both call it.
     */
    private void showAnchor(final VoicePerson voicePerson) {
        final TextView anchorName = (TextView) this.findViewById(R.id.anchor_name);
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                anchorName.setText(voicePerson.mName);
                anchorIcon.setImageResource(DeviceInfo.getLanguageIcon(voicePerson.mLanguageCode));
            }
        });
    }

    /**
     * An empty name shows the placeholder string and turns background music off; any other name is
     * shown and turns it on. In the 1001 result branch, loadSelectedMusic runs right after this
     * and writes the flag again, so its lookup decides the final value.
     */
    private void showMusicName(final String musicName) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                TextView selectMusicText = (TextView) TTSActivity.this.findViewById(R.id.tts_music_name);
                if (StringUtils.isEmpty(musicName) || "".equals(musicName)) {
                    selectMusicText.setText(TTSActivity.this.getString(R.string.empty));
                    AppPreferences.getInstance(TTSActivity.this).setBackgroundMusic(false);
                } else {
                    AppPreferences.getInstance(TTSActivity.this).setBackgroundMusic(true);
                    selectMusicText.setText(musicName);
                }
            }
        });
    }

    /**
     * Swaps the icon and label between play and pause. The work is posted to the UI thread, so
     * callers on any thread may use it.
     */
    private void setPlayButtonState(final boolean playing) {
        final TextView voicePlayText = (TextView) this.findViewById(R.id.tts_play_tv);
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (!playing) {
                    playButtonIcon.setImageResource(R.drawable.tts_play);
                    voicePlayText.setText(TTSActivity.this.getString(R.string.try_play));
                } else {
                    playButtonIcon.setImageResource(R.drawable.tts_pause);
                    voicePlayText.setText(TTSActivity.this.getString(R.string.tts_pause));
                }
            }
        });
    }

    /**
     * Builds a fresh dialog each time, because onClick dismisses the previous one first. It also
     * records in preferences that the edit tip was shown.
     */
    private void showHelpDialog() {
        helpDialog = new PermissionDialogHost(null, R.style.edittip_dlgalpha_anim);
        helpDialog.setCancelable(true);
        helpDialog.setTitle(getString(R.string.edit_skill));
        helpDialog.setMessage(getString(R.string.tts_edit_tps), getString(R.string.dialog_common_i_know));

        AppPreferences.getInstance(this).markEditTipShown();
    }

    /**
     * Reads only item 0 of the primary clip, trying the plain-text, intent, HTML and URI-list
     * descriptions in that order until a non-empty text is found. Returns null when there is no
     * primary clip or no checked type yields text.
     */
    private String getClipboardText() {
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (!clipboardManager.hasPrimaryClip())
            return null;

        String text = null;

        if (clipboardManager.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
            CharSequence seq = clipboardManager.getPrimaryClip().getItemAt(0).getText();
            if (seq != null) {
                text = seq.toString();
            }
        }

        if (StringUtils.isEmpty(text) && clipboardManager.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_INTENT)) {
            CharSequence seq = clipboardManager.getPrimaryClip().getItemAt(0).getText();
            if (seq != null) {
                text = seq.toString();
            }
        }

        if (StringUtils.isEmpty(text) && clipboardManager.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML)) {
            CharSequence seq = clipboardManager.getPrimaryClip().getItemAt(0).getText();
            if (seq != null) {
                text = seq.toString();
            }
        }

        if (StringUtils.isEmpty(text) && clipboardManager.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_URILIST)) {
            CharSequence seq = clipboardManager.getPrimaryClip().getItemAt(0).getText();
            if (seq != null) {
                text = seq.toString();
            }
        }

        return text;
    }

    /**
     * Restores the text and caret that onPause saved. The saved caret is used only when it is
     * non-blank and smaller than the restored length; otherwise the caret goes to the end.
     * Example: 10 restored characters with a saved caret of 12 put the caret at 10. Setting the
     * text fires the watcher, which also drops buffered audio.
     */
    private void restoreInputText() {
        String lastValue = PrefsHelper.getInstance(this).getString("tts_text");
        if (StringUtils.isNotEmpty(lastValue)) {
            inputEditText.setText(lastValue);
        }

        String lastPosition = PrefsHelper.getInstance(this).getString("tts_position");
        int currentPosition = inputEditText.getText().toString().length();
        if (StringUtils.isNotEmpty(lastPosition) && !"".equals(lastPosition.trim()) && Integer.parseInt(lastPosition) < inputEditText.getText().length()) {
            currentPosition = Integer.parseInt(lastPosition);
        }
        inputEditText.setSelection(currentPosition);
        textSizeText.setText(inputEditText.getText().length() + "字");
    }
    /**
     * Makes the editor focusable and asks the input method to show the keyboard. The layout
     * listener from listenKeyboardVisibility then swaps the main panel for the delay panel.
     */
    public void focusAndShowKeyboard(EditText myEditText) {
        myEditText.setFocusable(true);
        myEditText.setFocusableInTouchMode(true);
        myEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) myEditText.getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(myEditText, 0);
    }
    /**
     * Returns 0, so the quick-pick list starts with its first entry selected.
     */
    private int resetAnchorPosition() {
        int selectId = 0;
        AppPreferences.getInstance(TTSActivity.this).getVoicePersonName();
        return selectId;
    }

    /**
     * The stored speed is a string parsed as an int. A value of 50 shows the default-speed label.
     * Any other value maps linearly to a multiplier, 0.6 + speed / 125, formatted with two
     * decimals: 0 gives 0.60X, 25 gives 0.80X and 100 gives 1.40X.
     */
    private String getSpeedText() {
        int speed = Integer.parseInt(ttsSettings.getVoiceSpeed());
        String speed_text;
        if(50 == speed) {
            speed_text = getString(R.string.tts_speed);
        } else {
            float value = 0.6f + speed / 125.0f;
            DecimalFormat df = new DecimalFormat("0.00");
            speed_text = df.format(value) + "X";
        }
        return speed_text;
    }

    /**
     * Rebuilds both the list and the adapter from the manager's list on each call. The adapter
     * reports taps back to onItemSelected through this activity.
     */
    private void loadVoicePersons() {
        voicePersons = new ArrayList<>();
        voicePersons.addAll(voicePersonManage.getAmzList());
        anchorAdapter = new VoiceListAdapter(this, voicePersons, this);
        currentPosition = resetAnchorPosition();
        anchorAdapter.setSelectedPosition(currentPosition);
    }

    /**
     * Reuses the single dialog and resets its message. It shows a waiting state while
     * firstProgressPending is true, and a zero progress bar otherwise. The cancel callbacks are
     * wired only when the dialog is first built, through progressDialogListener.
     */
    private void showSynthesizingDialog() {
        if(progressDialog == null) {
            progressDialog = new PermissionDialogHost(progressDialogListener);

        }
        progressDialog.setMessage(getString(R.string.tts_synthesizing), getString(R.string.cancel));
        if(!firstProgressPending) {
            progressDialog.showProgress(0);
        } else {
            progressDialog.showWaiting();
        }

    }
    private boolean keyboardVisible = false;
    /**
     * Detects the soft keyboard from how far the resized content view has shrunk below the window
     * root. Example: on a 1920-pixel screen, a gap above 640 pixels counts as keyboard shown. The
     * panels swap back only on the shown-to-hidden transition, so later layout passes without a
     * keyboard leave them alone.
     */
    private void listenKeyboardVisibility() {
        final View activityRootView = findViewById(R.id.root_view);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
                if (heightDiff > ScreenUtils.getScreenHeight(TTSActivity.this)/3) { // 屏幕高度比例大于1/3，视为键盘显示
                    keyboardVisible = true;
                    ttsPanel.setVisibility(View.GONE);
                    delayPanel.setVisibility(View.VISIBLE);
                } else if(keyboardVisible){
                    keyboardVisible = false;
                    ttsPanel.setVisibility(View.VISIBLE);
                    delayPanel.setVisibility(View.GONE);
                }
            }
        });
    }
    /**
     * Binds every clickable control to onClick, hides the help button, installs the text watcher
     * and then fills the editor. The initial fill therefore already passes through the watcher.
     */
    void initViews() {
        TextView nextButton = (TextView) findViewById(R.id.next);
        nextButton.setText(R.string.next);
        nextButton.setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
        TextView titleText = (TextView) findViewById(R.id.title);
        titleText.setText(R.string.title_tts);
        findViewById(R.id.help).setVisibility(View.GONE);
        findViewById(R.id.tts_delay).setOnClickListener(this);
        findViewById(R.id.delay_0_5).setOnClickListener(this);
        findViewById(R.id.delay_1).setOnClickListener(this);
        findViewById(R.id.play_btn).setOnClickListener(this);
        findViewById(R.id.input_delay).setOnClickListener(this);
        findViewById(R.id.tts_speed).setOnClickListener(this);
        findViewById(R.id.tts_play).setOnClickListener(this);
        findViewById(R.id.tts_music).setOnClickListener(this);
        textSizeText = (TextView) findViewById(R.id.text_size);
        anchorIcon = (ImageView) findViewById(R.id.tts_anchor_icon);
        anchorIcon.setOnClickListener(this);

        this.ttsPanel = (LinearLayout) findViewById(R.id.tts_panel);
        delayPanel = (LinearLayout) findViewById(R.id.delay_panel);
        playButtonIcon = (ImageView) findViewById(R.id.tts_play_btn);


        inputEditText = (EditText) findViewById(R.id.content);
        inputEditText.setOnClickListener(this);

        speedText = (TextView)findViewById(R.id.speed_tv);
        // Runs on every edit. It mirrors the trimmed text to the clipboard and cuts any text
        // beyond maxTextLength with a message. It then invalidates buffered audio by zeroing the
        // buffer progress, pausing the synthesizer and deleting the PCM file.
        inputEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    ClipboardManager clipboardManager = (ClipboardManager) TTSActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboardManager.setText(inputEditText.getText().toString().trim());
                    String text = inputEditText.getText().toString();
                    if (text.length() > maxTextLength) {
                        text = text.substring(0, maxTextLength);
                        // setText re-enters onTextChanged. The second pass sees text exactly at
                        // the limit, so it does not truncate again. Example: with a limit of
                        // 20000, pasting 20005 characters keeps the first 20000.
                        inputEditText.setText(text);
                        DialogHelper.showMessageDialog(
                                TTSActivity.this,
                                null,
                                String.format(
                                        getResources().getString(R.string.max_size_hint),
                                        maxTextLength));
                    }
                } catch (Exception e) {
                    // A failure in the clipboard write or truncation is only printed. The audio
                    // reset below still runs.
                    e.printStackTrace();
                }
                // Placed after the try block so that audio which no longer matches the text is
                // dropped even when the clipboard write fails.
                SynthesizerManage.instance(TTSActivity.this).mTotalBufferProgress = 0;
                SynthesizerManage.instance(TTSActivity.this).pauseSpeaking();
                SynthesizerManage.instance(TTSActivity.this).clearPcmFile();
                textSizeText.setText(inputEditText.getText().length() + "字");
            }

        });

        // Below Android 10, when the preference allows, clipboard text is appended to the editor
        // instead of restoring the saved draft. From Android 10 the platform only lets the focused
        // app read the clipboard, so that branch always restores the draft.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            boolean autoMatch = AppPreferences.getInstance(this).isClipboardEnable();
            if (autoMatch) {
                try {
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
                        String clipboardText = getClipboardText();
                        if (StringUtils.isNotEmpty(clipboardText)) {
                            inputEditText.append(clipboardText);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                restoreInputText();
            }
        } else {
            restoreInputText();
        }
    }


    /**
     * Looks up a string resource named from the voice: the language code with '-' turned into '_'
     * and lowercased, then the lowercased id. Example: language en-US with id Abc gives
     * sample_en_us_abc. A null voice or a missing resource leaves the editor untouched. A found
     * sample replaces the text and, through the watcher, clears buffered audio.
     */
    void showSampleText(VoicePerson voicePerson) {
        String text;
        if(voicePerson == null) {
            return;
        }
        String lan = voicePerson.mLanguageCode.replace("-", "_").toLowerCase();
        String id = voicePerson.mId.toLowerCase();
        String sampleTextName = "sample_"+lan + "_" + id;

        int resId = getResources().getIdentifier(sampleTextName, "string", this.getPackageName());
        if(resId == 0) {
            return;
        }
        text = getString(resId);
        inputEditText.setText(text);
    }


    /**
     * Depends on initViews having bound speedText, anchorIcon and the name views. It clears any
     * PCM left by an earlier run before creating the players, then shows the saved music, speed
     * and voice.
     */
    void initData() {
        voicePersonManage = VoicePersonManage.instance(this);
        ttsSettings = AppPreferences.getInstance(this);
        loadVoicePersons();
        SynthesizerManage.instance(this).clearPcmFile();
        audioPlayer = new PcmPlayer(this, this);
        soundPlayer = new AudioPlayer();
        soundPlayer.setVolume(0.3f);
        loadSelectedMusic();

        ttsRequest = new TtsData();
        // Charge availability is fetched only here. The coin checks in onClick later read
        // ttsRequest.available as ChargeRepository left it.
        if(!ttsRequest.free) {
            ChargeRepository.getInstance(this).updateAvailable(ttsRequest);
        }

        if(selectedMusic != null) {
            TextView selectMusicText = (TextView) TTSActivity.this.findViewById(R.id.tts_music_name);
            selectMusicText.setText(selectedMusic.name);
        }
        speedText.setText(getSpeedText());
        this.anchorIcon.setImageResource(DeviceInfo.getLanguageIcon(voicePersonManage.getLanguageCodeByName(ttsSettings.getVoicePersonName())));
        TextView anchorName = (TextView) this.findViewById(R.id.anchor_name);
        anchorName.setText(ttsSettings.getVoicePersonName());
    }
    /**
     * Null means no background music. When set, playback starts it three seconds before the
     * speech, and stop messages wait three seconds while it is still playing.
     */
    private DownloadTask selectedMusic;
    /**
     * Looks the saved music name up in the local musics, then the store musics, ignoring case, and
     * finally maps the exact name "Free" to the bundled raw track. The background-music flag is
     * kept in step with whether a track was found.
     */
    protected void loadSelectedMusic() {

        ArrayList<DownloadTask>localMusics = DownloadManager.getInstance(MyApplication.getAppContext()).getLocalMusicTasks();
        ArrayList<DownloadTask> storeMusics = DownloadManager.getInstance(MyApplication.getAppContext()).getStoreMusicTasks();
        DownloadTask selectedTask;
        int count = localMusics.size();
        String selectedMusicName = AppPreferences.getInstance(this).getBackgroundMusicName();

        if (StringUtils.isNotEmpty(selectedMusicName) && !"".equals(selectedMusicName)) {
            boolean selected = false;
            for (int i = 0; i < count; i++) {
                selectedTask = localMusics.get(i);
                if (selectedTask.name.equalsIgnoreCase(selectedMusicName)) {
                    selectedMusic = selectedTask;
                    selected = true;
                    break;
                }
            }
            if (!selected) {
                for (int i = 0; i < storeMusics.size(); i++) {
                    selectedTask = storeMusics.get(i);
                    if (selectedTask.name.equalsIgnoreCase(selectedMusicName)) {
                        selectedMusic = selectedTask;
                        selected = true;
                        break;
                    }
                }
            }
            // built-in music bundled as a raw resource
            if (!selected && "Free".equals(selectedMusicName)) {
                selectedTask = new DownloadTask();
                selectedTask.name = "Free";
                selectedTask.status = 0;
                selectedTask.source = DownloadTask.Source.Raw;
                selectedTask.rawResId = R.raw.diamond;
                selectedTask.filePath = AppDirs.getMusicDir()+"diamond.wav";
                selectedMusic = selectedTask;
                selected = true;
            }
            if (!selected) {
                selectedMusic = null;
                AppPreferences.getInstance(TTSActivity.this).setBackgroundMusic(false);
            } else {
                AppPreferences.getInstance(TTSActivity.this).setBackgroundMusic(true);
            }
        } else {
            selectedMusic = null;
            AppPreferences.getInstance(this).setBackgroundMusic(false);
        }
    }



    /**
     * Result codes and request codes are tested in one chain, so the first matching branch wins.
     * Codes 101 and 102 come from the text input screen and 1000 from the voice chooser. 1001 is
     * the music chooser request, 1008 drops the progress dialog and 1003 resets synthesis.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The edited text comes back through StringUtils' shared holder, not through the intent.
        // Only the caret travels as an extra, and it is clamped to the new length. Example: caret
        // 50 on 30 characters becomes 30.
        if (resultCode == 101) {
            inputEditText.setText(StringUtils.getText());
            int position = data.getIntExtra("position", 0);
            if (position > inputEditText.getText().length())
                position = inputEditText.getText().length();
            inputEditText.setSelection(position);
        } else if (resultCode == 102) {
            inputEditText.setText(StringUtils.getText());
            if (!StringUtils.isNotEmpty(inputEditText.getText().toString().trim())) {
                Toast.makeText(TTSActivity.this, getString(R.string.input_text_hint),
                        Toast.LENGTH_LONG).show();
                return;
            }
            stoppedByUser = false;
            if (isSynthesizing) {
                isSynthesizing = false;
                SynthesizerManage.instance(this).pauseSpeaking();
                uiHandler.removeMessages(MSG_START_PLAYBACK);
                audioPlayer.stop();
            } else {
                ttsRequest.text = inputEditText.getText().toString().trim();
                SynthesizerManage.instance(this).setSynthesizerManageListener(this);
                SynthesizerManage.instance(this).start(ttsRequest);
                EventLogger.logSelectContent(this, "ttsStart", DeviceInfo.getDeviceInfo());
            }
        }else if(1000 == resultCode) {
            String name = data.getStringExtra("name");
            SynthesizerManage.instance(this).cancel();
            SynthesizerManage.instance(this).mTotalBufferProgress = 0;
            SynthesizerManage.instance(TTSActivity.this).clearPcmFile();

            VoicePerson voicePerson = VoicePersonManage.instance(this).getVoicePersonByName(name);

            if(!ttsSettings.getVoicePersonName().equals(voicePerson.mName)) {
                ttsSettings.setVoicePersonName(voicePerson.mName);
                ttsSettings.setVoiceSpeed(50);
                speedText.setText(getSpeedText());
            }
            showAnchor(voicePerson);
        } else if(1001 == requestCode) {
            showMusicName(AppPreferences.getInstance(TTSActivity.this).getBackgroundMusicName());
            loadSelectedMusic();
        } else if(1008 == resultCode) {
            // Dropping the reference makes showSynthesizingDialog build a new dialog next time.
            progressDialog = null;
        } else if(1003 == requestCode) {
            // Cancels the run, zeroes the progress and clears the PCM, then stops the players
            // through the handler so the stop runs on the UI thread.
            SynthesizerManage.instance(this).cancel();
            SynthesizerManage.instance(this).mTotalBufferProgress = 0;
            SynthesizerManage.instance(TTSActivity.this).clearPcmFile();
            uiHandler.sendEmptyMessage(MSG_STOP_AUDIO);

        }
    }

    @Override
    public void onClick(View view) {
        // The caret position and editable are captured before the switch. The delay buttons insert
        // at that caret, and the content tap passes it on.
        int insertPos = inputEditText.getSelectionStart();
        Editable edit = inputEditText.getText();
        switch (view.getId()) {
            case R.id.back:
                // An empty editor leaves at once. Otherwise, with auto-save on, the user chooses:
                // yes stores the text with its music and voice names as a type-2 record and leaves
                // with files kept; no cancels, stops and marks the generated files for deletion.
                // With auto-save off, the no path runs directly.
                if(StringUtils.isEmpty(inputEditText.getText().toString())) {
                    finish();
                    break;
                }
                if(ttsSettings.isAutoSaveDraftEnable()) {
                    AlertDialog dialog = new AlertDialog.Builder(TTSActivity.this).setTitle(R.string.save_draft)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    TtsData draft = new TtsData();
                                    draft.text = inputEditText.getText().toString();
                                    draft.type = 2;
                                    draft.bgMusicName = AppPreferences.getInstance(TTSActivity.this).getBackgroundMusicName();
                                    draft.voiceName = AppPreferences.getInstance(TTSActivity.this).getVoicePersonName();
                                    draft.time = DateUtils.getCurrentTime();
                                    TtsDatabaseHelper.getInstance(getApplicationContext()).insertRecord(draft);

                                    finish();
                                }
                            }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    SynthesizerManage.instance(TTSActivity.this).cancel();
                                    audioPlayer.stop();
                                    shouldDeleteTtsFiles = true;
                                    finish();
                                }
                            }).create();
                    dialog.show();
                } else {
                    SynthesizerManage.instance(TTSActivity.this).cancel();
                    audioPlayer.stop();
                    shouldDeleteTtsFiles = true;
                    finish();
                }
                break;
            case R.id.content:
                // The text goes over through StringUtils' shared holder and the caret as an extra.
                // Results come back as codes 101 or 102 in onActivityResult.
                StringUtils.setText(edit.toString());
                startActivityForResult(new Intent(this, TextInputActivity.class).putExtra("position", insertPos), 100);
                break;
            case R.id.delay_0_5:
                // Inserts a pause marker at the caret. The edit fires the watcher, so buffered
                // audio is dropped.
                edit.insert(insertPos, "[0.5S]");
                break;
            case R.id.delay_1:
                edit.insert(insertPos, "[1S]");
                break;

            case R.id.tts_anchor_icon:
                // stoppedByUser is set before the stop, so notifyBufferReady receives false and no
                // next-step dialog appears while the chooser is open.
                stoppedByUser = true;
                uiHandler.sendEmptyMessage(MSG_STOP_AUDIO);
                Intent chooseIntent = new Intent(this, LanguageChooseActivity.class);
                startActivityForResult(chooseIntent, 1000);
                break;
            case R.id.next:
                // Enters save mode. After the empty-text and storage checks, the request is
                // refreshed from the editor and the saved voice name.
                if (!StringUtils.isNotEmpty(inputEditText.getText().toString().trim())) {
                    Toast.makeText(TTSActivity.this, "请输入内容",
                            Toast.LENGTH_LONG).show();
                    return;
                }
                if(!AppUtils.isSdCardAvailable()) {
                    Toast.makeText(TTSActivity.this, "存储卡加载异常，请检查后重试",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                if(AppUtils.getAvailableSize(AppUtils.getSdCardPath()) <= 0) {
                    Toast.makeText(TTSActivity.this, "存储卡空间不足，请检查后重试",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                ttsRequest.text = inputEditText.getText().toString().trim();
                ttsRequest.textLength = ttsRequest.text.length();
                ttsRequest.voiceName = AppPreferences.getInstance(this).getVoicePersonName();
                // texts longer than the free limit cost coins
                if(!ttsRequest.free &&
                        ttsRequest.textLength > freeTextLimit && !ttsRequest.available) {
                    // Charged only when the request is not free, its length is strictly above
                    // freeTextLimit and availability was not granted. Example: with a limit of
                    // 5000, 5000 characters are free and 5001 are charged. needCoins[0] is the
                    // price compared with the local coin balance.
                    final int[] needCoins = VoicePersonManage.instance(this).getAnchorPriceByName(ttsRequest.voiceName, ttsRequest.textLength);
                    // The price dialog appears only on the first charged attempt in this activity.
                    // Later attempts skip it and go straight to the balance check.
                    if(payDialogShown) {
                        if(needCoins != null) {
                            if(LocalUserInfoManager.getInstance(this).getLocalCoinCount() < needCoins[0]) {
                                showCoinDialog(needCoins[0]);
                                return;
                            } else {
                                startSynthesize();
                            }
                        }
                        return;
                    }
                    // A full-screen dialog: its window takes the real screen resolution and the
                    // pay layout, filled with the price and the free limit.
                    final AlertDialog dialog = new AlertDialog.Builder(this, R.style.DialogStyle).create();
                    dialog.show();
                    payDialogShown = true;
                    Window window = dialog.getWindow();
                    int[] screenSize = DensityUtils.getRealResolution(this);
                    WindowManager.LayoutParams layoutParams = window.getAttributes();
                    layoutParams.gravity = Gravity.CENTER; // show dialog at center of screen
                    layoutParams.width = screenSize[0];
                    layoutParams.height = screenSize[1];
                    window.setAttributes(layoutParams);
                    window.setContentView(R.layout.dialog_pay);
                    ((TextView)window.findViewById(R.id.hint)).setText(String.format(getString(R.string.pay_coins_total), needCoins[0]));
                    ((TextView)window.findViewById(R.id.content)).setText(String.format(getString(R.string.payment_remind),
                            freeTextLimit, freeTextLimit));
                    window.findViewById(R.id.dlg_cancel).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                    window.findViewById(R.id.dlg_ok).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            // Confirming runs the same balance check as the repeat path. Too few
                            // coins opens the coin dialog; otherwise save-mode synthesis starts.
                            if(needCoins != null) {
                                if(LocalUserInfoManager.getInstance(TTSActivity.this).getLocalCoinCount() < needCoins[0]) {
                                    showCoinDialog(needCoins[0]);
                                } else {
                                    startSynthesize();
                                }
                            }
                        }
                    });
                } else {
                    startSynthesize();
                }
                break;
            // While playback is active, this button stops everything: it cancels synthesis, zeroes
            // progress, removes a pending delayed start and stops speech and music. Otherwise it
            // passes the same coin gate as next and then toggles preview playback.
            case R.id.play_btn:
            case R.id.tts_play:
                if (!StringUtils.isNotEmpty(inputEditText.getText().toString().trim())) {
                    Toast.makeText(TTSActivity.this, getString(R.string.input_text_hint),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                ttsRequest.text = inputEditText.getText().toString().trim();
                ttsRequest.textLength = ttsRequest.text.length();
                ttsRequest.voiceName = AppPreferences.getInstance(this).getVoicePersonName();
                if (isSynthesizing) {
                    SynthesizerManage.instance(this).cancel();
                    SynthesizerManage.instance(this).mTotalBufferProgress = 0;
                    uiHandler.removeMessages(MSG_START_PLAYBACK);
                    audioPlayer.stop();
                    if(selectedMusic != null) {
                        soundPlayer.stop();
                    }
                    isSynthesizing = false;
                    setPlayButtonState(false);
                } else {
                    if(!ttsRequest.free &&
                            ttsRequest.textLength > freeTextLimit && !ttsRequest.available) {
                        final int[] needCoins = VoicePersonManage.instance(this).getAnchorPriceByName(ttsRequest.voiceName, ttsRequest.textLength);
                        if(payDialogShown) {
                            if(needCoins != null) {
                                if(LocalUserInfoManager.getInstance(this).getLocalCoinCount() < needCoins[0]) {
                                    showCoinDialog(needCoins[0]);
                                    return;
                                } else {
                                    togglePlay();
                                }
                            }
                            return;
                        }
                        final AlertDialog dialog = new AlertDialog.Builder(this, R.style.DialogStyle).create();
                        dialog.show();
                        payDialogShown = true;
                        Window window = dialog.getWindow();
                        int[] screenSize = DensityUtils.getRealResolution(this);
                        WindowManager.LayoutParams layoutParams = window.getAttributes();
                        layoutParams.gravity = Gravity.CENTER; // show dialog at center of screen
                        layoutParams.width = screenSize[0];
                        layoutParams.height = screenSize[1];
                        window.setAttributes(layoutParams);
                        window.setContentView(R.layout.dialog_pay);
                        ((TextView)window.findViewById(R.id.hint)).setText(String.format(getString(R.string.pay_coins_total), needCoins[0]));
                        ((TextView)window.findViewById(R.id.content)).setText(String.format(getString(R.string.payment_remind),
                                freeTextLimit, freeTextLimit));
                        window.findViewById(R.id.dlg_cancel).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });
                        window.findViewById(R.id.dlg_ok).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                                if(needCoins != null) {
                                    if(LocalUserInfoManager.getInstance(TTSActivity.this).getLocalCoinCount() < needCoins[0]) {
                                        showCoinDialog(needCoins[0]);
                                    } else {
                                        togglePlay();
                                    }
                                }
                            }
                        });
                    } else {
                        togglePlay();
                    }
                }
                break;
            case R.id.tts_music:
                // Stops audio first, with stoppedByUser set so no next-step dialog appears. On
                // return, the 1001 request code updates the music label and selection.
                stoppedByUser = true;
                uiHandler.sendEmptyMessage(MSG_STOP_AUDIO);

                Intent intent = new Intent(this, SelectMusicActivity.class);
                startActivityForResult(intent, 1001);
                break;
            case R.id.tts_speed:
                // The speed screen stores its value in preferences, and onResume refreshes the
                // label on return.
                SpeedActivity.start(this);
                break;
            case R.id.tts_delay:
                // Stops audio and opens the keyboard, which the layout listener turns into a
                // switch to the delay panel.
                uiHandler.sendEmptyMessage(MSG_STOP_AUDIO);
                focusAndShowKeyboard(inputEditText);
                break;
            case R.id.help:
                // Any previous help dialog is dismissed before a new one is built, so only one is
                // ever held.
                if (helpDialog != null) {
                    helpDialog.dismiss();
                }
                showHelpDialog();
                break;
            default:
                break;
        }
    }

    /**
     * True in save mode and while a chooser is open, false in preview mode. It decides whether
     * buffer progress starts playback, whether a successful end saves and opens settings, and
     * whether a stop offers the next-step dialog.
     */
    private boolean stoppedByUser = false;
    /**
     * True from the moment speech playback is scheduled or started until it is stopped. The play
     * buttons and callbacks read it to choose between stopping and starting.
     */
    private boolean isSynthesizing = false;
    private boolean wasPlaying = false;
    private boolean isReady = false;
    private Boolean isPaid = false;
    /**
     * Set by the first price dialog and not reset in this activity, so later charged attempts go
     * straight to the balance check.
     */
    private boolean payDialogShown = false;
    /**
     * Entry point for save mode. It switches to save mode, stops any preview, then takes the first
     * matching case. Fully buffered audio is finished, saved and handed to settings. A run already
     * working just gets the progress dialog. With the synthesizer idle, a missing raw PCM file
     * starts a fresh run behind the dialog, while an existing one is saved and handed over at
     * once.
     */
    private void startSynthesize() {
        stoppedByUser = true;
        if(isSynthesizing) {
            isSynthesizing = false;
            audioPlayer.stop();
            if(selectedMusic != null) {
                soundPlayer.stop();
            }
        }
        setPlayButtonState(false);
        if(100 == SynthesizerManage.instance(this).mTotalBufferProgress) {
            SynthesizerManage.instance(TTSActivity.this).finishWhenBufferSuccess();
            SynthesizerManage.instance(TTSActivity.this).savePcmFileAndDeleteSrcFile();

            openTtsSettings();
        } else if(SynthesizerManage.instance(this).isWorking) {
            showSynthesizingDialog();
        } else if(!SynthesizerManage.instance(TTSActivity.this).isWorking && !isSynthesizing) {
            if(!FileUtils2.exists(SynthesizerManage.instance(TTSActivity.this).getRawPcmFilePath())) {
                showSynthesizingDialog();
                SynthesizerManage.instance(TTSActivity.this).setSynthesizerManageListener(TTSActivity.this);
                SynthesizerManage.instance(TTSActivity.this).start(ttsRequest);
                EventLogger.logSelectContent(TTSActivity.this, "ttsStart", DeviceInfo.getDeviceInfo());
                synthesizeStartTime = SystemClock.currentThreadTimeMillis();
            } else {
                SynthesizerManage.instance(TTSActivity.this).savePcmFileAndDeleteSrcFile();

                openTtsSettings();
            }
        }
    }
    /**
     * Entry point for preview mode. If playing, it stops, pausing synthesis only when the text is
     * not fully buffered. If idle and not fully buffered, synthesis starts behind the progress
     * dialog, and onSynthesizeBufferProgress later dismisses it and starts playback. If fully
     * buffered, playback starts straight from the file.
     */
    private void togglePlay() {
        stoppedByUser = false;
        if(isSynthesizing) {
            isSynthesizing = false;
            if(100 != SynthesizerManage.instance(this).mTotalBufferProgress)
                SynthesizerManage.instance(TTSActivity.this).pauseSpeaking();

            uiHandler.removeMessages(MSG_START_PLAYBACK);
            audioPlayer.stop();
            if(selectedMusic != null) {
                soundPlayer.stop();
            }
            setPlayButtonState(false);
        } else  {
            if(100 != SynthesizerManage.instance(TTSActivity.this).mTotalBufferProgress) {
                    showSynthesizingDialog();
                    SynthesizerManage.instance(TTSActivity.this).setSynthesizerManageListener(TTSActivity.this);
                    SynthesizerManage.instance(TTSActivity.this).start(ttsRequest);
                    EventLogger.logSelectContent(TTSActivity.this, "ttsStart", DeviceInfo.getDeviceInfo());
                    setPlayButtonState(true);
            } else {
                isSynthesizing = true;
                setPlayButtonState(true);
                // start the background music first and the speech a bit later
                if (selectedMusic != null && selectedMusic.filePath != null) {
                    soundPlayer.play(selectedMusic.filePath);
                    // The 3000 ms delay gives the music its lead-in before speech. Without music,
                    // speech is posted at once.
                    uiHandler.sendEmptyMessageDelayed(MSG_START_PLAYBACK, 3000);
                } else {
                    uiHandler.sendEmptyMessage(MSG_START_PLAYBACK);
                }
            }

        }
    }
    /**
     * Clears shouldDeleteTtsFiles so onDestroy keeps the files the settings screen uses, and
     * passes the synthesizer's current mTtsData.
     */
    private void openTtsSettings() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        shouldDeleteTtsFiles = false;
        TTsSettingsActivity.start(this, SynthesizerManage.instance(this).mTtsData);
    }

    /**
     * Views are bound before data because initData writes into views that initViews binds. The
     * text limits are read from remote config only after both, so the watcher calls during
     * initViews still use the 20000 and 5000 field defaults. The receiver lets another screen
     * close this one by broadcasting the completion action.
     */
    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_tts);
        // Resize mode shrinks the content view when the keyboard opens, and that shrinkage is what
        // listenKeyboardVisibility measures.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        initViews();
        initData();
        maxTextLength = RemoteConfig.getInstance(this).getMaxTextSize();
        freeTextLimit = RemoteConfig.getInstance(this).getFreeSaveTextSize();
        listenKeyboardVisibility();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("texttomp3_complite");
        registerReceiver(completeReceiver, intentFilter);
    }

    /**
     * Stops synthesis and both players and clears the temporary PCM before the optional file
     * cleanup. notifyBufferReady(false) only clears the playback flag, since a false argument
     * opens no dialog.
     */
    @Override
    protected void onDestroy() {
        SynthesizerManage.instance(this).cancel();
        SynthesizerManage.instance(this).clearPcmFile();
        audioPlayer.stop();
        if (soundPlayer.isPlaying()) {
            soundPlayer.stop();
        }
        notifyBufferReady(false);
        if (completeReceiver != null) {
            unregisterReceiver(completeReceiver);
            completeReceiver = null;
        }
        // Generated PCM, mix and lyric files are removed only when the user leaves without keeping
        // the result: the back path without saving a draft sets the flag, and openTtsSettings
        // clears it.
        if(shouldDeleteTtsFiles) {
            TtsData ttsData = SynthesizerManage.instance(this).mTtsData;
            if(ttsData != null) {
                if (StringUtils.isNotEmpty(ttsData.rawPcmFileName)) {
                    File pcmFile = new File(ttsData.rawPcmFileName);
                    if (pcmFile.exists()) {
                        pcmFile.delete();
                    }
                }
                if (StringUtils.isNotEmpty(ttsData.mixPcmFileName)) {
                    File mixFile = new File(ttsData.mixPcmFileName);
                    if (mixFile.exists()) {
                        mixFile.delete();
                    }
                }
                if (StringUtils.isNotEmpty(ttsData.lrcFileName)) {
                    File lrcFile = new File(ttsData.lrcFileName);
                    if (lrcFile.exists()) {
                        lrcFile.delete();
                    }
                }
            }

        }

        super.onDestroy();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(final SeekBar seekBar) {
        SynthesizerManage.instance(this).cancel();
    }
    /**
     * Closes this screen when the completion broadcast arrives. It is registered in onCreate and
     * unregistered in onDestroy.
     */
    private BroadcastReceiver completeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("texttomp3_complite".equals(action)) {
                finish();
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the speed label, since the speed screen or a voice change may have updated the
        // stored speed.
        speedText.setText(getSpeedText());
    }

    /**
     * Created during construction on the main thread, so its messages are handled there. Player
     * and synthesizer callbacks post to it instead of touching the players directly.
     * MSG_START_PLAYBACK starts speech, and MSG_STOP_AUDIO stops music and speech and resets the
     * button.
     */
    @SuppressLint("HandlerLeak")
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START_PLAYBACK:

                    // Plays the temporary PCM file that the synthesizer writes, or raw.pcm once the
                    // last chunk has moved it there.
                    String pcmFile = AppDirs.getTmpDir()+"synthesizer.pcm";
                    if (!new File(pcmFile).exists()) pcmFile = SynthesizerManage.instance(TTSActivity.this).getRawPcmFilePath();
                    // audioPlayer reports back through onPlayStart, onPlayComplete, onPlayStop and
                    // onPlayError.
                    audioPlayer.play(pcmFile);
                    setPlayButtonState(true);
                    break;
                case MSG_STOP_AUDIO:
                    // Music is stopped whenever it is playing; speech only while marked playing.
                    // The next-step dialog is offered only when the stop was not user-driven,
                    // under notifyBufferReady's rules.
                    if(soundPlayer.isPlaying()) {
                        soundPlayer.stop();
                    }
                    if(isSynthesizing) {
                        audioPlayer.stop();
                    }
                    notifyBufferReady(!stoppedByUser);
                    isSynthesizing = false;
                    setPlayButtonState(false);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Message codes for uiHandler. A pending start is removed by its code when playback is stopped
     * before the three-second delay ends.
     */
    private static final int MSG_START_PLAYBACK = 102;
    private static final int MSG_STOP_AUDIO = 103;

    /**
     * Marks speech as playing. If save mode or a chooser took over while the start was pending,
     * playback is stopped at once.
     */
    @Override
    public void onPlayStart() {
        isSynthesizing = true;
        if(stoppedByUser)
            uiHandler.sendEmptyMessage(MSG_STOP_AUDIO);
    }

    /**
     * While background music is still playing, the stop waits 3000 ms so the music keeps running
     * after speech; otherwise it stops at once.
     */
    @Override
    public void onPlayError(String error) {
        if(selectedMusic != null && soundPlayer.isPlaying()) {
            uiHandler.sendEmptyMessageDelayed(MSG_STOP_AUDIO, 3000);
        } else {
            uiHandler.sendEmptyMessage(MSG_STOP_AUDIO);
        }
    }

    /**
     * Overwritten in onCreate from remote config; only edits made before that read these defaults.
     */
    private int maxTextLength = 20000;
    private int freeTextLimit = 5000;

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Shows the pause state only in preview mode, and only before playback is marked active.
     */
    @Override
    public void onSynthesizePlaying() {
        if(!stoppedByUser && !isSynthesizing) {
            setPlayButtonState(true);
        }
    }

    @Override
    public void onSynthesizePlayProgress(int progressPct) {
    }

    @Override
    public void onSynthesizeRange(int start, int end) {
    }

    /**
     * Resets the button and makes the next progress dialog start in the waiting state. The error
     * dialog's OK button also calls it.
     */
    @Override
    public void onSynthesizePause() {
        setPlayButtonState(false);
        firstProgressPending = true;
    }

    /**
     * Dialog updates are posted to the UI thread. Save mode switches the dialog from waiting to a
     * bar on the first report and shows bufferPct out of 100. Preview mode dismisses the dialog
     * instead.
     */
    @Override
    public void onSynthesizeBufferProgress(final int bufferPct) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if(stoppedByUser) {
                    if (progressDialog != null && firstProgressPending){
                        progressDialog.showProgress(0);
                        firstProgressPending = false;
                    }
                    if (progressDialog != null) {
                        progressDialog.setProgress(100, bufferPct);
                    }
                } else {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            }
        });
        // Runs on the calling thread. In preview mode the first report starts music and speech,
        // and isSynthesizing then stays true until a stop, so later reports start nothing more.
        if (!isSynthesizing && !stoppedByUser && !isFinishing()) {
            isSynthesizing = true;
            if (selectedMusic != null && selectedMusic.filePath != null) {
                soundPlayer.play(selectedMusic.filePath);
                uiHandler.sendEmptyMessageDelayed(MSG_START_PLAYBACK, 3000);
            } else {
                uiHandler.sendEmptyMessage(MSG_START_PLAYBACK);
            }
        }

    }

    /**
     * A natural completion in save mode is ignored. In preview mode it uses the same
     * delayed-or-immediate stop as onPlayError, after which MSG_STOP_AUDIO may offer the next
     * step.
     */
    @Override
    public void onPlayComplete() {
        isSynthesizing = false;
        if(!stoppedByUser) {
            if(selectedMusic != null && soundPlayer.isPlaying()) {
                uiHandler.sendEmptyMessageDelayed(MSG_STOP_AUDIO, 3000);
            } else {
                uiHandler.sendEmptyMessage(MSG_STOP_AUDIO);
            }
        }
    }

    /**
     * Uses the same stop rule as onPlayError, whichever mode is active.
     */
    @Override
    public void onPlayStop() {
        if(selectedMusic != null && soundPlayer.isPlaying()) {
            uiHandler.sendEmptyMessageDelayed(MSG_STOP_AUDIO, 3000);
        } else {
            uiHandler.sendEmptyMessage(MSG_STOP_AUDIO);
        }
    }

    /**
     * A non-zero code shows an error dialog. Codes -400, -14 and -15 show the network-error text
     * with the error-code label and the code appended; other codes show the synthesizer's own
     * message. Example: code -14 shows the network-error text followed by the label and -14. Each
     * failure is logged with device info.
     */
    @Override
    public void onSynthesizeEnd(final int code, final String msg) {
        firstProgressPending = true;
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (code != 0) {
                        String popText = msg;
                        if (code == -400 || code == -14 || code == -15) {
                            popText = getString(R.string.network_error) + getString(R.string.error_code) + code;
                        }
                        new AlertDialog.Builder(TTSActivity.this).setTitle(null).setMessage(popText)
                                .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        // Confirming resets the button and the waiting state of
                                        // the progress dialog, then cancels the run.
                                        onSynthesizePause();
                                        SynthesizerManage.instance(TTSActivity.this).cancel();
                                    }
                                }).show();

                        EventLogger.logSelectContent(TTSActivity.this, "ttsFail",
                                DeviceInfo.getDeviceInfo() + " error code: " + code);
                    } else {
                        // A successful end is saved only in save mode, which moves on to settings;
                        // a preview keeps raw.pcm in place for replay and a later next.
                        if (code == 0 && progressDialog != null && stoppedByUser) {
                            SynthesizerManage.instance(TTSActivity.this).savePcmFileAndDeleteSrcFile();
                            EventLogger.logSelectContent(TTSActivity.this, "ttsEnd", DeviceInfo.getDeviceInfo());
                            if (stoppedByUser)
                                openTtsSettings();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

    }
    /**
     * Taps on the current voice are ignored. Playback is stopped first so speech from the old
     * voice does not keep playing.
     */
    @Override
    public void onItemSelected(int position) {
        if(position == currentPosition) {
            return;
        }
        if(isSynthesizing) {
            audioPlayer.stop();
            notifyBufferReady(false);
        }
        DebugLog.debug(TAG, "position: " + position +" data size: " + voicePersons.size());
        // the last entry opens the full language list
        if (position >= voicePersons.size() - 1) {
            Intent chooseIntent = new Intent(TTSActivity.this, LanguageChooseActivity.class);
            startActivityForResult(chooseIntent, 1000);
            return;
        }

        // The buffered PCM and any run belong to the old voice, so both are dropped.
        // showSampleText may then replace the text with a sample for the new voice, and a
        // different voice also resets the speed to 50.
        SynthesizerManage.instance(TTSActivity.this).clearPcmFile();
        currentPosition = position;

        SynthesizerManage.instance(TTSActivity.this).cancel();
        VoicePerson vp = voicePersons.get(position);
        showSampleText(vp);
        if (!ttsSettings.getVoicePersonName().equals(vp.mName)) {
            ttsSettings.setVoicePersonName(vp.mName);
            ttsSettings.setVoiceSpeed(50);
            speedText.setText(getSpeedText());
        }
    }

    /**
     * Saves the trimmed text together with the caret taken from the untrimmed editor, so the caret
     * can exceed the restored length. restoreInputText puts the caret at the end in that case.
     */
    @Override
    public void onPause() {
        super.onPause();
        PrefsHelper.getInstance(this).putString("tts_text", inputEditText.getText().toString().trim());
        PrefsHelper.getInstance(this).putString("tts_position", String.valueOf(inputEditText.getSelectionStart()));
    }
}
