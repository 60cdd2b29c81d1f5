/*
 * Shows a grid of coin and price entries from a list of maps. The entry at selectedPosition is
 * highlighted, and rows slide in from the right on first display. Every getView call inflates a
 * fresh row and ignores the recycled view, so the per-row animation is set up on every bind until
 * animationDone becomes 1. setSelectedPosition stores the index and asks the grid to rebind, which
 * redraws the highlight.
 */
package com.my.texttomp3.ui.usercenter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.my.texttomp3.R;

import java.util.List;
import java.util.Map;

public class PriceTableAdapter extends BaseAdapter {
    private Context context;
    private List<Map<String,Object>> data;
    /**
     * Defaults to 0, so the first entry is highlighted until setSelectedPosition is called. No
     * range check is made, so an index outside the list highlights nothing.
     */
    private int selectedPosition;
    /**
     * Shared by all rows. It stays 0 until the first animation reaches onAnimationEnd. While it is
     * 0, each bound row is hidden and animated; rows bound after that appear at once.
     */
    private int animationDone = 0;

    public PriceTableAdapter(Context context, List<Map<String, Object>> data) {
        this.context = context;
        this.data = data;
    }


    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Null data gives an empty grid. getView does not check data, because it is only asked for
        // positions below this count.
        return data != null ? data.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return data != null ? data.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return data != null ? position : 0;
    }


    @Override
    public View getView(final int position, View view, final ViewGroup parent) {
        view = View.inflate(context, R.layout.price_table_item, null);
        LinearLayout layout = (LinearLayout) view.findViewById(R.id.price_layout);
        TextView coins = (TextView) view.findViewById(R.id.coins);
        TextView price = (TextView) view.findViewById(R.id.price);
        // Map values are turned into text by string concatenation, so a missing key shows as
        // "null".
        coins.setText(data.get(position).get("coin")+"");
        price.setText(data.get(position).get("price")+"");
        if (selectedPosition == position) {
            layout.setBackgroundResource(R.drawable.coin_selected_item_bg);
            coins.setTextColor(Color.parseColor("#3a9ffb"));
            price.setTextColor(Color.parseColor("#3a9ffb"));
        } else {
            layout.setBackgroundResource(R.drawable.recommen_item_bg);
            coins.setTextColor(Color.parseColor("#363636"));
            price.setTextColor(Color.parseColor("#a4a4a4"));
        }

        if (animationDone == 0) {
            // The row is hidden until its animation starts, so it does not show in its final place
            // during the staggered delay.
            view.setVisibility(View.INVISIBLE);
            // 起始偏移量（以控件自身宽度为单位），按所在列计算
            int startOffset = (3 - position % 3);
            // 平移动画
            final TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, startOffset, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
            // 设置动画的时间
            animation.setDuration(startOffset * 100);
            // 延迟加载
            final View finalView = view;
            // The start is staggered by 200 ms per position. The offset is 3 minus the column, in
            // row widths, and the duration is 100 ms per width. For example, position 4 is in
            // column 1, so it waits 800 ms, starts 2 widths to the right and takes 200 ms.
            view.postDelayed(new Runnable() {

                @Override
                public void run() {
                    finalView.startAnimation(animation);
                }
            }, position * 200);

            // 监听动画

            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    // 让控件现实出来
                    finalView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Set by whichever row finishes first. Rows already posted still animate, but
                    // rows bound after this skip the intro.
                    animationDone = 1;
                }
            });
            animation.cancel();
        }
        return view;
    }
}
