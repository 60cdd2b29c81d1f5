/*
 * Coin-purchase screen. It shows the user's name, avatar, coin balance and VIP badge, a grid of
 * coin charges, and a choice between Google Pay and PayPal. Tapping a charge stores its index,
 * promotion price and quantity, and the pay button reads them. Google Pay gets them through
 * GooglePayManager.startPurchase. For PayPal, a progress dialog is opened and PaypalManager is
 * given this fragment as callback; the callbacks then update the dialog and post a handler message
 * that closes it a second later. RxBus "refresh" events redraw the balance or the user info, from
 * registration in onCreateView until onDestroy.
 */
package com.my.texttomp3.ui.usercenter.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.hwangjr.rxbus.RxBus;
import com.hwangjr.rxbus.annotation.Subscribe;
import com.hwangjr.rxbus.annotation.Tag;
import com.hwangjr.rxbus.thread.EventThread;
import com.my.texttomp3.R;
import com.my.texttomp3.base.ui.GridViewForScrollView;
import com.my.texttomp3.base.ui.RoundImageView;
import com.my.texttomp3.bl.remote.EventLogger;
import com.my.texttomp3.bl.bizinterface.model.ChargeInfo;
import com.my.texttomp3.bl.charge.ChargeRepository;
import com.my.texttomp3.bl.charge.CoinManager;
import com.my.texttomp3.bl.database.UserInfo;
import com.my.texttomp3.bl.pay.GooglePayManager;
import com.my.texttomp3.bl.pay.PayInfoManager;
import com.my.texttomp3.bl.pay.PaypalManager;
import com.my.texttomp3.bl.settings.AppPreferences;
import com.my.texttomp3.bl.rxbus.RecordEvent;
import com.my.texttomp3.controller.ConfirmDialog;
import com.my.texttomp3.ui.usercenter.ChargeAdapter;
import com.my.texttomp3.ui.usercenter.LoginActivity;
import com.my.texttomp3.ui.usercenter.PreLoginActivity;
import com.my.utils.BitmapLoader;
import com.my.utils.DeviceInfo;
import com.my.utils.text.StringUtils;

import java.util.List;

public class CoinFragment extends Fragment implements View.OnClickListener, PaymentMethodNonceCreatedListener, PaypalManager.PaypalCallback {
    TextView payTextView;
    LinearLayout googlePayLayout;
    LinearLayout paypalLayout;
    ImageView googleCheck;
    ImageView paypalCheck;
    /**
     * With fewer than two charges and no tap, selectedQuantity stays null and selectedIndex and
     * price stay 0, and the pay button sends those values.
     */
    private String selectedQuantity;
    private int pendingIndex = 0;
    private int selectedIndex;
    // 1 = Google Pay, 2 = PayPal
    private int payMethod = 1;
    private double price = 0.0;
    List<ChargeInfo> charges;

    /**
     * Both come from SystemClock.elapsedRealtime, which ignores wall-clock changes. The gap
     * between them is logged in onPaySuccess.
     */
    private long payStartTime = 0;
    private long payEndTime = 0;
    RoundImageView avatar;
    ImageView vipIcon;
    TextView nameText;
    TextView coinsText;
    private ProgressDialog progressDialog;
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.cancel();
                    }
                    break;
                case 1:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.cancel();
                    }
                    break;
                case 2:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.cancel();
                    }
                    break;
            }
        }
    };


    /**
     * 更新信息
     */
    private void updateCoinInfo() {
        // The balance is CoinManager's local count appended to the golds label.
        coinsText.setText(getString(R.string.golds)+CoinManager.getInstance(getActivity()).getLocalCoinCount());
        String vipString = AppPreferences.getInstance(getActivity()).getVipStatus();
        // An empty value, "-1" and "0" all show the no-VIP icon; any other value shows the VIP
        // icon.
        if (StringUtils.isEmpty(vipString)) {
            vipIcon.setImageResource(R.drawable.icon_no_vip);
        } else if ("-1".equals(vipString)) {
            vipIcon.setImageResource(R.drawable.icon_no_vip);
        } else if (vipString.equals("0")) {
            vipIcon.setImageResource(R.drawable.icon_no_vip);
        } else {
            vipIcon.setImageResource(R.drawable.icon_vip);
        }
    }

    private void initViews(View view) {
        // Read once; the grid adapter and the item click listener both index into this same list.
        charges = ChargeRepository.getInstance(getActivity()).getCoinCharges();

        payTextView = (TextView) view.findViewById(R.id.m_pay_tv);
        paypalLayout = (LinearLayout) view.findViewById(R.id.paypal);
        googlePayLayout = (LinearLayout) view.findViewById(R.id.google_pay);
        googleCheck = (ImageView) view.findViewById(R.id.m_choose_google_iv);
        paypalCheck = (ImageView) view.findViewById(R.id.m_choose_paypal_iv);
        coinGrid = (GridViewForScrollView) view.findViewById(R.id.m_coin_gv);

        avatar = (RoundImageView) view.findViewById(R.id.m_head_iv);
        vipIcon = (ImageView) view.findViewById(R.id.m_vip_iv);
        nameText = (TextView) view.findViewById(R.id.m_name_tv);
        coinsText = (TextView) view.findViewById(R.id.m_date_tv);

        payTextView.setOnClickListener(this);
        googlePayLayout.setOnClickListener(this);
        paypalLayout.setOnClickListener(this);

        // With at least two charges, the second one (index 1) is the default selection.
        if (charges != null && charges.size() > 1) {
            // The promotion price must parse as a double, or initViews throws.
            price = Double.parseDouble(charges.get(1).getPromotionPrice());
            selectedQuantity = charges.get(1).getQuantity();
            selectedIndex = 1;
        }
        refreshUserInfo();
        adapter = new ChargeAdapter(getActivity(), charges);
        coinGrid.setAdapter(adapter);
        coinGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Updates the grid highlight and the three fields the pay button reads, so the
                // next pay tap uses this item.
                adapter.setSelectedIndex(position);
                selectedIndex = position;
                price = Double.parseDouble(charges.get(position).getPromotionPrice());
                selectedQuantity = charges.get(position).getQuantity();
            }
        });
        PayInfoManager.getInstance(getActivity()).queryPayOrders("", null);
        updateCoinInfo();
    }

    private void refreshUserInfo() {
        // A name stored as the literal "null" counts as absent, and authName is used. If both are
        // empty, nameText keeps its layout text.
        if (StringUtils.isNotEmpty(UserInfo.getInstance(getActivity()).name) && !UserInfo.getInstance(getActivity()).name.equals("null")) {
            nameText.setText(UserInfo.getInstance(getActivity()).name);
        } else if (StringUtils.isNotEmpty(UserInfo.getInstance(getActivity()).authName)) {
            nameText.setText(UserInfo.getInstance(getActivity()).authName);
        }

        String imgPath = UserInfo.getInstance(getActivity()).photo;
        // A photo path that is null, empty or the literal "null" gives the default avatar and no
        // load.
        if (imgPath != null && !imgPath.isEmpty() && !imgPath.equals("null")) {
            loadAvatar();
        } else {
            avatar.setImageResource(R.drawable.avatar_default);
        }
    }

    @Override
    public void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce) {
        // The paypal option is made clickable again as soon as a nonce arrives.
        getActivity().findViewById(R.id.paypal).setClickable(true);
        paymentMethodNonce.e();
        // Only a PayPalAccountNonce goes on to createPayment. Other types leave the dialog open with its
        // current message.
        if (paymentMethodNonce instanceof PayPalAccountNonce) {
            PayPalAccountNonce paypalPaymentMethodNonce = (PayPalAccountNonce) paymentMethodNonce;
            // price is read now, not when pay was tapped, so a grid tap during the flow changes
            // the amount sent here.
            PaypalManager.getInstance(getActivity(), this).createPayment(paypalPaymentMethodNonce.e(), price);
            if (progressDialog != null) {
                progressDialog.setMessage(getString(R.string.trade_order));
            }
        }
    }

    @Override
    public void onPayError(String errMsg) {
        if (progressDialog != null) {
            // The error text replaces the dialog message, and message 1 closes the dialog a second
            // later.
            progressDialog.setMessage(errMsg);
        }
        EventLogger.logSelectContent(getActivity(), "paypalPayError", DeviceInfo.getDeviceInfo() + " Error:" + errMsg);
        handler.sendEmptyMessageDelayed(1, 1000);
    }

    @Override
    public void onClientTokenReceived(String token) {
        try {
            BraintreeFragment f = BraintreeFragment.newInstance(getActivity(), token);
            // Both listeners and this fragment must be attached before PayPal.b starts the flow, or
            // early callbacks would be missed.
            f.a(new BraintreeCancelListener() {
                @Override
                public void onCancel(int i) {
                    if (progressDialog != null) {
                        progressDialog.setMessage(getString(R.string.cancel));
                    }
                    handler.sendEmptyMessageDelayed(2, 1000);

                }
            });
            f.a(new BraintreeErrorListener() {
                @Override
                public void onError(Exception e) {
                    if (progressDialog != null) {
                        progressDialog.setMessage(e.getMessage());
                    }
                    handler.sendEmptyMessageDelayed(2, 1000);
                }
            });
            f.a(this);
            // The amount is String.valueOf(price), so 4.99 gives "4.99" and 5.0 gives "5.0".
            PayPal.b(f, new PayPalRequest(String.valueOf(price)).a("USD").b("authorize"));
            if (progressDialog != null) {
                progressDialog.setMessage(getString(R.string.paying));
            }
        } catch (InvalidArgumentException exception) {
            // If the request is rejected, the paypal option is made clickable again.
            getActivity().findViewById(R.id.paypal).setClickable(true);
        }
    }

    @Override
    public void onPaySuccess(String payType) {
        if (progressDialog != null) {
            // After success the stored consume count is reset to 0, orders are queried again with
            // "payCoin", and message 0 closes the dialog a second later.
            progressDialog.setMessage(getString(R.string.add_coins));
        }
        AppPreferences.getInstance(getActivity()).setConsumeNum(0);
        PayInfoManager.getInstance(getActivity()).queryPayOrders("payCoin", null);
        handler.sendEmptyMessageDelayed(0, 1000);
        payEndTime = SystemClock.elapsedRealtime();
        // The logged time is end minus start in milliseconds; for example, a start of 10000 and an
        // end of 25500 log 15500.
        EventLogger.logSelectContent(getActivity(), "paypalPayEnd", DeviceInfo.getDeviceInfo() + " Spend time:" + (payEndTime - payStartTime));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.m_pay_tv:
                // Paying needs a logged-in user. Otherwise a confirm dialog offers to open a login
                // screen.
                if (UserInfo.getInstance(getActivity()).isLoggedIn()) {
                    if (payMethod == 1) {
                        EventLogger.logSelectContent(getActivity(), "googlePayStart", DeviceInfo.getDeviceInfo());
                        // The item id is "00" plus the selected index, so index 1 gives "001" and
                        // index 12 gives "0012".
                        GooglePayManager.getInstance(getActivity()).startPurchase("00" + selectedIndex, price, selectedQuantity, "",
                                getActivity());
                    } else {
                        // Only the PayPal path creates progressDialog, so every later callback
                        // checks it for null before use.
                        progressDialog = ProgressDialog.show(getActivity(), null, getActivity().getString(R.string.connect_server));
                        EventLogger.logSelectContent(getActivity(), "paypalPayStart", DeviceInfo.getDeviceInfo());
                        payStartTime = SystemClock.elapsedRealtime();
                        PaypalManager.getInstance(getActivity(), this).fetchClientToken();
                    }
                } else {
                    final ConfirmDialog dialog = new ConfirmDialog(getActivity(), "", getString(R.string.buy_coin_hint), getString(R.string.login_btn), getString(R.string.cancel));
                    dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
                        @Override
                        public void onConfirm() {
                            if (PreLoginActivity.isFacebookInstalled(getActivity())) {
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
                break;
            case R.id.google_pay:
                // These two cases change only payMethod and the check icons; nothing is charged
                // until m_pay_tv is tapped.
                payMethod = 1;
                googleCheck.setImageResource(R.drawable.select);
                paypalCheck.setImageResource(R.drawable.unselect);
                break;
            case R.id.paypal:
                payMethod = 2;
                googleCheck.setImageResource(R.drawable.unselect);
                paypalCheck.setImageResource(R.drawable.select);
                break;
        }
    }

    /**
     * Both are set in initViews; the grid click listener reads adapter.
     */
    private ChargeAdapter adapter;
    private GridViewForScrollView coinGrid;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_coinmarket, null);
        // Stays registered until onDestroy.
        RxBus.get().register(this);
        initViews(view);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        RxBus.get().unregister(this);
    }

    @Subscribe(thread = EventThread.MAIN_THREAD, tags = {@Tag("refresh")})
    public void onRefresh(RecordEvent event) {
        String tag = event.tag;
        // "coin" redraws the balance and the VIP icon, and "userinfo" redraws the name and avatar;
        // other tags are ignored. event.tag must be non-null.
        if (tag.equals("coin")) {
            updateCoinInfo();
        } else if (tag.equals("userinfo")) {
            refreshUserInfo();
        }
    }

    public void loadAvatar() {
        // Bound to the calling thread. refreshUserInfo calls loadAvatar on the main thread, so the
        // bitmap is set on the UI thread.
        final Handler uiHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                avatar.setImageBitmap((Bitmap) msg.obj);
                return false;
            }
        });
        new AsyncTask<Void, Void, String>() {
            // Runs on the AsyncTask worker through doInBackground. A null bitmap sends no message,
            // so the avatar keeps its current image.
            protected String loadBitmap(Void... params) {
                Bitmap bitmap = BitmapLoader.load(UserInfo.getInstance(getActivity()).photo);
                if (bitmap != null) {
                    Message msg = new Message();
                    msg.what = 0;
                    msg.obj = bitmap;
                    uiHandler.sendMessage(msg);
                }
                return null;
            }

            @Override
            protected String doInBackground(Void... params) {
                return loadBitmap(params);
            }
        }.execute();
    }
}
