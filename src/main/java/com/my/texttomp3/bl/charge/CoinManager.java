/*
 * Spends coins for paid features. consume checks the local balance and sends the spend through
 * PayInfoManager. When the spend is accepted, a short success dialog is shown before the caller is
 * told. Too few coins reports failure and opens the top-up screen, while having no network only
 * shows a toast. The singleton keeps the latest context and the latest caller's callback in fields
 * that the handler reads later.
 */
package com.my.texttomp3.bl.charge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.my.texttomp3.ActivityTracker;
import com.my.texttomp3.R;
import com.my.texttomp3.bl.database.LocalUserInfoManager;
import com.my.texttomp3.bl.pay.PayInfoManager;
import com.my.texttomp3.ui.main.ChargePopActivty;
import com.my.utils.BitmapLoader;
import com.my.utils.ToastUtils;

public class CoinManager {

    private static CoinManager instance;
    private Context context;
    private ConsumeCallback callback;
    private int pendingCost;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The balance was already set by PayInfoManager (server balance, or a local deduction
            // for a queued spend), so it is not deducted again here.
            context = ActivityTracker.getInstance().getCurrentContext();

            // The tracked current context is cast to Activity below, so it must be an Activity
            // when the message arrives.
            final AlertDialog successDialog = new AlertDialog.Builder(context)
                        .setTitle(null)
                        .setMessage(context.getString(R.string.coin_cosume_success))
                    .setPositiveButton(null,
                            null).show();

            // After one second the dialog is closed if its activity is still alive, then the
            // caller is told and pay orders are queried again. With the handler's own one-second
            // delay, onSuccess arrives about two seconds after the server reply.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (!((Activity)context).isFinishing())
                    {
                        if (!((Activity)context).isFinishing())
                        {
                            if (successDialog != null) {
                                successDialog.dismiss();
                            }
                        }

                    }
                    callback.onSuccess();
                    PayInfoManager.getInstance(context).queryPayOrders("",null);

                }
            }, 1000);
        }
    };

    public CoinManager(Context context)
    {
        this.context = context;
    }

    /**
     * Each call replaces the stored context, so later dialogs, toasts and intents use the most
     * recent caller's context.
     */
    public static synchronized CoinManager getInstance(Context context)
    {
        if (instance==null)
            instance = new CoinManager(context);
        else
            instance.context = context;

        return instance;
    }

    public static String CONSUME_TYPE_1 = "1";
    public static String CONSUME_TYPE_2 = "2";
    public static String CONSUME_TYPE_3 = "3";
    public static String CONSUME_TYPE_4 = "4";
    public static String CONSUME_TYPE_5 = "5";
    /**
     * Default consume types used for export and for unlocking music.
     */
    public static String exportType = CONSUME_TYPE_1;
    public static String musicLockType = CONSUME_TYPE_2;

    public int getLocalCoinCount() {
        return LocalUserInfoManager.getInstance(context).getLocalCoinCount();
    }


    public void consume(int cost, String descInfo, String consume_type, ConsumeCallback callback)
    {
        // Example: balance 10 and cost 12 gives -2, so the caller gets onFailure and the top-up
        // screen opens; balance 12 and cost 12 goes ahead.
        if(LocalUserInfoManager.getInstance(context).getLocalCoinCount() - cost >= 0) {

            // Offline, the method returns without calling either callback method.
            if (BitmapLoader.isNetworkAvailable(context)==false) {
                ToastUtils.show(context, context.getString(R.string.no_network));
                return;
            }

            // Stored on the shared instance; a second consume before the first finishes replaces
            // it, and the handler then reports to the newer callback.
            this.callback = callback;
            this.pendingCost = cost;
            // The spend goes on only when the server took it or it was queued for replay; a
            // refused spend ends in onFailure.
            PayInfoManager.getInstance(context).chargeCoins(new PayInfoManager.ChargeCallback() {
                @Override
                public void onSuccess() {
                    handler.sendEmptyMessageDelayed(0,1000);
                }

                @Override
                public void onFailure() {
                    CoinManager.this.callback.onFailure();
                }
            }, cost + "", descInfo, consume_type);
        } else {
            callback.onFailure();
            Intent i = new Intent(context, ChargePopActivty.class);
            context.startActivity(i);
        }
    }

}
