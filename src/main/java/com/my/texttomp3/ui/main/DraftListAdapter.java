/*
 * Shows draft TtsData records, each row with a title, icon, voice name, time and a delete control.
 * A delete tap is handed to the DraftItemListener along with that row's record. The adapter
 * removes nothing itself, so the caller must update the data, for example through setWorks, which
 * swaps the list and redraws.
 */
package com.my.texttomp3.ui.main;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.texttomp3.MyApplication;
import com.my.texttomp3.R;
import com.my.texttomp3.bl.database.TtsData;
import com.my.utils.text.StringUtils;

import java.util.ArrayList;

public class DraftListAdapter extends BaseAdapter {

	public interface DraftItemListener {
		void onDeleteClick(TtsData data);
	}

	private ArrayList<TtsData> works;
	private DraftItemListener listener;
	
	public DraftListAdapter(ArrayList<TtsData> works, DraftItemListener listener) {
		this.works = works;
		this.listener = listener;
	}

	/**
	 * Replaces the backing list by reference and asks attached views to rebind. The list must be
	 * non-null because getCount calls size on it.
	 */
	public void setWorks(ArrayList<TtsData> works){
	    this.works = works;
	    notifyDataSetChanged();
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

		DraftViewHolder holder;
		if (view == null) {
			view = LayoutInflater.from(MyApplication.getAppContext()).inflate(
					R.layout.draft_item, null);
			holder = new DraftViewHolder();
			holder.titleView = (TextView) view.findViewById(R.id.work_name);
			holder.deleteView = view.findViewById(R.id.delete);
			holder.infoView = (TextView) view.findViewById(R.id.tts_info);
			holder.languageView=(TextView) view.findViewById(R.id.language);
			holder.iconView  = (ImageView) view.findViewById(R.id.icon);
			view.setTag(holder);
		} else {
			holder = (DraftViewHolder) view.getTag();
		}

		final TtsData work = works.get(position);
		
		// The title order here is title, then desc, then text. A draft with the title "A" and the
		// desc "B" shows "A", where the other adapters would show "B".
		if (StringUtils.isNotEmpty(work.title)) {
			holder.titleView.setText(work.title);
			
		}else if(StringUtils.isNotEmpty(work.desc)){
			holder.titleView.setText(work.desc);
		}else{
		    holder.titleView.setText(work.text);
		}
		if(work.text != null && !StringUtils.isEmpty(work.text)){
			//语音合成
			holder.iconView.setImageResource(R.drawable.text_sync);
		}else{
			holder.iconView.setImageResource(R.drawable.record_sync);
		}
		
		// A null voiceName clears the language text.
		if(work.voiceName != null){
			holder.languageView.setText(work.voiceName);
		}else{
			holder.languageView.setText("");
		}

		holder.infoView.setText(work.time);

		// A fresh listener is set on every bind, so a recycled row's delete control reports the
		// record it now shows. With a null listener, taps do nothing.
		holder.deleteView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if(listener != null){
                    listener.onDeleteClick(work);
                }
            }
        });
		return view;
	}

	private static class DraftViewHolder {
		TextView titleView;
		TextView infoView;
		TextView languageView;
		View deleteView;
		ImageView iconView;
	}

}
