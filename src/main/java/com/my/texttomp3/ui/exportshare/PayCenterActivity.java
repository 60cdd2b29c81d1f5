/*
 * Shows how many coins an export needs and the user's local coin balance, then sends the user on
 * to buy VIP, buy coins or earn coins. onCreate reads the "type" and "coins" extras, binds the
 * views and fills in the tip and balance text. onClick starts ChargeActivity with "index" 1 from
 * the charge button or 0 from the VIP row, or starts TaskCenterActivity from the earn row. Each of
 * these routes finishes this screen, so Back from the next screen does not return here.
 */
package com.my.texttomp3.ui.exportshare;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.my.texttomp3.R;
import com.my.texttomp3.base.ui.BaseActivity;
import com.my.texttomp3.bl.charge.CoinManager;
import com.my.texttomp3.ui.usercenter.ChargeActivity;
import com.my.texttomp3.ui.usercenter.TaskCenterActivity;

public class PayCenterActivity extends BaseActivity implements View.OnClickListener {

    public static int DEFAULT_TAB = 1;
    public static int sessionCount = 0;

    ImageView backButton;
    TextView titleText;

    TextView tipText;
    LinearLayout vipLayout;
    LinearLayout payCoinLayout;
    LinearLayout earnCoinLayout;
    TextView chargeButton;
    ImageView choiceIcon;
    TextView balanceText;
    TextView noCoinText;
    TextView lookText;
    int pageType;
    int coinCount;


    @Override
    public void onClick(View v) {
        // One Intent serves every branch; each case sets its own target class.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.m_charge_tv:
                intent.setClass(this,ChargeActivity.class);
                // ChargeActivity gets index 1 here and index 0 from the VIP row, so it can tell
                // the two entry points apart.
                intent.putExtra("index",1);
                startActivity(intent);
                // Finishing after the start takes this screen off the back stack.
                finish();
                break;
            case R.id.back:
                finish();
                break;
            case R.id.m_earn_coin_ll:
                intent.setClass(this, TaskCenterActivity.class);
                startActivity(intent);
                finish();
                break;
            case R.id.m_vip_ll:
                intent.setClass(this,ChargeActivity.class);
                intent.putExtra("index",0);
                startActivity(intent);
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_center);
        // A missing extra reads as 0, so with no "coins" extra the tip shows a cost of 0.
        pageType = getIntent().getIntExtra("type",0);
        coinCount = getIntent().getIntExtra("coins",0);

        backButton = (ImageView) findViewById(R.id.back);
        titleText = (TextView) findViewById(R.id.title);
        tipText = (TextView) findViewById(R.id.m_tip_tv);

        vipLayout = (LinearLayout) findViewById(R.id.m_vip_ll);
        payCoinLayout = (LinearLayout) findViewById(R.id.m_pay_coin_ll);
        earnCoinLayout = (LinearLayout) findViewById(R.id.m_earn_coin_ll);
        chargeButton = (TextView) findViewById(R.id.m_charge_tv);


        choiceIcon = (ImageView) findViewById(R.id.m_choice_iv);
        balanceText = (TextView) findViewById(R.id.m_balance_tv);
        noCoinText = (TextView) findViewById(R.id.m_no_coin_tv);
        lookText = (TextView) findViewById(R.id.m_look_tv);

        vipLayout.setOnClickListener(this);
        earnCoinLayout.setOnClickListener(this);
        chargeButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        lookText.setOnClickListener(this);

        titleText.setTextColor(ContextCompat.getColor(this,R.color.default_text_color));
        titleText.setText(getString(R.string.pay_center));

        // The cost comes from the launching intent, not from CoinManager.
        tipText.setText(String.format(getString(R.string.export_file),coinCount));

        // The balance is read once at creation and is not refreshed while this screen stays open.
        balanceText.setText(String.format(getString(R.string.pay_coin), CoinManager.getInstance(this).getLocalCoinCount()));

    }
}
