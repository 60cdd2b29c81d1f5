/*
 * Shows the online music catalog as groups of tracks, previews a track by streaming its URL, and
 * picks it as background music once its download is done. onCreate builds the view, loads the
 * catalog on a background task and registers with the shared DownloadManager, whose callbacks
 * refresh the list through handler. Clicking a track hands a download task to DownloadManager; a
 * finished one is selected at once, and one selected without force waits in selectedItem until
 * onTaskChanged reports its URL. Every selection stores the track name in AppPreferences and
 * closes the activity with result 1001.
 */
package com.my.texttomp3.ui.bgmusic;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.my.texttomp3.R;
import com.my.texttomp3.bl.bizinterface.MusicListLoader;
import com.my.texttomp3.bl.bizinterface.model.BgMusics;
import com.my.texttomp3.bl.download.DownloadManager;
import com.my.texttomp3.bl.download.DownloadTask;
import com.my.texttomp3.bl.settings.AppPreferences;
import com.my.texttomp3.bl.storage.AppDirs;
import com.my.utils.text.StringUtils;

import java.io.IOException;
import java.util.List;

public class OnlineMusicFragment extends Fragment implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener,
        View.OnClickListener, ExpandableListView.OnChildClickListener,
        DownloadManager.DownloadListener,
        ExpandableMusicAdapter.OnMusicSelectListener {
    MusicListLoader musicLoader;
    View rootView;
    MediaPlayer player;
    ExpandableListView expandableList;
    ExpandableMusicAdapter adapter;
    /**
     * Same list the adapter shows; onChildClick indexes it by group and child position.
     */
    List<BgMusics.ItemsBean> groups;
    /**
     * Group and child of the latest playMusic request, applied to the adapter again in onPrepared.
     */
    int groupIndex;
    int childIndex;
    private TextView failTip;
    /**
     * Track chosen without force and waiting for its download; onTaskChanged selects it when a
     * task with the same URL changes.
     */
    private BgMusics.ItemsBean.ItemBean selectedItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initView();
        loadMusicList();

        // Assigns the single listener field of the shared DownloadManager, replacing any earlier
        // one; onDestroy clears it while it is still this fragment.
        DownloadManager.getInstance(getActivity()).listener = this;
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
        // Cleared only if it still points here, so a listener registered by a newer fragment is
        // left in place.
        if (DownloadManager.getInstance(getActivity()).listener == this) {
            DownloadManager.getInstance(getActivity()).listener = null;
        }
    }

    /**
     * Any message just refreshes the whole list; the handler is bound to the looper of the thread
     * that constructs the fragment, so download callbacks can post refreshes from any thread.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    void initView() {
        rootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_online_music, (ViewGroup) getActivity().findViewById(R.id.viewpager), false);
        failTip = (TextView) rootView.findViewById(R.id.fail_tip);
        expandableList = (ExpandableListView) rootView.findViewById(R.id.exp_list);
        expandableList.setOnChildClickListener(this);

        String name = AppPreferences.getInstance(getContext())
                .getBackgroundMusicName();
        if (name == null || StringUtils.isEmpty(name) || "".equals(name)) {
            //没有背景音
            rootView.findViewById(R.id.no_music).setVisibility(View.GONE);
        } else {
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

    void loadMusicList() {
        rootView.findViewById(R.id.loading_layout)
                .setVisibility(View.VISIBLE);

        // Created on the calling thread so the loader's results, which may arrive on the AsyncTask
        // worker, reach the views on this handler's thread: what 0 carries the group list, what 1
        // means failure.
        final Handler loadHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:

                        List<BgMusics.ItemsBean> musics = (List<BgMusics.ItemsBean>) msg.obj;
                        showMusicList(musics);
                        rootView.findViewById(R.id.loading_layout)
                                .setVisibility(View.GONE);
                        failTip.setVisibility(View.GONE);
                        expandableList.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        rootView.findViewById(R.id.loading_layout)
                                .setVisibility(View.GONE);
                        failTip.setVisibility(View.VISIBLE);
                        expandableList.setVisibility(View.GONE);
                        break;
                }
            }
        };

        new android.os.AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // The loader is created lazily on the worker and kept in the field, so a later
                // loadMusicList reuses it.
                if (musicLoader == null) {
                    musicLoader = new MusicListLoader();
                }
                // The callbacks only build and send a Message; no view is touched from this
                // thread.
                musicLoader.loadMusicList(false, new MusicListLoader.MusicListCallback() {
                    @Override
                    public void onFailure() {
                        Message msg = new Message();
                        msg.what = 1;
                        loadHandler.sendMessage(msg);
                    }

                    @Override
                    public void onSuccess(List<BgMusics.ItemsBean> musics) {
                        Message msg = new Message();
                        msg.what = 0;
                        msg.obj = musics;
                        loadHandler.sendMessage(msg);
                    }
                }, getContext());

                // The user's own list is loaded after loadMusicList returns on this worker; its
                // result is not used here.
                musicLoader.loadUserMusicList(getContext());

                return null;
            }
        }.execute();
    }

    private void showMusicList(List<BgMusics.ItemsBean> items) {
        failTip.setVisibility(View.GONE);
        expandableList.setVisibility(View.VISIBLE);

        groups = items;
        // A new adapter replaces any earlier one each time the catalog arrives.
        adapter = new ExpandableMusicAdapter(items, this,getActivity());
        expandableList.setAdapter(adapter);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (adapter != null) {
            adapter.setPlayingPosition(-1, -1);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        try {
            if (player != null) {
                player.release();
                player = null;
            }

            // Releasing drops the player so the next playMusic creates a fresh one; returning
            // false leaves the error unhandled for MediaPlayer.
            adapter.setPlayingPosition(-1, -1);
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        // Repeats the mark set in playMusic, now that playback has actually started.
        adapter.setPlayingPosition(groupIndex, childIndex);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void selectMusic(BgMusics.ItemsBean.ItemBean item, boolean force) {
        // force chooses at once; otherwise the item only waits in selectedItem until its download
        // reports a change.
        if (force) {
            AppPreferences.getInstance(getContext())
                    .setBackgroundMusicName(item.getName());
            Intent intent = new Intent();
            getActivity().setResult(1001, intent);
            getActivity().finish();
        } else {
            selectedItem = item;
        }
    }

    @Override
    public void playMusic(BgMusics.ItemsBean.ItemBean item, boolean playing, int groupPosition, int position) {
        // With playing set, the call stops current playback if any and returns without starting a
        // track.
        if (playing) {
            if (player != null && player.isPlaying()) {
                adapter.setPlayingPosition(-1, -1);
                adapter.notifyDataSetChanged();
                player.stop();
                player.release();
                player = null;
            }
            return;
        }
        if (player == null) {
            player = new MediaPlayer();
        }
        // Indices are stored before setup so onPrepared can mark the same row.
        groupIndex = groupPosition;
        childIndex = position;
        try {
            player.reset();
            player.setOnCompletionListener(this);
            // 设置音乐流的类型
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            //设置播放错误监听
            player.setOnErrorListener(this);
            player.setOnPreparedListener(this);
            // Streams straight from the track URL, so no download is needed for a preview.
            player.setDataSource(item.getUrl());
            // 准备播放(异步，防止阻塞UI)
            player.prepareAsync();
            // The row is marked while preparation is still running; if setDataSource or an earlier
            // step throws, this is skipped and the exception is only printed.
            adapter.setPlayingPosition(groupIndex, childIndex);
            adapter.notifyDataSetChanged();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                Intent intent = new Intent();
                // Back closes with result 1000, unlike the 1001 used after a selection.
                getActivity().setResult(1000, intent);
                getActivity().finish();
                break;
        }
    }

    @Override
    public void onQueueChanged() {
        // Download callbacks refresh through handler rather than touching the adapter directly.
        handler.sendEmptyMessage(0);
    }

    @Override
    public void onTaskChanged(DownloadTask task) {
        handler.sendEmptyMessage(0);

        //等待下载
        if (selectedItem != null
                && task.url.equals(selectedItem.getUrl())) {
            // A change to the task whose URL matches selectedItem stores the track name and closes
            // the activity, whatever state the task is in.
            AppPreferences.getInstance(getContext())
                    .setBackgroundMusicName(selectedItem.getName());
            Intent intent = new Intent();
            getActivity().setResult(1001, intent);
            getActivity().finish();
        }
    }

    @Override
    public void onTaskProgress(final DownloadTask task, float progress) {
        // Values above 1 update the task's row on the UI thread; 1 or below only trigger a full
        // refresh, so 0.5 posts a refresh while 42 calls updateTask.
        if (progress > 1) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked inside the Runnable because adapter is still null until the catalog
                    // has loaded.
                    if (task == null || adapter == null) return;
                    adapter.updateTask(task);
                }
            });
        } else {
            handler.sendEmptyMessage(0);
        }
    }

    @Override
    public void onTaskInfo(DownloadTask task, int msgCode, String message, String detail) {
        handler.sendEmptyMessage(0);
    }

    @Override
    public void onTaskFailed(DownloadTask task) {
        handler.sendEmptyMessage(0);
    }

    @Override
    public void onTaskPaused(DownloadTask task) {
        handler.sendEmptyMessage(0);
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                int childPosition, long id) {
        // groups is set by showMusicList, which also installs the adapter whose children can be
        // clicked.
        BgMusics.ItemsBean.ItemBean item = groups.get(groupPosition).getItem().get(childPosition);
        // Tasks are matched by URL, so a track already queued or downloaded reuses its task.
        DownloadTask task = DownloadManager.getInstance(getContext()).findTaskByUrl(item.getUrl());
        if (task == null) {
            task = new DownloadTask();
            task.id = item.getId();
            // score must be an integer string; anything else makes Integer.parseInt throw
            // NumberFormatException.
            task.price = Integer.parseInt(item.getScore());
            // The track name is appended to the music directory as is.
            task.filePath = AppDirs.getMusicDir() + item.getName();
            task.url = item.getUrl();
            task.name = item.getName();
            task.size = item.getSize();
            DownloadManager.getInstance(getContext()).switchToTask(task);
        } else {
            DownloadManager.getInstance(getContext()).switchToTask(task);
            // A finished download is chosen immediately with force; in other states the task is
            // only switched in DownloadManager.
            switch (task.state) {
                case Finished:
                    selectMusic(item, true);
                    break;
                default:
                    DownloadManager.getInstance(getContext()).switchToTask(task);
                    break;
            }
        }

        // false leaves the click unconsumed, so the list's default handling still runs.
        return false;
    }
}
