/*
 * Lets a logged-in user redeem a coupon code for coins. initViews wires the input, its clear icon
 * and the redeem button to onClick. A redeem request runs through exchangeCoupon on a background
 * thread, and its outcome comes back as a message to handler, which closes the progress dialog and
 * shows the result in an alert. Users who are not logged in get a dialog that opens a login screen
 * instead.
 */
package com.my.texttomp3.ui.usercenter.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.texttomp3.R;
import com.my.texttomp3.bl.bizinterface.GiftCardRequest;
import com.my.texttomp3.bl.database.UserInfo;
import com.my.texttomp3.bl.pay.PayInfoManager;
import com.my.texttomp3.bl.rxbus.RecordEvent;
import com.my.texttomp3.controller.ConfirmDialog;
import com.my.texttomp3.ui.usercenter.LoginActivity;
import com.my.texttomp3.ui.usercenter.PreLoginActivity;
import com.my.utils.ToastUtils;
import com.my.utils.text.StringUtils;

public class CouponFragment extends Fragment implements View.OnClickListener {
    /**
     * Holds the coupon code. Its text is read when the redeem button is pressed and again when the
     * request is issued.
     */
    EditText couponInput;
    ImageView clearIcon;
    TextView changeText;
    /**
     * Created by exchangeCoupon before any request starts, so it is already set by the time
     * handler gets a message and dismisses it.
     */
    ProgressDialog progressDialog;

    @SuppressLint("HandlerLeak")
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Once the fragment has left its activity there is no screen to show the result on.
            if (getActivity() == null) {
                return;
            }
            switch (msg.what) {
                case 0:     // success
                    progressDialog.dismiss();
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.Success)
                            .setMessage((String) msg.obj)
                            .setPositiveButton(getActivity().getString(R.string.OK), null)
                            .show();
                    break;
                case 1:     // error
                    progressDialog.dismiss();
                    // Error alerts have no title, only the message from the request.
                    new AlertDialog.Builder(getActivity())
                            .setTitle(null)
                            .setMessage((String) msg.obj)
                            .setPositiveButton(getActivity().getString(R.string.OK), null)
                            .show();
                    break;

                default:
                    break;
            }
        }
    };

    private void initViews(View view) {
        couponInput = (EditText) view.findViewById(R.id.m_input_et);
        clearIcon = (ImageView) view.findViewById(R.id.m_clear_iv);
        changeText = (TextView) view.findViewById(R.id.m_change_tv);
        clearIcon.setOnClickListener(this);
        changeText.setOnClickListener(this);
        // Keeps the clear icon in step with the input: it is visible while the field holds at
        // least one character and gone when the field is empty. It reads the field's text rather
        // than the callback arguments, so it sees the full current content.
        couponInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
                if (couponInput.getText().toString().length() > 0) {
                    clearIcon.setVisibility(View.VISIBLE);
                } else {
                    clearIcon.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * The dialog is shown first on the calling thread. The request is then issued from a
     * background thread and reports only through handler. The task result is always null.
     * The callbacks use the activity taken here, as they may run after the fragment has left it.
     */
    private void exchangeCoupon() {
        final Activity activity = getActivity();
        progressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.exchange));
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                new GiftCardRequest(activity).activateGiftCard(new GiftCardRequest.GiftCardCallback() {
                    @Override
                    public void onSuccess(int coins) {
                        // Results are posted to handler, which was built with the fragment and so
                        // runs handleMessage on the looper of the thread that created it, where
                        // the dialogs are shown.
                        Message msg = new Message();
                        msg.what = 0;
                        // For example, a card worth 50 coins gives the pay_coins text formatted
                        // with 50.
                        msg.obj = String.format(activity.getString(R.string.pay_coins), coins);
                        handler.sendMessage(msg);

                        // After the alert is queued, pay orders are queried again and a "refresh"
                        // event tagged "coin" is posted on RxBus for subscribers of that tag.
                        PayInfoManager.getInstance(activity).queryPayOrders("", null);
                        com.hwangjr.rxbus.RxBus.get().post("refresh", new RecordEvent("coin"));
                    }

                    @Override
                    public void onError(String message) {
                        Message msg = new Message();
                        msg.what = 1;
                        msg.obj = message;
                        handler.sendMessage(msg);
                    }
                }, couponInput.getText().toString());
                return null;
            }
        }.execute();

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.m_clear_iv:
                // Hiding the icon here matches what the text watcher does when the field becomes
                // empty.
                couponInput.setText("");
                clearIcon.setVisibility(View.GONE);
                break;

            case R.id.m_change_tv:

                // Checks run in order: an empty code only shows a toast, a logged-in user redeems
                // at once, and anyone else is offered login first.
                if (StringUtils.isEmpty(couponInput.getText().toString())) {
                    ToastUtils.show(getActivity(), getString(R.string.coupon_id));
                } else if (UserInfo.getInstance(getActivity()).isLoggedIn()) {
                    exchangeCoupon();
                } else {
                    final ConfirmDialog dialog = new ConfirmDialog(getActivity(), "", getString(R.string.buy_coin_hint), getString(R.string.login_btn), getString(R.string.cancel));
                    dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
                        @Override
                        public void onConfirm() {
                            // PreLoginActivity is launched when Facebook is installed, otherwise
                            // LoginActivity.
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
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without a parent, so the root's layout parameters from the XML are
        // not applied, and container goes unused.
        View view = inflater.inflate(R.layout.fragment_coupon, null);
        initViews(view);
        return view;
    }
}
