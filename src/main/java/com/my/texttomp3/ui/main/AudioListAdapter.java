/*
 * Binds a list of TtsData records to the rows of a list view and forwards taps on each row's
 * controls to an ItemActionListener supplied by the owner. getView inflates a row layout only when
 * no recycled view is given, and it keeps the child views in a ViewHolder stored as the view's
 * tag. It then fills the row from the record at that position and attaches new click handlers. The
 * items list is shared with the caller, and setItems swaps it and asks the list to redraw.
 */
package com.my.texttomp3.ui.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.my.texttomp3.MyApplication;
import com.my.texttomp3.R;
import com.my.texttomp3.bl.database.TtsData;
import com.my.utils.DensityUtils;
import com.my.utils.text.StringUtils;

import java.util.ArrayList;

public class AudioListAdapter extends BaseAdapter {

    private ArrayList<TtsData> items;

    private Context context;


    /**
     * Replaces the backing list and calls notifyDataSetChanged, so the attached list view asks
     * again for getCount and getView.
     */
    public void setItems(ArrayList<TtsData> items) {
        this.items = items;
        this.notifyDataSetChanged();
    }

    /**
     * Callbacks for a row's controls: onItemClick gets the row position, and the other three get
     * the TtsData record bound to that row.
     */
    public interface ItemActionListener {
        void onItemClick(int pos);
        void onDelete(TtsData data);
        void onMore(TtsData data);

        void onExport(TtsData ttsData);
    }

    private ItemActionListener listener;

    public AudioListAdapter(ArrayList<TtsData> items,
                            ItemActionListener listener,Context context) {
        this.items = items;
        this.listener = listener;
        this.context = context;
    }

    /**
     * Reads items directly, so items must not be null from construction on.
     */
    @Override
    public int getCount() {
        return items.size();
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
        ViewHolder holder = null;
        // A null convertView means no recycled row is available, so the row is inflated and its
        // child lookups done once; a recycled row reuses the ViewHolder from its tag.
        if (convertView == null) {

            convertView = LayoutInflater.from(MyApplication.getAppContext()).inflate(
                    R.layout.my_audio_item, null);
            holder = new ViewHolder();

            holder.workInfo = (RelativeLayout)convertView.findViewById(R.id.work_info);
            holder.workName = (TextView)convertView.findViewById(R.id.work_name);
            holder.more = convertView.findViewById(R.id.more);
            holder.delete = convertView.findViewById(R.id.delete);
            convertView.findViewById(R.id.more_img).setBackgroundResource(R.drawable.more);
            holder.moreHint = convertView.findViewById(R.id.more_hint);
            holder.moreHint.setText(R.string.more);

            holder.ttsInfo = convertView.findViewById(R.id.tts_info);
            holder.icon = convertView.findViewById(R.id.icon);
            holder.export = convertView.findViewById(R.id.export);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The info panel width is set to the first entry of the screen size array on every bind,
        // so recycled rows get it too.
        int[] screenArray = DensityUtils.getScreenSize(context);
        holder.workInfo.getLayoutParams().width = screenArray[0];
        final TtsData item = items.get(position);

        // Label fallback is title if non-empty, else desc, else text; a record with an empty title
        // and desc "Chapter 1" shows "Chapter 1".
        if(StringUtils.isNotEmpty(item.title)) {
            holder.workName.setText(item.title);
        } else if(StringUtils.isNotEmpty(item.desc)) {
            holder.workName.setText(item.desc);
        } else {
            holder.workName.setText(item.text);
        }

        // Type 3 gets the record icon, and any other type gets the text icon.
        if(3 == item.type) {
            holder.icon.setImageResource(R.drawable.record_sync);
        } else {
            holder.icon.setImageResource(R.drawable.text_sync);
        }
        holder.ttsInfo.setText(item.time);
        holder.workInfo.setTag(position);
        // Handlers are replaced on every bind so that a recycled row reports its current position
        // and record, which are captured here as final values.
        holder.workInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    listener.onItemClick(position);
                }
            }
        });

        holder.more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    // The "more" button acts as delete when its hint shows the delete text
                    TextView tv = v.findViewById(R.id.more_hint);
                    // The hint is set to the more text when the row is inflated, so the delete
                    // branch runs only if the hint text has since become the delete string.
                    if(tv.getText().equals(MyApplication.getAppContext().getResources().getString(R.string.delete))){
                        listener.onDelete(item);
                    } else {
                        listener.onMore(item);
                    }
                }

            }
        });
        holder.export.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onExport(item);
            }
        });
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    listener.onDelete(item);
                }
            }
        });
        return convertView;
    }

    /**
     * Holds a row's child views so that findViewById runs once per inflated row rather than on
     * every bind.
     */
    private static class ViewHolder {
        RelativeLayout workInfo;
        TextView workName;
        View more;
        View delete;
        TextView moreHint;
        TextView ttsInfo;
        ImageView icon;
        View export;
    }


}
