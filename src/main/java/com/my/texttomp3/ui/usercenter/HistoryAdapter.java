/*
 * Binds each entry of a HistoryOrder's history list to an order_history_item row, choosing the
 * icon, the amount text and its colour from the entry's numeric type. Rows are recycled through a
 * ViewHolder kept as the view's tag, so a row is inflated only when the list passes no
 * convertView. Every branch of the type switch sets the icon, the coins text and the coins colour,
 * and desc and trade are set after the switch, so a recycled row never keeps values from its
 * previous entry.
 */
package com.my.texttomp3.ui.usercenter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.texttomp3.MyApplication;
import com.my.texttomp3.R;
import com.my.texttomp3.bl.bizinterface.model.HistoryOrder;

public class HistoryAdapter extends BaseAdapter {
    /**
     * Held by reference, so getCount and getView read the current history list on each call. It
     * must be non-null from construction on.
     */
    private HistoryOrder order;

    public HistoryAdapter(HistoryOrder order) {
        this.order = order;
    }

    @Override
    public int getCount() {
        // The row count is the live size of the history list, so the list must not be null when
        // the list view asks for it.
        return order.getHistory().size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than the history entry, so code that needs the bean
        // must read order.getHistory() directly.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Inflated with the application context and a null parent, so the inflater applies no
            // layout params from a parent to the row's root.
            convertView = LayoutInflater.from(MyApplication.getAppContext()).inflate(R.layout.order_history_item, null);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.desc = (TextView) convertView.findViewById(R.id.desc);
            holder.trade = (TextView) convertView.findViewById(R.id.trade);
            holder.coins = (TextView) convertView.findViewById(R.id.coins);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        HistoryOrder.HistoryBean bean = order.getHistory().get(position);
        // The type string must parse as an integer, or the NumberFormatException leaves getView.
        // For example "2" picks the paypal-icon branch, and an unlisted value such as "5" falls to
        // default.
        switch (Integer.parseInt(bean.getType())) {
            case 0:
                holder.icon.setImageResource(R.drawable.ic_launcher);
                // Coin amounts are parsed as double and then cast to int, which truncates toward
                // zero, so "12.9" shows as "-12".
                holder.coins.setText("-" + (int) Double.parseDouble(bean.getCoins()));
                holder.coins.setTextColor(Color.GREEN);
                break;
            case 1:
                holder.icon.setImageResource(R.drawable.ic_launcher);
                holder.coins.setText("+" + (int) Double.parseDouble(bean.getCoins()));
                holder.coins.setTextColor(Color.RED);
                break;
            case 2:
                holder.icon.setImageResource(R.drawable.icon_paypal);
                // Payment types show the coins string as it is, without parsing, behind the U+FFE5
                // currency sign, so "6.00" shows as that sign followed by "6.00".
                holder.coins.setText("\uFFE5" + bean.getCoins());
                holder.coins.setTextColor(Color.BLUE);
                break;
            case 3:
                holder.icon.setImageResource(R.drawable.alipay);
                holder.coins.setText("\uFFE5" + bean.getCoins());
                holder.coins.setTextColor(Color.BLUE);
                break;
            case 4:
                holder.icon.setImageResource(R.drawable.weipay);
                holder.coins.setText("\uFFE5" + bean.getCoins());
                holder.coins.setTextColor(Color.BLUE);
                break;
            case 6:
                holder.icon.setImageResource(R.drawable.google_pay_f);
                holder.coins.setText("\uFFE5" + bean.getCoins());
                holder.coins.setTextColor(Color.BLUE);
                break;
            case 7:
                holder.icon.setImageResource(R.drawable.ic_launcher);
                holder.coins.setText("+" + (int) Double.parseDouble(bean.getCoins()));
                holder.coins.setTextColor(Color.RED);
                break;
            // These show the layout's default icon, as a fresh row does.
            case 12:
                holder.icon.setImageResource(R.drawable.ic_launcher);
                holder.coins.setText("\uFFE5" + bean.getCoins());
                holder.coins.setTextColor(Color.BLUE);
                break;
            case 15:
                holder.icon.setImageResource(R.drawable.ic_launcher);
                // Types 15, 16 and 17 show a fixed string resource in place of any amount.
                holder.coins.setText(MyApplication.getAppContext().getString(R.string.vip_export));
                holder.coins.setTextColor(Color.BLUE);
                break;
            case 16:
                holder.icon.setImageResource(R.drawable.google_pay);
                holder.coins.setText(MyApplication.getAppContext().getString(R.string.charge));
                holder.coins.setTextColor(Color.BLUE);
                break;
            case 17:
                holder.icon.setImageResource(R.drawable.icon_paypal);
                holder.coins.setText(MyApplication.getAppContext().getString(R.string.charge));
                holder.coins.setTextColor(Color.BLUE);
                break;
            // Unknown types print the raw amount with the layout's default icon and colour.
            default:
                holder.icon.setImageResource(R.drawable.ic_launcher);
                // No parsing happens here, so a non-numeric coins string still displays.
                holder.coins.setText(bean.getCoins());
                holder.coins.setTextColor(Color.parseColor("#333333"));
                break;
        }
        holder.desc.setText(bean.getDescription());
        // The trade number and the time share one TextView on two lines, for example "NO. A1",
        // then the time on the next line.
        holder.trade.setText("NO. " + bean.getTradeno() + "\n" + bean.getTime());
        return convertView;
    }

    /**
     * Caches the four child views found once per inflated row, so a recycled row skips
     * findViewById.
     */
    private static class ViewHolder {
        ImageView icon;
        TextView desc;
        TextView trade;
        TextView coins;
    }
}
