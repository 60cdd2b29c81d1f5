/*
 * Shows coin packages from ChargeRepository in a grid with a pay button. Grid taps record the
 * tapped package's price and quantity in fields, and the tip text is filled from the remote free
 * text size. Tapping pay opens ChargeActivity with index 1 when the user is logged in. Otherwise a
 * dialog offers login, through PreLoginActivity when Facebook is installed and LoginActivity when
 * not. initViews runs from onCreateView, so all of this is rebuilt each time the fragment's view
 * is created.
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
import com.my.texttomp3.controller.ConfirmDialog;
import com.my.texttomp3.ui.usercenter.ChargeActivity;
import com.my.texttomp3.ui.usercenter.ChargeAdapter;
import com.my.texttomp3.ui.usercenter.LoginActivity;
import com.my.texttomp3.ui.usercenter.PreLoginActivity;
import com.my.texttomp3.bl.remote.RemoteConfig;

import java.util.List;

public class ChargeCoinFragment extends Fragment implements  View.OnClickListener{
    TextView payView, tipView;
    GridViewForScrollView coinGrid;
    ChargeAdapter coinAdapter;
    List<ChargeInfo> chargeInfos;
    int freeTextSize;
    private int selectedIndex = 0;
    private double price = 0.0f;
    private String quantity;

    private void initViews(View view){
        chargeInfos = ChargeRepository.getInstance(getActivity()).getCoinCharges();
        coinGrid = view.findViewById(R.id.m_coins_gv);
        payView = view.findViewById(R.id.m_pay_tv);
        tipView = view.findViewById(R.id.m_tip_tv);
        // The second package is the default, used only when the list has at least two entries. Prices
        // go through Double.parseDouble and must be plain numbers like "4.99".
        if(chargeInfos != null && chargeInfos.size() > 1) {
            price = Double.parseDouble(chargeInfos.get(1).getPromotionPrice());
            quantity = chargeInfos.get(1).getQuantity();
        }
        coinAdapter = new ChargeAdapter(getActivity(), chargeInfos);
        coinGrid.setAdapter(coinAdapter);
        coinGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter marks the tapped position, and price and quantity are read at the
                // same index, so the adapter and chargeInfos must hold the same list.
                coinAdapter.setSelectedIndex(position);
                price = Double.parseDouble(chargeInfos.get(position).getPromotionPrice());
                quantity = chargeInfos.get(position).getQuantity();
            }
        });
        freeTextSize = RemoteConfig.getInstance(getActivity()).getFreeSaveTextSize();
        // The same size fills both placeholders of charge_tip.
        tipView.setText(String.format(getString(R.string.charge_tip), freeTextSize, freeTextSize));
        payView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {

        if(view.getId() == R.id.m_pay_tv) {
            // Login state is checked on each tap.
            if (UserInfo.getInstance(getActivity()).isLoggedIn()) {
                Intent intent = new Intent(getActivity(), ChargeActivity.class);
                // Passes index 1 to ChargeActivity, while the VIP screen passes 0.
                intent.putExtra("index", 1);
                startActivity(intent);
            } else {
                // The dialog has an empty title, and its message and button labels come from
                // string resources.
                final ConfirmDialog dialog = new ConfirmDialog(getActivity(),
                        "", getString(R.string.buy_coin_hint),  getString(R.string.login_btn), getString(R.string.cancel));
                dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
                    @Override
                    public void onConfirm() {
                        // PreLoginActivity is chosen when Facebook is installed, and the plain
                        // LoginActivity is chosen otherwise.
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
        View view = inflater.inflate(R.layout.fragment_charge_coin, null);
        initViews(view);
        return view;
    }
}
