/*
 * Shows voice choices in a RecyclerView, each row with a name, a gender icon and a tick on the
 * selected row, and reports taps by position. The constructor appends a "More" entry to the list
 * it receives, so the caller's list grows by one and its last position holds that entry. Each
 * row's click listener is cached in the row view's tag and is pointed at the new position on every
 * bind.
 */
package com.my.texttomp3.ui.tts;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.texttomp3.R;
import com.my.texttomp3.bl.settings.AppPreferences;
import com.my.texttomp3.bl.tts.VoicePerson;

import java.util.ArrayList;

public class VoiceListAdapter extends RecyclerView.Adapter {

    private ArrayList<VoicePerson> voices; //数据源
    private OnItemSelectListener listener;
    private Context context;
    /**
     * Row 0 starts selected; only setSelectedPosition changes it.
     */
    private int selectedPosition = 0;

    public VoiceListAdapter(Context context, ArrayList<VoicePerson> items, OnItemSelectListener listener) {
        this.context = context;
        this.listener = listener;
        // voices and the caller share one list, so the entry added next is seen by both.
        voices = items;
        // 在最后添加一个特殊项表示“更多”
        items.add( new VoicePerson( "More", "More", AppPreferences.getInstance( context ).getLanguageCode(),
                "More", "Male", AppPreferences.getInstance( context ).getLanguageCode(), false ) );
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder( parent, viewType );
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder( (VoiceViewHolder)holder, position );
    }

    @Override
    public int getItemCount() {
        // A null or empty list gives 0 rows.
        return ( null != voices && !voices.isEmpty() ) ? voices.size() : 0;
    }

    public void bindHolder( final VoiceViewHolder holder, int position ) {
        final VoicePerson person = voices.get( position );
        holder.nameText.setText( person.mShow );
        // 设置性别图标
        if ("Female".equals( person.mGender ) ) {
            holder.genderIcon.setImageResource( R.drawable.icon_women );
        } else {
            holder.genderIcon.setImageResource( R.drawable.icon_man );
        }
        // Rows are recycled, so the tick has to be cleared on every row that is not the selected
        // one.
        if( position == selectedPosition ) {
            holder.selectIcon.setImageResource( R.drawable.icon_select );
        } else {
            holder.selectIcon.setImageResource( R.drawable.transparent );
        }
        bindTag( holder, position );
    }

    public VoiceViewHolder createHolder( ViewGroup parent, int viewType ) {
        // Inflating with a null parent drops the layout params of the item's root view.
        View view = LayoutInflater.from( context ).inflate( R.layout.creat_new_text_anchor_item, null );
        return new VoiceViewHolder( view );
    }

    public void setSelectedPosition( int position ) {
        // Out-of-range positions and the current one are ignored, so a repeat tap does not redraw.
        // Moving from row 0 to row 3 redraws rows 0 and 3 only.
        if( position < 0 || position >= getItemCount() || position == selectedPosition ) {
            return;
        }
        int oldPosition = selectedPosition;
        selectedPosition = position;

        notifyItemChanged( oldPosition );
        notifyItemChanged( selectedPosition );
    }

    private void bindTag(VoiceViewHolder holder, int position){
        if( null == holder ) {
            return;
        }
        // Reusing the tagged listener avoids creating an object on each bind, and setPosition
        // keeps it pointed at the row now shown.
        PositionClickListener l = (PositionClickListener)holder.itemLayout.getTag();
        if( null == l ) {
            l = new PositionClickListener();
            holder.itemLayout.setTag( l );
        }
        l.setPosition( position );
        holder.itemLayout.setOnClickListener( l );
    }

    public class PositionClickListener implements View.OnClickListener {

        private int position;

        public void setPosition( int position ) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // The listener hears of the tap before the tick moves. With no listener set, a tap
            // does not change the selection either.
            if( null != listener ) {
                listener.onItemSelected( position );
                setSelectedPosition( position );
            }
        }
    }

    // 选择回调接口
    public interface OnItemSelectListener {
        void onItemSelected(int position );
    }

    public static class VoiceViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        ImageView genderIcon;
        ImageView selectIcon;
        View itemLayout;

        VoiceViewHolder( View view ) {
            super( view );
            itemLayout = view;
            nameText = view.findViewById( R.id.anchor_name );
            genderIcon = view.findViewById( R.id.gender_icon );
            selectIcon = view.findViewById( R.id.select );
        }
    }
}
