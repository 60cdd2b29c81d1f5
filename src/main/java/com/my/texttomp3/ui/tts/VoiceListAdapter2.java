/*
 * Backs an expandable list in which each group is a language and each child is a voice person of
 * that language. Child rows carry a play area that streams a sample through one shared
 * AudioPlayer, and a make button that passes the voice name to OnMakeClickListener. playingView
 * holds the play area last clicked, and the player callbacks swap its progress wheel and play
 * icon. The playing flag, set by the loading and ready callbacks and cleared by the completed and
 * paused callbacks or pausePlayback, decides whether a click or pausePlayback has to pause first.
 */
package com.my.texttomp3.ui.tts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.my.texttomp3.R;
import com.my.texttomp3.base.audio.AudioPlayer;
import com.my.texttomp3.bl.bizinterface.model.LanguageItems;
import com.my.texttomp3.bl.tts.VoicePerson;
import com.my.texttomp3.bl.tts.VoicePersonManage;
import com.my.texttomp3.controller.ProgressWheel;
import com.my.utils.DeviceInfo;
import com.my.utils.ScreenUtils;

import java.util.ArrayList;

public class VoiceListAdapter2 extends BaseExpandableListAdapter implements  AudioPlayer.PlayerListener {
    private ArrayList<LanguageItems> groups;
    private Context context;
    private static final String TAG = "VoiceListAdapter2";
    private boolean playing = false;
    private int screenType;
    /**
     * Null until the first click on a play area; its tag identifies the voice whose sample was
     * requested.
     */
    private View playingView;
    private AudioPlayer player;
    private OnMakeClickListener listener;
    private boolean hideMake = false;
    /**
     * Row 0 holds 3 male icons and row 1 holds 6 female icons, so the index from VoicePersonManage
     * must fit the row chosen by gender.
     */
    private int[][] iconIds = {{R.drawable.icon_man_1,R.drawable.icon_man_2,R.drawable.icon_man_3}, {R.drawable.icon_woman_1,R.drawable.icon_woman_2,R.drawable.icon_woman_3,R.drawable.icon_woman_4,R.drawable.icon_woman_5,R.drawable.icon_woman_6}};



    public VoicePerson getVoicePerson(int groupPosition,int childPosition){
        return groups.get(groupPosition).getAnchors().get(childPosition);
    }
    public String getLanguageCode(int groupPosition){
        return groups.get(groupPosition).getLgCode();
    }
    /**
     * playingView is not checked for null here; the click handler assigns it before calling play.
     */
    @Override
    public void onLoading() {
        playing = true;
        playingView.findViewById(R.id.progress_wheel).setVisibility(View.VISIBLE);
        playingView.findViewById(R.id.play_btn).setVisibility(View.GONE);

    }

    public void setListener(OnMakeClickListener listener) {
        this.listener = listener;
    }

    public void setHideMake(boolean hideMake) {
        this.hideMake = hideMake;
    }

    @Override
    public void onReady() {
        playing = true;
        playingView.findViewById(R.id.progress_wheel).setVisibility(View.GONE);
        playingView.findViewById(R.id.play_btn).setVisibility(View.VISIBLE);
        ((ImageView)playingView.findViewById(R.id.play_btn)).setImageResource(R.drawable.anchor_play);

    }

    /**
     * Only the flag is cleared; the row keeps whatever icons it last showed.
     */
    @Override
    public void onCompleted() {
        playing = false;
    }

    @Override
    public void onPaused() {
        playing = false;
        if(playingView != null) {
            playingView.findViewById(R.id.play_btn).setVisibility(View.VISIBLE);
            ((ImageView) playingView.findViewById(R.id.play_btn)).setImageResource(R.drawable.anchor_pause);
        }
    }
    public interface OnMakeClickListener{
        public void onMakeClick(String voiceName);
    }
    public VoiceListAdapter2(ArrayList<LanguageItems> groups, Context context) {
        this.groups = groups;
        this.context = context;
        init();
    }
    /**
     * screenType becomes 2 for screens wider than 960 pixels and 1 otherwise.
     */
    private void init(){
        if(ScreenUtils.getScreenWidth(context)>960)
            screenType = 2;
        else
            screenType = 1;
        player = new AudioPlayer();
        player.setListener(this);
    }
    /**
     * Does nothing when nothing is loading or playing.
     */
    public void pausePlayback(){
        if(playing){
            player.pause();
            playing = false;
            if(playingView != null) {
                playingView.findViewById(R.id.play_btn).setVisibility(View.VISIBLE);
                ((ImageView) playingView.findViewById(R.id.play_btn)).setImageResource(R.drawable.anchor_pause);
            }
        }

    }
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getVoicePerson(groupPosition,childPosition);
    }

    /**
     * Every child reports id 0, and hasStableIds returns false.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    /**
     * Rows are recycled through the ChildViewHolder stored in the view tag. The make button's
     * position tag and its hideMake visibility are set only when a row is first inflated, so a
     * recycled row keeps those values.
     */
    @Override
    public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewHolder childViewHolder = null;
        final VoicePerson voice = groups.get(groupPosition).getAnchors().get(childPosition);
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.language_choose_item, null);
            childViewHolder = new ChildViewHolder();
            childViewHolder.anchorName = (TextView) convertView.findViewById(R.id.anchor_name);
            childViewHolder.genderIcon = (ImageView) convertView.findViewById(R.id.gender_icon);
            childViewHolder.playBtn = (ImageView) convertView.findViewById(R.id.play_btn);
            childViewHolder.sepLine = convertView.findViewById(R.id.sep_line);
            childViewHolder.playLayout = (RelativeLayout)convertView.findViewById(R.id.play_layout) ;
            childViewHolder.progressWheel = (ProgressWheel)convertView.findViewById(R.id.progress_wheel);
            childViewHolder.makeBtn = (ImageView)convertView.findViewById(R.id.make);
            childViewHolder.makeBtn.setTag(groupPosition +","+ childPosition);
            if(hideMake){
                childViewHolder.makeBtn.setVisibility(View.GONE);
            }else{
                childViewHolder.makeBtn.setVisibility(View.VISIBLE);
            }
            convertView.setTag(childViewHolder);
        } else {
            childViewHolder = (ChildViewHolder) convertView.getTag();
        }
        childViewHolder.sepLine.setVisibility(View.VISIBLE);
        if(voice != null) {
            // The index selects a column in iconIds for the voice's gender.
            int iconIndex = VoicePersonManage.instance(context).getVoicePersonIcon(voice);
            if(voice.isMale()){
                childViewHolder.genderIcon.setImageResource(iconIds[0][iconIndex]);
            }else{
                childViewHolder.genderIcon.setImageResource(iconIds[1][iconIndex]);
            }
            childViewHolder.anchorName.setText(voice.mName);
            // A voice with language code "en-US" and id 5 gets the tag "en_US_5", which also
            // identifies the playing row.
            childViewHolder.playLayout.setTag(voice.mLanguageCode.replaceAll("-","_")+"_"+voice.mId);
            childViewHolder.playLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //如果点击的是正在播放的话，则不再播放立即返回
                    if(playingView != null) {
                        playingView.findViewById(R.id.play_btn).setVisibility(View.VISIBLE);
                        playingView.findViewById(R.id.progress_wheel).setVisibility(View.GONE);
                        ((ImageView) playingView.findViewById(R.id.play_btn)).setImageResource(R.drawable.anchor_pause);
                    }
                    if(playing){
                        if(playingView != null){
                            if(player != null)
                                player.pause();

                            // Clicking the row that is already playing only pauses it, so a second
                            // click acts as stop.
                            if(v.getTag().equals(playingView.getTag())){
                                return;
                            }
                        }
                    }

                    playingView = v;
                    // 试听地址由语言代码和语音人id组成
                    String uri = "http://media.example/audio/voicepersion/sample_"+v.getTag().toString().toLowerCase()+".mp3";
                    player.play(uri);
                }
            });
            childViewHolder.makeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // setListener must have been called before a make button is clicked, because
                    // listener is used without a null check.
                    listener.onMakeClick(voice.mName);
                }
            });
        }
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).getAnchors().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return getLanguageCode(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    /**
     * The group's name and flag come from its first voice, so every group needs at least one
     * voice, or get(0) throws.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder groupViewHolder = null;

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.language_choose_gruop_item, null);
            groupViewHolder = new GroupViewHolder();
            groupViewHolder.lgName = (TextView) convertView.findViewById(R.id.lg_name);
            groupViewHolder.flagIcon = (ImageView)convertView.findViewById(R.id.flag);
            groupViewHolder.groupIcon = (ImageView)convertView.findViewById(R.id.group_icon);
            convertView.setTag(groupViewHolder);
        } else {
            groupViewHolder = (GroupViewHolder) convertView.getTag();
        }
        if(isExpanded){
            groupViewHolder.groupIcon.setBackgroundResource(R.drawable.icon_pulldown);
        }else{
            groupViewHolder.groupIcon.setBackgroundResource(R.drawable.icon_pullup);
        }
        String lgFullName = groups.get(groupPosition).getAnchors().get(0).mLanguage;
        int flagId = DeviceInfo.getLanguageIcon(groups.get(groupPosition).getAnchors().get(0).mLanguageCode);
        if(lgFullName != null){
            // "Chinese Mandarin" is shown as "Mandarin(Chinese)"; with three or more words only
            // the first two are used, so "A B C" becomes "B(A)".
            String[] lgs = lgFullName.split(" ");
            // 有空格时显示为 后半部分(前半部分)
            if(lgs.length >1 ){
                lgFullName = lgs[1]+"("+lgs[0]+")";
            }
            groupViewHolder.lgName.setText(lgFullName);
            // The flag is set only when a name exists, so a recycled row with a null name keeps
            // its previous flag and text.
            groupViewHolder.flagIcon.setBackgroundResource(flagId);
        }
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Caches the group row's views so a recycled row skips the findViewById lookups.
     */
    private static class GroupViewHolder{
        public TextView lgName;
        public ImageView flagIcon;
        public ImageView groupIcon;
    }

    /**
     * Caches the child row's views; the progress wheel and play button are also found again
     * through playingView in the player callbacks.
     */
    private static class ChildViewHolder{
        TextView anchorName;
        public ImageView genderIcon;
        public RelativeLayout playLayout;
        public ImageView playBtn;
        public View sepLine;
        public ProgressWheel progressWheel;
        public ImageView makeBtn;
    }
}
