/*
 * Feeds an ExpandableListView with the server's music groups, each group's items as its children.
 * Each child bind looks up the item's DownloadManager task by URL and compares its position with
 * the one set by setPlayingPosition. Those two decide the status text and the play icon.
 * updateTask only redraws, so the lookups run again. Clicks return through OnMusicSelectListener
 * with the item and the state the row showed when it was bound.
 */
package com.my.texttomp3.ui.bgmusic;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.texttomp3.R;
import com.my.texttomp3.bl.bizinterface.model.BgMusics;
import com.my.texttomp3.bl.download.DownloadManager;
import com.my.texttomp3.bl.download.DownloadTask;

import java.util.List;

/**
 * Online musics grouped as the server lists them. A child row shows the music's size, price and
 * download state; its play button previews it and its use button picks it (at once when it is
 * downloaded, otherwise when its download finishes).
 */
public class ExpandableMusicAdapter extends BaseExpandableListAdapter {

    /**
     * selectMusic gets force true only when the item's download task is finished. playMusic gets
     * whether the row was playing when bound, and its position, so the caller can start or stop
     * playback and then call setPlayingPosition.
     */
    public interface OnMusicSelectListener {
        void selectMusic(BgMusics.ItemsBean.ItemBean item, boolean force);
        void playMusic(BgMusics.ItemsBean.ItemBean item, boolean playing, int groupPosition, int position);
    }

    private final List<BgMusics.ItemsBean> groups;
    private final OnMusicSelectListener listener;
    private final Activity activity;
    /**
     * -1 means no row is playing; the two fields together name one child.
     */
    private int playingGroup = -1;
    private int playingChild = -1;

    public ExpandableMusicAdapter(List<BgMusics.ItemsBean> groups, OnMusicSelectListener listener, Activity activity) {
        this.groups = groups;
        this.listener = listener;
        this.activity = activity;
    }

    /**
     * Only stores the position; the icons change after the caller refreshes the list.
     */
    public void setPlayingPosition(int groupPosition, int position) {
        playingGroup = groupPosition;
        playingChild = position;
    }

    /**
     * The task argument is not read: every visible row is rebound and looks up its own task by
     * URL.
     */
    public void updateTask(DownloadTask task) {
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        // A null list counts as no groups.
        return groups == null ? 0 : groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A group whose item list is null shows no children.
        List<BgMusics.ItemsBean.ItemBean> items = groups.get(groupPosition).getItem();
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).getItem().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Positions serve as ids, which is why hasStableIds reports false.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        // Recycled views are reused, so every field below is set on each bind.
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.item_expandable_music_group, parent, false);
        }
        ((TextView) view.findViewById(R.id.music_name)).setText(groups.get(groupPosition).getName());
        return view;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.item_expandable_music_child, parent, false);
        }
        final BgMusics.ItemsBean.ItemBean item = groups.get(groupPosition).getItem().get(childPosition);
        // Captured by the click listener, so a click reports the state shown at bind time.
        final boolean playing = groupPosition == playingGroup && childPosition == playingChild;
        // Looked up by the item's URL on every bind; null when the music was never queued.
        final DownloadTask task = DownloadManager.getInstance(activity).findTaskByUrl(item.getUrl());

        ((TextView) view.findViewById(R.id.music_name)).setText(item.getName());
        ((TextView) view.findViewById(R.id.music_info)).setText(
                item.getSize() + "M  " + activity.getString(R.string.pay_coins_total, Integer.parseInt(item.getScore())));
        // Without a task the status stays empty. While downloading, the progress is truncated,
        // e.g. 42.7 shows "42%".
        String state = "";
        if (task != null) {
            switch (task.state) {
                case Finished:
                    state = activity.getString(R.string.music_downloaded);
                    break;
                case Downloading:
                    state = String.format("%d%%", (int) task.progress);
                    break;
                case Failed:
                    state = activity.getString(R.string.music_download_failed);
                    break;
                // Any other state is shown as waiting.
                default:
                    state = activity.getString(R.string.music_download_waiting);
                    break;
            }
        }
        ((TextView) view.findViewById(R.id.music_state)).setText(state);

        ImageView play = (ImageView) view.findViewById(R.id.play_btn);
        play.setImageResource(playing ? R.drawable.btn_pause_black : R.drawable.btn_play_black);
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.playMusic(item, playing, groupPosition, childPosition);
            }
        });
        view.findViewById(R.id.use_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the task snapshot from bind; a download that finishes later counts only
                // after the row is redrawn.
                listener.selectMusic(item, task != null && task.state == DownloadTask.DownloadState.Finished);
            }
        });
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
