/*
 * Lists in a ListView the local musics found when the adapter is built, one row per music with
 * name, artist and size. The play and use buttons pass the row position and its LocalMusic to
 * OnItemActionListener. setPlayingPosition marks which row shows the pause icon.
 */
package com.my.texttomp3.ui.bgmusic;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.texttomp3.R;
import com.my.texttomp3.bl.media.LocalMusic;
import com.my.texttomp3.bl.media.MusicScanner;

import java.util.List;

/**
 * The audio files MusicScanner finds on the device; each row previews (play button) or imports
 * (use button) its music through the listener.
 */
public class LocalMusicAdapter extends BaseAdapter {

    public interface OnItemActionListener {
        void importMusic(int pos, LocalMusic item);
        void togglePlay(int pos, LocalMusic item);
    }

    private final Context context;
    private final OnItemActionListener listener;
    private final List<LocalMusic> musics;
    /**
     * -1 means no row is playing.
     */
    private int playingPosition = -1;

    public LocalMusicAdapter(Context context, OnItemActionListener listener) {
        this.context = context;
        this.listener = listener;
        // Scanned only here; this adapter never scans again.
        this.musics = MusicScanner.scan(context);
    }

    /**
     * Only stores the position; the caller must refresh the list for the icon to move.
     */
    public void setPlayingPosition(int position) {
        playingPosition = position;
    }

    @Override
    public int getCount() {
        return musics.size();
    }

    @Override
    public Object getItem(int position) {
        return musics.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_local_music, parent, false);
        }
        // The info line is the artist plus two spaces when known, then the size in MB with one
        // decimal, e.g. 3145728 bytes shows "3.0M".
        final LocalMusic item = musics.get(position);
        ((TextView) view.findViewById(R.id.music_name)).setText(item.name);
        ((TextView) view.findViewById(R.id.music_info)).setText(
                (item.artist == null ? "" : item.artist + "  ") + String.format("%.1fM", (double) item.size / 1024 / 1024));
        ImageView play = (ImageView) view.findViewById(R.id.play_btn);
        play.setImageResource(position == playingPosition ? R.drawable.btn_pause_black : R.drawable.btn_play_black);
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.togglePlay(position, item);
            }
        });
        view.findViewById(R.id.use_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.importMusic(position, item);
            }
        });
        return view;
    }
}
