/*
 * Sells coin packs. A grid lists six amount and price pairs, and tapping one sets the price used
 * for a PayPal payment; a text field lets the user activate a gift card. The PayPal path runs in
 * stages: a click shows a progress dialog and asks PaypalManager for a client token.
 * onClientTokenReceived then builds a Braintree fragment and starts a PayPal request for the
 * selected price in USD. Next, onPaymentMethodNonceCreated hands the nonce and price to
 * createPayment, and onPaySuccess or onPayError update the dialog. Each outcome posts a delayed
 * message that cancels the progress dialog a second later.
 */
package com.my.texttomp3.ui.usercenter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.PayPal;
import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.BraintreeCancelListener;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.PayPalAccountNonce;
import com.braintreepayments.api.models.PayPalRequest;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.my.texttomp3.AppConfig;
import com.my.texttomp3.R;
import com.my.texttomp3.base.ui.BaseActivity;
import com.my.texttomp3.bl.bizinterface.GiftCardRequest;
import com.my.texttomp3.bl.remote.EventLogger;
import com.my.texttomp3.bl.pay.PaypalManager;
import com.my.utils.DeviceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CoinMarketActivity extends BaseActivity implements View.OnClickListener, PaymentMethodNonceCreatedListener, PaypalManager.PaypalCallback {
    private PriceTableAdapter coinAdapter;
    private TextView coinsNumView;
    private GridView gridView;
    private EditText amountInput;
    private int selectedPosition = 0;

    private BroadcastReceiver userInfoReceiver;
    private ProgressDialog progressDialog;
    private List<Map<String, Object>> coinList;
    private GiftCardRequest bizService;

    /**
     * coinAmounts and coinPrices are parallel arrays, so index i pairs an amount with its price;
     * index 2, for example, is 100 coins for 8. Both must keep the same length, because
     * buildCoinList and the grid click index coinPrices by the same position.
     */
    private int[] coinAmounts = { 10, 50, 100, 500, 2000, 4000 };
    private double[] coinPrices = {1, 5, 8, 35, 120, 200};

    private int selectedIndex = 0;
    /**
     * The price of the chosen pack, sent both to the PayPal request and to createPayment.
     * initViews sets it to coinPrices[0], so paying without tapping the grid charges for the first
     * pack.
     */
    private double selectedPrice = 0;

    /**
     * Both stamps come from SystemClock.elapsedRealtime, which keeps counting through sleep. Their
     * difference is therefore a duration in milliseconds that wall-clock changes do not affect.
     */
    private long payStartTime = 0;
    private long payEndTime = 0;

    /**
     * Reacts only to the "texttomp3_user_info_update" action. It schedules message 0 a second
     * later, which closes the PayPal progress dialog if it is still showing.
     */
    private class UserInfoReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("texttomp3_user_info_update".equals(intent.getAction())) {
                handler.sendEmptyMessageDelayed(0, 1000);
            }
        }
    }

    /**
     * Appends one map per pack to coinList with a "coin" label (the amount followed by the
     * localized coins word) and a "price" label. For example, 50 and 5.0 give "50" plus the coins
     * word and "$ 5.0", since a double prints with a decimal. coinList must exist before the call,
     * which initViews ensures. A second call would append the six rows again.
     */
    public List<Map<String, Object>> buildCoinList(){
        for (int i=0; i<coinAmounts.length; i++) {
            Map<String, Object> item = new HashMap<String, Object>();
            item.put("coin", "" + coinAmounts[i] +getString(R.string.coins));
            item.put("price", "$ " + coinPrices[i]);
            coinList.add(item);
        }
        return coinList;
    }

    @Override
    public void onPaymentMethodNonceCreated(PaymentMethodNonce e) {
        findViewById(R.id.paypal).setClickable(true);
        e.e();
        if (e instanceof PayPalAccountNonce) {
            PayPalAccountNonce paypalNonce = (PayPalAccountNonce) e;
            PaypalManager.getInstance(this, this).createPayment(paypalNonce.e(), selectedPrice);
            if (progressDialog != null) progressDialog.setMessage(getString(R.string.trade_order));
        }
    }

    void initViews() {
        setContentView(R.layout.activity_coinmarket);
        findViewById(R.id.next).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.title)).setText(R.string.title_charge);
        findViewById(R.id.help).setVisibility(View.GONE);
        findViewById(R.id.back).setOnClickListener(this);

        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.giftcard_layout).setOnClickListener(this);
        findViewById(R.id.activation_btn).setOnClickListener(this);

        coinsNumView = (TextView) findViewById(R.id.coins_num);
        amountInput = (EditText) findViewById(R.id.coin_edittext);

        gridView = (GridView) findViewById(R.id.gview);

        coinList = new ArrayList<>();
        buildCoinList();
        coinAdapter = new PriceTableAdapter(this, coinList);
        gridView.setAdapter(coinAdapter);
        // A tap moves the adapter's highlight and stores the position and its price, so the next
        // PayPal payment uses that pack. notifyDataSetChanged redraws the grid so the old
        // highlight clears.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                coinAdapter.setSelectedPosition(position);
                coinAdapter.notifyDataSetChanged();
                selectedPrice = coinPrices[position];
                selectedPosition = position;
            }
        });
        selectedPrice = coinPrices[0];

        findViewById(R.id.wxpay).setOnClickListener(this);
        findViewById(R.id.paypal).setOnClickListener(this);
        findViewById(R.id.google_pay).setOnClickListener(this);
        findViewById(R.id.paypal).setClickable(true);
        // The Google Pay button shows only when the app channel is "google". The WeChat button and
        // its divider are hidden in every case.
        if("google".equals(AppConfig.getInstance().channel)){
            findViewById(R.id.google_pay).setVisibility(View.VISIBLE);
        }else {
            findViewById(R.id.google_pay).setVisibility(View.GONE);
        }
        findViewById(R.id.wxpay).setVisibility(View.GONE);
        findViewById(R.id.wxpaydivide).setVisibility(View.GONE);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();

        // Registering here and unregistering in onDestroy bracket the activity's life, so update
        // broadcasts are handled only while the screen exists.
        userInfoReceiver = new UserInfoReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("texttomp3_user_info_update");
        registerReceiver(userInfoReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(userInfoReceiver);
        userInfoReceiver = null;
    }

    @Override
    public void onPayError(String e) {
        if (progressDialog != null) progressDialog.setMessage(e);
        EventLogger.logSelectContent(this, "paypalPayError", DeviceInfo.getDeviceInfo()+" Error:"+e);
        handler.sendEmptyMessageDelayed(1, 1000);
    }

    @Override
    public void onClientTokenReceived(String token) {
        try {
            BraintreeFragment mBraintreeFragment = BraintreeFragment.newInstance(this, token);
            mBraintreeFragment.a(new BraintreeCancelListener() {
                @Override
                public void onCancel(int requestCode) {
                    if (progressDialog != null) progressDialog.setMessage(getString(R.string.cancel));
                    handler.sendEmptyMessageDelayed(2, 1000);
                }
            });
            mBraintreeFragment.a(new BraintreeErrorListener() {
                @Override
                public void onError(Exception error) {
                    if (progressDialog != null) progressDialog.setMessage(error.getMessage());
                    handler.sendEmptyMessageDelayed(2, 1000);
                }
            });
            PayPalRequest request = new PayPalRequest(String.valueOf(selectedPrice)).a("USD").b
                    ("authorize");
            PayPal.b(mBraintreeFragment,request);
            if (progressDialog != null) progressDialog.setMessage(getString(R.string.paying));
        } catch (InvalidArgumentException e) {
            findViewById(R.id.paypal).setClickable(true);
        }
    }

    @Override
    public void onPaySuccess(String e) {
        if (progressDialog != null) progressDialog.setMessage(getString(R.string.add_coins));
        handler.sendEmptyMessageDelayed(0, 1000);
        payEndTime = SystemClock.elapsedRealtime();
        EventLogger.logSelectContent(this, "paypalPayEnd", DeviceInfo.getDeviceInfo()+" Spend time:"+(payEndTime-payStartTime));
    }

    /**
     * Every message code cancels the progress dialog, but only if one exists and is showing. The
     * codes record which path posted the message: 0 for success or a user info update, 1 for a pay
     * error, and 2 for a cancel or Braintree error. The handler is created with the activity, so
     * it runs on the main thread's looper.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if(progressDialog!=null&&progressDialog.isShowing())
                        progressDialog.cancel();
                    break;
                case 1:
                    if(progressDialog!=null&&progressDialog.isShowing())
                        progressDialog.cancel();
                    break;
                case 2:
                    if(progressDialog!=null&&progressDialog.isShowing())
                        progressDialog.cancel();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.wxpay:
                break;
            case R.id.paypal:
                // The dialog is kept in a field so that the later PayPal callbacks can change its
                // message and the handler can cancel it.
                progressDialog = ProgressDialog.show(this, null, getString(R.string.connect_server));
                EventLogger.logSelectContent(this, "paypalPayStart", DeviceInfo.getDeviceInfo());
                // Paired with payEndTime in onPaySuccess to log the payment duration.
                payStartTime = SystemClock.elapsedRealtime();
                PaypalManager.getInstance(this, this).fetchClientToken();
                break;
            // A Google Pay click only logs a start event; no payment is begun here.
            case R.id.google_pay:
                EventLogger.logSelectContent(this, "googlePayStart", DeviceInfo.getDeviceInfo());
                break;
            case R.id.activation_btn:
                // This dialog is local to the gift card path and is closed only by
                // activationHandler, separately from the PayPal progress dialog.
                final ProgressDialog dialog = ProgressDialog.show(this, null, getString(R.string.Activationing));
                // Created on the main thread, so callback results are handled where dialogs may be
                // shown. Code 0 dismisses the progress dialog and shows a success dialog with the
                // formatted message. Code 1 shows an untitled dialog with the error reason.
                final Handler activationHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        switch (msg.what) {
                            case 0:
                                dialog.dismiss();
                                new AlertDialog.Builder(CoinMarketActivity.this, R.style.DialogStyle).setTitle(R.string.Success)
                                        .setMessage((String)msg.obj)
                                        .setPositiveButton(getString(R.string.OK), null)
                                        .show();
                                break;
                            case 1:
                                dialog.dismiss();
                                new AlertDialog.Builder(CoinMarketActivity.this).setTitle(null)
                                        .setMessage((String)msg.obj)
                                        .setPositiveButton(getString(R.string.OK), null)
                                        .show();
                                break;
                            default:
                                break;
                        }
                    }
                };

                // The request is built and started on a background thread, and the code typed in
                // amountInput is read there. Whatever thread the callback runs on, its result
                // comes back through activationHandler.
                new AsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(Void... args) {
                        bizService = new GiftCardRequest(CoinMarketActivity.this);
                        bizService.activateGiftCard(new GiftCardRequest.GiftCardCallback() {
                            @Override
                            public void onSuccess(int itemCost) {
                                Message msg = new Message();
                                msg.what = 0;
                                msg.obj = String.format(getString(R.string.pay_coins), itemCost);
                                activationHandler.sendMessage(msg);
                            }

                            @Override
                            public void onError(String reason) {
                                Message msg = new Message();
                                msg.what = 1;
                                msg.obj = reason;
                                activationHandler.sendMessage(msg);
                            }
                        }, amountInput.getText().toString());
                        return null;
                    }
                }.execute();
                break;
            case R.id.giftcard_layout:
                // Opens the gift card web page, which carries the user's id and sid.
                startActivity(new Intent(this, GiftcardWebActivity.class));
                break;
            default:
                break;
        }
    }
}
