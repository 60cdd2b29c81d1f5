/*
 * Lists music files on the device, previews them with one reused MediaPlayer, and imports a chosen
 * file as the background music. The view is built in onCreate and onCreateView only returns it,
 * while the adapter calls back into togglePlay and importMusic. togglePlay prepares the player
 * asynchronously, onPrepared starts it and marks the row, and onCompletion or onError clear the
 * mark with -1. Importing copies the file into the music directory, records it as a finished local
 * download task, stores its name as the background music and closes the activity with result 1001.
 */
package com.my.texttomp3.ui.bgmusic;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.my.texttomp3.R;
import com.my.texttomp3.base.ui.DialogHelper;
import com.my.texttomp3.bl.remote.RemoteConfig;
import com.my.texttomp3.bl.download.DownloadManager;
import com.my.texttomp3.bl.download.DownloadTask;
import com.my.texttomp3.bl.media.LocalMusic;
import com.my.texttomp3.bl.settings.AppPreferences;
import com.my.texttomp3.bl.storage.AppDirs;
import com.my.utils.FileNames;
import com.my.utils.FileUtils2;
import com.my.utils.text.StringUtils;

import java.io.File;
import java.io.IOException;

public class LocalMusicFragment extends Fragment implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener,
        View.OnClickListener,
        LocalMusicAdapter.OnItemActionListener {
    View rootView;
    MediaPlayer player;
    private ListView listView;
    private LocalMusicAdapter adapter;
    /**
     * Row asked for by the latest togglePlay; onPrepared copies it into the adapter once playback
     * starts.
     */
    private int playingPosition;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.release();
            player = null;
        }
    }

    void initView() {
        // The activity's viewpager is passed only as the parent for layout parameters; false keeps
        // the view detached.
        rootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_local_music, (ViewGroup) getActivity().findViewById(R.id.viewpager), false);
        listView = (ListView) rootView.findViewById(R.id.localbgmusic_listview);

        adapter = new LocalMusicAdapter(getContext(), this);
        listView.setAdapter(adapter);
        // With no local files, the empty-state message takes the list's place.
        if (adapter.getCount() == 0) {
            rootView.findViewById(R.id.noItemRemind).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.localbgmusic_listview).setVisibility(View.GONE);
        }

        String bgname = AppPreferences.getInstance(getContext())
                .getBackgroundMusicName();
        if (bgname == null || StringUtils.isEmpty(bgname) || "".equals(bgname)) {
            //没有背景音
            rootView.findViewById(R.id.no_music).setVisibility(View.GONE);
        } else {
            // When a background music name is stored, no_music clears it to an empty string and
            // closes with result 1001, the code every path in these fragments uses after changing
            // the stored name.
            rootView.findViewById(R.id.no_music).setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            AppPreferences.getInstance(getContext()).setBackgroundMusicName("");

                            Intent intent = new Intent();
                            getActivity().setResult(1001, intent);
                            getActivity().finish();
                        }
                    });
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (adapter != null) {
            // -1 marks no row as playing; the player object is kept for the next togglePlay.
            adapter.setPlayingPosition(-1);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The player is released and dropped so the next togglePlay creates a new one; an
        // exception while showing the toast or updating the adapter is only printed.
        try {
            if (player != null) {
                player.release();
                player = null;
            }
            Toast.makeText(getActivity(), getString(R.string.play_error), Toast.LENGTH_LONG).show();
            adapter.setPlayingPosition(-1);
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returning false tells MediaPlayer the error was not handled; togglePlay also calls this
        // directly on IOException.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        adapter.setPlayingPosition(playingPosition);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void importMusic(int pos, final LocalMusic item) {
        // The dialog supplies the name for the imported track; everything below runs in its
        // onInput callback.
        DialogHelper.showImportAudioDialog(getContext(), item, new DialogHelper.InputCallback() {
            @Override
            public void onInput(String name) {
                // item.path is used as the file path; the check runs when the dialog returns, since
                // the file can vanish while it is open.
                if (!new File(item.path).exists()) {
                    Toast.makeText(getActivity(), getString(R.string.file_not_exist), Toast.LENGTH_LONG).show();
                    return;
                }

                // The entered name follows getMusicDir() directly with .mp3 added and no separator
                // inserted, so a name of rain becomes <musicDir>rain.mp3.
                String targetUri = String.format("%s%s.mp3", AppDirs.getMusicDir(), name);
                // The task key comes from the source path, so importing the same file again finds
                // the earlier task even under a different entered name.
                String taskId = FileNames.getFileName(item.path);
                DownloadTask existingTask = DownloadManager.getInstance(getActivity()).findTaskByKey(taskId);
                // A repeat import copies nothing: the earlier task's name, not the newly entered
                // one, becomes the background music.
                if (existingTask != null) {
                    //本地音频中已存在该任务, 仅使用
                    AppPreferences.getInstance(getActivity())
                            .setBackgroundMusicName(existingTask.name);

                    Intent intent = new Intent();
                    getActivity().setResult(1001, intent);
                    getActivity().finish();
                    return;
                }

                // copyFile's boolean decides between registering the task and showing export_fail;
                // nothing is recorded when the copy fails.
                if (FileUtils2.copyFile(item.path, targetUri)) {
                    DownloadTask task = new DownloadTask();
                    task.key = taskId;
                    // id and key both hold the name taken from the source path, which is how later
                    // imports find this task.
                    task.id = task.key;
                    task.price = RemoteConfig.getInstance(getContext()).getLocalMusicPrice();
                    task.filePath = targetUri;
                    task.source = DownloadTask.Source.Local;
                    task.url = "";
                    task.name = name;
                    task.format = "mp3";
                    // Size in megabytes with one decimal: 3,670,016 bytes / 1024 / 1024 = 3.5,
                    // formatted as "3.5", with the default locale choosing the decimal mark.
                    task.size = String.format("%.1f", (double) item.size / 1024 / 1024);
                    // Added straight to the finished tasks, since no download is needed, and the
                    // queue is saved right after.
                    DownloadManager.getInstance(getContext()).addFinishedTask(task);
                    DownloadManager.getInstance(getContext()).saveQueue();
                    AppPreferences.getInstance(getContext())
                            .setBackgroundMusicName(task.name);

                    Intent intent = new Intent();
                    getActivity().setResult(1001, intent);
                    getActivity().finish();
                } else {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.export_fail), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void togglePlay(int pos, LocalMusic item) {
        // Pressing the row that is currently playing stops and releases the player and clears the
        // mark; any other row switches playback to it.
        if (pos == playingPosition && player != null
                && player.isPlaying()) {
            adapter.setPlayingPosition(-1);
            adapter.notifyDataSetChanged();
            player.stop();
            player.release();
            player = null;
            return;
        }
        if (player == null) {
            player = new MediaPlayer();
        }
        // playingPosition changes even if the setup below throws; the adapter itself is only
        // updated in onPrepared, or cleared through onError when the file cannot be opened.
        playingPosition = pos;
        try {
            // reset() returns a reused player to its idle state, which setDataSource requires.
            player.reset();
            player.setOnCompletionListener(this);
            // 设置音乐流的类型
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            //设置播放错误监听
            player.setOnErrorListener(this);
            player.setOnPreparedListener(this);
            player.setDataSource(item.path);
            // 准备播放(异步，防止阻塞UI)
            player.prepareAsync();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            // Only an IOException goes through onError, which releases the player and shows
            // play_error; the other exceptions are printed and leave the player in place.
            onError(player, 0, 0);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                // Back stops preview playback before finishing, so audio does not continue after
                // the screen closes.
                if (player != null && player.isPlaying()) {
                    player.stop();
                    player.release();
                    player = null;
                }
                getActivity().finish();
                break;
            case R.id.tip:
                DialogHelper.showMessageDialog(getContext(), null, "您可以通过“QQ音乐”下载音乐到本地。");
                break;
        }
    }
}
