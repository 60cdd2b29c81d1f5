/*
 * Lists VIP charge plans. Each row shows the plan's months, its promotion price and its
 * struck-through original price, and the row at selectedPosition gets an orange background. Rows
 * are recycled through VipViewHolder kept in the view tag. The caller supplies plans with
 * setCharges and changes the public selectedPosition directly. Neither calls notifyDataSetChanged,
 * so the caller must trigger a rebind itself.
 */
package com.my.texttomp3.ui.usercenter;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.my.texttomp3.R;
import com.my.texttomp3.bl.bizinterface.model.ChargeInfo;
import com.my.utils.BitmapLoader;

import java.util.List;

public class VipAdapter extends BaseAdapter {
    Context context;
    List<ChargeInfo> charges;
    /**
     * Public and never range-checked; 0 highlights the first plan by default.
     */
    public int selectedPosition = 0;

    public VipAdapter(Context context) {
        this.context = context;
    }

    public void setCharges(List<ChargeInfo> charges) {
        this.charges = charges;
    }

    @Override
    public int getCount() {
        // Only getCount tolerates null charges; getItem and getView index the list directly.
        return charges == null ? 0 : charges.size();
    }

    @Override
    public Object getItem(int position) {
        return charges.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        VipAdapter.VipViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_vip, null);
            holder = new VipAdapter.VipViewHolder();
            holder.layout = (LinearLayout) convertView.findViewById(R.id.layout);
            holder.timeText = (TextView) convertView.findViewById(R.id.m_time_tv);
            holder.priceText = (TextView) convertView.findViewById(R.id.m_price_tv);
            holder.oldPriceText = (TextView) convertView.findViewById(R.id.m_old_price_tv);

            convertView.setTag(holder);
        } else {
            holder = (VipViewHolder) convertView.getTag();
        }
        if (selectedPosition == position) {
            holder.layout.setBackgroundResource(R.drawable.rect_orange_5);
        } else {
            holder.layout.setBackgroundResource(R.drawable.rect_part_white_5);
        }
        // The quantity string is joined straight to the months resource, so any spacing, as in "3
        // months", must come from the resource.
        holder.timeText.setText(charges.get(position).getQuantity()+context.getString(R.string.months));
        holder.priceText.setText(BitmapLoader.format("#.##",charges.get(position).getPromotionPrice()));
        holder.oldPriceText.setText(context.getString(R.string.origin_price)+BitmapLoader.format("#.##",charges.get(position).getPrice()));
        // setFlags replaces all paint flags with the strike-through flag alone, so anti-aliasing
        // is turned back on in the next line, which must stay after this one.
        holder.oldPriceText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        holder.oldPriceText.getPaint().setAntiAlias(true);
        return convertView;
    }

    /**
     * Holds the background layout and the three texts found once per inflated row.
     */
    private static class VipViewHolder {
        LinearLayout layout;
        TextView timeText;
        TextView priceText;
        TextView oldPriceText;
    }
}
