/*
 * Lets the user set how a synthesized or recorded voice clip (a TtsData) is looped and mixed with
 * background music, preview the result and save it as a work. Every settings change updates a
 * field, clears shouldDeleteTempFiles and stops playback through setPlayState(2), so the next
 * preview or save builds a new mix. prepareMix either uses the raw PCM directly or shows a
 * progress dialog. It decodes an mp3 track to a sibling ".pcm" file when needed, and onComplete
 * then calls mixAudio, which runs BgmMixer or AudioConcatTask. Their encodeCallback either plays
 * the mix or hands off to saveAndFinish, depending on audioReady. Saving may spend coins, stores
 * the work and opens WorkListActivity, while playback position is polled every 200 ms through
 * UiHandler message 2.
 */
package com.my.texttomp3.ui.tts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.my.audio.AudioPlayer;
import com.my.audio.PlayerListener;
import com.my.audio.config.AudioConfig;
import com.my.texttomp3.MyApplication;
import com.my.texttomp3.R;
import com.my.texttomp3.base.ui.BaseActivity;
import com.my.texttomp3.base.ui.DialogHelper;
import com.my.texttomp3.base.ui.VolumeDialog;
import com.my.texttomp3.bl.charge.ConsumeCallback;
import com.my.texttomp3.bl.charge.ChargeRepository;
import com.my.texttomp3.bl.charge.CoinManager;
import com.my.texttomp3.bl.download.DownloadManager;
import com.my.texttomp3.bl.download.DownloadTask;
import com.my.texttomp3.bl.lyric.LyricExporter;
import com.my.texttomp3.bl.media.LocalMusicManager;
import com.my.texttomp3.bl.pay.PayInfoManager;
import com.my.texttomp3.bl.remote.EventLogger;
import com.my.texttomp3.bl.remote.RemoteConfig;
import com.my.texttomp3.bl.settings.AppPreferences;
import com.my.texttomp3.bl.storage.AppDirs;
import com.my.texttomp3.bl.tts.VoicePersonManage;
import com.my.texttomp3.bl.works.MusicDatabaseHelper;
import com.my.texttomp3.bl.database.TtsData;
import com.my.texttomp3.bl.database.TtsDatabaseHelper;
import com.my.texttomp3.controller.ProgressWheel;
import com.my.texttomp3.ui.bgmusic.SelectMusicActivity;
import com.my.texttomp3.ui.main.WorkListActivity;
import com.my.utils.DensityUtils;
import com.my.utils.DeviceInfo;
import com.my.utils.audio.TaskThread;
import com.my.utils.audio.PcmUtils;
import com.my.utils.text.StringUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class TTsSettingsActivity extends BaseActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, PlayerListener, AudioConvertTask.ConvertListener {
	/**
	 * Kept between 1 and 10 by the loop buttons in onClick, and passed to the mixers and to the
	 * lyric writer in saveAndFinish.
	 */
	private int loopTimes = 1; //默认一遍
	/**
	 * Replaced in onCreate by the RemoteConfig value. saveAndFinish stores a work without charging
	 * when its textLength is at or under this number.
	 */
	private int freeCharLimit = 1000; //免费保存限制字数
	/**
	 * The minus button stops at 0; the plus button has no upper bound.
	 */
	private int intervalSeconds = 10; //默认时间间隔
	/**
	 * Silence before the voice starts. updateBgmViews overwrites it with 5 when music is on and 0
	 * when it is off, each time it runs.
	 */
	private int offsetSeconds = 5;
	/**
	 * While true, the duration buttons do nothing and mixAudio passes 0 instead of
	 * bgmContinueSeconds.
	 */
	private boolean playBgmToEnd = false; //播放到结束
	/**
	 * Mirrors bgmVolumeCheck and is handed to BgmMixer unchanged.
	 */
	private boolean keepBgmVolume = true; //忽视音量
	/**
	 * Loaded from AppPreferences in onCreate and kept in step with bgmSwitch. When false,
	 * getBgmVolume returns 0, so mixAudio takes the no-music path.
	 */
	private boolean bgmEnabled = true; // 开启背景音乐

	private TextView bgmTitleText; // 背景音乐名
	/**
	 * Created only in the mixing branch of prepareMix; dismissed by encodeCallback and onError.
	 */
	private AlertDialog loadingDialog;
	private TextView loopTimesText; //显示循环次数
	private ImageView loopPlusButton;
	private ImageView loopMinusButton; //增加和减少循环次数按键
	private TextView intervalText; // 间隔时间
	private ImageView intervalPlusButton;
	private ImageView intervalMinusButton;
	private TextView offsetText; // 背景音乐提前播放时间
	private ImageView offsetPlusButton;
	private ImageView offsetMinusButton;
	private View bgmDurDividerText;
	private View bgmDurDivider;
	private TextView bgmDurText; //背景音乐持续播放时间
	private ImageView bgmDurPlusButton;
	private ImageView bgmDurMinusButton;
	private TextView bgmSwitchTitle; // 背景音乐开关名
	private CheckBox bgmSwitch; // 背景音乐开关
	private CheckBox bgmPlayEndCheck; // 播放完毕
	private SeekBar bgmVolumeSeek; //背景音乐音量拉动条
	private CheckBox bgmVolumeCheck; // 忽略音量
	private TextView volumeHintText; //智能音量提示
	private SeekBar ttsVolumeSeek; //语音音量拉动条
	/**
	 * Comes from the "key_tts_data" extra, and onCreate finishes at once without it. The screen
	 * changes its fields (mix file, duration, charged, title) and persists them.
	 */
	private TtsData ttsData;
	private View bottomLayout;
	/**
	 * Always set by loadBgmSelection, falling back to the built-in "Free" track, so it stays
	 * non-null once onCreate has run.
	 */
	private DownloadTask selectedMusic;
	private TextView playButton;
	private ProgressWheel progressWheel;
	private ImageView playAnimView;
	private View playProgressLayout;
	private ImageView playPauseButton;
	private SeekBar durationBar;
	private TextView playDurText;
	/**
	 * Created lazily by startPlayback; setPlayState(2) releases it and sets it back to null.
	 */
	private AudioPlayer player;
	AnimationDrawable recordAnim;
	private Thread decodeThread;
	private AudioConvertTask decodeTask;
	/**
	 * The minus button keeps this at 1 or more.
	 */
	private int bgmContinueSeconds = 5; // 背景音乐持续时间
	/**
	 * True once a save has been asked for, so the next finished mix is saved instead of played. It
	 * is never set back to false in this class.
	 */
	private boolean audioReady = false; // 合成完成后保存作品
	/**
	 * True once a mix or raw playback exists for the current settings, and cleared by every
	 * settings change. While true, preview replays the existing file and save skips remixing if
	 * the mix file exists.
	 */
	private boolean shouldDeleteTempFiles = false;
	private TextView offsetTipText;
	private TextView continueTipText;
	/**
	 * Set by the back button. onDestroy deletes the lyric, raw and mix files only when this is
	 * true; a completed save sets it false.
	 */
	private boolean navigating;
	/**
	 * Set by the preview button and cleared by the save button before it saves. saveAndFinish
	 * returns at once while this is true, so a finished preview mix never opens the save dialog.
	 */
	private boolean previewing = false; // 试听中，不弹出保存对话框

	/**
	 * Drives updateProgress. Pending messages are removed in onPlaybackStopped,
	 * onPlaybackCompleted and onDestroy.
	 */
	private UiHandler progressHandler = new UiHandler(this);

	/**
	 * Holds the activity through a WeakReference, so queued messages do not keep it reachable.
	 * Only message 2 is handled.
	 */
	private static class UiHandler extends Handler {
		private WeakReference<TTsSettingsActivity> activityRef;

		public UiHandler(TTsSettingsActivity activity) {
			activityRef = new WeakReference<TTsSettingsActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// Get Activity instance
			TTsSettingsActivity activity = activityRef.get();
			switch (msg.what) {
			
			case 2:
				activity.updateProgress();
				break;
				
			}
		}
	}

	/**
	 * Shared by BgmMixer and AudioConcatTask. Both results are posted to the UI thread before they
	 * touch the dialog or views.
	 */
	TaskThread.TaskListener encodeCallback = new TaskThread.TaskListener() {
		@Override
		public void onFinished() {
			runOnUiThread(new Runnable() {
				public void run() {
					loadingDialog.dismiss();
					// With a pending save, the mix is stored through saveAndFinish. Otherwise this
					// was a preview, so the mix is marked current and played.
					if (audioReady) {
						if (null != selectedMusic) {
							ttsData.bgMusicName = selectedMusic.name;
						}
						saveAndFinish();
					} else {
						shouldDeleteTempFiles = true;
						// Uses the same 16-bit, 16000 Hz values the player is set to, so the shown
						// total matches the file.
						ttsData.duration = PcmUtils.calcDuration(new File(ttsData.mixPcmFileName).length(), 16, 16000);
						startPlayback(ttsData.mixPcmFileName);
					}
				}
			});
		}

		@Override
		public void onFailed() {
			runOnUiThread(new Runnable() {
				public void run() {
					if (null != loadingDialog) {
						loadingDialog.dismiss();
					}
					Toast.makeText(MyApplication.getInstance(), getString(R.string.bg_music_load_fail), Toast.LENGTH_SHORT).show();
				}
			});
		}
	};

	/**
	 * Splits the seconds into zero-padded fields. For 3725: s = 5, m = 62, h = 1, then m = 2,
	 * giving "01", "02", "05". Under an hour the first three characters of the formatted text are
	 * cut off, so du_format is expected to start with the two-digit hour and one separator.
	 */
	private String formatTime(int seconds) {
		int s = seconds % 60;
		int m = seconds / 60;
		int h = m / 60;
		m = m - h * 60;

		String sStr = s < 10 ? "0" + s : String.valueOf(s);
		String mStr = m < 10 ? "0" + m : String.valueOf(m);
		String hStr = h < 10 ? "0" + h : String.valueOf(h);

		String ret = String.format(MyApplication.getInstance().getString(R.string.du_format), hStr, mStr, sStr);
		if (seconds < 3600) {
			ret = ret.substring(3);
		}
		return ret;
	}

	/**
	 * Opens this screen for result with request code 1000. Any exception from building or starting
	 * the Intent is printed and swallowed.
	 */
	public static void start(Activity parent, TtsData ttsData) {
		try {
			Intent intent = new Intent(parent, TTsSettingsActivity.class);
			intent.putExtra("key_tts_data", ttsData);
			parent.startActivityForResult(intent, 1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Works as a toggle. A playing player is only paused. Otherwise the file is played from its
	 * start as mono 16-bit PCM at 16000 Hz, so a paused clip restarts rather than resumes.
	 */
	private void startPlayback(String filePath) {
		if (null == filePath) {
			return;
		}

		if (null == player) {
			player = new AudioPlayer();
			player.setPlayerListener(this);
		} else if (player.isPlaying()) {
			player.pause();
			return;
		}

		AudioConfig req = new AudioConfig(0);
		req.setSource(filePath);
		req.setSampleRate(16000);
		req.setChannels(1);
		req.setBitsPerSample(16);

		player.play(req);

		// Must follow player creation, because state 0 reads player.getDuration().
		setPlayState(0);
	}

	/**
	 * Both values are in milliseconds and are truncated to whole seconds, so 65999 ms shows as 65
	 * s.
	 */
	private String formatDuration(int currentMs, int totalMs) {
		String position = formatTime(currentMs / 1000);
		String duration = formatTime(totalMs / 1000);

		return position + "/" + duration;
	}

	/**
	 * (0)播放,(1)暂停,(2)停止
	 */
	private void setPlayState(int state) {
		// State 0 swaps the play button area for the progress bar. State 1 only changes the icon.
		// State 2 also releases the player and resets the bar, and callers use it to drop any
		// playback that no longer matches the settings.
		switch (state) {
		case 0:
			bottomLayout.setVisibility(View.GONE);
			playProgressLayout.setVisibility(View.VISIBLE);
			// The label total comes from ttsData.duration, while the bar's maximum comes from the
			// player.
			playDurText.setText(formatDuration(0, (int) ttsData.duration));
			durationBar.setProgress(0);
			durationBar.setMax(player.getDuration());
			playPauseButton.setImageResource(R.drawable.btn_pause_black);
			break;
		case 1:
			playPauseButton.setImageResource(R.drawable.btn_play_black);
			break;
		case 2:
			if (player != null) {
				player.release();
				player = null;
			}
			bottomLayout.setVisibility(View.VISIBLE);
			playProgressLayout.setVisibility(View.GONE);
			playDurText.setText("00:00/00:00");
			durationBar.setProgress(0);
			playPauseButton.setImageResource(R.drawable.btn_play_black);
			break;
		}
	}

	/**
	 * Enables or greys out every background-music control together. It also resets offsetSeconds,
	 * so toggling the switch or picking music discards a custom offset.
	 */
	private void updateBgmViews() {
		if (bgmEnabled) {
			bgmSwitchTitle.setText(getString(R.string.bg_music_turn_on));
			offsetSeconds = 5;
			offsetText.setText(offsetSeconds + "S");
			findViewById(R.id.ttssettings_musicchoose_layout).setEnabled(true);

			((TextView) findViewById(R.id.ttssettings_bgmusic_remind)).setTextColor(Color.parseColor("#333333"));
			((TextView) findViewById(R.id.ttssettings_bgmusic_title)).setTextColor(Color.parseColor("#333333"));

			((TextView) findViewById(R.id.text_offset_title)).setTextColor(Color.parseColor("#333333"));
			((TextView) findViewById(R.id.text_offset_dur)).setTextColor(Color.parseColor("#333333"));
			findViewById(R.id.text_offset_time_minus).setEnabled(true);
			findViewById(R.id.text_offset_time_plus).setEnabled(true);

			((TextView) findViewById(R.id.bgm_set_title)).setTextColor(Color.parseColor("#333333"));
			bgmPlayEndCheck.setEnabled(true);
			((TextView) findViewById(R.id.bgm_dur_title)).setTextColor(Color.parseColor("#333333"));
			findViewById(R.id.bgm_dur_time_minus).setEnabled(true);
			findViewById(R.id.bgm_dur_time_plus).setEnabled(true);
			((TextView) findViewById(R.id.bgm_dur_dur)).setTextColor(Color.parseColor("#333333"));
			((TextView) findViewById(R.id.bgm_vol_set_title)).setTextColor(Color.parseColor("#333333"));
			bgmVolumeCheck.setEnabled(true);
			((TextView) findViewById(R.id.bgmusic_volume_title)).setTextColor(Color.parseColor("#333333"));
			bgmVolumeSeek.setEnabled(true);
		} else {
			bgmSwitchTitle.setText(getString(R.string.bg_music_turn_off));
			offsetSeconds = 0;
			offsetText.setText(offsetSeconds + "S");
			findViewById(R.id.ttssettings_musicchoose_layout).setEnabled(false);
			
			((TextView) findViewById(R.id.ttssettings_bgmusic_remind)).setTextColor(Color.parseColor("#999999"));
			((TextView) findViewById(R.id.ttssettings_bgmusic_title)).setTextColor(Color.parseColor("#999999"));

			((TextView) findViewById(R.id.text_offset_title)).setTextColor(Color.parseColor("#999999"));
			((TextView) findViewById(R.id.text_offset_dur)).setTextColor(Color.parseColor("#999999"));
			findViewById(R.id.text_offset_time_minus).setEnabled(false);
			findViewById(R.id.text_offset_time_plus).setEnabled(false);

			((TextView) findViewById(R.id.bgm_set_title)).setTextColor(Color.parseColor("#999999"));
			bgmPlayEndCheck.setEnabled(false);
			((TextView) findViewById(R.id.bgm_dur_title)).setTextColor(Color.parseColor("#999999"));
			findViewById(R.id.bgm_dur_time_minus).setEnabled(false);
			findViewById(R.id.bgm_dur_time_plus).setEnabled(false);
			((TextView) findViewById(R.id.bgm_dur_dur)).setTextColor(Color.parseColor("#999999"));
			((TextView) findViewById(R.id.bgm_vol_set_title)).setTextColor(Color.parseColor("#999999"));
			bgmVolumeCheck.setEnabled(false);
			((TextView) findViewById(R.id.bgmusic_volume_title)).setTextColor(Color.parseColor("#999999"));
			bgmVolumeSeek.setEnabled(false);
		}
	}

	/**
	 * Type 1 works use the "text" wording in the tips; every other type uses "record".
	 */
	private void updateTipTexts() {
		loopTimesText.setText("" + loopTimes);
		intervalText.setText(intervalSeconds + "S");
		offsetText.setText(offsetSeconds + "S");
		bgmDurText.setText(bgmContinueSeconds + "S");

		if (1 == ttsData.type) {
			offsetTipText.setText(String.format(getString(R.string.bgm_delay_tip), offsetSeconds, getString(R.string.text)));
			continueTipText.setText(String.format(getString(R.string.bgm_continue_tip), bgmContinueSeconds, getString(R.string.text)));
		} else {
			offsetTipText.setText(String.format(getString(R.string.bgm_delay_tip), offsetSeconds, getString(R.string.record)));
			continueTipText.setText(String.format(getString(R.string.bgm_continue_tip), bgmContinueSeconds, getString(R.string.record)));
		}
	}

	private void chargeAndExport() {
		// When remote config charges on save, coins are taken before mixing, once per work. Both
		// paths end in saveAndFinish, which applies its own free-limit check.
		if (RemoteConfig.getInstance(this).isChargeWhenSave() && !ttsData.charged) {
			// Price comes from the voice and text length, and only element 0 is used. A null
			// result leaves the price at 0.
			int[] consumes = VoicePersonManage.instance(TTsSettingsActivity.this).getAnchorPriceByName(ttsData.voiceName, ttsData.textLength);
			int consume = 0;
			if (consumes != null) {
				consume = consumes[0];
				int secondPrice = consumes[1];
			}
			String message;
			// Type 3 uses the record hint, which takes only the price; other types also show the
			// text length.
			if (3 == ttsData.type) {
				message = String.format(getString(R.string.charge_hint_record), consume);
			} else {
				message = String.format(getString(R.string.charge_hint_text), ttsData.text.length(), consume);
			}
			final int price = consume;
			DialogHelper.showConfirmDialog(TTsSettingsActivity.this, getString(R.string.save_charge), message, new DialogHelper.ConfirmCallback() {
				
				@Override
				public void onConfirm() {
					// Title order: a fixed title for type 3, else the work's own title, else the
					// first 50 characters of the text, else defaultTitle.
					String title = ttsData.defaultTitle;
					if (3 == ttsData.type) {
						title = getString(R.string.title_record);
					} else if (ttsData.title != null && StringUtils.isNotEmpty(ttsData.title) && !StringUtils.isEmpty(ttsData.title)) {
						title = ttsData.title;
					} else if (ttsData.text != null && StringUtils.isNotEmpty(ttsData.text) && !StringUtils.isEmpty(ttsData.text)) {
						title = ttsData.text.length() > 50 ? ttsData.text.substring(0, 50) : ttsData.text;
					}
					CoinManager.getInstance(TTsSettingsActivity.this).consume(price, title, CoinManager.exportType, new ConsumeCallback() {
						@Override
						public void onSuccess() {
							// Marked charged before saving, so the outer check on ttsData.charged
							// skips this dialog next time and saveAndFinish treats the work as
							// paid.
							ttsData.charged = true;
							ChargeRepository.getInstance(TTsSettingsActivity.this).saveTtsData(ttsData);
							TtsDatabaseHelper.getInstance(TTsSettingsActivity.this).updateRecord(ttsData);

							// Reuses a mix already built by a preview with unchanged settings.
							// Otherwise it mixes again with audioReady set, so encodeCallback
							// saves.
							if (shouldDeleteTempFiles && StringUtils.isNotEmpty(ttsData.mixPcmFileName) && new File(ttsData.mixPcmFileName).exists()) {
								saveAndFinish();
							} else {
								audioReady = true;
								prepareMix();
							}
							EventLogger.logSelectContent(TTsSettingsActivity.this, "Export_MP3_File_Coin_Consume", String.format("%d", ttsData.textLength));
						}

						@Override
						public void onFailure() {

						}
					});
				}
				
				@Override
				public void onCancel() {
					
				}
			});

		} else {
			// No charge now; saveAndFinish still charges if the text is over the free limit.
			if (shouldDeleteTempFiles && StringUtils.isNotEmpty(ttsData.mixPcmFileName) && new File(ttsData.mixPcmFileName).exists()) {
				saveAndFinish();
			} else {
				audioReady = true;
				prepareMix();
			}
		}
	}
	
	/**
	 * Re-posts itself every 200 ms while a player exists, updating the label and bar from the
	 * player position in milliseconds.
	 */
	private void updateProgress() {
		if (null != player) {
			playDurText.setText(formatDuration(player.getPosition(), (int) ttsData.duration));
			durationBar.setProgress(player.getPosition());

			Message progressMsg = progressHandler.obtainMessage(2);
			progressHandler.sendMessageDelayed(progressMsg, 200);

		}
	}

	/**
	 * Acts only on result code 1001, whatever the request code. RESULT_OK and other codes change
	 * nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != RESULT_OK) {
			if (resultCode == 1001) {
				// An empty stored music name turns background music off and persists that.
				// Otherwise the track is looked up again.
				if (AppPreferences.getInstance(TTsSettingsActivity.this).getBackgroundMusicName().equals("")) {
					bgmEnabled = false;
					AppPreferences.getInstance(TTsSettingsActivity.this).setBackgroundMusic(false);
				} else {
					loadBgmSelection();
				}
				shouldDeleteTempFiles = false; // 清除混音标识
				setPlayState(2);
				bgmSwitch.setChecked(bgmEnabled);
				updateBgmViews();
				bgmTitleText.setText(AppPreferences.getInstance(TTsSettingsActivity.this).getBackgroundMusicName());
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Every settings case below clears shouldDeleteTempFiles and stops playback, so the next
		// preview or save remixes.
		switch (v.getId()) {
		case R.id.ttssettings_musicchoose_layout:
			shouldDeleteTempFiles = false; // 清除混音标识
			setPlayState(2);
			Intent intent = new Intent(this, SelectMusicActivity.class);
			startActivityForResult(intent, 1000);
			break;
		case R.id.text_loop_time_minus:
			// The minus icon turns to minus_nor on reaching the lower bound, and back to minus_sel
			// in the plus case when leaving it.
			if (loopTimes > 1) {
				loopTimes--;

				if (1 == loopTimes) {
					loopMinusButton.setImageResource(R.drawable.minus_nor);
				}
			}
			loopTimesText.setText("" + loopTimes);
			shouldDeleteTempFiles = false;
			setPlayState(2);
			break;

		case R.id.text_loop_time_plus:
			if (loopTimes == 1) {
				loopMinusButton.setImageResource(R.drawable.minus_sel);
			}
			// At 10 the toast is shown and the method returns before the mix is invalidated, so
			// the old preview stays valid.
			if (loopTimes == 10) {
				Toast.makeText(this, getString(R.string.loop_times_to_max), Toast.LENGTH_LONG).show();
				return;
			}
			loopTimes++;
			loopTimesText.setText("" + loopTimes);
			shouldDeleteTempFiles = false;
			setPlayState(2);
			break;
		case R.id.text_intvl_time_minus:
			if (intervalSeconds > 0) {
				intervalSeconds--;

				if (0 == intervalSeconds) {
					intervalMinusButton.setImageResource(R.drawable.minus_nor);
				}
			}
			intervalText.setText(intervalSeconds + "S");
			shouldDeleteTempFiles = false;
			setPlayState(2);
			break;
		case R.id.text_intvl_time_plus:
			if (0 == intervalSeconds) {
				intervalMinusButton.setImageResource(R.drawable.minus_sel);
			}
			intervalSeconds++;
			intervalText.setText(intervalSeconds + "S");
			shouldDeleteTempFiles = false;
			setPlayState(2);
			break;

		case R.id.text_offset_time_minus:
			if (offsetSeconds > 0) {
				offsetSeconds--;

				if (0 == offsetSeconds) {
					offsetMinusButton.setImageResource(R.drawable.minus_nor);
				}
			}
			offsetText.setText(offsetSeconds + "S");
			shouldDeleteTempFiles = false;
			setPlayState(2);
			if (1 == ttsData.type) {
				offsetTipText.setText(String.format(getString(R.string.bgm_delay_tip), offsetSeconds, getString(R.string.text)));
			} else {
				offsetTipText.setText(String.format(getString(R.string.bgm_delay_tip), offsetSeconds, getString(R.string.record)));
			}
			break;
		case R.id.text_offset_time_plus:
			if (0 == offsetSeconds) {
				offsetMinusButton.setImageResource(R.drawable.minus_sel);
			}
			offsetSeconds++;
			offsetText.setText(offsetSeconds + "S");
			shouldDeleteTempFiles = false;
			setPlayState(2);
			if (1 == ttsData.type) {
				offsetTipText.setText(String.format(getString(R.string.bgm_delay_tip), offsetSeconds, getString(R.string.text)));
			} else {
				offsetTipText.setText(String.format(getString(R.string.bgm_delay_tip), offsetSeconds, getString(R.string.record)));
			}
			break;
		case R.id.bgm_dur_time_minus:
			// Ignored while the music plays to the end, since the duration is then unused.
			if (playBgmToEnd) {
				break;
			}
			if (bgmContinueSeconds > 1) {
				bgmContinueSeconds--;

				if (1 == bgmContinueSeconds) {
					bgmDurMinusButton.setImageResource(R.drawable.minus_nor);
				}
			}
			bgmDurText.setText(bgmContinueSeconds + "S");
			shouldDeleteTempFiles = false;
			setPlayState(2);
			if (1 == ttsData.type) {
				continueTipText.setText(String.format(getString(R.string.bgm_continue_tip), bgmContinueSeconds, getString(R.string.text)));
			} else {
				continueTipText.setText(String.format(getString(R.string.bgm_continue_tip), bgmContinueSeconds, getString(R.string.record)));
			}
			break;
		case R.id.bgm_dur_time_plus:
			if (playBgmToEnd) {
				break;
			}
			if (1 == bgmContinueSeconds) {
				bgmDurMinusButton.setImageResource(R.drawable.minus_sel);
			}
			bgmContinueSeconds++;
			bgmDurText.setText(bgmContinueSeconds + "S");
			shouldDeleteTempFiles = false;
			setPlayState(2);
			if (1 == ttsData.type) {
				continueTipText.setText(String.format(getString(R.string.bgm_continue_tip), bgmContinueSeconds, getString(R.string.text)));
			} else {
				continueTipText.setText(String.format(getString(R.string.bgm_continue_tip), bgmContinueSeconds, getString(R.string.record)));
			}
			break;
		// Result 1008 plus navigating = true makes onDestroy delete this work's temporary files.
		case R.id.back:
			navigating = true;
			setResult(1008);
			finish();
			break;
		// Play/pause on the progress bar; startPlayback pauses if playing and restarts otherwise.
		case R.id.play_pb_btn:
			if (ttsData.mixPcmFileName != null) {
				startPlayback(ttsData.mixPcmFileName);
			} else {
				startPlayback(ttsData.rawPcmFileName);
			}
			break;
		// Preview. previewing stops a finished mix from opening the save dialog. A mix is built
		// only if the settings changed since the last one.
		case R.id.bot_layout:
			previewing = true;
			if (!shouldDeleteTempFiles) {
				prepareMix();
			} else {
				if (ttsData.mixPcmFileName != null) {
					startPlayback(ttsData.mixPcmFileName);
				} else {
					startPlayback(ttsData.rawPcmFileName);
				}
			}
			break;
		// Save. A priced track must be unlocked first; the unlock path calls chargeAndExport
		// itself after payment.
		case R.id.next:
			if (1 == ttsData.type) {
				EventLogger.logSelectContent(this, "ttsSave", DeviceInfo.getDeviceInfo());
			} else if (3 == ttsData.type) {
				EventLogger.logSelectContent(this, "recordAddBg", DeviceInfo.getDeviceInfo());
			}
			previewing = false;
			if (checkMusicUnlocked(selectedMusic)) {
				chargeAndExport();
			}
			break;
		case R.id.tts_vol_music_img:
			// Acts only above 99, the same threshold onProgressChanged uses to open the dialog.
			if (bgmVolumeSeek.getProgress() > 99) {
				new VolumeDialog(TTsSettingsActivity.this, 1, 1 == ttsData.type);
				shouldDeleteTempFiles = false;
				setPlayState(2);
			}
			break;
		case R.id.tts_vol_text_img:
			if (ttsVolumeSeek.getProgress() > 99) {
				new VolumeDialog(TTsSettingsActivity.this, 2, 1 == ttsData.type);
				shouldDeleteTempFiles = false;
				setPlayState(2);
			}
			break;
		}
	}

	private void saveAndFinish() {
		if (previewing) {
			return;
		}
		DialogHelper.showNoteDialog(TTsSettingsActivity.this, ttsData, new DialogHelper.ConfirmCallback() {
			
			@Override
			public void onConfirm() {
				// Any old lyric file is deleted first; writeTimedLyrics below writes it again for
				// text works.
				if (null != ttsData.lrcFileName) {
					File file = new File(ttsData.lrcFileName);
					file.delete();
				}
				if (null != selectedMusic && bgmEnabled) {
					ttsData.bgMusicName = selectedMusic.name;
				}
				// The lyric timing uses the raw voice length, while the stored duration prefers
				// the mix length, which includes loops, gaps and offset.
				int duration = PcmUtils.calcDuration((int) new File(ttsData.rawPcmFileName).length(), 16, 16000);
				if (ttsData.mixPcmFileName != null) {
					ttsData.duration = PcmUtils.calcDuration((int) new File(ttsData.mixPcmFileName).length(), 16, 16000);
				} else {
					ttsData.duration = duration;
				}
				if (ttsData.text != null) {
					ttsData.textLength = ttsData.text.length();
					LyricExporter.writeTimedLyrics(ttsData.lrcFileName, loopTimes, offsetSeconds, intervalSeconds, ttsData.text, duration);
				}
				
				// Stored before the free check, so the updated data is kept even when a charge
				// follows or fails.
				ChargeRepository.getInstance(TTsSettingsActivity.this).saveTtsData(ttsData);
				// Saved free when the work is marked available, the text is within the limit, or
				// it was already charged.
				if (ttsData.available || ttsData.textLength <= freeCharLimit || ttsData.charged) {
					ChargeRepository.getInstance(TTsSettingsActivity.this).saveTtsData(ttsData);
					TtsDatabaseHelper.getInstance(TTsSettingsActivity.this).insertRecord(ttsData);
					sendBroadcast(new Intent("texttomp3_complite"));
					Intent workListIntent = new Intent(TTsSettingsActivity.this, WorkListActivity.class);
					
					startActivity(workListIntent);
					
					setResult(RESULT_OK);
					navigating = false;
					finish();
				} else {
					int[] consumes = VoicePersonManage.instance(TTsSettingsActivity.this).getAnchorPriceByName(ttsData.voiceName, ttsData.textLength);
					final int consume = consumes != null ? consumes[0] : 0;
					// For text over 20 characters, the first 19 are sanitized, and a result longer
					// than 10 keeps only 9. For example, 30 characters becomes at most a
					// 9-character title. Shorter text is sanitized whole.
					String charge_title = ttsData.text;
					if (ttsData.text.length() > 20) {
						charge_title = StringUtils.sanitize(ttsData.text.substring(0, 19));
						if (charge_title.length() > 10) {
							charge_title = charge_title.substring(0, 9);
						}
					} else {
						charge_title = StringUtils.sanitize(ttsData.text);
					}
					// Without a price, nothing is saved and the screen stays open.
					if (consumes != null) {
						CoinManager.getInstance(TTsSettingsActivity.this).consume(consume, charge_title, CoinManager.exportType, new ConsumeCallback() {
							@Override
							public void onSuccess() {
								ttsData.charged = true;
								// status receives the price that was paid.
								ttsData.status = consume;
								ChargeRepository.getInstance(TTsSettingsActivity.this).saveTtsData(ttsData);
								TtsDatabaseHelper.getInstance(TTsSettingsActivity.this).insertRecord(ttsData);
								sendBroadcast(new Intent("texttomp3_complite"));
								Intent workListIntent = new Intent(TTsSettingsActivity.this, WorkListActivity.class);
								startActivity(workListIntent);
								
								setResult(RESULT_OK);
								navigating = false;
								finish();
							}

							@Override
							public void onFailure() {

							}
						});
					}
				}
			}
			
			@Override
			public void onCancel() {
				
			}
		});
	}

	private void prepareMix() {
		try {
			// No mix is needed when nothing would change the raw clip, or when no music name is
			// stored. Then mixPcmFileName is cleared, so playback and saving use the raw file.
			if ((selectedMusic == null && loopTimes == 1 && offsetSeconds <= 0 && bgmContinueSeconds <= 0 && !playBgmToEnd && getBgmVolume() == 0.0f) || AppPreferences.getInstance(TTsSettingsActivity.this).getBackgroundMusicName().equals("")) {
				ttsData.mixPcmFileName = null;
				if (audioReady) {
					ChargeRepository.getInstance(TTsSettingsActivity.this).saveTtsData(ttsData);
					setResult(RESULT_OK);
					saveAndFinish();
				} else {
					shouldDeleteTempFiles = true;
					startPlayback(ttsData.rawPcmFileName);
				}
			} else {
				loadingDialog = DialogHelper.showProgressDialog(TTsSettingsActivity.this, getString(R.string.encoding));
				// An mp3 counts when its format says so or its path ends in "mp3". Its decoded PCM
				// is cached as path + ".pcm" and reused when present; otherwise a new thread
				// decodes it, and onComplete continues with mixAudio.
				if (bgmEnabled && ("mp3".equalsIgnoreCase(selectedMusic.format) || (StringUtils.isNotEmpty(selectedMusic.filePath) && selectedMusic.filePath.endsWith("mp3")))) {
					String pcmFilePath = selectedMusic.filePath + ".pcm";
					if (new File(pcmFilePath).exists()) {
						mixAudio();
					} else {
						decodeTask = new AudioConvertTask(selectedMusic.filePath, pcmFilePath, this, selectedMusic.decodeParam);
						decodeThread = new Thread(decodeTask);
						decodeThread.start();
					}
				} else {
					mixAudio();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void mixAudio() {
		// Both volumes are fractions from AppPreferences, the music volume being 0 when music is
		// off.
		float bgmVolume = getBgmVolume();
		float ttsVoice = getTtsVolume();

		// Built from the voice data dir, the work's filetime and "mix.pcm", so every mix for this
		// work targets the same path and each work has its own.
		ttsData.mixPcmFileName = String.format("%s%smix.pcm", AppDirs.getVoiceDataDir(), ttsData.filetime);
		int ttsDuration = PcmUtils.calcDuration((int) new File(ttsData.rawPcmFileName).length(), 16, 16000);

		String bgmMusicPath = null;
		// mp3 tracks are read from their decoded ".pcm" file, other files directly. A built-in
		// track also passes its rawResId to BgmMixer.
		if (selectedMusic != null) {
			if ("mp3".equalsIgnoreCase(selectedMusic.format) || (StringUtils.isNotEmpty(selectedMusic.filePath) && selectedMusic.filePath.endsWith("mp3"))) {
				bgmMusicPath = selectedMusic.filePath + ".pcm";
			} else {
				bgmMusicPath = selectedMusic.filePath;
			}
		}
		// Background music is mixed only when it is on, audible and named; otherwise
		// AudioConcatTask only loops the voice with gaps and offset.
		if (bgmEnabled && bgmVolume > 0 && (!AppPreferences.getInstance(TTsSettingsActivity.this).getBackgroundMusicName().equals(""))) {
			new BgmMixer(ttsData.rawPcmFileName, bgmMusicPath, selectedMusic != null ? selectedMusic.rawResId : null, loopTimes, intervalSeconds, offsetSeconds,
					(playBgmToEnd) ? 0 : bgmContinueSeconds, ttsData.mixPcmFileName, bgmVolume, ttsVoice, encodeCallback, ttsDuration, keepBgmVolume, playBgmToEnd).startWithListener(encodeCallback);
		} else {
			new AudioConcatTask(ttsData.rawPcmFileName, loopTimes, intervalSeconds, offsetSeconds, ttsData.mixPcmFileName, encodeCallback, ttsDuration).startWithListener(encodeCallback);
		}

	}

	/**
	 * Starts polling position and resizes the bar to the actual length.
	 */
	@Override
	public void onPlaybackStarted() {
		Message progressMsg = progressHandler.obtainMessage(2);
		progressHandler.sendMessageDelayed(progressMsg, 200);
		durationBar.setMax(player.getDuration());
		playPauseButton.setImageResource(R.drawable.btn_pause_black);
	}

	@Override
	public void onPlaybackPaused() {
	}

	@Override
	public void onPlaybackStopped() {
		playPauseButton.setImageResource(R.drawable.btn_play_black);
		progressHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onPlaybackCompleted() {
		playPauseButton.setImageResource(R.drawable.btn_play_black);
		progressHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * Posted to the UI thread before it touches the dialog. Code -2 shows the storage-shortage
	 * hint; any other code shows the damaged-music message.
	 */
	@Override
	public void onError(final int errCode, int extra) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String message = getString(R.string.music_damage);
				if (errCode == -2) {
					message = getString(R.string.storage_shortage_hint);
				}
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
				Toast.makeText(TTsSettingsActivity.this, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void onProgress(int percent, int total, int progress) {

	}

	/**
	 * Ignores both arguments, because mixAudio rebuilds the ".pcm" path from selectedMusic.
	 */
	@Override
	public void onComplete(String rawFile, int duration) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mixAudio();
			}
		});
	}

	/**
	 * Returns true, letting the caller go on, when there is no track, it is free, or music is off.
	 * Otherwise it shows the unlock dialog and returns false.
	 */
	boolean checkMusicUnlocked(final DownloadTask task) {
		if (task != null && task.price != 0 && bgmSwitch.isChecked()) {
			String hint = String.format(getString(R.string.unlock_music), task.price);
			DialogHelper.showThreeButtonDialog(this, getString(R.string.music_lock_hint), hint, getString(R.string.select_other_music), getString(R.string.cancel), new DialogHelper.ChoiceCallback() {
				
				@Override
				public void onChoice(int which) {
					// Choice 0 pays for the track. On success it sets the price to 0, records the
					// unlock for store or local tracks, saves the queue, stores the name, and
					// continues the save through chargeAndExport.
					if (which == 0) {
						CoinManager.getInstance(TTsSettingsActivity.this).consume(task.price, getString(R.string.music_lock), CoinManager.musicLockType, new ConsumeCallback() {
							@Override
							public void onSuccess() {
								task.price = 0;
								if (task.source == DownloadTask.Source.Store) {
									MusicDatabaseHelper.getInstance(TTsSettingsActivity.this).unlockMusic(task.id);
									PayInfoManager.getInstance(TTsSettingsActivity.this).queryPayOrders("", null);
								} else if (task.source == DownloadTask.Source.Local) {
									LocalMusicManager.getInstance(TTsSettingsActivity.this).remove(task);
								}
								DownloadManager.getInstance(TTsSettingsActivity.this).saveQueue();

								EventLogger.logSelectContent(TTsSettingsActivity.this,
										"Music_Coin_Consume", task.name);
								AppPreferences.getInstance(TTsSettingsActivity.this).setBackgroundMusicName(task.name);
								chargeAndExport();
							}

							@Override
							public void onFailure() {

							}
						});
					} else if (which == 1) {
						shouldDeleteTempFiles = false; // 清除混音标识
						setPlayState(2);

						Intent intent = new Intent(TTsSettingsActivity.this, SelectMusicActivity.class);
						startActivityForResult(intent, 1000);
					}
				}
			});
			return false;
		} else {
			return true;
		}
	}

	protected void loadBgmSelection() {
		// Looks in getLocalMusicTasks, then getStoreMusicTasks, matching names without regard to case. A
		// miss or an empty stored name falls back to the built-in "Free" track and writes that
		// name back, so the stored name is never empty after this.
		ArrayList<DownloadTask> localMusics = DownloadManager.getInstance(MyApplication.getInstance()).getLocalMusicTasks();
		ArrayList<DownloadTask> storeMusics = DownloadManager.getInstance(MyApplication.getInstance()).getStoreMusicTasks();
		DownloadTask defaultMusic = new DownloadTask();
		defaultMusic.name = "Free";
		defaultMusic.price = 0;
		defaultMusic.source = DownloadTask.Source.Raw;
		defaultMusic.rawResId = R.raw.diamond;

		ArrayList<DownloadTask> availableMusics = new ArrayList<DownloadTask>();
		// Only local tracks are copied into this list; store tracks are searched directly
		// afterwards.
		availableMusics.addAll(localMusics);
		int mSize = availableMusics.size();
		String bgMusic = AppPreferences.getInstance(TTsSettingsActivity.this).getBackgroundMusicName();

		if (StringUtils.isNotEmpty(bgMusic)) {
			boolean found = false;
			for (int i = 0; i < mSize; ++i) {
				DownloadTask music = availableMusics.get(i);
				if (music.name.equalsIgnoreCase(bgMusic)) {
					selectedMusic = music;
					found = true;
					break;
				}
			}

			if (!found) {
				for (int i = 0; i < storeMusics.size(); ++i) {
					DownloadTask music = storeMusics.get(i);
					if (music.name.equalsIgnoreCase(bgMusic)) {
						selectedMusic = music;
						found = true;
						break;
					}
				}
			}
			if (!found) {
				selectedMusic = defaultMusic;
				AppPreferences.getInstance(TTsSettingsActivity.this).setBackgroundMusicName(defaultMusic.name);
			}
		} else {
			selectedMusic = defaultMusic;
			AppPreferences.getInstance(TTsSettingsActivity.this).setBackgroundMusicName(defaultMusic.name);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: ttsData must exist before any view setup reads its type. loadBgmSelection
		// runs before the title text is filled because it may write the default name.
		// updateBgmViews comes last because it uses check boxes and seek bars found further down.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tts_settings);

		Intent intent = getIntent();
		ttsData = (TtsData) intent.getSerializableExtra("key_tts_data");

		if (ttsData == null) {
			finish();
			return;
		}

		freeCharLimit = RemoteConfig.getInstance(this).getFreeSaveTextSize();

		loadBgmSelection();

		bgmEnabled = AppPreferences.getInstance(TTsSettingsActivity.this).isBackgroundMusic();

		findViewById(R.id.ttssettings_musicchoose_layout).setOnClickListener(this);
		bgmSwitchTitle = (TextView) findViewById(R.id.bgmusic_sw_title);
		bgmSwitch = (CheckBox) findViewById(R.id.bgmusic_sw_btn);
		bgmSwitch.setChecked(bgmEnabled);
		bgmSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AppPreferences.getInstance(TTsSettingsActivity.this).setBackgroundMusic(isChecked);
				bgmEnabled = isChecked;
				shouldDeleteTempFiles = false; // 清除混音标识
				if (bgmEnabled) {
					loadBgmSelection();
					bgmTitleText.setText(AppPreferences.getInstance(TTsSettingsActivity.this).getBackgroundMusicName());
				}
				setPlayState(2);
				updateBgmViews();
			}
		});
		bgmTitleText = (TextView) findViewById(R.id.ttssettings_bgmusic_title);
		bgmTitleText.setText(AppPreferences.getInstance(TTsSettingsActivity.this).getBackgroundMusicName());

		loopTimesText = (TextView) findViewById(R.id.textLoop_times);
		loopPlusButton = (ImageView) findViewById(R.id.text_loop_time_plus);
		loopMinusButton = (ImageView) findViewById(R.id.text_loop_time_minus);
		loopPlusButton.setOnClickListener(this);
		loopMinusButton.setOnClickListener(this);

		intervalText = (TextView) findViewById(R.id.text_intvl_dur);
		intervalPlusButton = (ImageView) findViewById(R.id.text_intvl_time_plus);
		intervalMinusButton = (ImageView) findViewById(R.id.text_intvl_time_minus);
		intervalPlusButton.setOnClickListener(this);
		intervalMinusButton.setOnClickListener(this);

		offsetText = (TextView) findViewById(R.id.text_offset_dur);
		offsetPlusButton = (ImageView) findViewById(R.id.text_offset_time_plus);
		offsetMinusButton = (ImageView) findViewById(R.id.text_offset_time_minus);
		offsetPlusButton.setOnClickListener(this);
		offsetMinusButton.setOnClickListener(this);

		bgmDurDividerText = findViewById(R.id.bgm_dur);
		bgmDurDivider = findViewById(R.id.bgm_dur_divider);
		bgmDurText = (TextView) findViewById(R.id.bgm_dur_dur);
		bgmDurPlusButton = (ImageView) findViewById(R.id.bgm_dur_time_plus);
		bgmDurMinusButton = (ImageView) findViewById(R.id.bgm_dur_time_minus);

		TextView nextButton = (TextView) findViewById(R.id.next);
		nextButton.setText(R.string.save);
		nextButton.setOnClickListener(this);

		TextView titleText = (TextView) findViewById(R.id.title);
		titleText.setText(R.string.bgmusic_title);
		bgmDurPlusButton.setOnClickListener(this);
		bgmDurMinusButton.setOnClickListener(this);

		if (1 == ttsData.type) {
			((TextView) findViewById(R.id.textLoop_set_title)).setText(R.string.tts_loop_times);
			((TextView) findViewById(R.id.textLoop_intvl_title)).setText(R.string.tts_loop_intvl);
			((TextView) findViewById(R.id.text_offset_title)).setText(R.string.tts_play_delay);
			((TextView) findViewById(R.id.bgm_set_title)).setText(R.string.tts_end_play_bgm);
			((TextView) findViewById(R.id.btts_volume_title)).setText(R.string.tts_volume);
		} else {
			((TextView) findViewById(R.id.textLoop_set_title)).setText(R.string.record_loop_times);
			((TextView) findViewById(R.id.textLoop_intvl_title)).setText(R.string.record_loop_intvl);
			((TextView) findViewById(R.id.text_offset_title)).setText(R.string.record_play_delay);
			((TextView) findViewById(R.id.bgm_set_title)).setText(R.string.record_end_play_bgm);
			((TextView) findViewById(R.id.btts_volume_title)).setText(R.string.record_volume);
		}

		bgmPlayEndCheck = (CheckBox) findViewById(R.id.bgm_play_end_btn);
		bgmPlayEndCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				playBgmToEnd = isChecked;
				shouldDeleteTempFiles = false;
				setPlayState(2);
				if (!isChecked) {
					bgmDurDividerText.setVisibility(View.VISIBLE);
					continueTipText.setVisibility(View.VISIBLE);
					bgmDurDivider.setVisibility(View.VISIBLE);
					if (1 == ttsData.type) {
						((TextView) findViewById(R.id.bgm_set_title)).setText(R.string.tts_end_play_bgm);
					} else {
						((TextView) findViewById(R.id.bgm_set_title)).setText(R.string.record_end_play_bgm);
					}
				} else {
					bgmDurDividerText.setVisibility(View.GONE);
					continueTipText.setVisibility(View.GONE);
					bgmDurDivider.setVisibility(View.GONE);
					((TextView) findViewById(R.id.bgm_set_title)).setText(R.string.play_bg_end);
				}
			}
		});

		bgmVolumeCheck = (CheckBox) findViewById(R.id.bgm_vol_check);
		bgmVolumeCheck.setChecked(keepBgmVolume);
		bgmVolumeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				keepBgmVolume = isChecked;
				shouldDeleteTempFiles = false;
				setPlayState(2);
			}
		});

		findViewById(R.id.back).setOnClickListener(this);
		offsetTipText = (TextView) findViewById(R.id.text_offset_set_tip);
		continueTipText = (TextView) findViewById(R.id.bgm_continue_tip_tv);
		updateTipTexts();

		bgmVolumeSeek = (SeekBar) findViewById(R.id.bgmusicSeekId);
		bgmVolumeSeek.setMax(100);

		// Stored volumes are fractions; 0.35 becomes slider position 35.
		int bgPercent = (int) (AppPreferences.getInstance(TTsSettingsActivity.this).getBackgroundMusicVolume() * 100);
		bgmVolumeSeek.setProgress(bgPercent);
		bgmVolumeSeek.setOnSeekBarChangeListener(this);

		ttsVolumeSeek = (SeekBar) findViewById(R.id.tts_vol_seekabr);
		ttsVolumeSeek.setMax(100);

		int ttsPercent = (int) (AppPreferences.getInstance(TTsSettingsActivity.this).getTextVolume() * 100);
		ttsVolumeSeek.setProgress(ttsPercent);
		ttsVolumeSeek.setOnSeekBarChangeListener(this);

		volumeHintText = (TextView) findViewById(R.id.tts_volume_hint);

		bottomLayout = findViewById(R.id.bot_layout);
		bottomLayout.setOnClickListener(this);
		playButton = (TextView) findViewById(R.id.play_btn);
		playButton.setText(R.string.click_listen);
		recordAnim = (AnimationDrawable) getResources().getDrawable(R.drawable.record_anim);
		playAnimView = (ImageView) findViewById(R.id.play_anim);
		progressWheel = (ProgressWheel) findViewById(R.id.progress_wheel);
		progressWheel.setBarWidth(DensityUtils.dpToPx(1.5f));

		playProgressLayout = findViewById(R.id.play_pb_layout);
		playPauseButton = (ImageView) findViewById(R.id.play_pb_btn);
		playPauseButton.setOnClickListener(this);

		durationBar = (SeekBar) findViewById(R.id.dur_bar);
		durationBar.setOnSeekBarChangeListener(this);

		playDurText = (TextView) findViewById(R.id.play_dur);
		
		updateBgmViews();
		
		findViewById(R.id.tts_vol_music_img).setOnClickListener(this);
		findViewById(R.id.tts_vol_text_img).setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (null != player) {
			player.release();
		}
		progressHandler.removeCallbacksAndMessages(null);
		if (navigating && null != ttsData) {
			if (StringUtils.isNotEmpty(ttsData.lrcFileName)) {
				File lyricFile = new File(ttsData.lrcFileName);
				if (lyricFile.exists()) {
					lyricFile.delete();
				}
			}

			if (StringUtils.isNotEmpty(ttsData.rawPcmFileName)) {
				File rawFile = new File(ttsData.rawPcmFileName);
				if (rawFile.exists()) {
					rawFile.delete();
				}
			}

			if (StringUtils.isNotEmpty(ttsData.mixPcmFileName)) {
				File mixFile = new File(ttsData.mixPcmFileName);
				if (mixFile.exists()) {
					mixFile.delete();
				}
			}
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// durationBar also reports here, but its id matches neither volume bar, so only the two
		// volume sliders react. Reaching 100 opens VolumeDialog; lower values show a live
		// percentage hint.
		if (progress > 99) {
			if (R.id.bgmusicSeekId == seekBar.getId()) {
				new VolumeDialog(TTsSettingsActivity.this, 1, 1 == ttsData.type);
			} else if (R.id.tts_vol_seekabr == seekBar.getId()) {
				new VolumeDialog(TTsSettingsActivity.this, 2, 1 == ttsData.type);
			}
		} else {
			if (R.id.bgmusicSeekId == seekBar.getId()) {
				volumeHintText.setText(String.format(getString(R.string.music_volume_size), seekBar.getProgress()));
				volumeHintText.setVisibility(View.VISIBLE);
			} else if (R.id.tts_vol_seekabr == seekBar.getId()) {
				if (1 == ttsData.type) {
					volumeHintText.setText(String.format(getString(R.string.text_volume_size), seekBar.getProgress()));
				} else {
					volumeHintText.setText(String.format(getString(R.string.record_volume_size), seekBar.getProgress()));
				}
				volumeHintText.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// 100 is pulled back to 98 before it is stored, so a saved volume is at most 0.98.
		if (seekBar.getProgress() == 100) {
			seekBar.setProgress(98);
		}

		if (seekBar == bgmVolumeSeek) {
			AppPreferences.getInstance(TTsSettingsActivity.this).setBackgroundMusicVolume(bgmVolumeSeek.getProgress() / 100f);
			shouldDeleteTempFiles = false;
			setPlayState(2);
			volumeHintText.setVisibility(View.GONE);
		} else if (seekBar == ttsVolumeSeek) {
			AppPreferences.getInstance(TTsSettingsActivity.this).setTextVolume(ttsVolumeSeek.getProgress() / 100f);
			shouldDeleteTempFiles = false;
			setPlayState(2);
			volumeHintText.setVisibility(View.GONE);
		} else if (seekBar == durationBar && null != player) {
			player.pause();
			int progress = durationBar.getProgress();

			String filePath = null;
			if (StringUtils.isNotEmpty(ttsData.mixPcmFileName)) {
				if (new File(ttsData.mixPcmFileName).exists()) {
					filePath = ttsData.mixPcmFileName;
				}
			} else {
				filePath = ttsData.rawPcmFileName;
			}
			AudioConfig config = new AudioConfig(filePath, 16000, 1, 16);
			config.setStartPosition(progress);
			player.play(config);
		}
	}

	/**
	 * Returns 0 when music is off, whatever value is stored.
	 */
	public float getBgmVolume() {
		if (!bgmEnabled) {
			return 0.0f;
		} else {
			return AppPreferences.getInstance(TTsSettingsActivity.this).getBackgroundMusicVolume();
		}
	}

	public float getTtsVolume() {
		return AppPreferences.getInstance(TTsSettingsActivity.this).getTextVolume();
	}
}
