/*
 * Lists TtsData samples with a title and a one-line summary of background music and voice. Taps on
 * a row's share control go to the ShareItemListener with that row's record. Rows are recycled
 * through a holder, so each bind rewrites both texts and replaces the share listener.
 */
package com.my.texttomp3.ui.main;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.my.texttomp3.MyApplication;
import com.my.texttomp3.R;
import com.my.texttomp3.bl.database.TtsData;
import com.my.utils.text.StringUtils;

import java.util.ArrayList;

public class SampleListAdapter extends BaseAdapter {

	public interface ShareItemListener {
		void onShareClick(TtsData data);
	}

	private ArrayList<TtsData> works;
	private ShareItemListener listener;
	
	public SampleListAdapter(ArrayList<TtsData> works, ShareItemListener listener) {
		this.works = works;
		this.listener = listener;
	}



	/**
	 * Fills the two placeholders in order and puts "无" in place of an empty name. For example,
	 * bgName "" and languageName "en" give "背景音乐:无   发音人:en".
	 */
	private String buildDescription(String bgName, String languageName){
	    return
	            String.format("背景音乐:%1$s   发音人:%2$s",
	                    StringUtils.isEmpty(bgName) ? "无" : bgName,
	                            StringUtils.isEmpty(languageName) ? "无" : languageName);
	}
	
	@Override
	public int getCount() {
		return works.size();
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
	public View getView(int position, View view, ViewGroup parent) {

		ShareViewHolder holder;
		if (view == null) {
			view = LayoutInflater.from(MyApplication.getAppContext()).inflate(
					R.layout.sample_item, null);
			holder = new ShareViewHolder();
			holder.titleView = (TextView) view.findViewById(R.id.work_name);
			holder.shareView = view.findViewById(R.id.share);
			holder.infoView = (TextView) view.findViewById(R.id.tts_info);
			view.setTag(holder);
		} else {
			holder = (ShareViewHolder) view.getTag();
		}

		final TtsData work = works.get(position);
		

		// The title prefers desc, then title, then text.
		if (StringUtils.isEmpty(work.desc)) {
			if(StringUtils.isEmpty(work.title)){
				holder.titleView.setText(work.text);
			}else{
				holder.titleView.setText(work.title);

			}
		}else{
			holder.titleView.setText(work.desc);
		}
		holder.infoView.setText(buildDescription(work.bgMusicName, work.voiceName));

		// Rebound on each bind so the tap carries this row's record. Nothing happens when no
		// listener was given.
		holder.shareView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (listener != null) {
                    listener.onShareClick(work);
                }

            }
        });
		return view;
	}

	private static class ShareViewHolder {
		TextView titleView;
		TextView infoView;
		View shareView;
	}

}
