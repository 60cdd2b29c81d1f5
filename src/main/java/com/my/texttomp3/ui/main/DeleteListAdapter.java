/*
 * Binds a list of TtsData records to checkbox rows and gathers the records the user ticks into
 * selectedWorks. The caller passes the list in the constructor and reads the ticked records back
 * through getSelectedWorks. That method returns the live list, so it reflects every later tick.
 * Each getView reuses a recycled row through its holder and fills the title, icon and time. It
 * then restores the checkbox from selectedWorks before wiring a new listener.
 */
package com.my.texttomp3.ui.main;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.texttomp3.MyApplication;
import com.my.texttomp3.R;
import com.my.texttomp3.bl.database.TtsData;
import com.my.utils.text.StringUtils;

import java.util.ArrayList;

public class DeleteListAdapter extends BaseAdapter {

	private ArrayList<TtsData> works;
	/**
	 * Starts empty. Membership is tested with ArrayList.contains, so two records count as the same
	 * whenever equals says so.
	 */
	private ArrayList<TtsData> selectedWorks;
	public DeleteListAdapter(ArrayList<TtsData> works) { 
		this.works = works;
		selectedWorks = new ArrayList<TtsData>();
	}

	public ArrayList<TtsData> getSelectedWorks(){
		return selectedWorks;
	}
	
	@Override
	public int getCount() {
		return works.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, boxed as an Integer, not the TtsData at that position.
		return position;
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		DeleteViewHolder holder;
		if (view == null) {
			view = LayoutInflater.from(MyApplication.getAppContext()).inflate(
					R.layout.my_audio_delete_item, null);
			holder = new DeleteViewHolder();
			holder.titleView = (TextView) view.findViewById(R.id.work_name);
			holder.checkBox = (CheckBox) view.findViewById(R.id.checkbox);
			holder.infoView = (TextView) view.findViewById(R.id.tts_info);
			holder.iconView  = (ImageView) view.findViewById(R.id.icon);
			view.setTag(holder);
		} else {
			holder = (DeleteViewHolder) view.getTag();
		}

		final TtsData work = works.get(position);
		

		// The title falls back from desc to title to text. A record with an empty desc and the
		// title "Intro" shows "Intro".
		if (StringUtils.isEmpty(work.desc)) {
			if(StringUtils.isEmpty(work.title)){
				holder.titleView.setText(work.text);
			}else{
				holder.titleView.setText(work.title);
			}
			
		}else{
			holder.titleView.setText(work.desc);
		}
		// Records with non-empty text get the text_sync icon; all others get record_sync.
		if(work.text != null && !StringUtils.isEmpty(work.text)){
			//语音合成
			holder.iconView.setImageResource(R.drawable.text_sync);
		}else{
			holder.iconView.setImageResource(R.drawable.record_sync);
		}
		holder.infoView.setText(work.time);
		
		// Rebound on every bind so that the listener refers to this row's work, not to the row the
		// recycled view showed before; the check shows this row's selection.
		holder.checkBox.setOnCheckedChangeListener(null);
		// The listener was cleared just before, so this setChecked cannot fire the previous
		// listener and add or remove the work the recycled row showed before.
		holder.checkBox.setChecked(selectedWorks.contains(work));
		holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				
				if (isChecked) {
					selectedWorks.add(work);
				} else {
					if(selectedWorks.contains(work))
					selectedWorks.remove(work);
				}
			}
		});
		return view;
	}

	private static class DeleteViewHolder {
		TextView titleView;
		CheckBox checkBox;
		TextView infoView;
		ImageView iconView;
	}

}
