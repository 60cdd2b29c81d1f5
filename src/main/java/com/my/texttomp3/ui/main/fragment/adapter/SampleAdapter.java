/*
 * Lists voice samples, each row showing the anchor's name, the sample title, a language flag and
 * an avatar, and plays a sample's audio when its info area is tapped. One AudioPlayer serves all
 * rows and reports back through the PlayerListener callbacks, which update the play button and
 * progress wheel of the row last tapped, held in playingView. onLoading raises the playing flag
 * and onPaused and onCompleted clear it. The click handler reads that flag to decide whether to
 * stop the current sample first. stopPlaying lets the owner halt playback from outside.
 */
package com.my.texttomp3.ui.main.fragment.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.my.texttomp3.MyApplication;
import com.my.texttomp3.R;
import com.my.texttomp3.base.audio.AudioPlayer;
import com.my.texttomp3.bl.bizinterface.model.LanguageSamples;
import com.my.texttomp3.bl.tts.VoicePerson;
import com.my.texttomp3.bl.tts.VoicePersonManage;
import com.my.utils.DeviceInfo;
import com.my.utils.ScreenUtils;

import java.util.List;

public class SampleAdapter extends BaseAdapter implements AudioPlayer.PlayerListener {

    private List<LanguageSamples.ItemsBean> samples;
    private OnSampleClickListener listener;
    private int columns;

    //头像显示索引
    private int[][] avatarResIds = {
            {R.drawable.icon_man_1, R.drawable.icon_man_2, R.drawable.icon_man_3},
            {R.drawable.icon_woman_1, R.drawable.icon_woman_2, R.drawable.icon_woman_3, R.drawable.icon_woman_4, R.drawable.icon_woman_5, R.drawable.icon_woman_6},
    };
    /**
     * These counters pick the next avatar from the man row (3 icons) and the woman row (6 icons)
     * of avatarResIds; they advance on every bind, not once per item.
     */
    private int womanIndex = 0;
    private int manIndex = 0;

    private int mode = 0;
    private boolean playing = false;
    private AudioPlayer player;
    private int selectedPosition = -1;

    /**
     * The work_info view of the row last tapped. onLoading and onReady use it without a null
     * check, so it must be set before play is called.
     */
    private View playingView;


    public SampleAdapter(List<LanguageSamples.ItemsBean> samples, OnSampleClickListener listener, int mode) {
        this.samples = samples;
        this.listener = listener;
        this.mode = mode;

        if (ScreenUtils.getScreenWidth(MyApplication.getAppContext()) > 960) {
            columns = 2;
        } else {
            columns = 1;
        }

        player = new AudioPlayer();
        // The adapter registers itself as the player's listener, so player events arrive in the
        // callbacks below.
        player.setListener(this);
    }


    /**
     * 主播是否为男声
     */
    private boolean isMaleVoice(String title) {
        // Walks every voice from VoicePersonManage and compares its display name mShow with the
        // given anchor name; the first match decides, and a name with no match counts as female.
        List<VoicePerson> voiceList = VoicePersonManage.instance(MyApplication.getAppContext()).getAmzAllList();
        for (VoicePerson person : voiceList) {
            if (person.mShow.equals(title)) {
                return person.isMale();
            }
        }
        return false;
    }

    @Override
    public void onLoading() {
        // Playback counts as active from the start of loading, so a tap during loading also stops
        // the player.
        playing = true;
        playingView.findViewById(R.id.progress_wheel).setVisibility(View.VISIBLE);
        playingView.findViewById(R.id.play_btn).setVisibility(View.GONE);
    }

    @Override
    public void onReady() {
        // Once loading finishes, the wheel is hidden and the button shows the anchor_play image
        // while the sample plays.
        playingView.findViewById(R.id.progress_wheel).setVisibility(View.GONE);
        playingView.findViewById(R.id.play_btn).setVisibility(View.VISIBLE);
        ((ImageView) playingView.findViewById(R.id.play_btn)).setImageResource(R.drawable.anchor_play);
    }

    @Override
    public void onPaused() {
        playing = false;
    }

    @Override
    public void onCompleted() {
        playing = false;
        if (playingView != null) {
            playingView.findViewById(R.id.play_btn).setVisibility(View.VISIBLE);
            ((ImageView) playingView.findViewById(R.id.play_btn)).setImageResource(R.drawable.anchor_pause);
        }
    }

    public void stopPlaying() {
        // Does nothing unless the player reports it is playing; in that case it stops the player
        // and returns the last tapped row's button to the anchor_pause image used for the idle
        // state.
        if (player.isPlaying()) {
            player.stop();
            if (playingView != null) {
                playingView.findViewById(R.id.play_btn).setVisibility(View.VISIBLE);
                ((ImageView) playingView.findViewById(R.id.play_btn)).setImageResource(R.drawable.anchor_pause);
            }
        }
    }

    public interface OnSampleClickListener {
    }

    @Override
    public int getCount() {
        return samples.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SampleViewHolder viewHolder;

        if (convertView == null) {
            convertView = LayoutInflater.from(MyApplication.getAppContext()).inflate(R.layout.sample_child, null);
            viewHolder = new SampleViewHolder();
            viewHolder.nameText = (TextView) convertView.findViewById(R.id.anchor_name);
            viewHolder.titleText = (TextView) convertView.findViewById(R.id.sample_title);
            viewHolder.countryIcon = (ImageView) convertView.findViewById(R.id.country_icon);
            viewHolder.anchorIcon = (ImageView) convertView.findViewById(R.id.anchor_icon);
            viewHolder.workInfo = (RelativeLayout) convertView.findViewById(R.id.work_info);
            // The holder is also stored on workInfo so that the click handler can compare rows by
            // tag.
            viewHolder.workInfo.setTag(viewHolder);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (SampleViewHolder) convertView.getTag();
        }

        final LanguageSamples.ItemsBean item = samples.get(position);
        viewHolder.countryIcon.setImageResource(DeviceInfo.getLanguageIcon(VoicePersonManage.instance(MyApplication.getAppContext()).getLanguageCodeByName(item.getAnchorName())));
        // This default icon is always replaced below, since both avatar branches set an image.
        viewHolder.anchorIcon.setImageResource(R.drawable.icon_women);
        viewHolder.nameText.setText(item.getAnchorName());
        viewHolder.titleText.setText(item.getTitle());

        //显示头像
        if (isMaleVoice(item.getAnchorName())) {
            manIndex = manIndex % avatarResIds[0].length;
            viewHolder.anchorIcon.setImageResource(avatarResIds[0][manIndex++]);
        } else {
            womanIndex = womanIndex % avatarResIds[1].length;
            viewHolder.anchorIcon.setImageResource(avatarResIds[1][womanIndex++]);
        }


        viewHolder.workInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any row tapped earlier is first reset to the idle button with the wheel hidden,
                // whether or not it is still playing.
                if (playingView != null) {
                    playingView.findViewById(R.id.play_btn).setVisibility(View.VISIBLE);
                    playingView.findViewById(R.id.progress_wheel).setVisibility(View.GONE);
                    ((ImageView) playingView.findViewById(R.id.play_btn)).setImageResource(R.drawable.anchor_pause);
                }

                if (playing) {
                    if (playingView != null) {
                        if (player != null) {
                            player.stop();
                        }
                        // Both tags hold a row's view holder, so a match means the same row view
                        // was tapped again. Playback has just been stopped, and returning here
                        // makes that second tap act as a stop rather than a restart.
                        if (v.getTag().equals(playingView.getTag())) {
                            return;
                        }
                    }
                }

                // Any other tap records this row and starts its URL; the player's callbacks then
                // update this row.
                playingView = v;
                player.play(item.getUrl());
            }
        });

        return convertView;
    }


    private static class SampleViewHolder {
        TextView nameText;
        TextView titleText;
        ImageView countryIcon;
        ImageView anchorIcon;
        RelativeLayout workInfo;
    }
}
