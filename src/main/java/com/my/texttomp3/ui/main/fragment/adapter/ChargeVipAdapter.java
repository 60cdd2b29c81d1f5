/*
 * Feeds a list of VIP charge plans to an AdapterView, one row per ChargeInfo, showing a period
 * label and a per-period price. Callers supply the list through setCharges and mark the chosen row
 * through selectedIndex. getView reads both on every bind, so after changing either the list must
 * be redrawn (for example with notifyDataSetChanged) before the highlight moves. Rows are recycled
 * through a view holder stored in each row's tag.
 */
package com.my.texttomp3.ui.main.fragment.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.my.texttomp3.R;
import com.my.texttomp3.bl.bizinterface.model.ChargeInfo;
import com.my.utils.BitmapLoader;

import java.util.List;

public class ChargeVipAdapter extends BaseAdapter {

    Context context;
    List<ChargeInfo> charges;
    /**
     * Position of the highlighted plan, starting at the first row; a value outside 0..count-1
     * leaves every row unhighlighted.
     */
    public int selectedIndex = 0;


    public ChargeVipAdapter(Context context) {
        this.context = context;
    }


    public void setCharges(List<ChargeInfo> charges) {
        this.charges = charges;
    }

    @Override
    public int getCount() {
        // If setCharges was never called, the view shows no rows instead of throwing.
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

        ChargeViewHolder viewHolder;

        if (convertView == null) {
            // A new row is inflated and its child views are looked up once, then cached in the tag
            // so that recycled rows skip findViewById.
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_charge_vip, null);
            viewHolder = new ChargeViewHolder();
            viewHolder.layout = (LinearLayout) convertView.findViewById(R.id.layout);
            viewHolder.timeText = (TextView) convertView.findViewById(R.id.m_time_tv);
            viewHolder.priceText = (TextView) convertView.findViewById(R.id.m_price_tv);
            viewHolder.choiceIcon = (ImageView) convertView.findViewById(R.id.m_choice_iv);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ChargeViewHolder) convertView.getTag();
        }

        if (selectedIndex == position) {
            viewHolder.layout.setBackgroundResource(R.drawable.rect_orange_5);
            viewHolder.choiceIcon.setImageResource(R.drawable.icon_choice);
        } else {
            viewHolder.layout.setBackgroundResource(R.drawable.rect_part_white_5);
            viewHolder.choiceIcon.setImageResource(R.drawable.icon_unchoice);
        }

        // Quantity is compared as text: only "1", "3", "6" and "12" pick a label, and any other
        // value sets no time text on this pass.
        if (charges.get(position).getQuantity().equals("1")) {
            viewHolder.timeText.setText(context.getString(R.string.vip_month));
        } else if (charges.get(position).getQuantity().equals("3")) {
            viewHolder.timeText.setText(context.getString(R.string.vip_three_month));
        } else if (charges.get(position).getQuantity().equals("6")) {
            viewHolder.timeText.setText(context.getString(R.string.vip_half_year));
        } else if (charges.get(position).getQuantity().equals("12")) {
            viewHolder.timeText.setText(context.getString(R.string.vip_year));
        }

        // The price line joins "$", the promotion price formatted with the pattern "#.##", a
        // slash, the raw quantity and the months string, so quantity "3" gives "$<price>/3"
        // followed by that string.
        viewHolder.priceText.setText("$" + BitmapLoader.format("#.##", charges.get(position).getPromotionPrice()) + "/" + charges.get(position).getQuantity() + context.getString(R.string.months));

        return convertView;
    }

    private static class ChargeViewHolder {
        LinearLayout layout;
        TextView timeText;
        TextView priceText;
        ImageView choiceIcon;
    }
}
