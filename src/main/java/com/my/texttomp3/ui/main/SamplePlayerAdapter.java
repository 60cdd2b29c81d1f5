/*
 * Lists anchor voice samples and plays one at a time through a single AudioPlayer, which the
 * adapter creates and listens to. A tap on a row's play area records that area as playingView and
 * starts the sample's URL. The player's callbacks then switch that view between the progress wheel
 * and the play button image. onLoading is also forwarded to the PlaybackStateListener. playingView
 * and the playing flag are the state shared by the click handler and the callbacks: loading sets
 * the flag, and completion or pause clears it.
 */
package com.my.texttomp3.ui.main;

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
import com.my.texttomp3.bl.bizinterface.model.AnchorDetail.SampleBean;
import com.my.utils.text.StringUtils;

import java.util.List;

public class SamplePlayerAdapter extends BaseAdapter implements AudioPlayer.PlayerListener
{
	private List<SampleBean> samples;
	
	/**
	 * The play_layout of the row tapped last. The callbacks look up progress_wheel and play_btn
	 * inside it, and its Integer tag gives that sample's position.
	 */
	private View playingView;
    private boolean playing = false;
    private AudioPlayer player;
    private PlaybackStateListener listener;
	public SamplePlayerAdapter(List<SampleBean> samples, PlaybackStateListener listener)
	{
		this.samples = samples;
		this.listener = listener;
        player = new AudioPlayer();
        player.setListener(this);
	}
	
    @Override
    public void onLoading()
    {
        playing = true;
        playingView.findViewById(R.id.progress_wheel).setVisibility(View.VISIBLE);
        playingView.findViewById(R.id.play_btn).setVisibility(View.GONE);
        
        if(listener != null){
            listener.onLoading();
        }
    }

    @Override
    public void onReady()
    {
        playingView.findViewById(R.id.progress_wheel).setVisibility(View.GONE);
        playingView.findViewById(R.id.play_btn).setVisibility(View.VISIBLE);
        ((ImageView) playingView.findViewById(R.id.play_btn)).setImageResource(R.drawable.anchor_play);
    }

    @Override
    public void onCompleted()
    {
        playing = false;
    }

    @Override
    public void onPaused()
    {
        playing = false;
        if(playingView != null){
            playingView.findViewById(R.id.play_btn).setVisibility(View.VISIBLE);
            ((ImageView) playingView.findViewById(R.id.play_btn)).setImageResource(R.drawable.anchor_pause);
        }
    }
    
    /**
     * Does nothing unless the player reports that it is playing. Besides pausing, it sets the
     * button back to the anchor_pause image itself.
     */
    public void pausePlayback(){
        if(player.isPlaying()){
            player.pause();
            
            if(playingView != null){
                playingView.findViewById(R.id.play_btn).setVisibility(View.VISIBLE);
                ((ImageView) playingView.findViewById(R.id.play_btn)).setImageResource(R.drawable.anchor_pause);
            }
        }
    }
	
	@Override
	public int getCount()
	{
		return samples.size();
	}

	@Override
	public Object getItem(int position)
	{
		return position;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		SampleViewHolder viewHolder;
		
		if(view == null)
		{
			view = LayoutInflater.from(MyApplication.getAppContext()).inflate(R.layout.anchor_sample_item, null);
			viewHolder = new SampleViewHolder();
			viewHolder.nameView = (TextView) view.findViewById(R.id.name);
			viewHolder.playLayout = (RelativeLayout) view.findViewById(R.id.play_layout);
			viewHolder.descView = (TextView) view.findViewById(R.id.desc);
			view.setTag(viewHolder);
		}
		else
		{
			viewHolder = (SampleViewHolder) view.getTag();
		}
		
		SampleBean bean = samples.get(position);
		
		if(StringUtils.isNotEmpty(bean.getName())){
			viewHolder.nameView.setText(bean.getName());
		}else{
			viewHolder.nameView.setText("");
		}
		if(StringUtils.isNotEmpty(bean.getDesc())){
			viewHolder.descView.setText(bean.getDesc());
		}else{
			viewHolder.descView.setText("");
		}
		
		// The position is stored on the play area. The click handler can then read the sample from
		// the view it receives, and two taps can be matched by comparing tags.
		viewHolder.playLayout.setTag(Integer.valueOf(position));
		viewHolder.playLayout.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Puts the previously tapped row back to its idle look before deciding what the
                // tap does.
                if(playingView != null){
                    playingView.findViewById(R.id.play_btn).setVisibility(View.VISIBLE);
                    playingView.findViewById(R.id.progress_wheel).setVisibility(View.GONE);
                    ((ImageView) playingView.findViewById(R.id.play_btn)).setImageResource(R.drawable.anchor_pause);
                }
                
                // A playing sample is paused first. A second tap on the same row (equal Integer
                // tags, e.g. 2 and 2) stops here, which makes the tap a toggle. A tap on another
                // row falls through and starts that row's sample.
                if(playing && playingView != null){
                    if(player != null){
                        player.pause();
                    }
                    
                    if(v.getTag().equals(playingView.getTag())){
                        return;
                    }
                }
                
                playingView = v;
                // The tag was set from an Integer, so toString followed by parseInt recovers the
                // position.
                SampleBean bean = samples.get(Integer.parseInt(v.getTag().toString()));
                player.play(bean.getUrl());
            }
        });
		
		
		return view;
	}

	private static class SampleViewHolder
	{
		TextView nameView;
		TextView descView;
		RelativeLayout playLayout;
	}
	
	public interface PlaybackStateListener{
	    void onLoading();
	}
}
