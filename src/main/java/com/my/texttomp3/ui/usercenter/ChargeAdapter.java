/*
 * Lists charge options from a list of ChargeInfo in an adapter view, showing each option's
 * quantity and promotion price. Rows are recycled through a holder stored in the row's tag. The
 * row whose position equals the selected index gets the orange background, and every other row
 * gets the white one. Calling setSelectedIndex stores the new index and triggers a redraw, so the
 * highlight moves.
 */
package com.my.texttomp3.ui.usercenter;

import android.content.Context;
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

public class ChargeAdapter extends BaseAdapter {
    private Context context;
    /**
     * Starts at 1, so before any call to setSelectedIndex the second row is highlighted. An index
     * outside the list highlights no row.
     */
    private int selectedIndex = 1;
    private int defaultIndex = 0;

    List<ChargeInfo> charges;

    /**
     * The list is kept by reference. A null list yields zero rows.
     */
    public ChargeAdapter(Context context, List<ChargeInfo> charges) {
        this.context = context;
        this.charges = charges;

    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return charges != null ? charges.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return charges != null ? charges.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so it follows the row's place in the list rather than the
        // item.
        return charges != null ? position : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A fresh row is inflated only when no recycled view is offered; its child views are
        // looked up once and cached in the holder.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_coin, null);
            holder.layout = convertView.findViewById(R.id.layout);
            holder.quantityText = convertView.findViewById(R.id.m_coin_tv);
            holder.priceText = convertView.findViewById(R.id.m_price_tv);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.quantityText.setText(charges.get(position).getQuantity());
        // The promotion price that is charged, with two decimals and a "$" prefix.
        holder.priceText.setText("$" + BitmapLoader.format("0.00",charges.get(position).getPromotionPrice()));



        // Both branches set a background because a recycled row may still carry the highlight from
        // its previous position.
        if(selectedIndex == position)
            holder.layout.setBackgroundResource(R.drawable.rect_orange_5);
        else
            holder.layout.setBackgroundResource(R.drawable.rect_part_white_5);

        return convertView;
    }

    private static class ViewHolder {

        TextView quantityText;
        TextView priceText;
        LinearLayout layout;
    }
}
