/*
 * Shows the user's membership screen: profile, VIP status, a grid of plans and a choice between
 * Google Pay and PayPal to buy one. The chosen plan lives in selectedIndex and promotionPrice,
 * which initViews and the grid keep in step with the pay button label. A Google Pay purchase is
 * handed to GooglePayManager in one call. A PayPal purchase runs as a chain of callbacks, from
 * fetchClientToken to onClientTokenReceived, onPaymentMethodNonceCreated and then onPaySuccess or
 * onPayError, with a progress dialog whose text follows each step. RxBus "refresh" events and a
 * user info broadcast, both registered when the view is created and released in onDestroy, drive
 * later updates.
 */
package com.my.texttomp3.ui.usercenter.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import com.my.texttomp3.base.ui.RoundImageView;
import com.my.texttomp3.bl.bizinterface.model.ChargeInfo;
import com.my.texttomp3.bl.charge.ChargeRepository;
import com.my.texttomp3.bl.database.UserInfo;
import com.my.texttomp3.bl.pay.GooglePayManager;
import com.my.texttomp3.bl.pay.PayInfoManager;
import com.my.texttomp3.bl.pay.PaypalManager;
import com.my.texttomp3.bl.settings.AppPreferences;
import com.my.texttomp3.bl.remote.EventLogger;
import com.my.texttomp3.bl.rxbus.RecordEvent;
import com.my.texttomp3.controller.ConfirmDialog;
import com.my.texttomp3.ui.usercenter.HelpActivity;
import com.my.texttomp3.ui.usercenter.LoginActivity;
import com.my.texttomp3.ui.usercenter.PreLoginActivity;
import com.my.texttomp3.ui.usercenter.VipAdapter;
import com.my.utils.BitmapLoader;
import com.my.utils.DeviceInfo;
import com.my.utils.text.StringUtils;

import java.util.List;

public class VipFragment extends Fragment implements View.OnClickListener, PaymentMethodNonceCreatedListener, PaypalManager.PaypalCallback {
    ImageView vipIcon;
    RoundImageView avatarImage;
    TextView nameText;
    TextView dateText;
    TextView tipText;
    GridView vipGrid;
    VipAdapter vipAdapter;
    TextView payButton;
    LinearLayout googlePayLayout;
    LinearLayout paypalLayout;
    RelativeLayout loginLayout;
    LinearLayout memberLayout;
    ImageView googleCheck;
    ImageView paypalCheck;

    /**
     * Plan list from ChargeRepository. It may be null or empty, in which case promotionPrice stays
     * null and no payment can start.
     */
    List<ChargeInfo> chargeInfos;
    /**
     * Index into chargeInfos of the chosen plan. It also picks the Google Pay product suffix in
     * onClick.
     */
    private int selectedIndex;
    /**
     * Price of the chosen plan as text. It is parsed to a double when paying, so once set it must
     * hold a number.
     */
    String promotionPrice;
    String expiryDate;
    String vipStatus;
    private ProgressDialog progressDialog;
    /**
     * 1 means Google Pay and 2 means PayPal. It is set by the two payment rows, read by the pay
     * button, and starts at Google Pay.
     */
    private int payType = 1;
    private int initialPayType = 1;
    /**
     * elapsedRealtime readings taken when a PayPal payment starts and when it succeeds. Their
     * difference is logged in milliseconds.
     */
    private long payStartTime = 0;
    private long payEndTime = 0;


    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: //pay success
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.cancel();
                    }
                    break;
                case 1: // pay failed
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.cancel();
                    }
                    break;
                case 2: // cancel
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.cancel();
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * On the user info update broadcast it posts code 0 after one second, which closes a progress
     * dialog if one is still showing.
     */
    private class UserInfoReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("texttomp3_user_info_update".equals(intent.getAction())) {
                messageHandler.sendEmptyMessageDelayed(0, 1000);
            }
        }
    }


    private UserInfoReceiver receiver;

    /**
     * Prefers name unless it is empty or the literal text "null", then falls back to authName. If
     * both are empty, the name view keeps its old text. The avatar is loaded from photo under the
     * same kind of check, otherwise the default image is shown.
     */
    private void updateProfile() {
        if (StringUtils.isNotEmpty(UserInfo.getInstance(getActivity()).name) && !UserInfo.getInstance(getActivity()).name.equals("null")) {
            nameText.setText(UserInfo.getInstance(getActivity()).name);
        } else if (StringUtils.isNotEmpty(UserInfo.getInstance(getActivity()).authName)) {
            nameText.setText(UserInfo.getInstance(getActivity()).authName);
        }
        String imageUrl = UserInfo.getInstance(getActivity()).photo;
        if (imageUrl != null && !imageUrl.isEmpty() && !imageUrl.equals("null")) {
            loadAvatar();
        } else {
            avatarImage.setImageResource(R.drawable.avatar_default);
        }
    }

    /**
     * Maps the stored status: empty or "-1" shows not a member, "0" shows expired, and any other
     * value shows the member icon with the end time cut to its first ten characters. That stored
     * end time must then be at least ten characters long. The tip is shown only in the first two
     * cases.
     */
    private void updateVipStatus() {
        expiryDate = AppPreferences.getInstance(getActivity()).getVipEndTime();
        vipStatus = AppPreferences.getInstance(getActivity()).getVipStatus();
        if (StringUtils.isEmpty(vipStatus)) {
            vipIcon.setImageResource(R.drawable.icon_no_vip);
            dateText.setText(getString(R.string.not_vip));
            tipText.setVisibility(View.VISIBLE);
        } else {
            if ("-1".equals(vipStatus)) {
                vipIcon.setImageResource(R.drawable.icon_no_vip);
                dateText.setText(getString(R.string.not_vip));
                tipText.setVisibility(View.VISIBLE);
            } else if (vipStatus.equals("0")) {
                vipIcon.setImageResource(R.drawable.icon_no_vip);
                dateText.setText(getString(R.string.vip_expired));
                tipText.setVisibility(View.VISIBLE);
            } else {
                vipIcon.setImageResource(R.drawable.icon_vip);
                dateText.setText(String.format(getString(R.string.extended_validity), expiryDate.substring(0, 10)));
                tipText.setVisibility(View.GONE);
            }
        }
    }

    private void initViews(View view) {

        // The receiver registered here is unregistered in onDestroy.
        receiver = new UserInfoReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("texttomp3_user_info_update");
        getActivity().registerReceiver(receiver, filter);

        chargeInfos = ChargeRepository.getInstance(getActivity()).getVipCharges();
        vipGrid = (GridView) view.findViewById(R.id.m_vip_gv);
        payButton = (TextView) view.findViewById(R.id.m_pay_tv);
        memberLayout = (LinearLayout) view.findViewById(R.id.m_member_ll);
        googlePayLayout = (LinearLayout) view.findViewById(R.id.google_pay);
        googleCheck = (ImageView) view.findViewById(R.id.m_choose_google_iv);
        paypalLayout = (LinearLayout) view.findViewById(R.id.paypal);
        paypalCheck = (ImageView) view.findViewById(R.id.m_choose_paypal_iv);
        avatarImage = (RoundImageView) view.findViewById(R.id.m_head_iv);
        vipIcon = (ImageView) view.findViewById(R.id.m_vip_iv);
        nameText = (TextView) view.findViewById(R.id.m_name_tv);
        dateText = (TextView) view.findViewById(R.id.m_date_tv);
        tipText = (TextView) view.findViewById(R.id.m_tip_tv);
        loginLayout = (RelativeLayout) view.findViewById(R.id.login);

        // A null or empty list falls back to the "12" label and leaves promotionPrice null. A non-null list
        // preselects index 0.
        if (chargeInfos != null && chargeInfos.size() > 0) {
            promotionPrice = chargeInfos.get(0).getPromotionPrice();
            payButton.setText(String.format(getString(R.string.open_vip), chargeInfos.get(0).getQuantity()));
        } else {
            //使用默认数据
            payButton.setText(String.format(getString(R.string.open_vip), "12"));
        }
        selectedIndex = 0;
        updateProfile();
        payButton.setOnClickListener(this);
        memberLayout.setOnClickListener(this);
        googlePayLayout.setOnClickListener(this);
        paypalLayout.setOnClickListener(this);
        loginLayout.setOnClickListener(this);
        // setupVipGrid also calls updateVipStatus, so the status views are filled here too.
        setupVipGrid();
    }

    private void setupVipGrid() {

        vipAdapter = new VipAdapter(getActivity());
        vipAdapter.setCharges(chargeInfos);
        vipGrid.setAdapter(vipAdapter);
        vipGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // A tap on the plan already selected does nothing. Otherwise the index, price,
                // button label and adapter highlight all move to the tapped plan before the grid
                // redraws. For example, tapping position 1 selects chargeInfos.get(1), and its
                // quantity fills the open_vip label.
                if (vipAdapter.selectedPosition != pos) {
                    selectedIndex = pos;
                    promotionPrice = chargeInfos.get(pos).getPromotionPrice();
                    payButton.setText(String.format(getString(R.string.open_vip), chargeInfos.get(pos).getQuantity()));
                    vipAdapter.selectedPosition = pos;
                    vipAdapter.notifyDataSetChanged();
                }
            }
        });

        updateVipStatus();
    }

    @Override
    public void onPaymentMethodNonceCreated(PaymentMethodNonce authResponse) {
        // The PayPal row is made clickable again whatever kind of response arrives.
        getActivity().findViewById(R.id.paypal).setClickable(true);
        authResponse.e();
        // Only a response of type PayPalAccountNonce continues to payment. Its e() value is passed on as the nonce,
        // together with the selected plan's price and quantity.
        if (authResponse instanceof PayPalAccountNonce) {
            PayPalAccountNonce authTokenResponse = (PayPalAccountNonce) authResponse;
            String nonce = authTokenResponse.e();
            // Price and quantity come from the plan selected at this moment, not when the payment
            // was started.
            PaypalManager.getInstance(getActivity(), this).createPaymentWithNote(nonce, Double.parseDouble(promotionPrice), chargeInfos.get(selectedIndex).getQuantity());
            if (progressDialog != null) {
                progressDialog.setMessage(getString(R.string.trade_order));
            }
        }
    }

    @Override
    public void onPayError(String message) {
        if (progressDialog != null) {
            progressDialog.setMessage(message);
        }
        // The device description and error text are logged together as one "paypalPayError" event.
        String info = DeviceInfo.getDeviceInfo() + " Error:" + message;
        EventLogger.logSelectContent(getActivity(), "paypalPayError", info);
        messageHandler.sendEmptyMessageDelayed(1, 1000);
    }

    @Override
    public void onClientTokenReceived(String token) {
        try {
            BraintreeFragment mBraintreeFragment;
            mBraintreeFragment = BraintreeFragment.newInstance(getActivity(), token);

            mBraintreeFragment.a(new BraintreeCancelListener() {
                @Override
                public void onCancel(int requestCode) {
                    if (progressDialog != null) {
                        progressDialog.setMessage(getString(R.string.cancel));
                    }
                    messageHandler.sendEmptyMessageDelayed(2, 1000);
                }
            });

            mBraintreeFragment.a(new BraintreeErrorListener() {
                @Override
                public void onError(Exception error) {
                    if (progressDialog != null) {
                        progressDialog.setMessage(error.getMessage());
                    }
                    messageHandler.sendEmptyMessageDelayed(2, 1000);
                }
            });

            mBraintreeFragment.a(this);

            // onClick starts no payment without a price, so promotionPrice is set here.
            PayPalRequest cardBuilder = new PayPalRequest(String.valueOf(promotionPrice))
                    .a("USD")
                    .b("authorize");
            PayPal.b(mBraintreeFragment, cardBuilder);

            if (progressDialog != null) {
                progressDialog.setMessage(getString(R.string.paying));
            }
        } catch (InvalidArgumentException e) {
            getActivity().findViewById(R.id.paypal).setClickable(true);
        }
    }

    @Override
    public void onPaySuccess(String message) {
        if (progressDialog != null) {
            progressDialog.setMessage(getString(R.string.add_coins));
        }
        messageHandler.sendEmptyMessageDelayed(0, 1000);
        // For example, a start at 10000 ms and a success at 25500 ms log "Spend time:15500".
        payEndTime = SystemClock.elapsedRealtime();
        // The consume count is reset to 0 and pay orders are queried again under "payVip".
        AppPreferences.getInstance(getActivity()).setConsumeNum(0);
        PayInfoManager.getInstance(getActivity()).queryPayOrders("payVip", null);

        String info = DeviceInfo.getDeviceInfo() + " Spend time:" + (payEndTime - payStartTime);
        EventLogger.logSelectContent(getActivity(), "paypalPayEnd", info);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.m_pay_tv:
                // Logged-in users pay with the method held in payType; anyone else gets a dialog
                // offering login.
                if (UserInfo.getInstance(getActivity()).isLoggedIn()) {
                    // Without a loaded plan list there is no price, so no payment starts.
                    if (promotionPrice == null) {
                        break;
                    }
                    if (payType == 1) {
                        String productId = "";
                        // Index 0 maps to "_12m", 1 to "_03m" and 2 to "_01m". Any other index
                        // leaves productId empty.
                        switch (selectedIndex) {
                            case 0:
                                productId = "_12m";
                                break;
                            case 1:
                                productId = "_03m";
                                break;
                            case 2:
                                productId = "_01m";
                                break;
                        }
                        String strPrice = promotionPrice;
                        EventLogger.logSelectContent(getActivity(), "googlePayStart", DeviceInfo.getDeviceInfo());
                        // Google Pay shows no progress dialog here. Price and quantity come from
                        // the selected plan.
                        GooglePayManager.getInstance(getActivity()).startPurchase(productId, Double.parseDouble(strPrice), "0", chargeInfos.get(selectedIndex).getQuantity(), getActivity());
                    } else if (payType == 2) {
                        // The dialog opened here is the one the PayPal callbacks update and
                        // messageHandler closes. payStartTime is taken just before the token
                        // request.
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
                // The two rows act as a radio pair: the chosen one gets the select image and the
                // other gets the unselect image.
                payType = 1;
                googleCheck.setImageResource(R.drawable.select);
                paypalCheck.setImageResource(R.drawable.unselect);
                break;
            case R.id.paypal:
                payType = 2;
                googleCheck.setImageResource(R.drawable.unselect);
                paypalCheck.setImageResource(R.drawable.select);
                break;
            case R.id.m_member_ll:
                String title = getString(R.string.vip_agressment);
                String url = "http://www.vendor.example/app/ios/vip_privacy/Membership_agreement.html";
                HelpActivity.start(getActivity(), title, url);
                break;
            case R.id.login:
                // Opens a login screen only when no one is logged in. PreLoginActivity is chosen
                // when Facebook is installed.
                if (!UserInfo.getInstance(getActivity()).isLoggedIn()) {
                    if (PreLoginActivity.isFacebookInstalled(getActivity())) {
                        PreLoginActivity.launch(getActivity());
                    } else {
                        LoginActivity.launch(getActivity());
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_vip, null);
        // Registered before initViews so onRefresh can receive events from the start; unregistered
        // in onDestroy.
        RxBus.get().register(this);
        initViews(view);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        RxBus.get().unregister(this);
        // Unregisters the receiver added in initViews, so getActivity() must still return the
        // activity at this point.
        getActivity().unregisterReceiver(receiver);
        receiver = null;
    }

    @Subscribe(thread = EventThread.MAIN_THREAD, tags = {@Tag("refresh")})
    public void onRefresh(RecordEvent event) {
        String tag = event.tag;
        if (tag.equals("vip")) {
            updateVipStatus();
        } else if (tag.equals("userinfo")) {
            updateProfile();
        }
    }

    public void loadAvatar() {
        // Created on the calling thread, so the bitmap is set through that thread's looper rather
        // than inside the background task.
        final Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                avatarImage.setImageBitmap((Bitmap) msg.obj);
                return false;
            }
        });
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String url = UserInfo.getInstance(getActivity()).photo;
                // Nothing is posted when loading returns null, so the current image stays.
                Bitmap bitmap = BitmapLoader.load(url);
                if (bitmap != null) {
                    Message msg = new Message();
                    msg.what = 0;
                    msg.obj = bitmap;
                    handler.sendMessage(msg);
                }
                return null;
            }
        }.execute();
    }
}
