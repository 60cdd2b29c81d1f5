/*
 * Shows VIP packages in a grid with a pay button whose label carries the selected package's
 * quantity. initViews reads the packages and sets the label and tip, then setupGrid binds the
 * adapter. A grid tap updates promotionPrice, the label and the adapter's selectedIndex together.
 * Tapping pay opens ChargeActivity with index 0 for logged-in users, and otherwise offers login
 * through a confirm dialog.
 */
package com.my.texttomp3.ui.main.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.my.texttomp3.R;
import com.my.texttomp3.base.ui.GridViewForScrollView;
import com.my.texttomp3.bl.bizinterface.model.ChargeInfo;
import com.my.texttomp3.bl.charge.ChargeRepository;
import com.my.texttomp3.bl.database.UserInfo;
import com.my.texttomp3.bl.remote.RemoteConfig;
import com.my.texttomp3.controller.ConfirmDialog;
import com.my.texttomp3.ui.main.fragment.adapter.ChargeVipAdapter;
import com.my.texttomp3.ui.usercenter.ChargeActivity;
import com.my.texttomp3.ui.usercenter.LoginActivity;
import com.my.texttomp3.ui.usercenter.PreLoginActivity;

import java.util.List;

public class ChargeVipFragment extends Fragment implements View.OnClickListener {
    TextView payView;
    TextView tipView;
    GridViewForScrollView vipGrid;
    ChargeVipAdapter vipAdapter;
    List<ChargeInfo> chargeInfos;
    String promotionPrice;
    private int selectedIndex = 1;
    int freeTextSize;

    private void initViews(View view){
        chargeInfos = ChargeRepository.getInstance(getActivity()).getVipCharges();
        vipGrid = (GridViewForScrollView)view.findViewById(R.id.m_vip_gv);
        payView = view.findViewById(R.id.m_pay_tv);
        tipView = view.findViewById(R.id.m_tip_tv);
        // The first package is the default, used only when the list has one. Without a
        // list, the label shows "12" as the quantity.
        if(chargeInfos != null && chargeInfos.size() > 0) {
            promotionPrice = chargeInfos.get(0).getPromotionPrice();
            // open_vip takes one placeholder, filled with the package's quantity string.
            payView.setText(String.format(getString(R.string.open_vip), chargeInfos.get(0).getQuantity()));
        } else {
            payView.setText(String.format(getString(R.string.open_vip), "12"));
        }
        freeTextSize = RemoteConfig.getInstance(getActivity()).getFreeSaveTextSize();
        // freeTextSize fills both placeholders of charge_tip.
        tipView.setText(String.format(getString(R.string.charge_tip), freeTextSize, freeTextSize));
        payView.setOnClickListener(this);
        // Runs after chargeInfos is read, because setupGrid hands that list to the adapter.
        setupGrid();
    }

    private void setupGrid() {
        vipAdapter = new ChargeVipAdapter(getActivity());
        vipAdapter.setCharges(chargeInfos);
        vipGrid.setAdapter(vipAdapter);
        vipGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap on the cell that is already selected returns early and skips the redraw.
                if(vipAdapter.selectedIndex == position) {
                    return;
                }
                // Price, label and selection all come from the same index, so chargeInfos must be
                // the list the adapter shows.
                promotionPrice = chargeInfos.get(position).getPromotionPrice();
                payView.setText(String.format(getString(R.string.open_vip), chargeInfos.get(position).getQuantity()));
                vipAdapter.selectedIndex = position;
                // Redraws the cells so that the new selection shows.
                vipAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onClick(View view) {

        if(view.getId() == R.id.m_pay_tv) {
            // Login state is checked on each tap.
            if (UserInfo.getInstance(getActivity()).isLoggedIn()) {
                Intent intent = new Intent(getActivity(), ChargeActivity.class);
                // Passes index 0 to ChargeActivity, while the coin screen passes 1.
                intent.putExtra("index", 0);
                startActivity(intent);
            } else {
                final ConfirmDialog dialog = new ConfirmDialog(getActivity(),
                        "", getString(R.string.buy_coin_hint),  getString(R.string.login_btn), getString(R.string.cancel));
                dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
                    @Override
                    public void onConfirm() {
                        // PreLoginActivity is chosen when Facebook is installed, and LoginActivity
                        // is chosen otherwise.
                        if(PreLoginActivity.isFacebookInstalled(getActivity())) {
                            PreLoginActivity.launch(getActivity());
                        } else {
                            LoginActivity.launch(getActivity());
                        }
                    }

                    @Override
                    public void onCancel() {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null root the view is returned unattached, and the fragment manager attaches it.
        View view = inflater.inflate(R.layout.fragment_charge_vip,null);
        initViews(view);
        return view;
    }
}
